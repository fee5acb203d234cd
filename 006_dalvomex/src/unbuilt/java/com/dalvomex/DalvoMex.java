/*
 * Holds the SDK's process-wide static state: the application id, client key, context, options,
 * server URLs, log level and shared worker and executor objects. initialize(Context, Options) is
 * the path every other initialize overload ends in: it validates the ids, stores the state, picks
 * the server region and starts the worker thread. It then registers subclasses and decoders,
 * checks the cached application id and starts analytics, the cloud config refresh and marketing
 * according to the options. Most other static helpers need that state first; the directory helpers
 * call checkContext and throw until a context is stored. Directory helpers share MUTEX, and the
 * scheduled executor has its own lock.
 */
package com.dalvomex;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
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
 * DalvoMex Class contains static function to manage overall state of the SDK.
 * For example, Context that SDK should have initialized.
 */
public class DalvoMex {

    /**
     * The log level log everything.
     */
    public static final int LOG_LEVEL_VERBOSE = 2;

    /**
     * The log level of debugging information and lower.
     */
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * The log level of informational messages and lower.
     */
    public static final int LOG_LEVEL_INFO = 4;

    /**
     * The log level of warning messages and lower.
     */
    public static final int LOG_LEVEL_WARNING = 5;

    /**
     * The log level of error messages and lower.
     */
    public static final int LOG_LEVEL_ERROR = 6;

    /**
     * The log level that disables logging.
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;

    /**
     * The region that is located in United States.
     */
    public static final String REGION_US = "US";

    /**
     * The region that is located in Mainland China.
     */
    public static final String REGION_CN = "CN";

    /**
     * The three API URLs are derived by setServerRegion and set only while still null, so they
     * keep the first region's values.
     */
    static String restApiUrl;

    static String fileApiUrl;

    static String analyticsApiUrl;

    static String SDK_VERSION = "0.8.1";

    static CloudDataService cloudDataService = new CloudDataService();

    static AnalyticsService analyticsService = new AnalyticsService();

    static WorkerThread workerThread = new WorkerThread("MLRestWorker");

    /**
     * US values are the default until setServerRegion runs.
     */
    static String serverUrl = Constants.US_SERVER_URL;

    static String fileServerUrl = Constants.US_FILE_SERVER_URL;

    public static final String LIBRARY_NAME = "DalvoMex";

    public static final String SHORT_LIBRARY_NAME = "ML";

    //Metadata key for the application id
    private static final String DALVOMEX_APPLICATION_ID =
            "com.dalvomex.APPLICATION_ID";

    //Metadata key for the client key
    private static final String DALVOMEX_CLIENT_KEY =
            "com.dalvomex.CLIENT_KEY";

    /**
     * Guards only the lazy creation of sScheduledExecutor, separately from MUTEX.
     */
    private static final Object sScheduleExecutorLock = new Object();

    /**
     * Interface for constants.
     */
    interface Constants {

        String US_FILE_SERVER_URL = "https://cs.leap.as";

        String CN_FILE_SERVER_URL = "https://cs.dalvomex.cn";

        String US_SERVER_URL = "https://api.leap.as";

        String CN_SERVER_URL = "https://api.dalvomex.cn";

        String VERSION = "2.0";

        /**
         * 2 * 60000 + 30000 = 150000.
         */
        int DEFAULT_TIME_OUT = 2 * 60 * 1000 + 30 * 1000;

        int DEFAULT_RETRY_TIMES = 4;

        int MAX_ANALYTICS_CACHE_FILES = 500;

        /**
         * 5 * 1024 * 1024 = 5242880 bytes.
         */
        int MAX_ANALYTICS_CACHE_BYTES = 5 * 1024 * 1024;

        int MAX_LIMIT = 1000;

        int ES_MAX_LIMIT = 200;

        int MAX_BATCH_COUNT = 50;

        /**
         * 100 * 1024 * 1024 = 104857600 bytes.
         */
        int MAX_MLFILE_BYTES = 100 * 1024 * 1024;

        /**
         * 2 * 1024 * 1024 = 2097152 bytes.
         */
        int MAX_QUERY_CACHE_BYTES = 2 * 1024 * 1024;

        int MAX_QUERY_CACHE_FILES = 1000;

        /**
         * 30 * 1000 = 30000.
         */
        int DEFAULT_SESSION_CONTINUE_TIME = 30 * 1000;
    }

