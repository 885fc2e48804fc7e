package com.jalvedex.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SessionIdDelegate;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.PapayaLoadingView;
import com.jalvedex.view.PapayaMaskLoadingView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as delegate for both web views, for the URL connections behind ajax requests, for photo
 * saving, and for session id changes (registered in the constructor).
 */
public class PapayaWebViewManager implements PapayaWebView.Delegate, PapayaUrlConnection.Delegate, PapayaPhotoHelper.Delegate, SessionIdDelegate {
    protected RelativeLayout _layout;
    protected Context _context;
    protected ViewFlipper _flipper;
    /**
     * _webView is the page on screen and _bgWebView takes new loads off-screen; swapViews
     * exchanges the two after each completed navigation, so neither field stays tied to one view
     * object.
     */
    protected PapayaWebView _webView, _bgWebView;
    protected AlertDialog _alertDialog;
    protected PapayaMaskLoadingView _loadingView;
    protected PapayaLoadingView _ajaxLoadingView;
    protected WeakReference<Activity> _activityRef;
    /**
     * Navigation stack, oldest first; the last entry is the page a bare slideback returns to, and
     * an entry with a null URI falls back to _initUrl.
     */
    protected List<PapayaWebHistory> _histories = new ArrayList<PapayaWebHistory>(10);
    protected String _initUrl;
    /**
     * Transition chosen by handlePapayaUrl before a background load, read when that load finishes
     * and by the animation listener, then reset to Page_Normal once the animation ends.
     */
    protected int _pageAnimation = WebConstants.PageAnimation.Page_Normal;
    private PageAnimationListener _pageAnimationListener = new PageAnimationListener();
    /**
     * Pending ajax calls keyed by request id; a new call with an id already present replaces and
     * detaches the old one.
     */
    private HashMap<String, AjaxRequest> _ajaxes = new HashMap<String, AjaxRequest>();
    /**
     * Set by onReceivedError and used once by the Retry button.
     */
    private String _failedUri;
    /**
     * Read only while the dialog is being built, so a change takes effect only after the current
     * dialog is disposed and rebuilt.
     */
    private boolean _supportReload = false;
    private PapayaPhotoHelper _photoHelper;

    private class PageAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            // The listener runs before updateViewsAfterLoad, so _webView here is still the
            // outgoing page; for a new page, that outgoing page is what gets pushed.
            if (_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_New) {
                for (Iterator<PapayaWebHistory> it = _histories.iterator();it.hasNext();) {
                    PapayaWebHistory history = it.next();
                    // Dropping an older entry with the same URI moves the page to the top instead
                    // of repeating it: with history [A, B] while showing A, a new-page slide gives
                    // [B, A].
                    if (history.getUri() != null && history.getUri().equals(_webView.getPapayaURI())) {
                        it.remove();
                        break;
                    }
                }
                // A page without a URI is recorded only as the first entry; slideback later maps
                // it to _initUrl.
                if (_webView.getPapayaURI() != null || _histories.isEmpty()) {
                    PapayaWebHistory history = new PapayaWebHistory(_webView.getPapayaURI(), _webView.getPapayaTitle());
                    _histories.add(history);
                }
            }else if(_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Back){
                // For a back slide, the page just returned to is the top entry, so it is popped.
                if(!_histories.isEmpty()){
                    _histories.remove(_histories.size()-1);
                }
            }
            // The swap waits until now, which is why the history code above still saw the old page
            // as _webView.
            updateViewsAfterLoad();
            _pageAnimation = WebConstants.PageAnimation.Page_Normal;
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * Bookkeeping for one ajax call: the request given to the cache, the JavaScript function that
     * receives the result, and the id echoed back to that function.
     */
    public static class AjaxRequest {
        PapayaUrlRequest request;
        String callback;
        String requestId;
    }

    /**
     * No activity is known yet, so no error dialog exists until setActivityContext is called;
     * close must be called to undo the session registration.
     */
    public PapayaWebViewManager(RelativeLayout layout) {
        _context = layout.getContext();
        _layout = layout;
        setupViews();
        EntryActivity.papaya.addSessionIdDelegate(this);
    }
    
