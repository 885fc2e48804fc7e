/*
 * The host's part, not the app's: Robolectric stands in for the device. This turns off the
 * platform's SDK-sandbox check that Robolectric can't serve (so ActivityGroup can start its
 * child activities), drives the paused main looper, starts the activities the app asks for and
 * ends those that finish, and does the pages' part that Robolectric's WebView does not run: a
 * loaded page finishes, and the app's window.Papaya.webloaded() call reaches the script
 * interface from a bridge thread. Dialog texts are read for whoever watches.
 */
package com.jalvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvedex.web.PapayaScript;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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

    private static final ConcurrentLinkedQueue<Load> loads = new ConcurrentLinkedQueue<Load>();
    /** Every page that finished loading, in order. */
    public static final List<Load> pages = Collections.synchronizedList(new ArrayList<Load>());
    /** Every script the app ran on a page, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /** Activities this host started for the app. */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
    /** Intents for other apps (a market link, the picture picker). */
    public static final List<Intent> external = new ArrayList<Intent>();
    private static final ExecutorService bridge = Executors.newSingleThreadExecutor();

    /** Turns off the platform flag that makes LocalActivityManager fail under Robolectric. */
    public static void prepare() {
        loads.clear();
        pages.clear();
        scripts.clear();
        started.clear();
        external.clear();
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
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One turn of the device: the looper, started and finished activities, and the pages. */
    public static void step() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                external.add(intent);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                started.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(started)) {
            if (c.get().isFinishing()) {
                started.remove(c);
                c.pause().stop().destroy();
            }
        }
        Load load;
        while ((load = loads.poll()) != null) {
            if (load.html != null) {
                pages.add(load);
                shadowOf(load.view).getWebViewClient().onPageFinished(load.view, load.url);
            } else if (load.url.startsWith("javascript:")) {
                String js = load.url.substring("javascript:".length());
                scripts.add(js);
                if (js.contains("window.Papaya.webloaded()"))
                    onBridge(load.view, script -> script.webloaded());
            }
        }
        idle();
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
        for (ActivityController<? extends Activity> c : started)
            if (type.isInstance(c.get()))
                return type.cast(c.get());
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
