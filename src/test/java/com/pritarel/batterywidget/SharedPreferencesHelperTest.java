/*
 * Checks SharedPreferencesHelper against real preferences under Robolectric. History is written as
 * JSON into a private preferences file and read back. A missing or unreadable value yields a
 * single zero record. The chart labels for min, max, average and last follow the show switches
 * kept in the default preferences. The second test relies on nothing being stored when it starts.
 */
package com.pritarel.batterywidget;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void historyIsSavedAsJsonAndReadBack() {
        SolarHistoryData data = new SolarHistoryData();
        data.getSolarHistory().add(new SolarRecord(40, 1.5f, 2.5f, true));
        // A null entry marks a failed reading. It must survive the JSON round trip as null, not be
        // dropped.
        data.getSolarHistory().add(null);
        // PowerMax is moved from its default of 4, so the read-back shows that the chart ranges
        // are stored along with the list.
        data.PowerMax = 6f;

        SharedPreferencesHelper.writePowerWidgetData(context, data);
        SolarHistoryData read = SharedPreferencesHelper.readPowerWidgetData(context);

        // Reads the raw string by file name and key. This pins where the data is stored and that
        // the field name BatteryLevel appears as written.
        assertTrue(context.getSharedPreferences("POWER_WIDGET_FILE", Context.MODE_PRIVATE)
                .getString("POWER_WIDGET_DATA_ID_", "").contains("\"BatteryLevel\":40"));
        assertEquals(2, read.getSolarHistory().size());
        SolarRecord first = read.getSolarHistory().getFirst();
        assertEquals(40, first.BatteryLevel);
        assertEquals(2.5f, first.PowerUse, 0);
        assertTrue(first.BatteryCharging);
        // Timestamps are compared in whole seconds, because the stored date text can lose
        // milliseconds.
        assertEquals(data.getSolarHistory().getFirst().TimeStamp.getTime() / 1000, first.TimeStamp.getTime() / 1000);
        assertNull(read.getSolarHistory().getLast());
        assertEquals(6f, read.PowerMax, 0);
        // BatteryMax was never changed, so reading back 100 shows the default comes through as
        // well.
        assertEquals(100f, read.BatteryMax, 0);
    }

    @Test
    public void missingOrUnreadableHistoryGivesOneZeroRecord() {
        SolarHistoryData missing = SharedPreferencesHelper.readPowerWidgetData(context);
        // With nothing stored, the reader returns one record rather than an empty list.
        assertEquals(1, missing.getSolarHistory().size());
        assertEquals(0, missing.getSolarHistory().getFirst().BatteryLevel);

        context.getSharedPreferences("POWER_WIDGET_FILE", Context.MODE_PRIVATE).edit()
                .putString("POWER_WIDGET_DATA_ID_", "not json{").commit();
        SolarHistoryData unreadable = SharedPreferencesHelper.readPowerWidgetData(context);
        assertEquals(1, unreadable.getSolarHistory().size());
        assertEquals(0f, unreadable.getSolarHistory().getFirst().PowerGen, 0);
        // Reading again still gives exactly one record, so repeated reads do not grow the history.
        assertEquals(1, SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().size());
    }

    @Test
    public void labelsFollowTheShowSwitches() {
        // All switches start on. The average of 57.4 is shown as 57, percentages have no decimals,
        // and the parts are joined by two spaces, a dash and two spaces.
        assertEquals("Min: 20%  -  Max: 95%  -  Avg: 57%  -  Last: 80%",
                SharedPreferencesHelper.getBatteryLabelString(20, 95, 57.4f, 80, context));
        prefs.edit().putBoolean("show_bat_min_label", false).putBoolean("show_bat_average_label", false).commit();
        // With min and average switched off, the Float.MAX_VALUE minimum and the zero average
        // never appear. The expected text is the helper's exact output when the last value is 0.
        assertEquals("Max: 95%  -  -", SharedPreferencesHelper.getBatteryLabelString(Float.MAX_VALUE, 95, 0, 0, context));

        prefs.edit().putBoolean("show_gen_max_label", false).putBoolean("show_gen_last_label", false).commit();
        // Generation values show one decimal and kWh, so 0.5 stays 0.5 and 1.23 becomes 1.2. Max
        // 12.34 and last 2 are hidden by their switches.
        assertEquals("Min: 0.5kWh  -  Avg: 1.2kWh", SharedPreferencesHelper.getGenerationLabelString(0.5f, 12.34f, 1.23f, 2f, context));

        prefs.edit().putBoolean("show_usage_min_label", false).putBoolean("show_usage_max_label", false)
                .putBoolean("show_usage_average_label", false).putBoolean("show_usage_last_label", false).commit();
        // With all four usage switches off, the label is an empty string, with no separators left
        // over.
        assertEquals("", SharedPreferencesHelper.getUsageLabelString(1, 2, 3, 4, context));
    }
}
