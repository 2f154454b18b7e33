/*
 * Runs SyncDataWorker directly through TestWorkerBuilder against a local stub HTTP service. Each
 * test then reads back the stored history, the last update time, widget views and the EventBus
 * events. The networkcall input chooses between fetching a reading and only redrawing from stored
 * history, and debug mode makes up a reading without any service. setUp starts the stub on a free
 * port and points api_url at it, and it subscribes the test itself to EventBus to collect
 * RecordsUpdateEvent posts. tearDown must therefore unregister and stop the stub.
 */
package com.pritarel.batterywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.MonitoringService;
import stubs.ShadowHomeScreen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class)
public class SyncDataWorkerTest {
    /**
     * Station and credentials that the stub's sample data is expected to accept; the refusal test
     * changes one of them at a time.
     */
    private static final String STATION = "1298491919448631000";
    private static final String KEY = "1300386381676550000";
    private static final String SECRET = "66d8dcafa7a969a164dced7ee01c6623";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Filled by onEvent. It is empty at the start of each test because each test gets a new
     * instance.
     */
    private final List<RecordsUpdateEvent> events = new ArrayList<>();
    private HttpServer service;

    @Subscribe
    public void onEvent(RecordsUpdateEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, and the actual port is read back into api_url.
        service = MonitoringService.start(0, "stubs/host/stubs/sample-data.properties");
        prefs.edit().putString("station_id", STATION).putString("key", KEY).putString("key_secret", SECRET)
                .putString("api_url", "http://127.0.0.1:" + service.getAddress().getPort()).commit();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.stop(0);
    }

    private void run(boolean networkcall) {
        // doWork is called directly, skipping WorkManager and its constraints. Its Result is
        // ignored, and the tests judge by stored data instead.
        TestWorkerBuilder.from(context, SyncDataWorker.class, new SynchronousExecutor())
                .setInputData(new Data.Builder().putBoolean("networkcall", networkcall).build()).build().doWork();
    }

    @Test
    public void networkRunStoresTheStationsReadingAndRedrawsTheWidgets() {
        // A usage maximum of 20 in preferences must be copied into the history's UsageMax.
        prefs.edit().putInt("usage_history_maxY", 20).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Widget id 7 is bound to the battery-level provider, so the run has a widget to redraw.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(context, BatteryCurrentWidget.class));

        run(true);

        SolarHistoryData data = SharedPreferencesHelper.readPowerWidgetData(context);
        SolarRecord last = data.getSolarHistory().getLast();
        assertEquals(87, last.BatteryLevel);
        assertEquals(2.45f, last.PowerGen, 0.001);
        assertEquals(1.3f, last.PowerUse, 0.001);
        assertTrue(last.BatteryCharging);
        // PowerMax is 5 after the run, not the default 4.
        assertEquals(5.0f, data.PowerMax, 0.001);
        assertEquals(20f, data.UsageMax, 0.001);
        // The last update time is stored in seconds and must fall within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - SharedPreferencesHelper.getLastUpdateTime(context)) < 60);
        assertEquals("87%", ((TextView) shadowOf(widgets).getViewFor(7).findViewById(R.id.batterytext)).getText().toString());
        assertEquals(1, events.size());
        assertSame(last.BatteryLevel, events.get(0).getLastRecord().BatteryLevel);

