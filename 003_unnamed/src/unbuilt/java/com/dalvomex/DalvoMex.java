/*
 * Static entry point of the SDK: initialize takes the app id, client key and region from Options
 * or from the manifest meta-data, stores them in static fields, picks the server hosts, starts the
 * request worker and analytics, and schedules an anonymous login. Each initialize overload ends in
 * initialize(Context, Options). The directory accessors and getOptions call checkInitialized, so
 * they throw until initialize has set the application context. fileLock serializes directory
 * access and the stored application id check, and executorLock guards lazy creation of one shared
 * scheduled executor. When the stored application id differs from the configured one, local data,
 * cache, installation and config preferences are wiped.
 */
package com.dalvomex;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnonymousLoginCallback;
import unnamed.ComponentInitializer;
import unnamed.ContextInitializer;
import unnamed.EventDispatcher;
import unnamed.MainThreadHandler;
import unnamed.RestWorker;
import unnamed.SerialExecutor;

/**
 * All state is static and process-wide, so a second initialize overwrites ids, options and hosts,
 * while the base URLs keep the values from the first call.
 */
public class DalvoMex {

    /**
     * Public and not final, so any code can overwrite the reported version string at runtime.
     */
    public static String sdkVersion = "0.9.3";

    public static final String LIBRARY_NAME = "DalvoMex";

    public static final String SHORT_LIBRARY_NAME = "ML";

    /**
     * 只打印ERROR级别的错误日志
     */
    public static final int LOG_LEVEL_ERROR = 6;

    /**
     * 只打印重要的开发日志
     */
    public static final int LOG_LEVEL_WARNING = 5;

    /**
     * 打印日志
     */
    public static final int LOG_LEVEL_INFO = 4;

    /**
     * 打印开发日志,覆盖以上所有日志
     */
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * 打印详细日志
     */
    public static final int LOG_LEVEL_VERBOSE = 2;

    /**
     * 不打印任何日志
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;

    /**
     * 特殊值：美国
     */
    public static final String REGION_US = "US";

    /**
     * 特殊值：中国
     */
    public static final String REGION_CN = "CN";


    /**
     * Guards the lazy creation in getScheduledExecutor so that concurrent first callers share one
     * executor.
     */
    private static final Object executorLock = new Object();

    //默认不打印任何日志
    private static int logLevel = LOG_LEVEL_NONE;

    /**
     * Set from the Options by initialize and null before that; getApplicationId returns it without
     * checking.
     */
    private static String applicationId;

    /**
     * Exposed only inside the package through getClientKey.
     */
    private static String clientKey;

    /**
     * Holds the application context, not the context passed in; checkInitialized treats null here
     * as not initialized.
     */
    private static Context appContext;
    /**
     * Created on the first getScheduledExecutor call; this class never shuts it down or replaces
     * it.
     */
    private static ScheduledExecutorService scheduledExecutor;
    /**
     * Serializes directory access and the application id check; Java monitors are reentrant, so
     * checkApplicationIdChange can hold it while getDataDirectory takes it again.
     */
    private static final Object fileLock = new Object();
    /**
     * The same Options object that was passed to initialize, not a copy, so the session callback
     * sees later edits to it; getOptions hands out copies instead.
     */
    public static Options options;

    static SerialExecutor serialExecutor = new SerialExecutor();

    /**
     * Created when the class loads; initialize sets its collection strategy and starts
     * dispatching, and PaymentEvent registers itself as a listener on it.
     */
    public static EventDispatcher analyticsDispatcher = new EventDispatcher();

    /**
     * Created when the class loads but started only by initialize.
     */
    public static RestWorker restWorker = new RestWorker("MLRestWorker");

    /**
     * API URL
     */
    static String apiHost = "https://api.service-us.example";
    /**
     * These defaults are the US hosts; configureRegion overwrites all three hosts on each
     * initialize.
     */
    static String analyticsHost = "https://ana.service-us.example";
    static String csHost = "https://cs.service-us.example";
    /**
     * Null until the first configureRegion call, which fills a base URL only while it is still
     * null, so a value assigned before initialize wins and a later initialize with another region
     * keeps these URLs.
     */
    public static String apiBaseUrl;
    public static String csBaseUrl;
    public static String analyticsBaseUrl;

    /**
     * 服务器部署区域
     */
    public static final String METADATA_REGION = "ml_region";


    /**
     * 应用渠道
     */
    public static final String METADATA_CHANNEL = "ml_channel";


