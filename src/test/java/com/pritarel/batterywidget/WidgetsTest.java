/*
 * Places each widget on the shadowed AppWidgetManager, stores a chosen history, and runs
 * SyncDataWorker without a network call, so the widgets are redrawn from that history. The tests
 * then read the view Robolectric keeps for each widget id. For the battery-level widget they check
 * the text, size, visible band and charging mark. For the three history widgets they check the
 * label, axis values, title-bar tint, a drawn chart pixel, opacity and the tap that opens the main
 * screen. Native graphics mode gives chart bitmaps real pixels. setUp fills the API fields and
 * sets widget_alpha to 45.
 */
package com.pritarel.batterywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.ShadowHomeScreen;

/** Each class runs in its own JVM (surefire reuseForks=false): SolarStatsActivity is never created here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHomeScreen.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * Each placed widget gets a new id, so several widgets in one test never share a view.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        // With a synchronous executor, any work that gets queued runs on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // These fields let the app count as configured. Redraws here pass networkcall false, so
        // the address is never contacted during them.
        prefs.edit().putString("station_id", "1").putString("key", "k").putString("key_secret", "s")
                .putString("api_url", "http://127.0.0.1:1").putInt("widget_alpha", 45).commit();
    }

    private void storeHistory(float usageMax, SolarRecord... records) {
        // Records are stored oldest first, along with the usage chart maximum; the other ranges
        // keep their defaults.
        SolarHistoryData data = new SolarHistoryData();
        for (SolarRecord record : records) data.getSolarHistory().add(record);
        data.UsageMax = usageMax;
        SharedPreferencesHelper.writePowerWidgetData(context, data);
    }

    /** Places a widget of the provider, lets the worker redraw from the stored history and returns its view. */
    private View placeAndRedraw(Class<? extends AppWidgetProvider> provider) {
        int id = nextId++;
        // The widget is bound before the worker runs, so the worker's redraw includes this id.
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(context, provider));
        TestWorkerBuilder.from(context, SyncDataWorker.class, new SynchronousExecutor())
                .setInputData(new Data.Builder().putBoolean("networkcall", false).build()).build().doWork();
        return shadowOf(widgets).getViewFor(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertTapOpensMainScreen(View view, int id) {
        view.findViewById(id).performClick();
        // The click fires the widget's pending intent, and Robolectric records the started
        // activity on the application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SolarStatsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void batteryLevelShowsLevelBandChargingMarkAndFontSize() {
        // Each row holds a level, the font size setting, the expected text size in pixels, and the
        // one band expected visible. 87 shows band 90, 91 shows band 100 and 10 shows band 10, so
        // the level is rounded up to a multiple of ten.
        Object[][] cases = {{87, "Small", 30f, R.id.percent90}, {91, "Medium", 50f, R.id.percent100}, {10, "Large", 70f, R.id.percent10}};
        int[] bands = {R.id.percent10, R.id.percent20, R.id.percent30, R.id.percent40, R.id.percent50,
                R.id.percent60, R.id.percent70, R.id.percent80, R.id.percent90, R.id.percent100};
        for (Object[] c : cases) {
            prefs.edit().putString("battery_level_font_size", (String) c[1]).commit();
            // A 5% record comes first, so the widget must show the newest reading. Charging is set
            // only above 50%, and the charging mark follows it.
            storeHistory(10, new SolarRecord(5, 1, 1, false), new SolarRecord((Integer) c[0], 1, 1, (Integer) c[0] > 50));
            View view = placeAndRedraw(BatteryCurrentWidget.class);

            assertEquals(c[0] + "%", text(view, R.id.batterytext));
            assertEquals((Float) c[2], ((TextView) view.findViewById(R.id.batterytext)).getTextSize(), 0.01);
            for (int band : bands) {
                assertEquals(band == (Integer) c[3] ? View.VISIBLE : View.INVISIBLE, view.findViewById(band).getVisibility());
            }
            assertEquals((Integer) c[0] > 50 ? View.VISIBLE : View.INVISIBLE, view.findViewById(R.id.charging).getVisibility());
            // widget_alpha 45 becomes an alpha of 0.45.
            assertEquals(0.45f, view.findViewById(R.id.widget_view).getAlpha(), 0.001);
        }
        assertTapOpensMainScreen(placeAndRedraw(BatteryCurrentWidget.class), R.id.widget_view);
    }

    /** Checks a history widget: its label, axis values, title bar and line colours, opacity and tap. */
    private void assertHistoryWidget(Class<? extends AppWidgetProvider> provider, String prefix, int label, int image,
                                     String expectedLabel, int[] axis, String[] axisValues) {
        // Distinct title and line colours, so the tint and a chart pixel can each be matched
        // exactly.
        prefs.edit().putInt(prefix + "_title_colour", 0xFF112233).putInt(prefix + "_graph_colour", 0xFF00AA00).commit();
        View view = placeAndRedraw(provider);

        assertEquals(expectedLabel, text(view, label));
        for (int i = 0; i < axis.length; i++) assertEquals(axisValues[i], text(view, axis[i]));
        // The title bar is tinted with the title colour using SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(0xFF112233, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) view.findViewById(R.id.titlebar)).getColorFilter());
        Bitmap chart = ((BitmapDrawable) ((ImageView) view.findViewById(image)).getDrawable()).getBitmap();
        // The chart bitmap is as wide as the sample_widget_width dimension.
        assertEquals((int) context.getResources().getDimension(R.dimen.sample_widget_width), chart.getWidth());
        boolean lineDrawn = false;
        // Searching for one pixel exactly in the graph colour is enough to show the line was drawn
        // in that colour.
        for (int x = 0; x < chart.getWidth() && !lineDrawn; x++) {
            for (int y = 0; y < chart.getHeight() && !lineDrawn; y++) lineDrawn = chart.getPixel(x, y) == 0xFF00AA00;
        }
        assertTrue(lineDrawn);
        assertEquals(0.45f, view.findViewById(R.id.widget_layout_container).getAlpha(), 0.001);
        assertTapOpensMainScreen(view, R.id.widget_layout_container);
    }

    @Test
    public void batteryHistoryChartsTheLastPlotsWithItsLabel() {
        // With three plots only null, 40 and 87 are charted. The null is skipped, so max is 87
        // (not 95), the average (40+87)/2 = 63.5 is shown as 64, and last is 87; the min part is
        // switched off.
        prefs.edit().putInt("battery_history_Xplots", 3).putBoolean("show_bat_min_label", false).commit();
        storeHistory(10, new SolarRecord(20, 1, 1, false), new SolarRecord(95, 1, 1, false), null,
                new SolarRecord(40, 1, 1, false), new SolarRecord(87, 1, 1, true));
        assertHistoryWidget(BatteryHistoryWidget.class, "battery_history", R.id.widget_bat_max_min, R.id.imgViewBatteryHistory,
                "Max: 87%  -  Avg: 64%  -  Last: 87%",
                new int[] {R.id.bat_max_value, R.id.bat_mid_value, R.id.bat_min_value}, new String[] {"100.0", "50.0", "0.0"});
    }

    @Test
    public void generationHistoryChartsGenerationWithItsLabel() {
        // The default plot count covers all three records, and the average part is switched off.
        prefs.edit().putBoolean("show_gen_average_label", false).commit();
        storeHistory(10, new SolarRecord(20, 1.5f, 1, false), new SolarRecord(30, 3.25f, 1, false), new SolarRecord(30, 2f, 1, false));
        assertHistoryWidget(PowerGenHistoryWidget.class, "generation_history", R.id.widget_power_max_min, R.id.imgViewPowerHistory,
                "Min: 1.5kWh  -  Max: 3.3kWh  -  Last: 2.0kWh",
                new int[] {R.id.power_max_value, R.id.power_mid_value, R.id.power_min_value}, new String[] {"4.0", "2.0", "0.0"});
    }

    @Test
    public void usageHistoryChartsUsageUpToItsMaximum() {
        prefs.edit().putBoolean("show_usage_last_label", false).commit();
        // A UsageMax of 20 is stored with the history, so the axis reads 20, 10 and 0. The three
        // readings give min 4, max 8 and average 6.
        storeHistory(20, new SolarRecord(20, 1, 4f, false), new SolarRecord(30, 1, 8f, false), new SolarRecord(30, 1, 6f, false));
        assertHistoryWidget(PowerUsageHistoryWidget.class, "usage_history", R.id.widget_use_max_min, R.id.imgViewUsageHistory,
                "Min: 4.0kWh  -  Max: 8.0kWh  -  Avg: 6.0kWh",
                new int[] {R.id.use_max_value, R.id.use_mid_value, R.id.use_min_value}, new String[] {"20.0", "10.0", "0.0"});
    }

    @Test
    public void placingAWidgetQueuesASyncWhileTheMainScreenWasNeverCreated() throws Exception {
        // ACTION_APPWIDGET_ENABLED is sent straight to the history provider, as when the first
        // widget of that kind is placed.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(context, BatteryHistoryWidget.class)));
        // Idling the main looper delivers the broadcast before work is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one item under the sync tag shows the provider queued the sync on its own.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(SolarStatsActivity.TAG_SYNC_DATA).get().size());
    }
}
