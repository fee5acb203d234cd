/*
 * Holds the SDK-wide static state: application id, client key, application context, options,
 * server URLs, log level and the shared services. Every initialize overload ends in
 * initialize(Context, Options). That method fills missing credentials from manifest meta-data,
 * stores the state and sets the region URLs. It then starts the worker thread, registers decoders
 * and analytics, and checks the cached application id, which may wipe local data. Only after that
 * does it pick the push route and optionally start analytics, the config refresh and marketing.
 * The directory helpers need the context stored first (checkContext) and serialize on MUTEX.
 */
package com.dalvomex;

import android.app.Application;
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
 * The Entry function of the DalvoMex SDK. This class contains static functions to handle global configuration for the
 * SDK.
 */
public class DalvoMex {

	private DalvoMex() {
	}

    interface Constants{
    	/**
         * The api version
         */
        public static final String VERSION = "2.0";

        /**
         * Server adress
         */
        public static final String US_FILE_SERVER_URL = "https://cs.leap.as";
        public static final String CN_FILE_SERVER_URL = "https://cs.dalvomex.cn";
        public static final String US_SERVER_URL = "https://api.leap.as";
        public static final String CN_SERVER_URL = "https://api.dalvomex.cn";
        /**
         * Default time out:2.5 min
         */
        public static final int DEFAULT_TIME_OUT = 150000;
        public static final int DEFAULT_RETRY_TIMES = 4;
        public static final int MAX_ANALYTICS_CACHE_FILES = 500;
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        public static final int MAX_ANALYTICS_CACHE_BYTES = 5 * 1024 * 1024;

        public static final int MAX_LIMIT = 1000;
        public static final int ES_MAX_LIMIT = 200;
        public static final int MAX_BATCH_COUNT = 50;
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        public static final int MAX_MLFILE_BYTES = 100 * 1024 * 1024;
        /**
         * Max query cache size
         */
        public static final int MAX_QUERY_CACHE_BYTES = 2 * 1024 * 1024;
        

        /**
         * Max query cache count
         */
        public static final int MAX_QUERY_CACHE_FILES = 1000;
        
        /**
         * 30 * 1000 ms, which is 30 seconds.
         */
        public static final int DEFAULT_SESSION_CONTINUE_TIME = 30 * 1000;
    }
    /**
     * Values 2 to 6 match the android.util.Log priorities VERBOSE, DEBUG, INFO, WARN and ERROR.
     */
    public static final int LOG_LEVEL_VERBOSE = 2;
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARNING = 5;
    public static final int LOG_LEVEL_ERROR = 6;
    /**
     * Integer.MAX_VALUE is above every other level, and it is the default for sLogLevel.
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;
    public static final String REGION_US = "US";
    public static final String REGION_CN = "CN";
    /**
     * These three URLs stay null until setServerRegion runs, which initialize always does.
     */
    static String restApiUrl;
    static String fileApiUrl;
    static String analyticsApiUrl;
    static String SDK_VERSION = "0.8.0";
    public static final String LIBRARY_NAME = "DalvoMex";
    public static final String SHORT_LIBRARY_NAME = "ML";
    private static final String LEAPCLOUD_APPLICATION_ID = "com.dalvomex.APPLICATION_ID";
    private static final String LEAPCLOUD_CLIENT_KEY = "com.dalvomex.CLIENT_KEY";
    private static final Object sScheduleExecutorLock = new Object();
    private static int sLogLevel = LOG_LEVEL_NONE;
    private static String sApplicationId;
    private static String sClientKey;
    private static Context sApplicationContext;
    private static ScheduledExecutorService sScheduledExecutor;
    /**
     * An insertion-ordered, synchronized set. getSenderIds returns this same instance, so callers
     * share it rather than get a copy.
     */
    private static Set<String> sSenderIds = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Serializes the application-id check and every directory lookup. The monitor is re-entrant,
     * so getSubFileDir can call getSDKDir while already holding it.
     */
    private static final Object MUTEX = new Object();
    static Options sOptions;
    static CloudDataService cloudDataService = new CloudDataService();
    static AnalyticsService analyticsService = new AnalyticsService();
    /**
     * Started and prepared in initialize. Upload progress callbacks are posted to it.
     */
    static WorkerThread workerThread = new WorkerThread("MLRestWorker");
    /**
     * These default to US until setServerRegion picks a region.
     */
    static String serverUrl = Constants.US_SERVER_URL;
    static String fileServerUrl = Constants.US_FILE_SERVER_URL;

