package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A bitmap font sent as game data.
 *
 * Layout (big-endian): a 2-byte height, a 2-byte glyph count, then for each glyph a 2-byte
 * character code, a 1-byte width and height * width bytes, row by row, non-zero where the glyph
 * is inked. Glyphs are drawn in the colour of the palette entry chosen by setColorIndex
 * (entry 0 is black until addColor sets it); anchors as in GameEngine's drawing.
 */
public class vFont {
    public int height;
    private final HashMap<Character, byte[]> _glyphs = new HashMap<Character, byte[]>();
    private final HashMap<Character, Integer> _widths = new HashMap<Character, Integer>();
    private final HashMap<Character, Bitmap> _masks = new HashMap<Character, Bitmap>();
    private final int[] _palette = new int[256];
    private int _colorIndex = 0;
    private final Paint _paint = new Paint();

    public vFont(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        height = in.getShort();
        int count = in.getShort();
        for (int i = 0; i < count; i++) {
            char c = (char) in.getShort();
            int w = in.get() & 0xff;
            byte[] pixels = new byte[w * height];
            in.get(pixels);
            _widths.put(c, w);
            _glyphs.put(c, pixels);
        }
        _palette[0] = 0xff000000;
    }

    /** Sets palette entry index to the 0xRRGGBB colour and answers the index. */
    public int addColor(int colour, byte index) {
        _palette[index & 0xff] = 0xff000000 | colour;
        return index & 0xff;
    }

    public void setColorIndex(int index) {
        _colorIndex = index & 0xff;
    }

    /** Prepares the glyphs of the text, then chooses the colour entry. */
    public void buffer(String text, int colorIndex) {
        for (int i = 0; i < text.length(); i++)
            mask(text.charAt(i));
        setColorIndex(colorIndex);
    }

    /** Prepares the glyph of one character code, then chooses the colour entry. */
    public void buffer(int code, int colorIndex) {
        mask((char) code);
        setColorIndex(colorIndex);
    }

    public int stringWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            Integer cw = _widths.get(text.charAt(i));
            w += cw == null ? height / 2 : cw;
        }
        return w;
    }

    public void drawString(String text, int x, int y, int anchor, Canvas canvas) {
        if (anchor == 0)
            anchor = 7;
        if (anchor >= 1 && anchor <= 3)
            y -= height;
        if (anchor >= 4 && anchor <= 6)
            y -= height / 2;
        if (anchor % 3 == 0)
            x -= stringWidth(text);
        if (anchor % 3 == 2)
            x -= stringWidth(text) / 2;
        _paint.setColor(_palette[_colorIndex]);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Bitmap mask = mask(c);
            if (mask != null) {
                canvas.drawBitmap(mask, x, y, _paint);
                x += mask.getWidth();
            } else
                x += height / 2;
        }
    }

    private Bitmap mask(char c) {
        Bitmap mask = _masks.get(c);
        byte[] pixels = _glyphs.get(c);
        if (mask == null && pixels != null && pixels.length > 0) {
            int w = _widths.get(c);
            mask = Bitmap.createBitmap(w, height, Bitmap.Config.ALPHA_8);
            for (int p = 0; p < pixels.length; p++)
                if (pixels[p] != 0)
                    mask.setPixel(p % w, p / w, 0xff000000);
            _masks.put(c, mask);
        }
        return mask;
    }
}
