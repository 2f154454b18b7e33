package com.pritarel.batterywidget;

import android.view.View;

/**
 * One listener class serves several views. The index fixed at construction picks which
 * SolarStatsActivity handler runs. Indexes 0 to 5 map to fixed handlers, and any other value goes
 * to b.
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
                SolarStatsActivity.e(activity, it);
                return;
            case 1:
                SolarStatsActivity.a(activity, it);
                return;
            case 2:
                SolarStatsActivity.c(activity, it);
                return;
            case 3:
                SolarStatsActivity.f(activity, it);
                return;
            case 4:
                SolarStatsActivity.d(activity, it);
                return;
            case 5:
                SolarStatsActivity.g(activity, it);
                return;
            default:
                SolarStatsActivity.b(activity, it);
        }
    }
}
