/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * The backlight is a device: this plain stand-in does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here; on Nokia phones it sets the lights.
     */
    public static void setLights(int num, int level) {
    }
}
