/*
 * Abstract base for screens built around a web view. onCreate records the instance in a static
 * table keyed by its concrete class, builds a PapayaWebViewManager and opens the server prefix
 * joined to the subclass's init URL. onDestroy undoes this by removing the entry, closing the
 * manager and detaching its view. onActivityResult handles results from camera, gallery, address
 * book and country pickers by uploading image bytes or calling page JavaScript, and
 * onImageUploaded ends an upload by hiding the loading view and notifying the page. Most methods
 * use _webViewManager without a null check, so they assume onCreate has run and onDestroy has not.
 */
package com.jalvedex.web;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public abstract class PapayaWebActivity extends TitleActivity {

  protected PapayaWebViewManager _webViewManager;

  /**
   * Keyed by concrete class, so at most one instance per subclass is recorded and a newer instance
   * overwrites an older one's entry.
   */
  protected final static Hashtable<Class, PapayaWebActivity> web_activities = new Hashtable<Class, PapayaWebActivity>(
      4);

  public void onCreate(Bundle savedInstanceState) {
    web_activities.put(this.getClass(), this);
    super.onCreate(savedInstanceState);
    // Subclasses can override prepareWebViewManager to supply a different manager, which is set up
    // here before the first URL is opened.
    _webViewManager = prepareWebViewManager();
    _webViewManager.setDefaultTitle(title());
    _webViewManager.setActivityContext(this);
    _webViewManager.openUrl(getWebServerPrefix() + getInitUrl());
  }

  public void onDestroy() {
    web_activities.remove(this.getClass());
    LogUtils.w("%s destroyed, alived web activity %d", this.getClass().getName(), web_activities.size());
    if (_webViewManager != null) {
      _webViewManager.close();
      ViewUtils.removeFromSuperView(_webViewManager.getMainView());
    }
    _webViewManager = null;
    super.onDestroy();
  }

  protected abstract String getInitUrl();

  /**
   * Absolute http or https URLs open as they are; anything else is treated as relative, so
   * "profile" opens getWebServerPrefix() followed by "profile".
   */
  public void openUrl(String url) {
    if (url.startsWith("http://") || url.startsWith("https://")) {
      _webViewManager.openUrl(url);
    } else
      _webViewManager.openUrl(getWebServerPrefix() + url);
  }

  protected void onPause() {
    LogUtils.w("onPause %s", this.title());
    super.onPause();
  }

  protected int myLayout() {
    return RR.layout("webbase");
  }

  protected PapayaWebViewManager prepareWebViewManager() {
    return new PapayaWebViewManager((RelativeLayout) findViewById(RR.id("webbase")));
  }

  protected String getWebServerPrefix() {
    // Ends with a slash, so relative URLs are appended directly.
    return "http://w2.webhost.example:8080/a/";
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && _webViewManager != null) {
      // Back goes to the web view manager first; the default activity handling runs only when the
      // manager returns false.
      if (_webViewManager.onBackClicked()) return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LogUtils.d("configuration change: newConfig %d, current %d", newConfig.orientation, ViewUtils
        .getOrientation(this));
    _webViewManager.onOrientationChanged(newConfig.orientation);
  }

  // A camera or gallery picture uploads as the profile picture (CHANGEHP) or as a photo (PHOTO)
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case WebConstants.IntentRequest.CHANGEHP_CAMERA:
    case WebConstants.IntentRequest.UPLOAD_CAMERA: {
      if (resultCode == RESULT_OK) {
        // Camera results arrive as ready-made bytes in the "bytes" extra; a missing or empty array
        // uploads nothing and shows no loading view.
        byte[] datas = data.getByteArrayExtra("bytes");
        if (datas != null && datas.length > 0) {
          if (requestCode == WebConstants.IntentRequest.CHANGEHP_CAMERA) {
            EntryActivity.papaya.send(64, datas, "jpg", WebConstants.Upload.CHANGEHP);
          } else {
            EntryActivity.papaya.send(57, datas, "jpg", WebConstants.Upload.PHOTO);
          }
          // The loading view stays up until onImageUploaded hides it for a matching upload id.
          _webViewManager.showLoading();
        }
      }
      break;
    }
    case WebConstants.IntentRequest.CHANGEHP_PICS:
    case WebConstants.IntentRequest.UPLOAD_PICS: {
      Uri uri;
      Bitmap bm;
      if (resultCode == RESULT_OK) {
        uri = data.getData();
        try {
          bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
          if (bm != null) {
            Bitmap scaled;
            // A landscape picture is scaled with target 480 by 320, and a portrait or square one
            // with 320 by 480; for example, 1600 by 1200 takes the first branch.
            if (bm.getWidth() > bm.getHeight()) {
              scaled = ViewUtils.createScaledBitmap(bm, 480, 320);
            } else {
              scaled = ViewUtils.createScaledBitmap(bm, 320, 480);
            }
            if (scaled != null) {
              ByteArrayOutputStream s = new ByteArrayOutputStream();
              // Compressed as JPEG at quality 35 before sending.
              scaled.compress(Bitmap.CompressFormat.JPEG, 35, s);
              byte[] datas = s.toByteArray();
              if (datas.length > 0) {
                if (requestCode == WebConstants.IntentRequest.CHANGEHP_PICS) {
                  EntryActivity.papaya.send(64, datas, "jpg",
                      WebConstants.Upload.CHANGEHP);
                } else {
                  EntryActivity.papaya.send(57, datas, "jpg",
                      WebConstants.Upload.PHOTO);
                }
                _webViewManager.showLoading();
              }
              // The scaled bitmap may be the same object as bm, so it is recycled here only when
              // they differ, and bm is recycled once below.
              if (scaled != bm) {
                scaled.recycle();
              }
            }
            bm.recycle();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
      break;
    case WebConstants.IntentRequest.ADDRESSBOOK: {
      LogUtils.d("got addressbook result");
      if (resultCode == RESULT_OK) {
        String vCard = data.getStringExtra("vCard");
        if (vCard != null) {
          String num = util.validnumber(vCard);
          int i = util.verifyphone(num);
          String prefix = "";
          // The number is split at index i: the part before i becomes the prefix, but only when i
          // is above 0, and the rest becomes the second argument. For example, with i = 0 the
          // prefix is empty and the whole number is passed as the second argument.
          String ccode = num.substring(i);
          if (i > 0) {
            prefix = num.substring(0, i);
          }
          // Both parts are escaped before being placed inside single-quoted JavaScript string
          // literals.
          _webViewManager.callJS(String.format("phoneselected('%s', '%s')", WebUtils.escapeJS(prefix),
              WebUtils.escapeJS(ccode)));
        }
      }
    }
      break;
    case WebConstants.IntentRequest.COUNTRIESCODE: {
      String action;
      if (resultCode == RESULT_OK) {
        // A missing index defaults to 0, which selects the first entry in the country arrays.
        int pos = data.getIntExtra("CountryIndex", 0);
        action = data.getStringExtra("action");
        String cname = CountryCodeActivity.mCountries[pos];
        String code = CountryCodeActivity.mCodes[pos];
        if (action != null) {
          // The action extra names the page function to call with the country name and code;
          // nothing is called when it is absent.
          _webViewManager.callJS(String.format("%s('%s', '%s')", action, WebUtils.escapeJS(cname), code));
        }
      }
    }
      break;
    case WebConstants.IntentRequest.SUBMITSCORE_COUNTRYCODE: {
      if (resultCode == RESULT_OK) {
        int pos = data.getIntExtra("CountryIndex", 0);
        String cname = CountryCodeActivity.mCountries[pos];
        String ccode = CountryCodeActivity.mCodes[pos];
        // For score submission the chosen country is stored on the page script object instead of
        // being passed to a JavaScript call.
        _webViewManager._webView.getPapayaScript().setSubmitScoreCountryInfo(cname, ccode);
      }
    }
      break;
    default: {
      LogUtils.w("unknown request %d", requestCode);
      break;
    }
    }
  }

  public PapayaWebViewManager getWebViewManager() {
    return _webViewManager;
  }

  /**
   * Upload ids matching neither constant are ignored, and any loading view stays shown.
   */
  public void onImageUploaded (int uploadId, int pictureId) {
    if (uploadId == WebConstants.Upload.CHANGEHP) {
      _webViewManager.hideLoading();
      _webViewManager.callJS("changehp()");
    } else if (uploadId == WebConstants.Upload.PHOTO) {
      _webViewManager.hideLoading();
      // pictureId is written into the call as a plain integer, for example photouploaded(42).
      _webViewManager.callJS(String.format("photouploaded(%d)", pictureId));
    }
  }

}
