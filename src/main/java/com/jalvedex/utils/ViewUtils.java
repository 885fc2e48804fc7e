/*
 * Holds one shared main-thread Handler, created on first use and dropped by destroyHandler. Other
 * helpers attach and detach views, shrink and decode bitmaps, and make opaque colours. Code on any
 * thread reaches the UI thread through getHandler. runInHandlerThread runs work at once when
 * already on that thread and posts it otherwise, and postCallable wraps the same behaviour in a
 * Future. After destroyHandler, the next getHandler builds a fresh handler.
 */
package com.jalvedex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The UI thread's handler and small view helpers.
 */
public class ViewUtils {
    /** Runs work on the thread that prepared it, the UI thread. */
    public static class PapayaHandler extends Handler {
        PapayaHandler() {
            // Bound to the main looper whichever thread constructs it, so posted work runs on the
            // UI thread.
            super(Looper.getMainLooper());
        }

        public boolean testThread() {
            // True when the calling thread's looper is the main looper that this handler uses.
            return Looper.myLooper() == getLooper();
        }

        public void runInHandlerThread(Runnable r) {
            if (testThread())
                r.run();
            else
                post(r);
        }

        /** Runs at once on the UI thread, else posts, so a waiting caller never blocks that thread. */
        public <T> Future<T> postCallable(Callable<T> callable) {
            // An exception thrown by the callable is kept in the task and rethrown by Future.get
            // as an ExecutionException.
            FutureTask<T> task = new FutureTask<T>(callable);
            runInHandlerThread(task);
            return task;
        }
    }

    /**
     * Shared by every caller and guarded by the class lock in prepareHandler, destroyHandler and
     * getHandler.
     */
    private static PapayaHandler handler;

    public static synchronized void prepareHandler() {
        if (handler == null)
            handler = new PapayaHandler();
    }

    public static synchronized void destroyHandler() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public static synchronized PapayaHandler getHandler() {
        // Recreates the handler if destroyHandler has run, so this never returns null.
        prepareHandler();
        return handler;
    }

    public static void removeFromSuperView(View view) {
        // Only a ViewGroup parent can remove a child. A view with no parent, or with another kind
        // of parent, is left alone.
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    public static void addView(ViewGroup parent, View view) {
        // Skipped when the view already has a parent, because ViewGroup.addView throws for a child
        // that already has one.
        if (parent != null && view != null && view.getParent() == null)
            parent.addView(view);
    }

    /** Fits the bitmap within w x h keeping its shape; the same bitmap when it already fits. */
    public static Bitmap createScaledBitmap(Bitmap bm, int w, int h) {
        if (bm == null)
            return null;
        // Taking the smaller ratio keeps the shape. For example, a 200x100 bitmap fitted into
        // 50x50 gives min(0.25, 0.5) = 0.25, so the result is 50x25.
        float scale = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
        // Never scales up: a scale of 1 or more returns the same object.
        if (scale >= 1)
            return bm;
        // Each side is truncated but kept at least 1 pixel, since a size must be positive. The
        // final true asks for filtering.
        return Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
                Math.max(1, (int) (bm.getHeight() * scale)), true);
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static Bitmap bitmapFromFD(PapayaFileDescriptor fd, AssetManager assets) {
        byte[] data = fd == null ? null : IOUtils.dataFromStream(fd.openInput(assets));
        // Gives null when the source cannot be opened or read, or when BitmapFactory cannot decode
        // the bytes.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Drawable drawableFromFD(PapayaFileDescriptor fd, AssetManager assets) {
        Bitmap bitmap = bitmapFromFD(fd, assets);
        // Gives null whenever no bitmap could be made.
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    /** The opaque colour of an 0xRRGGBB value. */
    public static int color(int rgb) {
        // Sets the alpha byte to 0xff. For example, 0x336699 gives 0xff336699.
        return 0xff000000 | rgb;
    }

    private ViewUtils() {}
}
