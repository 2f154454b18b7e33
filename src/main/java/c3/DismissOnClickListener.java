/*
 * Shared, stateless dialog button listener: whichever button is pressed, the dialog is dismissed,
 * so one instance is enough.
 */
package c3;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
