/*
 * Shows a horizontally scrolling row of avatar item buttons built from a downloaded JSON item
 * list, and reports taps to a web view by calling the JavaScript function avatarbartapped.
 * refreshWithCtx resets all state and queues a request for the list URL. connectionFinished parses
 * the list into AvatarItem records, builds one button per item and queues icon downloads for icons
 * that are not yet cached. onClick moves the selection marker, then either calls avatarbartapped
 * at once or first queues the item's content requests and calls it again when the last of them
 * finishes. _items, _buttons and _iconRequests are kept index-aligned, and both delegate callbacks
 * run their work through ViewUtils.getHandler().runInHandlerThread.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PapayaFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaUrlRequest;
import com.jalvedex.web.PapayaWebCache;
import com.jalvedex.web.PapayaWebView;
import com.jalvedex.web.WebConstants;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own delegate for every web request it issues and as the click listener for every
 * item button, so callbacks are told apart by comparing the request against the fields below.
 */
public class PapayaAvatarBar extends RelativeLayout implements
		PapayaUrlConnection.Delegate, View.OnClickListener {

	private PapayaWebView _webView;
	private ProgressBar _loadingView;
	private TextView _infoLabel;
	private HorizontalScrollView _backgroundView;
	/**
	 * Index i here, in _buttons and in _iconRequests all refer to the same item; every list built
	 * in connectionFinished grows by one entry per item in the same loop.
	 */
	private ArrayList<AvatarItem> _items = new ArrayList<AvatarItem>();
	private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
	private PapayaAbsoluteLayout _contentView;
	private ImageView _selectedView;
	/**
	 * A null slot means that item's icon came from the cache or finished loading or failing; a
	 * non-null slot means a download is pending, and onClick ignores taps on such buttons.
	 */
	private ArrayList<PapayaUrlRequest> _iconRequests = new ArrayList<PapayaUrlRequest>();
	private JSONObject _itemListCtx;
	private PapayaUrlRequest _itemListRequest;
	private URI _itemBaseUri;
	/**
	 * Content requests still outstanding for the most recently tapped item; entries are removed as
	 * they finish or fail.
	 */
	private ArrayList<PapayaUrlRequest> _imgRequests = new ArrayList<PapayaUrlRequest>();
	/**
	 * Index of the item whose content requests are pending, or -1 when none are; only a value
	 * above -1 lets the last finished request trigger the delayed JavaScript call.
	 */
	private int _reqIndex;
	private String _itemListUrlString;
	/**
	 * -1 means no item is selected; it is passed to JavaScript as 1 or 0 depending on whether the
	 * reported item matches it.
	 */
	private int _selectedIndex;
	/**
	 * Read from the list's "flag" key and forwarded unchanged as the second argument of
	 * avatarbartapped; reset to -1 on each refresh.
	 */
	private int _flag;

	/**
	 * Each instance is filled from seven consecutive entries of the flat "items" array: id, icon
	 * URL, "~"-separated content URLs, price and x, y, z.
	 */
	public static final class AvatarItem {
		public int itemId;
		String iconUrlString;
		String itemUrlString;
		int price;
		int x;
		int y;
		int z;
	}

	public PapayaAvatarBar(Context context) {
		super(context);

		setBackgroundColor(ViewUtils.color(0x878581));
		setupViews(context);
	}

	public void setupViews(Context context) {
		Resources res = context.getResources();

		_backgroundView = new HorizontalScrollView(context);
		RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		_backgroundView.setLayoutParams(viewParam);
		_backgroundView.setHorizontalScrollBarEnabled(true);
		addView(_backgroundView);

		_loadingView = new ProgressBar(context);
		// Fixed width of 50 pixels, centred in the bar and hidden until a list request is in
		// flight.
		RelativeLayout.LayoutParams paramProgressBar = new RelativeLayout.LayoutParams(50,
				LayoutParams.MATCH_PARENT);
		paramProgressBar.addRule(CENTER_IN_PARENT);
		_loadingView.setLayoutParams(paramProgressBar);
		_loadingView.setIndeterminate(true);
		addView(_loadingView);
		_loadingView.setVisibility(View.GONE);

		_infoLabel = new TextView(context);
		RelativeLayout.LayoutParams paramLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		_infoLabel.setLayoutParams(paramLabel);
		_infoLabel.setGravity(Gravity.CENTER);
		_infoLabel.setText(RR.string("avatarbar_empty"));
		_infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		_infoLabel.setVisibility(View.GONE);
		addView(_infoLabel);

		_contentView = new PapayaAbsoluteLayout(context);
		_backgroundView.addView(_contentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		_selectedView = new ImageView(context);
		_selectedView
				.setImageDrawable(res.getDrawable(RR.drawable("avatar_selected")));
		// The 60x60 marker is repositioned by centre over a 54x54 button, leaving a 3-pixel border
		// on each side; it stays in _contentView across refreshes because it is not tracked in
		// _buttons.
		_selectedView.setLayoutParams(new PapayaAbsoluteLayout.LayoutParams(60, 60, 0, 0));
		_contentView.addView(_selectedView);
	}

	public PapayaWebView getWebView() {
		return _webView;
	}

	public void setWebView(PapayaWebView webView) {
		_webView = webView;
	}

	/**
	 * Pending requests are detached by clearing their delegate before removal from the cache, so a
	 * late callback cannot index into lists that have just been emptied.
	 */
	public void clearResources() {
		PapayaWebCache webCache = EntryActivity.instance.getWebCache();
		for (int i = 0; i < _buttons.size(); i++) {
			ImageButton button = _buttons.get(i);

			ViewUtils.removeFromSuperView(button);
		}
		_buttons.clear();
		for (int i = 0; i < _iconRequests.size(); i++) {
			PapayaUrlRequest req = _iconRequests.get(i);
			if (req != null) {
				req.setDelegate(null);
				webCache.removeRequest(req);
			}
		}
		_iconRequests.clear();

		clearImageRequests();
		_items.clear();

		if (_itemListRequest != null) {
			_itemListRequest.setDelegate(null);
			webCache.removeRequest(_itemListRequest);
			_itemListRequest = null;
		}

		_itemListCtx = null;
		_backgroundView.scrollTo(0, 0);
	}

	/**
	 * Resetting _reqIndex to -1 keeps a content request that finishes late from firing a
	 * JavaScript call for an item that is no longer being loaded.
	 */
	private void clearImageRequests() {
		PapayaWebCache webCache = EntryActivity.instance.getWebCache();

		for (int i = 0; i < _imgRequests.size(); i++) {
			PapayaUrlRequest req = _imgRequests.get(i);

			if (req != null) {
				req.setDelegate(null);
				webCache.removeRequest(req);
			}
		}
		_imgRequests.clear();
		_reqIndex = -1;
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		_selectedIndex = selectedIndex;
	}

	/**
	 * The passed baseUri is replaced by the resolved list URL, so icon and content URLs from the
	 * list are later resolved relative to the list itself.
	 */
	public void refreshWithCtx(JSONObject ctx, URI baseUri) {
		_itemBaseUri = baseUri;
		_selectedView.setVisibility(View.GONE);
		_loadingView.setVisibility(View.GONE);
		_infoLabel.setVisibility(View.GONE);
		_infoLabel.setText(RR.string("avatarbar_empty"));

		_selectedIndex = -1;
		_flag = -1;

		// Runs after the selection and flag are reset; it cancels requests from any earlier
		// refresh before a new list request is queued.
		clearResources();

		_itemListUrlString = WebUtils.getJsonString(ctx, "items_url");
		if (_itemListUrlString != null) {
			PapayaWebCache webCache = EntryActivity.instance
					.getWebCache();

			_itemBaseUri = WebUtils.createURI(_itemListUrlString, baseUri);
			// If the list URL cannot be resolved, no request is made and neither the spinner nor
			// the empty label becomes visible.
			if (_itemBaseUri != null) {
				_itemListRequest = new PapayaUrlRequest(_itemBaseUri, false);
				_itemListRequest
						.setConnectionType(WebConstants.CONNECTION_TCP);
				_itemListRequest.setDelegate(this);
				webCache.insertRequest(_itemListRequest);
				_loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			_infoLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Changes the marker without calling JavaScript. Passing false only deselects when index is
	 * already selected, and passing true for a different index moves the marker there and scrolls
	 * with animation; index must be valid in _buttons.
	 */
	public void selectButton(int index,boolean selected) {

		if (_selectedIndex == index) { //当前已经选中的,则反选
			if (!selected) {
				_selectedIndex = -1;
				_selectedView.setVisibility(View.GONE);
			}

		} else {
			if (selected) {
				ImageButton btn = _buttons.get(index);
				PapayaAbsoluteLayout.setCenter(_selectedView, PapayaAbsoluteLayout.getCenter(btn.getLayoutParams()));
				_selectedView.setVisibility(View.VISIBLE);

				//set current selected
				_selectedIndex = index;

				//scroll to Item
				scrollToItem(index,true);
			}
		}
	}

	/**
	 * Scrolls so the button's left edge is at the left of the bar; for index 2 the button's x is 2
	 * * 58 + 3 = 119, so the scroll target is 119.
	 */
	public void scrollToItem(int index,boolean animation) {
		PapayaAbsoluteLayout.LayoutParams param = (PapayaAbsoluteLayout.LayoutParams) _buttons.get(index).getLayoutParams();

		if (!animation) {
			_backgroundView.scrollTo(param.x, 0);
		}else {

			_backgroundView.smoothScrollTo(param.x, 0);
		}
	}

	@Override
	public void connectionFailed(final PapayaUrlConnection connection,
			final int statusCode) {

		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaUrlRequest req = connection.getRequest();
				LogUtils.w("failed to finish %s", req);
				// A failed icon leaves its button disabled with the default drawable, and setting
				// the slot to null rather than removing it keeps the indices aligned with
				// _buttons.
				if (req == _itemListRequest) {
					_itemListRequest = null;
					_loadingView.setVisibility(View.GONE);
					_infoLabel.setText(RR.string("avatarbar_items_load_fail"));
					_infoLabel.setVisibility(View.VISIBLE);
				} else if (_iconRequests.contains(req)) {
					int index = _iconRequests.indexOf(req);
					_iconRequests.set(index, null);
				} else if (_imgRequests.contains(req)) {
					_imgRequests.remove(req);
				}
			}
		});

	}

	@Override
	public void connectionFinished(final PapayaUrlConnection connection) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaUrlRequest req = connection.getRequest();

				if (req == _itemListRequest) {
					_loadingView.setVisibility(View.GONE);

					String jsonString = IOUtils.decodeData(connection.getData(),
							"UTF-8");
					_itemListCtx = WebUtils.parseJsonObject(jsonString);
					// Items are read in groups of seven; an array of 14 entries yields two items,
					// starting at indices 0 and 7.
					if (_itemListCtx.length() > 0) {
						JSONArray items = WebUtils.getJsonArray(_itemListCtx,
								"items");

						_flag = WebUtils.getJsonInt(_itemListCtx, "flag");

						int len = items.length();
						for (int i = 0; i < len; i += 7) {
							AvatarItem item = new AvatarItem();

							item.itemId = WebUtils.getJsonInt(items, i);
							item.iconUrlString = WebUtils.getJsonString(items,
									i + 1);
							item.itemUrlString = WebUtils.getJsonString(items,
									i + 2);
							item.price = WebUtils.getJsonInt(items, i + 3);
							item.x = WebUtils.getJsonInt(items, i + 4);
							item.y = WebUtils.getJsonInt(items, i + 5);
							item.z = WebUtils.getJsonInt(items, i + 6);

							_items.add(item);
						}
					}

					if (!_items.isEmpty()) {
						PapayaWebCache webCache = EntryActivity
								.instance.getWebCache();
						Resources res = getContext().getResources();

						PapayaAvatarBar delegate = PapayaAvatarBar.this;
						// create button
						for (int i = 0; i < _items.size(); i++) {
							AvatarItem item = _items.get(i);
							ImageButton button = new ImageButton(getContext());

							// When the icon is cached, fdFromPapayaUri returns a descriptor and
							// the button is enabled at once; otherwise the request receives a URI,
							// and the button stays disabled until the download finishes.
							PapayaUrlRequest iconReq = new PapayaUrlRequest();
							iconReq.setDelegate(delegate);
							PapayaFileDescriptor iconFD = webCache
									.fdFromPapayaUri(item.iconUrlString,
											_itemBaseUri, iconReq);
							if (iconFD != null) {
								button.setImageDrawable(ViewUtils
										.drawableFromFD(iconFD,getContext().getAssets()));
								button.setEnabled(true);
							} else {
								button.setImageDrawable(res
										.getDrawable(RR.drawable("avatar_item_default")));
								button.setEnabled(false);
							}

							// A null placeholder keeps this list the same length as _buttons even
							// when no download is needed.
							if (iconReq.getUri() != null)
								_iconRequests.add(iconReq);
							else
								_iconRequests.add(null);

							// Buttons are 54 pixels wide on a 58-pixel pitch, so item 1 starts at
							// x = 61, leaving a 4-pixel gap after item 0, which ends at 57.
							button.setLayoutParams(new PapayaAbsoluteLayout.LayoutParams(
								 54, 54, i * (58) + 3, 3));

							button.setOnClickListener(delegate);
							_contentView.addView(button);
							_buttons.add(button);
						}

						webCache.insertRequests(_iconRequests);
					}else {
						_infoLabel.setText(RR.string("avatarbar_empty"));
						_infoLabel.setVisibility(View.VISIBLE);
					}
				} else if (_iconRequests.contains(req)) {
					// Clearing the slot marks the icon as loaded, which is what lets onClick
					// accept taps on this button.
					int index = _iconRequests.indexOf(req);
					_iconRequests.set(index, null);

					ImageButton button = _buttons.get(index);

					ByteArrayInputStream bais = new ByteArrayInputStream(
							connection.getData());
					try {
						Drawable drawable = Drawable.createFromStream(bais,
								"icon");
						button.setImageDrawable(drawable);

					} finally {
						IOUtils.close(bais);
					}
					button.setEnabled(true);
				} else {
					// Any request that is neither the list nor an icon is treated as one of the
					// tapped item's content requests.
					_imgRequests.remove(req);
					// Once the last content request is done, the content URIs are looked up again
					// with no request, since they are now expected in the cache, and the full call
					// is made.
					if (_reqIndex > -1 && _imgRequests.isEmpty()) {
						PapayaWebCache webCache = EntryActivity.instance.getWebCache();

						AvatarItem item = _items.get(_reqIndex);

						ArrayList<String> contents = new ArrayList<String>();

						String[] itemUris = item.itemUrlString.split("~");
						for (String itemUri : itemUris) {
							String content = webCache.contentUriFromPapayaUri(itemUri, _itemBaseUri, null);
							if (content != null)
								contents.add(content);
							else
								LogUtils.w("should not be null here");
						}
						String icon = webCache.contentUriFromPapayaUri(item.iconUrlString, _itemBaseUri, null);
						//icon may be in app contents
						if (null == icon ){
							icon = webCache.relativeUriFromPapayaUri(item.iconUrlString);
						}

						String c = LangUtils.concatStrings("~",
								contents.toArray(new String[contents.size()]));

						if (_webView != null) {
							// The first argument is 1 only if the item whose content just finished
							// is still the selected one.
							_webView.callJS(String.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)",
									_reqIndex == _selectedIndex ? 1 : 0,_flag,item.itemId, jsEscape(c), jsEscape(icon), item.price, item.x, item.y, item.z));
						}

					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Taps on a button whose icon is still downloading are ignored.
		int index = _buttons.indexOf(v);
		if (_iconRequests.get(index) != null) {
			LogUtils.w("request is not null %d", index);
			return;
		}

		ImageButton btn = (ImageButton) v;

		PapayaAbsoluteLayout.LayoutParams selectedLayout = (PapayaAbsoluteLayout.LayoutParams) _selectedView.getLayoutParams();
		PapayaAbsoluteLayout.LayoutParams btnLayout = (PapayaAbsoluteLayout.LayoutParams) btn.getLayoutParams();

		// Tapping the button under the marker toggles it between visible and invisible; tapping
		// any other button moves it there and shows it.
		if (Math.abs(selectedLayout.centerX() - btnLayout.centerX()) < 1) {
			if (_selectedView.getVisibility() == View.VISIBLE)
				_selectedView.setVisibility(View.INVISIBLE);
			else
				_selectedView.setVisibility(View.VISIBLE);
		} else {
			selectedLayout.setCenter(btnLayout.getCenter());
			_selectedView.setVisibility(View.VISIBLE);
			_selectedView.setLayoutParams(selectedLayout);
		}

		_selectedIndex = _selectedView.getVisibility() == View.VISIBLE ? index	: -1;

		// Cancels the previous item's outstanding content requests before starting this item's.
		clearImageRequests();

		PapayaWebCache webCache = EntryActivity.instance.getWebCache();

		ArrayList<String> contents = new ArrayList<String>();

		AvatarItem item = _items.get(index);

		// An item with no content URL string produces no JavaScript call at all.
		if (item.itemUrlString != null) {
			String[] itemUris = item.itemUrlString.split("~");
			for (String itemUri : itemUris) {
				PapayaUrlRequest req = new PapayaUrlRequest();
				req.setDelegate(this);
				// A cached entry yields a content URI directly; otherwise the request may receive
				// a URI to fetch, and only then is it queued.
				String content = webCache.contentUriFromPapayaUri(itemUri,
						_itemBaseUri, req);
				if (content != null)
					contents.add(content);
				else if (req.getUri() != null)
					_imgRequests.add(req);
			}

			String icon = webCache.contentUriFromPapayaUri(item.iconUrlString,_itemBaseUri, null);

			//icon may be in app contents
			if (null == icon){
				icon = webCache.relativeUriFromPapayaUri(item.iconUrlString);
			}

			// With every content entry cached, a single call reports the full "~"-joined content.
			// Otherwise the first call passes an empty content string and connectionFinished makes
			// a second call once all fetches complete.
			if (_imgRequests.isEmpty()) {
				String c = LangUtils.concatStrings("~", contents
						.toArray(new String[contents.size()]));

				if (_webView != null) {
					_webView.callJS(String.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)",
							index == _selectedIndex ? 1 : 0,_flag,item.itemId, jsEscape(c), jsEscape(icon), item.price, item.x,	item.y, item.z));
				}

			} else {
				webCache.insertRequests(_imgRequests);
				_reqIndex = index;

				if (_webView != null) {

					_webView.callJS(String.format("avatarbartapped(%d, %d, %d, '', '%s', %d, %d, %d, %d)",
							index == _selectedIndex ? 1 : 0, _flag,item.itemId,	jsEscape(icon),	item.price, item.x, item.y, item.z));

				}
			}
		}
	}

	/**
	 * Prepares values for embedding inside single-quoted JavaScript string literals. Backslashes,
	 * both quote types, line breaks, angle brackets and the two Unicode line separators are
	 * escaped, so "a'b" becomes a\'b, and null becomes the text null.
	 */
	private static String jsEscape(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		return sb.toString();
	}
}
