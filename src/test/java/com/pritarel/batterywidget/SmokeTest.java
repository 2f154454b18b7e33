package com.pritarel.batterywidget;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        SolarStatsActivity a = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.api_not_configured).getVisibility());
    }
}
