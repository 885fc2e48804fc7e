/*
 * Plays games through the app's game engine. Games start from links on the games page, and the
 * tests check the engine's state, its drawing and the messages exchanged with the game server.
 * Helpers read the engine's globals vector and the games web view by reflection, draw a frame into
 * a 320 by 480 bitmap, and send touches straight to the engine. Every test logs in as a guest
 * first, and most games end by touching the exit place and waiting for the canvas activity and the
 * engine to go away.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.AppTestBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.host.Host;
import com.jalvedex.stubs.GameScript;
import com.jalvedex.stubs.GameServer;
import com.jalvedex.web.PapayaWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives real drawing, so pixel colours in a frame can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends AppTestBase {
    private static PapayaWebView games() {
        return ReflectionHelpers.getField(PapayaGameWebActivity.instance().getWebViewManager(), "_webView");
    }

    private static GameEngine engine() {
        return EntryActivity.papaya.engine;
    }

    private static Object global(int index) {
        Vector<?> globals = ReflectionHelpers.getField(engine(), "globals");
        // Answers null past the end of the vector, so a global the script has not set yet can be
        // polled without an exception.
        return index < globals.size() ? globals.get(index) : null;
    }

    private static Bitmap draw() {
        // Draws onto a fresh bitmap, so pixels can be read at the same coordinates the touches
        // use.
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        engine().draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(int x, int y) {
        // Only a down event is sent, and it goes to the engine directly rather than through a
        // view.
        engine().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Waits for the game screen to run the script's start. */
    private static CanvasActivity playing() {
        // Both must be checked, because the engine is read from EntryActivity.papaya and not from
        // the activity.
        await(() -> Host.activity(CanvasActivity.class) != null && engine() != null && engine().state == 1);
        return Host.activity(CanvasActivity.class);
    }

    private static void exit() {
        // Touching this place ends play. The wait makes sure the screen and the engine are both
        // gone before the next game starts.
        touch(300, 460);
        await(() -> Host.activity(CanvasActivity.class) == null && engine() == null);
    }

    @Test
    public void playNowSingleGameAndJoinTableRunTheServersScript() throws Exception {
        startLoggedIn();
        // A play-now link starts game 1, running the script the server sends.
        follow(games(), "papaya://playnow~1");
        playing();
        assertEquals(50, engine().process); // the loading screen showed while the data came
        assertEquals(160, global(11));
        await(() -> (Integer) global(17) > 1); // execute, each tick
        Bitmap frame = draw();
        // The checks cover a shape the script draws, an image from the image set and a font glyph,
        // so each kind of drawing is exercised.
        assertEquals(Color.RED, frame.getPixel(160, 240));
        assertEquals(Color.WHITE, frame.getPixel(100, 300));
        assertEquals(Color.rgb(0, 160, 0), frame.getPixel(288, 18)); // the image set's first image
        assertEquals(Color.BLACK, frame.getPixel(10, 10)); // the font's D
        // The script stores the touch's x, 100, in global 20. The next frame draws red at the
        // touch and blue 30 pixels to its right.
        touch(100, 200);
        await(() -> Integer.valueOf(100).equals(global(20)));
        frame = draw();
        assertEquals(Color.RED, frame.getPixel(100, 200));
        assertEquals(Color.BLUE, frame.getPixel(130, 200));
        assertTrue(ran("playnow(") && ran("joingametable("));
        exit();
        // the font came bundled, the images from the server's 23, now in the cache
        Vector<Object> asked = game.await(76, 1000);
        assertEquals(3, asked.size());
        assertEquals("dots.cng", asked.get(1));
        assertTrue(EntryActivity.instance.getGameCache().cacheFD("dots.cng") != null);

        // The single game uses the same images, so the count of 76 messages stays at one.
        follow(games(), "papaya://playsinglegame~1");
        playing();
        exit();
        assertEquals(1, received(76));

        // A table made on the server is joined by its id, and the engine's room must then equal
        // that id.
        int table = game.newTable("Open").id;
        follow(games(), "papaya://joingametable~" + table);
        playing();
        assertEquals(table, engine().room);
        exit();
    }

    @Test
    public void tablesInvitationsLeavingJoiningAndScores() throws Exception {
        startLoggedIn();
        follow(games(), "papaya://creategametable~1");
        // The create-table link asks for a name in an alert with a text field. Confirming it runs
        // the page's creategametable with that name.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Name for the new game table", Host.title(name));
        views(name.getWindow().getDecorView(), EditText.class).get(0).setText("Friday");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ran("creategametable(100,'Friday','2')"));
        follow(games(), "papaya://joingametable~999");
        await(() -> ran("joingametable(999,1);"));

        // Inviting oneself brings the invitation back to this client. Refusing it sends one 56
        // message; the second invitation is accepted, which starts the game.
        follow(games(), "papaya://invitefriend~1~" + EntryActivity.papaya.userid);
        await(() -> alert("Guest1 invites you to play Dots") != null);
        alert("Guest1 invites you to play Dots").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> received(56) == 1);
        follow(games(), "papaya://invitefriend~1~" + EntryActivity.papaya.userid);
        await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> Host.message(d).startsWith("Guest1 invites")).count() == 2);
        alert("Guest1 invites you to play Dots").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        playing();
        assertEquals(0, game.await(56, 1000).get(2)); // the rejection, with game 0

        int room = engine().room;
        // A 39 message with a logout entry names who left. The app shows that as an alert and
        // sends one 36 message.
        game.sendAll(39, room, new Vector<Object>(Arrays.asList("logout", 1002, 0, "Bob")));
        await(() -> alert("Bob left") != null && received(36) == 1);
        // The 78 and 81 messages carry the room, 1, and matching arrays of names and ids. Once
        // both arrive, globals 22 and 23 read 1.
        game.sendAll(78, room, 1, new String[] { "Guest1", "Bob" }, new String[] { "9001", "1002" });
        game.sendAll(81, room, 1, new String[] { "Guest1" }, new String[] { "9001" });
        await(() -> Integer.valueOf(1).equals(global(22)) && Integer.valueOf(1).equals(global(23)));
        await(() -> Integer.valueOf(GameServer.SCORE).equals(global(25))); // 72 answered by 79
        // A 55 message sets engine.foescore to 77.
        game.sendAll(55, room, 77);
        await(() -> engine().foescore == 77);
        // Releasing a touch then sends a 58 message whose fourth entry is that 77.
        engine().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
        assertEquals(77, game.await(58, 5000).get(3));
    }

    @Test
    public void chatSendsAndShowsMessagesInRoomColours() throws Exception {
        startLoggedIn();
        follow(games(), "papaya://playsinglegame~1");
        CanvasActivity canvas = playing();
        // The chat list shows in a single game. A tap on it, down then up a few pixels away, opens
        // the input.
        await(() -> canvas.chat.getVisibility() == View.VISIBLE);
        canvas.chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 14, 0));
        assertEquals(View.VISIBLE, canvas.chatinput.getVisibility());
        canvas.chatinput.setText("hello");
        // Enter sends the text as a 34 message and adds it as the first row, prefixed with the
        // player's name, and the input hides again.
        canvas.chatinput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("hello", game.await(34, 5000).get(2));
        // A 41 message with -1 and a line adds the second row, which is drawn in blue, 0xff0000ff.
        game.sendAll(41, engine().room, new Vector<Object>(Arrays.asList(-1, "Bob: hi")));
        await(() -> canvas.content.getCount() == 2);
        shadowOf(canvas.chat).populateItems();
        TextView mine = (TextView) canvas.content.getView(0, null, canvas.chat);
        TextView bobs = (TextView) canvas.content.getView(1, null, canvas.chat);
        assertEquals("Guest1: hello", mine.getText().toString());
        assertEquals("Bob: hi", bobs.getText().toString());
        assertEquals(0xff0000ff, bobs.getCurrentTextColor());
        assertEquals(View.GONE, canvas.chatinput.getVisibility());
    }

    @Test
    public void gameOverAndQuittingCloseTheGameForTheHallOfFame() throws Exception {
        startLoggedIn();
        follow(games(), "papaya://playsinglegame~1");
        playing();
        // A 65 message with a score closes the game and opens the hall-of-fame page for game 1
        // with that score.
        game.sendAll(65, engine().room, 900);
        await(() -> Host.page("/a/halloffame_only?gid=1&score=900") != null && Host.activity(CanvasActivity.class) == null);

        follow(games(), "papaya://playsinglegame~1");
        CanvasActivity first = playing();
        // the server restarts the game (attribute bit 4): the new screen plays on after the old one is gone
        game.sendAll(21, 0, engine().room, 0, new String[] { "Guest1" }, new String[] { "9001" },
                GameScript.assemble(new File("stubs/games/dots.asm")), GameServer.GAME, 0, 6, 0);
        // The old screen must be destroyed before waiting again, or playing() could find the old
        // activity.
        await(() -> first.isDestroyed());
        playing();
        // The tick counter must move past the value read here, which shows the restarted script is
        // running.
        int ticks = (Integer) global(17);
        await(() -> (Integer) global(17) > ticks);
        // A 53 message ends the game the same way, with score 800.
        game.sendAll(53, engine().room, 800);
        await(() -> Host.page("/a/halloffame_only?gid=1&score=800") != null && Host.activity(CanvasActivity.class) == null);

        follow(games(), "papaya://playsinglegame~1");
        playing();
        // After one move, the quit place closes the game with score 1 and the server receives a 68
        // message.
        touch(100, 100);
        touch(300, 10); // quitgame, after one move
        await(() -> Host.page("/a/halloffame_only?gid=1&score=1") != null && Host.activity(CanvasActivity.class) == null);
        assertTrue(game.await(68, 5000) != null);

        follow(games(), "papaya://playsinglegame~1");
        playing();
        // After two moves, confirming the quit question closes the game with score 2.
        touch(100, 100);
        touch(100, 150);
        touch(10, 10); // alertquit
        await(() -> alert("Do you want to quit the game?") != null);
        alert("Do you want to quit the game?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Host.page("/a/halloffame_only?gid=1&score=2") != null && Host.activity(CanvasActivity.class) == null);
    }

    @Test
    public void guideRunsThenTheRoomsPageOpens() throws Exception {
        startLoggedIn();
        follow(games(), "papaya://howtoplay~1");
        playing();
        assertNull(global(11)); // the guide, not the game
        exit();
        // The table-list link first plays the guide, and the tables page must not open until the
        // guide is exited.
        follow(games(), "papaya://entertablelist~1?tables");
        playing();
        assertNull(Host.page("/a/tables"));
        exit();
        await(() -> Host.page("/a/tables") != null);
        // With the recorded pages cleared, the same link is expected to reach the tables page with
        // no exit step, and the server counts two 74 messages in all.
        Host.pages.clear();
        follow(games(), "papaya://entertablelist~1?tables");
        await(() -> Host.page("/a/tables") != null);
        assertEquals(2, received(74));
    }

    @Test
    public void enginesAlertNameLabelsChatPlaceAndPlayerPage() throws Exception {
        startLoggedIn();
        follow(games(), "papaya://playsinglegame~1");
        CanvasActivity canvas = playing();
        // A touch at the bottom left makes the script ask "Play again?", and answering no sets
        // global 28 to 1.
        touch(10, 460);
        await(() -> alert("Play again?") != null);
        alert("Play again?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> Integer.valueOf(1).equals(global(28)));

        ViewGroup layout = (ViewGroup) canvas.findViewById(RR.id("gameengine_layout"));
        // Touches at the left and right middle add and then remove a label with the player's name.
        // The chat list sits at y 300 with height 120.
        touch(10, 240);
        await(() -> views(layout, TextView.class).stream().anyMatch(t -> "Guest1".equals(t.getText().toString())));
        touch(300, 240);
        await(() -> views(layout, TextView.class).stream().noneMatch(t -> "Guest1".equals(t.getText().toString())));
        AbsoluteLayout.LayoutParams chat = (AbsoluteLayout.LayoutParams) canvas.chat.getLayoutParams();
        assertEquals(300, chat.y);
        assertEquals(120, chat.height);

        // A touch at the top centre opens the player's user-info page with a Close button, and
        // clicking Close removes every button from the layout.
        touch(160, 10);
        await(() -> Host.page("w2.games.example:8080/a/userinfo_only?uid=" + EntryActivity.papaya.userid) != null);
        Button close = views(layout, Button.class).stream().filter(b -> "Close".equals(b.getText().toString())).findFirst().get();
        close.performClick();
        assertTrue(views(layout, Button.class).isEmpty());

        // the script's find and rfind builtins (29, 30) give the first and the last place
        File finds = File.createTempFile("finds", ".asm");
        // The assembled script stores each extern's entry in a slot; each entry pushes two
        // strings, calls a builtin with two arguments and returns.
        Files.write(finds.toPath(), Arrays.asList("extern find 3", "extern rfind 4", "pushc16 find", "store8 3",
                "pushc16 rfind", "store8 4", "halt", "find:", "strl \"abab\"", "strl \"b\"", "builtin 29 2", "return",
                "rfind:", "strl \"abab\"", "strl \"b\"", "builtin 30 2", "return"));
        // A second engine is built on the same activity, so the builtins run without the game
        // server.
        GameEngine script = new GameEngine(canvas, null);
        script.initialize(1, 0, 0, null, null, GameScript.assemble(finds), 1, 0, 0);
        // call runs the named extern and answers what it returns. In "abab", the first "b" is at
        // index 1 and the last at index 3.
        assertEquals(1, script.call("find", null));
        assertEquals(3, script.call("rfind", null));
    }
}
