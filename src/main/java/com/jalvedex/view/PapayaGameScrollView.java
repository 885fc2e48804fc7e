/*
 * Builds a vertical carousel of image buttons from a JSON string whose "buttons" array gives each
 * entry an icon and a url. Icons already in the web cache are drawn at once; any other icon shows
 * a disabled placeholder, and its request is queued so that connectionFinished can later swap in
 * the downloaded image at the same index. Buttons rest 100 pixels apart, and every scroll, size
 * change or icon arrival rescales, fades and restacks them by their distance from the viewport
 * center. Releasing a touch snaps the scroll to a multiple of 100, and tapping the centered button
 * opens its url with a view intent.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PapayaFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaUrlRequest;
import com.jalvedex.web.PapayaWebCache;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaGameScrollView extends ScrollView implements PapayaUrlConnection.Delegate,
		View.OnClickListener {
	/**
	 * _buttons, _urls and _iconRequests are parallel: index i in each refers to the same JSON
	 * entry, which connectionFinished and onClick rely on.
	 */
	private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
	private ArrayList<String> _urls = new ArrayList<String>();
	AbsoluteLayout _scrollLayout;
	/**
	 * Starts at -1 so that onSizeChanged sees the first real height as a change and lays the
	 * buttons out.
	 */
	private int sHeight = -1;
	private int sWidth = 0;
	private TextView _filler;
	float lastY = 0;
	boolean scrolling = false;
	boolean requestfinish = true;
	/**
	 * Index the snap logic aims at; scroll offset selected * 100 centers that button, because
	 * button i rests at top (sHeight - 226) / 2 + i * 100.
	 */
	int selected = 0;
	float zoom = 2.7f;

	private ArrayList<PapayaUrlRequest> _iconRequests = new ArrayList<PapayaUrlRequest>();

	public PapayaGameScrollView(Context context, String data, URI base) {
		super(context);
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
		this.setBackgroundDrawable(context.getResources().getDrawable(
				RR.drawable("gamescrollad_bg")));
		setupViews(context, data, base);
	}

	/**
	 * Positions each 224x226 button for the current viewport; with sWidth 480 and sHeight 800,
	 * button 1 goes to x 128, y 287 + 100 = 387.
	 */
	private void initButtons() {
		for (int i = 0; i < _buttons.size(); i++) {
			ImageButton btn = _buttons.get(i);
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					224, 226, (sWidth - 224) / 2,
					(sHeight - 226) / 2 + i * 100);
			btn.setLayoutParams(layoutParams);
		}
		// 1x1 filler view that extends the scrollable height past the last button
		TextView textView = new TextView(getContext());
		// Content height becomes sHeight + (n - 1) * 100, so the largest scroll is (n - 1) * 100
		// and the last button can reach the center.
		textView.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, 0,
				sHeight + ((_buttons.size() - 1) * 100) - 1));
		textView.setText("stupid");
		// Without this, a filler placed for a taller earlier size would keep stretching the scroll
		// range.
		ViewUtils.removeFromSuperView(_filler); // the one of an earlier size
		_filler = textView;
		_scrollLayout.addView(textView);
		computeButtonSize();
		// Runs again after 100 ms because the new layout params only show in getTop and getHeight
		// after the next layout pass.
		ViewUtils.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				computeButtonSize();
			}
		}, 100);
	}

	private void setupViews(Context context, String data, URI requestUrl) {
		_scrollLayout = new AbsoluteLayout(context);
		_scrollLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
		_scrollLayout.setClickable(true);
		PapayaWebCache webCache = EntryActivity.instance.getWebCache();
		Resources resources = getContext().getResources();
		JSONObject jsonObject = WebUtils.parseJsonObject(data);
		JSONArray buttons = WebUtils.getJsonArray(jsonObject, "buttons");
		addView(_scrollLayout);
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject btnContext = WebUtils.getJsonObject(buttons, i);
			ImageButton imageButton = new ImageButton(getContext());
			String icon = WebUtils.getJsonString(btnContext, "icon");
			String url = WebUtils.getJsonString(btnContext, "url");
			_urls.add(url);
			// An entry without an icon falls back to a built-in icon path.
			if (icon == null) {
				icon = "images__games__scroll_2";
			}
			PapayaUrlRequest request = new PapayaUrlRequest();
			request.setDelegate(this);
			PapayaFileDescriptor fd = webCache.fdFromPapayaUri(icon,
					requestUrl, request);
			// A null descriptor leaves the button disabled with a placeholder until
			// connectionFinished supplies the image.
			if (fd != null) {
				imageButton.setImageDrawable(ViewUtils.drawableFromFD(fd,
						getContext().getAssets()));
				imageButton.setEnabled(true);
			} else {
				requestfinish = false;
				imageButton.setImageDrawable(resources
						.getDrawable(RR.drawable("avatar_item_default")));
				imageButton.setEnabled(false);
			}

			// A null slot for entries with nothing to fetch keeps this list aligned with _buttons
			// by index.
			if (request.getUri() != null) {
				_iconRequests.add(request);
			} else {
				_iconRequests.add(null);
			}

			imageButton.setBackgroundColor(0);
			imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// sWidth and sHeight are still 0 and -1 here, so this position is provisional until
			// onSizeChanged calls initButtons.
			imageButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
					224, 226,
					(sWidth - 224) / 2, (sHeight - 226) / 2
							+ i * 100));
			imageButton.setOnClickListener(this);
			_scrollLayout.addView(imageButton);
			_buttons.add(imageButton);
		}
		webCache.insertRequests(_iconRequests);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtils.w("%d, %d, %d", sHeight, getHeight(), h);
		// Only a height change triggers relayout; sWidth is refreshed just at that moment.
		if (sHeight != getHeight()) {
			sHeight = getHeight();
			sWidth = getWidth();
			initButtons();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean isFillViewport() {
		return false;
	}

	/**
	 * Left empty, so no scroller animation advances; the position moves only through direct
	 * scrolls such as scrollTo and the drag handling in super.onTouchEvent.
	 */
	@Override
	public void computeScroll() {
	}

	/**
	 * Scales and fades one button by the distance of its center from the viewport center.
	 */
	private void setButtonSelected(ImageButton btn) {
		if (_buttons.indexOf(btn) == -1) {
			return;
		}
		// The button's center stays at sHeight / 2 + index * 100 whatever its current scale,
		// because it is always re-centered in its slot.
		int by = btn.getTop() + btn.getHeight() / 2;
		int center = getScrollY() + sHeight / 2;
		float wh = 0;
		// shrink and fade buttons by their distance from the viewport center
		if (Math.abs(by - center) < sHeight / 2) {
			// Example with sHeight 800 and distance 100: 1 - 2.7 * 100 / 800 / 2 = 0.83125, giving
			// about 186x187 pixels and alpha 211.
			wh = (float) (1 - zoom * Math.abs(by - center * 1.0) / sHeight / 2);
			btn.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (224 * wh),
					(int) (226 * wh), (int) (sWidth - 224 * wh) / 2,
					(int) (sHeight - 226 * wh) / 2 + _buttons.indexOf(btn)
							* 100));
		}
		// Buttons half a viewport or more away keep wh 0, so they become fully transparent but
		// keep their last size.
		btn.setAlpha((int) (255 * wh));
	}

	/**
	 * Flinging is disabled; scrolling snaps to buttons in onTouchEvent.
	 */
	@Override
	public void fling(int velocityY) {

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		computeButtonSize();
	}

	/**
	 * Rescales every button, then restacks them so the one nearest the center is drawn on top.
	 */
	private void computeButtonSize() {
		ArrayList<ImageButton> tmp = new ArrayList<ImageButton>();
		for (int i = 0; i < _buttons.size(); i++) {
			setButtonSelected(_buttons.get(i));
			tmp.add(_buttons.get(i));
		}
		// Button i's center is sHeight / 2 + i * 100, so its distance from this point is |scrollY
		// - i * 100|.
		int center = getScrollY() + sHeight / 2;
		for (int i = 0; i < tmp.size(); i++) {
			ImageButton a = tmp.get(i);
			int ay = a.getTop() + a.getHeight() / 2;
			for (int j = i + 1; j < tmp.size(); j++) {
				ImageButton b = tmp.get(j);
				int by = b.getTop() + b.getHeight() / 2;
				// The swap moves the farther or equally distant button into slot i, so each slot
				// ends up holding the farthest of the buttons still unplaced, and the list runs
				// from farthest to nearest.
				if (Math.abs(center - ay) > Math.abs(center - by)) {
					continue;
				} else {
					tmp.set(i, tmp.get(j));
					tmp.set(j, a);
					a = tmp.get(i);
					ay = by;
				}
			}
		}

		// Each bringToFront moves a button above all earlier ones, so the nearest button, brought
		// last, ends up on top.
		for (int i = 0; i < tmp.size(); i++) {
			tmp.get(i).bringToFront();
		}
	}

	@Override
	public void connectionFailed(PapayaUrlConnection conn, int statusCode) {
		// A failed icon keeps its placeholder and stays disabled.
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	public void connectionFinished(final PapayaUrlConnection conn) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PapayaUrlRequest request = conn.getRequest();
				// Ignores requests that are not in the list or whose slot has already been
				// cleared.
				if (!_iconRequests.contains(request)) {
					return;
				}
				int index = _iconRequests.indexOf(request);
				// Clearing the slot makes a repeated finish for the same request a no-op.
				_iconRequests.set(index, null);
				ImageButton imgbtn = _buttons.get(index);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						conn.getData());
				try {
					imgbtn.setImageDrawable(Drawable.createFromStream(bais,
							"icon"));
				} finally {
					IOUtils.close(bais);
				}
				imgbtn.setEnabled(true);
				computeButtonSize();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A down event on a screen edge is not consumed, so the gesture is not tracked.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getEdgeFlags() != 0) {
			return false;
		}

		final float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_UP:
			// snap to the neighbouring button in the swipe direction
			int deltaY = (int) (lastY - y);
			LogUtils.w("deltaY:%d,selected:%d,scrollY/100:%d", deltaY, selected,
					getScrollY() / 100);
			// Example: selected 2 and scroll ended at 200; the finger moved down 30 px, so deltaY
			// is -30, 200 / 100 equals selected, and the view jumps to 300. Had the drag ended at
			// 350, selected would become 350 / 100 = 3.
			if (deltaY < 0) {
				if (selected == getScrollY() / 100
						&& selected < _buttons.size() - 1) {
					selected++;
				} else {
					selected = getScrollY() / 100;
				}
				scrollTo(0, selected * 100);
			} else if (deltaY > 0) {
				if (selected == getScrollY() / 100 && selected > 0) {
					selected--;
				} else {
					selected = getScrollY() / 100;
				}
				scrollTo(0, selected * 100);
			}
			LogUtils.w("scroll to selected:%d", selected);
			return true;
		}
		// Any other action, such as cancel, is not passed to super and not consumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Example: with scrollY 250, only button 2 counts as centered and opens its url; any other
		// button is scrolled to s * 100 and selected.
		int s = _buttons.indexOf(v);
		if (s == getScrollY() / 100) {
			getContext()
					.startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(_urls
									.get(s))));
		} else {
			scrollTo(0, s * 100);
			selected = s;
		}
	}
}
