/*
 * Hosts the app's preference screen. The activity inflates its layout, puts a SettingsFragment
 * into the settings container on first creation, and turns on the action bar's up arrow, which
 * returns to the parent activity. The fragment loads preferences from XML and forces the "debug"
 * switch off and hidden each time. It opens NumberDialogPreference entries in the number-picker
 * dialog and leaves other preferences to the default handling.
 */
package com.pritarel.batterywidget;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.NavUtils;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // On recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state avoids stacking a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings, new SettingsFragment());
            ft.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Goes to the parent activity declared for this one and reports the item as handled.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private static final String DIALOG_FRAGMENT_TAG = "root_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            refreshDebugEnabled();
        }

        /**
         * Runs on every preference load; the XML must contain a SwitchPreferenceCompat keyed
         * "debug", or findPreference returns null and the calls below throw. setChecked(false)
         * also stores false for that key.
         */
        private void refreshDebugEnabled(){
            SwitchPreferenceCompat switchPreferenceCompat = findPreference("debug");
            switchPreferenceCompat.setVisible(false);
            switchPreferenceCompat.setEnabled(false);
            switchPreferenceCompat.setChecked(false);
            getPreferenceManager().getSharedPreferences().edit().apply();
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The base fragment has no dialog for this library's preference type, so the picker is
            // built from its key, range, step and unit, given this fragment as target, and shown
            // under a fixed tag.
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;
                nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment dialogFragment = nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment.newInstance(dialogPreference.getKey(), dialogPreference.getMinValue(), dialogPreference.getMaxValue(), dialogPreference.getStepValue(), dialogPreference.getUnitText());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
            // ViewModels made by the default factory for this fragment receive no creation extras.
            return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
        }
    }
}
