/*
 * Runs on the main looper after SensorReader posts it, averaging batchSum over batchCount and
 * passing that average with sendMode to a new EngineUpdateTask.
 */
package com.synenex.easyfit.lib.sensor;

final class SampleSubmitRunnable implements Runnable {

    final SensorReader owner;

    SampleSubmitRunnable(SensorReader r) {
        owner = r;
    }

    @Override
    public void run() {
        EngineUpdateTask task = new EngineUpdateTask();
        task.configure(owner.batchSum / owner.batchCount, owner.sendMode);
        task.execute();
    }
}
