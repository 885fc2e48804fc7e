/*
 * Connects script calls from a web page to native Android views and dialogs layered over a
 * PapayaWebView. Many methods take a script-chosen string id and hand work to the ViewUtils
 * handler, which creates, places, shows, hides or disposes horizontal bars, menus, avatar bars and
 * progress indicators kept in four id-keyed maps. Query methods such as menuFrame_ block through
 * runInUIThread and return a default value when the lookup fails. Other methods open dialogs, an
 * ad view, a chip exchange panel and a score submission panel, and pass login, loading-mask and
 * ajax events to the web view's manager or to the shared papaya object on EntryActivity. Replies
 * to the page go back through _webView.callJS.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.PapayaAvatarBar;
import com.jalvedex.view.PapayaGameScrollActivity;
import com.jalvedex.view.PapayaHorizontalBar;
import com.jalvedex.view.PapayaWebAlertDialogWrapper;
import com.jalvedex.view.PapayaWebDatePickerDialogWrapper;
import com.jalvedex.view.PapayaWebListDialogWrapper;
import com.jalvedex.view.PapayaWebMenuView;
import com.jalvedex.view.PapayaWebMultipleInputView;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the delegate of every horizontal bar it creates, so button taps on those bars come back
 * through barButtonClicked. Reads and writes of the four maps happen inside runnables and
 * callables given to the ViewUtils handler, except in clearSessionState, which works on them on
 * the calling thread.
 */
public class PapayaScript  implements PapayaHorizontalBar.Delegate {
	/**
	 * Host of every overlay and source of the context, page URI and manager. Posted runnables read
	 * this field when they run, so they use whichever view is current at that moment.
	 */
	private PapayaWebView _webView;
	/**
	 * Horizontal bars by id. An entry survives horibarHide_ so the bar can be shown again, and it
	 * leaves the map only through horibarDispose_ or clearSessionState.
	 */
	private HashMap<String, PapayaHorizontalBar> _horiBars = new HashMap<String, PapayaHorizontalBar>();
	/**
	 * Menus by id. Nothing in this class removes a single entry, so a menu stays in the map until
	 * clearSessionState.
	 */
	private HashMap<String, PapayaWebMenuView> _menus = new HashMap<String, PapayaWebMenuView>();
	/**
	 * Avatar bars by id. An entry leaves through avatarBarDispose_, which also frees the bar's
	 * resources.
	 */
	private HashMap<String, PapayaAvatarBar> _avatarBars = new HashMap<String, PapayaAvatarBar>();
	/**
	 * Plain spinning ProgressBars by id. An entry is removed only by clearSessionState.
	 */
	private HashMap<String, ProgressBar> _indicators = new HashMap<String, ProgressBar>();

	public PapayaScript(PapayaWebView aWebView) {
		_webView = aWebView;
	}

	public PapayaWebView getWebView() {
		return _webView;
	}

	/**
	 * Swapping the view does not move overlays that are already attached, so they stay children of
	 * the previous view.
	 */
	public void setWebView(PapayaWebView webView) {
		_webView = webView;
	}

