/*
 * Reads the widget's settings and caches its history through SharedPreferences, using only static
 * methods that open their file again on each call. Most getters pair one key with a fallback taken
 * from a resource or a literal. The three label builders turn min, max, average and latest figures
 * into one display line, and each part is shown or hidden by its own boolean key. History goes
 * through Gson: writePowerWidgetData stores a SolarHistoryData as JSON under one key, and
 * readPowerWidgetData parses it back, rewriting a default record when the stored text is null or
 * cannot be parsed. IsConfiguredIncorrectly combines the debug flag with the station and
 * credential keys to decide whether sync work may start.
 */
package com.pritarel.batterywidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;

import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Static accessors over two preference files: settings read from the file named by
 * PreferenceManager.getDefaultSharedPreferencesName(context), and cached history in POWER_WIDGET_FILE. Each call reopens the file, so nothing
 * is held between calls.
 */
public class SharedPreferencesHelper {

    /**
     * The single key under which the whole history is kept as one JSON string, so each write
     * replaces the previous history entirely.
     */
    private final static String POWER_WIDGET_DATA = "POWER_WIDGET_DATA_ID_";
    private static final String POWER_WIDGET_FILE = "POWER_WIDGET_FILE";

    /**
     * Colours are stored as colour ints; until the user picks one, the resource colour is
     * returned.
     */
    public static int getBatteryHistoryGraphLineColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("battery_history_graph_colour", context.getResources().getColor(R.color.widget_theme_battery_history));
    }

    /**
     * Uses the same fallback colour as the line colour, so title bar and line match until either
     * is set.
     */
    public static int getBatteryHistoryGraphTitleBarColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("battery_history_title_colour", context.getResources().getColor(R.color.widget_theme_battery_history));
    }

    public static int getBatteryHistoryPlots(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("battery_history_Xplots", 100);
    }

    /**
     * Base address of the monitoring service; the request path is appended to it.
     */
    public static String getApiUrl(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getString("api_url", context.getString(R.string.api_url));
    }

    /**
     * Joins up to four parts with "  -  ", in the order min, max, average, last. For example min
     * 20.4, max 95.6, average 0, last 80 with all flags on gives "Min: 20%  -  Max: 96%  -  -  -
     * Last: 80%", because %.0f rounds and a zero average prints as a dash. If all four flags are
     * off, the result is an empty string.
     */
    public static String getBatteryLabelString(float min, float max, float average, int last, Context context)
    {
        // Each flag opens the same preferences file again. All four default to true, so a fresh
        // install shows every part.
        boolean show_min_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_bat_min_label", true);
        boolean show_max_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_bat_max_label", true);
        boolean show_average_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_bat_average_label", true);
        boolean show_latest_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_bat_last_label",true);

        String maxText = "-";
        String minText = "-";
        String averageText = "-";
        String lastText = "-";

        // Zero counts as no data and prints a dash, so a real maximum of 0 also shows as a dash.
        if (max != 0)
            maxText = String.format(Locale.getDefault(), "Max: %.0f%%", max);

        // For the minimum the no-data sentinel is Float.MAX_VALUE rather than 0, so a real minimum
        // of 0% still prints.
        if (min != Float.MAX_VALUE)
            minText = String.format(Locale.getDefault(), "Min: %.0f%%", min);

        if (average != 0)
            averageText = String.format(Locale.getDefault(), "Avg: %.0f%%", average);

        // last is an int; the cast lets it use the same %.0f pattern as the float values.
        if (last != 0)
            lastText = String.format(Locale.getDefault(), "Last: %.0f%%", (float) last);

        StringBuilder sBuilder = new StringBuilder();

        // A separator is added only when the builder already has text, so hidden parts never leave
        // a doubled or leading separator.
        if (show_min_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(minText);
        }
        if (show_max_value) {
            if (!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(maxText);
        }
        if (show_average_value) {
            if (!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(averageText);
        }
        if (show_latest_value) {
            if (! sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(lastText);
        }
        return sBuilder.toString();
    }

    /**
     * Maps the stored choice to an index: Small 0, Medium 1, Large 2. Any other string, case
     * included, falls to the default branch and also yields 0.
     */
    public static int getBatteryWidgetFontSize(Context context) {
        String widget_font_size = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getString("battery_level_font_size","small");
        switch (widget_font_size) {
            case "Small": return 0;
            case "Medium": return 1;
            case "Large": return 2;
            default: return 0;
        }
    }

    public static boolean getDebug(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getBoolean("debug", false);
    }

    public static int getGenHistoryGraphLineColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("generation_history_graph_colour", context.getResources().getColor(R.color.widget_theme_power_history));
    }

    public static int getGenHistoryGraphTitleBarColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("generation_history_title_colour", context.getResources().getColor(R.color.widget_theme_power_history));
    }

    public static int getGenerationHistoryPlots(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("generation_history_Xplots", 100);
    }

    /**
     * Same layout and sentinels as the battery label, but with its own show_gen_* flags and one
     * decimal in kWh. The number follows the default locale, so 2.5 may print as 2,5.
     */
    public static String getGenerationLabelString(float generationMin, float generationMax, float generationAverage, float generationToday, Context context) {
        boolean show_min_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_gen_min_label", true);
        boolean show_max_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_gen_max_label", true);
        boolean show_average_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_gen_average_label", true);
        boolean show_latest_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_gen_last_label",true);

        String maxText = "-";
        String minText = "-";
        String averageText = "-";
        String lastText = "-";

        if (generationMax != 0)
            maxText = String.format(Locale.getDefault(), "Max: %.1fkWh", generationMax);

        if (generationMin != Float.MAX_VALUE)
            minText = String.format(Locale.getDefault(), "Min: %.1fkWh", generationMin);

        if (generationAverage != 0)
            averageText = String.format(Locale.getDefault(), "Avg: %.1fkWh", generationAverage);

        if (generationToday != 0)
            lastText = String.format(Locale.getDefault(), "Last: %.1fkWh", generationToday);

        StringBuilder sBuilder = new StringBuilder();

        if (show_min_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(minText);
        }
        if (show_max_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(maxText);
        }
        if (show_average_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(averageText);
        }
        if (show_latest_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(lastText);
        }
        return sBuilder.toString();
    }

    /**
     * Returns an empty string when unset, and IsConfiguredIncorrectly treats that as not
     * configured.
     */
    public static String getKey(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getString("key", "");
    }

    public static String getKeySecret(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getString("key_secret", "");
    }

    /**
     * A value of 0 means no update is recorded, and UpdateData answers that with a network fetch.
     * UpdateData compares this value with the current time in seconds.
     */
    public static long getLastUpdateTime(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getLong("last_update", 0);
    }

    public static String getStation(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getString("station_id", "");
    }

    /**
     * Used as the interval in minutes of the periodic sync. A non-int value stored under this key
     * makes getInt throw ClassCastException.
     */
    public static int getUpdateInterval(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("update_frequency", 15);
    }

    public static int getUsageHistoryGraphLineColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("usage_history_graph_colour", context.getResources().getColor(R.color.widget_theme_usage_history));

    }

    public static int getUsageHistoryGraphMax(Context context) {
        return  context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("usage_history_maxY", 10);
    }

    public static int getUsageHistoryGraphTitleBarColour(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("usage_history_title_colour", context.getResources().getColor(R.color.widget_theme_usage_history));
    }

    /**
     * Same structure as the other two labels, driven by the show_usage_* flags and printed in kWh
     * to one decimal place.
     */
    public static String getUsageLabelString(float powerUseMin, float powerUseMax, float powerUseAverage, float powerUseToday, Context context) {

        boolean show_min_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_usage_min_label", true);
        boolean show_max_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_usage_max_label", true);
        boolean show_average_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_usage_average_label", true);
        boolean show_latest_value = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),Context.MODE_PRIVATE).getBoolean("show_usage_last_label",true);

        String maxText = "-";
        String minText = "-";
        String averageText = "-";
        String lastText = "-";

        if (powerUseMax != 0)
            maxText = String.format(Locale.getDefault(), "Max: %.1fkWh", powerUseMax);

        if (powerUseMin != Float.MAX_VALUE)
            minText = String.format(Locale.getDefault(), "Min: %.1fkWh", powerUseMin);

        if (powerUseAverage != 0)
            averageText = String.format(Locale.getDefault(), "Avg: %.1fkWh", powerUseAverage);

        if (powerUseToday != 0)
            lastText = String.format(Locale.getDefault(), "Last: %.1fkWh", powerUseToday);

        StringBuilder sBuilder = new StringBuilder();

        if (show_min_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(minText);
        }
        if (show_max_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(maxText);
        }
        if (show_average_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(averageText);
        }
        if (show_latest_value)
        {
            if(!sBuilder.toString().isEmpty())
            {
                sBuilder.append("  -  ");
            }
            sBuilder.append(lastText);
        }
        return sBuilder.toString();
    }

    public static int getUseHistoryPlots(Context context) {
        return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("usage_history_Xplots", 100);
    }

    /**
     * Stored as a percentage and returned as a fraction, for example 75 becomes 0.75. The 100f
     * divisor keeps the division in floating point.
     */
    public static float getWidgetOpacity(Context context) {
        return (float) context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).getInt("widget_alpha", 100) / 100f;
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * getLastUpdateTime right after this call already sees the new time.
     */
    public static void setLastUpdateTime(Context context, long time) {
        context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE).edit().putLong("last_update", time).apply();
    }

    /**
     * Writes through the separate history file, not the settings file. apply() makes the new JSON
     * visible to later reads straight away.
     */
    public static void writePowerWidgetData(Context context, SolarHistoryData data){
        SharedPreferences.Editor preferencesEditor = getPreferences(context).edit();
        Gson gson = new Gson();
        // A null argument is stored as the JSON text null.
        String dataString = gson.toJson(data);
        preferencesEditor.putString(POWER_WIDGET_DATA, dataString);
        preferencesEditor.apply();
    }

    /**
     * Builds a history holding one zeroed record, stores it, and returns that same object, so the
     * caller starts with exactly what was saved.
     */
    public static SolarHistoryData CreateDefaultSolarRecordData(Context context)
    {
        SolarHistoryData powerWidgetData = new SolarHistoryData();

        powerWidgetData.getSolarHistory().add(new SolarRecord(0, 0, 0, false));

        writePowerWidgetData(context, powerWidgetData);
        return powerWidgetData;

    }

    /**
     * The debug flag overrides everything and reports the setup as fine. Otherwise an empty
     * station, key or key secret each report it as wrong.
     */
    public static boolean IsConfiguredIncorrectly(Context context)
    {
        if (getDebug(context))
            return false;
        if (SharedPreferencesHelper.getStation(context).isEmpty())
            return true;
        if (SharedPreferencesHelper.getKey(context).isEmpty())
            return true;
        if (SharedPreferencesHelper.getKeySecret(context).isEmpty())
            return true;
        return false;

    }

    /**
     * Kept apart from the default settings file, so history writes never mix with settings keys.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(POWER_WIDGET_FILE, Context.MODE_PRIVATE);
    }

    /**
     * With no stored value, the built-in JSON default is parsed instead. A null result or a JsonSyntaxException
     * during parsing overwrites the stored value with a fresh default record. Callers never
     * receive null from this method.
     */
    public static SolarHistoryData readPowerWidgetData(Context context)
    {
        SolarHistoryData powerWidgetData;
        try {
            Gson gson = new Gson();
            // The built-in JSON is used only when the key is absent; it gives a one-record history
            // and is not written back.
            powerWidgetData = gson.fromJson(getPreferences(context).getString(POWER_WIDGET_DATA, "{\"solarHistory\":[{\"BatteryLevel\":0,\"Power\":0.0,\"TimeStamp\":\"Jan 1, 1970 0:00:00 PM\"}]}"), SolarHistoryData.class);
            // fromJson returns null when the stored text is the JSON literal null, which is what
            // writePowerWidgetData stores for a null argument.
            if (powerWidgetData == null)
                powerWidgetData = CreateDefaultSolarRecordData (context);

        } catch (JsonSyntaxException e)
        {
            // Unparsable stored data is replaced with a default record
            e.printStackTrace();
            powerWidgetData = CreateDefaultSolarRecordData (context);
        }

        return powerWidgetData;
    }


}
