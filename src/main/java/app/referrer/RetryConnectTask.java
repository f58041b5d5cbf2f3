/*
 * Runnable posted after a Samsung disconnect; it reconnects using the listener's manager and
 * application context.
 */
package app.referrer;

class RetryConnectTask implements Runnable {

    final SamsungReferrerListener listener;

    RetryConnectTask(SamsungReferrerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.manager.startSamsungConnection(listener.context.getApplicationContext());
    }
}
