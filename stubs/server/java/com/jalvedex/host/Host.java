/*
 * The host's part, not the app's: Robolectric stands in for the device. This turns off the
 * platform's SDK-sandbox check that Robolectric can't serve (so ActivityGroup can start its
 * child activities), drives the paused main looper, starts the activities the app asks for and
 * ends those that finish (handing their results back), lets time pass so that view animations
 * run (with the platform's own ViewAnimator), lets the platform's own ActivityGroup answer which
 * child is current, and does the pages' part that Robolectric's WebView does not run: a loaded
 * page makes its inline setTitleJson_ call and finishes, the app's window.Papaya.webloaded() call
 * reaches the script interface, both from a bridge thread, and a script's document.location is
 * followed. Dialog texts are read for whoever watches.
 */
package com.jalvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.web.PapayaScript;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {
    /** Records every page and script a WebView is given. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        @RealObject
        WebView view;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            loads.add(new Load(view, url, null));
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            loads.add(new Load(view, baseUrl, data));
        }
    }

    /** Lets the platform's own ViewAnimator run (Robolectric's stand-in skips its animations). */
    @Implements(ViewAnimator.class)
    public static class PlatformViewAnimator extends ShadowViewGroup {
    }

    /** Lets the platform's own ActivityGroup answer getCurrentActivity (Robolectric's stand-in keeps a field of its own). */
    @Implements(ActivityGroup.class)
    public static class PlatformActivityGroup extends ShadowActivity {
    }

    /** A page (with its html) or a javascript: url given to a WebView. */
    public static class Load {
        public final WebView view;
        public final String url, html;

        Load(WebView view, String url, String html) {
            this.view = view;
            this.url = url;
            this.html = html;
        }
    }

    /** An activity the app asked for, who asked, and with which request code (-1 for none). */
    public static class Launch {
        public final Intent intent;
        public final Activity caller;
        public final int requestCode;
        public ActivityController<? extends Activity> controller;

        Launch(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        /** Gives the caller this result, as the platform does when the started activity ends. */
        public void answer(int resultCode, Intent data) {
            if (requestCode >= 0 && caller != null && !caller.isDestroyed())
                ReflectionHelpers.callInstanceMethod(caller, "onActivityResult",
                        ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                        ClassParameter.from(Intent.class, data));
        }
    }

    /** A page's own inline window.Papaya.setTitleJson_('...') call, which the host makes for it. */
    private static final Pattern TITLE_CALL = Pattern.compile("window\\.Papaya\\.setTitleJson_\\('([^']*)'\\)");
    /** A script's document.location='...', which a WebView follows. */
    private static final Pattern NAVIGATE = Pattern.compile("document\\.location='([^']*)'");
    private static final ConcurrentLinkedQueue<Load> loads = new ConcurrentLinkedQueue<Load>();
    /** Every page that finished loading, in order. */
    public static final List<Load> pages = Collections.synchronizedList(new ArrayList<Load>());
    /** Every script the app ran on a page, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /** Activities this host started for the app. */
    public static final List<Launch> started = new ArrayList<Launch>();
    /** Intents for other apps (a market link, the picture picker). */
    public static final List<Launch> external = new ArrayList<Launch>();
    /** The activity last resumed: the one that asks, when the app starts another. */
    private static Activity resumed;
    private static final ExecutorService bridge = Executors.newSingleThreadExecutor();

    /**
     * Readies the host for a run: forgets what it saw, follows which activity is resumed, and turns
     * off the platform flag that makes LocalActivityManager fail under Robolectric.
     */
    public static void prepare() {
        loads.clear();
        pages.clear();
        scripts.clear();
        started.clear();
        external.clear();
        resumed = null;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                resumed = activity;
            }

            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        try {
            Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
            Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags },
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : "FeatureFlags(off)");
            ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper's due work. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One turn of the device: time, the looper, started and finished activities, the pages. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // the caller is the activity last resumed (an ActivityGroup's child, too)
            Activity caller = resumed != null && !resumed.isFinishing() ? resumed : front();
            Launch launch = new Launch(intent, caller, shadowOf(caller).getNextStartedActivityForResult().requestCode);
            if (intent.getComponent() == null) {
                external.add(launch);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                started.add(launch);
                launch.controller = Robolectric.buildActivity(type, intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Launch launch : new ArrayList<Launch>(started)) {
            Activity activity = launch.controller.get();
            if (activity.isFinishing()) {
                started.remove(launch);
                launch.controller.pause().stop().destroy();
                resumed = launch.caller; // back in front
                launch.answer(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        Load load;
        while ((load = loads.poll()) != null) {
            if (load.html != null) {
                pages.add(load);
                Matcher title = TITLE_CALL.matcher(load.html);
                if (title.find()) {
                    String json = title.group(1);
                    onBridge(load.view, script -> script.setTitleJson_(json));
                }
                shadowOf(load.view).getWebViewClient().onPageFinished(load.view, load.url);
            } else if (load.url.startsWith("javascript:")) {
                String js = load.url.substring("javascript:".length());
                scripts.add(js);
                if (js.contains("window.Papaya.webloaded()"))
                    onBridge(load.view, script -> script.webloaded());
                Matcher navigate = NAVIGATE.matcher(js);
                if (navigate.find()) // the page goes where the script sends it, asking its client first
                    shadowOf(load.view).getWebViewClient().shouldOverrideUrlLoading(load.view, navigate.group(1));
            }
        }
        idle();
    }

    /**
     * Starts the app's first activity as the platform does, but gives the main thread a moment
     * after onCreate, so work the app posts there (its first dialogs) runs while it is fresh.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).create();
        runUntil(() -> false, 300);
        return controller.start().postCreate(null).resume().visible();
    }

    /** The activity in front: the last one started that is still there, else the entry activity. */
    private static Activity front() {
        for (int i = started.size() - 1; i >= 0; i--)
            if (!started.get(i).controller.get().isFinishing())
                return started.get(i).controller.get();
        return EntryActivity.instance;
    }

    /** Calls the page's window.Papaya from the bridge thread, as a page's script would. */
    public static void onBridge(WebView view, java.util.function.Consumer<PapayaScript> call) {
        PapayaScript script = (PapayaScript) shadowOf(view).getJavascriptInterface("Papaya");
        bridge.submit(() -> call.accept(script));
    }

    /** Steps the device until the condition holds or the time is up; answers the condition. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The last page whose url contains the text, or null. */
    public static Load page(String urlPart) {
        synchronized (pages) {
            for (int i = pages.size() - 1; i >= 0; i--)
                if (pages.get(i).url.contains(urlPart))
                    return pages.get(i);
        }
        return null;
    }

    /** The activity of this type that the host started, or null. */
    public static <T extends Activity> T activity(Class<T> type) {
        for (Launch launch : started)
            if (type.isInstance(launch.controller.get()))
                return type.cast(launch.controller.get());
        return null;
    }

    /** A dialog's title, or "" when it has none. */
    public static String title(Dialog dialog) {
        Object text = field(field(dialog, "mAlert"), "mTitle");
        return text == null ? "" : text.toString();
    }

    /** A dialog's message (a progress dialog keeps its own), or "" when it has none. */
    public static String message(Dialog dialog) {
        Object text = field(dialog, "mMessage");
        if (text == null)
            text = field(field(dialog, "mAlert"), "mMessage");
        return text == null ? "" : text.toString();
    }

    private static Object field(Object o, String name) {
        try {
            return o == null ? null : ReflectionHelpers.getField(o, name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Host() {}
}
