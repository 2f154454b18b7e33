/*
 * Shows the usage-history settings screen. onCreate puts SettingsFragment into the settings
 * container on first creation only and turns on the action bar's up arrow, which
 * onOptionsItemSelected handles by going up to the parent. The fragment loads
 * usage_history_preferences, gives both colour pickers a custom flag view, and opens number
 * preferences in the picker library's dialog.
 */
package com.pritarel.batterywidget;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.skydoves.colorpickerpreference.ColorPickerPreference;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.NavUtils;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

public class UsageHistorySettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings, new SettingsFragment());
            ft.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than the up button goes to the default handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }


    public static class SettingsFragment extends PreferenceFragmentCompat {
        private static final String DIALOG_FRAGMENT_TAG = "usage_history_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Both keys must exist in this XML as ColorPickerPreference, or the casts below fail.
            setPreferencesFromResource(R.xml.usage_history_preferences, rootKey);
            ((ColorPickerPreference) findPreference("usage_history_graph_colour")).getColorPickerView().setFlagView(new CustomFlag(getContext(), R.layout.layout_flag));
            ((ColorPickerPreference) findPreference("usage_history_title_colour")).getColorPickerView().setFlagView(new CustomFlag(getContext(), R.layout.layout_flag));
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Number preferences get a picker dialog built from the preference's key, range, step
            // and unit. It is attached with setTargetFragment and shown under DIALOG_FRAGMENT_TAG,
            // and every other type uses the default dialog.
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;
                nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment dialogFragment = nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment.newInstance(dialogPreference.getKey(), dialogPreference.getMinValue(), dialogPreference.getMaxValue(), dialogPreference.getStepValue(), dialogPreference.getUnitText());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        // No default view model creation extras
        @Override
        public androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
            return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
        }
    }
}
