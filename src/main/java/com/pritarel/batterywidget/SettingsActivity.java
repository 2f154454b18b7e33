package com.pritarel.batterywidget;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.u0_2;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.a0_2;
import androidx.preference.t_2;
import androidx.preference.x_2;

import d.b_2;
import d.p_2;

import j3.c_2;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

public class SettingsActivity extends p_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The fragment is added only on first creation. After recreation the restored fragment is
        // reused instead of a second one being stacked.
        if (savedInstanceState == null) {
            u0_2 fm = getSupportFragmentManager();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
            ft.i(new SettingsFragment(), R.id.settings);
            ft.d(false);
        }
        b_2 actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.n();
            actionBar.m(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            c_2.R0(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends x_2 {

        private static final String DIALOG_FRAGMENT_TAG = "root_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            refreshDebugEnabled();
        }

        /**
         * Runs every time the settings screen opens and always ends with the "debug" switch turned
         * off. If root_preferences has no "debug" key, findPreference returns null and this
         * throws.
         */
        private void refreshDebugEnabled(){
            SwitchPreferenceCompat switchPreferenceCompat = findPreference("debug");
            if (switchPreferenceCompat.z) {
                switchPreferenceCompat.z = false;
                a0_2 preferenceListener = switchPreferenceCompat.J;
                if (preferenceListener != null) {
                    Handler handler = preferenceListener.g;
                    t_2 refreshTask = preferenceListener.h;
                    // re-post the pending refresh so the change is picked up once
                    handler.removeCallbacks(refreshTask);
                    handler.post(refreshTask);
                }
            }
            if (switchPreferenceCompat.s) {
                switchPreferenceCompat.s = false;
                switchPreferenceCompat.i(switchPreferenceCompat.w());
                switchPreferenceCompat.h();
            }
            switchPreferenceCompat.y(false);
            getPreferenceManager().d().edit().apply();
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Number picker preferences open their own dialog. The target fragment routes the
            // chosen value back to this fragment, and all other preferences use the default
            // dialog.
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference myPref = (NumberDialogPreference) preference;
                a4.a_2 dialogFragment = a4.a_2.n(myPref.o, myPref.W, myPref.X, myPref.Y, myPref.Z);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.g(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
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
