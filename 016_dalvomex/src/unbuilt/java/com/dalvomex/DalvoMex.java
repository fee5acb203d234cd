/*
 * Central static entry point of the SDK: one of the initialize overloads fills in an Options
 * object, then the two-argument overload stores it and wires up the shared state the rest of the
 * SDK reads through the package-level getters. The first step is resolveCredentials, which
 * completes credentials, region and marketing from the manifest metadata. Next, setRegion picks
 * the server base URLs, the background worker thread is started, and the analytics, cloud config,
 * marketing, anonymous user and session callback are set up. Once appContext is set by initialize,
 * the data and cache roots under it can be used. Until then checkInitialized throws, so initialize
 * must run before those helpers and getOptions.
 */
package com.dalvomex;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.SessionCallback;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;
import com.dalvomex.utils.Validator;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DalvoMex is the main class that you must initial before using other SDK
 * features.
 */
public class DalvoMex {
    /**
     * Log level verbose.
     */
    public static final int LOG_LEVEL_VERBOSE = 2;
    /**
     * Log level debug.
     */
    public static final int LOG_LEVEL_DEBUG = 3;
    /**
     * Log level info.
     */
    public static final int LOG_LEVEL_INFO = 4;
    /**
     * Log level warning.
     */
    public static final int LOG_LEVEL_WARNING = 5;
    /**
     * Log level error.
     */
    public static final int LOG_LEVEL_ERROR = 6;
    /**
     * No log.
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;

    /**
     * Region codes are matched with equalsIgnoreCase in setRegion, so "us" or "cn" also work.
     */
    public static final String REGION_US = "US";
    public static final String REGION_CN = "CN";

    /**
     * Auto-track choices; Options defaults to AUTO_TRACK_DISABLE.
     */
    public static final int AUTO_TRACK_SESSION_AND_PAGEVIEW = 1;
    public static final int AUTO_TRACK_SESSION = 2;
    public static final int AUTO_TRACK_DISABLE = 3;

    /**
     * Cap on automatic retries of anonymous login in registerAnonymousUser. With 3, at most four
     * attempts are made in one round.
     */
    public static final int ANONYMOUSUSER_RETRY = 3;

    public static final String LIBRARY_NAME = "DalvoMex";
    public static final String SHORT_LIBRARY_NAME = "ML";
    /**
     * Of these manifest keys, resolveCredentials reads METADATA_REGION and METADATA_MARKETING.
     */
    public static final String METADATA_REGION = "ml_region";
    public static final String METADATA_CHANNEL = "ml_channel";
    public static final String METADATA_MARKETING = "ml_marketing";
    public static final String METADATA_PUSH_TYPE = "ml_push";
    public static final String METADATA_PUSH_HEARTBEAT = "ml_push_heartbeat";

    /**
     * Process-wide singletons created when the class loads, before any initialize call. initialize
     * only starts or configures them.
     */
    static EventTracker eventTracker = new EventTracker();
    static Analytics analytics = new Analytics();
    static RestWorker restWorker = new RestWorker(
            "MLRestWorker");

    /**
     * Derived endpoint URLs stay null until setRegion runs. After that they are built from the
     * server URLs below plus a "/2.0" path.
     */
    static String restApiUrl;
    static String cloudApiUrl;
    static String analyticsAtUrl;
    static String analyticsEventUrl;
    /**
     * Default server URLs, which setRegion overwrites for the chosen region.
     */
    static String apiServerUrl = "https://api.leap.as";
    static String analyticsServerUrl = "https://ana.dalvomex.com";
    static String cloudServerUrl = "https://cs.leap.as";
    static String sdkVersion = "1.1.2";

    static SessionCallback sessionCallback;

