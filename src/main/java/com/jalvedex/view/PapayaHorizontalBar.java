/*
 * Shows a horizontally scrolling tab bar built from a JSON context whose "tabs" array supplies
 * each tab's text and "active" flag. refreshWithCtx replaces every tab button, choosing left,
 * middle or right background images by position, and a tap on a tab reports its index and JSON to
 * a weakly held delegate. Arrow buttons at each edge scroll the strip and are shown only while
 * content lies beyond that edge; this is rechecked on every scroll and layout. On the first layout
 * only, the bar scrolls so that the first selected tab sits near the middle.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PapayaHorizontalBar extends RelativeLayout implements View.OnClickListener, HorizontalScrollView.Delegate {
	public interface Delegate {
		public void barButtonClicked(PapayaHorizontalBar bar, int index, JSONObject barCtx);
	}
	/**
	 * Held weakly so the bar does not keep its delegate alive; getDelegate returns null once it is
	 * collected.
	 */
	private WeakReference<Delegate> _delegateRef;
	
	private JSONObject _ctx;
	private HorizontalScrollView _scrollView;
	private LinearLayout _scrollLayout;
	private ImageButton _leftView;
	private ImageButton _rightView;
	/**
	 * Tab buttons in the order of the "tabs" array, so a button's index is used to look up its
	 * JSON on click.
	 */
	private ArrayList<PushButton> _barButtons = new ArrayList<PushButton>(10);
	
	public PapayaHorizontalBar(Context context, AbsoluteLayout.LayoutParams layoutParams) {
		super(context);
		setLayoutParams(layoutParams);
		setupViews();
	}
	
	public void setDelegate(Delegate delegate) {
		if (delegate == null) {
			_delegateRef = null;
		} else {
			_delegateRef = new WeakReference<PapayaHorizontalBar.Delegate>(delegate);
		}
	}
	
	public Delegate getDelegate() {
		if (_delegateRef != null) {
			return _delegateRef.get();
		}
		return null;
	}
	
	/**
	 * Detaches old buttons and clears their listeners before rebuilding; _ctx is replaced even
	 * when "tabs" is missing, which leaves the bar empty.
	 */
	public void refreshWithCtx(JSONObject barCtx) {
		_ctx = barCtx;
		
		for (int i=0; i<_barButtons.size(); i++) {
			PushButton barButton = _barButtons.get(i);
			barButton.setOnClickListener(null);
			ViewUtils.removeFromSuperView(barButton);
		}
		_barButtons.clear();
		
		JSONArray tabsArray = WebUtils.getJsonArray(_ctx, "tabs");
		if (tabsArray == null) {
			return;
		}
		
		for (int i=0; i<tabsArray.length(); i++) {
			try {
				JSONObject tabCtx = tabsArray.getJSONObject(i);
				PushButton barButton = null;
				// A single tab takes this branch and gets the left image; two tabs get the left
				// and right images.
				if (i == 0) {
					barButton = new PushButton(getContext(),
							RR.drawable("hori_btn_left"), RR.drawable("hori_btn_hover_left"));
				} else if (i == tabsArray.length() - 1) {
					barButton = new PushButton(getContext(), RR.drawable("hori_btn_right"), RR.drawable("hori_btn_hover_right"));
				} else {
					barButton = new PushButton(getContext(), RR.drawable("hori_btn"), RR.drawable("hori_btn_hover"));
				}
				barButton.setText(WebUtils.getJsonString(tabCtx, "text"));
				barButton.setTextColor(Color.BLACK);
				barButton.setTypeface(Typeface.DEFAULT_BOLD);
				barButton.setGravity(Gravity.CENTER_VERTICAL);
				barButton.setPadding(10, 6, 10, 10);
				
				// Several tabs may be active; centerSelected uses the first.
				if (WebUtils.getJsonInt(tabCtx, "active") == 1) {
					barButton.setSelected(true);
				}
				
				LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayoutParam.rightMargin = 1;
				barButton.setLayoutParams(buttonLayoutParam);
				
				_scrollLayout.addView(barButton);
				barButton.setOnClickListener(this);
				_barButtons.add(barButton);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setupViews() {
		// The null guard means the views are built only once.
		if (_scrollView == null) {
			_scrollView = new HorizontalScrollView(getContext());
			_scrollView.setDelegate(this);
			_scrollView.setHorizontalScrollBarEnabled(false);
			_scrollView.setFadingEdgeLength(10);
			_scrollView.setHorizontalFadingEdgeEnabled(true);
			_leftView = new ImageButton(getContext());
			_rightView = new ImageButton(getContext());
			_leftView.setImageDrawable(getContext().getResources().getDrawable(
					RR.drawable("hori_arrow_l")));
			_leftView.setBackgroundColor(0);
			_rightView.setImageDrawable(getContext().getResources().getDrawable(
					RR.drawable("hori_arrow_r")));
			_rightView.setBackgroundColor(0);
			
			_scrollLayout = new LinearLayout(getContext());
			_scrollLayout.setBackgroundColor(0);
			
			_scrollView.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			_scrollView.addView(_scrollLayout);
			
			LayoutParams leftLayoutParam = new LayoutParams(34, 36);
			leftLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			_leftView.setLayoutParams(leftLayoutParam);
			_leftView.setOnClickListener(this);
			
			LayoutParams rightLayoutParam = new LayoutParams(34, 36);
			rightLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			_rightView.setLayoutParams(rightLayoutParam);
			_rightView.setOnClickListener(this);
			
			// Arrows are added after the scroll view, so they are drawn over its edges.
			addView(_scrollView);
			addView(_leftView);
			addView(_rightView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == _leftView) {
			// Arrows scroll the strip; any other view is a tab, reported by its index into "tabs".
			_scrollView.arrowScroll(View.FOCUS_LEFT);
		} else if (v == _rightView) {
			_scrollView.arrowScroll(View.FOCUS_RIGHT);
		} else {
			Delegate delegate = getDelegate();
			if (delegate != null) {
				int index = _barButtons.indexOf(v);
				
				JSONArray tabsArray = WebUtils.getJsonArray(_ctx, "tabs");
				JSONObject barButtonCtx = WebUtils.getJsonObject(tabsArray, index);
				delegate.barButtonClicked(this, index, barButtonCtx);
			}
		}
	}

	@Override
	public void scrollChanged(int l, int t, int oldl, int oldt) {
		refreshArrows();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshArrows();
		// Centering runs only on the first layout; _centered is never reset, so a later
		// refreshWithCtx does not re-center.
		if (!_centered) {
			centerSelected();
			_centered = true;
		}
	}

	private boolean _centered = false;
	/**
	 * Scrolls so the first selected tab's center sits mid-viewport, clamped to the tab strip.
	 */
	private void centerSelected() {
		int selectedIndex = -1;
		for (int i=0; i<_barButtons.size(); i++) {
			PushButton btn = _barButtons.get(i);
			if (btn.isSelected()) {
				selectedIndex = i;
				break;
			}
		}
		
		if (selectedIndex != -1) {
			PushButton btn = _barButtons.get(selectedIndex);
			float btnCenterX = btn.getLeft() + btn.getWidth() / 2.0f;
			float leftBound = _barButtons.get(0).getLeft();
			float rightBound = _barButtons.get(_barButtons.size() - 1).getRight();
			
			float scrollX = _scrollView.getScrollX();
			float scrollerWidth = _scrollView.getWidth(); 
			// Example: tab center 500, scrollX 0, width 320 gives 340; the last tab's right edge
			// at 600 leaves 260 < 320, so the scroll becomes 280 to align that edge with the
			// viewport's right edge.
			if (btnCenterX - scrollX > scrollerWidth / 2.0f) {
				float nextScrollX = btnCenterX - scrollerWidth / 2.0f;
				if (rightBound - nextScrollX < scrollerWidth) {
					nextScrollX = rightBound - scrollerWidth;
				}
				_scrollView.smoothScrollTo((int)nextScrollX, 0);
			} else if (btnCenterX - scrollX < scrollerWidth / 2.0f) {
				float nextScrollX = btnCenterX - scrollerWidth / 2.0f;
				// A negative target is clamped to the first tab's left edge.
				if (nextScrollX < 0 || leftBound - nextScrollX < 0) {
					nextScrollX = leftBound;
				}
				_scrollView.smoothScrollTo((int)nextScrollX, 0);
			}
		}
	}
	
	/**
	 * The left arrow hides at scrollX 0; the right arrow shows while the last tab's right edge
	 * passes the viewport, e.g. right 600, scroll 280, width 320 gives 320, which is not greater,
	 * so it hides.
	 */
	private void refreshArrows() {
		int scrollX = _scrollView.getScrollX();
		if (scrollX == 0) {
			_leftView.setVisibility(View.GONE);
		} else {
			_leftView.setVisibility(View.VISIBLE);
		}
		
		if (_barButtons.size() > 0) {
			PushButton rightButton = _barButtons.get(_barButtons.size() - 1);
			if (rightButton.getRight() - scrollX > _scrollView.getWidth()) {
				_rightView.setVisibility(View.VISIBLE);
			} else {
				_rightView.setVisibility(View.GONE);
			}
		} else {
			_rightView.setVisibility(View.GONE);
		}
	}
}
