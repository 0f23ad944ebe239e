/*
 * A Runnable that makes the running SensorService, found through its static instance, release its
 * wake lock. The service must exist whenever it fires.
 */
package com.synenex.easyfit.lib.sensor;

/**
 * Posted on entering and periodically during low-power mode; releases the service wake lock.
 */
final class ReleaseWakeLockRunnable implements Runnable {

    final SensorReader owner;

    ReleaseWakeLockRunnable(SensorReader r) {
        owner = r;
    }

    @Override
    public void run() {
        SensorService.instance.releaseWakeLock();
    }
}
