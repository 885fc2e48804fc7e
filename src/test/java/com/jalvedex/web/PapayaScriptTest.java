/*
 * Exercises the window.Papaya bridge that page scripts call: bars, menus, avatar bars, indicators,
 * ads, chip exchange, more games, dialogs, the score form and title history. Each call goes
 * through page(), which runs it off the main thread as a page script would and then steps the
 * host. Results are checked on the views the call adds to the web view, on its answers, or on the
 * scripts the app runs back on the page.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.jalvedex.AppTestBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.host.Host;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.PapayaAvatarBar;
import com.jalvedex.view.PapayaGameScrollActivity;
import com.jalvedex.view.PapayaHorizontalBar;
import com.jalvedex.view.PapayaWebMenuView;
import com.jalvedex.view.PushButton;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PapayaScriptTest extends AppTestBase {
    private PapayaWebView view;

    /**
     * Keeps the games activity's first web view, on which every bridge call below is made.
     */
    private void open() throws Exception {
        startLoggedIn();
        view = PapayaGameWebActivity.instance().getWebViewManager()._webView;
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(RR.id(id))).getText().toString();
    }

    @Test
    public void horizontalBarTabsRunTheirActions() throws Exception {
        open();
        // The second tab is created active, so its button starts selected. A tab with no action
        // still gets a button.
        page(view, s -> { s.horibarCreate_json_x_y_w_h_("bar", "{\"tabs\":[{\"text\":\"All\",\"action\":\"all()\"},"
                + "{\"text\":\"Cards\",\"action\":\"cards()\",\"active\":1},{\"text\":\"Board\"}]}", 0, 0, 320, 40);
                s.horibarShow_("bar"); return null; });
        PapayaHorizontalBar bar = views(view, PapayaHorizontalBar.class).get(0);
        assertEquals(3, views(bar, PushButton.class).size());
        assertTrue(views(bar, PushButton.class).get(1).isSelected());
        // A clicked tab's action runs on the page after a host step.
        views(bar, PushButton.class).get(1).performClick();
        Host.step();
        assertTrue(ran("cards()"));
        // Moving the bar sets its absolute y, and reloading rebuilds its buttons from the new tab
        // list.
        page(view, s -> { s.horibarSet_x_y_w_h_("bar", 0, 50, 320, 40); s.horibarReload_json_("bar", "{\"tabs\":[{\"text\":\"One\"}]}"); return null; });
        assertEquals(50, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
        assertEquals(1, views(bar, PushButton.class).size());
        page(view, s -> { s.horibarHide_("bar"); return null; });
        assertNull(bar.getParent());
        // After dispose the name is forgotten, so showing it again adds nothing.
        page(view, s -> { s.horibarDispose_("bar"); s.horibarShow_("bar"); return null; });
        assertTrue(views(view, PapayaHorizontalBar.class).isEmpty());
    }

    @Test
    public void menuRowsRunActionOrReportTap() throws Exception {
        open();
        page(view, s -> { s.menuCreate_json_x_y_w_h_("m", "{\"rowHeight\":30,\"items\":[{\"text\":\"Rules\"},"
                + "{\"text\":\"Scores\",\"action\":\"scores()\"}]}", 10, 20, 100, 300); s.menuShow_("m"); return null; });
        PapayaWebMenuView menu = views(view, PapayaWebMenuView.class).get(0);
        page(view, s -> { s.menuPack_("m"); return null; });
        // menuPack fits the height to the rows, each row plus one divider. With a divider of d,
        // the frame becomes [10,20,100,60+2d].
        int height = (30 + menu.getDividerHeight()) * 2;
        assertEquals("[10,20,100," + height + "]", page(view, s -> s.menuFrame_("m")));
        // A row with no action reports its tap as menutapped with the menu name and row index as
        // strings, while a row with an action runs it.
        shadowOf(menu).performItemClick(0);
        shadowOf(menu).performItemClick(1);
        Host.step();
        assertTrue(ran("menutapped('m', '0')") && ran("scores()"));
        page(view, s -> { s.menuSet_x_y_w_h_("m", 1, 2, 3, 4); return null; });
        assertEquals("[1,2,3,4]", page(view, s -> s.menuFrame_("m")));
        page(view, s -> { s.menuHide_("m"); return null; });
        assertNull(menu.getParent());
        // An unknown menu name answers a frame of zeros.
        assertEquals("[0,0,0,0]", page(view, s -> s.menuFrame_("none")));
    }

    @Test
    public void avatarBarLoadsItemsSelectsAndReportsTaps() throws Exception {
        open();
        // Item buttons exist only after items_url has been fetched, so they are awaited.
        page(view, s -> { s.avatarBarCreate_json_x_y_w_h_("a", "{\"items_url\":\"avatar/items.json\"}", 0, 300, 320, 60);
                s.avatarBarShow_("a"); return null; });
        PapayaAvatarBar bar = views(view, PapayaAvatarBar.class).get(0);
        await(() -> views(bar, ImageButton.class).size() == 2 && views(bar, ImageButton.class).get(1).isEnabled());
        assertEquals(1, (int) page(view, s -> s.avatarBarVisible_("a")));
        // Nothing is selected at first, which answers -1.
        assertEquals(-1, (int) page(view, s -> s.avatarBarSelectedIndex_("a")));
        page(view, s -> { s.avatarBarSet_index_selected_("a", 1, 1); s.avatarBarSet_scroll_animated_("a", 0, 0); return null; });
        assertEquals(1, (int) page(view, s -> s.avatarBarSelectedIndex_("a")));
        // The tap reports avatarbartapped at once with an empty image part. It reports again once
        // the item's image is cached, now with its content URI followed by a tilde.
        views(bar, ImageButton.class).get(1).performClick();
        Host.step();
        assertTrue(ran("avatarbartapped(0, 1, 12, '', '"));
        PapayaWebCache cache = EntryActivity.instance.getWebCache();
        await(() -> {
            String shirt = cache.cacheContentUri("http://w2.webhost.example:8080/a/avatar/shirt.png");
            return shirt != null && ran("avatarbartapped(0, 1, 12, '" + shirt + "~");
        });
        page(view, s -> { s.avatarBarHide_("a"); return null; });
        assertEquals(0, (int) page(view, s -> s.avatarBarVisible_("a")));

        // Reloading from avatar/none.json leaves the bar showing its failure text.
        page(view, s -> { s.avatarBarReload_json_("a", "{\"items_url\":\"avatar/none.json\"}"); return null; });
        await(() -> views(bar, TextView.class).stream().anyMatch(
                t -> t.getVisibility() == View.VISIBLE && t.getText().toString().equals("Failed to load the items")));
        // Dispose removes the bar even while it is shown.
        page(view, s -> { s.avatarBarShow_("a"); s.avatarBarDispose_("a"); return null; });
        assertTrue(views(view, PapayaAvatarBar.class).isEmpty());
        page(view, s -> { s.avatarBarCreate_json_x_y_w_h_("b", "{\"items_url\":\"avatar/items.json\"}", 0, 300, 320, 60);
                s.avatarBarShow_("b"); return null; });
        PapayaAvatarBar second = views(view, PapayaAvatarBar.class).get(0);
        await(() -> views(second, ImageButton.class).size() == 2);
        page(view, s -> { s.avatarBarDispose_("b"); return null; });
        assertTrue(views(second, ImageButton.class).isEmpty()); // its items and their fetches are dropped
    }

    @Test
    public void indicatorsShowHideAndReportFrames() throws Exception {
        open();
        // Frames come back with a comma and a space between numbers, unlike the menu's frames, and
        // the last frame set is kept after hiding.
        page(view, s -> { s.indicatorCreate_x_y_w_h_("i", 5, 6, 20, 21); s.indicatorShow_("i"); return null; });
        assertEquals(1, (int) page(view, s -> s.indicatorVisible_("i")));
        assertEquals("[5, 6, 20, 21]", page(view, s -> s.indicatorFrame_("i")));
        page(view, s -> { s.indicatorSet_x_y_w_h_("i", 7, 8, 9, 10); s.indicatorHide_("i"); return null; });
        assertEquals("[7, 8, 9, 10]", page(view, s -> s.indicatorFrame_("i")));
        assertEquals(0, (int) page(view, s -> s.indicatorVisible_("i")));
    }

    @Test
    public void adViewTakesGenderAndBirthdayFromServer() throws Exception {
        open();
        // Command 93 carries gender 1 and an eight-digit birthday. The ad view then gets FEMALE
        // and the birthday split into year, month and day numbers.
        game.sendAll(93, 1, "19850607");
        await(() -> EntryActivity.papaya.bday != null);
        page(view, s -> { s.showAdmobx_y_w_(0, 400, 320); return null; });
        AdView ad = views(view, AdView.class).get(0);
        assertEquals(400, ((AbsoluteLayout.LayoutParams) ad.getLayoutParams()).y);
        assertEquals(AdManager.Gender.FEMALE, AdManager.gender);
        assertArrayEquals(new int[] { 1985, 6, 7 }, AdManager.birthday);
    }

    @Test
    public void exchangeChipsCountsAndAnswersThePage() throws Exception {
        open();
        // Two adds and one decrease leave 1 papaya, shown as 100 chips.
        page(view, s -> { s.showExchangeChipsx_y_papaya_(10, 20, 50); return null; });
        AbsoluteLayout chips = (AbsoluteLayout) view.findViewById(RR.id("chip_seekbar")).getParent();
        chips.findViewById(RR.id("chip_add")).performClick();
        chips.findViewById(RR.id("chip_add")).performClick();
        chips.findViewById(RR.id("chip_decrease")).performClick();
        assertEquals("1", text(chips, "chip_papaya"));
        assertEquals("100", text(chips, "chip_chip"));
        // Confirm reports the count through exchangePapaya and cancel calls cancelExchange, both
        // on the page.
        chips.findViewById(RR.id("chip_confirm")).performClick();
        chips.findViewById(RR.id("chip_cancel")).performClick();
        Host.step();
        assertTrue(ran("exchangePapaya(1)") && ran("cancelExchange()"));
    }

    @Test
    public void moreGamesListsGamesAndOpensTheOneInPlace() throws Exception {
        open();
        page(view, s -> { s.showMoreGames_("{\"buttons\":[{\"icon\":\"papaya_cache_file://images/logo.png\",\"url\":\"http://games.example/1\"},"
                + "{\"url\":\"http://games.example/2\"}]}"); return null; });
        await(() -> Host.activity(PapayaGameScrollActivity.class) != null);
        PapayaGameScrollActivity more = Host.activity(PapayaGameScrollActivity.class);
        // the game with an icon is first, in place; the other waits for its icon
        await(() -> views(more.getWindow().getDecorView(), ImageButton.class).stream().anyMatch(View::isEnabled));
        // Clicking the enabled button starts an external intent whose data is that game's URL.
        views(more.getWindow().getDecorView(), ImageButton.class).stream().filter(View::isEnabled).findFirst().get().performClick();
        Host.step();
        assertEquals("http://games.example/1", Host.external.get(0).intent.getDataString());
    }

    @Test
    public void dialogsCallBackIntoThePage() throws Exception {
        open();
        // The second of the two buttons takes the negative slot, so clicking that slot runs no().
        page(view, s -> { s.alertShow_("{\"title\":\"Leave?\",\"text\":\"Sure\",\"icon\":1,\"buttons\":[{\"text\":\"Yes\",\"action\":\"yes()\"},{\"text\":\"No\",\"action\":\"no()\"}]}"); return null; });
        AlertDialog alert = alert("Sure");
        assertEquals("Leave?", Host.title(alert));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Picking row 2 skips the separator and lands on Blue, so the page's v and t ids get its
        // value and text and picked gets the value. The Red row, marked selected, shows its
        // accessory.
        page(view, s -> { s.selectorShow_("{\"title\":\"Colour\",\"valueid\":\"v\",\"textid\":\"t\",\"action\":\"picked\",\"options\":["
                + "{\"text\":\"Red\",\"value\":\"r\",\"icon\":\"papaya_cache_file://images/logo.png\",\"selected\":\"1\"},"
                + "{\"type\":\"separator\"},{\"text\":\"Blue\",\"value\":2}]}"); return null; });
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(RR.id("list_item_3_accessory")).getVisibility());
        shadowOf(list).performItemClick(2);
        // initMonth 2 comes back as month 3 in both the callback and m, and the text id gets the
        // formatted date.
        page(view, s -> { s.datePickerShow_("{\"initYear\":\"2010\",\"initMonth\":\"2\",\"initDay\":\"5\",\"action\":\"dated\",\"datetext\":\"dt\",\"month\":\"m\"}"); return null; });
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page(view, s -> { s.multipleLineInputShow_("{\"title\":\"Note\",\"initValue\":\"hi\",\"callback\":\"noted\",\"id\":\"n1\"}"); return null; });
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(RR.id("multitext"))).setText("it's done");
        // This button still reports the typed text to the callback with its quote escaped,
        // followed by the given id.
        input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.step();
        assertTrue(ran("no()") && ran("v=2") && ran("t='Blue'") && ran("picked(2)") && ran("dated(2010, 3, 5)")
                && ran("m=3") && ran("dt='Mar 5, 2010'") && ran("noted('n1','it\\'s done')"));

        // The progress dialog shows the message. Hiding it and showing the mask makes the
        // manager's loading view visible, and maskHide sets it to GONE.
        page(view, s -> { s.progressDlgShow_msg_("Wait", "Saving"); return null; });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing() && Host.message(progress).equals("Saving"));
        page(view, s -> { s.progressDlgHide(); s.maskShow_("Busy"); return null; });
        assertTrue(!progress.isShowing() && games()._loadingView.getVisibility() == View.VISIBLE);
        page(view, s -> { s.maskHide(); return null; });
        assertEquals(View.GONE, games()._loadingView.getVisibility());
    }

    /**
     * Reads the manager each time, because a slide to a new page replaces its _webView.
     */
    private static PapayaWebViewManager games() {
        return PapayaGameWebActivity.instance().getWebViewManager();
    }

    @Test
    public void submitScoreSendsNicknameWithChosenCountry() throws Exception {
        open();
        // Confirming before a nickname is typed sends no 10004 message.
        page(view, s -> { s.showSubmitScoreDialog(500); return null; });
        View submit = (View) view.findViewById(RR.id("submit_confirm")).getParent().getParent();
        assertEquals("Score:500", text(submit, "score_label"));
        submit.findViewById(RR.id("submit_confirm")).performClick();
        Host.step();
        assertEquals(0, received(10004));
        submit.findViewById(RR.id("select_country")).performClick();
        await(() -> Host.activity(CountryCodeActivity.class) != null);
        // Row 14 of the country list is expected to be United Kingdom, whose code 44 is sent along
        // with the name.
        shadowOf((ListView) Host.activity(CountryCodeActivity.class).findViewById(RR.id("countries"))).performItemClick(14);
        View form = submit;
        await(() -> text(form, "select_country").equals("United Kingdom"));
        ((EditText) submit.findViewById(RR.id("nickname"))).setText("Ace");
        submit.findViewById(RR.id("submit_confirm")).performClick();
        // The 10004 message carries the nickname, country code and country name at positions 3 to
        // 5. After the page refreshes, the display name and the title show the nickname.
        Vector<Object> sent = game.await(10004, 5000);
        assertEquals("Ace", sent.get(3));
        assertEquals("44", sent.get(4));
        assertEquals("United Kingdom", sent.get(5));
        await(() -> ran("submitRefresh();"));
        assertEquals("Ace", EntryActivity.papaya.dispname);
        assertEquals("Ace", text(PapayaGameWebActivity.instance().getWindow().getDecorView(), "userid_title"));
        // Showing the form again reuses the same view, still under the web view, now with the new
        // score.
        page(view, s -> { s.showSubmitScoreDialog(700); return null; }); // again, after the confirmed one
        assertEquals(view, submit.getParent());
        assertEquals("Score:700", text(submit, "score_label"));
    }

    @Test
    public void titleHistoryAndDeviceFacts() throws Exception {
        open();
        // Sliding to a new page pushes one history entry and swaps in a new web view, which is
        // then read fresh.
        follow(view, "papaya://slidenewpage?more");
        await(() -> games()._histories.size() == 1);
        PapayaWebView more = games()._webView;
        // The title joins the history's titles with "->". Clearing the history leaves only the
        // current title.
        page(more, s -> { s.setTitleJson_("{\"title\":\"Settings\"}"); s.webloaded(); return null; });
        await(() -> text(PapayaGameWebActivity.instance().getWindow().getDecorView(), "title_text").equals("Games->Settings"));
        page(more, s -> { s.clearBrowserHistory(); return null; });
        await(() -> games()._histories.isEmpty()
                && text(PapayaGameWebActivity.instance().getWindow().getDecorView(), "title_text").equals("Settings"));
        // Orientation, model, version and language are joined to compare all of them against the
        // fixed values of the test environment in one check.
        assertEquals("1 6 133 en", page(more, s -> s.orientation() + " " + s.model() + " " + s.version() + " " + s.language()));
        // The log calls must not disturb the bridge, and DUID answers EntryActivity.deviceId.
        assertEquals(EntryActivity.deviceId, page(more, s -> { s.log_("a"); s.d_("b"); return s.DUID(); }));
    }
}