    /**
     * Serializes the cached application id check and the creation of the SDK directory handles;
     * nested entries from getSubFileDir into getSDKDir work because Java monitors are reentrant.
     */
    private static final Object MUTEX = new Object();

    /**
     * MAX_VALUE is LOG_LEVEL_NONE, so logging starts disabled until setLogLevel is called.
     */
    private static int sLogLevel = LOG_LEVEL_NONE;

    private static String sApplicationId;

    private static String sClientKey;

    private static Context sApplicationContext;

    private static ScheduledExecutorService sScheduledExecutor;

    /* package */
    static Options sOptions;

    /**
     * DalvoMex options.
     */
    public static class Options {
        public String appId;

        public String clientKey;

        public int apiTimeout = Constants.DEFAULT_TIME_OUT;

        public int retryTimes = Constants.DEFAULT_RETRY_TIMES;

        public boolean analyticsEnable = true;

        public long sessionContinueTime = Constants.DEFAULT_SESSION_CONTINUE_TIME;

        /**
         * Marketing is off unless set, while analytics and the config refresh are on by default.
         */
        public boolean marketingEnable = false;

        public boolean refreshConfigWhenAppCreated = true;

        /**
         * Left null, initialize fills in a CollectAtOnceStrategy and writes it back into this
         * object.
         */
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;

        /**
         * Null selects the US servers; only "US" and "CN", in any letter case, are accepted.
         */
        public String serverRegion;

        /**
         * Field-by-field copy, so changing the result does not touch the stored options; the
         * strategy object itself is shared, not cloned.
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
            return options;
        }
    }

    /**
     * Class DalvoMex cannot be instanced.
     */
    private DalvoMex() {

    }

    /**
     * Sets the application context. The passed context's {@link Context#getApplicationContext} is stored as a field.
     * @param context The {@link Context} to set.
     */
    static void setContext(Context context) {
        // Storing getApplicationContext() keeps the static field from holding the passed Activity
        // or Service.
        sApplicationContext = context.getApplicationContext();
    }

    private static void setServerRegion(String region) {
        // For example, "cn" matches REGION_CN by equalsIgnoreCase, and "EU" falls through to the
        // exception.
        if (null == region || REGION_US.equalsIgnoreCase(region)) {
            serverUrl = Constants.US_SERVER_URL;
            fileServerUrl = Constants.US_FILE_SERVER_URL;
        } else if (REGION_CN.equalsIgnoreCase(region)) {
            serverUrl = Constants.CN_SERVER_URL;
            fileServerUrl = Constants.CN_FILE_SERVER_URL;
        } else {
            throw new IllegalArgumentException("Specified region is not available.");
        }

        // A null check means a later call with another region changes serverUrl and fileServerUrl
        // but not these derived URLs.
        if (null == restApiUrl) {
            restApiUrl = serverUrl + "/" + Constants.VERSION;
        }
        if (null == fileApiUrl) {
            fileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        }
        if (null == analyticsApiUrl) {
            // Analytics goes to the main API server under its own path, not to the file server.
            analyticsApiUrl = serverUrl + "/" + Constants.VERSION + "/ana/at";
        }
    }

