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
    public final void onClick(View it) {
        int index = this.index;
        SolarStatsActivity activity = this.activity;
        switch (index) {
            case 0:
                activity.openApiSettings(it);
                return;
            case 1:
                activity.openPlayStore(it);
                return;
            case 2:
                activity.openBatteryLevelSettings(it);
                return;
            case 3:
                activity.openSettings(it);
                return;
            case 4:
                activity.openBatteryHistorySettings(it);
                return;
            case 5:
                activity.openUsageHistorySettings(it);
                return;
            default:
                activity.openGenerationHistorySettings(it);
        }
    }
}
