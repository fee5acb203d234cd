/*
 * Static helpers that change the current installation's channel subscriptions off the calling
 * thread. Each task on DalvoMex.cloudDataService edits the channel list, then hands the
 * installation to MLInstallationManager.saveInBackground, which receives the callback.
 */
package com.dalvomex;

public final class MLPushManager {

    /**
     * Not instantiable; all members are static.
     */
    private MLPushManager() {

    }

    public static void subscribeInBackground(final String channel, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                MLInstallation installation = MLInstallation.getCurrentInstallation();
                installation.subscribe(channel);
                MLInstallationManager.saveInBackground(installation, callback);
            }
        });
    }

    public static void unsubscribeInBackground(final String channel, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                MLInstallation installation = MLInstallation.getCurrentInstallation();
                installation.unSubscribe(channel);
                MLInstallationManager.saveInBackground(installation, callback);
            }
        });
    }
}
