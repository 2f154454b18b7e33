/*
 * Settings screen showing the preferences from the api_settings XML resource in a preference
 * fragment, with an action bar up arrow that returns to the parent activity.
 */
package com.pritarel.batterywidget;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.NavUtils;

public class APISettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// Add the fragment only on a fresh start, because after recreation the fragment manager
		// restores it by itself.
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
		// The up arrow goes to the parent activity declared for this one rather than just
		// finishing.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    public static class SettingsFragment extends PreferenceFragmentCompat {

        static private final String DIALOG_FRAGMENT_TAG ="api_settings";

        /**
         * Returns empty creation extras instead of the defaults derived from the fragment, so view
         * models made through this fragment get no extra arguments.
         */
        @Override
        public androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
            return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
        }

        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.api_settings, rootKey);
        }
    }
}