    protected void setupViews() {
    	_photoHelper = new PapayaPhotoHelper(_context);
    	_photoHelper.setDelegate(this);
        _flipper = new ViewFlipper(_context);
        // The background drawable matches the current orientation; onOrientationChanged repeats
        // this choice later.
        if (ViewUtils.getOrientation(_flipper.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            _flipper.setBackgroundDrawable(_context.getResources().getDrawable(RR.drawable("web_background")));
        }else {
            _flipper.setBackgroundDrawable(_context.getResources().getDrawable(RR.drawable("web_background_lanscape")));
        }

        _webView = new PapayaWebView(_context);
        _bgWebView = new PapayaWebView(_context);
        _webView.setManager(this);
        _bgWebView.setManager(this);
        // Added in this order, _webView is the flipper's first child and the one shown first; each
        // showNext alternates between the two.
        _flipper.addView(_webView);
        _flipper.addView(_bgWebView);

        _webView.setDelegate(this);
        _bgWebView.setDelegate(this);

        // Both start hidden; a page that finishes loading in the foreground view makes it visible.
        _webView.setVisibility(View.INVISIBLE);
        _bgWebView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);


        _layout.addView(_flipper, params);

        // Small indicator at the bottom centre, shown while ajax requests are pending.
        _ajaxLoadingView = new PapayaLoadingView(_context);
        _ajaxLoadingView.setVisibility(View.GONE);
        _ajaxLoadingView.getTextView().setText("Updating...");
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, 20);
        _layout.addView(_ajaxLoadingView, params);

        // Full-size mask added last, so it is drawn above the flipper and the ajax indicator.
        _loadingView = new PapayaMaskLoadingView(_context);
        _loadingView.setVisibility(View.GONE);
        _layout.addView(_loadingView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // With no activity set at this point, this builds nothing.
        setupDialogs();
    }