    /**
     * 推送类型
     */
    public static final String METADATA_PUSH_TYPE = "ml_push";

    /**
     * 推送心跳
     */
    public static final String METADATA_PUSH_HEARTBEAT = "ml_push_heartbeat";

    /**
     * Assigned at the end of initialize and null before that.
     */
    public static SessionCallback sessionCallback;
    /**
     * Values for Options.autoTrackStrategy, whose default is AUTO_TRACK_DISABLE.
     */
    public static final int AUTO_TRACK_SESSION_AND_PAGEVIEW = 1;
    public static final int AUTO_TRACK_SESSION = 2;
    public static final int AUTO_TRACK_DISABLE = 3;

    /**
     * Private so the class is used only through its static members.
     */
    private DalvoMex() {
    }

    /**
     * Settings read by initialize; app id, client key and region may be left null for initialize
     * to fill from manifest meta-data, and a null collection strategy gets a default.
     */
    public static class Options {
        public String appId;
        public String clientKey;

        /**
         * Default MLRestWorker request timeout by 2.5min.
         */
        public int apiTimeout = 150000;

        //Default MLRestWorker request retry times by 4.
        public int retryTimes = 4;

        /**
         * When false, initialize skips event dispatch and auto-track registration.
         */
        public boolean analyticsEnable = true;

        public int autoTrackStrategy = AUTO_TRACK_DISABLE;

        /**
         * session与session之间的最大间隔时间，默认值为30s
         */
        public long sessionContinueTime = 30 * 1000;

        /**
         * Gates MLMarketing.initialize and the marketing calls in the session callback.
         */
        public boolean marketingEnable = false;

        /**
         * When true, initialize refreshes the cloud config, clearing the stored config first if
         * the app version changed.
         */
        public boolean refreshConfigWhenAppCreated = true;

        /**
         * Null means initialize installs a CollectAtOnceStrategy and writes it back into this
         * object.
         */
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;

        /**
         * Null or "US" in any case picks the US hosts and "CN" the CN hosts; any other value makes
         * initialize throw IllegalArgumentException.
         */
        public String serverRegion;

        /**
         * Copies every one of the eleven fields; the collection strategy object itself is shared,
         * not duplicated.
         */
        private Options copy() {
            Options options = new Options();
            options.appId = appId;
            options.clientKey = clientKey;
            options.apiTimeout = apiTimeout;
            options.retryTimes = retryTimes;
            options.analyticsEnable = analyticsEnable;
            options.marketingEnable = marketingEnable;
            options.analyticsCollectionStrategy = analyticsCollectionStrategy;
            options.sessionContinueTime = sessionContinueTime;
            options.refreshConfigWhenAppCreated = refreshConfigWhenAppCreated;
            options.serverRegion = serverRegion;
            options.autoTrackStrategy = autoTrackStrategy;
            return options;
        }
    }


    /**
     * 配置服务器区域
     *
     * @param region 部署区域
     */
    private static void configureRegion(String region) {
        // The match ignores case and null falls back to US, so initialize(Context) and Options
        // without a region both get the US hosts.
        if (null == region || REGION_US.equalsIgnoreCase(region)) {
            apiHost = "https://api.service-us.example";
            csHost = "https://cs.service-us.example";
            analyticsHost = "https://ana.service-us.example";
        } else if (REGION_CN.equalsIgnoreCase(region)) {
            apiHost = "https://api.service-cn.example";
            csHost = "https://cs.service-cn.example";
            analyticsHost = "https://ana.service-cn.example";
        } else {
            // Thrown after initialize has already stored options, ids and context, so a bad region
            // leaves those set while the worker and analytics are not started.
            throw new IllegalArgumentException("Specified region is not available.");
        }

        // Each base URL is built only while still null; for region CN on the first call,
        // apiBaseUrl becomes the CN api host plus "/2.0" and analyticsBaseUrl the CN analytics
        // host plus "/2.0/ana/at".
        if (null == apiBaseUrl) {
            apiBaseUrl = apiHost + "/" + "2.0";
        }

        if (null == csBaseUrl) {
            csBaseUrl = csHost + "/" + "2.0";
        }

        if (null == analyticsBaseUrl) {
            analyticsBaseUrl = analyticsHost + "/" + "2.0" + "/ana/at";
        }
    }