	/**
	 * Detaches every overlay and empties the maps, so ids used by a previous page start fresh.
	 * Avatar bars also release their resources. The chip panel and ad fields are set to null, so
	 * the next show call builds new views. submitView and _progressDialog are left as they are.
	 */
	public void clearSessionState() {
		for (PapayaHorizontalBar bar : _horiBars.values())
			ViewUtils.removeFromSuperView(bar);
		_horiBars.clear();
		for (PapayaWebMenuView menu : _menus.values())
			ViewUtils.removeFromSuperView(menu);
		_menus.clear();
		for (PapayaAvatarBar bar : _avatarBars.values()) {
			ViewUtils.removeFromSuperView(bar);
			bar.clearResources();
		}
		_avatarBars.clear();
		for (ProgressBar bar : _indicators.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		_indicators.clear();
		if (_seekBar != null) {
			ViewUtils.removeFromSuperView(_seekBar);
			_seekBar = null;
		}
		if( admob != null)
		{
			ViewUtils.removeFromSuperView(admob);
			admob = null;
		}
	}

	public void log_(String msg) {
		LogUtils.v("js log: " + msg);
	}
	public void d_(String s) {
		LogUtils.w("js log %s", s);
	}

	/**
	 * Resolves the link against the current page URI and asks the shared web cache for a cached or
	 * bundled copy. When the cache returns null, the link comes back unchanged, so the page can
	 * use the result either way.
	 */
	public String cachePath_(String link) {
		String fullURI = WebUtils.createURI(link, _webView.getPapayaURI()).toString();
		PapayaWebCache webCache = EntryActivity.instance.getWebCache();
		String path = webCache.cacheOrBundleContentUri(fullURI, link);
		return path == null ? link : path;
	}

	/**
	 * The delegate is looked up inside the runnable, so a delegate set after this call but before
	 * the runnable runs still gets the event.
	 */
	public void webloaded() {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebView.Delegate delegate = _webView.getDelegate();
				if (delegate != null)
					delegate.onWebLoaded(_webView);
			}
		});
	}

	public void clearBrowserHistory() {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebView.Delegate delegate = _webView.getDelegate();
				if (delegate != null)
					delegate.onHistoryClear(_webView);
			}
		});
	}

	/**
	 * The JSON is parsed on the handler thread together with the title update.
	 */
	public void setTitleJson_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			public void run() {
				_webView.setPapayaTitleJson(WebUtils.parseJsonObject(json));
			}
		});
	}

	public int orientation() {
		return _webView.getOrientation();
	}

	/**
	 * Create-or-update: an existing id keeps its bar and only its layout and contents change. The
	 * AbsoluteLayout.LayoutParams constructor takes width, height, x, y, which is why the
	 * arguments are reordered. The bar is not attached here; horibarShow_ does that.
	 */
	public void horibarCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w,
			final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				if (bar == null) {
					bar = new PapayaHorizontalBar(_webView.getContext(), new LayoutParams(w, h, x, y));
					bar.setDelegate(PapayaScript.this);
					_horiBars.put(id, bar);
				} else
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
				bar.refreshWithCtx(WebUtils.parseJsonObject(json));
			}
		});
	}

	public void horibarShow_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				// The parent check stops a second addView of a view that is already attached,
				// which Android rejects with an exception.
				if (bar != null && bar.getParent() == null)
					_webView.addView(bar);
			}
		});
	}

	/**
	 * Detaches the bar but keeps it in the map, so horibarShow_ can bring it back with its
	 * contents intact.
	 */
	public void horibarHide_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				if (bar != null)
					ViewUtils.removeFromSuperView(bar);
			}
		});
	}

	public void horibarDispose_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
					// The bar is removed from the map only when it was found, so an unknown id
					// does nothing.
					_horiBars.remove(id);
				}
			}
		});
	}

	public void horibarSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				if (bar != null)
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
				else
					LogUtils.w("unknown bar");
			}
		});
	}

	public void horibarReload_json_(final String id, final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaHorizontalBar bar = _horiBars.get(id);
				if (bar != null)
					bar.refreshWithCtx(WebUtils.parseJsonObject(json));
			}
		});
	}

	/**
	 * Works like horibarCreate_json_x_y_w_h_. The menu gets its id and the web view, and like the
	 * bar it stays detached until menuShow_.
	 */
	public void menuCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w,
			final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				LogUtils.d("menuCreate_json_x_y_w_h_ %d, %d, %d, %d", x, y, w, h);
				PapayaWebMenuView menu = _menus.get(id);
				if (menu == null) {
					menu = new PapayaWebMenuView(_webView.getContext(), id, new LayoutParams(w, h, x, y));
					menu.setWebView(_webView);
					_menus.put(id, menu);
				} else
					menu.setLayoutParams(new LayoutParams(w, h, x, y));
				menu.refreshWithCtx(WebUtils.parseJsonObject(json));
			}
		});
	}

	public void menuShow_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebMenuView menu = _menus.get(id);
				if (menu != null && menu.getParent() == null) {
					LogUtils.d("menuShow_");
					_webView.addView(menu);
				}
			}
		});
	}

	public void menuHide_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebMenuView menu = _menus.get(id);
				ViewUtils.removeFromSuperView(menu);
			}
		});
	}

	/**
	 * The body is empty, so this call has no effect.
	 */
	public void menuClearSelection_(String id) {

	}

	public void menuPack_(final String id) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaWebMenuView menu = _menus.get(id);
				if (menu != null)
					menu.pack();
			}
		});
	}

	/**
	 * Blocks the calling thread until the UI thread answers with a JSON array [x, y, width,
	 * height] taken from the menu's absolute layout params. For example, a menu set with x=10,
	 * y=20, w=300, h=40 gives "[10,20,300,40]". An unknown id, or a failed wait, gives four zeros.
	 */
	public String menuFrame_(final String id) {
		return runInUIThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				PapayaWebMenuView menu = _menus.get(id);
				JSONArray array = new JSONArray();
				if (menu != null) {
					LayoutParams layoutParams = (LayoutParams) menu.getLayoutParams();
					array.put(layoutParams.x);
					array.put(layoutParams.y);
					array.put(layoutParams.width);
					array.put(layoutParams.height);
				} else {
					LogUtils.w("can't find menu %s", id);
					array.put(0);
					array.put(0);
					array.put(0);
					array.put(0);
				}
				LogUtils.d("menuFrame_ %s", array);
				return array.toString();
			}
		}, "[0, 0, 0, 0]");
	}

	public void menuSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaWebMenuView menu = _menus.get(id);
				if (menu != null)
					menu.setLayoutParams(new LayoutParams(w, h, x, y));
			}
		});
	}

	/**
	 * Same create-or-update pattern as the other overlays. The parsed JSON is passed together with
	 * the current page URI.
	 */
	public void avatarBarCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w,
			final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				if (bar == null) {
					bar = new PapayaAvatarBar(_webView.getContext());
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
					bar.setWebView(_webView);
					_avatarBars.put(id, bar);
				} else
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
				bar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURI());
			}
		});
	}

	/**
	 * Unlike horibarShow_, there is no parent check here; the bar goes straight to
	 * ViewUtils.addView.
	 */
	public void avatarBarShow_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				ViewUtils.addView(_webView, bar);
			}
		});
	}

	public void avatarBarHide_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.removeFromSuperView(_avatarBars.get(id));
			}
		});
	}

	public void avatarBarDispose_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Removing from the map first means a later lookup with this id finds nothing,
				// even while the view is still being detached.
				PapayaAvatarBar bar = _avatarBars.remove(id);
				ViewUtils.removeFromSuperView(bar);
				// clearResources runs only for a bar that existed, so an unknown id does nothing.
				if (bar != null)
					bar.clearResources();
			}
		});
	}

	public void avatarBarSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				if (bar != null)
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
			}
		});
	}

	public void avatarBarReload_json_(final String id, final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				if (bar != null)
					bar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURI());
			}
		});
	}

	/**
	 * Ints are used instead of booleans: 1 means the bar is attached to a parent, and 0 means it
	 * is hidden, unknown or the wait failed.
	 */
	public int avatarBarVisible_(final String id) {
		return runInUIThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				PapayaAvatarBar bar = _avatarBars.get(id);
				return bar != null ? (bar.getParent() != null ? 1 : 0) : 0;
			}
		}, 0);
	}

	/**
	 * -1 stands for an unknown id or a failed wait, so the page can tell that case apart from a
	 * real index.
	 */
	public int avatarBarSelectedIndex_(final String id) {
		return runInUIThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				PapayaAvatarBar bar = _avatarBars.get(id);
				return bar != null ? bar.getSelectedIndex() : -1;
			}
		}, -1);
	}

	/**
	 * The int is turned into a boolean with > 0: 1 selects the button, while 0 or a negative value
	 * deselects it.
	 */
	public void avatarBarSet_index_selected_(final String id, final int index, final int selected) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				if (bar != null)
					bar.selectButton(index, selected > 0);
			}
		});
	}

	/**
	 * animated follows the same > 0 rule as selected above.
	 */
	public void avatarBarSet_scroll_animated_(final String id, final int itemIndex, final int animated) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaAvatarBar bar = _avatarBars.get(id);
				if (bar != null)
					bar.scrollToItem(itemIndex, animated > 0);
			}
		});
	}

	/**
	 * Both a new and an existing indicator get the frame, so repeating this call only moves the
	 * indicator.
	 */
	public void indicatorCreate_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ProgressBar bar = _indicators.get(id);
				if (bar == null) {
					bar = new ProgressBar(_webView.getContext());
					_indicators.put(id, bar);
				}
				bar.setLayoutParams(new LayoutParams(w, h, x, y));
			}
		});
	}

	public void indicatorShow_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.addView(_webView, _indicators.get(id));
			}
		});
	}

	public void indicatorHide_(final String id) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.removeFromSuperView(_indicators.get(id));
			}
		});
	}

	public int indicatorVisible_(final String id) {
		return runInUIThread(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				ProgressBar bar = _indicators.get(id);
				return bar != null ? (bar.getParent() != null ? 1 : 0) : 0;
			}
		}, 0);
	}

	/**
	 * Same contract as menuFrame_, but the string is built with String.format. For example, an
	 * indicator at 5, 6 sized 32x32 gives "[5, 6, 32, 32]".
	 */
	public String indicatorFrame_(final String id) {
		return runInUIThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				ProgressBar bar = _indicators.get(id);
				String ret = "[0, 0, 0, 0]";
				if (bar != null) {
					LayoutParams layoutParams = (LayoutParams) bar.getLayoutParams();
					ret = String.format("[%d, %d, %d, %d]", layoutParams.x, layoutParams.y, layoutParams.width,
							layoutParams.height);
				}
				return ret;
			}
		}, "[0, 0, 0, 0]");
	}

	/**
	 * The body is empty, so style values are ignored.
	 */
	public void indicatorSet_style_(final String id, final int style) {
	}

	/**
	 * The body is empty; the indicator's animation is not changed here.
	 */
	public void indicatorSet_animating_(final String id, final int animating) {
	}

	public void indicatorSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ProgressBar bar = _indicators.get(id);
				if (bar != null)
					bar.setLayoutParams(new LayoutParams(w, h, x, y));
			}
		});
	}

	// variables for web ui
	private AdView admob = null;
	/**
	 * Chip exchange panel inflated from the chip_seeker layout. It is created once and reused
	 * until clearSessionState.
	 */
	private AbsoluteLayout _seekBar;
	/**
	 * _totalPapaya is the clamped upper bound passed to showExchangeChipsx_y_papaya_, and
	 * _currentPapaya is the amount chosen, between 0 and that bound.
	 */
	private int _currentPapaya, _totalPapaya;

	/**
	 * The ad view is created and attached once, and every later call only moves it. Its height is
	 * fixed at 48 and only the width comes from the caller.
	 */
	public void showAdmobx_y_w_(final int x, final int y, final int w) {
		LogUtils.w("showAdmobx_y_w(%d,%d,%d)", x, y, w);
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (admob == null) {
					admob = new AdView(_webView.getContext());
					admob.setBackgroundColor(0);
					admob.setTextColor(0xffffff);
					admob.setKeywords("Android application");
					admob.setRequestInterval(500);
					_webView.addView(admob);

					// A gender of 1 maps to female and 0 to male; any other value leaves the ad
					// targeting unset.
					if (EntryActivity.papaya.gender == 1) {
						AdManager.setGender(AdManager.Gender.FEMALE);
					} else if (EntryActivity.papaya.gender == 0) {
						AdManager.setGender(AdManager.Gender.MALE);
					}
					if (EntryActivity.papaya.bday != null) {
						String bd = EntryActivity.papaya.bday;
						// bday is read as fixed-width digits: four for the year, two for the
						// month, and the rest for the day. For example, "19900415" gives 1990, 4,
						// 15.
						AdManager.setBirthday(Integer.parseInt(bd.substring(0, 4)),
								Integer.parseInt(bd.substring(4, 6)), Integer.parseInt(bd.substring(6)));
					}
				}
				admob.setLayoutParams(new LayoutParams(w, 48, x, y));
			}
		});
	}

	public void showExchangeChipsx_y_papaya_(final int x, final int y, final int papaya) {
		LogUtils.d("showExchangeChipsx_y_papaya_(%d,%d,%d)", x, y, papaya);
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// Clamps the bound into 0..9999: -5 becomes 0, 12000 becomes 9999, and 300 stays
				// 300.
				if (papaya < 0)
					_totalPapaya = 0;
				else if (papaya >= 10000)
					_totalPapaya = 9999;
				else
					_totalPapaya = papaya;
				// Every call resets the selection to zero, even when the panel is reused.
				_currentPapaya = 0;
				int w = 275;
				int h = 165;
				// The panel is inflated without being attached (false) and then added once, so
				// repeat calls reuse it and only move it.
				if (_seekBar == null) {
					LayoutInflater layoutInflater = (LayoutInflater) _webView.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					_seekBar = (AbsoluteLayout) layoutInflater.inflate(RR.layout("chip_seeker"), _webView, false);
					_webView.addView(_seekBar);
				}
				_seekBar.setLayoutParams(new LayoutParams(w, h, x, y));
				
				SeekBar sb = (SeekBar) _seekBar
						.findViewById(RR.id("chip_seekbar"));
				// The listeners are set again on each call and replace the earlier ones, so they
				// always act on the current fields.
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if( fromUser)
						{
						  // Treats progress as a percentage of the bound. For example, a bound of
						  // 300 and progress 50 give 300*50/100 = 150. Multiplying before dividing
						  // keeps the integer result from collapsing to 0.
						  _currentPapaya = _totalPapaya*progress/100;
						  
						}
						// Runs for changes made by the user and by code, so the labels follow
						// steps from the buttons too.
						updateProgress();
						
					}
				});	
				_seekBar.findViewById(RR.id("chip_add")).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Steps one unit at a time and maps the amount back to a percentage. With
						// a bound of 300, 151 gives 100*151/300 = 50. This is not a user change,
						// so the listener above does not overwrite _currentPapaya.
						if( _currentPapaya < _totalPapaya)
						{
							_currentPapaya += 1;
							SeekBar sb = (SeekBar) _seekBar
							.findViewById(RR.id("chip_seekbar"));
							// The guard _currentPapaya < _totalPapaya means the bound is positive
							// here, so the division is well defined.
							sb.setProgress(100*_currentPapaya/_totalPapaya);
							updateProgress();
						}
					}
				});
				_seekBar.findViewById(RR.id("chip_decrease")).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The amount was above zero before this step, and both ways of setting it
						// are limited by _totalPapaya, so the divisor below is positive.
						if( _currentPapaya > 0)
						{
							_currentPapaya -= 1;
							SeekBar sb = (SeekBar) _seekBar
							.findViewById(RR.id("chip_seekbar"));
							sb.setProgress(100*_currentPapaya/_totalPapaya);
							updateProgress();
						}
					}
				});
				
				_seekBar.findViewById(RR.id("chip_confirm")).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Sends the chosen amount to the page as a script call, such as
						// exchangePapaya(150). The panel itself is not removed here.
						_webView.callJS("exchangePapaya("+_currentPapaya+")");
					}
				});
				_seekBar.findViewById(RR.id("chip_cancel")).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						_webView.callJS("cancelExchange()");
					}
				});
				
				updateProgress();				
			}
		});
	}

	/**
	 * Redraws the marker and both labels from the slider position and the current amount. It does
	 * nothing until the panel has been inflated.
	 */
	public void updateProgress()
	{
		if( _seekBar != null)
		{
			
			SeekBar sb = (SeekBar) _seekBar
			.findViewById(RR.id("chip_seekbar"));
			ImageView iv = (ImageView)_seekBar
			.findViewById(RR.id("chip_percent"));
			
			int i = sb.getProgress();
			// Places the 20x36 marker at x = 45 + progress*175/100 and y = 84. Progress 0, 50 and
			// 100 give x = 45, 132 and 220.
			iv.setLayoutParams(new LayoutParams(20,36,45+i*175/100,84));
			
			TextView tv1 = (TextView)_seekBar.findViewById(RR.id("chip_papaya"));
			tv1.setText(_currentPapaya+"");
			TextView tv2 = (TextView)_seekBar.findViewById(RR.id("chip_chip"));
			// The chip label shows 100 times the amount; for example, 7 shows 700.
			tv2.setText((100*_currentPapaya)+"");
		}
	}
	/**
	 * Opens the game list as a new activity and passes the raw JSON and the page URI as extras.
	 */
	public void showMoreGames_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			public void run() {
				Intent i = new Intent(EntryActivity.instance, PapayaGameScrollActivity.class);
				i.putExtra("json", json).putExtra("baseuri", _webView.getPapayaURI().toString());
				EntryActivity.instance.startActivity(i);
			}
		});
	}

	/**
	 * Each call builds a new dialog from the JSON, and nothing here keeps a reference to it after
	 * it is shown.
	 */
	public void alertShow_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebAlertDialogWrapper alert = new PapayaWebAlertDialogWrapper(new AlertDialog.Builder(
						_webView.getContext()).create(), WebUtils.parseJsonObject(json));
				alert.setWebView(_webView);
				alert.getAlert().show();
			}
		});
	}

	public void selectorShow_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebListDialogWrapper list = new PapayaWebListDialogWrapper(new AlertDialog.Builder(
						_webView.getContext()).create(), _webView, WebUtils.parseJsonObject(json));
				list.getDialog().show();
			}
		});
	}

	public void datePickerShow_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebDatePickerDialogWrapper wrapper = new PapayaWebDatePickerDialogWrapper(_webView,
						WebUtils.parseJsonObject(json));
				wrapper.getDialog().show();
			}
		});
	}

	public void multipleLineInputShow_(final String json) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PapayaWebMultipleInputView dlg = new PapayaWebMultipleInputView(_webView.getContext());
				dlg.setWebView(_webView);
				dlg.configureWithJson(WebUtils.parseJsonObject(json));
				dlg.show();
			}
		});
	}

	/**
	 * One progress dialog is shared by progressDlgShow_msg_ and progressDlgHide.
	 */
	private ProgressDialog _progressDialog = null;

	public void progressDlgShow_msg_(final String title, final String msg) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Created once and made non-cancelable, so the back key cannot close it; only
				// progressDlgHide does.
				if (_progressDialog == null) {
					_progressDialog = new ProgressDialog(_webView.getContext());
					_progressDialog.setCancelable(false);
				}
				_progressDialog.setTitle(title);
				_progressDialog.setMessage(msg);
				// Title and message are updated even when the dialog is already on screen, so
				// repeat calls just change the text.
				if (!_progressDialog.isShowing())
					_progressDialog.show();
			}
		});
	}

	private LinearLayout submitView;
	/**
	 * Defaults used for score submission. showSubmitScoreDialog resets them every time it opens.
	 */
	private String _country = "United States of America",_ccode = "1";

	public void setSubmitScoreCountryInfo(final String country, final String ccode) {
		LogUtils.d("setSubmitScore CountryINfo(%s,%s)", country, ccode);
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {

				// The country is stored only while the submit panel exists. Otherwise the call is
				// ignored.
				if (submitView != null) {
					LogUtils.d("setSubmitScore CountryINfo submitView exist.");
					_country = country;
					_ccode = ccode;

					TextView bt = (TextView) submitView.findViewById(RR.id("select_country"));
					// The full default name is shortened to USA on the button; any other country
					// is shown as given.
					if ("United States of America".equals(country)) {
						bt.setText("USA");
					} else {
						bt.setText(country);
					}
				}
			}
		});
	}

	/**
	 * Builds the submit panel once and reuses it. Each call re-attaches it if needed, resets the
	 * country to the default, writes the score label and sets the click handlers again.
	 */
	public void showSubmitScoreDialog(final int score) {
		LogUtils.d("showSubmitScoreDialog(%d,)", score);
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater layoutInflater = (LayoutInflater)_webView.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (submitView == null) {

					submitView = (LinearLayout) layoutInflater.inflate(RR.layout("submitscore"),
							_webView, false);
					// A half-transparent black background (alpha 150), and a clickable root so
					// taps are taken by the panel instead of passing through to the page below.
					submitView.setBackgroundColor(Color.argb(150, 0, 0, 0));
					submitView.setClickable(true);
				}
				if (submitView.getParent() == null) // confirm and cancel take it off the page
					_webView.addView(submitView);
				TextView bt = (TextView) submitView.findViewById(RR.id("select_country"));
				_ccode = "1";
				_country = "United States of America";
				bt.setText("USA");
				TextView tv = (TextView) submitView.findViewById(RR.id("score_label"));
				tv.setText("Score:" + score);
				submitView.findViewById(RR.id("select_country")).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The country picker opens only when the manager has an activity context;
						// otherwise the tap does nothing.
						Activity activityContext = _webView.getManager().getActivityContext();
						if (activityContext != null) {
							Intent countryIntent = new Intent(activityContext, CountryCodeActivity.class);
							activityContext.startActivityForResult(countryIntent, WebConstants.IntentRequest.SUBMITSCORE_COUNTRYCODE);
						}
					}
				});
				submitView.findViewById(RR.id("submit_confirm")).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText et = (EditText) submitView.findViewById(RR.id("nickname"));
						// An empty nickname ignores the tap and the panel stays open. A non-empty
						// one sends the entry, stores it as the display name and closes the panel.
						if (et.getText().length() > 0) {
							EntryActivity.papaya.send(10004, 
							                                                                     model(),
							                                                                     DUID(),  
									et.getText().toString(), _ccode, _country, version(), "en", PapayaConfig.CLIENTTYPE);

							LogUtils.w("DUID:%s,name:%s,code:%s,country:%s,dispname:%s", DUID(), et.getText()
									.toString(), _ccode, _country, et.getText().toString());
							EntryActivity.papaya.dispname = et.getText().toString();
							ViewUtils.removeFromSuperView(submitView);
						}
					}
				});
				submitView.findViewById(RR.id("submit_cancel")).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewUtils.removeFromSuperView(submitView);
					}
				});

			}
		});
	}

	public void progressDlgHide() {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_progressDialog != null)
					_progressDialog.dismiss();
			}
		});
	}

	/**
	 * The id is passed on only when the web view has a manager.
	 */
	public void ajaxFinished_(final String id) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaWebViewManager manager = _webView.getManager();
				if (manager != null)
					manager.onAjaxFinished(id);
			}
		});
	}

	public void login_pwd_md5_(final String name, final String password, final int md5) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// When the web view lives inside the login activity, that activity is finished
				// before the login starts.
				if (_webView.getContext() instanceof PapayaLoginWebActivity)
					((PapayaLoginWebActivity) _webView.getContext()).finish();
				EntryActivity.papaya.phone = name;
				// md5 == 0 means plain text: the UTF-8 encoded password is hashed with
				// util.getmd5. Any other value stores the encoded string without hashing.
				if (md5 == 0) {
					EntryActivity.papaya.pass = util.getmd5(util.utf8_encode(password));
				} else {
					EntryActivity.papaya.pass = util.utf8_encode(password);
				}
				EntryActivity.papaya.trylogin();
			}
		});
	}

	/**
	 * Shorthand for a plain-text password, which is hashed before login.
	 */
	public void login_pwd_(String name, String password) {
		login_pwd_md5_(name, password, 0);
	}

	public void maskShow_(final String msg) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaWebViewManager manager = _webView.getManager();
				if (manager != null)
					manager.showLoading(msg);
			}
		});
	}

	public void maskHide() {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaWebViewManager manager = _webView.getManager();
				if (manager != null)
					manager.hideLoading();
			}
		});
	}

	public String DUID() {
		return EntryActivity.deviceId;
	}

	public int model() {
		return EntryActivity.papaya.model;
	}

	public int version() {
		return EntryActivity.papaya.version;
	}

	/**
	 * The result is the fixed string "en" and does not depend on the device.
	 */
	public String language() {
		return "en";
	}

	/**
	 * Runs the tapped button's action string as script. A missing or empty action is ignored, and
	 * index is not used.
	 */
	public void barButtonClicked(PapayaHorizontalBar bar, int index, JSONObject ctx) {
		String action = WebUtils.getJsonString(ctx, "action");
		if (action != null && action.length() > 0)
			_webView.callJS(action);
	}

	/**
	 * Posts the callable to the ViewUtils handler and blocks the caller on Future.get until it has
	 * a result. A null result, an interrupted wait or an exception thrown by the callable all give
	 * defaultValue, so script callers always get a usable value.
	 */
	private <T> T runInUIThread(Callable<T> callable, T defaultValue) {
		Future<T> handlerPostCallable = ViewUtils.getHandler().postCallable(callable);
		try {
			T r = handlerPostCallable.get();
			if (r != null)
				return r;
			else
				return defaultValue;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
}
