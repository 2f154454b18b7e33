// Stand-in for nl.invissvenska.numberpickerpreference (served by no registry here): the dialog of
// NumberDialogPreference, a NumberPicker from min to max by step beside the unit, saving on OK.
package nl.invissvenska.numberpickerpreference;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

public class NumberPickerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    private NumberPicker picker;

    public static NumberPickerPreferenceDialogFragment newInstance(String key, int minValue, int maxValue, int stepValue, String unitText) {
        NumberPickerPreferenceDialogFragment fragment = new NumberPickerPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt("min", minValue);
        args.putInt("max", maxValue);
        args.putInt("step", stepValue);
        args.putString("unit", unitText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        Bundle args = requireArguments();
        int min = args.getInt("min");
        int step = args.getInt("step");
        String[] values = new String[(args.getInt("max") - min) / step + 1];
        for (int i = 0; i < values.length; i++) values[i] = String.valueOf(min + i * step);
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        int current = ((NumberDialogPreference) getPreference()).getValue();
        picker.setValue(Math.max(0, Math.min(values.length - 1, (current - min) / step)));
        TextView unit = new TextView(context);
        unit.setText(args.getString("unit"));
        LinearLayout layout = new LinearLayout(context);
        layout.addView(picker);
        layout.addView(unit);
        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int value = requireArguments().getInt("min") + picker.getValue() * requireArguments().getInt("step");
            NumberDialogPreference preference = (NumberDialogPreference) getPreference();
            if (preference.callChangeListener(value)) preference.setValue(value);
        }
    }
}
