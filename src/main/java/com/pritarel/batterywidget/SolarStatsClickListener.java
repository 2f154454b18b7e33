package com.pritarel.batterywidget;

import android.view.View;

/**
 * One listener class serves several views. The index fixed at construction picks which
 * SolarStatsActivity handler runs, in the order onCreate wires the buttons. Indexes 0 to 5 map to
 * fixed handlers, and any other value goes to openGenerationHistorySettings.
 */
public final class SolarStatsClickListener implements View.OnClickListener {
    public final int index;
    public final SolarStatsActivity activity;

    public SolarStatsClickListener(SolarStatsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                activity.openApiSettings(view);
                return;
            case 1:
                activity.openPlayStore(view);
                return;
            case 2:
                activity.openBatteryLevelSettings(view);
                return;
            case 3:
                activity.openSettings(view);
                return;
            case 4:
                activity.openBatteryHistorySettings(view);
                return;
            case 5:
                activity.openUsageHistorySettings(view);
                return;
            default:
                activity.openGenerationHistorySettings(view);
        }
    }
}
