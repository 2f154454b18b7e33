/*
 * Turns a list of solar readings into a chart image and summary text on a home-screen widget's
 * RemoteViews. redrawWidget keeps only the most recent records allowed by the plot-count setting
 * for the chosen field, computes the average, minimum and maximum over them, and writes label and
 * axis text. It then hands the trimmed list to drawChart. drawChart styles an off-screen
 * AndroidPlot chart, plots that field against fixed bounds read from SharedPreferencesHelper, and
 * draws it into a bitmap. It then pushes the RemoteViews, text included, to every widget of the
 * given component. The ChartField value picks the title, data field, bounds, colour, plot count
 * and view ids at each step.
 */
package com.pritarel.batterywidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.RemoteViews;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Size;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.pritarel.batterywidget.model.SolarHistoryData;
import com.pritarel.batterywidget.model.SolarRecord;

import java.util.ArrayList;
import java.util.LinkedList;

public class RemoteViewsUtil {
    private static final String LOG_TAG = "SolisMonitor";

    /**
     * Chooses which SolarRecord field is charted, and with it the setting getters and widget view
     * ids that are used.
     */
    public enum ChartField {
        BATTERY_HISTORY,
        POWER_HISTORY,
        USE_HISTORY
    }

    /**
     * Sets only the chart image itself, but updateAppWidget at the end publishes the whole
     * RemoteViews, so any text that redrawWidget set beforehand goes out in the same update.
     */
    private static void drawChart(Context context, RemoteViews remoteViews, ComponentName appWidgetComponentName, LinkedList<SolarRecord> solarRecords, ChartField chartForField) {
        XYPlot mySimpleXYPlot = null;
        switch (chartForField) {
            case BATTERY_HISTORY:
                mySimpleXYPlot = new XYPlot(context, context.getResources().getString(R.string.appwidget_description_level_history));
                break;
            case POWER_HISTORY:
                mySimpleXYPlot = new XYPlot(context, context.getResources().getString(R.string.appwidget_description_power_history));
                break;
            case USE_HISTORY:
                mySimpleXYPlot = new XYPlot(context, context.getResources().getString(R.string.appwidget_description_usage_history));
                break;
        }

        // getDimension returns pixels as a float, truncated here; the bitmap, measure and layout
        // all use these numbers, so the image size comes from resources, not from the widget's
        // real size on screen.
        int height = (int) context.getResources().getDimension(R.dimen.sample_widget_height);
        int width = (int) context.getResources().getDimension(R.dimen.sample_widget_width);

        // With no margins, padding or offset, the graph fills the whole plot and the line spans
        // the full bitmap width.
        mySimpleXYPlot.getGraph().setMargins(0, 0, 0, 0);
        mySimpleXYPlot.getGraph().setPadding(0, 0, 0, 0);
        mySimpleXYPlot.getGraph().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);
        mySimpleXYPlot.getGraph().setSize(Size.FILL);

        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        mySimpleXYPlot.setBackgroundColor(Color.WHITE);
        mySimpleXYPlot.getGraph().getGridBackgroundPaint().setColor(Color.WHITE);
        mySimpleXYPlot.getGraph().setBackgroundPaint(paint);
        mySimpleXYPlot.getGraph().setDomainGridLinePaint(null);
        mySimpleXYPlot.getGraph().setRangeGridLinePaint(null);

        mySimpleXYPlot.getBorderPaint().setColor(Color.WHITE);
        mySimpleXYPlot.setPlotMargins(0, 0, 0, 0);

