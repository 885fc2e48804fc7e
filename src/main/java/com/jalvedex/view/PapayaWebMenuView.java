/*
 * A ListView placed in an AbsoluteLayout that shows menu items from a JSON context and turns taps
 * into script calls on a web view. refreshWithCtx replaces the context, restores the layout params
 * given at construction, and reloads the items and row height. pack may then shrink the height to
 * fit the rows. A tap runs the item's action, or menutapped(name, index) when it has none, and
 * only when a web view has been set.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebMenuView extends ListView
{
  private String _name;
  private JSONObject _ctx;
  private JSONArray _itemsCtx;
  private PapayaWebView _webView;
  private int _rowHeight;
  private MyBaseAdapter _adapter;
  /**
   * Kept so each refresh restores the original size before pack shrinks it again; without it, a
   * menu packed short would stay short when it later gets more items.
   */
  private AbsoluteLayout.LayoutParams _initLayoutParams;

  public PapayaWebMenuView(Context context, String name, AbsoluteLayout.LayoutParams params)
  {
    super(context, null, android.R.attr.listViewStyle);
    setClickable(true);
    // A zero cache colour hint keeps the list from painting an opaque colour behind its rows while
    // scrolling.
    setCacheColorHint(0);
    this._adapter = new MyBaseAdapter(context);
    this._name = name;
    setAdapter(this._adapter);
    this._initLayoutParams = params;
    setLayoutParams(params);
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_webView != null) {
          JSONObject menuItemCtx = WebUtils.getJsonObject(_itemsCtx, position);
          String action = WebUtils.getJsonString(menuItemCtx, "action");
          // The index is sent as a quoted string: the third row of a menu named "main" gives
          // menutapped('main', '2').
          if (action == null)
            _webView.callJS(String.format("menutapped('%s', '%d')", _name, position));
          else
            _webView.callJS(action);
        }
        // The tapped row is selected even when no web view is set.
        setSelection(position);
      }
    });
  }

  public PapayaWebView getWebView() {
    return this._webView;
  }
  public void setWebView(PapayaWebView value) {
    this._webView = value;
  }

  public String getName() {
    return this._name;
  }
  public void setName(String value) {
    this._name = value;
  }

  public void refreshWithCtx(JSONObject ctx) {
    this._ctx = ctx;
    setLayoutParams(this._initLayoutParams);
    // Defaults to 24 when the key is missing; the row height is used only by pack and does not
    // size the rows drawn by getView.
    this._rowHeight = WebUtils.getJsonInt(this._ctx, "rowHeight", 24);
    this._itemsCtx = WebUtils.getJsonArray(this._ctx, "items");
    this._adapter.notifyDataSetChanged();
    if (this._itemsCtx == null)
      return;
    // Each item with a non-zero "selected" calls setSelection, so when several are marked the last
    // one wins.
    for (int i = 0; i < this._itemsCtx.length(); i++) {
      JSONObject itemCtx = WebUtils.getJsonObject(this._itemsCtx, i);
      int selected = WebUtils.getJsonInt(itemCtx, "selected", 0);
      if (selected != 0)
        setSelection(i);
    }
  }

  public void pack()
  {
    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)getLayoutParams();
    // With rowHeight 24, a divider of 1 and 4 items this gives 100; a height of 200 is cut to 100,
    // while 80 stays, so pack only ever shrinks the view and needs AbsoluteLayout params.
    int height = (this._rowHeight + getDividerHeight()) * this._adapter.getCount();
    if (lp.height > height)
      setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, height, lp.x, lp.y));
  }

  private class MyBaseAdapter extends BaseAdapter
  {
    private Context _context;

    private MyBaseAdapter(Context context)
    {
      this._context = context;
    }

    public int getCount()
    {
      return _itemsCtx == null ? 0 : _itemsCtx.length();
    }

    public Object getItem(int position)
    {
      return WebUtils.getJsonObject(_itemsCtx, position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      TextView tv;
      if (convertView != null)
        tv = (TextView)convertView;
      else {
        // A new row is inflated only when there is no recycled view to reuse.
        tv = (TextView)LayoutInflater.from(this._context).inflate(android.R.layout.simple_list_item_1, parent, false);
      }
      JSONObject itemCtx = WebUtils.getJsonObject(_itemsCtx, position);
      tv.setText(WebUtils.getJsonString(itemCtx, "text"));
      return tv;
    }
  }
}
