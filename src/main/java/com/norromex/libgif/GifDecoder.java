package com.norromex.libgif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * GIF87a/GIF89a decoder. setGifImage indexes the frames once; next() composes the following frame
 * onto an int[] ARGB screen, which getCurrentBitmap copies into a Bitmap. Reads past the end of the
 * data yield 0, so truncated data only ends the frame list or a frame early.
 */
public class GifDecoder {
    private static final int[] PASS_START = { 0, 4, 2, 1 };
    private static final int[] PASS_STEP = { 8, 8, 4, 2 };

    private byte[] data = new byte[0];
    private int width, height;
    private int[] gct = new int[256];
    private GifFrame first = null, cur = null;
    private int[] screen = null, saved = null;

    public static boolean isGifImage(byte[] data) {
        return data != null && data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
                && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    /** Walks the blocks once and links one GifFrame per image descriptor. */
    public synchronized void setGifImage(byte[] d) {
        first = cur = null;
        screen = saved = null;
        if (!isGifImage(d) || d.length < 13)
            return;
        data = d;
        width = u16(6);
        height = u16(8);
        if (width == 0 || height == 0 || (long) width * height > (1 << 24))
            return;
        int pk = u8(10), pos = 13;
        gct = new int[256];
        if ((pk & 0x80) != 0)
            pos = readTable(pos, 2 << (pk & 7), gct);
        int bg = gct[u8(11)];
        int delay = 0, disp = 0, trans = -1, n = 0;
        GifFrame last = null;
        while (pos < d.length) {
            int b = u8(pos++);
            if (b == 0x21) {
                // graphic control extension: applies to the next image
                if (u8(pos) == 0xF9 && u8(pos + 1) >= 4) {
                    int p = u8(pos + 2);
                    disp = (p >> 2) & 7;
                    delay = u16(pos + 3) * 10;
                    trans = (p & 1) != 0 ? u8(pos + 5) : -1;
                }
                pos = skip(pos + 1);
            } else if (b == 0x2C && pos + 9 <= d.length) {
                GifFrame f = new GifFrame(this, pos - 1, delay);
                f.frameNo = n++;
                f.lrx = u16(pos);
                f.lry = u16(pos + 2);
                f.lrw = u16(pos + 4);
                f.lrh = u16(pos + 6);
                f.dispose = disp;
                f.transparency = trans >= 0;
                f.transIndex = trans;
                // restoring to background leaves transparent pixels for a transparent frame
                f.lastBgColor = trans >= 0 ? 0 : bg;
                if (last == null)
                    first = f;
                else {
                    last.nextFrame = f;
                    f.lastDispose = last.dispose;
                }
                last = f;
                int p = u8(pos + 8);
                pos += 9;
                if ((p & 0x80) != 0)
                    pos += 3 * (2 << (p & 7));
                pos = skip(pos + 1);
                delay = disp = 0;
                trans = -1;
            } else
                break;	// trailer or garbage
        }
    }

    public GifFrame getCurrentFrame() {
        return cur;
    }

    public synchronized void next() {
        if (first == null)
            return;
        GifFrame f = cur == null ? null : cur.nextFrame;
        if (f == null) {
            // first call or wrap: start from a transparent screen
            f = first;
            if (screen == null)
                screen = new int[width * height];
            else
                Arrays.fill(screen, 0);
            saved = null;
        } else if (f.lastDispose == 2) {
            int x1 = Math.min(cur.lrx + cur.lrw, width), y1 = Math.min(cur.lry + cur.lrh, height);
            for (int y = cur.lry; y < y1 && cur.lrx < x1; y++)
                Arrays.fill(screen, y * width + cur.lrx, y * width + x1, cur.lastBgColor);
        } else if (f.lastDispose == 3 && saved != null) {
            System.arraycopy(saved, 0, screen, 0, screen.length);
        }
        if (f.dispose == 3) {
            if (saved == null)
                saved = new int[screen.length];
            System.arraycopy(screen, 0, saved, 0, screen.length);
        }
        cur = f;
        draw(f);
    }

    public synchronized Bitmap getCurrentBitmap() {
        if (cur == null)
            return null;
        return Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
    }

    /** LZW-decodes the frame at f.offset straight onto the screen. */
    private void draw(GifFrame f) {
        int pk = u8(f.offset + 9), pos = f.offset + 10;
        int[] ct = gct;
        if ((pk & 0x80) != 0) {
            ct = new int[256];
            pos = readTable(pos, 2 << (pk & 7), ct);
        }
        int mcs = u8(pos++);
        if (mcs < 1 || mcs > 8)
            return;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int n; pos < data.length && (n = u8(pos)) > 0; pos += n + 1)
            bo.write(data, pos + 1, Math.min(n, data.length - pos - 1));
        byte[] buf = bo.toByteArray();

        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        int clear = 1 << mcs, avail = clear + 2, size = mcs + 1, old = -1, firstCh = 0;
        int bits = 0, acc = 0, bi = 0, sp = 0;
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        boolean inter = (pk & 0x40) != 0;
        int w = f.lrw, h = f.lrh, x = 0, y = 0, pass = inter ? 0 : 3, step = inter ? 8 : 1;
        int trans = f.transparency ? f.transIndex : -1;
        while (y < h) {
            if (sp == 0) {
                while (bits < size && bi < buf.length) {
                    acc |= (buf[bi++] & 0xff) << bits;
                    bits += 8;
                }
                if (bits < size)
                    break;	// data ran out
                int code = acc & ((1 << size) - 1);
                acc >>>= size;
                bits -= size;
                if (code == clear) {
                    avail = clear + 2;
                    size = mcs + 1;
                    old = -1;
                    continue;
                }
                if (code == clear + 1)
                    break;
                if (old == -1) {
                    if (code > clear)
                        break;
                    old = firstCh = code;
                    stack[sp++] = (byte) code;
                } else {
                    int in = code;
                    if (code >= avail) {
                        if (code > avail)
                            break;	// corrupt
                        stack[sp++] = (byte) firstCh;
                        code = old;
                    }
                    while (code > clear) {
                        stack[sp++] = suffix[code];
                        code = prefix[code];
                    }
                    firstCh = suffix[code] & 0xff;
                    stack[sp++] = (byte) firstCh;
                    if (avail < 4096) {
                        prefix[avail] = (short) old;
                        suffix[avail] = (byte) firstCh;
                        if (++avail == (1 << size) && size < 12)
                            size++;
                    }
                    old = in;
                }
            }
            int idx = stack[--sp] & 0xff, sx = f.lrx + x, sy = f.lry + y;
            if (idx != trans && sx < width && sy < height)
                screen[sy * width + sx] = ct[idx];
            if (++x >= w) {
                x = 0;
                y += step;
                while (y >= h && pass < 3) {
                    pass++;
                    y = PASS_START[pass];
                    step = PASS_STEP[pass];
                }
            }
        }
    }

    private int u8(int p) {
        return p >= 0 && p < data.length ? data[p] & 0xff : 0;
    }

    private int u16(int p) {
        return u8(p) | u8(p + 1) << 8;
    }

    private int readTable(int p, int n, int[] ct) {
        for (int i = 0; i < n; i++, p += 3)
            ct[i] = 0xFF000000 | u8(p) << 16 | u8(p + 1) << 8 | u8(p + 2);
        return p;
    }

    /** Skips data sub-blocks from p; returns the position after the terminator. */
    private int skip(int p) {
        for (int n; p < data.length && (n = u8(p)) > 0; )
            p += n + 1;
        return p + 1;
    }
}
