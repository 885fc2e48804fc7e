/*
 * Shows the Games web screen: it loads PapayaConfig.initgameurl into a PapayaGameWebViewManager on
 * the webbase layout. The static instance() lookup lets CanvasActivity find the open screen and
 * report when a game closes.
 */
package com.jalvedex.game;

import android.widget.RelativeLayout;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;
import com.jalvedex.web.PapayaWebViewManager;

public class PapayaGameWebActivity extends PapayaWebActivity {
    public static PapayaGameWebActivity instance() {
    	return (PapayaGameWebActivity)web_activities.get(PapayaGameWebActivity.class);
    }

    @Override
    protected String title() {
        return "Games";
    }

    @Override
    protected String getInitUrl() {
        return PapayaConfig.initgameurl;
    }

    @Override
    protected PapayaWebViewManager prepareWebViewManager() {
        return new PapayaGameWebViewManager((RelativeLayout)findViewById(RR.id("webbase")));
    }

    /**
     * Passes the closed-game notice to the web view manager; CanvasActivity.onDestroy calls this.
     */
    public void onGameClosed() {
    	((PapayaGameWebViewManager)_webViewManager).onGameClosed();
    }
}
