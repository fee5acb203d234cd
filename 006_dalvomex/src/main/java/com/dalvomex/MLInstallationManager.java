package com.dalvomex;

import com.dalvomex.sdk.InstallationApi;

public final class MLInstallationManager {

    private MLInstallationManager() {
    }

    /**
     * Runs the save on DalvoMex.serviceManager, off the calling thread. The callback may be null,
     * as the overload below passes.
     */
    public static <T extends MLInstallation> void saveInBackground(final T installation, final SaveCallback callback) {
        DalvoMex.serviceManager.submit(new Runnable() {
            @Override
            public void run() {
                InstallationApi.save(installation, callback).execute();
            }
        });
    }

    public static <T extends MLInstallation> void saveInBackground(T object) {
        saveInBackground(object, null);
    }


    public static <T extends MLInstallation> void fetchInBackground(final T object, final GetCallback<T> callback) {
        DalvoMex.serviceManager.submit(new Runnable() {
            @Override
            public void run() {
                InstallationApi.fetch(object, callback).execute();
            }
        });
    }

}
