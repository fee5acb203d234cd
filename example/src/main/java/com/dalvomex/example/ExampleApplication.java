/*
 * Wires the example app to a test server before SDK start-up, or skips start-up altogether.
 */
package com.dalvomex.example;

import android.app.Application;
import android.util.Log;

import com.dalvomex.DalvoMex;
import com.dalvomex.TestUtils;

/**
 * The example app: it starts the SDK from its manifest's meta-data, against the server that the setting
 * "dalvomex.server" (a system property such as http://127.0.0.1:8080) names.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty("dalvomex.server");
        if (server == null) {
            Log.w("Example", "No server set (-Ddalvomex.server=http://127.0.0.1:PORT); the SDK is not started.");
            return;
        }
        // For a base S, REST and file requests go to S/2.0 and analytics to S/2.0/ana/at; the base
        // is used as given, so a trailing slash yields a double slash.
        TestUtils.useRestServer(server + "/2.0");
        TestUtils.useFileServer(server + "/2.0");
        TestUtils.useAnalyticsServer(server + "/2.0/ana/at");
        DalvoMex.initialize(this);
    }
}
