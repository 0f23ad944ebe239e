/*
 * A Runnable that calls startActiveMode on SensorService's static instance when its handler runs
 * it, so the service must exist by then.
 */
package com.synenex.easyfit.lib.sensor;

/**
 * Posted when movement resumes; switches the service back to active mode.
 */
final class ActiveModeRunnable implements Runnable {

    final SensorReader owner;

    ActiveModeRunnable(SensorReader r) {
        owner = r;
    }

    @Override
    public void run() {
        SensorService.instance.startActiveMode();
    }
}
