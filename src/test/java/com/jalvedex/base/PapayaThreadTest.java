/*
 * Drives the app's login and connection handling against the test game and web servers. The cases
 * are guest login, device-id login, a refused password that leads to the login page, server
 * messages, a server move, a dropped connection, and a retry once the server is up. Each test
 * waits on the shared EntryActivity.papaya state and on what the game server records in its
 * sessions, clients and received messages.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.jalvedex.AppTestBase;
import com.jalvedex.host.Host;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.stubs.GameServer;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PapayaThreadTest extends AppTestBase {
    /**
     * Reads a text view in the entry activity's first child tab, found by resource name through
     * RR.
     */
    private static String titleText(String id) {
        TitleActivity tab = EntryActivity.instance.childs.get(0);
        return ((TextView) tab.findViewById(RR.id(id))).getText().toString();
    }

    @Test
    public void guestStartShowsNameAndLoadsGamesWithSession() throws Exception {
        startLoggedIn();
        assertNotNull(dialog("Connecting..."));
        assertNotNull(dialog("Logging in..."));
        await(() -> titleText("userid_title").equals("Guest1"));
        assertEquals("Games", titleText("title_text"));
        // The session the app holds must be one the game server issued, and the web server must
        // have served the games page.
        assertTrue(game.sessions.contains(EntryActivity.papaya.sessionid));
        assertTrue(web.requested.contains("games"));
    }

    @Test
    public void knownDeviceLogsInWithItsAccount() throws Exception {
        startServers();
        // This device id is expected to log in as alice. The login message found for command 0
        // carries her name at position 3 and her password bytes at position 4.
        startApp("355000000000001");
        await(() -> "Alice".equals(EntryActivity.papaya.dispname));
        assertTrue(EntryActivity.papaya.deviceLogin);
        Vector<Object> login = game.await(0, 1000);
        assertEquals("alice", login.get(3));
        assertTrue(Arrays.equals("secret".getBytes(), (byte[]) login.get(4)));
    }

    @Test
    public void wrongPasswordOpensLoginPageWhoseFormLogsIn() throws Exception {
        startServers();
        // This device's password is refused, so no session is set and the login page opens. That
        // page's login call then logs in as Bob, and the login activity finishes.
        startApp("355000000000002");
        await(() -> Host.activity(PapayaLoginWebActivity.class) != null && Host.page("/a/newregnavi") != null);
        Dialog failed = dialog("Login Failed");
        assertEquals("Login failed due to incorrect Papaya ID/password", Host.message(failed));
        assertNull(EntryActivity.papaya.sessionid);
        PapayaLoginWebActivity login = Host.activity(PapayaLoginWebActivity.class);
        Host.onBridge(Host.page("/a/newregnavi").view, script -> script.login_pwd_("bob", "hunter2"));
        await(() -> "Bob".equals(EntryActivity.papaya.dispname));
        assertTrue(login.isFinishing());
    }

    @Test
    public void serverInfoFactAndRelogin() throws Exception {
        startLoggedIn();
        // Command 19's text shows as an alert and 36's text becomes the reconnecting dialog's
        // message. After 200 the app reconnects, which the server sees as a second 10000 message.
        game.sendAll(19, "Maintenance at noon");
        await(() -> alert("Maintenance at noon") != null);
        game.sendAll(36, "Papayas grow on trees.");
        game.sendAll(200);
        await(() -> received(10000) == 2 && EntryActivity.papaya.sessionid != null);
        assertEquals("Papayas grow on trees.", Host.message(dialog("Reconnecting...")));
    }

    @Test
    public void serverMovesClientAndUpdatesAccount() throws Exception {
        startLoggedIn();
        // After 201 the app connects again, leaving exactly one client with a session. A 10004
        // then changes the stored phone and refreshes the page, and the title shows the display
        // name.
        game.sendAll(201, "localhost");
        await(() -> received(10000) == 2 && game.clients.stream().filter(c -> c.sid != null).count() == 1);
        game.sendAll(10004, "guest2", "pw");
        await(() -> Host.scripts.contains("submitRefresh();"));
        assertEquals("guest2", EntryActivity.papaya.phone);
        assertEquals(EntryActivity.papaya.dispname, titleText("userid_title"));
    }

    @Test
    public void droppedConnectionReconnectsAndLogsIn() throws Exception {
        startLoggedIn();
        // Closing every connection on the server side must make the app reconnect and log in again
        // on a single client.
        for (GameServer.Client c : game.clients)
            c.close();
        await(() -> received(10000) == 2);
        await(() -> EntryActivity.papaya.sessionid != null && game.sessions.contains(EntryActivity.papaya.sessionid)
                && game.clients.size() == 1);
    }

    @Test
    public void retryConnectsOnceServerIsUp() throws Exception {
        startApp(null);
        await(() -> alert("Can't connect to server. Do you want to try again?") != null);
        startServers();
        alert("Can't connect to server. Do you want to try again?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> EntryActivity.papaya.sessionid != null);
        // The server starts only after the failed attempt, so exactly one 10003 reaches it.
        assertEquals(1, received(10003));
    }
}
