/*
 * Runs as a background job that gets one solar reading, appends it to the saved history and
 * refreshes four home-screen widgets. doWork loads the stored SolarHistoryData, then either makes
 * a random reading in debug mode or posts a signed stationDetail request, where getDigest and
 * getGMTTime feed the string that HmacSHA1Encrypt signs. The history is then trimmed, written
 * back, drawn into each widget by UpdateViews and posted on EventBus as a RecordsUpdateEvent. When
 * the input flag networkcall is false, the fetch, trim and write are skipped, and only the redraw
 * and event happen.
 */
package com.pritarel.batterywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

public class SyncDataWorker extends Worker {
    /**
     * Application context used by every helper here for preference reads, RemoteViews package
     * names and PendingIntents.
     */
    Context context = getApplicationContext();
    /**
     * Kept so doWork can read the networkcall entry from the input data map.
     */
    WorkerParameters mWorkerParams;

    private static final String TAG = "SyncDataWorker";

    public SyncDataWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        mWorkerParams = workerParams;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Loaded before the branch so both paths redraw from the stored history, and the fetch
        // path changes and rewrites this same object.
        SolarHistoryData data = SharedPreferencesHelper.readPowerWidgetData(context);

        // A missing or non-boolean "networkcall" flag counts as true
        Object networkcall = mWorkerParams.getInputData().getKeyValueMap().get("networkcall");

