/*
 * Handles in-app marketing on a Looper thread. An EVENT message picks one matching campaign, and
 * an EVENT_TYPE_CLICK or EVENT_TYPE_IMPRESSION message writes an analytics log record. The picked
 * campaign is saved for its event name and turned into a MarketingMessage for a single-thread
 * executor. That executor downloads the creative's zip if needed, unpacks it into a folder for
 * that campaign and creative, and posts a dialog fragment back to this handler's looper.
 * setFragmentManager must be called before anything can be shown.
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

import java.io.ByteArrayOutputStream;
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

    static final String EVENT_NAME_SESSION_START = "Session Start";

    /* analysis event uuid */
    private static final String FIELD_UUID = "uuid";

    private static final String FIELD_OS_VERSION = "osVersion";

    private static final String FIELD_APP_VERSION = "appVersion";

    private static final String FIELD_CAMPAIGN_ID = "campaignId";

    private static final String FIELD_TITLE = "title";

    /* installationId */
    private static final String FIELD_APP_USER_ID = "appUserId";

    private static final String FIELD_CREATIVE = "creative";

    private static final String FIELD_CAMPAIGN_TYPE = "campaignType";

    private static final String FIELD_EVENT_TYPE = "eventType";

    private static final String TAG_DIALOG = "ml_marketing_dialog";

    private static final String ZIP_DIR_NAME = "marketing_zip";

    private static final String HTML_DIR_NAME = "marketing_html";

    static final int DOWNLOAD_EVERYTIME_STRATEGY = 100;

    static final int DOWNLOAD_WHEN_APP_OPEN_STRATEGY = 200;

    static final int APP_OPEN = 1000;

    static final int EVENT = 1001;

    static final int EVENT_TYPE_CLICK = 0;

    static final int EVENT_TYPE_IMPRESSION = 2;

    static final int EVENT_TYPE_SEND = 3;

    static final int EVENT_TYPE_UNDEFINED = 100;

    /**
     * 150000 ms, used as both the connect timeout and the read timeout for zip downloads.
     */
    private static final int DEFAULT_TIMEOUT = 1000 * 150;

    private int connectTimeout = DEFAULT_TIMEOUT;

    private int readTimeout = DEFAULT_TIMEOUT;

    /**
     * Written on the handler thread in findMatchedCampaign. It holds the last campaign picked,
     * even if that campaign's message was never shown.
     */
    private String targetCampaignId;

    /**
     * One worker thread, so downloads and unpacking run one at a time in submission order and
     * never on the looper thread. downloadSeen is used only from this thread.
     */
    private ExecutorService service = Executors.newFixedThreadPool(1);

    private FileHandle zipDir;

    private FileHandle htmlDir;

    private int downloadStragegy = DOWNLOAD_WHEN_APP_OPEN_STRATEGY;

    /**
     * Maps a creative URL to itself; only the keys matter. They record the URLs downloaded
     * successfully since this handler was created.
     */
    private Map<String, String> downloadSeen;

    private FragmentManager fragmentManager;

    public MarketingHandler(Looper looper) {
        super(looper);
        zipDir = DalvoMex.getSubCacheDir(ZIP_DIR_NAME);
        htmlDir = DalvoMex.getSubCacheDir(HTML_DIR_NAME);
        downloadSeen = new HashMap<>();
    }

    /**
     * Returns false when the archive is missing or reading fails, and any entries written before
     * the failure stay on disk. Entries that resolve outside targetHtmlDir are skipped without
     * failing the whole archive.
     */
    public static boolean decompressFile(FileHandle zipHandle, FileHandle targetHtmlDir) {
        if (!zipHandle.exist()) {
            return false;
        }

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(zipHandle.getInputStream());
            ZipEntry entry = null;

            FileHandle handle = null;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Canonical paths resolve ".." and symbolic links, so an entry such as "../x/"
                    // lands outside the base and fails the prefix check.
                    String baseDirPath = new File(targetHtmlDir.getFile().getAbsolutePath()).getCanonicalPath();
                    String entryDirPath = new File(targetHtmlDir.getFile().getAbsolutePath(), entry.getName()).getCanonicalPath();
                    // skip entries that would be created outside the target directory
                    if (!entryDirPath.equals(baseDirPath) && !entryDirPath.startsWith(baseDirPath + File.separator)) {
                        continue;
                    }

                    handle = FileHandles.absolute(targetHtmlDir, entry.getName());
                    handle.mkDirs();
                } else {
                    File dir = new File(targetHtmlDir.getFile().getAbsolutePath());
                    dir.mkdirs();

                    File target = new File(dir, entry.getName());
                    // skip entries that would be written outside the target directory
                    if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    handle = FileHandles.absolute(target);
                    // ZipInputStream ends reads at the entry boundary, so copying until end of
                    // stream writes exactly this entry.
                    FileUtils.copyTo(zipInputStream, handle.getOutputStream());
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                    zipInputStream = null;
                } catch (IOException e) {
                    // A failure while closing turns the result into false even after every entry
                    // was written, because a return in finally replaces the normal return.
                    return false;
                }
            }
        }
        return true;
    }

    void queueMessage(Message message) {
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        MLLog.i(TAG, "Handle message " + msg.what + " - " + msg.obj);

        // Codes 0 and 2 are log events and 1001 picks a campaign. Any other value, including
        // APP_OPEN, falls to default and is ignored.
        switch (msg.what) {
            case EVENT_TYPE_CLICK:
            case EVENT_TYPE_IMPRESSION: {
                MarketingMessage marketingMessage = (MarketingMessage)msg.obj;

                Campaign campaign = marketingMessage.getFromCampaign();

                // The what code becomes the eventType string, so a click is logged as "0" and an
                // impression as "2".
                log(campaign, msg.what + "");
            }
            break;

            case EVENT: {
                List<Campaign> campaigns = MLMarketing.getCampaignList();
                if (campaigns == null || campaigns.isEmpty()) {
                    // With no campaign list loaded yet, the event is dropped and not queued again.
                    return;
                }

                findMatchedCampaign(campaigns, (String)msg.obj);

            }
            break;

            default:
                break;
        }
    }

    /**
     * Find matched campaign, try to grape a campaign from event endpoints
     * @param event
     */
    private void findMatchedCampaign(List<Campaign> campaigns, String event) {
        String previousMatchedCampaignId = null;
        // The campaign saved for this event name last time is looked up so the same campaign can
        // be shown again.
        EventEntity eventEntity = MLMarketing.findEvent(event);
        if (eventEntity != null) {
            previousMatchedCampaignId = eventEntity.getCampaignId();
        }

        MLLog.i(TAG, "PreviousMatchedCampaignId is " + previousMatchedCampaignId);

        List<Campaign> candidateCampaigns = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            // 1. Is this campaign still valid?
            if (!campaign.isValid()) {
                continue;
            }

            // 2. Match event endpoint ?
            if (campaign.matchesEvent(event)) {
                candidateCampaigns.add(campaign);

                // 3. A campaign was matched before, this should update only when it meets the campaign's matching event (Step 2)
                if (previousMatchedCampaignId != null) {
                    // Example: campaigns A, B and C all match "Purchase" and the saved id is B.
                    // When B is reached the list becomes [B] and the loop stops, so B is picked.
                    // If B is no longer valid or no longer matches, the random choice among the
                    // matches applies.
                    if (previousMatchedCampaignId.equals(campaign.getObjectId())) {
                        candidateCampaigns.clear();
                        candidateCampaigns.add(campaign);
                        break;
                    }
                }
            }
        }

        if (candidateCampaigns.isEmpty()) {
            return;
        }

        // 8. Randomly grape a campaign
        Random random = new Random();
        // nextInt(n) returns 0 to n-1, and n is at least 1 here because the empty case already
        // returned.
        int index = random.nextInt(candidateCampaigns.size());

        Campaign matchedCampaign = candidateCampaigns.get(index);
        if (matchedCampaign == null) {
            return;
        }

        // 4. Caches this campaign
        if (eventEntity == null) {
            eventEntity = new EventEntity();
        }

        // The event's saved entry is overwritten with the chosen campaign, so a random pick sticks
        // for later events of that name.
        eventEntity.setCampaignId(matchedCampaign.getObjectId());
        eventEntity.setEventId(event);

        MLMarketing.updateEvent(eventEntity);

        // 5. Caches target campaign id
        targetCampaignId = matchedCampaign.getObjectId();

        // 6. Create a MarketingMessage

        Creative targetCreative = matchedCampaign.getTargetCreative();

        MarketingMessage marketingMessage = createMarketingMessage(matchedCampaign, targetCreative);

        // 7. Display the message
        showMarketingMessageIfAvailable(marketingMessage);
    }

    void showMarketingMessageIfAvailable(final MarketingMessage marketingMessage) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                // On false no zip is available and nothing is shown; the next event of this name
                // tries again.
                boolean success = downloadMessageIfNeeded(marketingMessage);
                if (!success) {
                    return;
                }

                FileHandle zipHandle = getTargetZipFile(marketingMessage);
                FileHandle htmlHandle = getTargetHtmlDir(marketingMessage);

                success = decompressFile(zipHandle, htmlHandle);
                if (!success) {
                    return;
                }

                // The unpacked archive is expected to hold index.html at its top level.
                marketingMessage.setHtmlPath(htmlHandle.getFile().getAbsolutePath() + "/index.html");

                displayCampaign(marketingMessage);
            }
        });
    }

    private MarketingMessage createMarketingMessage(Campaign campaign, Creative creative) {
        MarketingMessage marketingMessage = new MarketingMessage();
        marketingMessage.setFromCampaign(campaign);
        marketingMessage.setCampaignId(campaign.getObjectId());
        marketingMessage.setLocation(creative.getPosition());

        boolean isTablet = DeviceInfo.isTabletDevice(DalvoMex.getApplicationContext());

        // The chosen URL is both where the zip is downloaded from and the key in downloadSeen.
        if (isTablet) {
            marketingMessage.setUrl(creative.getTabletUrl());
            marketingMessage.setWidth(creative.getTabletWidth());
            marketingMessage.setHeight(creative.getTabletHeight());
        } else {
            marketingMessage.setUrl(creative.getPhoneUrl());
            marketingMessage.setWidth(creative.getPhoneWidth());
            marketingMessage.setHeight(creative.getPhoneHeight());
        }

        return marketingMessage;
    }

    private void displayCampaign(final MarketingMessage marketingMessage) {
        // Without a fragment manager the message is dropped after download and unpacking, and the
        // files stay cached for a later event.
        if (fragmentManager == null) {
            return;
        }

        // Only one marketing dialog is shown at a time: an existing fragment under TAG_DIALOG
        // blocks the new one rather than being replaced.
        if (fragmentManager.findFragmentByTag(TAG_DIALOG) != null) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                MarketingDialogFragment marketingDialogFragment = MarketingDialogFragment.newInstance(marketingMessage);
                marketingDialogFragment.show(fragmentManager, TAG_DIALOG);
                // The fragment is shown on this handler's looper. executePendingTransactions makes
                // it findable by tag at once, so the next displayCampaign check sees it.
                fragmentManager.executePendingTransactions();
            }
        });
    }

    private void log(Campaign campaign, String eventType) {
        // With analytics disabled, click and impression records are dropped entirely.
        if (!DalvoMex.sOptions.analyticsEnable) {
            return;
        }

        JSONObject jsonObject = new JSONObject();

        // Each field has its own try so the thrown error carries a field name.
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

        // The record is stored first and analyticsService is triggered after, so the record exists
        // before any send attempt.
        MarketingEvent.saveCampaign(jsonObject);

        DalvoMex.analyticsService.execute();
    }


    public void setFragmentManager(FragmentManager supportFragmentManager) {
        this.fragmentManager = supportFragmentManager;
    }

    public void dismissCurrentInAppMessage() {
        if (null == fragmentManager) {
            return;
        }
        // Looks up the same TAG_DIALOG tag used when showing. The type check skips any other
        // fragment registered under that tag.
        Fragment dialogFragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (dialogFragment != null && dialogFragment instanceof MarketingDialogFragment) {
            MarketingDialogFragment marketingDialogFragment = (MarketingDialogFragment) dialogFragment;
            marketingDialogFragment.dismiss();
        }
    }


    private boolean downloadMessageIfNeeded(MarketingMessage marketingMessage) {
        FileHandle localZip = getTargetZipFile(marketingMessage);

        if (downloadStragegy == DOWNLOAD_WHEN_APP_OPEN_STRATEGY) {
            // Under this strategy, a URL downloaded once while this handler exists, or a zip
            // already in the cache folder from an earlier run, is reused without contacting the
            // server again.
            if (downloadSeen.containsKey(marketingMessage.getUrl())) {
                return true;
            }

            if (localZip.exist()) {
                return true;
            }

            boolean result = downloadFile(marketingMessage.getUrl(), localZip);
            if (result) {
                downloadSeen.put(marketingMessage.getUrl(), marketingMessage.getUrl());
            } else {
                // Removing the URL after a failure keeps it eligible for another download on the
                // next event.
                downloadSeen.remove(marketingMessage.getUrl());
            }
            return result;
        }

        return downloadFile(marketingMessage.getUrl(), localZip);
    }

    private boolean downloadFile(String paramUrl, FileHandle targetZipHandle) {
        InputStream input = null;

        HttpURLConnection connection = null;
        try {
            if (!paramUrl.startsWith("http")) {
                paramUrl = "http://" + paramUrl;
            }
            URL url = new URL(paramUrl);
            connection = (HttpURLConnection)url.openConnection();
            // Timeouts are set before connect(), which is when they take effect.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            connection.connect();

            // Any status other than 200, for example 204 or 404, fails the download. The error
            // body is read only so it can be logged through an MLServerException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                input = connection.getErrorStream();

                // connection error
                byte[] buff = new byte[1024];
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int len;
                // getErrorStream() is null when the server sent no body.
                if (input != null) {
                    while ((len = input.read(buff)) > 0) {
                        sb.write(buff, 0, len);
                    }
                }
                MLServerException e = MLExceptionHandler.apiError(sb.toString());

                e.setHttpStatusCode(connection.getResponseCode());
                MLLog.e(TAG, e.getMessage());
                return false;
            }

            input = connection.getInputStream();

            try {
                FileUtils.copyTo(input, targetZipHandle.getOutputStream());
            } catch (IOException e) {
                // drop the incomplete archive so it is fetched again next time
                targetZipHandle.getFile().delete();
                throw e;
            }
        } catch (IOException e) {
            // error
            MLLog.e(TAG, e.getMessage());
            return false;
        } finally {
            // Errors while closing are swallowed because the result has already been decided.
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (IOException e) {
            }

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return true;
    }

    private FileHandle getTargetHtmlDir(MarketingMessage marketingMessage) {
        // Zip and html locations share the key campaignId_creativeId, so a new creative for the
        // same campaign gets a fresh zip and folder while the old ones stay.
        return FileHandles.absolute(htmlDir, marketingMessage.getCampaignId() + "_" + marketingMessage.getFromCampaign().getTargetCreativeId());
    }

    private FileHandle getTargetZipFile(MarketingMessage marketingMessage) {
        return FileHandles.absolute(zipDir, marketingMessage.getCampaignId() + "_" + marketingMessage.getFromCampaign().getTargetCreativeId());
    }

    /**
     * Null until an event has matched a campaign.
     */
    String getTargetCampaignId() {
        return targetCampaignId;
    }
}
