/*
 * Shows a native date picker seeded from a JSON context and writes the picked date back into a web
 * view as script calls. The constructor reads initYear, initMonth, initDay and title into a
 * DatePickerDialog and makes this object its listener. When the user sets a date, onDateSet sends
 * up to five script calls, each only when its key is present in the context.
 */
package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaWebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class PapayaWebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener
{
  private PapayaWebView _webView;
  private JSONObject _ctx;
  private DatePickerDialog _dialog;
  /**
   * SimpleDateFormat here uses the device's default locale, so the month abbreviation follows the
   * device language.
   */
  private DateFormat _format = new SimpleDateFormat("MMM d, yyyy");

  public PapayaWebDatePickerDialogWrapper(PapayaWebView webView, JSONObject ctx) {
    this._webView = webView;
    this._ctx = ctx;
    setupViews(); }

  public DatePickerDialog getDialog() {
    return this._dialog;
  }

  private void setupViews() {
    Calendar calendar = Calendar.getInstance();

    // Fields not given fall back to today.
    int year = LangUtils.intValue(WebUtils.getJsonString(this._ctx, "initYear"), calendar.get(Calendar.YEAR));
    // The month is zero-based, as Calendar and DatePickerDialog use it, so initMonth must be given
    // as 0 to 11, with 0 meaning January.
    int month = LangUtils.intValue(WebUtils.getJsonString(this._ctx, "initMonth"), calendar.get(Calendar.MONTH));
    int day = LangUtils.intValue(WebUtils.getJsonString(this._ctx, "initDay"), calendar.get(Calendar.DAY_OF_MONTH));
    String title = WebUtils.getJsonString(this._ctx, "title");

    this._dialog = new DatePickerDialog(this._webView.getContext(), this, year, month, day);
    this._dialog.setTitle(title);
  }

  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    // The dialog reports a zero-based month; adding one gives the script 1 to 12, so the third
    // month arrives as 2 and is sent as 3.
    int month = monthOfYear + 1;
    String s = WebUtils.getJsonString(this._ctx, "action");
    // With action "onPick", the call takes the form onPick(year, 3, day) for the third month,
    // using plain numbers with no quotes.
    if (s != null) this._webView.callJS(String.format("%s(%d, %d, %d)", s, year, month, dayOfMonth));
    s = WebUtils.getJsonString(this._ctx, "year");
    if (s != null) this._webView.callJS(s + "=" + year);
    s = WebUtils.getJsonString(this._ctx, "month");
    if (s != null) this._webView.callJS(s + "=" + month);
    s = WebUtils.getJsonString(this._ctx, "day");
    if (s != null) this._webView.callJS(s + "=" + dayOfMonth);
    s = WebUtils.getJsonString(this._ctx, "datetext");
    // The Date constructor takes the year minus 1900 and a zero-based month, so month - 1 undoes
    // the shift made above; the formatted text is escaped and assigned as a quoted string.
    if (s != null) this._webView.callJS(String.format("%s='%s'", s, WebUtils.escapeJS(this._format.format(new Date(year - 1900, month - 1, dayOfMonth)))));
  }
}
