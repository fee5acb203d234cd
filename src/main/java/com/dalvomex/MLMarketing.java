package com.dalvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.CampaignDao;
import com.dalvomex.internal.marketing.CampaignEntity;
import com.dalvomex.internal.marketing.Creative;
import com.dalvomex.internal.marketing.EventDao;
import com.dalvomex.internal.marketing.EventEntity;
import com.dalvomex.internal.marketing.MarketingDbHelper;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.internal.marketing.TestMessageListActivity;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * <p>MLMarketing is the SDK entry for campaigns and In App Messaging.</p>
 */
public final class MLMarketing
{
    private static final String TAG = "ML[MLMarketing]";

    /**
     * Holds trigger messages offered while isReady is false; the thread started in initialize
     * drains it.
     */
    private static Queue<Message> queue;
    private static MarketingHandler marketingHandler;

    private static CampaignDao campaignDao;
    private static EventDao eventDao;

    private static List<Campaign> campaignList;

    /*
     * This flag activate the event cache of the campagin.
     * In compaign initialize, isReady is false.
     * When fetch new campagin list, isReady status is changed to true.
     * Triggered events are put to the queue while isReady is false.
     */
    private static volatile boolean isReady = false;

    /**
     * Specifies the type of item on which to track campaign's click rate
     */
    public static final int EVENT_TYPE_CLICK = 0;

    /**
     * Specifies the type of item without tracking campaign's click rate
     */
    public static final int EVENT_TYPE_IMPRESSION = 2;

    /**
     * Specifies the locations available for placing the In-App Message Dismiss button.
     */
    public static enum InAppMessageDismissButtonLocation
    {
        LEFT,

        RIGHT
    }

    private MLMarketing()
    {
    }

