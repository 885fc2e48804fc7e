/*
 * A WebView that fetches its pages through the app's own request cache instead of letting WebView
 * load the URL. loadPapayaUri cancels any pending request, queues a new TCP PapayaUrlRequest in
 * the shared web cache and reports the start to the delegate. When the connection finishes, the
 * bytes are decoded as UTF-8 and the cache rewrites their references to local ones. The result is
 * then loaded as a string, with the final, possibly redirected, URI as its base. loadPapayaString
 * does that last step for HTML the caller already has, and page events and connection errors go to
 * one Delegate held weakly.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONObject;

public class PapayaWebView extends WebView implements PapayaUrlConnection.Delegate {
  private PapayaWebViewManager _manager;
  private String _defaultTitle;
  /**
   * Weak so the view does not keep its delegate alive; every forwarder checks for null because the
   * referent may have been collected.
   */
  private WeakReference<Delegate> _delegateRef;
  /**
   * Title data for the page; cleared on each string load, so getPapayaTitle falls back to
   * _defaultTitle until it is set again.
   */
  private JSONObject _papayaTitleJson;
  private URI _papayaURI;
  /**
   * The one pending content request; connection callbacks compare against it so answers for a
   * replaced request are ignored.
   */
  private PapayaUrlRequest _contentRequest = null;
  /**
   * True when the shown page was loaded from a string; both string paths set it and loadPapayaUri
   * clears it when a new fetch starts.
   */
  private boolean _loadFromString = false;
  private PapayaScript _papayaScript;
  /**
   * Copied into each new content request and passed to createLocalRefHtml when references are
   * rewritten.
   */
  private boolean _requireSid = true;

  public PapayaWebView(Context context) {
    super(context);
    setupHooks();
  }

  public PapayaWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupHooks();
  }

  public PapayaWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupHooks();
  }

  public PapayaWebViewManager getManager() {
    return _manager;
  }

  public void setManager(PapayaWebViewManager manager) {
    _manager = manager;
  }

  /**
   * Called by every constructor. It turns off the cache, saved form data and passwords, and
   * enables JavaScript without automatic window opening. It also installs the listener and client
   * objects; background color 0 is fully transparent, so what lies behind the view shows until the
   * page paints.
   */
  public void setupHooks() {
    _defaultTitle = getContext().getString(RR.string("web_default_title"));
    setBackgroundColor(0);

    WebSettings settings = getSettings();
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setJavaScriptEnabled(true);
    settings.setLightTouchEnabled(true);
    settings.setSaveFormData(false);
    settings.setSavePassword(false);
    settings.setLoadsImagesAutomatically(true);
    
    setDownloadListener(new MyDownloadListener());
    setPictureListener(new MyPictureListener());
    setWebChromeClient(new MyWebChromeClient());
    setWebViewClient(new MyWebViewClient());
    _papayaScript = new PapayaScript(this);
    // Below Android 4.2 a page could reach any public method, getClass() included, through the interface.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      addJavascriptInterface(_papayaScript, "Papaya");
  }

  public boolean isRequireSid() {
    return _requireSid;
  }

  public void setRequireSid(boolean requireSid) {
    _requireSid = requireSid;
  }

  /**
   * Clearing the delegate first means the forwarders find no delegate, so the old owner gets no
   * callbacks while loading stops.
   */
  public void close() {
    setDelegate(null);
    stopLoading();
  }

  public String getDefaultTitle() {
    return _defaultTitle;
  }

  public void setDefaultTitle(String defaultTitle) {
    _defaultTitle = defaultTitle;
  }

  public String getPapayaTitle() {
    // When WebUtils.getJsonString yields null for the "title" key, _defaultTitle is returned
    // instead.
    String result = WebUtils.getJsonString(_papayaTitleJson, "title");
    if (result == null) {
      result = _defaultTitle;
    }
    return result;
  }

  public JSONObject getPapayaTitleJson() {
    return _papayaTitleJson;
  }

  public void setPapayaTitleJson(JSONObject papayaTitleJson) {
    _papayaTitleJson = papayaTitleJson;
    // The delegate is told at once so it can read the new title through getPapayaTitle.
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onTitleUpdated(this);
    }
  }

  public URI getPapayaURI() {
    return _papayaURI;
  }

  public void setPapayaURI(URI papayaURI) {
    _papayaURI = papayaURI;
  }

  public void setDelegate(Delegate delegate) {
    // Passing null stores a reference to null rather than dropping _delegateRef; getDelegate
    // returns null either way.
    _delegateRef = new WeakReference<Delegate>(delegate);
  }

  public Delegate getDelegate() {
    return (_delegateRef != null) ? _delegateRef.get() : null;
  }

  public boolean isLoadFromString() {
    return _loadFromString;
  }

  public void setLoadFromString(boolean loadFromString) {
    _loadFromString = loadFromString;
  }

  public PapayaScript getPapayaScript() {
    return _papayaScript;
  }

  public void setPapayaScript(PapayaScript papayaScript) {
    _papayaScript = papayaScript;
  }

  public void callJS(final String js) {
    // The load is posted through ViewUtils' shared handler instead of running on the caller's
    // thread.
    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
      public void run() {
        LogUtils.d("calljs %s", js);
        loadUrl("javascript:" + js);
      }
    });
  }

  public void loadPapayaUri(URI uri) {
    // Only one content request is live at a time: the old one leaves the cache and loses its
    // delegate, so a late answer cannot reach this view.
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    if (_contentRequest != null) {
      // cancel other request
      cache.removeRequest(_contentRequest);
      _contentRequest.setDelegate(null);
      _contentRequest = null;
    }

    _contentRequest = new PapayaUrlRequest(uri, false);
    _contentRequest.setDelegate(this);
    _contentRequest.setRequireSid(isRequireSid());
    _contentRequest.setConnectionType(WebConstants.CONNECTION_TCP);
    cache.insertRequest(_contentRequest);
    // Cleared here and set again in connectionFinished once the fetched page is loaded as a
    // string.
    _loadFromString = false;
    // The delegate is told now, since the fetch goes through the cache and WebView itself only
    // sees the page later as a string.
    fireStartLoad(uri);
  }

  public void loadPapayaString(String data, URI uri, boolean convertToLocalRef) {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    _loadFromString = true;
    _papayaURI = uri;
    // With convertToLocalRef the cache rewrites references in the HTML against uri, otherwise the
    // HTML is shown as given; uri is also the base for relative links.
    data = convertToLocalRef ? cache.createLocalRefHtml(data, uri, true, _requireSid) : data;
    _papayaTitleJson = null;
    loadDataWithBaseURL(uri.toString(), data, "text/html", "UTF-8", null);
  }

  public void changeOrientation(int degree) {
    // Example: degree 90 runs the page's changeorientation(90).
    callJS("changeorientation(" + degree + ")");
  }

  public int getOrientation() {
    return ViewUtils.getOrientation(getContext());
  }

  public void fireStartLoad(URI uri) {
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onPageStarted(this, uri.toString(), null);
    }
  }

  public void fireLoadError(URI uri, int code, String descr) {
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onReceivedError(this, code, descr, uri.toString());
    }
  }

  // PapayaUrlConnection delegate
  public void connectionFailed(PapayaUrlConnection connection, int status) {
    // Only the current request counts; a failure for a replaced request is just logged, and the
    // delegate gets a null description.
    if (connection.getRequest() == _contentRequest) {
      _contentRequest = null;
      fireLoadError(connection.getRequest().getUri(), status, null);
    } else {
      LogUtils.d("strange connection callback, connection: " + connection + ", request: " + _contentRequest);
    }
  }

  public void connectionFinished(PapayaUrlConnection connection) {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    String data = IOUtils.decodeData(connection.getData(), "UTF-8");
    // Clearing the request marks nothing pending, so the next loadPapayaUri has nothing to cancel.
    _contentRequest = null;
    _loadFromString = true;
    URI redirUri = connection.getRedirectUri();
    // A redirect target, when present, is used, so relative links resolve against the address the
    // data actually came from.
    _papayaURI = (redirUri != null) ? redirUri : connection.getRequest().getUri();
    String modData = cache.createLocalRefHtml(data, _papayaURI, true, _requireSid);
    LogUtils.d("load from string %s", _papayaURI);
    _papayaTitleJson = null;
    loadDataWithBaseURL(_papayaURI.toString(), modData, "text/html", "UTF-8", null);
  }

  /**
   * Callbacks for page loading and title events of a {@link PapayaWebView}.
   */
  public interface Delegate {
    public boolean shouldOverrideUrlLoading(PapayaWebView view, String url);
    public void onHistoryClear(PapayaWebView view);
    public void onTitleUpdated(PapayaWebView view);
    public void onWebLoaded(PapayaWebView view);
    public void onPageStarted(PapayaWebView view, String url, Bitmap favicon);
    public void onPageFinished(PapayaWebView view, String url);
    public void onReceivedError(PapayaWebView view, int errorCode, String description, String failingUrl);
  }

  /**
   * Does nothing, so a download a page offers starts nothing.
   */
  private static final class MyDownloadListener implements DownloadListener {
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }
  }

  private static final class MyPictureListener implements PictureListener {
    public void onNewPicture(WebView view, Picture picture) {
    }
  }

  private static final class MyWebChromeClient extends WebChromeClient {

  }

  /**
   * Each callback casts the view back to PapayaWebView, which holds since this private client is
   * only created in setupHooks, then hands the event to a live delegate.
   */
  private static final class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      PapayaWebView papayaView = (PapayaWebView) view;
      Delegate delegate = papayaView.getDelegate();
      if (delegate != null) {
        return delegate.shouldOverrideUrlLoading(papayaView, url);
      } else {
        // With no delegate, returning false lets WebView load the URL itself.
        return false;
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      PapayaWebView papayaView = (PapayaWebView) view;
      Delegate delegate = papayaView.getDelegate();
      if (delegate != null) {
        delegate.onPageStarted(papayaView, url, favicon);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      PapayaWebView papayaView = (PapayaWebView) view;
      Delegate delegate = papayaView.getDelegate();
      if (delegate != null) {
        delegate.onPageFinished(papayaView, url);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      PapayaWebView papayaView = (PapayaWebView) view;
      Delegate delegate = papayaView.getDelegate();
      if (delegate != null) {
        delegate.onReceivedError(papayaView, errorCode, description, failingUrl);
      }
    }
  }
}
