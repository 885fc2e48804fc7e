package com.jalvedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.host.Host;
import com.jalvedex.stubs.GameServer;
import com.jalvedex.stubs.WebServer;
import com.jalvedex.web.PapayaScript;
import com.jalvedex.web.PapayaWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app in Robolectric against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PageShadow.class, Host.PlatformViewAnimator.class, Host.PlatformActivityGroup.class })
public abstract class AppTestBase {
    protected GameServer game;
    protected WebServer web;
    protected ActivityController<EntryActivity> entry;

    @Before
    public void setUpHost() throws Exception {
        Host.prepare();
        game = new GameServer(new File("stubs/accounts.txt"));
        web = new WebServer(new File("stubs/web"), game);
    }

    @After
    public void tearDownHost() {
        if (entry != null)
            entry.pause().stop().destroy();
        web.stop();
        game.stop();
    }

    protected void startServers() throws Exception {
        game.start();
        web.start();
    }

    /** Starts the app on a device with this id (null for none). */
    protected EntryActivity startApp(String deviceId) {
        if (deviceId != null)
            shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                    .setDeviceId(deviceId);
        entry = Host.launch(EntryActivity.class);
        return entry.get();
    }

    /** Starts the app as a guest and waits for the Games page. */
    protected EntryActivity startLoggedIn() throws Exception {
        startServers();
        EntryActivity activity = startApp(null);
        await(() -> Host.page("/a/games") != null);
        return activity;
    }

    /** The page's link is followed, as the WebView asks its client on a tap. */
    protected static void follow(WebView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Whether the app has run this script on a page. */
    protected static boolean ran(String script) {
        synchronized (Host.scripts) {
            return Host.scripts.stream().anyMatch(s -> s.contains(script));
        }
    }

    /** The latest dialog, when it is an AlertDialog with this message. */
    protected static AlertDialog alert(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && Host.message(d).equals(message) ? (AlertDialog) d : null;
    }

    /** Makes a window.Papaya call from another thread, as the page's script does, and answers its result. */
    protected static <T> T page(PapayaWebView view, Function<PapayaScript, T> call) {
        CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> call.apply(view.getPapayaScript()));
        await(result::isDone);
        Host.step();
        return result.join();
    }

    /** The views of this type under the group, in order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    protected static void await(BooleanSupplier condition) {
        assertTrue(Host.runUntil(condition, 20000));
    }

    /** The latest shown dialog with this title, or null. */
    protected static Dialog dialog(String title) {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (Host.title(d).equals(title))
                return d;
        }
        return null;
    }

    /** The number of messages with this command the game server has received. */
    protected int received(int cmd) {
        synchronized (game.received) {
            return (int) game.received.stream().filter(m -> m.get(0).equals(cmd)).count();
        }
    }
}
