/*
 * Fills an AlertDialog from JSON (title, text, icon code and up to three buttons) and serves as
 * the click listener for each button. A click maps the dialog button to the same index in
 * "buttons" and runs that entry's "action" string as JavaScript in the attached web view, if one
 * has been set.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaWebView;
import com.jalvedex.web.WebConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebAlertDialogWrapper implements DialogInterface.OnClickListener {
	private AlertDialog _alert;
	private JSONObject _ctx;
	private PapayaWebView _webView;

	public PapayaWebAlertDialogWrapper(AlertDialog alert, JSONObject ctx) {
		super();
		this._alert = alert;
		this._ctx = ctx;
		configureWithJson(_ctx);
	}

	public AlertDialog getAlert() {
		return _alert;
	}

	public void setAlert(AlertDialog alert) {
		this._alert = alert;
	}

	public JSONObject getCtx() {
		return _ctx;
	}

	public PapayaWebView getWebView() {
		return _webView;
	}

	public void setWebView(PapayaWebView webView) {
		this._webView = webView;
	}

	private void configureWithJson(JSONObject json) {
		_ctx = json;
		_alert.setTitle(WebUtils.getJsonString(json, "title"));

		String msg = WebUtils.getJsonString(json, "text");
		// A missing "text" falls back to a fixed message.
		if (msg == null) {
			msg = "Unknown message";
		}
		_alert.setMessage(msg);

		// Any other icon code is logged and shows no icon.
		int icon = WebUtils.getJsonInt(json, "icon", WebConstants.AlertIcon.None);
		LogUtils.d("icon %d", icon);
		switch (icon) {
		case WebConstants.AlertIcon.None:
			_alert.setIcon(0);
			break;
		case WebConstants.AlertIcon.Check:
			_alert.setIcon(RR.drawable("alert_icon_check"));
			break;
		case WebConstants.AlertIcon.Warn:
			_alert.setIcon(RR.drawable("alert_icon_warning"));
			break;
		case WebConstants.AlertIcon.Help:
			_alert.setIcon(RR.drawable("alert_icon_help"));
			break;
		default:
			LogUtils.w("unknown icon id %d", icon);
			_alert.setIcon(0);
			break;
		}

		JSONArray buttons = WebUtils.getJsonArray(json, "buttons");
		// With no buttons, a single OK button is added; its clicks find no "buttons" array in
		// onClick and do nothing.
		if (buttons == null || buttons.length() <= 0) {
			_alert.setButton(_alert.getContext().getString(RR.string("alert_button_ok")), this);
		} else {
			// Entries after the third are ignored, since the dialog offers only three button
			// slots.
			for (int i = 0; i < Math.min(buttons.length(), 3); i++) {
				JSONObject buttonObj = WebUtils.getJsonObject(buttons, i);
				String title = WebUtils.getJsonString(buttonObj, "text");
				if (i == 0) {
					_alert.setButton(title, this);
				} else if (i == 1) {
					_alert.setButton2(title, this);
				} else if (i == 2) {
					_alert.setButton3(title, this);
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "buttons" is read from _ctx at click time, the same object that configured the dialog.
		JSONArray buttons = WebUtils.getJsonArray(_ctx, "buttons");
		if (buttons != null && buttons.length() > 0) {
			// Any which value other than the three buttons falls back to index 0.
			int index = 0;
			if (which == DialogInterface.BUTTON1) {
				index = 0;
			} else if (which == DialogInterface.BUTTON2) {
				index = 1;
			} else if (which == DialogInterface.BUTTON3) {
				index = 2;
			}
			String action = WebUtils.getJsonString(WebUtils.getJsonObject(buttons, index), "action");
			if (action != null && _webView != null) {
				_webView.callJS(action);
			}
		}
	}

}