    static void initialize(Context cxt)
    {
        marketingHandler = new MarketingHandler(Looper.getMainLooper());
        MarketingDbHelper helper = new MarketingDbHelper(cxt);
        campaignDao =  new CampaignDao(helper);
        eventDao = new EventDao(helper);
        isReady = false;
        queue = new LinkedList<Message>();
        // Waits in one-second polls until the campaign fetch finishes, then forwards queued
        // triggers in arrival order once and exits.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                while (!isReady)
                {
                    try
                    {
                        // An interrupt is ignored; the loop keeps waiting for isReady.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // ignore
                    }
                }
                while (!queue.isEmpty())
                {
                    Message message = queue.poll();
                    if (message != null)
                    {
                        marketingHandler.queueMessage(message);
                    }
                }
            }
        }).start();
        // Runs on the cloud executor, so initialize returns before campaigns arrive.
        fetchNewCampaignList();
    }

    /**
     * Event trigger for the campagin .
     * @param event The string of event for the trigger.
     */
    static void triggerEvent(String event)
    {
        MLLog.i(TAG, "Trigger event " + event);
        Message message = Message.obtain(marketingHandler);
        message.obj = event;
        // Event and session-start triggers share what 1001. Session start is sent as the event
        // "Session Start".
        message.what = MarketingHandler.EVENT;
        if (isReady)
        {
            marketingHandler.queueMessage(message);
        }
        else
        {
            queue.offer(message);
        }
    }

    /**
     * Session start trigger for the campagin.
     */
    static void triggerSessionStart()
    {
        MLLog.i(TAG, "Trigger session start");
        Message message = Message.obtain(marketingHandler);
        message.obj = "Session Start";
        message.what = MarketingHandler.EVENT;
        if (isReady)
        {
            marketingHandler.queueMessage(message);
        }
        else
        {
            queue.offer(message);
        }
    }

    /**
     * Fetch all valid campaigns for the current app.
     */
    static void fetchNewCampaignList()
    {
        DalvoMex.cloudDataService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Command command = MarketingCommandCreator.constructGetCampaigns(new FindCallback<Campaign>()
                {
                    @Override
                    public void done(List<Campaign> list, MLException e)
                    {
                        if (e != null)
                        {
                            MLLog.e(TAG, e);
                            // A failed fetch still sets isReady so queued triggers are not held
                            // forever. campaignList keeps its previous value, which is null if no
                            // fetch has succeeded.
                            isReady = true;
                            return;
                        }
                        MLLog.i(TAG, "Complete fetch new campaigns list.");
                        // Campaigns are prepared before being published and stored. Merging first
                        // lets stored visibility and creative choices win over fresh random picks.
                        prepareCampagins(list);
                        // The unmodifiable view wraps this same list rather than copying it.
                        campaignList = Collections.unmodifiableList(list);
                        campaignDao.insertOrUpdate(campaignList);
                        // Set last so the drained triggers run against the new campaignList.
                        isReady = true;
                    }
                });

                command.execute();
            }
        });
    }

    /**
     * Fetch local campagin list.
     * @return The local campagin list.
     */
    static List<Campaign> getCampaignList()
    {
        return campaignList;
    }

    private static void prepareCampagins(List<Campaign> campaigns)
    {
        List<CampaignEntity> localCampaignEntitys = campaignDao.findAll(campaigns);
        mergeAllDBData(campaigns, localCampaignEntitys);
        Random random = new Random();

        long lastUpdatedAt = 0;
        for (Campaign campaign : campaigns)
        {
            makeVisibilityByInstallationTag(campaign);
            handleCampginWithCreative(random, campaign);
            boolean isTimeValid = validateDuration(campaign);
            // A campaign is valid only inside its time window, with visibility 1 and a target
            // creative.
            if (isTimeValid && campaign.getVisibility() == Campaign.VISIBLE_BY_THE_INSTALLATION && campaign.hasTargetCreative())
            {
                campaign.setIsValid(true);
            }
            else
            {
                campaign.setIsValid(false);
            }

            if (campaign.getUpdatedAt() != null)
            {
              long updatedAt = campaign.getUpdatedAt().getTime();
              if(lastUpdatedAt < updatedAt)
              {
                  lastUpdatedAt = updatedAt;
              }
            }
        }
    }

    private static void handleCampginWithCreative(Random random, Campaign campaign)
    {
        // A target is kept only if its id is still in the creative list. Otherwise one is picked
        // at random, or the target is cleared when there is no list.
        if (!campaign.hasTargetCreative())
        {
            makeRandomTargetCreative(random, campaign);
        }
        else
        {
            final String target = campaign.getTargetCreativeId();
            if (campaign.hasCreativeList())
            {
                boolean exist = false;
                for (Creative c : campaign.getCreativeList())
                {
                    if (c.getObjectId().equals(target))
                    {
                        exist = true;
                        break;
                    }
                }
                if (!exist)
                {
                    makeRandomTargetCreative(random, campaign);
                }
            }
            else
            {
                campaign.setTargetCreative(null);
            }
        }
    }

    private static void makeRandomTargetCreative(Random random, Campaign campaign)
    {
        if (campaign.hasCreativeList())
        {
            int i = random.nextInt(campaign.getCreativeList().size());
            campaign.setTargetCreative(campaign.getCreativeList().get(i));
            MLLog.i(TAG, "Make random target creative: " + i);
        }
    }

    private static void makeVisibilityByInstallationTag(Campaign campaign)
    {
        // Visibility 0 means undecided. One roll of 0 to 99 settles it: with targetPer 30, rolls 0
        // to 29 give 1 (shown) and the rest give 2. The result is stored and merged back on later
        // fetches, so the roll happens once.
        if (campaign.getVisibility() == Campaign.NOT_TAGGED)
        {
            Random random = new Random();
            int r = random.nextInt(100);
            campaign.setPercent(r);
            if (r < campaign.getTargetPer())
            {
                campaign.setVisibility(Campaign.VISIBLE_BY_THE_INSTALLATION);
            }
            else
            {
                campaign.setVisibility(Campaign.INVISIBLE_BY_THE_INSTALLATION);
            }
        }
    }

    private static boolean validateDuration(Campaign campaign)
    {
        return campaign.isDuringStartAndEnd(new Date().getTime());
    }

    private static void mergeAllDBData(List<Campaign> campaigns, List<CampaignEntity> localCampaignEntitys)
    {
        // Matches by objectId; stored entities with no fetched campaign are ignored.
        for (CampaignEntity campaignEntity : localCampaignEntitys)
        {
            for (Campaign campaign : campaigns)
            {
                if (campaignEntity.getObjectId().equals(campaign.getObjectId()))
                {
                    mergeDBDataToObject(campaignEntity, campaign);
                    break;
                }
            }
        }
    }

    private static void mergeDBDataToObject(CampaignEntity campaignEntity, Campaign campagin)
    {

        // Restores the creative chosen on an earlier run, if it is still offered.
        if (campaignEntity.getCreativeId() != null && campagin.hasCreativeList())
        {
            List<Creative> creatives = campagin.getCreativeList();
            String targetId = campaignEntity.getCreativeId();
            for (Creative creative : creatives)
            {
                if (creative.getObjectId().equals(targetId))
                {
                    campagin.setTargetCreative(creative);
                    break;
                }
            }
        }

        // A stored visibility of 0 does not overwrite the fetched value, while percent and id are
        // always copied.
        if (campaignEntity.getVisibility() != Campaign.NOT_TAGGED)
        {
            campagin.setVisibility(campaignEntity.getVisibility());
        }
        campagin.setPercent(campaignEntity.getPercent());
        campagin.setId(campaignEntity.getId());
    }

    /**
     * The bitmap use to draw as dismiss button image on campagin dialog.
     * The input bitmap will be scaled down only. We recommend bitmap in four sides of 20-40 DP, and the bitmap should be transparent background.
     *
     * @param resources The application's resources.
     * @param resourceId Resource id for the bitmap image.
     */
    public static void setInAppMessageDismissButtonImage(Resources resources, int resourceId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap image = BitmapFactory.decodeResource(resources, resourceId, options);

        // decodeResource gives null for a resource it cannot decode, and that restores the default
        // image.
        if (null == image)
        {
            // Invalid resource
            MarketingDialogFragment.setDismissButtonImage(null);
            return;
        }

        // The 40dp cap is converted at the current density; at density 2.0 it is 80px.
        float MAX_BUTTON_SIZE_DP = 40.0f;
        float maxButtonSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MAX_BUTTON_SIZE_DP, resources.getDisplayMetrics());

        Bitmap scaledImage = scaleDownBitmap(image, maxButtonSizePx);
        // The decoded original is recycled only when a scaled copy replaced it.
        if (scaledImage != image)
        {
            image.recycle();
        }
        MarketingDialogFragment.setDismissButtonImage(scaledImage);
    }

    /**
     * The bitmap use to draw as dismiss button image on campagin dialog.
     * The input bitmap will be scaled down only. We recommend bitmap in four sides of 20-40 DP, and the bitmap should be transparent background.
     *
     * @param image The bitmap use to draw as dismiss button image. Setting to {@code null} restores default image.
     */
    public static void setInAppMessageDismissButtonImage(Bitmap image)
    {
        if (null == image)
        {
            // Return to default
            MarketingDialogFragment.setDismissButtonImage(null);
            return;
        }

        float MAX_BUTTON_SIZE_DP = 40.0f;
        float maxButtonSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MAX_BUTTON_SIZE_DP, DalvoMex.getApplicationContext().getResources().getDisplayMetrics());

        Bitmap scaledImage = scaleDownBitmap(image, maxButtonSizePx);
        // The caller's bitmap is never kept: an unscaled one is stored as an immutable copy, so
        // the caller may recycle its own.
        if (scaledImage == image)
        {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        else
        {
            image = scaledImage;
        }

        MarketingDialogFragment.setDismissButtonImage(image);
    }

    /**
     * Set the {@link MLMarketing.InAppMessageDismissButtonLocation} value.
     *
     * @param location The {@link MLMarketing.InAppMessageDismissButtonLocation} where the In-App Message Dismiss button appears on
     *                 the In-App Message Dialog. Possible values are {@link MLMarketing.InAppMessageDismissButtonLocation#LEFT} and
     *                 {@link MLMarketing.InAppMessageDismissButtonLocation#RIGHT}.
     */
    public static void setInAppDismissButtonLocation(InAppMessageDismissButtonLocation location)
    {
        MarketingDialogFragment.setDismissButtonLocation(location);
    }

    /**
     * Only shrinks. The longer side becomes the limit and the other keeps the aspect ratio,
     * rounded to the nearest pixel. With a limit of 80, 120x60 becomes 80x40 and 60x120 becomes
     * 40x80.
     */
    private static Bitmap scaleDownBitmap(Bitmap sourceImage, float maxScaledSizePx)
    {
        int sourceSize = Math.max(sourceImage.getWidth(), sourceImage.getHeight());
        float aspectRatio = (float) sourceImage.getWidth() / sourceImage.getHeight();
        if (sourceSize > maxScaledSizePx)
        {
            Bitmap scaledImage;
            if (sourceImage.getWidth() >= sourceImage.getHeight())
            {
                scaledImage = Bitmap.createScaledBitmap(sourceImage, (int) maxScaledSizePx,
                        (int) (maxScaledSizePx / aspectRatio + 0.5f), true);
            }
            else
            {
                scaledImage = Bitmap.createScaledBitmap(sourceImage, (int) (maxScaledSizePx * aspectRatio + 0.5f),
                        (int) maxScaledSizePx, true);
            }
            return scaledImage;
        }
        return sourceImage;
    }

    static void trackEventWithAction(MarketingMessage marketingMessage, int action)
    {
        // Sent straight to the handler, skipping the isReady queue.
        Message m = marketingHandler.obtainMessage();
        m.what = action;
        m.obj = marketingMessage;
        marketingHandler.queueMessage(m);
    }

    /**
     * Set the activity to display In-App message
     *
     * @param activity the activity which to display In-App message
     */
    public static void setInAppMessageDisplayActivity(@NonNull FragmentActivity activity)
    {

        // @NonNull is not enforced at run time, so null is still rejected here.
        if (activity == null)
        {
            throw new IllegalArgumentException("Activity cannot be null.");
        }

        marketingHandler.setFragmentManager(activity.getSupportFragmentManager());
    }

    /**
     * Dismiss the current displaying In-App message explicitly(it is recommended to call this method in {@link Activity#onStop()}
     */

    public static void dismissCurrentInAppMessage()
    {
        marketingHandler.dismissCurrentInAppMessage();
    }

    /**
     * Clear activity which displaying In-App message(it is recommended to call this method in {@link FragmentActivity#onDestroy()}
     */
    public static void clearInAppMessageDisplayActivity()
    {
        // Pairs with setInAppMessageDisplayActivity by dropping the fragment manager it set.
        marketingHandler.setFragmentManager(null);
    }

    /**
     * Testing method.Display test for message.
     * @param marketingMessage
     */
    static void displayMessageForTest(MarketingMessage marketingMessage)
    {
        marketingHandler.showMarketingMessageIfAvailable(marketingMessage);
    }

    /**
     * Testing method.
     */
    static void clearForTest()
    {
       campaignDao.clearForTest();
       eventDao.clearForTest();
    }

    /**
     * Testing method.
     * @param id event id
     * @return EventEntity
     */
    static EventEntity findEvent(String id)
    {
        return eventDao.find(id);
    }

    /**
     * Testing method.
     * @param eventEntity EventEntity
     */
    static void updateEvent(EventEntity eventEntity)
    {
        eventDao.insertOrUpdate(eventEntity);
    }

    static String getTargetCampaignIdForTest()
    {
       return marketingHandler.getTargetCampaignId();
    }
    
    /**
     * Open the test for marketing about the SDK.
     */
    public static void openTestMode(Activity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, TestMessageListActivity.class);
        activity.startActivity(intent);
    }

}
