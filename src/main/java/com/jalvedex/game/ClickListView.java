/*
 * A ListView that treats a touch as a tap when its end lies within 20 pixels of its start,
 * counting x and y distance added together. On a tap it shows and focuses the chat input of the
 * running CanvasActivity.
 */
package com.jalvedex.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ClickListView extends ListView {
	public ClickListView(Context c, AttributeSet a) {
		super(c, a);
	}
	float downx, downy;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action==MotionEvent.ACTION_DOWN) {
			downx = event.getX();
			downy = event.getY();
		}
		else if (action==MotionEvent.ACTION_UP) {
			if (Math.abs(event.getX()-downx) + Math.abs(event.getY()-downy)<20) {
				if (CanvasActivity.instance!=null) {
					CanvasActivity.instance.chatinput.setVisibility(View.VISIBLE);
					CanvasActivity.instance.chatinput.requestFocus();
				}
			}
		}
		// The event is still passed to ListView, so scrolling keeps working.
		return super.onTouchEvent(event);
	}


}
