package com.pritarel.batterywidget;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.u0_2;
import androidx.preference.x_2;

import d.b_2;
import d.p_2;

import j3.c_2;

/**
 * Hosts the API preference screen in the settings layout's container view.
 */
public class APISettingsActivity extends p_2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// Only on a fresh start; on recreation the fragment comes back from saved state, so adding
		// it again would stack a second copy.
		if (savedInstanceState == null) {
			u0_2 fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
			fragmentTransaction.i(new SettingsFragment(), R.id.settings);
			fragmentTransaction.d(false);
        }

        b_2 actionBar = getSupportActionBar();
        // Null under a theme without an action bar, so this check must stay.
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

        static private final String DIALOG_FRAGMENT_TAG ="api_settings";

        @Override
        public s0.b_2 getDefaultViewModelCreationExtras() {
            return s0.a_2.b;
        }

        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.api_settings, rootKey);
        }
    }
}
