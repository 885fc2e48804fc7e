/*
 * An AlertDialog holding a single text field whose text is sent to a web view callback when the
 * done button is pressed. The constructor inflates the layout and adds Cancel. configureWithJson
 * stores the context and sets the initial text, the title and the done button. onClick uses both
 * the context and the web view, so configureWithJson and setWebView must run before done is
 * pressed.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalvedex.base.RR;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaWebView;

import org.json.JSONObject;

public class PapayaWebMultipleInputView extends AlertDialog
  implements DialogInterface.OnClickListener
{
  private PapayaWebView _webView;
  private EditText _text;
  private JSONObject _ctx;

  public PapayaWebMultipleInputView(Context context)
  {
    super(context);
    View view = LayoutInflater.from(context).inflate(RR.layout("multilayout"), null);
    setView(view);
    this._text = ((EditText)view.findViewById(RR.id("multitext")));

    // Cancel only dismisses the dialog, because onClick acts only on BUTTON2.
    setButton("Cancel", this);
  }

  public PapayaWebView getWebView()
  {
    return this._webView;
  }
  public void setWebView(PapayaWebView value) {
    this._webView = value;
  }

  public void configureWithJson(JSONObject jsonObject) {
    this._ctx = jsonObject;
    if (WebUtils.getJsonString(jsonObject, "initValue") != null) {
      this._text.setText(WebUtils.getJsonString(jsonObject, "initValue"));
    }
    String title = WebUtils.getJsonString(jsonObject, "actionbtn", "Done");
    // A null title is replaced by "Done" even though the lookup was already given that default.
    if (title == null) title = "Done";
    setButton2(title, this);
    String titleT = WebUtils.getJsonString(jsonObject, "title");
    if (titleT != null)
      setTitle(titleT);
  }

  public void onClick(DialogInterface dialog, int which)
  {
    // the second button is the done action
    if (which == DialogInterface.BUTTON2) {
      // Both the id and the typed text are escaped and quoted: callback "save", id "note" and the
      // text hi give save('note','hi').
      this._webView.callJS(String.format("%s('%s','%s')", WebUtils.getJsonString(this._ctx, "callback"), WebUtils.escapeJS(WebUtils.getJsonString(this._ctx, "id")), WebUtils.escapeJS(this._text.getText().toString())));
    }
  }
}