    /**
     * Builds the load-error dialog at most once per activity; it does nothing without a live
     * activity or when a dialog already exists, so switching activities needs disposeDialogs
     * first.
     */
    protected void setupDialogs() {
        Activity activity = getActivityContext();
        if (activity != null && _alertDialog == null) {
            if (_supportReload) {
                _alertDialog = new AlertDialog.Builder(activity).setMessage("Failed to load the page!")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.d("%d", which);
                                // Reloads the failed URL in the foreground view, resolved against
                                // its current URI, then clears it so a second tap does nothing.
                                if (_failedUri != null) {
                                    _webView.loadPapayaUri(WebUtils.createURI(_failedUri, _webView.getPapayaURI()));
                                    _failedUri = null;
                                }
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _alertDialog.dismiss();
                            }
                        }).create();
                // Not cancelable, so only Retry or Close dismisses it.
                _alertDialog.setCancelable(false);
            } else {
                _alertDialog = new AlertDialog.Builder(activity).create();
                _alertDialog.setMessage("Failed to load the page!");
                _alertDialog.setButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _alertDialog.dismiss();
                    }
                });
            }
        }
    }

    protected void disposeDialogs() {
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    public Activity getActivityContext() {
        return _activityRef != null ? _activityRef.get() : null;
    }

    /**
     * Null drops both the dialog and the activity; a different activity gets a fresh dialog built
     * on it, while the same activity keeps its existing dialog.
     */
    public void setActivityContext(Activity activity) {
        if (activity == null) {
            disposeDialogs();
            _activityRef = null;
        } else {
            if (activity != getActivityContext()) {
                disposeDialogs();
            }
            _activityRef = new WeakReference<Activity>(activity);
            setupDialogs();
        }
    }

    public boolean isSupportReload() {
        return _supportReload;
    }

    public void setSupportReload(boolean supportReload) {
        _supportReload = supportReload;
    }

    public ViewGroup getMainView() {
        return _layout;
    }

    /**
     * Loads straight into the foreground view, so no history entry is made and no animation runs.
     */
    public void openUrl(String url) {
        _webView.loadPapayaUri(WebUtils.createURI(url, null));
    }

    /**
     * Returns true when back is consumed: a shown or pending mask swallows it, a page-defined left
     * button runs its script, otherwise a non-empty history triggers slideback; false leaves back
     * to the caller.
     */
    public boolean onBackClicked() {
        if (_loadingView.getVisibility() != View.GONE) {
            return true;
        } else {
            String leftAction = WebUtils.getJsonString(WebUtils.getJsonObject(_webView.getPapayaTitleJson(), "leftbtn"), "action");
            if (leftAction != null) {
                _webView.callJS(leftAction);
                return true;
            }else{
            	LogUtils.d("history size %d", _histories.size());
            	if (!_histories.isEmpty()) {
                    // Goes through the same parsing as a clicked link and reaches handlePapayaUrl
                    // as slideback with no URL, which targets the top history entry.
                    shouldOverrideUrlLoading(_webView, "papaya://slideback");
                    return true;
                }else {
                	LogUtils.d("histories is empty");
                    return false;
                }
            }
        }
    }

    /**
     * Swaps references only; the flipper must already be showing the new view, or _webView would
     * name the hidden one.
     */
    protected void swapViews() {
        PapayaWebView tmp = _webView;
        _webView = _bgWebView;
        _bgWebView = tmp;
    }

    /**
     * The text is set on the mask even when it stays hidden, so it is ready if a session id
     * arrives later.
     */
    protected void showLoadingInUIThread(String loading) {
        try {
            _loadingView.getLoadingView().getTextView().setText(loading);
            // A page that needs a session id, when none exists yet, gets INVISIBLE rather than
            // VISIBLE; not being GONE, it still counts as loading for onBackClicked, and
            // onSessionIdUpdated reveals it once an id arrives.
            if (_webView.isRequireSid()) {
                if (EntryActivity.papaya.sessionid != null) {
                    _loadingView.setVisibility(View.VISIBLE);
                } else {
                    _loadingView.setVisibility(View.INVISIBLE);
                }
            } else {
                _loadingView.setVisibility(View.VISIBLE);
            }
            // A full-page load replaces any ajax activity, so the small indicator is hidden.
            _ajaxLoadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted through the shared handler, like the other show and hide helpers below.
     */
    protected void showAjaxLoading() {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                _ajaxLoadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideAjaxLoading() {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                _ajaxLoadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Default text comes from the "loading" string resource.
     */
    protected void showLoading() {
        showLoading(_context.getString(RR.string("loading")));
    }

    public void showLoading(final String loading) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                showLoadingInUIThread(loading);
            }
        });
    }

    protected void hideLoadingInUIThread() {
        try {
            LogUtils.d("hideloading");
            _loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideLoading() {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingInUIThread();
            }
        });
    }

    /**
     * Rebuilds the dialog if it was disposed; with no live activity nothing is shown.
     */
    protected void showLoadErrorInUIThread() {
        setupDialogs();
        if (_alertDialog != null) {
            _alertDialog.show();
        }
    }

    protected void showLoadError() {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                showLoadErrorInUIThread();
            }
        });
    }

    /**
     * Hides the mask and notifies the page through its own webloaded hooks. clearBrowserHistory is
     * called only when the page sets clearbrowsinghistory to 1. If an element with the given id
     * exists, its left, top and width are reported to the native bridge.
     */
    protected void webViewPostProcess(PapayaWebView view) {
        hideLoading();
        view.callJS("webloaded();");
        view.callJS("window.Papaya.webloaded();" +
                    "if (clearbrowsinghistory != undefined && clearbrowsinghistory == 1) " +
                    "window.Papaya.clearBrowserHistory();");
        view.callJS("if (document.getElementById('admob') != undefined){var x = document.getElementById('admob').offsetLeft; var y = document.getElementById('admob').offsetTop;" +
                    "var w = document.getElementById('admob').offsetWidth; window.Papaya.showAdmobx_y_w_(x,y,w);}");
    }

    /**
     * Removes every pending request from the cache and forgets it; callbacks target the foreground
     * page, which is about to change.
     */
    protected void clearAjax() {
        PapayaWebCache cache = EntryActivity.instance.getWebCache();
        for (AjaxRequest ajax : _ajaxes.values()) {
            PapayaUrlRequest request = ajax.request;
            cache.removeRequest(request);
        }
        _ajaxes.clear();
    }

    /**
     * Order matters: ajax is cleared before the swap, and post-processing then runs on the new
     * foreground view.
     */
    protected void updateViewsAfterLoad() {
        clearAjax();
        swapViews();
        webViewPostProcess(_webView);
    }

    protected void handlePapayaUrl(PapayaWebView webView, String action, String parameter, String url, URI currentUri) {
        LogUtils.d("handlePapayaUrl %s, %s, %s, %s", action, parameter, url, currentUri);
        if (action == null) {
            action = "";
        }
        if (url == null) {
            url = "";
        }

        if (action.startsWith("slide")) {
            // A bare slideback takes its target from the top history entry; with empty history and
            // no URL, the slide does nothing.
            if (action.equals("slideback") && url.length() == 0 && !_histories.isEmpty()){
                PapayaWebHistory history = _histories.get(_histories.size() - 1);
                if (history.getUri() != null) {
                    url = history.getUri().toString();
                }else {
                    url = _initUrl;
                }
            }
            // url can be null here only when the history fallback used a null _initUrl.
            if (url != null && url.length() > 0){
                // Slide names not listed below keep Page_Normal, which flips without animation.
                _pageAnimation = WebConstants.PageAnimation.Page_Normal;
                if (action.equals("slidetoright")) {
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Right;
                }else if (action.equals("slidetoleft")){
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Left;
                }else if(action.equals("slidetotop")){
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Top;
                }else if(action.equals("slidetobottom")){
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Bottom;
                }else if (action.equals("slidenewpage")){
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_New;
                }else if (action.equals("slideback")) {
                    _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Back;
                }else if (action.equals("slideno")) {
                    _pageAnimation = WebConstants.PageAnimation.Page_Normal;
                }
                // The animation itself runs later in onPageFinished, once this background load
                // completes.
                _bgWebView.loadPapayaUri(WebUtils.createURI(url, currentUri));
            }
        }else if ("ajax".equals(action)) {
        	if (parameter != null && url != null) {
        		PapayaWebCache cache = EntryActivity.instance.getWebCache();
        		URI uri = WebUtils.createURI(url, webView.getPapayaURI());
        		if (uri != null) {
        			String callback = null;
        			String requestId = null;
        			// A parameter of the form "onData~7" gives callback onData and id 7; without
        			// '~', the whole parameter is the callback and the id is "", so all such calls
        			// share one slot and replace each other.
        			String[] array = parameter.split("~");
        			if (array.length >= 2) {
        				callback = array[0];
        				requestId = array[1];
        			}
        			if (requestId == null) {
        				requestId = "";
        			}
        			if (callback == null) {
        				callback = parameter;
        			}
        			// The earlier request with this id is removed from the cache and detached, so
        			// a late response cannot reach the page.
        			AjaxRequest ajax = _ajaxes.get(requestId);
        			if (ajax != null) {
        				cache.removeRequest(ajax.request);
                        ajax.request.setDelegate(null);
        				_ajaxes.remove(requestId);
        			}
        			PapayaUrlRequest urlRequest = new PapayaUrlRequest(uri, false);
        			// The request inherits the page's session id need; its result arrives in
        			// connectionFinished or connectionFailed.
        			urlRequest.setRequireSid(webView.isRequireSid());
                    urlRequest.setConnectionType(WebConstants.CONNECTION_TCP);
        			urlRequest.setDelegate(this);
        			ajax = new AjaxRequest();
        			ajax.request = urlRequest;
        			ajax.callback = callback;
        			ajax.requestId = requestId;
        			cache.insertRequest(urlRequest);
					showAjaxLoading();
        			_ajaxes.put(requestId, ajax);
        		}else {
        			LogUtils.w("malformed ajax uri %s", url);
        		}
        	}
		}
        else if ("changehp".equals(action)) {
            // Offers camera, gallery or an in-app photo page; the first two return to the activity
            // under the CHANGEHP request codes.
            String[] options = new String[] {
                    _context.getString(RR.string("web_hp_camera")),
                    _context.getString(RR.string("web_hp_pictures")),
                    _context.getString(RR.string("web_hp_papaya"))
            };
            new AlertDialog.Builder(_context)
                    .setTitle(RR.string("web_hp_title"))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Activity context = getActivityContext();
                                if (context != null) {
                                    context.startActivityForResult(new Intent(context, PapayaWebCameraActivity.class), WebConstants.IntentRequest.CHANGEHP_CAMERA);
                                }
                            }else if(which == 1) {
                                Activity context = getActivityContext();
                                if (context != null) {
                                    context.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), WebConstants.IntentRequest.CHANGEHP_PICS);
                                }
                            }else if(which == 2) {
                                // The in-app choice goes back through URL handling as a new-page
                                // slide to the photos page.
                                shouldOverrideUrlLoading(_webView, "papaya://slidenewpage?photos?pub=1&hpmode=1");
                            }
                        }
                    }).create().show();
        } else if ("uploadphoto".equals(action)) {
            // Same pickers as above, but with the UPLOAD request codes, and without the in-app
            // option.
            String[] options = new String[] {
                    _context.getString(RR.string("web_up_photo_camera")),
                    _context.getString(RR.string("web_up_photo_pictures"))
            };
            new AlertDialog.Builder(_context)
                    .setTitle(RR.string("web_up_photo_title"))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity context = getActivityContext();
                            if (context != null) {
                                if (which == 0) {
                                    context.startActivityForResult(new Intent(context, PapayaWebCameraActivity.class), WebConstants.IntentRequest.UPLOAD_CAMERA);
                                }else if(which == 1) {
                                    context.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), WebConstants.IntentRequest.UPLOAD_PICS);
                                }
                            }
                        }
                    }).create().show();
        } else if ("savetoalbum".equals(action)) {
            // Results 1 and -1 are reported to the page at once as success or failure; any other
            // value sends nothing here.
            int result = _photoHelper.saveToPictures(url, _webView.getPapayaURI(), parameter);
            if (result == 1) {
            	_webView.callJS(String.format("photosaved(%d, '%s')", 1, WebUtils.escapeJS(parameter)));
            }else if(result == -1) {
            	_webView.callJS(String.format("photosaved(%d, '%s')", 0, WebUtils.escapeJS(parameter)));
            }
        } else if ("createselector".equals(action)) {
            LogUtils.w("createselector is deprecated");
        	// Passes the parameter back to the page's own selector code as a script argument.
        	_webView.callJS(String.format("window.Papaya.selectorShow_(%s)", parameter));
        } else if ("createdatepicker".equals(action)) {
            LogUtils.w("createdatepicker is deprecated");
        	_webView.callJS(String.format("window.Papaya.datePickerShow_(%s)", parameter));
        } else if ("showalert".equals(action)) {
            LogUtils.w("showalert is deprecated");
        	_webView.callJS(String.format("window.Papaya.alertShow_(%s)", parameter));
        } else if ("switchtab".equals(action)) {
            // Maps tab names to indices; an unknown name leaves -1 and nothing is switched.
            int tab = -1;
            if ("home".equals(parameter)) {
                tab = 1;
            }else if ("games".equals(parameter)) {
                tab = 0;
            }else if ("im".equals(parameter)) {
                tab = 2;
            }else if ("invite".equals(parameter)) {
                tab = 3;
            }else if ("more".equals(parameter)) {
                tab = 4;
            }
            // A non-empty URL is resolved against the current page; after the switch it opens only
            // if the new tab's activity is a PapayaWebActivity.
            String tabUrl = url.length() > 0 ? url : null;
            if (tabUrl != null) {
                tabUrl = WebUtils.createURI(tabUrl, webView.getPapayaURI()).toString();
            }
            if (tab != -1) {
                EntryActivity.instance.setCurrentTab(tab);
                if (tabUrl != null) {
                    Activity activity = EntryActivity.instance.getCurrentActivity();
                    if (activity instanceof PapayaWebActivity) {
                        ((PapayaWebActivity)activity).getWebViewManager().openUrl(tabUrl);
                    }
                }
            }
		}else if("showcountry".equals(action)) {
            Activity activity = getActivityContext();
            if (activity != null) {
                // The parameter travels to CountryCodeActivity as the "action" extra, and the
                // result returns under COUNTRIESCODE.
                activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class).putExtra("action", parameter), WebConstants.IntentRequest.COUNTRIESCODE);
            }
        }else if ("clearcache".equals(action)) {
            EntryActivity.instance.clearCaches();
        }else if ("papayalogout".equals(action)) {
            // Logs out, then finishes the entry activity.
            EntryActivity.papaya.logout();
            EntryActivity.instance.finish();
        }else if ("openMarket".equals(action)) {
            // Hands the URL to any activity that handles ACTION_VIEW; an empty URL is ignored.
            if (url != null && url.length() > 0) {
                Activity activity = getActivityContext();
                if (activity != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }else {
        	LogUtils.w("unknown papaya uri %s %s, %s, %s", action, parameter, url, currentUri);
        }
    }

    public void onOrientationChanged(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            _flipper.setBackgroundDrawable(_context.getResources().getDrawable(RR.drawable("web_background")));
        }else{
            _flipper.setBackgroundDrawable(_context.getResources().getDrawable(RR.drawable("web_background_lanscape")));
        }
        // Only the foreground view is told about the new orientation.
        _webView.changeOrientation(orientation);
    }

    /**
     * Builds a breadcrumb from every history title, then the left button text if the page defines
     * one, then the target's title, joined by concatStrings with "->"; for history [Home] and
     * title Photos the list is Home, Photos.
     */
    private void setActivityTitle(PapayaWebView target) {
        String text = target.getPapayaTitle();
        ArrayList<String> strings = new ArrayList<String>();
        for (PapayaWebHistory history : _histories) {
            strings.add(history.getTitle());
        }
        // The left button text comes from _webView, not from target.
        String leftText = WebUtils.getJsonString(WebUtils.getJsonObject(_webView.getPapayaTitleJson(), "leftbtn"), "text");
        if (leftText != null) {
            strings.add(leftText);
        }
        strings.add(text);
        Activity activity = getActivityContext();
        if (activity != null && activity instanceof TitleActivity) {
        	String title = LangUtils.concatStrings("->", strings.toArray(new String[strings.size()]));
        	((TitleActivity)activity).setPapayaTitle(title);
        	LogUtils.d("title updated %s", title);
        }
    }

	@Override
	public void onPhotoSaved(URI photoUri, URI currentURI, String parameter, boolean result) {
    	// The check uses ==, so it matches only when the same URI object given to saveToPictures
    	// is still the foreground page's URI.
    	if (currentURI == _webView.getPapayaURI()) {
    		_webView.callJS(String.format("photosaved(%d, '%s')", result ? 1 : 0, WebUtils.escapeJS(parameter)));
    	}
	}

	@Override
	public void onTitleUpdated(PapayaWebView target) {
	}

	@Override
	public void onHistoryClear(PapayaWebView target) {
		_histories.clear();
		setActivityTitle(target);
	}
	
    @Override
    public void onWebLoaded(PapayaWebView target) {
    	setActivityTitle(target);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(PapayaWebView view, String url) {
        boolean result = true;
        LogUtils.d("shouldOverrideUrlLoading: %s, inMainThread %b", url, ViewUtils.getHandler().testThread());
        URI uri = view.getPapayaURI();
        try {
        	int index = url.indexOf("://");
        	String path = url;
        	String scheme = null;
        	
        	// At least one character must follow "://"; otherwise the whole string stays the path
        	// and no scheme is set.
        	if (index != -1 && index + 3 < url.length()) {
        		scheme = url.substring(0, index);
        		path = url.substring(index + 3);
        	}
        	if ("papaya".equals(scheme)) {
        		String parameter = null;
        		String relativeUrl = null;
        		index = path.indexOf('?');
        		// A trailing '?' or '~' yields a null URL or parameter rather than an empty one.
        		if (index != -1 && index != path.length() - 1) {
        			relativeUrl = path.substring(index + 1);
        		}
        		if (index != -1) {
        			path = path.substring(0, index);
        		}
        		index = path.indexOf('~');
        		if (index != -1 && index != path.length() - 1) {
        			parameter = path.substring(index + 1);
        		}
        		String action = null;
        		if (index != -1) {
        			action = path.substring(0, index);
        		} else {
        			action = path;
        		}
        		
        		// Handler errors are logged, and the link still counts as handled.
        		try {
        			handlePapayaUrl(view, action, parameter, relativeUrl, uri);
        		} catch (Exception e) {
                    LogUtils.e(e, "failed to handle papaya url %s", relativeUrl);
        		}
        		
        		return true;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A normal link in the foreground page is cancelled there and loaded off-screen instead,
        // resolved against the current page, so each navigation goes through the flip.
        if (view == _webView && !view.isLoadFromString()) {
            _webView.stopLoading();
            _bgWebView.loadPapayaUri(WebUtils.createURI(url, uri));
        }else if(view.isLoadFromString()){
            if (view == _webView) {
                _bgWebView.stopLoading();
            } else {
                _webView.stopLoading();
            }
            result = false;
        }
        return result;
    }

    @Override
    public void onPageStarted(PapayaWebView view, String url, Bitmap bitmap) {
        LogUtils.d("start loading %s", url);
        // Each page start shows the mask and resets that page script's session state.
        showLoading();
        view.getPapayaScript().clearSessionState();
    }

    @Override
    public void onPageFinished(PapayaWebView view, String url) {
        if (view == _webView) {
            view.setVisibility(View.VISIBLE);
        }
		// Reset so the next link from this view is treated as a normal URL load again.
		view.setLoadFromString(false);
        // The background view finishing means a navigation is complete, so it is brought on
        // screen.
        if (view == _bgWebView) {
            // Without an animation the swap happens at once; with one, the swap and history update
            // wait for the animation listener.
            if (_pageAnimation == WebConstants.PageAnimation.Page_Normal) {
                _flipper.setInAnimation(null);
                _flipper.setOutAnimation(null);
                _flipper.showNext();
                updateViewsAfterLoad();
            }else {
                // New pages slide like slidetoright, and back slides like slidetoleft.
                if (_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Right || _pageAnimation == WebConstants.PageAnimation.Page_SlideIn_New) {
                    _flipper.setInAnimation(_flipper.getContext(), RR.anim("push_right_in"));
                    _flipper.setOutAnimation(_flipper.getContext(), RR.anim("push_right_out"));
                }else if (_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Top) {
                    _flipper.setInAnimation(_flipper.getContext(), RR.anim("push_down_in"));
                    _flipper.setOutAnimation(_flipper.getContext(), RR.anim("push_down_out"));
                }else if (_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Bottom) {
                    _flipper.setInAnimation(_flipper.getContext(), RR.anim("push_up_in"));
                    _flipper.setOutAnimation(_flipper.getContext(), RR.anim("push_up_out"));
                }else if (_pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Left || _pageAnimation == WebConstants.PageAnimation.Page_SlideIn_Back) {
                	_flipper.setInAnimation(_flipper.getContext(), RR.anim("push_left_in"));
                    _flipper.setOutAnimation(_flipper.getContext(), RR.anim("push_left_out"));
                }else {
                	LogUtils.e("unknown animation type: " + _pageAnimation);
                }
                // Only the in animation gets the listener, so onAnimationEnd fires once per flip.
                _flipper.getInAnimation().setAnimationListener(_pageAnimationListener);
                _flipper.showNext();
            }
        }else {
        	// Loads in the foreground view (openUrl, Retry, string loads) need only
        	// post-processing, with no flip.
        	webViewPostProcess(_webView);
        }
    }

    @Override
    public void onReceivedError(PapayaWebView view, int errorCode, String description, String failingUrl) {
        hideLoading();
        // Stored for Retry; a later error overwrites it.
        _failedUri = failingUrl;
        showLoadError();
    }

	/**
	 * The pending entry is found by request identity, so requests dropped by clearAjax or replaced
	 * by a newer id are ignored. The callback receives undefined as data, followed by the id.
	 */
	@Override
	public void connectionFailed(final PapayaUrlConnection connection, final int statusCode) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
                PapayaUrlRequest request = connection.getRequest();
                AjaxRequest ajax = null;
                for (AjaxRequest tmp : _ajaxes.values()) {
                    if (tmp.request == request) {
                        ajax = tmp;
                        break;
                    }
                }
				if (ajax != null) {
					if (ajax.callback != null) {
						_webView.callJS(String.format("%s(undefined, '%s');", ajax.callback, WebUtils.escapeJS(ajax.requestId)));
					}
					_ajaxes.remove(ajax.requestId);
					LogUtils.w("ajax failed %s", request);
				}
				// The indicator is hidden only when no ajax call is pending.
				if (_ajaxes.size() == 0) {
					hideAjaxLoading();
				}
			}
		});
	}

	/**
	 * The body is decoded as UTF-8, its references are rewritten through the cache, and it is
	 * escaped for a single-quoted JavaScript string. It is then passed to the callback, and the
	 * page bridge is told which id finished; hiding the indicator is left to onAjaxFinished.
	 */
	@Override
	public void connectionFinished(final PapayaUrlConnection connection) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
                PapayaUrlRequest request = connection.getRequest();
                AjaxRequest ajax = null;
                for (AjaxRequest tmp : _ajaxes.values()) {
                    if (tmp.request == request) {
                        ajax = tmp;
                        break;
                    }
                }
				if (ajax != null) {
					if (ajax.callback != null) {
						byte data[] = connection.getData();
						PapayaWebCache cache = EntryActivity.instance.getWebCache();
						String content = IOUtils.decodeData(data, "UTF-8");
						content = cache.createLocalRefHtml(content, request.getUri(), true, _webView.isRequireSid());
						content = WebUtils.escapeJS(content);
						_webView.callJS(String.format("%s('%s', '%s');", ajax.callback, content, WebUtils.escapeJS(ajax.requestId)));
						_webView.callJS(String.format("window.Papaya.ajaxFinished_('%s');", WebUtils.escapeJS(ajax.requestId)));
					}
					_ajaxes.remove(ajax.requestId);	
				}
			}
		});
	}

	/**
	 * Both views get the title, because either may become the foreground view after a swap.
	 */
	public void setDefaultTitle(String text) {
		_webView.setDefaultTitle(text);
		_bgWebView.setDefaultTitle(text);
	}

    public void callJS(String js) {
        _webView.callJS(js);
    }

    /**
     * After this the view fields are null, so later calls that touch the views would fail; the
     * manager must not be reused.
     */
    public void close() {
        if (EntryActivity.papaya != null) {
            EntryActivity.papaya.removeSessionIdDelegate(this);
        }
    	if (_webView != null) {
    		_webView.close();
    		_webView = null;
    	}
    	if (_bgWebView != null) {
    		_bgWebView.close();
    		_bgWebView = null;
		}
    }

    /**
     * Only a mask that is already shown or pending, for a page that needs an id, is changed: it
     * becomes visible when an id arrives and invisible when the id is cleared.
     */
    @Override
    public void onSessionIdUpdated(String old, final String current) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (_webView.isRequireSid() && _loadingView.getVisibility() != View.GONE) {
                    if (current == null) {
                        _loadingView.setVisibility(View.INVISIBLE);
                    } else {
                        _loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

	/**
	 * Hides the ajax indicator once no requests remain pending.
	 */
	public void onAjaxFinished(String requestId) {
		if (_ajaxes.isEmpty()) {
			hideAjaxLoading();
		}
	}
}
