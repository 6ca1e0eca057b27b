/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
 * the phone's backlight and vibrator are a device, so nothing happens here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
