/*
 * Backs the in-game chat list with a Vector of messages, each colored by its sender slot.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class GameChatAdapter extends BaseAdapter {
	class ChatMessage {
		int who;
		String message;
		GameChatAdapter parent;
		/**
		 * Slot 0 uses the system white; other slots cycle through colors, so with 3 colors slot 4
		 * takes index 1.
		 */
		int color() {
			if (who==0)
				return parent.syscolor;
			else
				return parent.colors.elementAt(who%parent.colors.size());
		}
		public ChatMessage(GameChatAdapter p, int w, String m) {
			parent = p;
			who=w;
			message=m;
		}
	}
	Vector<ChatMessage> messages = new Vector<ChatMessage>();		
	boolean visible = false;
	CanvasActivity parent;
	int syscolor = 0xFFFFFFFF;
	Vector<Integer> colors = new Vector<Integer>();
	int alpha = 100, fontsize = 14;
	public GameChatAdapter(CanvasActivity p) {
		parent = p;
	}
	public void addSystemMessage(String m) {
		messages.add(new ChatMessage(this, 0, m));
	}
	public void addMessage(int who, String m) {
		// Player indices shift up by one, so player 0 becomes slot 1 and slot 0 stays reserved for
		// system messages.
		messages.add(new ChatMessage(this, who+1, m));
	}
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		ChatMessage msg = messages.elementAt(position);
		// Each row gets a new text view with a transparent background; convertView is not reused.
		TextView tv = new TextView(parent);
		tv.setTextSize(fontsize);
		tv.setText(msg.message);
		tv.setTextColor(msg.color());
		tv.setBackgroundColor(0);
		return tv;
	}

}
