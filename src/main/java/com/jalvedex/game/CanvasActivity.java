/*
 * Runs a full-screen game view with a chat list and a hidden chat input laid over it. onCreate
 * reads the script, players, room and ids from the launching intent, places the input for the
 * requested orientation and initializes the GameEngine. It then publishes the engine in
 * EntryActivity.papaya.engine and itself in the static instance. Messages can be added from any
 * thread, and the list is refreshed on the UI thread. ClickListView shows the input on a tap, and
 * Enter sends the typed text.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

public class CanvasActivity extends Activity {
	public static CanvasActivity instance;
	
	GameEngine engine;		
	ClickListView chat;	
	EditText chatinput;
	GameChatAdapter content;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    
		setContentView(RR.layout("gameview"));
		engine = (GameEngine)findViewById(RR.id("gameengine"));
		chat = (ClickListView)findViewById(RR.id("gamechat"));    
		chatinput = (EditText)findViewById(RR.id("gamechatinput"));
		content = new GameChatAdapter(this);
		chat.setAdapter(content);
		chat.setVisibility(View.GONE);
		chatinput.setBackgroundResource(RR.drawable("chatinput"));
		chatinput.setVisibility(View.GONE);
		// On Enter, non-empty trimmed text is shown locally as player 0's line and sent with
		// command 34 and the engine's room. The input is hidden even when the text was empty.
		// Returning false lets the key still reach the EditText.
		chatinput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_ENTER) {
					String content = chatinput.getText().toString().trim();
					if (content.length()>0) {
						addMessage(0, EntryActivity.papaya.dispname + ": " + content);
						EntryActivity.papaya.send(34, engine.room, content);
						chatinput.setText("");
					}
		    		chatinput.setVisibility(View.GONE);
				}
	    		return false;
			}
		});        
		Intent i = getIntent();  
		byte[] script = i.getByteArrayExtra("script");
		int attribute = i.getIntExtra("attribute", 0);
		int tableatt = i.getIntExtra("tableatt", 0);
		String[] pnames = i.getStringArrayExtra("playernames");
		// Missing player arrays become empty, so initialize never receives null for them.
		if (pnames==null) pnames=new String[0];			
		String[] pids = i.getStringArrayExtra("playerids");
		if (pids==null) pids=new String[0];	
		int roomid = i.getIntExtra("roomid", 0);
		int myid = i.getIntExtra("myid", 0);
		int gameid = i.getIntExtra("gameid", 0);
		int orientation = i.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		// The input gets a fixed 315 by 41 box, at x 2, y 436 in portrait and at x 160, y 275 in
		// landscape.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			chatinput.setLayoutParams(new AbsoluteLayout.LayoutParams(315, 41, 2, 436));
		else 
			chatinput.setLayoutParams(new AbsoluteLayout.LayoutParams(315, 41, 160, 275));		
		this.setRequestedOrientation(orientation);
		engine.initialize(orientation, roomid, myid, pnames, pids, script, gameid, attribute, tableatt);
		EntryActivity.papaya.engine = engine;
		// instance is published last, after the engine is initialized and registered.
		instance = this;
    }
	
	public void addSystemMessage(String m) {
		content.addSystemMessage(m);
		// Only the refresh runs on the UI thread; the adapter's Vector is appended on the caller's
		// thread.
		this.runOnUiThread(new Runnable(){
			public void run() {
				content.notifyDataSetChanged();
			}			
		});
	}
	public void addMessage(int who, String m) {
		content.addMessage(who, m);
		this.runOnUiThread(new Runnable(){
			public void run() {
				content.notifyDataSetChanged();
				// Keeps the newest message in view.
				chat.setSelection(content.messages.size() - 1);
			}			
		});
	}
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared references while they are still this screen's, so nothing reaches this
		// destroyed screen (a new game's screen may have taken them already), then tells the game
		// web activity if one is open.
		if (instance == this) instance = null;
		if (EntryActivity.papaya.engine == engine) EntryActivity.papaya.engine = null;
		if (PapayaGameWebActivity.instance()!=null) PapayaGameWebActivity.instance().onGameClosed();
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		// Swallowing back means the game cannot be left with the back key.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }    

}
