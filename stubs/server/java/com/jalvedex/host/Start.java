/*
 * The start, not a test: starts the stand-in game and web servers, runs EntryActivity in
 * Robolectric (the host) and prints what a person would see as it appears: each dialog's title
 * and message, the title bar's texts and each page the web view loads. It ends when the app
 * finishes, or after -Dstart.seconds (60 by default); -Dstart.device=<id> gives the device an id.
 * Run: mvn -B -q test -Dtest=Start
 */
package com.jalvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.stubs.GameServer;
import com.jalvedex.stubs.WebServer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PageShadow.class, Host.PlatformViewAnimator.class, Host.PlatformActivityGroup.class })
public class Start {
    private final Set<Dialog> seen = new HashSet<Dialog>();
    private String titleBar = "";
    private int pagesShown = 0;

    @Test
    public void run() throws Exception {
        GameServer game = new GameServer(new File("stubs/accounts.txt"));
        WebServer web = new WebServer(new File("stubs/web"), game);
        game.start();
        web.start();
        try {
            Host.prepare();
            String device = System.getProperty("start.device");
            if (device != null)
                shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
            ActivityController<EntryActivity> entry = Host.launch(EntryActivity.class);
            Host.runUntil(() -> {
                show();
                return entry.get().isFinishing();
            }, Long.getLong("start.seconds", 60) * 1000);
            System.out.println(entry.get().isFinishing() ? "[app finished]" : "[time is up]");
            entry.pause().stop().destroy();
        } finally {
            web.stop();
            game.stop();
        }
    }

    private void show() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (seen.add(d))
                System.out.println("[dialog] " + Host.title(d) + " | " + Host.message(d));
        }
        if (EntryActivity.instance != null) {
            StringBuilder bar = new StringBuilder();
            for (TitleActivity t : EntryActivity.instance.childs)
                bar.append(text(t, "userid_title")).append(" | ").append(text(t, "title_text")).append("  ");
            if (!bar.toString().equals(titleBar))
                System.out.println("[title] " + (titleBar = bar.toString()));
        }
        while (pagesShown < Host.pages.size()) {
            Host.Load page = Host.pages.get(pagesShown++);
            Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(page.html);
            System.out.println("[page] " + page.url + " (" + (m.find() ? m.group(1) : "") + ")");
        }
    }

    private static String text(TitleActivity activity, String id) {
        TextView view = (TextView) activity.findViewById(RR.id(id));
        return view == null || view.getVisibility() != TextView.VISIBLE ? "" : view.getText().toString();
    }
}
