/*
 * Shows in-app marketing campaigns in answer to events and records their clicks and impressions.
 * Messages arrive on the handler's looper. An EVENT message picks one matching campaign, builds a
 * MarketingMessage from its target creative and passes it to a single-thread executor. That
 * executor downloads the campaign's zip into a cache folder, unpacks it into a per-campaign HTML
 * folder and then posts a dialog fragment back to the looper. A dialog can only appear after
 * setFragmentManager has been called, and at most one dialog with the shared tag is shown at a
 * time.
 */
package com.dalvomex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.Creative;
import com.dalvomex.internal.marketing.EventEntity;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class MarketingHandler extends Handler {
    private static final String TAG = "ML[MarketingHandler]";
    private static final String FIELD_CAMPAIGN_ID = "campaignId";
    private static final String FIELD_APP_VERSION = "appVersion";
    private static final String FIELD_OS_VERSION = "osVersion";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_APP_USER_ID = "appUserId";
    private static final String FIELD_CREATIVE = "creative";
    private static final String FIELD_CAMPAIGN_TYPE = "campaignType";
    private static final String FIELD_EVENT_TYPE = "eventType";
    static final String EVENT_NAME_SESSION_START = "Session Start";
    private static final String TAG_DIALOG = "las_marketing_dialog";
    private static final String ZIP_DIR_NAME = "marketing_zip";
    private static final String HTML_DIR_NAME = "marketing_html";
    /**
     * Values for downloadStragegy: with 200 a campaign's zip is fetched at most once per URL in
     * this handler's lifetime and is reused if already on disk; with any other value it is fetched
     * on every display.
     */
    static final int DOWNLOAD_EVERYTIME_STRATEGY = 100;
    static final int DOWNLOAD_WHEN_APP_OPEN_STRATEGY = 200;
    /**
     * Of these what codes, only EVENT (1001), EVENT_TYPE_CLICK (0) and EVENT_TYPE_IMPRESSION (2)
     * have a case in handleMessage; any other code is ignored there.
     */
    static final int APP_OPEN = 1000;
    static final int EVENT = 1001;
    static final int EVENT_TYPE_CLICK = 0;
    static final int EVENT_TYPE_IMPRESSION = 2;
    static final int EVENT_TYPE_SEND = 3;

    static final int EVENT_TYPE_UNDEFINED = 100;
    /**
     * Used for both timeouts of the zip download; HttpURLConnection takes milliseconds, so 150000
     * is 150 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 150000;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;

    private FragmentManager fragmentManager;
    private FileHandle zipDir;
    private FileHandle htmlDir;
    /**
     * Object id of the last campaign chosen by findMatchedCampaign; it is set before the content
     * is downloaded, so it names that campaign even when nothing ends up shown.
     */
    private String targetCampaignId;
    /**
     * One thread, so downloads, unzipping and every access to downloadSeen happen one at a time in
     * the order they were submitted.
     */
    private ExecutorService service = Executors.newFixedThreadPool(1);
    private int downloadStragegy = DOWNLOAD_WHEN_APP_OPEN_STRATEGY;
    /**
     * Used as a set of URLs already downloaded; key and value are both the URL.
     */
    private Map<String, String> downloadSeen;

    public MarketingHandler(Looper looper) {
        super(looper);
        // Both folders come from the SDK cache, and inside them each campaign gets an entry named
        // by its campaignId.
        zipDir = DalvoMex.getSubCacheDir(ZIP_DIR_NAME);
        htmlDir = DalvoMex.getSubCacheDir(HTML_DIR_NAME);
        downloadSeen = new HashMap<>();
    }

    /**
     * Unpacks the zip at file into builderFile. It returns false when the zip is missing, when
     * reading or writing fails, or when closing the stream fails, and true otherwise. Directory
     * entries become folders, and file entries are written relative to builderFile, which is
     * created first. An entry whose name resolves outside builderFile, such as "../x.html", is
     * skipped while the rest still unpacks.
     */
    public static boolean decompressFile(FileHandle file, FileHandle builderFile) {

        if (!file.exist()) {
            return false;
        }
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(file.getInputStream());
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    FileHandle dirs = FileHandles.absolute(builderFile, ze.getName());
                    dirs.mkDirs();
                } else {
                    File obj = new File(builderFile.getFile().getAbsolutePath());
                    obj.mkdirs();
                    File target = new File(obj, ze.getName());
                    // skip entries that would be written outside the target directory
                    if (!target.getCanonicalPath().startsWith(obj.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    FileHandle fileHandle = FileHandles.absolute(target);
                    FileUtils.copyTo(zis, fileHandle.getOutputStream());
                    zis.closeEntry();
                }
            }

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                    zis = null;
                } catch (IOException e) {
                    // This return inside finally overrides the true below, so a failed close
                    // reports the whole unpack as failed even when every entry was written.
                    return false;
                }
            }
        }

        return true;
    }

    void queueMessage(Message message) {
        sendMessage(message);
    }

    public void handleMessage(Message msg) {
        MLLog.i(TAG, "Handle message " + msg.what + " - " + msg.obj);
        // With no campaigns loaded every message is dropped, clicks and impressions included.
        List<Campaign> list = MLMarketing.getCampaignList();
        if (list == null || list.isEmpty()) {
            return;
        }

        switch (msg.what) {
            case EVENT:
                findMatchedCampaign(list, (String) msg.obj);
                break;

            case EVENT_TYPE_CLICK:
            case EVENT_TYPE_IMPRESSION:
                MarketingMessage message = (MarketingMessage) msg.obj;
                Campaign campaign = message.getFromCampaign();
                // The what code becomes the "eventType" string: "0" for a click and "2" for an
                // impression.
                log(campaign, msg.what + "");
                break;
        }
    }

    /**
     * Picks the campaign to show for eventName. Every valid campaign matching the event is a
     * candidate. If one of them is the campaign stored for this event last time, it is chosen
     * outright; otherwise one candidate is picked uniformly at random, so with three candidates
     * each has a one-in-three chance. The choice is saved back as the event's campaign, which
     * makes it stick for later occurrences of the same event.
     */
    private void findMatchedCampaign(List<Campaign> campaigns, String eventName) {
        Campaign matchedCampaign = null;
        String previousMatchedCampaignId = null;
        EventEntity eventEntity = MLMarketing.findEvent(eventName);

        if (null != eventEntity) {
            previousMatchedCampaignId = eventEntity.getCampaignId();
        }

        MLLog.i(TAG, "PreviousMatchedCampaignId is " + previousMatchedCampaignId);


        List<Campaign> illegalCampaigns = new ArrayList<>();
        for (Campaign c : campaigns) {
            if (c.isValid() && c.matchesEvent(eventName)) {
                illegalCampaigns.add(c);
                // the campaign matched last time for this event wins
                if (null != previousMatchedCampaignId && previousMatchedCampaignId.equals(c.getObjectId())) {
                    illegalCampaigns.clear();
                    illegalCampaigns.add(c);
                    break;
                }
            }
        }

        // No candidate means no message, and the stored event entity is left unchanged.
        if (illegalCampaigns.isEmpty()) return;
        Random random = new Random();
        int index = random.nextInt(illegalCampaigns.size());
        matchedCampaign = illegalCampaigns.get(index);

        if (matchedCampaign == null) return;
        if (null == eventEntity) {
            eventEntity = new EventEntity();
        }
        eventEntity.setCampaignId(matchedCampaign.getObjectId());
        eventEntity.setEventId(eventName);

        MLMarketing.updateEvent(eventEntity);

        targetCampaignId = matchedCampaign.getObjectId();

        final MarketingMessage message = createMarketingMessage(matchedCampaign, matchedCampaign.getTargetCreative());
        showMarketingMessageIfAvailable(message);
    }

    /**
     * Runs on the single-thread executor and stops silently at the first step that fails:
     * download, unpack, then display. For campaign "c1" the page shown is the html folder's
     * "c1/index.html".
     */
    void showMarketingMessageIfAvailable(final MarketingMessage marketingMessage) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = downloadMessageIfNeeded(marketingMessage);
                if (!result) return;
                FileHandle zipFile = getTargetZipFile(marketingMessage);
                FileHandle htmlDir = getTargetHtmlDir(marketingMessage);
                result = decompressFile(zipFile, htmlDir);
                if (!result) return;
                marketingMessage.setHtmlPath(htmlDir.getFile().getAbsolutePath() + "/index.html");
                displayCampaign(marketingMessage);
            }
        });
    }

    /**
     * Takes the tablet or phone URL and size from the creative according to the device type; the
     * position comes from the creative in both cases.
     */
    private MarketingMessage createMarketingMessage(Campaign campaign, Creative creative) {
        MarketingMessage message = new MarketingMessage();
        message.setFromCampaign(campaign);
        message.setCampaignId(campaign.getObjectId());
        message.setLocation(creative.getPosition());
        boolean isTablet = DeviceInfo.isTabletDevice(DalvoMex.getApplicationContext());
        if (isTablet) {
            message.setUrl(creative.getTabletUrl());
            message.setWidth(creative.getTabletWidth());
            message.setHeight(creative.getTabletHeight());
        } else {
            message.setUrl(creative.getPhoneUrl());
            message.setWidth(creative.getPhoneWidth());
            message.setHeight(creative.getPhoneHeight());
        }
        return message;
    }

    /**
     * Called from the executor thread: the check for an existing dialog runs there, while the
     * fragment transaction is posted to this handler's looper.
     */
    private void displayCampaign(final MarketingMessage marketingMessage) {
        if (fragmentManager == null) return;
        final Fragment fragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (fragment != null) return;
        post(new Runnable() {
            @Override
            public void run() {
                MarketingDialogFragment messageFragment = MarketingDialogFragment.newInstance(marketingMessage);
                messageFragment.show(fragmentManager, TAG_DIALOG);
                // Runs the show transaction right away so the dialog can be found by TAG_DIALOG at
                // once, which the check above and dismissCurrentInAppMessage depend on.
                fragmentManager.executePendingTransactions();
            }
        });
    }


    /**
     * Builds one analytics record holding identity, app, device, campaign and event-type fields,
     * stores it through MarketingEvent and then asks the analytics service to run. A JSONException
     * on any put is turned into the exception from MLExceptionHandler.encodeJsonError and thrown,
     * so nothing is saved in that case.
     */
    private void log(Campaign campaign, String eventType) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(FIELD_UUID, MLUtils.getUUID());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_UUID, e);
        }

        try {
            jsonObject.put(FIELD_CAMPAIGN_ID, campaign.getObjectId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CAMPAIGN_ID, e);
        }

        try {
            jsonObject.put(FIELD_APP_VERSION, ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()));
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_APP_VERSION, e);
        }

        try {
            jsonObject.put(FIELD_OS_VERSION, DeviceInfo.getOSVersion());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_OS_VERSION, e);
        }

        try {
            jsonObject.put(FIELD_TITLE, campaign.getTitle());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_TITLE, e);
        }

        try {
            jsonObject.put(FIELD_APP_USER_ID, MLInstallation.getCurrentInstallationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CAMPAIGN_ID, e);
        }
        try {
            jsonObject.put(FIELD_CREATIVE, campaign.getTargetCreativeId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CREATIVE, e);
        }

        try {
            jsonObject.put(FIELD_CAMPAIGN_TYPE, campaign.getType());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CREATIVE, e);
        }

        try {
            jsonObject.put(FIELD_EVENT_TYPE, eventType);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_EVENT_TYPE, e);
        }
        MarketingEvent.saveCampaign(jsonObject);
        DalvoMex.analyticsService.execute();
    }

    public void setFragmentManager(FragmentManager supportFragmentManager) {
        this.fragmentManager = supportFragmentManager;
    }

    /**
     * Does nothing when no fragment manager is set, or when the tagged fragment is missing or of
     * another type.
     */
    public void dismissCurrentInAppMessage() {
        if (null == fragmentManager) return;
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (fragment != null && fragment instanceof MarketingDialogFragment) {
            MarketingDialogFragment dialogFragment = (MarketingDialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    /**
     * Returns whether the campaign zip is ready to unpack. Under DOWNLOAD_WHEN_APP_OPEN_STRATEGY,
     * a URL seen before or an existing zip for the campaign counts as ready without a request.
     * Because the zip is named by campaignId, an existing file is reused even when the creative's
     * URL differs. A failed download removes the URL from downloadSeen, so the next display tries
     * again.
     */
    private boolean downloadMessageIfNeeded(MarketingMessage marketingMessage) {
        FileHandle targetZipHandle = getTargetZipFile(marketingMessage);

        if (downloadStragegy == DOWNLOAD_WHEN_APP_OPEN_STRATEGY) {
            if (downloadSeen.containsKey(marketingMessage.getUrl())) return true;
            if (targetZipHandle.exist()) return true;

            boolean result = downloadFile(marketingMessage.getUrl(), targetZipHandle);
            if (result) {
                downloadSeen.put(marketingMessage.getUrl(), marketingMessage.getUrl());
            } else {
                downloadSeen.remove(marketingMessage.getUrl());
            }
            return result;
        }

        return downloadFile(marketingMessage.getUrl(), targetZipHandle); //else download every time the app's opened
    }

    private boolean downloadFile(String url, FileHandle targetZipHandle) {

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();

            // Any status other than 200, other 2xx codes included, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                inputStream = connection.getErrorStream();
                int len = -1;
                byte[] buff = new byte[1024];
                StringBuilder builder = new StringBuilder();
                if (inputStream != null) {
                    while ((len = inputStream.read(buff)) > 0) {
                        builder.append(new String(buff, 0, len));
                    }
                }
                MLServerException ex = MLExceptionHandler.apiError(builder.toString());
                ex.setHttpStatusCode(connection.getResponseCode());
                MLLog.e(TAG, ex.getMessage());
                return false;
            }

            inputStream = connection.getInputStream();
            FileUtils.copyTo(inputStream, targetZipHandle.getOutputStream());
        } catch (IOException e) {
            MLLog.e(TAG, e.getMessage());
            targetZipHandle.getFile().delete();
            return false;
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException ignored) {
            }
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
        }
        return true;
    }

    private FileHandle getTargetHtmlDir(MarketingMessage message) {
        return FileHandles.absolute(htmlDir, message.getCampaignId());
    }

    /**
     * The zip file and the HTML folder share the campaignId as their name, under zipDir and
     * htmlDir respectively.
     */
    private FileHandle getTargetZipFile(MarketingMessage message) {
        return FileHandles.absolute(zipDir, message.getCampaignId());
    }

    String getTargetCampaignId() {
        return targetCampaignId;
    }
}
