/*
 * Stand-in for the ad service's view: not the real service. It shows a plain placeholder
 * and serves no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
    }

    public void setKeywords(String keywords) {
    }

    public void setRequestInterval(int seconds) {
    }
}