        if (!(networkcall instanceof Boolean) || (Boolean) networkcall) {
            SolarRecord data_point = null;
            if (SharedPreferencesHelper.getDebug(context)) {
                Log.i("SolisMonitor", Calendar.getInstance().getTime() + ": Calling Dummy API");
                // Debug reading: the level is an int from 0 to 99, because nextDouble stays below
                // 1 so 100 is never reached. The next value falls between 0.01 and just under
                // 4.01, the third between 0.01 and just under 10.01, and the flag is random.
                // PowerMax is fixed at 4 to match the second range.
                data_point = new SolarRecord((int) (new Random().nextDouble() * (100.0 - 0) + 0), (float) (new Random().nextDouble() * 4.0 + 0.01), (float) (new Random().nextDouble() * 10.0 + 0.01), (new Random().nextBoolean()));
                data.PowerMax = (float) 4.0;
            } else {
                Log.i("SolisMonitor", Calendar.getInstance().getTime() + ": Calling Real API");
                try {
                    // If this check fails, no request is made and data_point keeps its initial
                    // value for the append below.
                    if (!SharedPreferencesHelper.IsConfiguredIncorrectly(context)) {

                        String key = SharedPreferencesHelper.getKey(context);
                        String keySecret = SharedPreferencesHelper.getKeySecret(context);
                        String SolisID = SharedPreferencesHelper.getStation(context);

                        // The body holds an empty nmiCode and the station id. The same serialized
                        // string is digested, signed over and sent, so all three uses must match
                        // exactly.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("nmiCode", "");
                            json.put("id", SolisID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Base64 MD5 of the body, sent as Content-MD5 and also part of the signed
                        // string.
                        String content_digest = getDigest(json.toString());
                        String date = getGMTTime();

                        // Joins method, body digest, content type, date and path with newlines.
                        // Each part must equal what the request actually carries, since the
                        // signature covers them.
                        String sign = "POST\n" +
                                content_digest + "\n" +
                                "application/json" + "\n" +
                                date + "\n" +
                                "/v1/api/stationDetail";
                        // Base64 HMAC-SHA1 of that string, keyed by the secret and sent as "API
                        // key:signature" in the Authorization header.
                        String signature = HmacSHA1Encrypt(sign, keySecret);

                        OkHttpClient client = new OkHttpClient();

                        MediaType mediaType = null;
                        try {
                            mediaType = MediaType.get("application/json;charset=UTF-8");
                        } catch (IllegalArgumentException e) {
                            // leave the media type unset
                        }

                        RequestBody body = RequestBody.create(mediaType, json.toString());

                        Request.Builder builder = new Request.Builder();
                        // The base URL comes from preferences, and the path appended here must
                        // stay identical to the one in the signed string.
                        builder.url(SharedPreferencesHelper.getApiUrl(context) + "/v1/api/stationDetail");
                        builder.addHeader("Content-type", "application/json;charset=UTF-8");
                        builder.addHeader("Authorization", "API " + key + ":" + signature);
                        builder.addHeader("Content-MD5", content_digest);
                        builder.addHeader("Date", date);
                        builder.method("POST", body);
                        Request request = builder.build();

                        // A blocking call is fine here because Worker.doWork runs off the main
                        // thread. Any exception from the call or from reading the body goes to the
                        // outer catch, and data_point stays unset.
                        String response_string = client.newCall(request).execute().body().string();

                        try {
                            JSONObject json_new = new JSONObject(response_string);
                            JSONObject json_data = json_new.getJSONObject("data");
                            // batteryPercent is truncated to int, so 87.6 becomes 87, and power
                            // and familyLoadPower are narrowed to float. The last argument is true
                            // only when batteryPower is above zero, so a value of 0.0 gives false.
                            data_point = new SolarRecord((int) json_data.getDouble("batteryPercent"), (float) json_data.getDouble("power"), (float) json_data.getDouble("familyLoadPower"), (json_data.getDouble("batteryPower") > 0.0D));
                            // The maximum comes from the response's capacity, while UsageMax comes
                            // from the user's preference and not from the response.
                            data.PowerMax = (float) (json_data.getDouble("capacity"));
                            data.UsageMax = SharedPreferencesHelper.getUsageHistoryGraphMax(context);
                            // Stored in seconds, and only once every field above parsed without
                            // error.
                            SharedPreferencesHelper.setLastUpdateTime(context, System.currentTimeMillis() / 1000);
                        } catch (JSONException e) {
                            e.getCause();
                            e.printStackTrace();
                            // The raw body is logged so a reply without the expected fields can be
                            // inspected.
                            Log.e("SolisMonitor", response_string);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Added at the end, so the history runs from oldest first to newest last.
            data.getSolarHistory().addLast(data_point);

            // The oldest points are dropped until the history fits the largest of the three plot
            // counts. For example, 51 stored with 50 plots removes one.
            int max_points = Math.max(SharedPreferencesHelper.getBatteryHistoryPlots(context), Math.max(SharedPreferencesHelper.getGenerationHistoryPlots(context), SharedPreferencesHelper.getUseHistoryPlots(context)));
            while (data.getSolarHistory().size() > max_points) data.getSolarHistory().removeFirst();

            // Written before the redraw so later runs, including the no-network path, start from
            // the trimmed history.
            SharedPreferencesHelper.writePowerWidgetData(context, data);
            UpdateViews(data);
            // Subscribers learn of the new history only after the widgets have been refreshed.
            EventBus.getDefault().post(new RecordsUpdateEvent(data.getSolarHistory()));
        } else {
            // No-network path: widgets and subscribers are refreshed from the stored history as it
            // is.
            UpdateViews(data);
            EventBus.getDefault().post(new RecordsUpdateEvent(data.getSolarHistory()));
        }

        // Success is returned even when the fetch failed, since those errors were caught and
        // logged above.
        return Result.success();
    }

    /**
     * Returns the HMAC-SHA1 of encryptText keyed by the UTF-8 bytes of encryptKey, Base64 encoded
     * with no line breaks.
     */
    public static String HmacSHA1Encrypt(String encryptText, String encryptKey)
            throws NoSuchAlgorithmException,
            InvalidKeyException {
        byte[] keyBytes = encryptKey.getBytes(StandardCharsets.UTF_8);

        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        byte[] rawHmac =
                mac.doFinal(encryptText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    /**
     * Builds and pushes RemoteViews for the four widget providers. Each build and each update has
     * its own try, so one failing widget does not stop the rest. The generation widget is built
     * and updated first, then the other three are built and updated in turn.
     */
    private void UpdateViews(SolarHistoryData data) {
        ComponentName widgetUsageComponent = new ComponentName(context, PowerUsageHistoryWidget.class);
        ComponentName widgetBatteryCurrentComponent = new ComponentName(context, BatteryCurrentWidget.class);
        ComponentName widgetGenerationComponent = new ComponentName(context, PowerGenHistoryWidget.class);
        ComponentName widgetBatteryComponent = new ComponentName(context, BatteryHistoryWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews powerRemoteViews = null;
        RemoteViews batteryCurrentRemoteViews;
        RemoteViews batteryRemoteViews = null;
        RemoteViews usageRemoteViews = null;

        try {
            powerRemoteViews = createPowerHistoryRemoteViews(data, widgetGenerationComponent);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Creating PowerHistoryRemoteView: " + e.getMessage());
        }

        try {
            appWidgetManager.updateAppWidget(widgetGenerationComponent, powerRemoteViews);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Updating PowerHistoryRemoteView: " + e.getMessage());
        }

        batteryCurrentRemoteViews = null;
        try {
            batteryCurrentRemoteViews = createBatteryCurrentLevelRemoteViews(data);
            // Opacity is set on the root widget_view here, after the builder returns, and not
            // inside the builder.
            batteryCurrentRemoteViews.setFloat(R.id.widget_view, "setAlpha", SharedPreferencesHelper.getWidgetOpacity(context));
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Creating BatteryCurrentLevelRemoteView." + e.getMessage());
        }
        try {
            batteryRemoteViews = createBatteryLevelHistoryRemoteViews(data, widgetBatteryComponent);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Creating BatteryLevelHistoryRemoteView." + e.getMessage());
        }

        try {
            usageRemoteViews = createUsageHistoryRemoteViews(data, widgetUsageComponent);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Creating UsageHistoryRemoteView." + e.getMessage());
        }

        try {
            appWidgetManager.updateAppWidget(widgetBatteryCurrentComponent, batteryCurrentRemoteViews);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Updating batteryCurrentLevel: " + e.getMessage());
        }

        try {
            appWidgetManager.updateAppWidget(widgetBatteryComponent, batteryRemoteViews);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Updating batteryHistory: " + e.getMessage());
        }


        try {
            appWidgetManager.updateAppWidget(widgetUsageComponent, usageRemoteViews);
        } catch (Exception e) {
            Log.e("SolisMonitor", "Exception Updating usageHistory: " + e.getMessage());
        }

    }

    /**
     * Draws the newest record as a battery icon: at most one of ten segment views is visible,
     * chosen by the tens band of the level, plus a charging overlay and the percent text. When
     * data or its history is null, the plain layout is returned without any of this.
     */
    private RemoteViews createBatteryCurrentLevelRemoteViews(SolarHistoryData data) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view_batery_level);
        if (data != null && data.getSolarHistory() != null && data.getSolarHistory().getLast() != null) {

            // Font-size preference 1 gives 50, preference 2 gives 70, and any other value keeps
            // 30. These sizes are raw pixels.
            float textSize = 30;
            switch (SharedPreferencesHelper.getBatteryWidgetFontSize(context)) {
                case 1:
                    textSize = 50;
                    break;
                case 2:
                    textSize = 70;
                    break;
                default:
                    break;
            }

            remoteViews.setTextViewTextSize(R.id.batterytext, TypedValue.COMPLEX_UNIT_PX, textSize);

            boolean charging = data.getSolarHistory().getLast().BatteryCharging;
            int level = data.getSolarHistory().getLast().BatteryLevel;

            remoteViews.setImageViewResource(R.id.battery_view, R.drawable.battery);
            // Each band includes its upper bound and excludes its lower one, so level 85 or 90
            // shows only percent90. Level 0, or anything above 100, shows no segment.
            remoteViews.setViewVisibility(R.id.percent100, (level <= 100 && level > 90) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent90, (level <= 90 && level > 80) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent80, (level <= 80 && level > 70) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent70, (level <= 70 && level > 60) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent60, (level <= 60 && level > 50) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent50, (level <= 50 && level > 40) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent40, (level <= 40 && level > 30) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent30, (level <= 30 && level > 20) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent20, (level <= 20 && level > 10) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.percent10, (level <= 10 && level > 0) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.charging, (charging) ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setTextViewText(R.id.batterytext, level + "%");

            // Register an onClickListener
            Intent intent = new Intent(context, SolarStatsActivity.class);

            // Tapping the widget opens SolarStatsActivity, with request code 0 for this
            // PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.widget_view,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        return remoteViews;
    }

    /**
     * Sets the max/min text colour, the title-bar tint from preferences and the opacity, makes a
     * tap open SolarStatsActivity, then lets RemoteViewsUtil draw the battery series.
     */
    private RemoteViews createBatteryLevelHistoryRemoteViews(SolarHistoryData data, ComponentName WidgetComponent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view_battery_history);
        remoteViews.setTextColor(R.id.widget_bat_max_min, ContextCompat.getColor(context, R.color.text_dark_gray));
        remoteViews.setInt(R.id.titlebar, "setColorFilter", SharedPreferencesHelper.getBatteryHistoryGraphTitleBarColour(context));
        remoteViews.setFloat(R.id.widget_layout_container, "setAlpha", SharedPreferencesHelper.getWidgetOpacity(context));

        Intent intent = new Intent(getApplicationContext(), SolarStatsActivity.class);
        // The plot count doubles as the request code, so different counts give distinct
        // PendingIntents and equal counts share one.
        remoteViews.setOnClickPendingIntent(R.id.widget_layout_container,
                PendingIntent.getActivity(context, SharedPreferencesHelper.getBatteryHistoryPlots(context), intent, PendingIntent.FLAG_IMMUTABLE));

        RemoteViewsUtil.redrawWidget(context, remoteViews, data.getSolarHistory(), WidgetComponent, RemoteViewsUtil.ChartField.BATTERY_HISTORY);

        return remoteViews;
    }

    /**
     * Same pattern as the battery history builder, using the usage title colour, the usage plot
     * count as request code and the USE_HISTORY series.
     */
    private RemoteViews createUsageHistoryRemoteViews(SolarHistoryData data, ComponentName WidgetComponent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view_usage_history);
        remoteViews.setTextColor(R.id.widget_use_max_min, ContextCompat.getColor(context, R.color.text_dark_gray));
        remoteViews.setInt(R.id.titlebar, "setColorFilter", SharedPreferencesHelper.getUsageHistoryGraphTitleBarColour(context));
        remoteViews.setFloat(R.id.widget_layout_container, "setAlpha", SharedPreferencesHelper.getWidgetOpacity(context));
        Intent intent = new Intent(context, SolarStatsActivity.class);

        remoteViews.setOnClickPendingIntent(R.id.widget_layout_container,
                PendingIntent.getActivity(context, SharedPreferencesHelper.getUseHistoryPlots(context), intent, PendingIntent.FLAG_IMMUTABLE));

        RemoteViewsUtil.redrawWidget(context, remoteViews, data.getSolarHistory(), WidgetComponent, RemoteViewsUtil.ChartField.USE_HISTORY);
        return remoteViews;
    }

    /**
     * Same pattern again for the POWER_HISTORY series, using the generation title colour and the
     * generation plot count as request code.
     */
    private RemoteViews createPowerHistoryRemoteViews(SolarHistoryData data, ComponentName WidgetComponent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view_power_history);
        remoteViews.setTextColor(R.id.widget_power_max_min, ContextCompat.getColor(context, R.color.text_dark_gray));
        remoteViews.setInt(R.id.titlebar, "setColorFilter", SharedPreferencesHelper.getGenHistoryGraphTitleBarColour(context));
        remoteViews.setFloat(R.id.widget_layout_container, "setAlpha", SharedPreferencesHelper.getWidgetOpacity(context));

        Intent intent = new Intent(context, SolarStatsActivity.class);
        remoteViews.setOnClickPendingIntent(R.id.widget_layout_container,
                PendingIntent.getActivity(context,
                        SharedPreferencesHelper.getGenerationHistoryPlots(context), intent, PendingIntent.FLAG_IMMUTABLE));

        RemoteViewsUtil.redrawWidget(context, remoteViews, data.getSolarHistory(), WidgetComponent, RemoteViewsUtil.ChartField.POWER_HISTORY);
        return remoteViews;
    }

    /**
     * MD5 of the body's bytes in the platform default charset, Base64 encoded without line breaks.
     * It returns an empty string only when MD5 is unavailable.
     */
    public static String getDigest(String body) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");

            digest.update(body.getBytes());
            String base64 = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
            return base64;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Current time in GMT formatted with the US locale, so day and month names stay English
     * whatever the device locale is. The day of month is not zero-padded.
     */
    public static String getGMTTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(calendar.getTime());
    }

}
