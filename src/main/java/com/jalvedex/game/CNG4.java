package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * A set of game images sent as game data.
 *
 * Layout (big-endian): a 2-byte image count, then for each image a 4-byte length and that many
 * bytes of an image file (PNG) that BitmapFactory decodes. Images are decoded by buffer().
 * Anchors are those of GameEngine's drawing: 7 (or 0) top left, 8 top centre, 9 top right,
 * 4-6 middle, 1-3 bottom. A non-zero last argument of drawImage mirrors the image left to right.
 */
public class CNG4 {
    private final byte[][] _images;
    private final Bitmap[] _bitmaps;

    public CNG4(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        _images = new byte[in.getShort() & 0xffff][];
        for (int i = 0; i < _images.length; i++) {
            _images[i] = new byte[in.getInt()];
            in.get(_images[i]);
        }
        _bitmaps = new Bitmap[_images.length];
    }

    /** Decodes the images first to last; -1 for a bound means the first or the last image. */
    public void buffer(int first, int last) {
        buffer(first, last, 0);
    }

    /** As buffer(first, last), or with release non-zero drops those decoded images again. */
    public void buffer(int first, int last, int release) {
        if (first < 0)
            first = 0;
        if (last < 0 || last >= _images.length)
            last = _images.length - 1;
        for (int i = first; i <= last; i++) {
            if (release != 0)
                _bitmaps[i] = null;
            else if (_bitmaps[i] == null)
                _bitmaps[i] = BitmapFactory.decodeByteArray(_images[i], 0, _images[i].length);
        }
    }

    public void drawImage(int index, int x, int y, int anchor, int mirror, Canvas canvas) {
        Bitmap bitmap = bitmap(index);
        if (bitmap != null)
            drawImage(index, x, y, anchor, bitmap.getWidth(), bitmap.getHeight(), mirror, canvas);
    }

    public void drawImage(int index, int x, int y, int anchor, int w, int h, int mirror, Canvas canvas) {
        Bitmap bitmap = bitmap(index);
        if (bitmap == null)
            return;
        if (anchor == 0)
            anchor = 7;
        if (anchor >= 1 && anchor <= 3)
            y -= h;
        if (anchor >= 4 && anchor <= 6)
            y -= h / 2;
        if (anchor % 3 == 0)
            x -= w;
        if (anchor % 3 == 2)
            x -= w / 2;
        if (mirror != 0) {
            Matrix m = new Matrix();
            m.setScale(-1, 1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), null);
    }

    private Bitmap bitmap(int index) {
        if (index < 0 || index >= _images.length)
            return null;
        buffer(index, index);
        return _bitmaps[index];
    }
}
