/*
 * One GIF frame as a linked-list node: its delay, which GifViewManager uses as milliseconds
 * between frames, its offset and package-visible drawing fields.
 */
package com.norromex.libgif;

public class GifFrame {
    public int delay;
    public int offset;
    public GifFrame nextFrame = null;
    
    GifDecoder decoder = null;
    
    // variable declaration
    int frameNo;
    int transIndex;
	boolean transparency;
	int lrx, lry, lrw, lrh;
	int dispose;
	int lastDispose;
	int lastBgColor;
    public GifFrame(GifDecoder dec, int off, int del) {
        decoder = dec;
        offset = off;
        delay = del;
    }
}
