/*
 * Holds static constants and copies settings from the application's manifest meta-data into static
 * fields at startup. setup must run before these fields or RR are used; EntryActivity.onCreate
 * calls it first.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalvedex.web.WebConstants;

public class PapayaConfig {
    public static final boolean DEBUG = false;
    public static final String TAG = "papaya";
    public static final String DEFAULT_HOST = "gamehub.example";

    public static final String DEFAULT_WEB_HOST = "http://w2.gamehub.example:8080/a/";
    public static final String ASSETS_GAME = "game-resources";
    public static final String ASSETS_WEB = "web-resources";

    // app info
    public static String packageName;
    public static String idstr;
    public static String initgameurl;
    public static int CLIENTTYPE;

    public static void setup(Context context) {
        packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            idstr = bundle.getString("idstr");
            WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + bundle.getString("webcache") + "/cache/";
            initgameurl = bundle.getString("initurl");
            CLIENTTYPE = bundle.getInt("clientType");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        RR.setup();
    }

    /**
     * A private constructor keeps this holder of static members from being instantiated.
     */
    private PapayaConfig() {}
}
