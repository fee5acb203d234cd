/*
 * Holds the library's process-wide static state: application id, client key, application context,
 * server URLs, log level, options and shared services. initialize(Context) reads the ids from
 * manifest meta-data and initialize(Context, String, String) wraps them in Options; both end in
 * initialize(Context, Options). That method stores the ids and context, derives the API URLs
 * through setServerRegion and starts the worker thread and services. It then compares the stored
 * application id with the current one to decide whether to wipe local data. getSDKDir,
 * getSDKCacheDir and the sub-directory helpers lock the shared MUTEX and throw through
 * checkContext until initialize or setContext has stored a context.
 */
package com.dalvomex;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;
import com.dalvomex.utils.Validator;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class contains static functions that handle global configuration for the
 * DalvoMex library.
 * </p>
 */
@SuppressWarnings("unused")
public class DalvoMex {

    /**
     * A debug log level to show all logs, including debug, info, warning,
     * error, etc.
     */
    public static final int LOG_LEVEL_VERBOSE = 2;
    /**
     * A debug log level to show debug, info, warning, and error logs.
     */
    public static final int LOG_LEVEL_DEBUG = 3;
    /**
     * A debug log level to show info, warning, and error logs.
     */
    public static final int LOG_LEVEL_INFO = 4;
    /**
     * A debug log level to show warning and error logs.
     */
    public static final int LOG_LEVEL_WARNING = 5;
    /**
     * A debug log level to show error logs.
     */
    public static final int LOG_LEVEL_ERROR = 6;
    /**
     * A debug log level to show no logs.
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;

    /**
     * The Current SDK Version.
     */
    static String SDK_VERSION = "0.8.0";

    /**
     * The constant for Library Name.
     */
    public static final String LIBRARY_NAME = "DalvoMex";
    /**
     * The constant for Short Library Name.
     */
    public static final String SHORT_LIBRARY_NAME = "ML";

    // For manifest info query.
    private static final String LEAPCLOUD_APPLICATION_ID
            = "com.dalvomex.APPLICATION_ID";
    /**
     * Meta-data keys read from the manifest bundle, both by the no-options initialize and by the
     * Options-based one when the caller leaves an id or key null.
     */
    private static final String LEAPCLOUD_CLIENT_KEY = "com.dalvomex.CLIENT_KEY";

    // App info.
    private static String sApplicationId;
    /**
     * Copied from Options by initialize; getClientKey returns null before then.
     */
    private static String sClientKey;
    /**
     * Both setContext and initialize store context.getApplicationContext(), so an Activity passed
     * in is not held here; checkContext throws while this is null.
     */
    private static Context sApplicationContext;

    // Service host url: defaults to US.
    static String restApiUrl;
    /**
     * restApiUrl, fileApiUrl and analyticsApiUrl stay null until setServerRegion runs, which
     * initialize does; they then hold the chosen host plus "/2.0", and analytics adds "/ana/at".
     */
    static String fileApiUrl;
    static String analyticsApiUrl;
    /**
     * Sizes are in bytes and times in milliseconds: MAX_ANALYTICS_CACHE_BYTES is 5 × 1024 × 1024 =
     * 5,242,880, MAX_MLFILE_BYTES is 104,857,600, MAX_QUERY_CACHE_BYTES is 2,097,152 and
     * DEFAULT_SESSION_CONTINUE_TIME is 30,000 ms.
     */
    interface Constants {
        String US_FILE_SERVER_URL = "https://cs.leap.as";
        String CN_FILE_SERVER_URL = "https://cs.dalvomex.cn";
        String US_SERVER_URL = "https://api.leap.as";
        String CN_SERVER_URL = "https://api.dalvomex.cn";
        String VERSION = "2.0";
        int DEFAULT_TIME_OUT = 15 * 1000;   // 15s timeout
        int DEFAULT_RETRY_TIMES = 4;
        int MAX_ANALYTICS_CACHE_FILES = 500;           // cached files count
        int MAX_ANALYTICS_CACHE_BYTES = 5 * 1024 * 1024;   // cached data bytes
        int MAX_LIMIT = 1000;
        int ES_MAX_LIMIT = 200;
        int MAX_BATCH_COUNT = 50;
        int MAX_MLFILE_BYTES = 100 * 1024 * 1024;
        int MAX_QUERY_CACHE_BYTES = 2 * 1024 * 1024;
        int MAX_QUERY_CACHE_FILES = 1000;
        int DEFAULT_SESSION_CONTINUE_TIME = 30 * 1000;
    }
    /**
     * The host pair starts on the US values; setServerRegion always reassigns both together before
     * rebuilding the API URLs from them.
     */
    static String serverUrl = Constants.US_SERVER_URL;
    static String fileServerUrl = Constants.US_FILE_SERVER_URL;

