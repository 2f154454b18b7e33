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
 * Settings screen for the usage history widget. It hosts a single preference fragment.
 */
public class UsageHistorySettingsActivity extends p_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only added on first creation. On recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            u0_2 fm = getSupportFragmentManager();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
            ft.i(new SettingsFragment(), R.id.settings);
            ft.d(false);
        }
        b_2 actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.n();
            actionBar.m(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Up/home item is handled here. Every other item goes to the default handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        c_2.R0(this);
        return true;
    }


    public static class SettingsFragment extends x_2 {
        private static final String DIALOG_FRAGMENT_TAG = "usage_history_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.usage_history_preferences, rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Number preferences get their own dialog, targeted at this fragment and shown under a
            // fixed tag. All other preferences use the default dialog.
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dialog = (NumberDialogPreference) preference;
                a4.a_2 instance = a4.a_2.n(dialog.o, dialog.W, dialog.X, dialog.Y, dialog.Z);
                instance.setTargetFragment(this, 0);
                instance.g(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        // No default view model creation extras
        @Override
        public s0.b_2 getDefaultViewModelCreationExtras() {
            return s0.a_2.b;
        }
    }
}
