/*
 * Settings screen for the battery history widget: a preference fragment built from the
 * battery_history_preferences XML, an up arrow to the parent activity, number preferences edited
 * in a picker dialog, and both colour pickers given a flag that shows the chosen colour.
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

public class BatteryHistorySettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// Skip this on recreation, when the fragment manager already restores the fragment.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.settings, new SettingsFragment());
			fragmentTransaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {

		static private final String DIALOG_FRAGMENT_TAG = "battery_history_preferences";

		/**
		 * Number preferences get a picker dialog built from their key, min, max, step and unit,
		 * targeted at this fragment; every other type falls through to the default dialog.
		 */
		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			if (preference instanceof NumberDialogPreference) {
				NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;
				nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment dialogFragment = nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment.newInstance(dialogPreference.getKey(), dialogPreference.getMinValue(), dialogPreference.getMaxValue(), dialogPreference.getStepValue(), dialogPreference.getUnitText());
				dialogFragment.setTargetFragment(this, 0);
				// The tag lets the fragment manager identify the shown dialog.
				dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		}

		/**
		 * Empty creation extras replace the defaults derived from the fragment.
		 */
		@Override
		public androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
			return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
		}

		/**
		 * Both colour keys must exist in the XML as ColorPickerPreference, or the cast or the null
		 * lookup throws; each picker gets its own CustomFlag inflated from layout_flag.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.battery_history_preferences,
					rootKey);
			((ColorPickerPreference) findPreference("battery_history_graph_colour")).getColorPickerView().setFlagView(new CustomFlag(getContext(), R.layout.layout_flag));
			((ColorPickerPreference) findPreference("battery_history_title_colour")).getColorPickerView().setFlagView(new CustomFlag(getContext(), R.layout.layout_flag));
		}
	}
}
