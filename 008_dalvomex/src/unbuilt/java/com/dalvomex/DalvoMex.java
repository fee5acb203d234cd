/*
 * Holds the SDK's process-wide static state and starts it up. Each initialize overload builds an
 * Options object and hands it to initialize(Context, Options). That method fills a missing id or
 * key from manifest meta-data, then stores the id, key, options and application context. It then
 * picks server URLs by region, starts the REST worker, loads config and push routing, and wires
 * the analytics dispatcher. It checks the stored application id and may refresh cloud config,
 * start marketing and schedule an anonymous login. The other statics read that state afterwards;
 * getOptions, getDataDirHandle and getCacheDirHandle throw until initialize has set the context.
 * File access is serialized on fileLock.
 */
package com.dalvomex;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.SessionCallback;
import com.dalvomex.sdk.AnalyticsEventDispatcher;
import com.dalvomex.sdk.ConfigLoader;
import com.dalvomex.sdk.LooperHandler;
import com.dalvomex.sdk.PushRoute;
import com.dalvomex.sdk.ServiceManager;
import com.dalvomex.sdk.WorkerHandlerThread;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;
import com.dalvomex.utils.Validator;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class DalvoMex {

    /**
     * Verbose log level.
     */
    public final static int LOG_LEVEL_VERBOSE = 2;
    /**
     * Debug log level.
     */
    public final static int LOG_LEVEL_DEBUG = 3;
    /**
     * Information log level.
     */
    public final static int LOG_LEVEL_INFO = 4;
    /**
     * Warn log level.
     */
    public final static int LOG_LEVEL_WARNING = 5;
    /**
     * Error log level.
     */
    public final static int LOG_LEVEL_ERROR = 6;
    /**
     * Disabled log level.
     */
    public final static int LOG_LEVEL_NONE = Integer.MAX_VALUE;
    /**
     * US Server
     */
    public final static String REGION_US = "US";
    /**
     * CN Server
     */
    public final static String REGION_CN = "CN";

    /**
     * Enable the tracking of User/Active/Session
     */
    public static final int AUTO_TRACK_SESSION_AND_PAGEVIEW = 1;
    /**
     * Enable the tracking of User/Active/Session and manual tracking of other events.
     */
    public static final int AUTO_TRACK_SESSION = 2;
    /**
     * Disable all default event track.
     */
    public static final int AUTO_TRACK_DISABLE = 3;

    /**
     * setRegion assigns this only while it is still null, so a value set before initialize is
     * kept; otherwise it becomes the API base plus "/2.0".
     */
    public static String restApiUrl;

    /**
     * Like restApiUrl, these are filled by setRegion only while null; analyticsUrl gets "/ana/at"
     * appended after "/2.0".
     */
    public static String cloudUrl;
    public static String analyticsUrl;

    public static String sdkVersion = "0.9.9";

    /**
     * The name of DalvoMex library
     */
    public final static String LIBRARY_NAME = "DalvoMex";

    /**
     * The short name of DalvoMex
     */
    public final static String SHORT_LIBRARY_NAME = "ML";

    public final static String METADATA_REGION = "ml_region";
    public final static String METADATA_CHANNEL = "ml_channel";
    public final static String METADATA_MARKETING = "ml_marketing";

    public final static String METADATA_PUSH_TYPE = "ml_push";

    public final static String METADATA_PUSH_HEARTBEAT = "ml_push_heartbeat";

    /**
     * Guards the lazy creation of scheduler in getScheduledExecutor so concurrent first calls
     * share one executor.
     */
    private static final Object schedulerLock = new Object();
    /**
     * Starts at LOG_LEVEL_NONE; setLogLevel stores any int without checking it against the
     * constants.
     */
    private static int logLevel = LOG_LEVEL_NONE;
    /**
     * Stays null until initialize runs; checkContextInitialized treats null as "SDK not started"
     * and throws.
     */
    private static Context applicationContext;
    private static ScheduledExecutorService scheduler;
    /**
     * Held by checkApplicationId and every directory and file-handle getter. Java monitors are
     * reentrant, so these methods can call each other while holding it.
     */
    private static final Object fileLock = new Object();

    /**
     * This is the same object the caller passed to initialize, not a copy, so later changes to its
     * fields are seen by code that reads DalvoMex.options; getOptions hands out a copy instead.
     */
    public static Options options;

    static String appId;
    private static String clientKey;

    public static ServiceManager serviceManager = new ServiceManager();

    public static AnalyticsEventDispatcher eventDispatcher = new AnalyticsEventDispatcher();

    public static WorkerHandlerThread restWorker = new WorkerHandlerThread("MLRestWorker");

    /**
     * Default to the US hosts; setRegion overwrites all three on every call.
     */
    static String apiBaseUrl = "https://api.leap.as";
    static String analyticsBaseUrl = "https://ana.dalvomex.com";
    static String cloudBaseUrl = "https://cs.leap.as";

    public static SessionCallback sessionCallback;

    /**
     * When true, initialize schedules an anonymous login attempt with no delay.
     */
    static boolean loginOnInit = true;


    private DalvoMex() {

    }

    /**
     * A null region or "US" in any case selects the US hosts, and "CN" in any case selects the CN
     * hosts. Any other value throws IllegalArgumentException, and by then initialize has already
     * stored the id, key and context. For example, "cn" selects the CN hosts, and a still-null
     * restApiUrl becomes the CN API base plus "/2.0".
     */
    private static void setRegion(String region) {

        if (null == region || "US".equalsIgnoreCase(region)) {
            apiBaseUrl = "https://api.leap.as";
            cloudBaseUrl = "https://cs.leap.as";
            analyticsBaseUrl = "https://ana.dalvomex.com";
        } else if ("CN".equalsIgnoreCase(region)) {
            apiBaseUrl = "https://api.dalvomex.cn";
            cloudBaseUrl = "https://cs.dalvomex.cn";
            analyticsBaseUrl = "https://ana.dalvomex.cn";
        } else {
            throw new IllegalArgumentException("Specified region is not available.");
        }
        // Derived URLs are only filled when null. A second initialize with another region changes
        // the base fields but keeps the URLs derived the first time.
        if (null == restApiUrl) {
            restApiUrl = apiBaseUrl + "/" + "2.0";
        }
        if (null == cloudUrl) {
            cloudUrl = cloudBaseUrl + "/" + "2.0";
        }
        if (null == analyticsUrl) {
            analyticsUrl = analyticsBaseUrl + "/" + "2.0" + "/ana/at";
        }
    }

    /**
     * Initialize the DalvoMex SDK.
     */
    public static void initialize(Context context) {
        // Only a null bundle is rejected here. The id and key are read just to check that they
        // exist; the fresh Options below leaves them empty, so the two-argument overload reads the
        // manifest again and also picks up the region and marketing keys.
        Bundle info = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
        if (info == null) {
            throw new RuntimeException("Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }

        final String applicationId = info
                .getString("com.dalvomex.APPLICATION_ID");

        final String clientKey = info
                .getString("com.dalvomex.CLIENT_KEY");

        if (null == applicationId) {
            throw MLExceptionHandler.appIdNotSetUp();
        }
        if (null == clientKey) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }

        Options options = new Options();
        initialize(context, options);
    }

    /**
     * Initialize the DalvoMex environment for the applictionId associated with this clientKey when your application starts.
     */
    public static void initialize(Context context, Options options) {
        Validator.assertNotNull(context, "Context", false);
        // The manifest is read only when the id or the key is missing. Any of the four keys it
        // contains then overrides the matching field, even one the caller set; e.g. a caller
        // giving appId and region but no clientKey gets the manifest's id and ml_region if
        // present.
        if (options.appId == null || options.clientKey == null) {
            final Bundle info = ManifestInfo.getApplicationMetaData(context.getApplicationContext());

            if (null != info) {
                if (info.containsKey("com.dalvomex.APPLICATION_ID")) {
                    options.appId = info.getString("com.dalvomex.APPLICATION_ID");
                }
                if (info.containsKey("com.dalvomex.CLIENT_KEY")) {
                    options.clientKey = info.getString("com.dalvomex.CLIENT_KEY");
                }
                if (info.containsKey(METADATA_REGION)) {
                    options.serverRegion = info.getString(METADATA_REGION);
                }
                if (info.containsKey(METADATA_MARKETING)) {
                    options.marketingEnable = info.getBoolean(METADATA_MARKETING, false);
                }
            }
        }

        // After the fallback both values must be non-null, otherwise initialization stops here
        // before any state is stored.
        Validator.assertNotNull(options.appId, "ApplicationId", false);
        Validator.assertNotNull(options.clientKey, "ClientKey", false);

        printWelcome();

        // Stored before anything below runs, so code reached from here onwards can read
        // DalvoMex.options.
        DalvoMex.options = options;

        DalvoMex.appId = options.appId;
        DalvoMex.clientKey = options.clientKey;
        // The application context is kept rather than the argument, so the stored reference lives
        // as long as the process.
        DalvoMex.applicationContext = context.getApplicationContext();

        setRegion(options.serverRegion);

        // The worker thread is started before createWorkerHandler is called on it.
        restWorker.start();
        restWorker.createWorkerHandler();

        MLMarketing.handler = new LooperHandler(Looper.getMainLooper());
        MLObject.registerSubclasses();
        ConfigLoader.load();

        PushRoute.init(context);

        // A missing strategy is replaced and written back into the caller's options, so getOptions
        // later reports CollectAtOnceStrategy.
        if (options.analyticsCollectionStrategy == null) {
            options.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        }
        eventDispatcher.setCollectionStrategy(options.analyticsCollectionStrategy);
        // trackEvent runs whether or not analytics is enabled; only dispatchEvents and the
        // lifecycle callbacks depend on analyticsEnable.
        eventDispatcher.trackEvent();

        // Runs after the dispatcher has its strategy, because it may clear local data and send
        // device info.
        checkApplicationId();

        if (options.analyticsEnable) {
            eventDispatcher.dispatchEvents();
            MLAnalytics.registerLifecycleCallbacks((Application) context.getApplicationContext());
        }
        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }

        if (options.marketingEnable) {
            MLMarketing.start(context);
        }

        // A delay of 0 runs the first attempt on a timer thread, so initialize does not wait for
        // the login.
        if (loginOnInit) {
            scheduleLoginRetry(0);
        }

        // Set last. It reads DalvoMex.options each time it is called, so it sees later changes to
        // marketingEnable.
        sessionCallback = new SessionCallback() {
            @Override
            public void onSessionStart(boolean isResume) {
                if (DalvoMex.options.marketingEnable) {
                    if (isResume) {
                        MLMarketing.resumeSession();
                    } else {
                        MLMarketing.startSession();
                    }
                }
                // Sent on every session start and resume, whether or not marketing is enabled.
                MLAnalytics.sendTimeLineEvent(3);
            }
        };
    }

    /**
     * Each call creates a new Timer that runs once after `time` ms. If there is no current user,
     * it tries an anonymous login. On failure with still no user, it tries again after 5000 ms on
     * a fresh Timer. Each Timer is cancelled once its task starts.
     */
    private static void scheduleLoginRetry(int time) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MLUser user = MLUser.getCurrentUser();
                // If a user is already current, nothing is sent and the retry chain ends.
                if (user == null) {
                    MLAnonymousUtils.loginInBackground(new LogInCallback() {
                        @Override
                        public void done(MLUser user, MLException e) {
                            // A retry is scheduled only when the login failed and still no user
                            // exists; a user set elsewhere meanwhile stops the chain.
                            if (e != null && MLUser.getCurrentUser() == null) {
                                scheduleLoginRetry(5000);
                            } else {
                                timer.cancel();
                            }
                        }
                    });
                }
            }
        }, time);
    }

    /**
     * Initialize the DalvoMex Environment for the ApplicationId associated with this ClientKey when your application starts,
     * specify Server Region
     */
    public static void initialize(Context context, String appId, String clientKey, String serverRegion) {
        // A null serverRegion reaches setRegion as null and selects the US hosts, unless a missing
        // id or key makes initialize read ml_region from the manifest.
        Options options = new Options();
        options.appId = appId;
        options.clientKey = clientKey;
        options.serverRegion = serverRegion;
        initialize(context, options);
    }

    /**
     * Initialize the DalvoMex Environment for the ApplicationId associated with this ClientKey when your application starts.
     */
    public static void initialize(Context context, String appId,
                                  String clientKey) {
        // With both id and key given the manifest is not read, so serverRegion stays null and the
        // US hosts are used.
        Options options = new Options();
        options.appId = appId;
        options.clientKey = clientKey;
        initialize(context, options);
    }

    /**
     * Called only from checkApplicationId, on first launch or after the application id changed.
     */
    private static void flushAnalytics() {
        MLAnalytics.sendDeviceInfo();
    }

    /**
     * If no id file exists, device info is sent. If the stored id differs from appId, local data
     * is cleared and device info is sent. A matching id does nothing. For example, stored "A" with
     * current "B" clears data, sends device info and rewrites the file. The write comes last
     * because clearLocalData deletes the data directory's children, this file included.
     */
    private static void checkApplicationId() {
        synchronized (fileLock) {
            FileHandle fileHandle = getApplicationIdFileHandle();
            if (fileHandle.exist()) {
                String lastAppId = fileHandle.tryReadString();
                if (!appId.equals(lastAppId)) {
                    clearLocalData();
                    flushAnalytics();
                }
            } else {
                flushAnalytics();
            }
            fileHandle.tryWriteString(appId);
        }
    }

    /**
     * Path of the file holding the last application id, directly under the data directory.
     */
    static FileHandle getApplicationIdFileHandle() {
        return FileHandles.absolute(getDataDirHandle(), "applicationId");
    }

    /**
     * Clear files on the disk.
     */
     static void clearLocalData() {
        getDataDirHandle().deleteChildren();
        getCacheDirHandle().deleteChildren();
        MLInstallation.clearCurrent();
        PreferencesUtils.clear(applicationContext, getConfigPrefsName());
    }

    /**
     * The disk and memory copies of the cloud config are cleared only when the app version
     * changed, but a background fetch runs on every call.
     */
    private static void refreshCloudConfig() {
        if (needsConfigRefresh(applicationContext)) {
            MLCloudConfig.clearDisk();
            MLCloudConfig.clearCurrent();
        }
        MLCloudConfigManager.getInBackground();
    }

    /**
     * A transient installation or an empty current version gives false; otherwise true when the
     * current version differs from the installation's stored one. For example, "1.2" against "1.1"
     * or against null gives true, and "1.2" against "1.2" gives false.
     */
    private static boolean needsConfigRefresh(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }
        String curAppVersion = ManifestInfo.getAppVersion(context);
        String lastAppVersion = installation.getAppVersion();

        return !TextUtils.isEmpty(curAppVersion) && !curAppVersion.equals(lastAppVersion);
    }

    /**
     * Gets the maximum log level DalvoMex should use when sending logs from the client..
     *
     * @return the maximum log level to send from the client..
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the maximum log level DalvoMex should use when sending logs from the client.
     *
     * @param logLevel
     *            One of the LOG_LEVEL_* constants. <code>LOG_LEVEL_NONE</code>,
     *            the default, would mean nothing will be logged. <code>LOG_LEVEL_ERROR</code>
     *            would mean only error messages will be logged.
     *            <code>LOG_LEVEL_WARNING</code> would mean both warnings and
     *            error messages will be logged.
     */
    public static void setLogLevel(int logLevel) {
        DalvoMex.logLevel = logLevel;
    }

    /**
     * Accepts JSON types, strings, numbers, booleans, SDK object types, Date, byte arrays, List
     * and Map. JSONObject.NULL is matched by identity, while a plain null fails every test and
     * returns false.
     */
    public static boolean isSupportedValue(Object value) {
        return (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof String || value instanceof Number
                || value instanceof Boolean || value == JSONObject.NULL
                || value instanceof MLObject || value instanceof MLFile
                || value instanceof MLGeoPoint || value instanceof Date
                || value instanceof byte[] || value instanceof List
                || value instanceof Map || value instanceof MLRelation);
    }

    /**
     * A subset of isSupportedValue; MLGeoPoint counts as a container here, while MLObject, MLFile
     * and MLRelation do not.
     */
    static boolean isSupportedContainer(Object value) {
        return (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof MLGeoPoint || value instanceof List
                || value instanceof Map);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Gets the ApplicationId DalvoMex should use when sending request from the client.
     *
     * @return the ApplicationId to send request from the client.
     */
    public static String getAppId() {
        return appId;
    }

    static String getClientKey() {
        return clientKey;
    }

    public static String getConfigPrefsName() {
        return "DalvoMexConfig";
    }

    /**
     * Android's getDir creates the private "DalvoMex" directory when it is missing. Each call
     * returns a new synchronized wrapper around the same path.
     */
    static FileHandle getDataDirHandle() {
        synchronized (fileLock) {
            checkContextInitialized();
            final File dir = applicationContext.getDir(LIBRARY_NAME,
                    Context.MODE_PRIVATE);
            return FileHandles.synchronizedHandle(FileHandles.absolute(dir));
        }
    }

    /**
     * Creates the directory if it is missing. Locks fileLock.
     */
    static FileHandle getCacheDirHandle() {
        synchronized (fileLock) {
            checkContextInitialized();
            // A "DalvoMex" subdirectory inside the app's cache directory.
            FileHandle rootDir = FileHandles.absolute(new File(applicationContext.getCacheDir(), DalvoMex.LIBRARY_NAME));
            rootDir.mkDirs();
            return FileHandles.synchronizedHandle(rootDir);
        }
    }

    /**
     * The name is treated as a subdirectory of the data directory and is created if missing. The
     * handle is returned without the synchronized wrapper.
     */
    public static FileHandle getFileHandle(String name) {
        synchronized (fileLock) {
            FileHandle rootDir = FileHandles.absolute(getDataDirHandle(), name);
            rootDir.mkDirs();
            return rootDir;
        }
    }

    /**
     * Same as getFileHandle, but under the cache directory, so the system may clear its contents.
     */
    public static FileHandle getCacheFileHandle(String name) {
        synchronized (fileLock) {
            FileHandle rootDir = FileHandles.absolute(getCacheDirHandle(), name);
            rootDir.mkDirs();
            return rootDir;
        }
    }

    static void checkContextInitialized() {
        if (applicationContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }

    /**
     * Returns a copy, so edits to the result do not reach the running SDK. It throws before
     * initialize because the context check comes first.
     */
    public static DalvoMex.Options getOptions() {
        checkContextInitialized();
        return options.copy();
    }

    /**
     * To save options
     */
    public static class Options {

        /**
         * ApplicationId for your app.
         */
        public String appId;

        /**
         * ClientKey for your app.
         */
        public String clientKey;

        /**
         * API TimeOut, default 150000 ms.
         */
        public int apiTimeout = 150000;

        /**
         * how many times to retry to request, default 4 times.
         */
        public int retryTimes = 4;

        /**
         * Whether track analytics
         */
        public boolean analyticsEnable = true;

        /**
         * The default turns off the default event tracking described by AUTO_TRACK_DISABLE.
         */
        public int autoTrackStrategy = AUTO_TRACK_DISABLE;

        /**
         * The same session within sessionContinueTime after the application has closed.
         */
        public long sessionContinueTime = 30 * 1000;

        /**
         * initialize can also set this from the ml_marketing meta-data, but only when the id or
         * key was missing.
         */
        public boolean marketingEnable = false;

        /**
         * Refresh cloud config when the app is created
         */
        public boolean refreshConfigWhenAppCreated = true;

        /**
         * Null selects the US hosts; setRegion rejects any value other than "US" or "CN", matched
         * in any case.
         */
        public String serverRegion;

        /**
         * initialize replaces null with a CollectAtOnceStrategy.
         */
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;

        /**
         * A field-by-field shallow copy; the collection strategy object is shared with the
         * original.
         */
        private Options copy() {
            Options options = new Options();
            options.appId = this.appId;
            options.clientKey = this.clientKey;
            options.apiTimeout = this.apiTimeout;
            options.retryTimes = this.retryTimes;
            options.analyticsEnable = this.analyticsEnable;
            options.marketingEnable = this.marketingEnable;
            options.analyticsCollectionStrategy = this.analyticsCollectionStrategy;
            options.sessionContinueTime = this.sessionContinueTime;
            options.refreshConfigWhenAppCreated = this.refreshConfigWhenAppCreated;
            options.serverRegion = this.serverRegion;
            options.autoTrackStrategy = this.autoTrackStrategy;
            return options;
        }
    }


    /**
     * Null until initialize, unless restApiUrl was assigned directly.
     */
    public static String getRestApiUrl() {
        return restApiUrl;
    }

    /**
     * One single-threaded scheduler is created on first use and shared afterwards; nothing in this
     * class shuts it down.
     */
    static ScheduledExecutorService getScheduledExecutor() {
        synchronized (schedulerLock) {
            if (DalvoMex.scheduler == null) {
                DalvoMex.scheduler = Executors.newScheduledThreadPool(1);
            }
            return scheduler;
        }
    }

    /**
     * Called from initialize after the id and key checks pass, before any state is stored, and
     * logged at info level.
     */
    private static void printWelcome() {
        String s = "Welcome to \n"
                + ".___  ___.      ___      ___   ___  __       _______     ___      .______   \n"
                + "|   \\/   |     /   \\     \\  \\ /  / |  |     |   ____|   /   \\     |   _  \\  \n"
                + "|  \\  /  |    /  ^  \\     \\  V  /  |  |     |  |__     /  ^  \\    |  |_)  | \n"
                + "|  |\\/|  |   /  /_\\  \\     >   <   |  |     |   __|   /  /_\\  \\   |   ___/  \n"
                + "|  |  |  |  /  _____  \\   /  .  \\  |  `----.|  |____ /  _____  \\  |  |      \n"
                + "|__|  |__| /__/     \\__\\ /__/ \\__\\ |_______||_______/__/     \\__\\ |__|      ";

        MLLog.i(s);
    }
}