    /**
     * Maps a region to the three server URLs. A null region or REGION_US takes the first set and
     * REGION_CN the second; any other string throws IllegalArgumentException before a URL is
     * changed.
     */
    private static void setRegion(String region) {
        if (null == region || DalvoMex.REGION_US.equalsIgnoreCase(region)) {
            apiServerUrl = "https://api.leap.as";
            cloudServerUrl = "https://cs.leap.as";
            analyticsServerUrl="https://ana.dalvomex.com";
        } else if (DalvoMex.REGION_CN.equalsIgnoreCase(region)) {
            apiServerUrl = "https://api.dalvomex.cn";
            cloudServerUrl = "https://cs.dalvomex.cn";
            analyticsServerUrl="https://ana.dalvomex.cn";
        } else {
            throw new IllegalArgumentException(
                    "Specified region is not available.");
        }

        // Each derived URL is built only while it is still null, so a value already set stays as
        // it is on later calls. For example, CN gives restApiUrl = apiServerUrl + "/2.0" once.
        if (null == restApiUrl) {
            restApiUrl = apiServerUrl + "/" + "2.0";
        }

        if (null == cloudApiUrl) {
            cloudApiUrl = cloudServerUrl + "/" + "2.0";
        }
        if(null == analyticsAtUrl)
            analyticsAtUrl = analyticsServerUrl + "/" + "2.0" + "/ana/at";
        if(null == analyticsEventUrl)
            analyticsEventUrl = analyticsServerUrl + "/" + "2.0" + "/track/event";
    }

    /**
     * 
     * Options to initialize the DalvoMex SDK with a set of configurations.
     * 
     */
    public static class Options {
        /**
         * Older credential fields. Each is read only when its newer counterpart (appId for
         * applicationID, clientKey for restAPIKey) is null.
         */
        @Deprecated
        public String clientKey;
        @Deprecated
        public String appId;

        /**
         * Newer credential fields, which take precedence over the deprecated ones wherever the
         * code picks between them. A null serverRegion is resolved from the manifest or defaults
         * to CN.
         */
        public String restAPIKey;
        public String applicationID;
        public String serverRegion;

        public int apiTimeout = 15000;
        public int retryTimes = 4;
        public boolean analyticsEnable = true;
        public int autoTrackStrategy=AUTO_TRACK_DISABLE;
        /**
         * When this is left null, initialize stores a new CollectAtOnceStrategy here before
         * handing it to analytics.
         */
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;
        public long sessionContinueTime = 30000L;
        public boolean enableAnonymousUser = true;
        public boolean marketingEnable = false;
        public boolean refreshConfigWhenAppCreated = true;





