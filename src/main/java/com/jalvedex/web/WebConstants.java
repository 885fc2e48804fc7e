/*
 * Groups integer and string constants for the web package. Nested interfaces hold dialog kinds,
 * page slide animations, alert icons, upload kinds and request codes. Top-level fields hold
 * connection types, cache and asset URL prefixes, request kinds, timeouts and limits, and the
 * private constructor stops instances.
 */
package com.jalvedex.web;

/**
 * Basic constants for web package
 */
public class WebConstants {

  public interface Dialog {

    static final int Dialog_Loading = 0;
    static final int Dialog_Alert = 1;
  }
  
  public static interface PageAnimation {
    static final int Page_Normal = 0;
    static final int Page_SlideIn_Right = 1;
    static final int Page_SlideIn_Left = 2;
    static final int Page_SlideIn_Bottom = 3;
    static final int Page_SlideIn_Top = 4;
    static final int Page_SlideIn_New = 5;
    static final int Page_SlideIn_Back = 6;
  }

  static public interface AlertIcon {

    static final int Check = 0;
    static final int Warn = 1;
    static final int Help = 2;
    /**
     * None is -1, outside the 0 to 2 range of the actual icons.
     */
    static final int None = -1;
  }

  public static interface Upload {

    static final int CHANGEHP = 74565;
    static final int PHOTO = 1193046;
  }

  /**
   * Values 1 to 7 are all distinct, so one code identifies one request kind.
   */
  public static interface IntentRequest {

    static final int CHANGEHP_CAMERA = 1;
    static final int CHANGEHP_PICS = 2;
    static final int UPLOAD_CAMERA = 3;
    static final int UPLOAD_PICS = 4;
    static final int ADDRESSBOOK = 5;
    static final int COUNTRIESCODE = 6;
    static final int SUBMITSCORE_COUNTRYCODE = 7;
  }

  public static final int CONNECTION_HTTP = 0;
  /**
   * CONNECTION_TCP is the type PapayaWebView sets on its content requests.
   */
  public static final int CONNECTION_TCP = 1;
  
  public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";
  public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";

  public static final int REQUEST_FILE = 0;
  public static final int REQUEST_CSS = 1;
  public static final int REQUEST_FORM = 2;

  public static final int K_HTTP_CONNECTION_TIMEOUT = 15000;
  /**
   * 1000 * 60 is 60000, four times the HTTP timeout of 15000.
   */
  public static final int K_TCP_CONNECTION_TIMEOUT = 1000 * 60;
  public static final int K_HTTP_CONNECTION_MAX = 2;
  public static final int K_TCP_REQUEST_MAX = 2;

  /**
   * Unlike the other three, this prefix begins with a double quote, so it matches only text that
   * starts right after a quote.
   */
  public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";
  public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file";
  public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css";
  public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";

  private WebConstants() {
  }
}
