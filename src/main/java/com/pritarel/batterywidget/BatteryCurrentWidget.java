/*
 * Widget provider whose only custom step is calling SolarStatsActivity.UpdateData(context, false)
 * when its first instance is placed.
 */
package com.pritarel.batterywidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class BatteryCurrentWidget extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		SolarStatsActivity.UpdateData(context, false);
	}

}
