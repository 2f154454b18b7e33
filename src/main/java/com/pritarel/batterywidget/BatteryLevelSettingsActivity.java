/*
 * Settings screen for the battery level widget: a preference fragment built from the
 * battery_preferences XML, an up arrow to the parent activity, and number preferences edited in a
 * picker dialog. When the screen is left, the chosen font size is pushed to every placed
 * BatteryCurrentWidget.
 */
package com.pritarel.batterywidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.RemoteViews;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.NavUtils;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

public class BatteryLevelSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Add the fragment only on first creation; after recreation the fragment manager restores
        // it.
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
            // The up arrow returns to the parent activity declared for this one.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private static final String DIALOG_FRAGMENT_TAG = "battery_level_preferences";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.battery_preferences, rootKey);
        }

        /**
         * Number preferences open a picker dialog built from their key, min, max, step and unit,
         * targeted at this fragment; other types keep the default dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;
                nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment dialogFragment = nl.invissvenska.numberpickerpreference.NumberPickerPreferenceDialogFragment.newInstance(dialogPreference.getKey(), dialogPreference.getMinValue(), dialogPreference.getMaxValue(), dialogPreference.getStepValue(), dialogPreference.getUnitText());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Supplies empty creation extras instead of the defaults derived from the fragment.
         */
        @Override
        public androidx.lifecycle.viewmodel.CreationExtras getDefaultViewModelCreationExtras() {
            return androidx.lifecycle.viewmodel.CreationExtras.Empty.INSTANCE;
        }

        /**
         * Runs whenever the fragment pauses, so the font size saved here is applied to the widgets
         * as the user leaves the screen.
         */
        @Override
        public void onPause() {
            RemoteViews remoteViews = new RemoteViews(getActivity().getPackageName(),
                    R.layout.widget_view_batery_level);
            int batteryFontSize = SharedPreferencesHelper.getBatteryWidgetFontSize(getActivity());
            // The font size setting maps to pixels: 1 gives 50, 2 gives 70, and any other value, 0
            // included, keeps 30. For example, setting 2 yields 70 px.
            float textSize = 30f;
            switch (batteryFontSize) {
                case 1:
                    textSize = 50f;
                    break;
                case 2:
                    textSize = 70f;
                    break;
            }
            remoteViews.setTextViewTextSize(R.id.batterytext, TypedValue.COMPLEX_UNIT_PX, textSize);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            // A partial update changes only the text size of batterytext in each
            // BatteryCurrentWidget instance and leaves its other views as they are; with no
            // widgets placed, the id array is empty.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(getActivity(), BatteryCurrentWidget.class)), remoteViews);
            super.onPause();
        }
    }
}
