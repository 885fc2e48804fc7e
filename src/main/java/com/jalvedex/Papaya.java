/*
 * Bootstraps and tears down the app-wide runtime through static state. initialize() runs its setup
 * once per lifetime, guarded by the initialized flag. It configures PapayaConfig, then utilities,
 * then the PapayaThread with its Session, bridge and badge values, then caches, services and
 * third-party wrappers, and starts the thread last. quit() clears the flag at once and posts the
 * teardown through ViewUtils.post, where activities are finished and each manager is cleared.
 * Resource lookups return shared sentinel objects instead of null, and send() forwards commands to
 * the thread only while it exists.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.ads.EverbadgeWrapper;
import com.jalvedex.ads.G6payWrapper;
import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.analytics.ExceptionWrapper;
import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.service.AppManager;
import com.jalvedex.service.NotifyingService;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.PotpWebGameBridge;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

public class Papaya {
  /**
   * Set true only as the last step of initialize(), so an exception thrown midway, such as the
   * rethrow in initializePOTP, leaves it false and a later call runs the whole setup again.
   */
  private static boolean initialized = false;
  private static Application applicationContext;
  /**
   * Assigned in initializePOTP and set back to null at the end of quit's posted task, so callers
   * must null-check it, as both send() overloads do.
   */
  public static PapayaThread papaya = null;
  private static TabBadgeValues tab_badge_values;

  public static final AppUrlInfo appUrlInfo = new AppUrlInfo();

  private static Session session;
  private static PotpWebGameBridge web_game_bridge;

  public static boolean isInitialized() {
    return initialized;
  }

  @NonNull
  public static Application getApplicationContext() {
    // Before initialize() has stored a context, this falls back to the PPYApplication singleton.
    return applicationContext == null ? PPYApplication.getInstance() : applicationContext;
  }

  public static Session getSession() {
    return session;
  }

  public static PotpWebGameBridge getWebGameBridge() {
    return web_game_bridge;
  }

  public static TabBadgeValues getTabBadgeValues() {
    return tab_badge_values;
  }

  public static void initialize() {
    initialize(PPYApplication.getInstance());
  }

  public static void initialize(@NonNull Context ctx) {
    final Context appContext = ctx.getApplicationContext();
    if (!initialized) {
      final long ts = System.currentTimeMillis();
      // The cast requires the context's application context to be an Application; anything else
      // throws ClassCastException before any setup runs.
      applicationContext = (Application) appContext;
      PapayaConfig.setup(appContext);
      System.currentTimeMillis();
      // The order matters: the thread is created in initializePOTP but only started in
      // postInitialize, after caches, services and third-party wrappers are ready.
      initializeUtils();
      initializePOTP();
      initializeCaches();
      initializeServices();
      initialize3rd();
      postInitialize();
      LogUtils.i("initialization time: %dms", System.currentTimeMillis() - ts);
      LogUtils.i("version: %d, source %s, lang %s", PapayaConfig.VERSION, PapayaConfig.SOURCE,
          "en");
      initialized = true;
    }
  }

  public static void quit() {
    // The flag clears synchronously, while the resource teardown below runs later on the posted
    // runnable.
    initialized = false;
    if (PapayaConfig.ENABLE_NOTIFICATION) {
      LogUtils.i("start notifying service after quit");
      // With notifications enabled, NotifyingService is started here so it is running after the
      // app's activities close.
      applicationContext.startService(new Intent(applicationContext, NotifyingService.class));
    }
    PPYActivityManager.hideAllOverlayDialogs();
    ViewUtils.post(new Runnable() {
      @Override
      public void run() {
        PPYActivityManager.finishAllActivities();
        if (papaya != null)
          papaya.needquit = true;
        try {
          session.quit();
          // A fresh Session replaces the old one so getSession() stays non-null after quit, but it
          // is not passed through initialize(), which only initializePOTP calls.
          session = new Session();
          if (papaya != null) {
            if (papaya.con != null) {
              papaya.con.close();
              papaya.con = null;
            }
          }
        } catch (Exception e) {
          // The catch covers session.quit and the connection close; a failure is logged and the
          // remaining teardown still runs.
          LogUtils.e(e, "Failed to saverms");
        }

        CacheManager.destroy();
        WebViewManager.getInstance().clear();
        WebDatabaseManager.getInstance().clear();
        WebPageManager.getInstance().clear();
        WebUtils.clear();
        LangUtils.clear();
        PotpPhotoUploadHelper.clear();
        TakePhotoBridge.clear();
        // web_game_bridge is dereferenced directly, so quit() assumes initialize() has run at
        // least once.
        web_game_bridge.clear();
        PPYActivityManager.clear();
        PPYBillingManager.destroy();
        TapjoyWrapper.destroy();
        ViewUtils.destroy();
        ViewUtils.forceClearBitmap();
        // Cleared last, which turns both send() overloads into silent no-ops from here on.
        papaya = null;
      }
    });
  }

  @NonNull
  public static String getString(String stringID) {
    // RR.stringID maps the resource name to an id; a missing string comes back as "" and is logged
    // twice, once by getString(int) and once here.
    String ret = getString(RR.stringID(stringID));
    if (LangUtils.isEmpty(ret))
      LogUtils.e("Failed to get string: " + stringID);
    return ret;
  }

  @NonNull
  public static String getString(int id) {
    String str;
    try {
      str = applicationContext.getResources().getString(id);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to find string " + id);
      str = "";
    }
    return str;
  }

  /**
   * Shared sentinels returned instead of null; callers below detect them by identity (==), not by
   * content.
   */
  private static final ColorDrawable NOT_FOUND_DRAWABLE = new ColorDrawable(Color.RED);
  private static final Bitmap NOT_FOUND_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

  @NonNull
  public static Drawable getDrawable(String id) {
    Drawable ret = getDrawable(RR.drawableID(id));
    if (ret == NOT_FOUND_DRAWABLE)
      LogUtils.e("Failed to get drawable: " + id);
    return ret;
  }

  @NonNull
  public static Drawable getDrawable(int id) {
    try {
      // With no stored context this returns the sentinel without logging.
      if (applicationContext != null)
        return applicationContext.getResources().getDrawable(id);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to get drawable " + id);
    }
    return NOT_FOUND_DRAWABLE;
  }

  private static final BitmapCache resourceBitmapCache = new BitmapCache();

  @NonNull
  public static BitmapDrawable getBitmapDrawable(@NonNull String id) {
    // Results are cached by resource name, including the sentinel when decoding threw or there was
    // no context, so a failed id is not decoded again but still logs on each call.
    Bitmap bm = resourceBitmapCache.get(id);
    if (bm == null) {
      bm = getBitmap(RR.drawableID(id));
      resourceBitmapCache.put(id, bm);
    }
    if (bm == NOT_FOUND_BITMAP)
      LogUtils.e("Can't decode bitmap from resource: " + id);
    // Each call wraps the cached bitmap in a new BitmapDrawable, so the drawables share one
    // Bitmap.
    return new BitmapDrawable(bm);
  }

  @NonNull
  private static Bitmap getBitmap(int id) {
    try {
      if (applicationContext != null)
        return BitmapFactory.decodeResource(applicationContext.getResources(), id);
    } catch (Exception e) {
      LogUtils.e(e, "Failde to getBitmap: " + id);
    }
    return NOT_FOUND_BITMAP;
  }

  public static void send(int cmd, Object... args) {
    // Commands are dropped silently when the thread is absent, before initialize or after quit.
    if (papaya != null)
      papaya.send(cmd, args);
  }

  @SuppressWarnings("rawtypes")
  public static void send(List data) {
    if (papaya != null)
      papaya.send(data);
  }

  private static void initializeUtils() {
    SysUtils.initialize(applicationContext);
    ViewUtils.initialize();
  }

  private static void initializePOTP() {
    try {
      // The thread is only constructed here; postInitialize calls start().
      papaya = new PapayaThread();
      session = new Session();
      session.initialize();
      web_game_bridge = new PotpWebGameBridge();
      tab_badge_values = new TabBadgeValues();
    } catch (Exception e) {
      LogUtils.e("Failed to start POTP thread: " + e);
      // Wrapping in RuntimeException aborts initialize() before the flag is set.
      throw new RuntimeException(e);
    }
  }

  private static void initializeCaches() {
    CacheManager.initialize(applicationContext);
    WebPageManager.getInstance().initialize(applicationContext);
    WebDatabaseManager.getInstance().initialize(applicationContext);
  }

  private static void initializeServices() {
    // Only the service start is guarded; a failure in the sound, referral or app manager setup
    // propagates out of initialize().
    try {
      if (PapayaConfig.ENABLE_NOTIFICATION) {
        LogUtils.i("initializing notifying service");
        applicationContext.startService(new Intent(applicationContext, NotifyingService.class));
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to start NotifyingService");
    }
    SoundManager.initialize(applicationContext);
    PPYReferralReceiver.sendReferrerReport(applicationContext);
    AppManager.initialize(applicationContext);
  }

  private static void initialize3rd() {
    PPYBillingManager.initialize(applicationContext);
    FlurryWrapper.initialize(applicationContext);
    GATrackWrapper.initialize(applicationContext);
    PaypalWrapper.initialize(applicationContext);
    OfferSDKWrapper.initialize(applicationContext);
    TapjoyWrapper.initialize(applicationContext);
    FacebookWrapper.initialize(applicationContext);
    EverbadgeWrapper.initialize(applicationContext);
    G6payWrapper.initialize(applicationContext);
    ExceptionWrapper.register();
  }

  private static void postInitialize() {
    papaya.start();
    WebPageManager.getInstance().sendUpdateRequest();
    SysUtils.checkFreeSpace(applicationContext);
  }

  public static void shareToFriend(Context activity, String title, String subject, String content) {
    // Nothing happens unless the title is non-null and non-empty; the chooser is launched from the
    // given activity.
    if (applicationContext != null && (title != null && !title.equals(""))) {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra(Intent.EXTRA_SUBJECT, subject);
      i.putExtra(Intent.EXTRA_TEXT, content);
      activity.startActivity(Intent.createChooser(i, title));
    }
  }

  public static void ppaRegister() {

    // A null or empty PPA_REGISTER skips the report.
    if (PapayaConfig.PPA_REGISTER != null && !"".equals(PapayaConfig.PPA_REGISTER)) {
      TapjoyWrapper.getTapjoyConnectInstance().actionComplete(PapayaConfig.PPA_REGISTER);

    }
  }

  public static void tapjoyPPA(String actionID) {
    if (actionID != null) {
      // The user id is turned into a string by concatenation; session must exist, so this needs
      // initialize() first.
      TapjoyWrapper.getTapjoyConnectInstance().setUserID("" + session.getUserID());
      TapjoyWrapper.getTapjoyConnectInstance().actionComplete(actionID);
    }
  }

}