        /**
         * Copies every option field into a new Options. The strategy object is shared by reference
         * rather than duplicated, so only the field values are independent.
         */
        private Options copy() {
            Options options = new Options();
            options.appId = appId;
            options.applicationID = applicationID;
            options.clientKey = clientKey;
            options.restAPIKey = restAPIKey;
            options.apiTimeout = apiTimeout;
            options.retryTimes = retryTimes;
            options.analyticsEnable = analyticsEnable;
            options.marketingEnable=marketingEnable;
            options.analyticsCollectionStrategy=analyticsCollectionStrategy;
            options.sessionContinueTime = sessionContinueTime;
            options.refreshConfigWhenAppCreated = refreshConfigWhenAppCreated;
            options.serverRegion=serverRegion;
            options.autoTrackStrategy = autoTrackStrategy;
            options.enableAnonymousUser = enableAnonymousUser;


            return options;
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private DalvoMex() {

    }

    /**
     * handleLock guards creation of file handles and the application ID check. schedulerLock
     * guards lazy creation of the scheduler.
     */
    private static final Object handleLock = new Object();
    private static final Object schedulerLock = new Object();

    private static ScheduledExecutorService scheduler;
    private static Context appContext;
    static String applicationId;
    private static String restApiKey;

    static Options options;

    /**
     * The default LOG_LEVEL_NONE is Integer.MAX_VALUE, which is above every other level. Under the
     * "this level or higher" rule, nothing is printed until setLogLevel lowers it.
     */
    private static int logLevel = LOG_LEVEL_NONE;

    /**
     * Let the SDK print log that has the input log level or higher. The default
     * log level is {@link #LOG_LEVEL_NONE}.
     * 
     * @param logLevel
     *            The log level, one of {@link #LOG_LEVEL_VERBOSE},
     *            {@link #LOG_LEVEL_DEBUG}, {@link #LOG_LEVEL_INFO},
     *            {@link #LOG_LEVEL_WARNING}, {@link #LOG_LEVEL_ERROR},
     *            {@link #LOG_LEVEL_NONE}.
     */
    public static void setLogLevel(int logLevel) {
        DalvoMex.logLevel = logLevel;
    }

    /**
     * Return the current log level that the SDK uses.
     * 
     * @return The log level, one of {@link #LOG_LEVEL_VERBOSE},
     *         {@link #LOG_LEVEL_DEBUG}, {@link #LOG_LEVEL_INFO},
     *         {@link #LOG_LEVEL_WARNING}, {@link #LOG_LEVEL_ERROR},
     *         {@link #LOG_LEVEL_NONE}.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Whitelist of value types the SDK accepts. JSONObject.NULL is matched by identity, since it
     * is a single sentinel object.
     */
    static boolean isSupportedType(Object object) {
        return object instanceof JSONObject || object instanceof JSONArray
                || object instanceof String || object instanceof Number
                || object instanceof Boolean || object == JSONObject.NULL
                || object instanceof MLObject || object instanceof MLFile
                || object instanceof MLGeoPoint || object instanceof Date
                || object instanceof byte[] || object instanceof List
                || object instanceof Map || object instanceof MLRelation;
    }

    /**
     * Subset of the supported types that hold nested values: JSON objects and arrays, geo points,
     * lists and maps.
     */
    static boolean isContainerType(Object object) {
        return object instanceof JSONObject || object instanceof JSONArray
                || object instanceof MLGeoPoint
                || object instanceof List
                || object instanceof Map;
    }

    public static String getRestApiUrl() {
        return restApiUrl;
    }

    /**
     * Return the current running Android context.
     * 
     * @return The Android {@link Context} instance.
     */
    public static Context getApplicationContext() {
        return appContext;
    }

    static String getApplicationId() {
        return applicationId;
    }

    static String getRestApiKey() {
        return restApiKey;
    }

    static String getConfigPrefName() {
        return "DalvoMexConfig";
    }

    /**
     * Throws if initialize has not run. getDir with mode 0 (private) returns the app's "DalvoMex"
     * data directory and creates it if needed. The result is wrapped in a synchronized handle.
     */
    static FileHandle getDataRoot() {
        synchronized (handleLock) {
            checkInitialized();
            return FileHandles.synchronizedHandle(FileHandles
                    .absolute(appContext.getDir("DalvoMex", 0)));
        }
    }

    /**
     * Unlike getDir, a plain File under the cache dir is not created automatically, so mkDirs is
     * called before wrapping.
     */
    static FileHandle getCacheRoot() {
        synchronized (handleLock) {
            checkInitialized();
            FileHandle handle = FileHandles.absolute(new File(
                    appContext.getCacheDir(), "DalvoMex"));
            handle.mkDirs();
            return FileHandles.synchronizedHandle(handle);
        }
    }

    /**
     * Calls getDataRoot while already holding handleLock. Java monitors are reentrant, so the
     * nested synchronized block does not deadlock. The returned subdirectory is created before it
     * is returned.
     */
    static FileHandle getDataDir(String path) {
        synchronized (handleLock) {
            FileHandle handle = FileHandles.absolute(getDataRoot(), path);
            handle.mkDirs();
            return handle;
        }
    }

    static FileHandle getCacheDir(String path) {
        synchronized (handleLock) {
            FileHandle handle = FileHandles.absolute(getCacheRoot(), path);
            handle.mkDirs();
            return handle;
        }
    }

    /**
     * Guard used by the file helpers and getOptions. appContext is set only by the two-argument
     * initialize.
     */
    static void checkInitialized() {
        if (appContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }

    /**
     * Return the current configuration options that were used to initialize
     * DalvoMex. The returned object is a copy of the runtime Options that you
     * can't modify.
     * 
     * @return The copy of the current configuration options. Throws if DalvoMex
     *         hasn't been initialized.
     */
    public static Options getOptions() {
        // Throws before initialize. Afterwards it returns a fresh copy, so changes to the result
        // do not reach the stored options.
        checkInitialized();
        return options.copy();
    }

    /**
     * Lazily creates one scheduled pool with a single thread. The lock makes sure concurrent first
     * calls share one instance.
     */
    static ScheduledExecutorService getScheduler() {
        synchronized (schedulerLock) {
            if (scheduler == null) {
                scheduler = Executors.newScheduledThreadPool(1);
            }
            return scheduler;
        }
    }

    /**
     * Logged through MLLog.i on every initialize call.
     */
    private static void printWelcomeBanner() {

        final String banner = new StringBuilder().append("Welcome to \n")
                .append(".___  ___.      ___      ___   ___  __       _______     ___      .______   \n")
                .append("|   \\/   |     /   \\     \\  \\ /  / |  |     |   ____|   /   \\     |   _  \\  \n")
                .append("|  \\  /  |    /  ^  \\     \\  V  /  |  |     |  |__     /  ^  \\    |  |_)  | \n")
                .append("|  |\\/|  |   /  /_\\  \\     >   <   |  |     |   __|   /  /_\\  \\   |   ___/  \n")
                .append("|  |  |  |  /  _____  \\   /  .  \\  |  `----.|  |____ /  _____  \\  |  |      \n")
                .append("|__|  |__| /__/     \\__\\ /__/ \\__\\ |_______||_______/__/     \\__\\ |__|      ")
                .toString();
        MLLog.i(banner);
    }

    /**
     * Initialize the DalvoMex SDK based on the entries of AndroidManifest.
     * 
     * @param context
     *            The {@link Context} that the SDK run on.
     */
    public static void initialize(Context context) {

        // Checks only that the manifest holds an application ID and at least one of CLIENT_KEY or
        // REST_API_KEY. The empty Options passed on makes resolveCredentials read those same
        // values from the manifest.
        Bundle data = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
        if (data == null) {
            throw new RuntimeException(
                    "Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }

        String key_appid = data
                .getString("com.dalvomex.APPLICATION_ID");
        String key_clientkey = data
                .getString("com.dalvomex.CLIENT_KEY");
        String key_rest_apikey = data
                .getString("com.dalvomex.REST_API_KEY");
        if(null==key_appid){
            throw MLExceptionHandler.appIdNotSetUp();
        }
        // Either key is enough, since later code falls back from REST_API_KEY to CLIENT_KEY.
        if(null==key_clientkey&&null==key_rest_apikey){
            throw MLExceptionHandler.clientKeyNotSetUp();
        }
        Options options = new Options();
        initialize(context, options);
    }

    /**
     * Completes options in place. Each manifest lookup happens only when neither the new nor the
     * deprecated option field was set. Resolved values are written back into options, so
     * initialize's own fallback expressions find them.
     */
    private static void resolveCredentials(Context context, Options options){
        String key_appid = (options.applicationID==null?options.appId:options.applicationID);
        if (key_appid == null) {
            Bundle data = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != data) {
                if (data.containsKey("com.dalvomex.APPLICATION_ID"))
                    options.applicationID = data.getString("com.dalvomex.APPLICATION_ID");
                key_appid = (options.applicationID==null?options.appId:options.applicationID);
            }
        }
        String key_rest_api = (options.restAPIKey==null?options.clientKey:options.restAPIKey);
        if (key_rest_api == null) {
            Bundle data = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != data) {
                if (data.containsKey("com.dalvomex.CLIENT_KEY"))
                    options.clientKey = data.getString("com.dalvomex.CLIENT_KEY");
                if (data.containsKey("com.dalvomex.REST_API_KEY")) {
                    options.restAPIKey = data.getString("com.dalvomex.REST_API_KEY");
                }
                key_rest_api = (options.restAPIKey==null?options.clientKey:options.restAPIKey);
            }
        }

        // Region order: the explicit option first, then the ml_region manifest entry, then
        // REGION_CN. This means setRegion's null case is never reached from initialize.
        if (null == options.serverRegion) {
            Bundle data = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != data &&data.containsKey(METADATA_REGION))
                options.serverRegion=data.getString(METADATA_REGION);
            if (null == options.serverRegion)
                options.serverRegion= REGION_CN;
        }

        //handle marketing
        if (!options.marketingEnable) {
            // The manifest is consulted only while the option is false, so the manifest can switch
            // marketing on but never switch it off. A missing entry leaves it false.
            Bundle data = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != data && data.containsKey(METADATA_MARKETING)) {
                boolean key_marketing_enable = data.getBoolean(METADATA_MARKETING, false);
                options.marketingEnable = key_marketing_enable;
            }
        }


        // Runs after all fallbacks. A credential still missing from both options and manifest is
        // rejected here, before any global state is touched.
        Validator.assertNotNull(key_appid, "applicationID", false);
        Validator.assertNotNull(key_rest_api, "restAPIKey", false);
    }

