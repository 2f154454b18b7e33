// Stand-in for nl.invissvenska.numberpickerpreference (served by no registry here): a dialog
// preference holding a whole number from minValue to maxValue by stepValue, shown with unitText.
package nl.invissvenska.numberpickerpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.pritarel.batterywidget.R;

public class NumberDialogPreference extends DialogPreference {
    private final int minValue;
    private final int maxValue;
    private final int stepValue;
    private final String unitText;
    private int value;

    public NumberDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberDialogPreference);
        minValue = a.getInt(R.styleable.NumberDialogPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.NumberDialogPreference_maxValue, 100);
        stepValue = Math.max(1, a.getInt(R.styleable.NumberDialogPreference_stepValue, 1));
        String unit = a.getString(R.styleable.NumberDialogPreference_unitText);
        unitText = unit == null ? "" : unit;
        a.recycle();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public String getUnitText() {
        return unitText;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        value = newValue;
        persistInt(newValue);
        setSummary(newValue + " " + unitText);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? minValue : (Integer) defaultValue));
    }
}
