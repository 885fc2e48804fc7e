/*
 * Runs a full-screen, untitled web activity that opens the "newregnavi" page through a
 * LoginWebViewManager. When started with an "error" string extra, it shows that text in a Login
 * Failed dialog.
 */
package com.jalvedex.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;
import com.jalvedex.web.PapayaWebViewManager;

public class PapayaLoginWebActivity extends PapayaWebActivity {
	
	/**
	 * Looks up the registered instance in the shared web_activities map by class and casts it; it
	 * may be null.
	 */
	public static PapayaLoginWebActivity instance() {
		return (PapayaLoginWebActivity)web_activities.get(PapayaLoginWebActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both window settings come before super.onCreate, because Android requires
		// requestWindowFeature before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, or no "error" key, no dialog is shown.
		if (bundle!=null) {
			String err = bundle.getString("error");
			if (err!=null) {
				AlertDialog dialog =
					new AlertDialog.Builder(this)
						.setTitle("Login Failed").setMessage(err).setPositiveButton("Close", null)
						.setIcon(RR.drawable("alert_icon_warning"))
						.create();
				dialog.show();
			}
		}		
	}
	
	@Override
	protected PapayaWebViewManager prepareWebViewManager() {
		// The manager is built on the view with id "webbase".
		return new LoginWebViewManager((RelativeLayout)findViewById(RR.id("webbase")));
	}
	
	@Override
	protected String toptitle() {
		// Returns null for both top title and title.
		return null;
	}
	
	@Override
	protected String title() {
		return null;
	}
	
	@Override
	protected String getInitUrl() {
		return "newregnavi";
	}
}