    /**
     * Initialize the DalvoMex SDK with a set of configurations.
     * 
     * @param context
     *            The {@link Context} that the SDK run on.
     * @param options
     *            The set of configuration options using {@link Options}.
     */
    public static void initialize(Context context, Options options) {

        // The ordering matters. Credentials are resolved before any global is set, and appContext
        // and applicationId must exist before checkAppIdChanged reads the data root. The worker
        // thread must run before registerAnonymousUser, whose retries post to its handler.
        Validator.assertNotNull(context, "Context", false);
        Validator.assertNotNull(options, "Options", false);

        // Can throw, in which case none of the static state below is changed.
        resolveCredentials(context,options);

        printWelcomeBanner();

        // Stores the application context rather than the passed one, so the SDK holds a
        // process-lifetime context.
        appContext = context.getApplicationContext();

        DalvoMex.options = options;

        applicationId = options.applicationID==null? options.appId: options.applicationID;
        restApiKey = options.restAPIKey==null? options.clientKey: options.restAPIKey;

        // serverRegion is non-null here, so setRegion either picks US or CN or throws for an
        // unknown code.
        setRegion(options.serverRegion);

        // The isAlive guard keeps a repeated initialize from starting and preparing the same
        // worker a second time.
        if (!restWorker.isAlive()) {
            restWorker.start();
            restWorker.prepareHandler();
        }

        // The marketing handler runs on the main thread's looper.
        MLMarketing.handler = new MarketingHandler(Looper.getMainLooper());

        // Registers object subclasses and the object registry before modules and analytics start
        // using them.
        MLObject.registerSubclass();
        ObjectRegistry.init();
        ModuleInitializer.init(context);

        //Check and init Analytics
        if(options.analyticsCollectionStrategy==null)
            options.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        // prepare runs before checkAppIdChanged, which may call flushAnalytics.
        analytics.setStrategy(options.analyticsCollectionStrategy);
        analytics.prepare();

        // Compares the stored application ID with the current one and may wipe cached data before
        // analytics start and the config refresh.
        checkAppIdChanged();
        if(options.analyticsEnable){
            analytics.start();
            // The application context is cast to Application, which throws ClassCastException if
            // it is not one.
            MLAnalytics.trackAppOpen((Application) context.getApplicationContext());
        }

        // When the app version changed, refreshCloudConfig clears the cached config before
        // fetching again in the background.
        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }

