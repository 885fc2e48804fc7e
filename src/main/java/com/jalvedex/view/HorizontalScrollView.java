/*
 * Extends the platform's horizontal scroll view to forward each scroll position change to one
 * optional Delegate. The delegate can be replaced, or cleared with null, at any time.
 */
package com.jalvedex.view;

import android.content.Context;

/**
 * The platform's horizontal scroll view, telling a delegate of each scroll change.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    public interface Delegate {
        void scrollChanged(int l, int t, int oldl, int oldt);
    }

    private Delegate _delegate;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The platform handler runs first. The delegate then gets the new left and top offsets
        // followed by the old ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (_delegate != null)
            _delegate.scrollChanged(l, t, oldl, oldt);
    }
}
