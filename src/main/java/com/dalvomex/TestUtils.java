/*
 * Test helpers that change process-wide SDK state. The environment switchers write the REST,
 * analytics and file URLs into static DalvoMex fields, and those values hold for every later
 * request until they are overwritten. The other helpers toggle MLLog.DEBUG, set SDK_VERSION, clear
 * the current user or installation from memory, build a local cache and forward to the MLMarketing
 * test hooks.
 */
package com.dalvomex;

import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.FileHandles;

import java.io.File;

public final class TestUtils {

  public static final String BUILD_VERSION = "15102101";

  private TestUtils() {
  }

  /**
   * Each environment method sets all three servers together, so REST, analytics and file requests
   * point at the same environment.
   */
  public static void useDevEnv() {
    useRestServer("http://apidev.region-a.example/2.0");
    useAnalyticsServer("http://apidev.region-a.example/2.0/analytics/at");
    useFileServer("http://csdev.region-a.example/2.0");
  }

  public static void useUatEnv() {
    useRestServer("http://apiuat.region-a.example/2.0");
    useAnalyticsServer("http://apiuat.region-a.example/2.0/analytics/at");
    useFileServer("http://csuat.region-a.example/2.0");
  }

  public static void useCnUatEnv() {
    useRestServer("http://apiuat.region-b.example/2.0");
    useAnalyticsServer("http://apiuat.region-b.example/2.0/analytics/at");
    useFileServer("http://csuat.region-b.example/2.0");
  }

  public static void useCnDEVEnv() {
    useRestServer("http://apidev.region-b.example/2.0");
    useAnalyticsServer("http://apidev.region-b.example/2.0/analytics/at");
    useFileServer("http://csdev.region-b.example/2.0");
  }

  public static void useHttp() {
    useRestServer(DalvoMex.restApiUrl.replaceFirst("https", "http"));
    useAnalyticsServer(DalvoMex.analyticsApiUrl.replaceFirst("https", "http"));
    useFileServer(DalvoMex.fileApiUrl.replaceFirst("https", "http"));
  }

  /**
   * These setters write the static URL fields in DalvoMex directly, so the change affects every
   * later request in the process.
   */
  public static void useRestServer(String serverUrl) {
    DalvoMex.restApiUrl = serverUrl;
  }

  public static void useAnalyticsServer(String analyticsUrl) {
    DalvoMex.analyticsApiUrl = analyticsUrl;
  }

  public static void useFileServer(String fileServerUrl) {
    DalvoMex.fileApiUrl = fileServerUrl;
  }

  public static void debug() {
    MLLog.DEBUG = true;
  }

  public static void clearCurrentUserFromMemory() {
    MLUser.clearCurrentUserFromMemory();
  }

  public static void clearCurrentInstallationFromMemory() {
    MLInstallation.resetCurrent();
  }

  public static File getMLCacheDir(String key) {
    return DalvoMex.getSubCacheDir(key).getFile();
  }

  /**
   * The directory is created first because the cache is handed that absolute path. 2 * 1024 * 1024
   * evaluates to 2,097,152, and 5 is passed as the third argument.
   */
  public static MLLocalCache getTestCacheStore(File fileCacheDir) {
    if (!fileCacheDir.exists()) {
      fileCacheDir.mkdirs();
    }
    return new MLLocalCache(FileHandles.absolute(fileCacheDir), 2 * 1024 * 1024, 5);
  }

  /**
   * Resets the in-memory current installation and also the data cleared by DalvoMex.deleteLocalData.
   */
  public static void clearAllLocalData() {
    // Clears the in-memory installation before DalvoMex.deleteLocalData.
    clearCurrentInstallationFromMemory();
    DalvoMex.deleteLocalData();
  }

  public static void setSDKVersion(String version) {
    DalvoMex.SDK_VERSION = version;
  }

  public static boolean isDebug() {
    return MLLog.DEBUG;
  }

  private static boolean testMode = false;

  public static boolean isTest() {
    return testMode;
  }

  public static void displayMarketingMessage(MarketingMessage message) {
    MLMarketing.displayMessageForTest(message);
  }

  public static void clearMarketingHistory() {
    MLMarketing.clearForTest();
  }

  public static String getTestCampaignId() {
    return MLMarketing.getTargetCampaignIdForTest();
  }
  
  /**
   * Appends the current thread's name to the message and logs it under the tag "ML[TestUtils]".
   * This shows which thread a callback or task ran on.
   */
  public static void printThreadName(String msg){
    MLLog.d("ML[TestUtils]", msg + " " + Thread.currentThread().getName());
  }
}
