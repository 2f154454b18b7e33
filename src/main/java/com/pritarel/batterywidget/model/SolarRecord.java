package com.pritarel.batterywidget.model;

import java.util.Date;

/**
 * One reading of the station: battery level in percent, generation and usage, and when it was
 * made. Gson stores it by these field names.
 */
public class SolarRecord {
    public int BatteryLevel;
    public float PowerGen;
    public float PowerUse;
    public boolean BatteryCharging;
    public Date TimeStamp;

    public SolarRecord(int batteryLevel, float powerGen, float powerUse, boolean batteryCharging) {
        BatteryLevel = batteryLevel;
        PowerGen = powerGen;
        PowerUse = powerUse;
        BatteryCharging = batteryCharging;
        TimeStamp = new Date();
    }
}