    // Debug info.
    private static int sLogLevel = LOG_LEVEL_NONE;

    // Thread used for save in background.
    private static final Object sScheduleExecutorLock = new Object();
    /**
     * Created lazily by getScheduledExecutor under sScheduleExecutorLock and returned to every
     * later call.
     */
    private static ScheduledExecutorService sScheduledExecutor;

    //For pushing.
    private static Set<String> sSenderIds = Collections
            .synchronizedSet(new LinkedHashSet<String>());


    /**
     * Guards the SDK directory helpers and the application-id check; Java monitors are re-entrant,
     * so checkCacheApplicationId and getSubFileDir can reach getSDKDir while already holding it.
     */
    private static final Object MUTEX = new Object();
    
    /**
     * initialize stores the caller's Options instance itself, not a copy; getOptions hands out
     * copies instead.
     */
    static Options sOptions;

    static CloudDataService cloudDataService = new CloudDataService();
    static AnalyticsService analyticsService = new AnalyticsService();
    /**
     * initialize(Context, Options) starts this worker and then calls prepare on it.
     */
    static WorkerThread workerThread = new WorkerThread("MLRestWorker");

    private DalvoMex() {
    }

    /**
     * Stores the application context without reading ids or starting services, so checkContext
     * passes while getApplicationId keeps whatever value it had.
     */
    static void setContext(Context context){
        sApplicationContext = context.getApplicationContext();
    }

    /**
     * An API URL is rebuilt only when it is null or still equals the value derived from the
     * previous host. Example: initialize passes null, so restApiUrl goes from null to the US host
     * plus "/2.0"; a later setServerRegion("CN") finds it equal to that old value and moves it to
     * the CN host plus "/2.0". A URL holding any other value is kept. Region matching ignores
     * case, and null means US.
     */
    public static void setServerRegion(String serverRegion) {
        // The API URLs still derived from the old region follow the new one; those set otherwise
        // (TestUtils) stay.
        String oldRestApiUrl = serverUrl + "/" + Constants.VERSION;
        String oldFileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        if (null == serverRegion || "US".equalsIgnoreCase(serverRegion)) {
            serverUrl = Constants.US_SERVER_URL;
            fileServerUrl = Constants.US_FILE_SERVER_URL;
        } else if ("CN".equalsIgnoreCase(serverRegion)) {
            serverUrl = Constants.CN_SERVER_URL;
            fileServerUrl = Constants.CN_FILE_SERVER_URL;
        } else {
            // Any other string throws before a field changes, so the previous hosts and URLs
            // remain.
            throw new IllegalArgumentException("Specified region is not available.");
        }
        if (null == restApiUrl || restApiUrl.equals(oldRestApiUrl)) {
            restApiUrl = serverUrl + "/" + Constants.VERSION;
        }
        if (null == fileApiUrl || fileApiUrl.equals(oldFileApiUrl)) {
            fileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        }
        // Analytics is compared against the old REST base plus "/ana/at", because it is built on
        // the REST host, not the file host.
        if (null == analyticsApiUrl || analyticsApiUrl.equals(oldRestApiUrl + "/ana/at")) {
            analyticsApiUrl = serverUrl + "/" + Constants.VERSION + "/ana/at";
        }
    }
    
    public static void setServerCN() {
        setServerRegion("CN");
    }
    
    public static void setServerUS() {
        setServerRegion("US");
    }

