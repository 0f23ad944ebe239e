/*
 * A Runnable that calls startInactivityMode on SensorService's static instance. It keeps the
 * SensorReader that made it, and the service must be running when it fires.
 */
package com.synenex.easyfit.lib.sensor;

/**
 * Posted on entering low-power mode; switches the service to inactivity mode.
 */
final class InactivityModeRunnable implements Runnable {

    final SensorReader owner;

    InactivityModeRunnable(SensorReader r) {
        owner = r;
    }

    @Override
    public void run() {
        SensorService.instance.startInactivityMode();
    }
}
