/*
 * Runs the main activity under Robolectric. It checks that the not-configured notice and sync
 * queueing follow the API fields, and that records posted on EventBus update the newest-reading
 * views only while the activity is registered. It also checks that each button starts its screen
 * or the store page, and that sync work is queued with the chosen period and a network constraint.
 * Each test first installs a synchronous test WorkManager, so queued work runs as soon as the test
 * driver marks its constraints met. Whether a network sync ran is read off the size of the stored
 * history.
 */
package com.pritarel.batterywidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pritarel.batterywidget.model.SolarRecord;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SolarStatsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private void configure() {
        // Fills all four API fields. The URL points at a local port where nothing is expected to
        // listen, so a network sync ends as a failed reading, which still adds one history entry.
        prefs.edit().putString("station_id", "1").putString("key", "k").putString("key_secret", "s")
                .putString("api_url", "http://127.0.0.1:1").commit();
    }

    private List<WorkInfo> queued() throws Exception {
        // Both the periodic work and one-off sync work are looked up by this tag. The loop below
        // tells them apart by periodicity info.
        return WorkManager.getInstance(context).getWorkInfosByTag(SolarStatsActivity.TAG_SYNC_DATA).get();
    }

    @Test
    public void notConfiguredNoticeFollowsTheApiFields() throws Exception {
        SolarStatsActivity activity = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();
        // Preferences start empty, so there are no API fields: the notice shows and nothing is
        // queued.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.api_not_configured).getVisibility());
        assertTrue(queued().isEmpty());

        configure();
        // Every field set except an empty secret still counts as not configured, so no work is
        // queued.
        prefs.edit().putString("key_secret", "").commit();
        Robolectric.buildActivity(SolarStatsActivity.class).setup();
        assertTrue(queued().isEmpty());

        configure();
        // Once all fields are set, the next activity created hides the notice and queues work.
        activity = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.api_not_configured).getVisibility());
        assertFalse(queued().isEmpty());
    }

    @Test
    public void newestReadingShowsWhenRecordsArrive() {
        ActivityController<SolarStatsActivity> controller = Robolectric.buildActivity(SolarStatsActivity.class).setup();
        SolarStatsActivity activity = controller.get();
        LinkedList<SolarRecord> records = new LinkedList<>();
        records.add(new SolarRecord(10, 0.1f, 0.2f, false));
        SolarRecord newest = new SolarRecord(64, 1.5f, 0.7f, true);
        records.add(newest);

        // The first post shows the newest record, 64%, not the first one at 10%.
        EventBus.getDefault().post(new RecordsUpdateEvent(records));
        // A trailing null is a failed reading. After the second post, the views must still show
        // the 64% record.
        records.add(null);
        EventBus.getDefault().post(new RecordsUpdateEvent(records));

        assertEquals("64%", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        assertEquals("1.5kWh", ((TextView) activity.findViewById(R.id.power)).getText().toString());
        assertEquals("0.7kWh", ((TextView) activity.findViewById(R.id.powerusage)).getText().toString());
        // The update time is shown as Date.toString() of the record's timestamp.
        assertEquals(String.valueOf(newest.TimeStamp), ((TextView) activity.findViewById(R.id.updatetime3)).getText().toString());

        // After stop the activity is no longer subscribed, and restart plus resume subscribes it
        // again, so posts between stop and restart reach nothing.
        controller.pause().stop();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        controller.restart().resume();
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void buttonsOpenTheirScreensAndTheStorePage() {
        SolarStatsActivity activity = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();
        // Pairs of a button id and the activity class its click must start.
        Object[][] buttons = {{R.id.apiSettings, APISettingsActivity.class}, {R.id.settings, SettingsActivity.class},
                {R.id.battery_prefs_btn, BatteryLevelSettingsActivity.class}, {R.id.battery_history_btn, BatteryHistorySettingsActivity.class},
                {R.id.usage_history_btn, UsageHistorySettingsActivity.class}, {R.id.gen_history_btn, GenerationHistorySettingsActivity.class}};
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.button_full).performClick();
        // The full-version button starts an ACTION_VIEW intent for this package's store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pritarel.batterywidget", store.getDataString());
    }

    @Test
    public void syncIsQueuedWithNetworkCallOnlyWhenStaleAndPeriodicWorkAtTheFrequency() throws Exception {
        configure();
        // An update frequency of 30 minutes must become the repeat interval of the periodic work.
        prefs.edit().putInt("update_frequency", 30).commit();
        ActivityController<SolarStatsActivity> controller = Robolectric.buildActivity(SolarStatsActivity.class).setup();

        // The periodic work is unique under the same name as the tag, so exactly one exists after
        // setup.
        List<WorkInfo> periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SolarStatsActivity.TAG_SYNC_DATA).get();
        assertEquals(1, periodic.size());
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());

        long now = System.currentTimeMillis() / 1000;
        // Three cases, in seconds: never updated (0), updated 100 s ago, and 400 s ago. Only the
        // first and third should add an entry, so the staleness limit lies above 100 and at most
        // 400 seconds.
        long[] lastUpdates = {0, now - 100, now - 400};
        int[] added = {1, 0, 1};
        for (int i = 0; i < lastUpdates.length; i++) {
            // The first case uses the sync queued by setup. Later cases set last_update and then
            // pause and resume, relying on resume to check staleness again.
            if (i > 0) {
                prefs.edit().putLong("last_update", lastUpdates[i]).commit();
                controller.pause().resume();
            }
            // Counted before any one-off work runs, because each network sync, even a failed one,
            // adds exactly one entry.
            int before = SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().size();
            for (WorkInfo info : queued()) {
                // Only one-off work still waiting is released. Periodic work has periodicity info
                // and finished work is no longer ENQUEUED, so work from earlier cases is not
                // counted twice.
                if (info.getPeriodicityInfo() == null && info.getState() == WorkInfo.State.ENQUEUED) {
                    assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
                    // Marks the constraints met. With the synchronous executor, the worker has run
                    // by the time this call returns.
                    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
                }
            }
            assertEquals("last update " + lastUpdates[i], before + added[i],
                    SharedPreferencesHelper.readPowerWidgetData(context).getSolarHistory().size());
        }
    }
}
