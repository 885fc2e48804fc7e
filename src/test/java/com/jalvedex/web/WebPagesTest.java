package com.jalvedex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AppTestBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.host.Host;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class WebPagesTest extends AppTestBase {
    /**
     * Looks up the game activity's manager again on every call rather than keeping one, so each
     * check reads whatever instance is current at that moment.
     */
    private PapayaWebViewManager games() {
        return PapayaGameWebActivity.instance().getWebViewManager();
    }

    private static String title() {
        return ((TextView) PapayaGameWebActivity.instance().findViewById(RR.id("title_text"))).getText().toString();
    }

    /**
     * Only a key-down event is sent, and it goes to the entry activity, which receives the back
     * key for the app.
     */
    private static void back() {
        EntryActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Answers an empty string before any page has loaded, so the path comparisons inside await
     * conditions can run without a null check.
     */
    private static String path(PapayaWebView view) {
        return view.getPapayaURI() == null ? "" : view.getPapayaURI().getPath();
    }

    @Test
    public void newPageGrowsHistoryAndBackReturnsThenAsksToExit() throws Exception {
        startLoggedIn();
        // slidenewpage opens the page as a new level: the title gains "->More" and the earlier
        // page goes onto the history.
        follow(games()._webView, "papaya://slidenewpage?more");
        await(() -> title().equals("Games->More"));
        assertEquals("/a/more", path(games()._webView));
        back();
        // Back pops that history level, returning to /a/games, so the history is empty again.
        await(() -> title().equals("Games") && path(games()._webView).equals("/a/games"));
        assertTrue(games()._histories.isEmpty());
        back();
        // With no history left, back asks to exit instead of navigating.
        await(() -> alert("Are you sure to exit Papaya?") != null);
    }

    @Test
    public void slidesShowThePageWithTheirAnimation() throws Exception {
        startLoggedIn();
        // Each pair is a link command and the in-animation it is expected to set; slideno is
        // expected to set none.
        String[][] slides = { { "slidetoleft", "push_left_in" }, { "slidetoright", "push_right_in" },
                { "slidetotop", "push_down_in" }, { "slidetobottom", "push_up_in" }, { "slideno", null } };
        String page = "more";
        for (String[] slide : slides) {
            // Alternates the target so every link changes the page: the five slides go to photos,
            // more, photos, more, photos.
            page = page.equals("more") ? "photos" : "more";
            String expected = "/a/" + page;
            follow(games()._webView, "papaya://" + slide[0] + "?" + page);
            await(() -> path(games()._webView).equals(expected) && games()._webView.getVisibility() == View.VISIBLE);
            // Checks only whether an animation is set, not which resource it came from.
            assertEquals(slide[1] == null, games()._flipper.getInAnimation() == null);
        }
        // Slides replace the page without pushing history, unlike slidenewpage.
        assertTrue(games()._histories.isEmpty());
    }

    @Test
    public void leftButtonOfTitleRunsItsAction() throws Exception {
        startLoggedIn();
        games()._webView.setPapayaTitleJson(new org.json.JSONObject("{\"title\":\"T\",\"leftbtn\":{\"text\":\"Done\",\"action\":\"done()\"}}"));
        // A title with a left button takes over back: its action runs, and no exit prompt appears.
        back();
        Host.step();
        assertTrue(ran("done()"));
        assertNull(alert("Are you sure to exit Papaya?"));
    }

    @Test
    public void failedPageShowsErrorAndLoginPageRetries() throws Exception {
        startServers();
        // Starting with this id leads to the login activity rather than the game tabs, so the
        // failure is shown on the login page.
        startApp("355000000000002");
        await(() -> Host.activity(PapayaLoginWebActivity.class) != null && Host.page("/a/newregnavi") != null);
        PapayaWebViewManager login = Host.activity(PapayaLoginWebActivity.class).getWebViewManager();
        follow(login._webView, "papaya://slideno?missing");
        await(() -> alert("Failed to load the page!") != null);
        alert("Failed to load the page!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the alert's positive button reloads the page, so the server sees the missing
        // page requested twice.
        await(() -> web.requested.stream().filter("missing"::equals).count() == 2);
    }

    @Test
    public void ajaxCallsBackWithContentOrUndefined() throws Exception {
        startLoggedIn();
        follow(games()._webView, "papaya://ajax~gotnews~7?news");
        // The content reaches the callback with its quotes escaped and its newline written as \n,
        // followed by the request id '7', and ajaxFinished_ then reports the same id.
        await(() -> ran("gotnews('<p>Tournament on Friday: \\\"Dots\\\" finals.</p>\\n', '7');") && ran("window.Papaya.ajaxFinished_('7');"));
        follow(games()._webView, "papaya://ajax~gotnews~8?nonews");
        // A page the server lacks still calls back, passing undefined as the content.
        await(() -> ran("gotnews(undefined, '8');"));
    }

    @Test
    public void cachedFilesBecomeContentUrisAndBundledOnesAssets() throws Exception {
        startLoggedIn();
        PapayaWebCache cache = EntryActivity.instance.getWebCache();
        String logo = "http://w2.webhost.example:8080/a/images/logo.png";
        follow(games()._webView, "papaya://slideno?gallery");
        await(() -> Host.page("/a/gallery") != null && cache.cachedFile(logo, true) != null);
        String html = Host.page("/a/gallery").html;
        // On the first load the logo is not cached yet, so the page keeps its remote url, while
        // the bundled stylesheet already points into the app's assets.
        assertTrue(html.contains("\"" + logo + "\""));
        assertTrue(html.contains("\"file:///android_asset/web-resources/style.css\""));
        String content = cache.cacheContentUri(logo);
        assertEquals(content, games()._webView.getPapayaScript().cachePath_("images/logo.png"));
        // A path with no cached file comes back unchanged.
        assertEquals("images/none.png", games()._webView.getPapayaScript().cachePath_("images/none.png"));
        // Clearing the recorded pages makes the next wait see only the second load.
        Host.pages.clear();
        follow(games()._webView, "papaya://slideno?gallery");
        await(() -> Host.page("/a/gallery") != null);
        // The second render uses the content URI of the file cached during the first.
        assertTrue(Host.page("/a/gallery").html.contains("\"" + content + "\""));
        byte[] served = IOUtils.dataFromStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(content)));
        // The bytes read through the content resolver must equal the stub server's own logo file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/web/images/logo.png").toPath()), served);

        // a fetch under way is still known to the cache
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The handler blocks until the test releases it (for at most ten seconds), holding the
        // fetch open while the queue is checked.
        ReflectionHelpers.<HttpServer>getField(web, "_server").createContext("/a/slow", exchange -> {
            asked.countDown();
            try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        URI slow = URI.create("http://w2.webhost.example:8080/a/slow");
        cache.appendRequest(new PapayaUrlRequest(slow, true));
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertTrue(cache.existInQueue(slow));
        answer.countDown();
        // Once the 404 comes back, the request leaves the queue.
        await(() -> !cache.existInQueue(slow));
    }

    @Test
    public void photosFromCameraAndPicturesAreUploadedAndSaved() throws Exception {
        startLoggedIn();
        follow(games()._webView, "papaya://changehp");
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser has three items; item 0 takes a picture, item 1 picks one and item 2 opens
        // the photos page, as the steps below use them.
        assertEquals(3, shadowOf(choose).getItems().length);
        shadowOf(choose).clickOnItem(0);
        await(() -> Host.activity(PapayaWebCameraActivity.class) != null);
        PapayaWebCameraActivity camera = Host.activity(PapayaWebCameraActivity.class);
        SurfaceView preview = views(camera.getWindow().getDecorView(), SurfaceView.class).get(0);
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder()); // as the device shows it
        ((SurfaceHolder.Callback) preview).surfaceChanged(preview.getHolder(), 0, 640, 480);
        RoboMenu menu = new RoboMenu(camera);
        camera.onCreateOptionsMenu(menu); // once, as the platform does; prepared at each opening
        camera.onPrepareOptionsMenu(menu);
        // Before any picture is taken, the options menu has no items.
        assertEquals(0, menu.size());
        camera.onPictureTaken(new byte[] { 9 }, null); // the device's camera
        camera.onPrepareOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(1)).click(); // Restart
        camera.onPrepareOptionsMenu(menu);
        assertEquals(0, menu.size());
        camera.onPictureTaken(new byte[] { 1, 2, 3 }, null);
        camera.onPrepareOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        await(() -> ran("changehp()") && games()._loadingView.getVisibility() == View.GONE);
        // Only the second picture's bytes reach the game server, not the discarded one.
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) game.await(64, 1000).get(1));

        follow(games()._webView, "papaya://uploadphoto");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Picking a picture sends an intent to another app, which Host lists under external rather
        // than starting.
        await(() -> !Host.external.isEmpty());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(new File("stubs/web/images/logo.png").toPath())));
        // The picker's answer goes back through onActivityResult with the registered content uri,
        // whose bytes are then uploaded.
        Host.external.get(0).answer(Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> ran("photouploaded(2)"));
        assertEquals(1193046, game.await(57, 1000).get(3));

        follow(games()._webView, "papaya://changehp");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        await(() -> Host.page("/a/photos?pub=1&hpmode=1") != null);

        // The registered stream receives whatever the app writes for the media store's first
        // picture, which is why its size is checked.
        ByteArrayOutputStream album = new ByteArrayOutputStream(); // the device's media store
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), album); // its first picture
        follow(games()._webView, "papaya://savetoalbum~9?images/logo.png");
        // The callback gets the saved count and the request id '9' from the link.
        await(() -> ran("photosaved(1, '9')"));
        assertTrue(album.size() > 0);
    }

    @Test
    public void countryTabsCacheLogoutMarketAndDialogs() throws Exception {
        startLoggedIn();
        follow(games()._webView, "papaya://showcountry~countrychosen");
        await(() -> Host.activity(CountryCodeActivity.class) != null);
        ListView countries = (ListView) Host.activity(CountryCodeActivity.class).findViewById(RR.id("countries"));
        // Item 1 of the list is expected to be Australia with calling code 61.
        shadowOf(countries).performItemClick(1);
        await(() -> ran("countrychosen('Australia', '61')"));

        follow(games()._webView, "papaya://switchtab~games");
        // switchtab with no page named keeps the first tab selected.
        assertEquals(0, EntryActivity.instance.currentIndex);
        follow(games()._webView, "papaya://switchtab~games?more");
        await(() -> Host.page("/a/more") != null);
        follow(games()._webView, "papaya://openMarket?market://details?id=com.jalvedex.papayaFive");
        Host.step();
        // The market link has no component, so it lands in Host.external with the market uri as
        // its data.
        assertEquals(Uri.parse("market://details?id=com.jalvedex.papayaFive"), Host.external.get(0).intent.getData());
        follow(games()._webView, "papaya://showalert~{\"text\":\"Hi\"}");
        follow(games()._webView, "papaya://createselector~{\"id\":1}");
        follow(games()._webView, "papaya://createdatepicker~{\"id\":2}");
        Host.step();
        // Each page dialog command is passed back to the page as a script call carrying its JSON
        // unchanged.
        assertTrue(ran("window.Papaya.alertShow_({\"text\":\"Hi\"})") && ran("window.Papaya.selectorShow_({\"id\":1})")
                && ran("window.Papaya.datePickerShow_({\"id\":2})"));

        Configuration landscape = new Configuration(EntryActivity.instance.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        EntryActivity.instance.onConfigurationChanged(landscape);
        Host.step();
        // 2 is the value of Configuration.ORIENTATION_LANDSCAPE, and the flipper's background
        // switches to the landscape drawable.
        assertTrue(ran("changeorientation(2)"));
        assertEquals(RR.drawable("web_background_lanscape"), shadowOf(games()._flipper.getBackground()).getCreatedFromResId());

        File cached = new File(EntryActivity.instance.getWebCache().getCacheDir(), "x");
        IOUtils.writeBytesToFile(cached, new byte[] { 1 });
        follow(games()._webView, "papaya://clearcache");
        // Clearing shows a dialog at once; the file is removed afterwards, so the test waits for
        // that.
        assertNotNull(ShadowDialog.getLatestDialog());
        await(() -> !cached.exists());
        assertEquals("Clear Cache", Host.title(ShadowDialog.getLatestDialog()));

        follow(games()._webView, "papaya://papayalogout");
        assertTrue(EntryActivity.instance.isFinishing());
        assertTrue(EntryActivity.papaya.logout);
        Thread.sleep(500);
        // Logout finishes the entry activity but leaves the network thread running, which is still
        // alive after half a second.
        assertTrue(EntryActivity.papaya.isAlive()); // the network thread goes on until the app quits
    }
}