    static void setContext(Context context) {
        // The application context is stored instead of the given context, so an Activity passed in
        // here is not kept.
        sApplicationContext = context.getApplicationContext();
    }

    public static void setServerRegion(String region) {
        // The API URLs still derived from the old region follow the new one; those set otherwise
        // (TestUtils) stay.
        String oldRestApiUrl = serverUrl + "/" + Constants.VERSION;
        String oldFileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        // A null region or "us" in any case selects US. An unknown region throws before any field
        // changes, so all URLs stay as they were.
        if (null == region || REGION_US.equalsIgnoreCase(region)) {
            serverUrl = Constants.US_SERVER_URL;
            fileServerUrl = Constants.US_FILE_SERVER_URL;
        } else if (REGION_CN.equalsIgnoreCase(region)) {
            serverUrl = Constants.CN_SERVER_URL;
            fileServerUrl = Constants.CN_FILE_SERVER_URL;
        } else {
            throw new IllegalArgumentException("Specified region is not available.");
        }
        if (null == restApiUrl || restApiUrl.equals(oldRestApiUrl)) {
            restApiUrl = serverUrl + "/" + Constants.VERSION;
        }
        if (null == fileApiUrl || fileApiUrl.equals(oldFileApiUrl)) {
            fileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        }
        if (null == analyticsApiUrl || analyticsApiUrl.equals(oldRestApiUrl + "/ana/at")) {
            analyticsApiUrl = serverUrl + "/" + Constants.VERSION + "/ana/at";
        }
    }

    public static void setServerCN() {
        setServerRegion(REGION_CN);
    }

    public static void setServerUS() {
        setServerRegion(REGION_US);
    }

    /**
     * Initialize DalvoMex:<br>
     * 1.Set up AndroidManifest.xml,add appId and clientkey;<br>
     * 2.Initialize objects;<br>
     * 3.Initialize messages;<br>
     * 4.Initialize analytics;<br>
     * 5.Refresh CloudConfig;<br>
     * 
     * @param context
     *            the application's context.
     */
    public static void initialize(Context context) {
        // Meta-data is read from the application context. Missing meta-data, a missing application
        // id or a missing client key each throw before any state is stored.
        Bundle appInfo = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
        if (appInfo == null) {
            throw new RuntimeException("Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }
        String appId = appInfo.getString(LEAPCLOUD_APPLICATION_ID);
        String clientKey = appInfo.getString(LEAPCLOUD_CLIENT_KEY);
        if (null == appId) {
            throw MLExceptionHandler.appIdNotSetUp();
        }
        if (null == clientKey) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }
        initialize(context, appId, clientKey);
    }

    public static void initialize(Context context, Options options) {
        Validator.assertNotNull(context, "Context", false);
        // The manifest is consulted only when a credential is missing, and then both fields are
        // overwritten from it. An appId that was supplied with a null clientKey is therefore
        // replaced by the manifest value.
        if (options.appId == null || options.clientKey == null) {
            Bundle appInfo = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (null != appInfo) {
                options.appId = appInfo.getString(LEAPCLOUD_APPLICATION_ID);
                options.clientKey = appInfo.getString(LEAPCLOUD_CLIENT_KEY);
            }
        }
        Validator.assertNotNull(options.appId, "ApplicationId", false);
        Validator.assertNotNull(options.clientKey, "ClientKey", false);
        // The caller's Options object is kept by reference, so later edits to it reach the SDK.
        // getOptions hands out copies instead.
        sOptions = options;
        sApplicationId = options.appId;
        sClientKey = options.clientKey;
        sApplicationContext = context.getApplicationContext();
        // A null serverRegion selects US.
        setServerRegion(options.serverRegion);
        workerThread.start();
        workerThread.prepare();
        MLClient.initialize();
        MLObject.registerLCSubclasses();
        MLFieldOperations.registerDefaultDecoders();
        // When no strategy is given, collect-at-once is used, and that choice is also written back
        // into the caller's options.
        if (options.analyticsCollectionStrategy == null) {
            options.analyticsCollectionStrategy = new CollectAtOnceStrategy();
        }
        analyticsService.setStrategy(options.analyticsCollectionStrategy);
        analyticsService.registerDefaultEvent();
        // Needs sApplicationId and the context stored above. It may wipe the SDK directories and
        // preferences, and it runs before the push server is selected (which saves the
        // installation) and before analytics and the config refresh start.
        checkCacheApplicationId();
        PushRoute.selectPushServer(context);
        if (options.analyticsEnable) {
            analyticsService.execute();
        }
        // The stored application context is cast to Application. A context whose application
        // context is not an Application throws ClassCastException here.
        MLAnalytics.autoAnalytics((Application) sApplicationContext);
        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }
        if (options.marketingEnable) {
            MLMarketing.initialize(context);
        }
    }

