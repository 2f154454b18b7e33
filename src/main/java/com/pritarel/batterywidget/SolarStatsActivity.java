package com.pritarel.batterywidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.d_2;
import androidx.work.f_2;
import androidx.work.p_2;
import androidx.work.q_2;
import androidx.work.v_2;
import androidx.work.w_2;
import androidx.work.y_2;

import com.pritarel.batterywidget.model.SolarRecord;

import i1.b0_2;
import i1.u_2;

import i3.n;
import i3.r_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import p4.e_2;
import p4.k_2;

/**
 * Main screen. The views are filled by onMessageEvent when a RecordsUpdateEvent arrives, not by
 * UpdateData directly.
 */
public class SolarStatsActivity extends Activity {

    /**
     * These fields are static so the static UpdateData can use them. They are set in onCreate, so
     * UpdateData must not run before onCreate has run once.
     */
    private static d_2 mConstraints;
    Context mContext = this;
    private TextView mLevelView;
    private static TextView mNotConfiguredView;

    private static y_2 mWorkManager;

    private TextView mPowerView;
    private TextView mUpdateTimeView;
    private TextView mUsageView;

    public static final String TAG_SYNC_DATA = "TAG_SYNC_DATA";

    /**
     * Queues a single SyncDataWorker run. Its "networkcall" input is true when the update is
     * forced, when no update has been recorded, or when the last one is more than 300 s (5
     * minutes) old. Example: stored 1000, now 1400 s gives 400 > 300, so a network call is made.
     */
    public static void UpdateData(Context context, boolean forceNetworkUpdate) {
        boolean isUnConfigured = SharedPreferencesHelper.IsConfiguredIncorrectly(context);
        if (!isUnConfigured) {
            mNotConfiguredView.setVisibility(View.GONE);

            boolean useNetworkCall = false;
            long lastUpdateTime = 0;
            // When forced, lastUpdateTime stays 0, so the "never had an update" branch sets the
            // network call.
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
            paramsMap.put("networkcall", useNetworkCall);
            f_2 inputData = new f_2(paramsMap);

            p_2 loadDataBuilder =
                    new p_2(SyncDataWorker.class)
                            .a()
                            .e(mConstraints);
            f_2.b(inputData);
            loadDataBuilder.b.e = inputData;
            q_2 loadData = loadDataBuilder.b();

            mWorkManager.a(loadData);
        } else {
            mNotConfiguredView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
        mLevelView = (TextView) findViewById(R.id.level);
        mPowerView = (TextView) findViewById(R.id.power);

        //WorkManager constraints
        LinkedHashSet contentUriTriggers = new LinkedHashSet<>();
        Set triggerSet = Build.VERSION.SDK_INT >= 24 ? n.X1(contentUriTriggers) : r_2.e;
        mConstraints = new d_2(2, false, false, false, false, -1L, -1L, triggerSet);


        mWorkManager = b0_2.c(mContext);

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


        // Periodic work is queued only when the configuration is complete at creation. Completing
        // the settings later does not queue it from here until onCreate runs again.
        boolean isUnConfigured = SharedPreferencesHelper.IsConfiguredIncorrectly(mContext);
        if (!isUnConfigured) {

            //Schedule the periodic network update as unique work

            //we need to get the network update time
            long update_delay = SharedPreferencesHelper.getUpdateInterval(getApplicationContext());

            Log.i("SolisMonitor", "Setting Up WorkManager Call Every " + update_delay + "Minutes");

            Map<String, Object> paramsMap = new HashMap<>();
            // Periodic runs always ask for a network call, unlike the one-off run in UpdateData.
            paramsMap.put("networkcall", true);
            f_2 inputData = new f_2(paramsMap);


            v_2 networkDataBuilder = new v_2(update_delay, TimeUnit.MINUTES).
                    a().
                    e(mConstraints);
            f_2.b(inputData);
            networkDataBuilder.b.e = inputData;
            w_2 networkData = networkDataBuilder.b();

            b0_2 workInstance = (b0_2) mWorkManager;

            u_2 workContinuation
                    = new u_2(workInstance,
                    TAG_SYNC_DATA,
                    2, Collections.singletonList(networkData));
            workContinuation.t();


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
        // The check under the bus lock makes registration happen once, even though onStart and
        // onResume both run on a normal start.
        e_2 eventBus = e_2.b();
        boolean registered;
        synchronized (eventBus) {
            registered = eventBus.b.containsKey(this);
        }
        if (!registered)
            e_2.b().i(this);
        // Registration comes first, so this screen is subscribed before the update is queued.
        UpdateData(mContext, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        e_2 eventBus = e_2.b();
        boolean registered;
        synchronized (eventBus) {
            registered = eventBus.b.containsKey(this);
        }
        if (!registered)
            e_2.b().i(this);
    }


    private void openApiSettings(View button) {
        startActivity(new Intent(mContext, APISettingsActivity.class));
    }


    private void openPlayStore(View buttons) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.pritarel" +
                ".batterywidget");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    private void openBatteryLevelSettings(View button) {
        startActivity(new Intent(mContext, BatteryLevelSettingsActivity.class));
    }


    private void openSettings(View button) {
        startActivity(new Intent(mContext, SettingsActivity.class));
    }

    private void openBatteryHistorySettings(View button) {
        startActivity(new Intent(mContext, BatteryHistorySettingsActivity.class));
    }

    private void openUsageHistorySettings(View button) {
        startActivity(new Intent(mContext, UsageHistorySettingsActivity.class));
    }

    private void openGenerationHistorySettings(View button) {
        startActivity(new Intent(mContext, GenerationHistorySettingsActivity.class));
    }

    /**
     * Runs on the main thread because it sets view text. A null last record leaves the previous
     * values on screen.
     */
    @k_2(threadMode = ThreadMode.MAIN)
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
    }
}
