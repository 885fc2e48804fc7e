/*
 * Hosts a title bar (a user-name line and a title line) above a content area, and lets SubActivity
 * screens replace that content inside the same Android activity. startSubActivity saves the
 * current content root in history, builds a fresh title layout holding the sub-screen's layout,
 * and pushes the previous current screen. back pops both stacks and restores the saved view.
 * Dialogs go to the current sub-screen when one is shown, and each instance lists itself in
 * EntryActivity.instance.childs while alive.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.login.PapayaLoginWebActivity;

import java.util.Vector;

public class TitleActivity extends Activity {
	/**
	 * One saved content root per startSubActivity call, so its size is the number of screens back
	 * can unwind.
	 */
	protected Vector<ViewGroup> history = new Vector<ViewGroup>();
	/**
	 * Holds one fewer entry than history when the first sub-screen was started from the base
	 * screen, because a null current is never pushed.
	 */
	Vector<SubActivity> activitystack = new Vector<SubActivity>();
	SubActivity current;
	View title;
	public TitleActivity() {
		current = null;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntryActivity.instance.childs.add(this);
		setContentView(RR.layout("title"));
		String text = toptitle();
		// A null toptitle hides both the user line and its splitter; the default toptitle never
		// returns null, so only an override can hide them.
		if (text==null) {
			findViewById(RR.id("userid_title")).setVisibility(View.GONE);
			findViewById(RR.id("splitter")).setVisibility(View.GONE);
		}
		else((TextView)findViewById(RR.id("userid_title"))).setText(text);
		text = title();
		if (text==null)
			findViewById(RR.id("title_text")).setVisibility(View.GONE);
		else
			((TextView)findViewById(RR.id("title_text"))).setText(text);
		ViewGroup top = (ViewGroup)findViewById(RR.id("title"));
        // Subclasses supply their content through myLayout; it is inflated as children of the
        // title container.
        getLayoutInflater().inflate(myLayout(), top);
    }
	

	public void onDestroy() {
		super.onDestroy();	
		// Guards the case where the entry activity is already gone.
		if (EntryActivity.instance!=null)
			EntryActivity.instance.childs.remove(this);
	}
	public void setPapayaTitle(String title) {
		TextView view = (TextView)findViewById(RR.id("title_text"));
		if (view!=null) view.setText(title);
	}
	public void startSubActivity(SubActivity activity) {
		// The container is saved before setContentView replaces the layout, so back can restore it
		// later.
		ViewGroup top = (ViewGroup)this.findViewById(RR.id("title"));
		history.add(top);
		this.setContentView(RR.layout("title"));
		ViewGroup top2 = (ViewGroup)this.findViewById(RR.id("title"));
		LayoutInflater inflator = getLayoutInflater();
        inflator.inflate(activity.myLayout(), top2);
        String text = toptitle();
		if (text==null) {
			findViewById(RR.id("userid_title")).setVisibility(View.GONE);
			findViewById(RR.id("splitter")).setVisibility(View.GONE);
		}
		else((TextView)findViewById(RR.id("userid_title"))).setText(text);        
        text = activity.title();
        if (text==null)
			findViewById(RR.id("title_text")).setVisibility(View.GONE);
		else
			((TextView)findViewById(RR.id("title_text"))).setText(text);
        // Once the stack is empty, back returns to the base screen with current null.
        if (current!=null)
        	activitystack.add(current);
        current = activity;
        // The sub-screen's onCreate runs only after its layout is inflated and it has become
        // current.
        activity.onCreate(null);
    }
	
    protected Dialog onCreateDialog(int id) {
		if (current!=null) 
			return current.onCreateDialog(id);
		else 
			return onMyDialog(id);
	}
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (current!=null) 
			current.onPrepareDialog(id, dialog);
		super.onPrepareDialog(id, dialog);
	}
    /**
     * Callers must make sure history is not empty; onKeyDown checks this before calling.
     */
    public void back() {
    	if (current!=null)
    		current.onDestroy();
    	if (activitystack.size()>0)
    		current = activitystack.remove(activitystack.size()-1);
    	else current = null;
    	ViewGroup viewgroup = history.remove(history.size()-1);
    	setContentView(viewgroup);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is always consumed: with saved screens it unwinds one, and on the base screen it
    	// shows dialog -1, the exit prompt built in onMyDialog.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		if (history.size()>0)
    			back();
    		else showDialog(-1);
    		return true;
    	}
    	return false;
    }    

    protected String toptitle() {
		return EntryActivity.papaya.dispname!=null?EntryActivity.papaya.dispname:"Not Login";
	}
	
    protected String title() {
		return null;
	}
    protected int myLayout() {
    	return 0;
    }
    protected Dialog onMyDialog(int id) {
    	switch (id) {
    	// Yes finishes the login web activity if it is open, then the entry activity; No leaves
    	// only the default dismissal.
    	case -1: {
    		return new AlertDialog.Builder(this)
    		.setMessage("Are you sure to exit Papaya?")	
    		.setPositiveButton("Yes",
    				new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,
    					int whichButton) {
    				if (PapayaLoginWebActivity.instance()!=null)
    					PapayaLoginWebActivity.instance().finish();
    				EntryActivity.instance.finish();
    			}
    		})
    		.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog,
		             int whichButton) {
		     
		     	}
		    })
			.create();
    	}
    	}	
    	return null;
    }
	/**
	 * Unlike the create paths, this sets the user line and splitter visible again, so they
	 * reappear after a null toptitle had hidden them.
	 */
	public void updateTitle() {
		String text = toptitle();
		if (text==null) {
			findViewById(RR.id("userid_title")).setVisibility(View.GONE);
			findViewById(RR.id("splitter")).setVisibility(View.GONE);
		}
		else {
			findViewById(RR.id("userid_title")).setVisibility(View.VISIBLE);
			findViewById(RR.id("splitter")).setVisibility(View.VISIBLE);
			((TextView)findViewById(RR.id("userid_title"))).setText(text);
		}
	}

}
