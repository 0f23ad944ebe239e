package com.synenex.easyfit.lib.sensor;

/**
 * Posted on entering and periodically during low-power mode; releases the service wake lock.
 */
final class ServiceWakeRunnable implements Runnable {

    final SensorReader owner;

    ServiceWakeRunnable(SensorReader r) {
        owner = r;
    }

    @Override
    public void run() {
        SensorService.instance.releaseWakeLock();
    }
}
