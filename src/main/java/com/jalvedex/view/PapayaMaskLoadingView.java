package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * A dim mask over the web view while a page loads, with a loading view in its middle.
 */
public class PapayaMaskLoadingView extends RelativeLayout {
    private PapayaLoadingView _loadingView;

    public PapayaMaskLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(120, 0, 0, 0));
        setClickable(true);
        _loadingView = new PapayaLoadingView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(_loadingView, params);
    }

    public PapayaLoadingView getLoadingView() {
        return _loadingView;
    }
}
