/*
 * Stand-in for the Nokia UI API's DeviceControl (the phone's backlight), which MicroEmulator
 * lacks. A plain stand-in for a device: it only remembers the level last set.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel = 100;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
