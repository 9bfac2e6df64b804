package com.norromex.libgif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a. Colours map to a fixed 6x7x6 RGB cube (the global colour table) and
 * each frame is LZW compressed. The first frame fixes the logical screen size. Also called from
 * native code through JNI, so the public signatures must stay as they are.
 */
public class GifEncoder {
    private static final int HSIZE = 5003;	// LZW hash table, prime

    private OutputStream out = null;
    private int delay = 0;		// ms
    private int repeat = -1;	// -1: no loop extension
    private boolean firstFrame = true;

    // LZW bit output state
    private ByteArrayOutputStream buf;
    private int acc, nbits, size, next;

    public void setDelay(int ms) {
        delay = ms;
    }

    /** 0 loops forever; a negative value writes no loop extension. */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    public boolean start(OutputStream os) {
        if (os == null)
            return false;
        out = os;
        firstFrame = true;
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
        } catch (IOException e) {
            out = null;
            return false;
        }
        return true;
    }

    /** rgba holds 4 bytes a pixel (R G B A), row-major; alpha is ignored. */
    public boolean addFrame(byte[] rgba, int width, int height) {
        if (out == null || rgba == null || width <= 0 || height <= 0 || rgba.length < width * height * 4)
            return false;
        try {
            if (firstFrame) {
                firstFrame = false;
                // logical screen: global table of 256 colours, background 0
                writeShort(width);
                writeShort(height);
                out.write(0xF7);
                out.write(0);
                out.write(0);
                for (int i = 0; i < 256; i++) {
                    int r = i < 252 ? i / 42 * 51 : 0, g = i < 252 ? (i / 6 % 7) * 255 / 6 : 0, b = i < 252 ? i % 6 * 51 : 0;
                    out.write(r);
                    out.write(g);
                    out.write(b);
                }
                if (repeat >= 0) {
                    out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
                    out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                    out.write(3);
                    out.write(1);
                    writeShort(repeat);
                    out.write(0);
                }
            }
            // graphic control extension: delay in 1/100 s, no transparency
            out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0 });
            writeShort(delay / 10);
            out.write(0);
            out.write(0);
            // image descriptor: whole frame, no local table, not interlaced
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            byte[] px = new byte[width * height];
            for (int i = 0, j = 0; i < px.length; i++, j += 4) {
                int r = ((rgba[j] & 0xff) * 5 + 127) / 255;
                int g = ((rgba[j + 1] & 0xff) * 6 + 127) / 255;
                int b = ((rgba[j + 2] & 0xff) * 5 + 127) / 255;
                px[i] = (byte) (r * 42 + g * 6 + b);
            }
            writeLzw(px);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and flushes; the caller closes the stream. */
    public boolean finish() {
        if (out == null)
            return false;
        try {
            out.write(0x3B);
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
        return true;
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /** LZW with 8-bit minimum code size; a clear code resets the table when all 4096 codes are used. */
    private void writeLzw(byte[] px) throws IOException {
        int clear = 256;
        int[] keys = new int[HSIZE], codes = new int[HSIZE];
        Arrays.fill(keys, -1);
        buf = new ByteArrayOutputStream();
        acc = nbits = 0;
        size = 9;
        next = clear + 2;
        put(clear);
        int w = px[0] & 0xff;
        for (int i = 1; i < px.length; i++) {
            int c = px[i] & 0xff, key = (w << 8) | c, h = key % HSIZE;
            while (keys[h] != -1 && keys[h] != key)
                h = (h + 1) % HSIZE;
            if (keys[h] == key) {
                w = codes[h];
                continue;
            }
            put(w);
            if (next < 4096) {
                keys[h] = key;
                codes[h] = next++;
            } else {
                put(clear);
                Arrays.fill(keys, -1);
                size = 9;
                next = clear + 2;
            }
            w = c;
        }
        put(w);
        put(clear + 1);
        if (nbits > 0)
            buf.write(acc);
        byte[] b = buf.toByteArray();
        out.write(8);
        for (int off = 0; off < b.length; off += 255) {
            int n = Math.min(255, b.length - off);
            out.write(n);
            out.write(b, off, n);
        }
        out.write(0);
        buf = null;
    }

    /** Emits one code; widens the code size as the decoder will, one entry behind the encoder. */
    private void put(int code) {
        acc |= code << nbits;
        nbits += size;
        while (nbits >= 8) {
            buf.write(acc & 0xff);
            acc >>>= 8;
            nbits -= 8;
        }
        if (next == (1 << size) && size < 12)
            size++;
    }
}