        if(options.marketingEnable){
            MLMarketing.init(context);
        }

        // Starts anonymous login only when no current user exists.
        if(options.enableAnonymousUser){
            registerAnonymousUser();
        }
        // Replaced on each initialize. It tracks a session through MLAnalytics.trackSession(3)
        // whether or not marketing is enabled.
        sessionCallback = new SessionCallback(){
            @Override
            public void onSessionStart(boolean newSession) {
                // This reads DalvoMex.options when the session starts, so the most recent
                // initialize decides the marketing behaviour.
                if (DalvoMex.options.marketingEnable) {
                    if(newSession)
                        MLMarketing.startSession();
                    else
                        MLMarketing.resumeSession();
                }
                MLAnalytics.trackSession(3);
            }
        };
    }
    /**
     * Shared across all attempts. It is reset to 0 only when the retry cap is reached.
     */
    private static int anonymousUserRetries = 0;

    /**
     * With no current user, logs in anonymously in the background. Retryable failures reschedule
     * this same method on the worker handler after 5000 ms.
     */
    private static void registerAnonymousUser() {
        if(MLUser.getCurrentUser() == null){
            MLAnonymousUtils.loginInBackground(new LogInCallback() {
                @Override
                public void done(MLUser user, MLException e) {
                    // A failure is acted on only when there is still no current user.
                    if(e != null && MLUser.getCurrentUser() == null){
                        // Error code 90105 is logged and never retried.
                        if(e != null && 90105 == e.getCode()){
                            MLLog.i("registerAnonymousUser fail! = " + (anonymousUserRetries)
                                    +  "errorCode:" + e.getCode() + "errorMsg:" + e.getMessage());
                        }else{
                            // Trace: failures at counts 0, 1 and 2 each schedule a retry and
                            // increment. The next failure sees 3 >= 3, logs the cancel and resets
                            // the count to 0.
                            if(anonymousUserRetries>=ANONYMOUSUSER_RETRY){
                                MLLog.i("registerAnonymousUser cancel! = " + (anonymousUserRetries));
                                anonymousUserRetries = 0;
                                return;
                            }
                            MLLog.i("registerAnonymousUser retry! = " + (anonymousUserRetries));
                            anonymousUserRetries++;
                            // Posting to the worker handler needs restWorker prepared, which
                            // initialize does before this method runs.
                            restWorker.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    registerAnonymousUser();
                                }
                            }, 5000);
                        }
                    }else{
                        MLLog.i("registerAnonymousUser success! = " + (anonymousUserRetries));
                    }
                }
            });
        }else{
            MLLog.i("MLUser not null ");
        }
    }


    /**
     * Initialize the DalvoMex SDK with application ID and access key in the CN
     * region.
     * 
     * @param context
     *            The {@link Context} that the SDK run on.
     * @param applicationId
     *            The application ID to use for the current App.
     * @param accessKey
     *            The Client Key to use for the current App.
     */
    public static void initialize(Context context, String applicationId,
            String accessKey) {
        // Sets only the deprecated fields. Because applicationID and restAPIKey stay null, these
        // are the ones used, and the region is always CN.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = accessKey;
        options.serverRegion= REGION_CN;
        initialize(context, options);
    }

    /**
     * Initialize the DalvoMex SDK with application ID and access key in the
     * region-specific datacenters.
     * 
     * @param context
     *            The {@link Context} that the SDK run on.
     * @param applicationId
     *            The application ID to use for the current App.
     * @param accessKey
     *            The Client Key to use for the current App.
     * @param serverRegion
     *            The Region of the server {@link #REGION_CN} {@link #REGION_US}.
     */
    public static void initialize(Context context, String applicationId,
                                  String accessKey, String serverRegion) {
        // Same as the three-argument form, but the region is passed in. A null region is later
        // resolved from the manifest or defaults to CN.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = accessKey;
        options.serverRegion = serverRegion;
        initialize(context, options);
    }

    /**
     * flush analytics data
     */
    private static void flushAnalytics() {
        MLAnalytics.flush();
    }

    /**
     * check if the application id changed compares to last running state
     */
    private static void checkAppIdChanged() {
        // Three cases. A stored ID that differs from the current one wipes cached data and flushes
        // analytics. A missing file means a first run and only flushes. A matching ID does
        // nothing. In every case the current ID is then written back.
        synchronized (handleLock) {
            FileHandle file = getApplicationIdFile();

            if (file.exist()) {
                String diskAppId = file.tryReadString();
                // Calling equals on the current ID means a null value read from disk counts as a
                // change and triggers the wipe.
                if (!applicationId.equals(diskAppId)) {
                    clearCachedData();
                    flushAnalytics();
                }
            }else{
                flushAnalytics();
            }
            file.tryWriteString(applicationId);
        }
    }

    static FileHandle getApplicationIdFile() {
        return FileHandles
                .absolute(getDataRoot(), "applicationId");
    }

    /**
     * Deletes the children of both roots but not the roots themselves, then clears the
     * installation and the "DalvoMexConfig" preferences.
     */
    static void clearCachedData() {
        getDataRoot().deleteChildren();
        getCacheRoot().deleteChildren();
        MLInstallation.clear();
        PreferencesUtils.clear(appContext, getConfigPrefName());
    }

    private static void refreshCloudConfig() {
        // Cached cloud config is dropped only after an app upgrade. The background fetch runs
        // either way.
        if (isAppUpgraded(appContext)) {
            MLCloudConfig.clearDiskCache();
            MLCloudConfig.clearInMemory();
        }

        MLCloudConfigManager.getInBackground();
    }

    /**
     * A transient installation always counts as not upgraded. Otherwise it counts only if the
     * manifest version is non-empty and differs from the cached one; for example, native "5"
     * against cached "4" gives true, while an empty native version gives false.
     */
    private static boolean isAppUpgraded(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }

        String nativeVersion = ManifestInfo.getAppVersion(context);
        String cacheVersion = installation.getAppVersion();
        return !TextUtils.isEmpty(nativeVersion)
                && !nativeVersion.equals(cacheVersion);
    }

    /**
     * Debug tool to check SDK connected to your cloud application or not.
     */
    public static void checkSDKConnection() {

        // Requests an object by a fixed class name and ID and judges the connection from the error
        // it gets back.
        MLDataManager.fetchInBackground(MLObject.createWithoutData("testTable",
                "123"), new GetCallback<MLObject>() {

            @Override
            public void done(MLObject object, MLException e) {
                // Only error code 118 logs the first message. Any other outcome, including success
                // with a null error, logs the second one.
                if (e != null && e.getCode() == 118) {
                    Log.d("DalvoMex","SDK 成功连接到你的云端应用！");
                } else {
                    Log.d("DalvoMex","应用访问凭证不正确，请检查ApplicationID和RestAPIKey配置是否正确!");
                }
            }
        });
    }
}
