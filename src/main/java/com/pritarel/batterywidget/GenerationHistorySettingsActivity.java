package com.pritarel.batterywidget;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.u0_2;
import androidx.preference.Preference;
import androidx.preference.x_2;

import d.b_2;
import d.p_2;

import j3.c_2;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

/**
 * Hosts the generation history preference screen in the settings container.
 */
public class GenerationHistorySettingsActivity extends p_2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// Only on a fresh start; on recreation the fragment is restored from saved state, and
		// adding it here would make a duplicate.
		if (savedInstanceState == null) {
			u0_2 fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
			fragmentTransaction.i(new SettingsFragment(), R.id.settings);
			fragmentTransaction.d(false);
        }

        b_2 actionBar = getSupportActionBar();
        // Null under a theme without an action bar.
        if (actionBar != null) {
            actionBar.n();
            actionBar.m(true);
        }
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Returning true consumes the home press so the superclass never handles it.
		case android.R.id.home:
			c_2.R0(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    public static class SettingsFragment extends x_2 {

        static private final String DIALOG_FRAGMENT_TAG = "generation_history_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.generation_history_preferences, rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The base fragment has no dialog for number picker preferences, so one is built and
            // shown here; every other preference type keeps the stock dialog.
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;
                a4.a_2 f = a4.a_2.n(dialogPreference.o, dialogPreference.W, dialogPreference.X, dialogPreference.Y, dialogPreference.Z);
                // Lets the dialog report back to this fragment.
                f.setTargetFragment(this, 0);
                f.g(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public s0.b_2 getDefaultViewModelCreationExtras() {
            return s0.a_2.b;
        }
    }
}