    /**
     * Initializes the DalvoMex.
     * @param context The application Android context.
     */
    public static void initialize(Context context) {
        Bundle metaData = ManifestInfo.getApplicationMetaData(context
                .getApplicationContext());
        // Unlike the Options overload, missing manifest data here is fatal instead of left to the
        // validators.
        if (metaData == null) {
            throw new RuntimeException(
                    "Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }
        String applicationId = metaData.getString(DALVOMEX_APPLICATION_ID);
        String clientKey = metaData.getString(DALVOMEX_CLIENT_KEY);
        if (null == applicationId) {
            throw MLExceptionHandler.appIdNotSetUp();
        }
        if (null == clientKey) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }
        initialize(context, applicationId, clientKey);
    }

    /**
     * Initializes the DalvoMex with an application id and client key.
     * @param context The application Android context.
     * @param options The configure options.
     */
    public static void initialize(Context context, Options options) {
        Validator.assertNotNull(context, "Context", false);
        // If either id is missing, both are replaced by the manifest values, so a set id is
        // overwritten too; with no metadata both stay as given.
        if (options.appId == null || options.clientKey == null) {
            Bundle metaData = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if(null != metaData) {
                options.appId = metaData.getString(DALVOMEX_APPLICATION_ID);
                options.clientKey = metaData.getString(DALVOMEX_CLIENT_KEY);
            }
        }

        Validator.assertNotNull(options.appId, "ApplicationId", false);
        Validator.assertNotNull(options.clientKey, "ClientKey", false);
        // The caller's object itself is stored, so later changes the caller makes to it reach
        // sOptions; getOptions hands out copies instead.
        sOptions = options;
        sApplicationId = options.appId;
        sClientKey = options.clientKey;
        // Context and ids must be stored before checkCacheApplicationId, which reads
        // sApplicationId and needs the context for getSDKDir.
        sApplicationContext = context.getApplicationContext();
        // An unknown region throws here, after the ids and context are stored but before the
        // worker thread or any service starts.
        setServerRegion(options.serverRegion);
        workerThread.start();
        workerThread.prepare();
        // The handler is bound to the main looper whatever thread calls initialize.
        MLMarketing.marketingHandler = new MarketingHandler(Looper.getMainLooper());
        MLObject.registerMLSubclasses();
        MLFieldOperations.registerDefaultDecoders();
        PushRoute.selectPushServer(context);
        if (options.analyticsCollectionStrategy == null) {
            options.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        }
        // The strategy and default events are set up even when analytics is disabled; only
        // execute() is skipped.
        analyticsService.setStrategy(options.analyticsCollectionStrategy);
        analyticsService.registerDefaultEvent();
        // Runs before analytics executes, so a changed application id clears old local data first.
        checkCacheApplicationId();
        if(options.analyticsEnable) {
            analyticsService.execute();
        }

        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }

        if(options.marketingEnable) {
            MLMarketing.initialize(context);
        }
    }

    /**
     * Initializes the DalvoMex with an application id and client key.
     * @param context The application Android context.
     * @param applicationId The application id provided in DalvoMex portal.
     * @param clientKey The client key provided in DalvoMex portal.
     */
    public static void initialize(Context context, String applicationId,
                                  String clientKey) {
        // Only the two ids are set; every other option keeps its default, including the US region.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        initialize(context, options);
    }

    /**
     * Initializes the DalvoMex with an application id, client key and server region.
     * @param context The application Android context.
     * @param applicationId The application id provided in DalvoMex portal.
     * @param clientKey The client key provided in DalvoMex portal.
     * @param region The server region, default region is US.
     */
    public static void initialize(Context context, String applicationId,
                                  String clientKey, String region) {
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        options.serverRegion = region;
        initialize(context, options);
    }

    private static void trackNewUser() {
        MLAnalytics.trackFirstBoot();
    }

    /**
     * Compares the application id saved on disk with the current one; a mismatch means data from
     * another app id, so local data is wiped and the launch is tracked as a new user.
     */
    private static void checkCacheApplicationId() {
        synchronized (MUTEX) {
            FileHandle fileHandle = getApplicationIdHandle();
            if (fileHandle.exist()) {
                String applicationId = fileHandle.tryReadString();
                // A read that yields null also counts as different, because equals(null) is false.
                boolean same = sApplicationId.equals(applicationId);
                if (!same) {
                    deleteLocalData();
                    trackNewUser();
                }
            } else {
                // first boot
                trackNewUser();
            }
            // Written on every start, which also restores the file after deleteLocalData removed
            // it with the rest of the SDK directory.
            fileHandle.tryWriteString(sApplicationId);
        }
    }

    static FileHandle getApplicationIdHandle() {
        FileHandle sdkDir = getSDKDir();
        return FileHandles.absolute(sdkDir, "applicationId");
    }

    static void deleteLocalData() {
        // deleteChildren empties the directories but keeps them, so later getSDKDir and
        // getSDKCacheDir calls still find them.
        getSDKDir().deleteChildren();
        getSDKCacheDir().deleteChildren();
        MLInstallation.deleteInvalidInstallationId();
        PreferencesUtils.clear(sApplicationContext, getPreferencesName());
    }

    private static void refreshCloudConfig() {
        // Cached cloud config is dropped only when the app version changed since the installation
        // was recorded; the background fetch runs either way.
        if(isUpdate(sApplicationContext)) {
            MLCloudConfig.clearDisk();
            MLCloudConfig.clearInMemory();
        }
        MLCloudConfigManager.getInBackground();
    }

