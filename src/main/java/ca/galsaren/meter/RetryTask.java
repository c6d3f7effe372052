/*
 * Timer callback for the service's pending command: it resends lastFrame while retryCount stays
 * below retryLimit, and otherwise ends the command.
 */
package ca.galsaren.meter;

final class RetryTask implements Runnable {

    private BluetoothMeterService service;
    private int error;

    RetryTask(BluetoothMeterService srv) {
        service = srv;
        error = ERROR.OK;
    }

    @Override
    public final void run() {
        service.retryCount++;

        // The count rises before the test, so a limit of 3 gives resends on the first two runs and
        // a timeout on the third.
        if (service.retryCount < service.retryLimit) {
            error = service.transmit(service.lastFrame);
            //Restart the timer only if there isn't a comm error
            if (error == ERROR.OK)
                service.retryHandler.postDelayed(service.retryTask, 2000L);
        } else
            error = ERROR.COMMAND_TIMED_OUT;

        // A send failure or a timeout stops the timer, posts an error and frees the service.
        if (error != ERROR.OK) {
            service.retryHandler.removeCallbacks(service.retryTask);
            service.handler.obtainMessage(BluetoothMeterService.MESSAGE_METER_ERROR,
                    ERROR.COMMAND_TIMED_OUT, 0).sendToTarget();
            service.idle = true;
        }
    }
}
