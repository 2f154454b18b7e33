/*
 * Drives each settings screen the way a user reaches it. A real main activity is built and one of
 * its buttons clicked, then the started intent is turned into a second activity whose preference
 * fragment is checked. Tests set values through that fragment and read them back through
 * SharedPreferencesHelper or the default preferences, so they check the keys the rest of the app
 * reads, not just the screens. The field screen holds the settings activity opened last, so open
 * must run before a test touches it. Building the main activity can queue sync work, so setUp
 * installs a test WorkManager first.
 */
package com.pritarel.batterywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.skydoves.colorpickerpreference.ColorPickerPreference;
import com.skydoves.colorpickerview.ColorEnvelope;

import nl.invissvenska.numberpickerpreference.NumberDialogPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.ShadowHomeScreen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class)
public class SettingsScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences are the store these screens write to; the switch checks below read
     * it directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Set by open to the controller of the settings activity last opened, so a test can pause it
     * or reach its fragment manager after open returns.
     */
    private ActivityController<? extends AppCompatActivity> screen;

    @Before
    public void setUp() {
        // With a synchronous executor, any work that gets queued runs on the calling thread, so no
        // test has to wait on a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Opens a settings screen the way the main screen's button does and returns its preferences. */
    private PreferenceFragmentCompat open(int button) throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons have
        // listeners before they are clicked.
        SolarStatsActivity main = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();
        main.findViewById(button).performClick();
        // Robolectric records started activities instead of launching them. The intent is taken
        // from that record, and its class name is loaded to build the target screen.
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> type = (Class<? extends AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
        // Building with the button's own intent passes along anything the button put into it.
        screen = Robolectric.buildActivity(type, intent).setup();
        // Each settings screen is expected to host its fragment in the R.id.settings container. A
        // screen using another id gives null here, and the callers fail on it.
        return (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void everyScreenGoesUpToTheMainScreen() throws Exception {
        // The six buttons of the main screen, one per settings screen.
        for (int button : new int[] {R.id.apiSettings, R.id.settings, R.id.battery_prefs_btn, R.id.battery_history_btn,
                R.id.usage_history_btn, R.id.gen_history_btn}) {
            assertNotNull(open(button));
            // clickMenuItem returns true only when the activity handled the home (up) item.
            assertTrue(shadowOf(screen.get()).clickMenuItem(android.R.id.home));
            // The parent is read from the activity's declared parent name, so this checks that
            // declaration, not where the click went.
            assertEquals(SolarStatsActivity.class.getName(), NavUtils.getParentActivityIntent(screen.get()).getComponent().getClassName());
        }
    }

    @Test
    public void settingsHideAndTurnOffDebug() throws Exception {
        // debug is stored as true first, so the screen must actively turn it off rather than
        // merely show a default.
        prefs.edit().putBoolean("debug", true).commit();
        PreferenceFragmentCompat fragment = open(R.id.settings);
        SwitchPreferenceCompat debug = fragment.findPreference("debug");
        // A single assertion over three flags: the switch must be hidden, disabled and unchecked
        // all at once.
        assertFalse(debug.isVisible() || debug.isEnabled() || debug.isChecked());
        // The helper reading false proves the unchecked state reached the preferences, not only
        // the view.
        assertFalse(SharedPreferencesHelper.getDebug(context));
        assertTrue(fragment.findPreference("update_frequency") instanceof NumberDialogPreference);
        assertTrue(fragment.findPreference("widget_alpha") instanceof NumberDialogPreference);
    }

    @Test
    public void apiSettingsSaveTheStringsTheWorkerReads() throws Exception {
        PreferenceFragmentCompat fragment = open(R.id.apiSettings);
        ((EditTextPreference) fragment.findPreference("station_id")).setText("42");
        ((EditTextPreference) fragment.findPreference("key")).setText("k");
        // With only station and key set, the helper still reports the configuration as incorrect.
        assertTrue(SharedPreferencesHelper.IsConfiguredIncorrectly(context));
        ((EditTextPreference) fragment.findPreference("key_secret")).setText("s");
        // EditTextPreference stores its text as a string under its key, and the helper returns it
        // unchanged.
        assertEquals("42", SharedPreferencesHelper.getStation(context));
        assertFalse(SharedPreferencesHelper.IsConfiguredIncorrectly(context));
    }

    @Test
    public void leavingBatteryLevelScreenAppliesTheFontSize() throws Exception {
        // A battery-level widget is placed first, so leaving the screen has a widget whose text
        // size can be checked.
        int widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(context))
                .createWidget(BatteryCurrentWidget.class, R.layout.widget_view_batery_level);
        ListPreference size = open(R.id.battery_prefs_btn).findPreference("battery_level_font_size");
        // The stored values are these three words, so this pins exactly what the preference
        // writes.
        assertArrayEquals(new CharSequence[] {"Small", "Medium", "Large"}, size.getEntryValues());
        size.setValue("Large");
        // The size is checked only after pause, which is the point where leaving the screen is
        // expected to redraw the widget.
        screen.pause();
        View view = shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).getViewFor(widget);
        // Large gives a text size of 70 pixels, the same figure as the Large case in the widget
        // tests.
        assertEquals(70f, ((TextView) view.findViewById(R.id.batterytext)).getTextSize(), 0.01);
    }

    @Test
    public void historyScreensHoldWhatTheWidgetsRead() throws Exception {
        // Each row holds the button that opens the screen, the prefix of its preference keys, and
        // the short name used in the show_*_label keys. The two naming schemes differ:
        // battery_history against bat.
        Object[][] screens = {{R.id.battery_history_btn, "battery_history", "bat"},
                {R.id.gen_history_btn, "generation_history", "gen"}, {R.id.usage_history_btn, "usage_history", "usage"}};
        for (Object[] s : screens) {
            PreferenceFragmentCompat fragment = open((Integer) s[0]);
            assertTrue(fragment.findPreference(s[1] + "_Xplots") instanceof NumberDialogPreference);
            for (String colour : new String[] {"_graph_colour", "_title_colour"}) {
                ColorPickerPreference picker = fragment.findPreference(s[1] + colour);
                // onRefresh is called directly on the picker's CustomFlag, so the colour code text
                // is checked without opening the colour dialog.
                CustomFlag flag = (CustomFlag) picker.getColorPickerView().getFlagView();
                flag.onRefresh(new ColorEnvelope(0xFF2E7D32));
                // 0xFF2E7D32 appears as eight upper-case hex digits, alpha first, with no leading
                // sign.
                assertEquals("FF2E7D32", ((TextView) flag.findViewById(R.id.flag_color_code)).getText().toString());
            }
            for (String show : new String[] {"min", "max", "average", "last"}) {
                SwitchPreferenceCompat toggle = fragment.findPreference("show_" + s[2] + "_" + show + "_label");
                toggle.setChecked(false);
                // Reading with a default of true and getting false proves setChecked wrote the
                // key, because an unwritten key would return true.
                assertFalse(prefs.getBoolean("show_" + s[2] + "_" + show + "_label", true));
            }
        }
        // Only the usage screen has a maximum-Y preference. Opening it again builds a fresh main
        // activity and a fresh settings activity.
        assertTrue(open(R.id.usage_history_btn).findPreference("usage_history_maxY") instanceof NumberDialogPreference);
    }

    @Test
    public void numberPickerDialogSavesTheChosenNumber() throws Exception {
        PreferenceFragmentCompat fragment = open(R.id.battery_history_btn);
        fragment.findPreference("battery_history_Xplots").performClick();
        // performClick only posts the dialog fragment. Idling the main looper lets the transaction
        // commit, so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("battery_history_preferences");
        // The picker is found by type anywhere in the dialog, then its parent is taken so the
        // views beside it can be checked by position.
        ViewGroup content = (ViewGroup) ((NumberPicker) find(dialog.getDialog().getWindow().getDecorView(), NumberPicker.class)).getParent();
        NumberPicker picker = (NumberPicker) content.getChildAt(0);
        // The displayed values are strings: 10 at index 0 and 500 at the last index. The picker
        // value is therefore an index into this list, not the number itself.
        assertEquals("10", picker.getDisplayedValues()[0]);
        assertEquals("500", picker.getDisplayedValues()[picker.getMaxValue()]);
        assertEquals("readings", ((TextView) content.getChildAt(1)).getText().toString());
        // Index 4 is expected to display 50. The saved value below is 50, which shows the
        // preference stores the displayed number, not the index.
        picker.setValue(4);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the positive button's handler finish before the saved value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, SharedPreferencesHelper.getBatteryHistoryPlots(context));
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the given type,
     * or null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
