/*
 * Hosts the main screen and drives data refresh through WorkManager jobs that run SyncDataWorker.
 * onCreate wires each button to open a screen and, when the stored configuration is complete,
 * schedules one unique periodic network sync at the user's interval. Each onResume calls the
 * static UpdateData, which queues a one-time sync whose networkcall flag chooses a fresh fetch or
 * the cache, based on the age of the last update. Results arrive as a RecordsUpdateEvent on
 * EventBus, and the handler writes the latest record into the text views; the activity is
 * subscribed from onStart until onStop.
 */
package com.pritarel.batterywidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pritarel.batterywidget.model.SolarRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SolarStatsActivity extends Activity {

    /**
     * These fields are static so the static UpdateData can use them. The views are set in
     * onCreate; UpdateData also runs before that (from a widget), so it skips a missing view.
     */
    private static Constraints mConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    /**
     * Points at the activity itself; it is used to build the intents and is passed to UpdateData
     * and to the configuration check.
     */
    Context mContext = this;
    private TextView mLevelView;
    private static TextView mNotConfiguredView;

    /**
     * Assigned in onCreate and used only there to enqueue the periodic sync.
     */
    private static WorkManager mWorkManager;

    private TextView mPowerView;
    private TextView mUpdateTimeView;
    private TextView mUsageView;

    /**
     * Used both as the tag on every sync request and as the unique name of the periodic work.
     */
    public static final String TAG_SYNC_DATA = "TAG_SYNC_DATA";

    /**
     * Queues at most one one-time sync per call, and only when the configuration is complete.
     */
    public static void UpdateData(Context context, boolean forceNetworkUpdate) {
        boolean isUnConfigured = SharedPreferencesHelper.IsConfiguredIncorrectly(context);
        if (!isUnConfigured) {
            if (mNotConfiguredView != null) mNotConfiguredView.setVisibility(View.GONE);

            boolean useNetworkCall = false;
            long lastUpdateTime = 0;
            // Forcing a network update leaves lastUpdateTime at 0, which takes the first branch
            // below.
            if (!forceNetworkUpdate) {
                lastUpdateTime = SharedPreferencesHelper.getLastUpdateTime(context);
            }
            if (lastUpdateTime == 0) {
                useNetworkCall = true;
                Log.i("SolisMonitor", "Setting Up Onetime UI Network Update - Never Had An Update.");
            } else if ((System.currentTimeMillis() / 1000L) - lastUpdateTime > 300L) {
                useNetworkCall = true;
                Log.i("SolisMonitor", "Setting Up Onetime UI Network Update - Stale Update.");
            } else {
                Log.i("SolisMonitor", "Setting Up Onetime UI Cached Update - Recent Update.");
            }
            Map<String, Object> paramsMap = new HashMap<>();
            // The worker receives this map as its input Data under the key networkcall.
            paramsMap.put("networkcall", useNetworkCall);
            Data inputData = new Data.Builder().putAll(paramsMap).build();

            OneTimeWorkRequest.Builder loadDataBuilder =
                    new OneTimeWorkRequest.Builder(SyncDataWorker.class)
                            .addTag(TAG_SYNC_DATA)
                            .setConstraints(mConstraints);
            loadDataBuilder.setInputData(inputData);
            OneTimeWorkRequest loadData = loadDataBuilder.build();

            // A plain enqueue, not unique work, so each call adds another request and several
            // quick resumes can queue several syncs.
            WorkManager.getInstance(context).enqueue(loadData);
        } else {
            if (mNotConfiguredView != null) mNotConfiguredView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
        mLevelView = (TextView) findViewById(R.id.level);
        mPowerView = (TextView) findViewById(R.id.power);



        mWorkManager = WorkManager.getInstance(mContext);

        mNotConfiguredView = (TextView) findViewById(R.id.api_not_configured);

        Button batteryPrefsButton = (Button) findViewById(R.id.battery_prefs_btn);
        Button fullButton = (Button) findViewById(R.id.button_full);

        mUpdateTimeView = (TextView) findViewById(R.id.updatetime3);
        mUsageView = (TextView) findViewById(R.id.powerusage);

        Button button = (Button) findViewById(R.id.apiSettings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApiSettings(v);
            }
        });


        // When the configuration is incomplete, no periodic sync is scheduled; UpdateData in
        // onResume shows the not-configured view instead.
        boolean isUnConfigured = SharedPreferencesHelper.IsConfiguredIncorrectly(mContext);
        if (!isUnConfigured) {

            //Schedule the periodic network update as unique work

            //we need to get the network update time
            long update_delay = SharedPreferencesHelper.getUpdateInterval(getApplicationContext());

            Log.i("SolisMonitor", "Setting Up WorkManager Call Every " + update_delay + "Minutes");

            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("networkcall", true);
            Data inputData = new Data.Builder().putAll(paramsMap).build();


            // WorkManager raises any periodic interval below its 15-minute minimum to that
            // minimum.
            PeriodicWorkRequest.Builder networkDataBuilder = new PeriodicWorkRequest.Builder(SyncDataWorker.class, update_delay, TimeUnit.MINUTES).
                    addTag(TAG_SYNC_DATA).
                    setConstraints(mConstraints);
            networkDataBuilder.setInputData(inputData);
            PeriodicWorkRequest networkData = networkDataBuilder.build();

            // KEEP leaves any existing work under this name in place, so a changed update interval
            // does not replace a periodic sync that is already queued.
            mWorkManager.enqueueUniquePeriodicWork(
                    TAG_SYNC_DATA,
                    ExistingPeriodicWorkPolicy.KEEP, networkData);


        }
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore(v);
            }
        });

        batteryPrefsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBatteryLevelSettings(v);
            }
        });

        button = (Button) findViewById(R.id.settings);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(v);
            }
        });

        button = (Button) findViewById(R.id.battery_history_btn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBatteryHistorySettings(v);
            }
        });

        button = (Button) findViewById(R.id.usage_history_btn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsageHistorySettings(v);
            }
        });

        button = (Button) findViewById(R.id.gen_history_btn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGenerationHistorySettings(v);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if an object registers twice; both onStart and onResume register, so
        // each checks first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        UpdateData(mContext, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }


    void openApiSettings(View button) {
        startActivity(new Intent(mContext, APISettingsActivity.class));
    }


    void openPlayStore(View button) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.pritarel" +
                ".batterywidget");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    void openBatteryLevelSettings(View button) {
        startActivity(new Intent(mContext, BatteryLevelSettingsActivity.class));
    }


    void openSettings(View button) {
        startActivity(new Intent(mContext, SettingsActivity.class));
    }

    void openBatteryHistorySettings(View button) {
        startActivity(new Intent(mContext, BatteryHistorySettingsActivity.class));
    }

    void openUsageHistorySettings(View button) {
        startActivity(new Intent(mContext, UsageHistorySettingsActivity.class));
    }

    void openGenerationHistorySettings(View button) {
        startActivity(new Intent(mContext, GenerationHistorySettingsActivity.class));
    }

    /**
     * Runs on the main thread, so the views can be set directly. A null last record leaves the
     * current text unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RecordsUpdateEvent event) {
        Log.i("SolisMonitor", "Updating App View Stats, Records: " + event.getCount());
        SolarRecord lastRecord = event.getLastRecord();
        if (lastRecord != null) {
            mLevelView.setText(lastRecord.BatteryLevel + "%");
            mPowerView.setText(lastRecord.PowerGen + "kWh");
            mUsageView.setText(lastRecord.PowerUse + "kWh");
            mUpdateTimeView.setText(String.valueOf(lastRecord.TimeStamp));
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no events reach the activity while it is
        // stopped.
        EventBus.getDefault().unregister(this);
    }
}