    public static void initialize(Context ctx) {
        // A missing meta-data bundle, id or key throws before any state is changed.
        Bundle bundle = ManifestInfo.getApplicationMetaData(ctx.getApplicationContext());
        if (bundle == null) {
            throw new RuntimeException("Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }
        String appId = bundle.getString("com.dalvomex.APPLICATION_ID");
        String clientKey = bundle.getString("com.dalvomex.CLIENT_KEY");
        if (null == appId) {
            throw MLExceptionHandler.appIdNotSetUp();
        }

        if (null == clientKey) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }
        // Id and key are passed on here but no region, so the ml_region meta-data is not read on
        // this path and the US hosts are used.
        initialize(ctx, appId, clientKey);
    }

    public static void initialize(Context context, Options conf) {
        Validator.assertNotNull(context, "Context", false);
        // Meta-data is read if either value is missing, and then it replaces the id, the key and
        // the region, even values already set in conf.
        if (conf.appId == null || conf.clientKey == null) {
            Bundle metadata = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            // With no meta-data bundle the fields stay as they were, so the asserts below reject a
            // missing id or key.
            if (null != metadata) {
                conf.appId = metadata.getString("com.dalvomex.APPLICATION_ID");
                conf.clientKey = metadata.getString("com.dalvomex.CLIENT_KEY");
                conf.serverRegion = metadata.getString(METADATA_REGION);
            }
        }
        Validator.assertNotNull(conf.appId, "ApplicationId", false);
        Validator.assertNotNull(conf.clientKey, "ClientKey", false);

        printBanner();
        // Stores conf itself, which by now may hold meta-data values and below also gets the
        // default strategy.
        options = conf;

        applicationId = conf.appId;
        clientKey = conf.clientKey;
        // Set before checkApplicationIdChange and refreshCloudConfig, which reach it through
        // getDataDirectory and isAppVersionChanged and would fail without it.
        appContext = context.getApplicationContext();
        configureRegion(conf.serverRegion);

        restWorker.start();
        restWorker.prepare();
        MLMarketing.handler = new MainThreadHandler(Looper.getMainLooper());
        MLObject.initialize();
        ComponentInitializer.initialize();
        ContextInitializer.initialize(context);

        // The default strategy is written back into conf, which is also the stored options.
        if (conf.analyticsCollectionStrategy == null) {
            conf.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        }
        analyticsDispatcher.setCollectionStrategy(conf.analyticsCollectionStrategy);
        analyticsDispatcher.sendEvent();
        // Compares the stored app id with applicationId, so applicationId must already be set
        // above.
        checkApplicationIdChange();

        if (conf.analyticsEnable) {
            analyticsDispatcher.dispatchEvents();
            // The cast needs getApplicationContext to return an Application; otherwise a
            // ClassCastException is thrown.
            MLAnalytics.registerAutoTrack((Application) context.getApplicationContext());
        }

        if (conf.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }

        if (conf.marketingEnable) {
            MLMarketing.initialize(context);
        }

        // Zero delay: the anonymous login check runs as soon as the timer thread picks up the
        // task, off the calling thread.
        startAnonymousLoginTimer(0);

        // Replaces any callback from an earlier initialize; it reads the static options at call
        // time, so marketingEnable comes from the latest stored options.
        sessionCallback = new SessionCallback() {
            @Override
            public void onSessionStart(boolean newSession) {
                if (options.marketingEnable) {
                    if (newSession) {
                        MLMarketing.onNewSession();
                    } else {
                        MLMarketing.onSessionContinue();
                    }
                }
                // The timeline event is tracked on every session start, whether or not marketing
                // is enabled.
                MLAnalytics.trackTimeLineEvent(3);
            }
        };
    }

    /**
     * Each call creates a new Timer. The task logs in anonymously only if no current user exists
     * when it runs. The delay is in milliseconds. The Timer is cancelled once its task starts.
     */
    private static void startAnonymousLoginTimer(int time) {
        // java.util.Timer runs the task on its own background thread, so getCurrentUser and the
        // login call do not run on the scheduling thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (MLUser.getCurrentUser() == null) {
                    MLAnonymousUtils.loginInBackground(new AnonymousLoginCallback(this));
                }
            }
        }, time);
    }

    /**
     * initialize with id and key
     *
     * @param context       The application context.
     * @param applicationId The application id.
     * @param clientKey     The client key.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        // The remaining Options fields keep their defaults, such as analytics on and a 150000 ms
        // request timeout.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;

        initialize(context, options);
    }

    /**
     * initialize with id and key
     *
     * @param context       The application context.
     * @param applicationId The application id.
     * @param clientKey     The client key.
     */
    public static void initialize(Context context, String applicationId, String clientKey, String region) {
        // Same as the three-argument overload but with an explicit region; because id and key are
        // given, manifest meta-data is read only if one of them is null.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        options.serverRegion = region;

        initialize(context, options);
    }

    /**
     * Wraps only MLAnalytics.trackNewUser; checkApplicationIdChange calls it for a first run or a
     * changed app id.
     */
    private static void resetAnalytics() {
        MLAnalytics.trackNewUser();
    }

    private static void checkApplicationIdChange() {

        // Holds fileLock across read, compare and write so that concurrent checks see one
        // consistent file.
        synchronized (fileLock) {
            FileHandle idFile = applicationIdFile();
            if (idFile.exist()) {
                String savedAppId = idFile.tryReadString();
                // If tryReadString returns null the comparison fails, so an unreadable file counts
                // as a changed id.
                if (!applicationId.equals(savedAppId)) {
                    // Example: stored "a" and configured "b" wipe data, cache, installation and
                    // config preferences, then trackNewUser runs.
                    clearCaches();
                    resetAnalytics();
                }
            } else {
                // A missing file counts as a first run: analytics is reset but nothing is wiped.
                resetAnalytics();
            }

            // Written in every case and after any wipe, so the file ends with the current id even
            // when clearCaches emptied the data directory that holds it.
            idFile.tryWriteString(applicationId);
        }
    }

    /**
     * The id file sits inside the data directory, so clearCaches removes it too; the call throws
     * before initialize.
     */
    static FileHandle applicationIdFile() {
        FileHandle handle = getDataDirectory();
        return FileHandles.absolute(handle, "applicationId");
    }

    /**
     * Wipes the data and cache directory contents, the current installation and the
     * "DalvoMexConfig" preferences. This requires initialize to have set the context.
     */
    static void clearCaches() {
        getDataDirectory().deleteChildren();
        getCacheDirectory().deleteChildren();
        MLInstallation.clearCurrentInstallation();
        PreferencesUtils.clear(appContext, getConfigFileName());
    }

    /**
     * Both the stored and the current cloud config are cleared only when the app version changed;
     * a background fetch starts in every case.
     */
    private static void refreshCloudConfig() {
        if (isAppVersionChanged(appContext)) {
            MLCloudConfig.clearStored();
            MLCloudConfig.resetCurrent();
        }
        MLCloudConfigManager.getInBackground();
    }

    private static boolean isAppVersionChanged(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }

        String appVersion = ManifestInfo.getAppVersion(context);
        String installationAppVersion = installation.getSavedAppVersion();
        // Example: manifest "1.2" with saved "1.1" gives true, as does "1.2" with a null saved
        // version; an empty or missing manifest version gives false.
        return !TextUtils.isEmpty(appVersion) && !appVersion.equals(installationAppVersion);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Stores the value without a range check; the LOG_LEVEL constants 2 to 6 follow
     * android.util.Log priority numbers, and the default LOG_LEVEL_NONE is Integer.MAX_VALUE.
     */
    public static void setLogLevel(int logLevel) {
        DalvoMex.logLevel = logLevel;
    }

    /**
     * @param value the object to be validated
     * @return Return {@code true} if the value is a {@code String}, {@code Number},
     * {@code Date}, {@code byte[]}, {@code JSONArray} ,{@code JSONObject}, {@code MLObject}
     * , {@code Boolean}, {@code List}, {@code Map}, {@link MLRelation} , {@link MLFile} or {@link MLGeoPoint}.
     * This method will return false if value is Bundle, Intent or other objects.
     */
    public static boolean isSerializableValue(Object value) {
        // null fails every instanceof test and is not JSONObject.NULL, so it gives false;
        // JSONObject.NULL is matched by identity.
        return value instanceof JSONObject || value instanceof JSONArray ||
                value instanceof String || value instanceof Number ||
                value instanceof Boolean || value == JSONObject.NULL ||
                value instanceof MLObject || value instanceof MLFile ||
                value instanceof MLGeoPoint || value instanceof Date ||
                value instanceof byte[] || value instanceof List ||
                value instanceof Map || value instanceof MLRelation;
    }

    /**
     * @param value the object to be validated
     * @return Return {@code true} if the value is a {@code JSONObject},
     * {@code JSONArray}, {@code MLGeoPoint}, {@code List} or {@code Map}
     */
    static boolean isJsonContainer(Object value) {
        // A subset of the serializable types: strings, numbers, dates and byte arrays are not
        // containers, while MLGeoPoint is.
        return value instanceof JSONObject || value instanceof JSONArray ||
                value instanceof MLGeoPoint || value instanceof List
                || value instanceof Map;
    }

    /**
     * Null until initialize; unlike the directory methods it does not call checkInitialized.
     */
    public static Context getApplicationContext() {
        return appContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    static String getClientKey() {
        return clientKey;
    }


    /**
     * Name of the preferences file that clearCaches clears.
     */
    public static String getConfigFileName() {
        return "DalvoMexConfig";
    }

    /**
     * Context.getDir creates the private "DalvoMex" directory if it is missing. Each call returns a
     * new synchronized wrapper.
     */
    static FileHandle getDataDirectory() {
        // checkInitialized runs inside the lock, so a call before initialize throws before the
        // file system is touched.
        synchronized (fileLock) {
            checkInitialized();
            final String PathToDB = "DalvoMex";
            return FileHandles.synchronizedHandle(FileHandles.absolute(appContext.getDir(PathToDB, Context.MODE_PRIVATE)));
        }

    }

    /**
     * Holds fileLock. Files here live in the app cache directory, which
     * the system may clear.
     */
    static FileHandle getCacheDirectory() {

        // Unlike the data directory, the cache subfolder is created with mkDirs on every call.
        synchronized (fileLock) {
            checkInitialized();
            FileHandle fileHandle = FileHandles.absolute(new File(appContext.getCacheDir(), "DalvoMex"));
            fileHandle.mkDirs();
            return FileHandles.synchronizedHandle(fileHandle);
        }

    }

    /**
     * Creates the subdirectory if needed and returns its handle without the synchronized wrapper
     * the parent gets; PaymentEvent uses it for "PaymentCache".
     */
    static FileHandle getDataSubdirectory(String path) {
        synchronized (fileLock) {
            FileHandle parent = getDataDirectory();
            FileHandle fileHandle = FileHandles.absolute(parent, path);
            fileHandle.mkDirs();
            return fileHandle;
        }
    }

    /**
     * Same as getDataSubdirectory but under the cache directory, so the system may clear its
     * contents.
     */
    public static FileHandle getCacheSubdirectory(String path) {
        synchronized (fileLock) {
            FileHandle parent = getCacheDirectory();
            FileHandle fileHandle = FileHandles.absolute(parent, path);
            fileHandle.mkDirs();
            return fileHandle;
        }
    }

    /**
     * Tests only appContext; getters such as getApplicationId do not call this and return null
     * before initialize.
     */
    static void checkInitialized() {
        if (appContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }

    /**
     * Returns a copy, so changes made by the caller do not affect the options that initialize
     * stored.
     */
    public static Options getOptions() {
        checkInitialized();
        return options.copy();
    }

    /**
     * Lazily creates one single-thread scheduled pool; every later call returns that same
     * instance.
     */
    static ScheduledExecutorService getScheduledExecutor() {
        synchronized (executorLock) {
            if (scheduledExecutor == null) {
                scheduledExecutor = Executors.newScheduledThreadPool(1);
            }
            return scheduledExecutor;
        }
    }

    /**
     * Logs a fixed ASCII-art banner at info level on each initialize call.
     */
    private static void printBanner() {
        StringBuilder logo = new StringBuilder();
        logo.append("Welcome to \n");
        logo.append(".___  ___.      ___      ___   ___  __       _______     ___      .______   \n")
                .append("|   \\/   |     /   \\     \\  \\ /  / |  |     |   ____|   /   \\     |   _  \\  \n")
                .append("|  \\  /  |    /  ^  \\     \\  V  /  |  |     |  |__     /  ^  \\    |  |_)  | \n")
                .append("|  |\\/|  |   /  /_\\  \\     >   <   |  |     |   __|   /  /_\\  \\   |   ___/  \n")
                .append("|  |  |  |  /  _____  \\   /  .  \\  |  `----.|  |____ /  _____  \\  |  |      \n")
                .append("|__|  |__| /__/     \\__\\ /__/ \\__\\ |_______||_______/__/     \\__\\ | _|      ");
        MLLog.i(logo.toString());
    }

    /**
     * Public entry to startAnonymousLoginTimer; time is the delay in milliseconds, and each call
     * creates a new Timer with its own thread.
     */
    public static void scheduleAnonymousLogin(int time) {
        startAnonymousLoginTimer(time);
    }
}
