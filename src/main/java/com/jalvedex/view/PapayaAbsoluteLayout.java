/*
 * Lets code read and set a child's position by its centre instead of its top-left corner. The
 * nested LayoutParams converts between the two using half the width and height, and the static
 * helpers apply this to any view. Views whose params are of another type are left alone.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * An absolute layout whose children can be placed by their centre.
 */
public class PapayaAbsoluteLayout extends AbsoluteLayout {
    public PapayaAbsoluteLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends AbsoluteLayout.LayoutParams {
        public LayoutParams(int width, int height, int x, int y) {
            super(width, height, x, y);
        }

        public int centerX() {
            return x + width / 2;
        }

        public Point getCenter() {
            return new Point(x + width / 2, y + height / 2);
        }

        public void setCenter(Point center) {
            // Integer division rounds half of an odd size down. A 31-wide child centred at x=100
            // gets x = 100 - 15 = 85, and centerX then reads back 85 + 15 = 100.
            x = center.x - width / 2;
            y = center.y - height / 2;
        }
    }

    public static Point getCenter(ViewGroup.LayoutParams params) {
        // Answers null for params of any other class, including the base AbsoluteLayout params.
        return params instanceof LayoutParams ? ((LayoutParams) params).getCenter() : null;
    }

    public static void setCenter(View view, Point center) {
        if (center != null && view.getLayoutParams() instanceof LayoutParams) {
            ((LayoutParams) view.getLayoutParams()).setCenter(center);
            // Only the params were changed, so a new layout pass is needed before the view moves
            // on screen.
            view.requestLayout();
        }
    }
}
