/*
 * Hosts the app's child activity inside an ActivityGroup and owns process-wide state: the static
 * instance, the shared PapayaThread, device identifiers and two storage caches. onCreate reads the
 * configuration and device IDs. doInit then starts the thread and caches, and setCurrentTab embeds
 * the child's window as the content. Keys other than MENU are forwarded to the current child. On
 * destroy, doQuit tells the thread to quit, saves data, closes the connection and caches, and
 * drops the thread. Numbered dialogs are built lazily in onCreateDialog and can be shown from any
 * thread through the *OnUiThread helpers.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.jalvedex.game.GameCache;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PapayaWebCache;

import java.util.Vector;

public class EntryActivity extends ActivityGroup {
	/**
	 * Set in onCreate and cleared after onDestroy, giving other code static access to the running
	 * group.
	 */
	public static EntryActivity instance;
	/**
	 * Created by doInit and set to null by doQuit, so a later onCreate starts a fresh thread.
	 */
	public static PapayaThread papaya = null;
	public static String deviceId = null;
	public static String deviceName = null;
	public static String modelName = null;
	public static String versionName = null;
	public int currentIndex;
	private GameCache _gameCache;
	private PapayaWebCache _webCache;
	ProgressBar syncProgress;

	public Vector<TitleActivity> childs = new Vector<TitleActivity>();

	public String info = null;
	/**
	 * A tab index i selects subs[i]; only index 0 exists here.
	 */
	Class[] subs = new Class[] {
			PapayaGameWebActivity.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		PapayaConfig.setup(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		// Missing IDs become empty strings so later string use never meets null.
		if (deviceId == null)
			deviceId = "";
		deviceName = tm.getSubscriberId();
		if (deviceName == null)
			deviceName = "";

		modelName = Build.DEVICE;
		versionName = Build.VERSION.RELEASE;
		LogUtils.d("EntryActivity is ready. ID: %s %s NAME: %s %s VERSION: %s",
				deviceId, deviceName, Build.DEVICE,
				Build.HOST, versionName);
		doInit();
		// Must come before setContentView, which setCurrentTab calls on the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCurrentTab(0);
	}

	public void prepareTab(int i) {
		// Starts or brings back the child under the id "papaya"+i without making it the content
		// view.
		getLocalActivityManager().startActivity("papaya" + i,
				new Intent(this, subs[i]));
	}

	public void setCurrentTab(int i) {
		currentIndex = i;
		LocalActivityManager m = getLocalActivityManager();
		String activityId = m.getCurrentId();
		String nextActivityId = "papaya" + i;
		// The content is replaced only when switching; for example, with "papaya0" current,
		// setCurrentTab(0) changes nothing.
		if (activityId == null || !activityId.equals(nextActivityId)) {
			Window w = m.startActivity("papaya" + i, new Intent(this,
					subs[i]));
			View v = w.getDecorView();
			setContentView(v);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU is left unhandled so the default options-menu handling can proceed; every other key
		// is consumed, even when no child is running.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		LocalActivityManager m = getLocalActivityManager();
		Activity activity = m.getCurrentActivity();
		if (activity != null) {
			activity.dispatchKeyEvent(event);
		}
		return true;
	}

	public void doInit() {
		if (papaya == null) {
			papaya = new PapayaThread();
			papaya.start();
		} else
			LogUtils.w("papaya instance is not null??");
		
		// Paired with ViewUtils.destroyHandler at the end of doQuit.
		ViewUtils.prepareHandler();
		
		setupCaches();
	}

	@Override
	protected void onDestroy() {
		doQuit();
		super.onDestroy();
		instance = null;
	}

	public void doQuit() {
		// The quit flag is raised first; data is saved unless the user logged out, and the 200 ms
		// pause comes before the connection is closed.
		papaya.needquit = true;
		try {

			if (!papaya.logout) {
				papaya.saverms();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (papaya.con != null) {
				papaya.con.close();
				papaya.con = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when saving or closing throws, so doInit can create a new thread later.
		papaya = null;
		try {
			closeCaches();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ViewUtils.destroyHandler();
	}

	public void clearCaches() {
		showDialog(5);
		final PapayaWebCache webCache = _webCache; // closeCaches may clear the fields meanwhile
		final GameCache gameCache = _gameCache;
		// Both caches are cleared off the UI thread; the one-second sleep keeps dialog 5 up at
		// least that long after clearing.
		new Thread(new Runnable() {
			public void run() {
				webCache.clearCache();
				gameCache.clearCache();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dismissDialog(5);
			}
		}).start();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalActivityManager m = getLocalActivityManager();
		// Requires a current child activity, to which the configuration change is forwarded.
		m.getCurrentActivity().onConfigurationChanged(newConfig);
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id is used directly as the tab index.
		setCurrentTab(item.getItemId());
		return true;
	}

	public PapayaWebCache getWebCache() {
		return _webCache;
	}

	public GameCache getGameCache() {
		return _gameCache;
	}

	public void setupCaches() {
		// Both caches are created together but guarded only by _webCache; closeCaches clears both
		// fields, so setup can run again.
		if (_webCache == null) {
			_webCache = new PapayaWebCache("papaya_webcache", this);
			_webCache.initCache();
			_gameCache = new GameCache("papaya_gamecache", this);
			_gameCache.initCache();
		}
	}

	public void closeCaches() {
		if (_webCache != null) {
			_webCache.close();
			_webCache = null;
		}
		if (_gameCache != null) {
			_gameCache.close();
			_gameCache = null;
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View progressView = inflater.inflate(RR.layout("progress"), null);
			syncProgress = (ProgressBar) progressView
					.findViewById(RR.id("progress_horizontal"));
			// Progress runs from 0 to 200; for example, updateProgress(100) shows half.
			syncProgress.setMax(200);
			syncProgress.setProgress(0);
			dialog = new AlertDialog.Builder(this).setView(progressView).create();
			dialog.setCancelable(false);
		}
			break;

		case 2: {
			ProgressDialog connectDialog = new ProgressDialog(this);
			// The title shows whether this is a reconnect after a login or a first connection.
			if (papaya.logged)
				connectDialog.setTitle("Reconnecting...");
			else
				connectDialog.setTitle("Connecting...");
			connectDialog.setMessage(papaya.funnyfact);
			connectDialog.setCancelable(false);
			dialog = connectDialog;
		}
			break;
		case 3: {
			ProgressDialog loginDialog = new ProgressDialog(this);
			loginDialog.setTitle("Logging in...");
			loginDialog.setMessage(papaya.funnyfact);
			loginDialog.setCancelable(false);
			dialog = loginDialog;
			break;
		}
		case 4: {
			dialog = new AlertDialog.Builder(this)
					.setMessage("Can't connect to server. Do you want to try again?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The retry runs off the UI thread. After a successful
									// connect, a logged-in session logs in again by device or as a
									// guest; otherwise it does a full login. Paused is cleared
									// only when the connect succeeds.
									new Thread() {
										public void run() {
											if (papaya.connect()) {
												if (papaya.logged)
													if (papaya.deviceLogin)
														papaya.trylogin();
													else
														papaya.guestlogin();
												else
													papaya.login();
												papaya.paused = false;
											}
										}
									}.start();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
		}
			break;
		case 5: {
			ProgressDialog clearCacheDialog = new ProgressDialog(this);
			clearCacheDialog.setTitle("Clear Cache");
			clearCacheDialog.setMessage("Please wait...");
			clearCacheDialog.setCancelable(false);
			dialog = clearCacheDialog;
			break;
		}
		case 6: {
			dialog = new AlertDialog.Builder(this).setMessage(info)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is removed rather than dismissed, so the next showInfo
							// builds it again with the new info text.
							EntryActivity.this.removeDialog(6);
						}
					}).create();
			break;
		}
		}
		return dialog;
	}

	public void showDialogOnUiThread(final int dlg) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(dlg);
			}
		});
	}

	public void removeDialogOnUiThread(final int dlg) {
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(dlg);
			}
		});
	}
	
	public void showInfo(String message) {
		// info must be set first because dialog 6 reads it when it is built.
		info = message;
		showDialogOnUiThread(6);
	}
	
	public void updateProgress(int progress) {
		// syncProgress exists only after dialog 1 has been created, so call this after showing
		// dialog 1.
		syncProgress.setProgress(progress);
	}
}
