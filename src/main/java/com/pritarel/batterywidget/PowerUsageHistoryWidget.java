/*
 * Widget provider that calls SolarStatsActivity.UpdateData with false when its first instance
 * appears; everything else uses the AppWidgetProvider defaults.
 */
package com.pritarel.batterywidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class PowerUsageHistoryWidget extends AppWidgetProvider  {
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// On First widget added, update data
		SolarStatsActivity.UpdateData(context, false);
	}
	
}
