/*
 * Stand-in for the handset's own Nokia UI API class, which no registry serves. Backlight and
 * vibration are the phone's hardware: here they do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void stopVibra()
    {
    }
}