        // A second station from the sample data reports not charging, so the charging flag is
        // taken fresh from each reading.
        prefs.edit().putString("station_id", "1298491919448632000").commit();
        run(true);
        assertFalse(SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().getLast().BatteryCharging);
    }

    @Test
    public void refusedUnknownOrUnreachableServiceAppendsANullReading() {
        // The working URL is kept so that each case can restore it before breaking one field.
        String url = prefs.getString("api_url", "");
        // One wrong field per row: a refused secret, an unknown station, and a port with nothing
        // listening.
        String[][] failures = {{"key_secret", "wrong"}, {"station_id", "404"}, {"api_url", "http://127.0.0.1:1"}};
        for (String[] failure : failures) {
            // All three fields are reset first, so only the field named in the row is wrong.
            prefs.edit().putString("station_id", STATION).putString("key_secret", SECRET).putString("api_url", url)
                    .putString(failure[0], failure[1]).commit();
            int before = SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().size();
            run(true);
            SolarHistoryData data = SharedPreferencesHelper.readPowerWidgetData(context);
            // Every failure appends exactly one null entry rather than skipping the reading.
            assertEquals(failure[0], before + 1, data.getSolarHistory().size());
            assertNull(failure[0], data.getSolarHistory().getLast());
        }
        // No failed run records an update time, so it stays 0.
        assertEquals(0, SharedPreferencesHelper.getLastUpdateTime(context));
        // Each failed run still posts one event.
        assertEquals(3, events.size());
    }

    @Test
    public void cachedRunOnlyRedrawsAndPostsTheStoredHistory() {
        SolarHistoryData stored = new SolarHistoryData();
        stored.getSolarHistory().add(new SolarRecord(55, 1f, 2f, false));
        SharedPreferencesHelper.writePowerWidgetData(context, stored);

        // networkcall false makes no request: the stored history is only redrawn and posted.
        run(false);

        assertEquals(1, SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().size());
        assertEquals(55, events.get(0).getLastRecord().BatteryLevel);
        // A cached run leaves the update time at 0.
        assertEquals(0, SharedPreferencesHelper.getLastUpdateTime(context));
    }

    @Test
    public void debugRunMakesUpAReadingWithoutTheService() {
        service.stop(0);
        // With the service stopped and every API field cleared, a reading can come only from debug
        // mode.
        prefs.edit().clear().putBoolean("debug", true).commit();

        run(true);

        SolarHistoryData data = SharedPreferencesHelper.readPowerWidgetData(context);
        SolarRecord last = data.getSolarHistory().getLast();
        assertNotNull(last);
        // The made-up level falls in 0 to 99 and the generation value in 0.01 up to, but not
        // including, 4.01.
        assertTrue(last.BatteryLevel >= 0 && last.BatteryLevel < 100);
        assertTrue(last.PowerGen >= 0.01f && last.PowerGen < 4.01f);
        // PowerMax stays at its default of 4.
        assertEquals(4f, data.PowerMax, 0.001);
    }

    @Test
    public void historyKeepsTheLargestOfTheThreePlotCounts() {
        // The plot counts are 2, 5 and 3, so the history is trimmed to the largest, 5.
        prefs.edit().putInt("battery_history_Xplots", 2).putInt("generation_history_Xplots", 5)
                .putInt("usage_history_Xplots", 3).commit();
        SolarHistoryData stored = new SolarHistoryData();
        // Six records with levels 0 to 5, oldest first.
        for (int i = 0; i < 6; i++) stored.getSolarHistory().add(new SolarRecord(i, i, i, false));
        SharedPreferencesHelper.writePowerWidgetData(context, stored);

        run(true);

        List<SolarRecord> history = SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory();
        // Six stored records plus the new reading make seven. Keeping the newest five drops levels
        // 0 and 1, so the oldest one left has level 2.
        assertEquals(5, history.size());
        assertEquals(2, history.get(0).BatteryLevel);
    }

    @Test
    public void signingHelpersGiveTheServicesValues() throws Exception {
        // A fixed string to sign, its lines joined by newlines, and a fixed secret must give this
        // precomputed signature.
        assertEquals("HAaYy0v7g0Mal210Ye+km/4wv08=", SyncDataWorker.HmacSHA1Encrypt(
                "POST\nabc\napplication/json\nThu, 1 Jan 2026 00:00:00 GMT\n/v1/api/stationDetail", "secret"));
        // A fixed JSON body must give this precomputed digest text.
        assertEquals("4Kt+968bVRqJtn42sOWlUQ==", SyncDataWorker.getDigest("{\"nmiCode\":\"\",\"id\":\"1\"}"));
        String date = SyncDataWorker.getGMTTime();
        // Date header form: short weekday, day without a leading zero, short month, four-digit
        // year, a 24-hour time, then GMT.
        assertTrue(date, date.matches("[A-Z][a-z]{2}, \\d{1,2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
        // Parsing with Locale.US and comparing against now within 60 seconds shows the date is
        // current and written in English names.
        assertTrue(Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) < 60_000);
    }
}
