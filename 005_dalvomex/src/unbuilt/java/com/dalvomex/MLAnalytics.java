/*
 * Public entry point for page, session, custom event and payment tracking. Page and session timing
 * goes through one lazily created PageTracker that all callers share. Event methods build a
 * record, hand it to AnalyticsEvent or PaymentEvent for caching, and then call
 * DalvoMex.eventDispatcher.dispatch(). With autoTrackStrategy 3 the app calls onResume and onPause
 * itself. Any other value makes enableAutoTrack register activity callbacks that drive the same
 * private methods, and makes the public ones throw. The tracking methods return at once when
 * analytics is disabled, but the four payment methods do not check that setting.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.dalvomex.sdk.PageTracker;
import com.dalvomex.sdk.EventFactory;
import com.dalvomex.sdk.UserEventFactory;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

public final class MLAnalytics {
  private static final EventFactory eventBuilder = new EventFactory();
  /**
   * Created on first need by resumeTracking or getSessionId; volatile, so a tracker assigned on
   * one thread is visible to others.
   */
  private static volatile PageTracker sessionTracker;
  private static boolean started;

  static {
    started = false;
  }

  private MLAnalytics() {
  }

  private static boolean isDisabled() {
    return !DalvoMex.config.analyticsEnable;
  }

  /**
   * Valid only in manual mode, because in the other modes enableAutoTrack's callbacks already call
   * resumeTracking.
   */
  public static void onResume(Activity activity) {
    if (isDisabled()) {
      return;
    }

    // 3: manual tracking
    if (DalvoMex.config.autoTrackStrategy != 3) {
      throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
    }

    resumeTracking(activity);
  }

  private static void resumeTracking(Activity activity) {
    if (isDisabled()) {
      return;
    }

    Validator.assertNotNull(activity, "Activity");

    // The first resume creates the tracker and later resumes reuse it, so every activity shares
    // one tracker.
    if (sessionTracker == null) {
      sessionTracker = new PageTracker();
    }

    sessionTracker.resume(activity, false);
  }

  public static void onPause(Activity activity) {
    if (isDisabled()) {
      return;
    }

    if (DalvoMex.config.autoTrackStrategy != 3) {
      throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
    }

    pauseTracking(activity);
  }

  private static void pauseTracking(Activity activity) {
    if (isDisabled()) {
      return;
    }

    Validator.assertNotNull(activity, "Activity");

    // Without an earlier resumeTracking there is no session to pause.
    if (sessionTracker != null) {
      sessionTracker.pause(activity);
    }

    // Dispatch runs on every pause, even when there is no tracker, giving cached records a chance
    // to upload each time.
    DalvoMex.eventDispatcher.dispatch();
  }

  public static void onPageStart(String pageName) {
    if (isDisabled()) {
      return;
    }

    // The time is read before the tracker check; with no tracker the call logs a warning and
    // records nothing.
    long now = System.currentTimeMillis();
    if (sessionTracker == null) {
      MLLog.w("ML[MLAnalytics]", "Please call onResume() first.");
      return;
    }

    Validator.assertNotNull(pageName, "PageName");
    sessionTracker.pageStart(pageName, now);
  }

  public static void onPageEnd(String pageName) {
    if (isDisabled()) {
      return;
    }

    long now = System.currentTimeMillis();

    // With no tracker, nothing is recorded and only an error is logged.
    if (sessionTracker == null) {
      MLLog.e("ML[MLAnalytics]", "Please call onPageStart() first.");
      return;
    }

    Validator.assertNotNull(pageName, "PageName");
    sessionTracker.pageEnd(pageName, now);
  }

  public static void logEvent(String eventId) {
    logEvent(eventId, 0, null);
  }

  public static void logEvent(String eventId, Map<String, String> attributes) {
    logEvent(eventId, 0, attributes);
  }

  /**
   * eventId is checked before the disabled test, so a null id throws even when analytics is off.
   * The shorter overloads pass a duration of 0, and the one-argument form also passes null
   * attributes.
   */
  public static void logEvent(String eventId, long duration, Map<String, String> attributes) {
    Validator.assertNotNull(eventId, "EventId");

    if (isDisabled()) {
      return;
    }

    final long now = System.currentTimeMillis();
    final String uuid = MLUtils.getUUID();

    Map<String, ?> eventMap = eventBuilder.createEvent(uuid, DalvoMex.getApplicationContext(), eventId, duration, now, attributes);
    // The record is cached under the customEvent tag in AnalyticsEvent, not AnalyticsEvent2, and
    // dispatch follows at once.
    AnalyticsEvent.onCustomEvent(new JSONObject(eventMap));

    DalvoMex.eventDispatcher.dispatch();

    if (DalvoMex.config.marketingEnable) {
      MLMarketing.handleEvent(eventId);
    }
  }

  public static void onChargeRequest(MLIapTransaction tx) {

    // checkSessionStarted creates a tracker if none exists, so it throws only when the tracker
    // reports a null session id. The four payment methods differ only in which PaymentDTO factory
    // they call.
    checkSessionStarted();

    PaymentDTO dto = PaymentDTO.createRequest(tx.getOrderId(),
            tx.getProductId(),
            tx.getType(),
            tx.getTitle(),
            tx.getDescription(),
            tx.getPriceAmount(),
            tx.getPriceCurrency(),
            getSessionId(),
            tx.getPaySource(),
            false,
            0,
            null);

    PaymentEvent.onPayment(dto.toJSON());

    DalvoMex.eventDispatcher.dispatch();
  }

  public static void onChargeSuccess(MLIapTransaction tx) {

    checkSessionStarted();

    PaymentDTO dto = PaymentDTO.createSuccess(tx.getOrderId(),
            tx.getProductId(),
            tx.getType(),
            tx.getTitle(),
            tx.getDescription(),
            tx.getPriceAmount(),
            tx.getPriceCurrency(),
            getSessionId(),
            tx.getPaySource(),
            false,
            0,
            null);

    PaymentEvent.onPayment(dto.toJSON());

    DalvoMex.eventDispatcher.dispatch();
  }

  public static void onChargeFailed(MLIapTransaction tx) {

    checkSessionStarted();

    PaymentDTO dto = PaymentDTO.createFailed(tx.getOrderId(),
            tx.getProductId(),
            tx.getType(),
            tx.getTitle(),
            tx.getDescription(),
            tx.getPriceAmount(),
            tx.getPriceCurrency(),
            getSessionId(),
            tx.getPaySource(),
            false,
            0,
            null);

    PaymentEvent.onPayment(dto.toJSON());

    DalvoMex.eventDispatcher.dispatch();
  }

  public static void onChargeCancel(MLIapTransaction tx) {

    checkSessionStarted();

    PaymentDTO dto = PaymentDTO.createCancel(tx.getOrderId(),
            tx.getProductId(),
            tx.getType(),
            tx.getTitle(),
            tx.getDescription(),
            tx.getPriceAmount(),
            tx.getPriceCurrency(),
            getSessionId(),
            tx.getPaySource(),
            false,
            0,
            null);

    PaymentEvent.onPayment(dto.toJSON());

    DalvoMex.eventDispatcher.dispatch();
  }

  static void trackNewUser() {
    if (isDisabled()) {
      return;
    }

    final String uuid = MLUtils.getUUID();
    final UserEventFactory building = new UserEventFactory();
    final Map<String, ?> user = building.createNewUser(uuid);

    AnalyticsEvent.onNewUser(new JSONObject(user));

    DalvoMex.eventDispatcher.dispatch();
  }

  static String getSessionId() {
    // A missing tracker is created first, so even before any resume this returns the new tracker's
    // id, which may be null.
    if (sessionTracker == null) {
      sessionTracker = new PageTracker();
      return sessionTracker.getSessionId();
    }
    return sessionTracker.getSessionId();
  }

  private static void checkSessionStarted() {

    if (getSessionId() == null) {
      throw new IllegalStateException("Please start session first before using game analytics.");
    }
  }


  static void trackTimeLine(int status) {
    if (isDisabled()) {
      return;
    }

    JSONObject json = null;
    // status 0, 1, 2 and 3 map to start, resume, pause and end. Any other value, such as 4,
    // returns without caching or dispatching anything.
    switch (status) {
      case 0:
        json = TimeLineEventDTO.createStart();
        break;
      case 1:
        json = TimeLineEventDTO.createResume();
        break;
      case 2:
        json = TimeLineEventDTO.createPause();
        break;
      case 3:
        json = TimeLineEventDTO.createEnd();
        break;
      default:
        return;
    }

    // A null from the DTO factory also ends the call with no dispatch.
    if (json == null) {
      return;
    }

    AnalyticsEvent.onTimeLineEvent(json);

    DalvoMex.eventDispatcher.dispatch();
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  static void enableAutoTrack(Application app) {
    // ICE_CREAM_SANDWICH is API level 14, where registerActivityLifecycleCallbacks first appears;
    // older devices get no automatic tracking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return;
    }

    // In manual mode the app reports lifecycle itself, so no callbacks are registered.
    if (DalvoMex.config.autoTrackStrategy == 3) {
      return;
    }

    Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {

      @Override
      public void onActivityCreated(Activity activity, Bundle bundle) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
        // resumeTracking runs first so the tracker exists before onPageStart, which would
        // otherwise only warn. Mode 1 also records each activity as a page named by its simple
        // class name, for example "MainActivity".
        resumeTracking(activity);
        // 1: track every activity as a page
        if (DalvoMex.config.autoTrackStrategy == 1) {
          onPageStart(activity.getClass().getSimpleName());
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        // pauseTracking dispatches before onPageEnd runs, so this dispatch comes before the page
        // end reaches the tracker.
        pauseTracking(activity);
        if (DalvoMex.config.autoTrackStrategy == 1) {
          onPageEnd(activity.getClass().getSimpleName());
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {

      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

      }

      @Override
      public void onActivityDestroyed(Activity activity) {

        // Events that MLAnalytics2 held back in automatic mode are flushed here, each time an
        // activity is destroyed.
        if (MLAnalytics2.isNeedExecuteEvent) {
          MLAnalytics2.executeEvent();
        }
      }
    };

    app.registerActivityLifecycleCallbacks(callback);
  }
}
