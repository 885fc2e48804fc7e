/*
 * Builds a list chooser inside a given AlertDialog from a JSON context and reports the chosen
 * option back to a web view through script calls. configure() fills _drawables and _requests index
 * for index with the options array. Each icon is either decoded from the shared web cache at once
 * or queued as a PapayaUrlRequest whose completion fills the slot later. The connection callbacks
 * post their work to the handler from ViewUtils and refresh the adapter, which reads _drawables by
 * row position. Picking a row or cancelling the dialog runs clearResources, which detaches pending
 * requests from the cache and empties both lists.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebListDialogWrapper
  implements PapayaUrlConnection.Delegate, AdapterView.OnItemClickListener
{
  private PapayaWebView _webView;
  private JSONObject _ctx;
  private AlertDialog _dialog;
  private ListView _listView;
  private JSONArray _optionsCtx;
  /**
   * Holds one slot per option, null when no download is pending; callbacks find their row with
   * indexOf, so a request's index is the option it belongs to.
   */
  private ArrayList<PapayaUrlRequest> _requests = new ArrayList<PapayaUrlRequest>();

  /**
   * Parallel to _optionsCtx: slot i holds the icon for option i, or null when the row has no icon
   * yet.
   */
  private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();
  private MyBaseAdapter _adapter;

  public PapayaWebListDialogWrapper(AlertDialog dialog, PapayaWebView webView, JSONObject ctx)
  {
    this._dialog = dialog;
    this._webView = webView;
    this._ctx = ctx;
    configure();
  }

  public PapayaWebView getWebView()
  {
    return this._webView;
  }
  public void setWebView(PapayaWebView value) {
    this._webView = value;
  }

  public AlertDialog getDialog() {
    return this._dialog;
  }

  /**
   * After this runs, a late callback no longer finds its request through indexOf and does nothing.
   */
  private void clearResources() {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    for (PapayaUrlRequest request : this._requests)
      if (request != null) {
        cache.removeRequest(request);
        request.setDelegate(null);
      }
    this._requests.clear();
    this._drawables.clear();
  }

  private void configure() {
    String title = WebUtils.getJsonString(this._ctx, "title");
    if (title == null) {
      // Falls back to the web_selector_title string resource when the context gives no title.
      title = this._dialog.getContext().getString(RR.string("web_selector_title"));
    }
    this._dialog.setTitle(title);

    LayoutInflater inflater = (LayoutInflater)this._dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this._listView = ((ListView)inflater.inflate(RR.layout("list_dialog"), null));
    this._optionsCtx = WebUtils.getJsonArray(this._ctx, "options");
    URI baseURI = this._webView.getPapayaURI();
    if (this._optionsCtx != null) {
      PapayaWebCache cache = EntryActivity.instance.getWebCache();
      for (int i = 0; i < this._optionsCtx.length(); i++) {
        // Both lists get a slot for every option before any skip, separators included, so their
        // indexes stay aligned with _optionsCtx and with the adapter's positions.
        this._drawables.add(null);
        this._requests.add(null);
        JSONObject optionCtx = WebUtils.getJsonObject(this._optionsCtx, i);
        String type = WebUtils.getJsonString(optionCtx, "type");
        if ("separator".equals(type))
          continue;
        String icon = WebUtils.getJsonString(optionCtx, "icon");
        LogUtils.d("icon %s", icon);
        if (icon != null) {
          PapayaUrlRequest request = new PapayaUrlRequest();
          request.setDelegate(this);
          // A non-null descriptor is decoded right away; with null, the request is kept for
          // download only if it has a URI after the lookup, otherwise the option stays without an
          // icon.
          PapayaFileDescriptor pfd = cache.fdFromPapayaUri(icon, baseURI, request);
          if (pfd != null) {
            Drawable drawable = ViewUtils.drawableFromFD(pfd, this._dialog.getContext().getAssets());
            this._drawables.set(i, drawable);
          } else
          {
            if (request.getUri() == null)
              continue;
            this._requests.set(i, request);
          }
        }
      }
      // The whole list is handed to the cache in one call after every slot has been filled.
      cache.insertRequests(this._requests);
    }
    this._adapter = new MyBaseAdapter(inflater);
    this._listView.setAdapter(this._adapter);
    this._listView.setBackgroundResource(android.R.color.background_light);
    this._listView.setOnItemClickListener(this);
    // Cancelling by the back key or by touching outside the dialog never reaches onItemClick, so
    // this listener frees the requests in that case.
    this._dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        clearResources();
      }
    });
    this._dialog.setView(this._listView);
  }

  public void connectionFailed(final PapayaUrlConnection connection, int errorCode)
  {
    // The lookup runs inside the posted Runnable, so a request already removed by clearResources
    // is no longer found and is ignored; otherwise its slot is nulled and the row keeps no icon.
    ViewUtils.getHandler().post(new Runnable() {
      public void run() {
        PapayaUrlRequest r = connection.getRequest();
        int index = _requests.indexOf(r);
        if (index != -1)
          _requests.set(index, null);
      }
    });
  }

  public void connectionFinished(final PapayaUrlConnection connection)
  {
    ViewUtils.getHandler().post(new Runnable() {
      public void run() {
        PapayaUrlRequest r = connection.getRequest();
        int index = _requests.indexOf(r);
        if (index != -1) {
          _requests.set(index, null);
          // The downloaded bytes are decoded in memory; if decoding yields null, getView treats
          // the slot as having no icon and hides the header.
          ByteArrayInputStream is = new ByteArrayInputStream(connection.getData());
          try {
            Drawable d = Drawable.createFromStream(is, "icon");
            _drawables.set(index, d);
            // Redrawing the list makes getView pick up the new icon for that position.
            _adapter.notifyDataSetChanged();
          }
          finally {
            IOUtils.close(is);
          }
        }
      }
    });
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The adapter's positions are indexes into _optionsCtx because getCount returns its length.
    JSONObject optionCtx = WebUtils.getJsonObject(this._optionsCtx, position);
    if (this._webView != null) {
      Object value = WebUtils.getJsonValue(optionCtx, "value");
      String text = WebUtils.getJsonString(optionCtx, "text");
      String icon = WebUtils.getJsonString(optionCtx, "icon");
      String valueId = WebUtils.getJsonString(this._ctx, "valueid");
      String textId = WebUtils.getJsonString(this._ctx, "textid");
      String action = WebUtils.getJsonString(this._ctx, "action");
      // String values are escaped and quoted, while other values use their toString: with valueid
      // "sel", the value 3 gives sel=3 and the value "3" gives sel='3'.
      if ((valueId != null) && (value != null)) {
        if ((value instanceof String)) {
          this._webView.callJS(String.format("%s='%s'", valueId, WebUtils.escapeJS((String)value)));
        } else {
          this._webView.callJS(String.format("%s=%s", valueId, value));
        }
      }
      // When an option has no text, its icon string is written to textid instead.
      if (textId != null) {
        if (text != null)
          this._webView.callJS(String.format("%s='%s'", textId, WebUtils.escapeJS(text)));
        else {
          this._webView.callJS(String.format("%s='%s'", textId, WebUtils.escapeJS(icon))); }
      }
      // The action gets the value quoted the same way as for valueid; without a value no action
      // call is made.
      if ((action != null) && (value != null))
      {
        if ((value instanceof String))
          this._webView.callJS(String.format("%s('%s')", action, WebUtils.escapeJS((String)value)));
        else
          this._webView.callJS(String.format("%s(%s)", action, value));
      }
    }
    // The dialog is dismissed and its resources cleared even when no web view is set.
    this._dialog.dismiss();
    clearResources();
  }

  /**
   * Holds a row's subviews so recycled rows skip the findViewById lookups.
   */
  private static class ViewHolder
  {
    TextView text;
    ImageView header;
    ImageView accessory;
  }

  private class MyBaseAdapter extends BaseAdapter
  {
    LayoutInflater _inflater;

    private MyBaseAdapter(LayoutInflater inflater)
    {
      this._inflater = inflater;
    }

    public int getCount()
    {
      // A context without an options array gives an empty list.
      return _optionsCtx == null ? 0 : _optionsCtx.length();
    }

    public Object getItem(int position)
    {
      return position;
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      if (convertView == null) {
        convertView = this._inflater.inflate(RR.layout("list_item_3_part_inverse"), null);

        holder = new ViewHolder();

        holder.header = ((ImageView)convertView.findViewById(RR.id("list_item_3_header")));
        holder.text = ((TextView)convertView.findViewById(RR.id("list_item_3_content")));
        holder.accessory = ((ImageView)convertView.findViewById(RR.id("list_item_3_accessory")));
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      JSONObject json = WebUtils.getJsonObject(_optionsCtx, position);

      holder.text.setText(WebUtils.getJsonString(json, "text"));
      Drawable drawable = _drawables.get(position);
      if (drawable != null) {
        holder.header.setImageDrawable(drawable);
        // Invisible still takes its space, so text lines up whether or not a row has an icon.
        holder.header.setVisibility(View.VISIBLE);
        // A zero colour makes the header's background transparent behind the icon.
        holder.header.setBackgroundColor(0);
      } else {
        holder.header.setVisibility(View.INVISIBLE);
      }
      // Only "selected" equal to 1 shows the check mark; a missing value falls back to -1.
      int selected = LangUtils.intValue(WebUtils.getJsonString(json, "selected"), -1);

      if (selected == 1) {
        holder.accessory.setVisibility(View.VISIBLE);
        holder.accessory.setImageDrawable(this._inflater.getContext().getResources().getDrawable(RR.drawable("ic_check_mark_light")));

        holder.accessory.setBackgroundColor(0);
      } else {
        // Recycled rows must be reset here, or a check mark from a previously shown option would
        // stay visible.
        holder.accessory.setVisibility(View.INVISIBLE);
      }
      return convertView;
    }
  }
}
