package com.pritarel.batterywidget.model;

import java.util.LinkedList;

/**
 * The stored history of readings, oldest first (a null entry is a failed reading), with the fixed
 * ranges of the three charts.
 */
public class SolarHistoryData {
    private LinkedList<SolarRecord> solarHistory = new LinkedList<>();

    public float BatteryMin = 0;
    public float BatteryMax = 100;
    public float PowerMin = 0;
    public float PowerMax = 4;
    public float UsageMin = 0;
    public float UsageMax = 10;

    public LinkedList<SolarRecord> getSolarHistory() {
        return solarHistory;
    }
}
