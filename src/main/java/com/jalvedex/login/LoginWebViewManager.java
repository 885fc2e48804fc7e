/*
 * Sets up the login web views to load pages without requiring a sid, and turns on reload support
 * before the base setup runs.
 */
package com.jalvedex.login;

import android.widget.RelativeLayout;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.PapayaWebViewManager;

public class LoginWebViewManager extends PapayaWebViewManager {

	public LoginWebViewManager(RelativeLayout webbase) {
		super(webbase);
	}
	
	@Override
	protected void setupViews() {
		setSupportReload(true);
		super.setupViews();
		_webView.setRequireSid(false);
		_bgWebView.setRequireSid(false);
		LogUtils.w("disable requiring sid");
	}
}