    /**
     * Initialize ML by application ID and clientKey
     * 
     * @param context
     *            the application's context.
     * @param applicationId
     *            The application ID for your DalvoMex application
     * @param clientKey
     *            The client key for your DalvoMex application
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        // Other settings keep their defaults. A null id or key is then filled from the manifest by
        // the Options overload.
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        initialize(context, options);
    }

    /**
     * Initialize ML by application ID and clientKey
     * 
     * @param context
     *            the application's context.
     * @param applicationId
     *            The application ID for your DalvoMex application
     * @param clientKey
     *            The client key for your DalvoMex application
     * @param region
     *            The server region, such US and CN.
     */
    public static void initialize(Context context, String applicationId, String clientKey, String region) {
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        options.serverRegion = region;
        initialize(context, options);
    }

    /**
     * Public, mutable settings with defaults: 150000 ms timeout, 4 retries, analytics on,
     * marketing off, config refresh on, and 30000 ms session continuation.
     */
    public static class Options {
        public String appId;
        public String clientKey;
        public int apiTimeout = Constants.DEFAULT_TIME_OUT;
        public int retryTimes = Constants.DEFAULT_RETRY_TIMES;
        public boolean analyticsEnable = true;
        public long sessionContinueTime = Constants.DEFAULT_SESSION_CONTINUE_TIME;
        public boolean marketingEnable = false;
        public boolean refreshConfigWhenAppCreated = true;
        public AnalyticsCollectionStrategy analyticsCollectionStrategy;
        public String serverRegion;
        /**
         * Read by MLAnalytics: 1 = sessions and pages tracked automatically, 2 = sessions only,
         * 3 = manual tracking (onResume/onPause), the default.
         */
        public int autoTrackStrategy = 3;
        	
        /**
         * Copies all eleven fields. The strategy reference is shared, not cloned.
         */
        private Options copy(){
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

    private static void trackNewUser() {
        MLAnalytics.trackFirstBoot();
    }

    /**
     * Compares the application id stored in the SDK directory with the current one. Example: on a
     * first run there is no file, so only first boot is tracked. The same id on a later run does
     * nothing. A different id wipes local data and tracks first boot again.
     */
    private static void checkCacheApplicationId() {
        synchronized (MUTEX) {
            FileHandle applicationIDHandle = getApplicationIdHandle();
            if (applicationIDHandle.exist()) {
                String localApplicationId = applicationIDHandle.tryReadString();
                // If the stored id cannot be read, the value is treated as a different id, and
                // local data is wiped.
                boolean equal = sApplicationId.equals(localApplicationId);
                if (!equal) {
                    deleteLocalData();
                    trackNewUser();
                }
            } else {
                trackNewUser();
            }
            // This runs on every path because deleteLocalData also removes this file along with
            // the rest of the SDK directory.
            applicationIDHandle.tryWriteString(sApplicationId);
        }
    }

    /**
     * The file "applicationId" inside the private SDK directory.
     */
    static FileHandle getApplicationIdHandle() {
        FileHandle handle = getSDKDir();
        return FileHandles.absolute(handle, "applicationId");
    }

    /**
     * Empties the SDK and cache directories but keeps the directories themselves. It then clears
     * the installation id and the "DalvoMexConfig" preferences.
     */
    static void deleteLocalData() {
        getSDKDir().deleteChildren();
        getSDKCacheDir().deleteChildren();
        MLInstallation.deleteInvalidInstallationId();
        PreferencesUtils.clear(sApplicationContext, getPreferencesName());
    }

    static Set<String> getSenderIds() {
        return sSenderIds;
    }

    // refresh cloudconfig.
    private static void refreshCloudConfig() {
        // When the app version differs from the installation's, the cached cloud config is dropped
        // from disk and memory before the background fetch.
        if (isUpdate(sApplicationContext)) {
            MLCloudConfig.clearDisk();
            MLCloudConfig.clearInMemory();
        }
        MLCloudConfigManager.getInBackground();
    }

    /**
     * Returns false for a transient installation or an empty manifest version. Example: manifest
     * "1.2" and installation "1.1" give true, while "1.2" and "1.2" give false.
     */
    private static boolean isUpdate(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }
        String appVersion = ManifestInfo.getAppVersion(context);
        String localAppVersion = installation.getAppVersion();
        return !TextUtils.isEmpty(appVersion) && !appVersion.equals(localAppVersion);
    }