    /**
     * Sets up Application.
     */
    public static void initialize(Context context) {

        // Load APPID and CLIENTKEY from Android Manifest.
        Bundle bundle = ManifestInfo.getApplicationMetaData(context
                .getApplicationContext());

        // A missing bundle is a plain RuntimeException, while a missing id or key is reported
        // through MLExceptionHandler below.
        if (bundle == null) {
            throw new RuntimeException("Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }

        String applicationId = bundle.getString(LEAPCLOUD_APPLICATION_ID);
        String clientKey = bundle.getString(LEAPCLOUD_CLIENT_KEY);

        if (null == applicationId) {
            throw MLExceptionHandler.appIdNotSetUp();
        }
        if (null == clientKey) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }

        // Goes through the String overload, which wraps both values in fresh default Options.
        initialize(context, applicationId, clientKey);
    }
    
    /**
     * The context is asserted first because reading manifest meta-data needs it. When either appId
     * or clientKey is null, both are overwritten from the bundle if one exists, so a non-null
     * value passed in can be replaced; after that both must be non-null. The options object is
     * also changed in place: a null analyticsCollectionStrategy becomes a CollectAtOnceStrategy
     * before it reaches analyticsService.
     */
    public static void initialize(Context context, Options options) {
        Validator.assertNotNull(context, "Context", false);
        if (options.appId == null || options.clientKey == null) {
            Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != bundle) {
                options.appId = bundle.getString(LEAPCLOUD_APPLICATION_ID);
                options.clientKey = bundle.getString(LEAPCLOUD_CLIENT_KEY);
            }
        }
        Validator.assertNotNull(options.appId, "ApplicationId", false);
        Validator.assertNotNull(options.clientKey, "ClientKey", false);
        
        // Ids and context are stored first: setServerRegion then fixes the URLs later requests
        // use, and checkCacheApplicationId reads sApplicationId and needs the context for
        // getSDKDir.
        sOptions = options;
        sApplicationId = options.appId;
        sClientKey = options.clientKey;
        sApplicationContext = context.getApplicationContext();
        
        setServerRegion(options.serverRegion);
        workerThread.start();
        workerThread.prepare();
        MLClient.initialize();
        MLObject.registerLCSubclasses();
        MLFieldOperations.registerDefaultDecoders();
        PushRoute.selectPushServer(context);
        if (options.analyticsCollectionStrategy == null) {
            options.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        }
        analyticsService.setStrategy(options.analyticsCollectionStrategy);
        analyticsService.registerDefaultEvent();
        // Can wipe local data and call MLAnalytics.trackFirstBoot; it runs after the analytics
        // strategy and default event are set up and before analyticsService.execute.
        checkCacheApplicationId();
        if (options.analyticsEnable) {
            analyticsService.execute();
        }
        // refreshConfigWhenAppCreated defaults to true, so the config is refreshed unless turned
        // off; marketingEnable defaults to false.
        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }
        if (options.marketingEnable) {
            MLMarketing.initialize(context);
        }
    }

    /**
     * Sets up Application with your applicationId and clientKey.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        // Every other setting keeps its default: 15,000 ms timeout, 4 retries, analytics on,
        // 30,000 ms session continue time, marketing off, config refresh on, and a null region,
        // which means US.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        initialize(context, options);
    }

    private static void trackNewUser(){
        MLAnalytics.trackFirstBoot();
    }

    /**
     * Compares the id written on an earlier run with sApplicationId. Example: the file holds "A"
     * and the app now starts with "B", so local data is wiped and trackFirstBoot is called. With
     * no file, only trackFirstBoot runs, and with "A" again nothing happens. The current id is
     * written in every case.
     */
    private static void checkCacheApplicationId(){
        synchronized (MUTEX){
            FileHandle fileHandle = getApplicationIdHandle();
            boolean isNewUser = false;
            if(fileHandle.exist()){
                String lastApplicationId = fileHandle.tryReadString();
                if(!sApplicationId.equals(lastApplicationId)){
                    deleteLocalData();
                    isNewUser = true;
                }
            }else{
                isNewUser = true;
            }
            if(isNewUser){
                trackNewUser();
            }
            // This write comes after deleteLocalData, which has cleared the SDK directory and this
            // file with it, so the file is recreated holding the current id.
            fileHandle.tryWriteString(sApplicationId);
        }
    }

    static FileHandle getApplicationIdHandle(){
        FileHandle hiddenHandle = DalvoMex.getSDKDir();
        return FileHandles.absolute(hiddenHandle, "applicationId");
    }

    /**
     * Clears the children of both SDK directories but not the directories themselves, then the
     * stored installation id and the DalvoMexConfig preferences; getSDKDir and getSDKCacheDir
     * throw if no context is stored.
     */
    static void deleteLocalData(){
        FileHandle baseHandle = getSDKDir();
        baseHandle.deleteChildren();
        FileHandle cacheHandle = getSDKCacheDir();
        cacheHandle.deleteChildren();
        MLInstallation.deleteInvalidInstallationId();
        PreferencesUtils.clear(sApplicationContext, getPreferencesName());
    }

    /**
     * Returns the live synchronized set, not a copy: single calls are synchronized, but iteration
     * needs a lock on the set itself, as with any Collections.synchronizedSet. The LinkedHashSet
     * keeps insertion order.
     */
    static Set<String> getSenderIds() {
        return sSenderIds;
    }

    /**
     * When the app version differs from the one on the installation, cached config is cleared from
     * disk and memory before the background fetch starts.
     */
    private static void refreshCloudConfig() {
        boolean isUpdate = isUpdate(sApplicationContext);
        if (isUpdate) {
            // clear cloudconfig
            MLCloudConfig.clearDisk();
            MLCloudConfig.clearInMemory();
        }
        MLCloudConfigManager.getInBackground();
    }

    /**
     * A transient installation never counts as updated. Otherwise the manifest version must be
     * non-empty and differ: "1.2" against a stored "1.1" is an update, an empty manifest version
     * never is, and a null stored version with a non-empty manifest version is.
     */
    private static boolean isUpdate(Context context) {
        MLInstallation current = MLInstallation.getCurrentInstallation();
        if (current.isTransient()) {
            return false;
        }
        String newAppVersion = ManifestInfo.getAppVersion(context);
        String currentVersion = current.getAppVersion();
        return !TextUtils.isEmpty(newAppVersion)
                && !newAppVersion.equals(currentVersion);
    }

    /**
     * Gets the current logging level for the DalvoMex library.
     *
     * @return The current logging level.
     */
    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * Sets the current logging level for the DalvoMex library. Default is set to
     * LOG_LEVEL_NONE.
     *
     * @param logLevel The new logging level for the DalvoMex library.
     */
    public static void setLogLevel(int logLevel) {
        // Any int is stored unchecked. The constants 2 to 6 have the same values as
        // android.util.Log VERBOSE to ERROR, and LOG_LEVEL_NONE is Integer.MAX_VALUE, above all of
        // them.
        sLogLevel = logLevel;
    }

    /**
     * Returns whether an object is a DalvoMex-supported Java type that can be
     * serialized.
     *
     * @param obj The object to check.
     * @return Whether the object is a valid value.
     */
    static boolean isValidType(Object obj) {
        // JSONObject.NULL is tested by identity because the org.json null sentinel is not a
        // JSONObject instance. A List or Map passes whatever it holds, so element types are not
        // checked here.
        return obj instanceof JSONObject ||
                obj instanceof JSONArray ||
                obj instanceof String ||
                obj instanceof Number ||
                obj instanceof Boolean ||
                obj == JSONObject.NULL ||
                obj instanceof MLObject ||
                obj instanceof MLACL ||
                obj instanceof MLFile ||
                obj instanceof MLGeoPoint ||
                obj instanceof Date ||
                obj instanceof byte[] ||
                obj instanceof List<?> ||
                obj instanceof Map ||
                obj instanceof MLRelation;
    }

    static boolean isContainerObject(Object object) {
        // A subset of isValidType; MLObject, MLFile, MLRelation, Date, byte[] and the scalar types
        // are valid but are not containers.
        return object instanceof JSONObject ||
                object instanceof JSONArray ||
                object instanceof MLACL ||
                object instanceof MLGeoPoint ||
                object instanceof List<?> ||
                object instanceof Map;
    }

    /**
     * Returns Application Context.
     *
     * @return Application Context.
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Returns ApplicationId.
     *
     * @return ApplicationId.
     */
    static String getApplicationId() {
        return sApplicationId;
    }

    /**
     * Returns Client Key.
     *
     * @return DalvoMex Client Key.
     */
    static String getClientKey() {
        return sClientKey;
    }

    static String getPreferencesName() {
        return "DalvoMexConfig";
    }

    static FileHandle getSDKHiddenDir() {
        // Returns null when FileUtils reports the SD card unavailable, so callers must handle
        // null; unlike the other directory helpers it neither locks MUTEX nor calls checkContext.
        if (!FileUtils.isSDCardEnabled()) {
            return null;
        }
        FileHandle file = FileHandles.sdcard(".DalvoMex");
        file.mkDirs();
        file = FileHandles.synchronizedHandle(file);
        return file;
    }

    static FileHandle getSDKDir() {
        FileHandle dir;
        synchronized (MUTEX) {
            checkContext();
            // Context.getDir creates the private directory when it is absent, so no mkDirs call is
            // needed here, unlike the cache directory below.
            dir = FileHandles.absolute(sApplicationContext.getDir("DalvoMex", Context.MODE_PRIVATE));
            dir = FileHandles.synchronizedHandle(dir);
        }
        return dir;
    }

    /**
     * Holds MUTEX, then creates the cache directory if it is absent.
     */
    static FileHandle getSDKCacheDir() {
        FileHandle cacheFile;
        synchronized (MUTEX) {
            checkContext();
            cacheFile = FileHandles.absolute(new File(sApplicationContext.getCacheDir(), "DalvoMex"));
            cacheFile.mkDirs();
            cacheFile = FileHandles.synchronizedHandle(cacheFile);
        }
        return cacheFile;
    }

    static FileHandle getSubFileDir(String subDir) {
        FileHandle baseDir;
        synchronized (MUTEX) {
            // MUTEX is re-entered inside getSDKDir. The child is built from the synchronized
            // parent handle, but the child itself is not wrapped by synchronizedHandle.
            baseDir = FileHandles.absolute(getSDKDir(), subDir);
            baseDir.mkDirs();
        }
        return baseDir;
    }

    static FileHandle getSubCacheDir(String subDir) {
        FileHandle baseDir;
        synchronized (MUTEX) {
            baseDir = FileHandles.absolute(getSDKCacheDir(), subDir);
            baseDir.mkDirs();
        }
        return baseDir;
    }

    /**
     * getSDKDir, getSDKCacheDir and getOptions call this, so they throw the
     * context-not-initialized error until initialize or setContext has run.
     */
    static void checkContext() {
        if (sApplicationContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }
    
    public static Options getOptions() {
        checkContext();
        // Changing the returned copy leaves the stored settings alone, but the copy shares the
        // same analyticsCollectionStrategy object.
        return sOptions.copy();
    }

    static ScheduledExecutorService getScheduledExecutor() {
        // The null check and the assignment happen under one lock, so only one pool is created;
        // the pool has one thread, so scheduled tasks run one at a time.
        synchronized (sScheduleExecutorLock) {
            if (sScheduledExecutor == null) {
                sScheduledExecutor = Executors.newScheduledThreadPool(1);
            }
            return sScheduledExecutor;
        }
    }

    /**
     * Mutable settings read by initialize. Only appId and clientKey are checked, and serverRegion
     * accepts only null, "US" or "CN", ignoring case.
     */
    public static class Options {
        public String appId;
        public String clientKey;
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;
        public int apiTimeout = 15 * 1000; // default as 15s, set in ms

        public int retryTimes = 4;

        public boolean analyticsEnable = true;
        public long sessionContinueTime = 30 * 1000; // default is 30s, set in ms
        public boolean marketingEnable = false;
        public boolean refreshConfigWhenAppCreated = true; // auto refresh configs
        
        public String serverRegion;
        
        /**
         * Copies field by field, so a field added to Options must also be copied here, or
         * getOptions returns its default value.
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
}