    private static boolean isUpdate(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        // A transient installation has no stored version to compare, so it never counts as an
        // update.
        if (installation.isTransient()) {
            return false;
        }
        String newVersion = ManifestInfo.getAppVersion(context);
        String originalVersion = installation.getAppVersion();
        // For example new "1.2" and stored "1.1" gives true, a stored null with any non-empty new
        // version gives true, and an empty new version gives false.
        return !TextUtils.isEmpty(newVersion) &&
                !(newVersion.equals(originalVersion));
    }

    /**
     * Gets the log level for logging.
     * @return The log level.
     */
    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * Sets the log level for logging.
     * @param logLevel The log level to be set, default is LOG_LEVEL_NONE.
     */
    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    static boolean isValidType(Object value) {
        // Java null is not accepted; only JSONObject.NULL stands for a null value, and Number
        // covers every boxed numeric type.
        return (value instanceof JSONObject ||
                value instanceof JSONArray ||
                value instanceof String ||
                value instanceof Number ||
                value instanceof Boolean ||
                value == JSONObject.NULL ||
                value instanceof MLObject ||
                value instanceof MLFile ||
                value instanceof MLGeoPoint ||
                value instanceof Date ||
                value instanceof byte[] ||
                value instanceof List ||
                value instanceof Map ||
                value instanceof MLRelation);
    }

    static boolean isContainerObject(Object object) {
        // MLGeoPoint counts as a container while MLObject, MLFile and MLRelation do not.
        return object instanceof JSONObject ||
                object instanceof JSONArray ||
                object instanceof MLGeoPoint ||
                object instanceof List ||
                object instanceof Map;
    }

    /**
     * Gets the application Android context.
     * @return The application Android context.
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    static String getApplicationId() {
        return sApplicationId;
    }

    static String getClientKey() {
        return sClientKey;
    }

    static String getPreferencesName() {
        // One fixed preferences file, cleared as a whole by deleteLocalData.
        return "DalvoMexConfig";
    }

    static FileHandle getSDKHiddenDir() {
        // Returns null when external storage is unavailable, so callers must check for null.
        if (!FileUtils.isSDCardEnabled()) {
            return null;
        }
        FileHandle sdHandle = FileHandles.sdcard(".DalvoMex");
        sdHandle.mkDirs();
        // The directory is created before wrapping, and each call returns a new synchronized
        // wrapper.
        sdHandle = FileHandles.synchronizedHandle(sdHandle);
        return sdHandle;
    }

    static FileHandle getSDKDir() {
        synchronized (MUTEX) {
            checkContext();
            // Context.getDir with mode 0 (MODE_PRIVATE) creates the app-private directory if it
            // does not exist, so no mkDirs is needed here.
            FileHandle fileHandle =
                    FileHandles.absolute(sApplicationContext.getDir("DalvoMex", 0));
            fileHandle = FileHandles.synchronizedHandle(fileHandle);
            return  fileHandle;
        }
    }

    static FileHandle getSDKCacheDir() {
        synchronized (MUTEX) {
            checkContext();
            FileHandle fileHandle =
                    FileHandles.absolute(new File(sApplicationContext.getCacheDir(), "DalvoMex"));
            // The cache subdirectory is not created by the platform, so mkDirs runs on every call.
            fileHandle.mkDirs();
            fileHandle = FileHandles.synchronizedHandle(fileHandle);
            return  fileHandle;
        }
    }

    static FileHandle getSubFileDir(String subDir) {
        synchronized (MUTEX) {
            FileHandle fileDir =
                    FileHandles.absolute(getSDKDir(), subDir);
            fileDir.mkDirs();
            return fileDir;
        }
    }

    static FileHandle getSubCacheDir(String subDir) {
        synchronized (MUTEX) {
            FileHandle fileHandle =
                    FileHandles.absolute(getSDKCacheDir(), subDir);
            fileHandle.mkDirs();
            return fileHandle;
        }
    }

    static void checkContext() {
        if (sApplicationContext == null) {
            // Thrown until initialize or setContext has stored a context.
            throw MLExceptionHandler.contextNotInit();
        }
    }

    public static Options getOptions() {
        checkContext();
        // A copy, so callers cannot change the options the SDK runs with.
        return sOptions.copy();
    }

    static ScheduledExecutorService getScheduledExecutor() {
        synchronized (sScheduleExecutorLock) {
            if (sScheduledExecutor == null) {
                // Created once on first use with a single thread; every later call returns the
                // same instance.
                sScheduledExecutor = Executors.newScheduledThreadPool(1);
            }
            return sScheduledExecutor;
        }
    }
}