        // Range labels keep their left-edge insets, which hold space beside the line, but their
        // paint is made transparent so no text is drawn; the widget shows axis values in separate
        // text views instead.
        mySimpleXYPlot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.LEFT);
        mySimpleXYPlot.getGraph().getLineLabelInsets().setLeft(PixelUtils.dpToPix(16));
        mySimpleXYPlot.getGraph().getLineLabelInsets().setBottom(PixelUtils.dpToPix(4));
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraph().setBorderPaint(null);
        Paint domainGridLinePaint = new Paint();
        domainGridLinePaint.setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraph().setDomainGridLinePaint(domainGridLinePaint);
        mySimpleXYPlot.getGraph().getDomainCursorPaint().setColor(Color.TRANSPARENT);

        // Overrides the white background set above, so the widget's own background shows through
        // the finished bitmap.
        mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);

        // The plot is never attached to a window, so it is measured and laid out by hand; without
        // this it has no size and draw renders nothing.
        mySimpleXYPlot.measure(width, height);
        mySimpleXYPlot.layout(0, 0, width, height);

        ArrayList<Float> valuesList = new ArrayList<>();
        SolarHistoryData solarHistoryData = SharedPreferencesHelper.readPowerWidgetData(context);
        // If every record is null, no colour is read and this stays 0, which as an ARGB int is
        // fully transparent.
        int lineColor = 0;

        for (SolarRecord solarRecord : solarRecords) {
            float yValue;

            // Null records are skipped rather than plotted as gaps, so the points close up: for
            // [a, null, b] the values sit at x 0 and 1.
            if (solarRecord != null) {
                switch (chartForField) {
                    case BATTERY_HISTORY:
                        // Range bounds and colour are reset on each non-null record with the same
                        // values; if no record is non-null, the plot keeps its default range.
                        mySimpleXYPlot.setRangeBoundaries(solarHistoryData.BatteryMin, solarHistoryData.BatteryMax, BoundaryMode.FIXED);
                        lineColor = SharedPreferencesHelper.getBatteryHistoryGraphLineColour(context);
                        yValue = solarRecord.BatteryLevel;
                        break;
                    case POWER_HISTORY:
                        mySimpleXYPlot.setRangeBoundaries(solarHistoryData.PowerMin, solarHistoryData.PowerMax, BoundaryMode.FIXED);
                        lineColor = SharedPreferencesHelper.getGenHistoryGraphLineColour(context);
                        yValue = solarRecord.PowerGen;
                        break;
                    case USE_HISTORY:
                        mySimpleXYPlot.setRangeBoundaries(solarHistoryData.UsageMin, solarHistoryData.UsageMax, BoundaryMode.FIXED);
                        lineColor = SharedPreferencesHelper.getUsageHistoryGraphLineColour(context);
                        yValue = solarRecord.PowerUse;
                        break;
                    // Not reached for the three ChartField values; continue skips adding a point.
                    default:
                        continue;
                }
                valuesList.add(yValue);
            }
        }

        // Y_VALS_ONLY makes each value's list index its x coordinate.
        XYSeries series = new SimpleXYSeries(valuesList, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Series1");

        // Draws only a line in lineColor, with no vertex markers, fill or point labels.
        LineAndPointFormatter lineAndPointFormatter = new LineAndPointFormatter(lineColor, null, null, null);
        // With four or more points the line is smoothed as a centripetal Catmull-Rom curve with 20
        // points per segment; three or fewer points are joined by straight segments.
        if (series.size() > 3) {
            CatmullRomInterpolator.Params params = new CatmullRomInterpolator.Params(20, CatmullRomInterpolator.Type.Centripetal);
            lineAndPointFormatter.setInterpolationParams(params);
        }

        mySimpleXYPlot.addSeries(series, lineAndPointFormatter);
        mySimpleXYPlot.getLegend().setVisible(false);

        // ARGB_8888 keeps the alpha channel, so the transparent background stays transparent in
        // the image.
        Bitmap chart = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(chart);
        mySimpleXYPlot.draw(canvas);

        switch (chartForField) {
            case BATTERY_HISTORY:
                remoteViews.setImageViewBitmap(R.id.imgViewBatteryHistory, chart);
                break;
            case POWER_HISTORY:
                remoteViews.setImageViewBitmap(R.id.imgViewPowerHistory, chart);
                break;
            case USE_HISTORY:
                remoteViews.setImageViewBitmap(R.id.imgViewUsageHistory, chart);
                break;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetComponentName, remoteViews);
    }

    /**
     * Misconfigured settings take a short path: defaults are written and the untrimmed list is
     * charted, with no label text set. Otherwise the list is trimmed and labelled before drawing.
     * An empty trimmed list leaves the widget untouched.
     */
    public static void redrawWidget(Context context, RemoteViews remoteViews, LinkedList<SolarRecord> solarRecords, ComponentName appWidgetComponentName, ChartField chartForField) {
        LinkedList<SolarRecord> filteredSolarRecords = new LinkedList<>();

        if (SharedPreferencesHelper.IsConfiguredIncorrectly(context)) {
            SharedPreferencesHelper.CreateDefaultSolarRecordData(context);
            drawChart(context, remoteViews, appWidgetComponentName, solarRecords, chartForField);
        } else {
            Log.i(LOG_TAG, "Redrawing " + appWidgetComponentName.getClassName());

            // Trimming works on this copy, so the caller's list is not changed.
            filteredSolarRecords.addAll(solarRecords);

            switch (chartForField) {
                case BATTERY_HISTORY:
                    // Keeps only the newest records at the tail; e.g. 100 records with a setting
                    // of 48 clears subList(0, 52), leaving the last 48.
                    if (solarRecords.size() > SharedPreferencesHelper.getBatteryHistoryPlots(context)) {
                        filteredSolarRecords.subList(0, solarRecords.size() - SharedPreferencesHelper.getBatteryHistoryPlots(context)).clear();
                    }
                    break;
                case POWER_HISTORY:
                    if (solarRecords.size() > SharedPreferencesHelper.getGenerationHistoryPlots(context)) {
                        filteredSolarRecords.subList(0, solarRecords.size() - SharedPreferencesHelper.getGenerationHistoryPlots(context)).clear();
                    }
                    break;
                case USE_HISTORY:
                    if (solarRecords.size() > SharedPreferencesHelper.getUseHistoryPlots(context)) {
                        filteredSolarRecords.subList(0, solarRecords.size() - SharedPreferencesHelper.getUseHistoryPlots(context)).clear();
                    }
                    break;
            }

            // When nothing is left after trimming, neither labels nor chart are updated and
            // updateAppWidget is never called.
            if (filteredSolarRecords.size() > 0){
                float fieldAvg = 0;
                // The seeds matter when no value is non-negative: min stays Float.MAX_VALUE, max
                // stays 0 and the average stays 0, and these reach the label string as they are.
                float fieldMax = 0;
                float fieldMin = Float.MAX_VALUE;
                int fieldCount = 0;

                for (SolarRecord solarRecord : filteredSolarRecords) {
                    if (solarRecord != null) {
                        float fieldVal = 0;
                        switch (chartForField) {
                            case BATTERY_HISTORY:
                                fieldVal = solarRecord.BatteryLevel;
                                break;
                            case POWER_HISTORY:
                                fieldVal = solarRecord.PowerGen;
                                break;
                            case USE_HISTORY:
                                fieldVal = solarRecord.PowerUse;
                                break;
                        }
                        // Negative values and nulls are left out of the sum, min, max and count.
                        // For values 10, -1 and 20, the average is 30 / 2 = 15.
                        if (fieldVal >= 0) {
                            fieldAvg += fieldVal;
                            fieldCount++;
                            if (fieldVal > fieldMax) fieldMax = fieldVal;
                            if (fieldVal < fieldMin) fieldMin = fieldVal;
                        }
                    }
                }

                // Guards the division; with no counted values the average passed on stays 0.
                if (fieldCount > 0) fieldAvg = fieldAvg / fieldCount;

                // The last record is taken as the current reading; if it is null, labels are
                // skipped but the chart is still drawn.
                if (filteredSolarRecords.peekLast() != null) {
                    float fieldCurrent = 0;
                    // Axis text comes from the stored bounds, the same ones drawChart uses for the
                    // fixed range, not from the min and max computed above.
                    SolarHistoryData solarHistoryData = SharedPreferencesHelper.readPowerWidgetData(context);

                    switch (chartForField) {
                        case BATTERY_HISTORY:
                            fieldCurrent = filteredSolarRecords.peekLast().BatteryLevel;
                            // Battery level is passed to the label as an int, while generation and
                            // usage pass the float.
                            remoteViews.setTextViewText(R.id.widget_bat_max_min, SharedPreferencesHelper.getBatteryLabelString(fieldMin, fieldMax, fieldAvg, (int) fieldCurrent, context));
                            remoteViews.setTextViewText(R.id.bat_max_value, String.valueOf(solarHistoryData.BatteryMax));
                            remoteViews.setTextViewText(R.id.bat_min_value, String.valueOf(solarHistoryData.BatteryMin));
                            // Middle axis text is half the stored maximum; e.g. BatteryMax 100
                            // shows 50.
                            remoteViews.setTextViewText(R.id.bat_mid_value, String.valueOf(solarHistoryData.BatteryMax/2));
                            break;
                        case POWER_HISTORY:
                            fieldCurrent = filteredSolarRecords.peekLast().PowerGen;
                            remoteViews.setTextViewText(R.id.widget_power_max_min, SharedPreferencesHelper.getGenerationLabelString(fieldMin, fieldMax, fieldAvg, fieldCurrent, context));
                            remoteViews.setTextViewText(R.id.power_max_value, String.valueOf(solarHistoryData.PowerMax));
                            remoteViews.setTextViewText(R.id.power_min_value, String.valueOf(solarHistoryData.PowerMin));
                            remoteViews.setTextViewText(R.id.power_mid_value, String.valueOf(solarHistoryData.PowerMax/2));
                            break;
                        case USE_HISTORY:
                            fieldCurrent = filteredSolarRecords.peekLast().PowerUse;
                            remoteViews.setTextViewText(R.id.widget_use_max_min, SharedPreferencesHelper.getUsageLabelString(fieldMin, fieldMax, fieldAvg, fieldCurrent, context));
                            remoteViews.setTextViewText(R.id.use_max_value, String.valueOf(solarHistoryData.UsageMax));
                            remoteViews.setTextViewText(R.id.use_min_value, String.valueOf(solarHistoryData.UsageMin));
                            remoteViews.setTextViewText(R.id.use_mid_value, String.valueOf(solarHistoryData.UsageMax/2));
                            break;
                    }
                }

                // Also publishes the text views set above, since drawChart ends with
                // updateAppWidget.
                drawChart(context, remoteViews, appWidgetComponentName, filteredSolarRecords, chartForField);
            }
        }
    }
}