    /**
     * Get the current log level
     * 
     * @return the current log level.
     */
    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * Set log level for output to logcat
     * 
     * @param logLevel
     *            the log level to set for output to logcat.
     * 
     */
    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    /**
     * Accepted field value types. JSONObject.NULL is matched by identity rather than by
     * instanceof.
     */
    static boolean isValidType(Object value) {
        return value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL
                || value instanceof MLObject || value instanceof MLFile || value instanceof MLGeoPoint
                || value instanceof Date || value instanceof byte[] || value instanceof List
                || value instanceof Map || value instanceof MLRelation;
    }

    /**
     * MLGeoPoint counts as a container here, next to the JSON, List and Map types.
     */
    static boolean isContainerObject(Object object) {
        return object instanceof JSONObject || object instanceof JSONArray || object instanceof MLGeoPoint
                || object instanceof List || object instanceof Map;
    }

    /**
     * Get the application's context.
     * 
     * @return the application's context
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Get the application id.
     * 
     * @return the application's id
     */
    static String getApplicationId() {
        return sApplicationId;
    }

    /**
     * Get the client key.
     * 
     * @return the client key.
     */
    static String getClientKey() {
        return sClientKey;
    }

    /**
     * These same preferences are cleared by deleteLocalData.
     */
    static String getPreferencesName() {
        return "DalvoMexConfig";
    }

    /**
     * Returns null when the SD card is unavailable. Unlike the other directory helpers, it neither
     * holds MUTEX nor checks the context.
     */
    static FileHandle getSDKHiddenDir() {
        if (!FileUtils.isSDCardEnabled()) return null;
        FileHandle root = FileHandles.sdcard(".DalvoMex");
        root.mkDirs();
        root = FileHandles.synchronizedHandle(root);
        return root;
    }

    static FileHandle getSDKDir() {
        synchronized (MUTEX) {
            checkContext();
            // Context.getDir creates the private directory if it does not exist yet, so no
            // explicit mkDirs is needed.
            FileHandle root = FileHandles.absolute(sApplicationContext.getDir("DalvoMex", Context.MODE_PRIVATE));
            root = FileHandles.synchronizedHandle(root);
            return root;
        }
    }

    /**
     * Holds MUTEX. Unlike getSDKDir, it creates the directory
     * explicitly.
     */
    static FileHandle getSDKCacheDir() {
        synchronized (MUTEX) {
            checkContext();
            FileHandle cache = FileHandles.absolute(new File(sApplicationContext.getCacheDir(), "DalvoMex"));
            cache.mkDirs();
            cache = FileHandles.synchronizedHandle(cache);
            return cache;
        }
    }

    /**
     * Creates the named subdirectory under the SDK directory. The handle returned is not wrapped
     * in synchronizedHandle, unlike its parent.
     */
    static FileHandle getSubFileDir(String name) {
        synchronized (MUTEX) {
            FileHandle dir = FileHandles.absolute(getSDKDir(), name);
            dir.mkDirs();
            return dir;
        }
    }

    /**
     * The same as getSubFileDir, but under the cache directory.
     */
    static FileHandle getSubCacheDir(String name) {
        synchronized (MUTEX) {
            FileHandle dir = FileHandles.absolute(getSDKCacheDir(), name);
            dir.mkDirs();
            return dir;
        }
    }

    /**
     * Every directory helper except getSDKHiddenDir calls this first. It throws until initialize
     * or setContext has stored a context.
     */
    static void checkContext() {
        if (sApplicationContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }
    
    /**
     * Get the all configured options for the DalvoMex SDK.
     */
    public static Options getOptions(){
    	checkContext();
    	// A copy is returned, so callers cannot change the stored options through it.
    	return sOptions.copy();
    }

    /**
     * Created lazily as a single-thread scheduled pool. Because creation happens under its own
     * lock, concurrent callers get the same instance.
     */
    static ScheduledExecutorService getScheduledExecutor() {
        synchronized (sScheduleExecutorLock) {
            if (DalvoMex.sScheduledExecutor == null) {
                DalvoMex.sScheduledExecutor = Executors.newScheduledThreadPool(1);
            }
            return DalvoMex.sScheduledExecutor;
        }
    }
}
