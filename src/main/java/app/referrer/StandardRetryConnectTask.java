/*
 * Runnable posted after a Play disconnect; it restarts the connection with the listener's manager
 * and application context.
 */
package app.referrer;

class StandardRetryConnectTask implements Runnable {

    final StandardReferrerListener listener;

    StandardRetryConnectTask(StandardReferrerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.manager.startStandardConnection(listener.context.getApplicationContext());
    }
}
