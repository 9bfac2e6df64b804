/*
 * Drives every GifView animation from one shared background thread. Views register weak
 * references, and DrawThread wakes about every 50 ms, copies the list and drops collected views.
 * For each attached view with GIF data it rebuilds the decoder after new data, advances a frame
 * once its delay has passed and posts the view to _queue. The Handler made in play() then sets the
 * current bitmap on play()'s thread. Until play() is called frames still advance but none are
 * shown, and pause() stops the loop and drops pending frame messages.
 */
package com.norromex.libgif;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GifViewManager {
	private static GifViewManager instance = null;
    private boolean _paused = false;
    private DrawThread _thread = null;
    private Handler _queue = null;
    // Synchronized: views register on the UI thread while DrawThread copies and prunes the list.
    private List<WeakReference<GifView>> _list = Collections.synchronizedList(new ArrayList<WeakReference<GifView>>());

    /**
     * The context is ignored after the first call, and the constructor does not use it; creating
     * the instance starts the draw thread.
     */
    public static GifViewManager sharedManager( Activity context) {
        if (instance == null) {
            instance = new  GifViewManager(context);
        }
        return instance;
    }
	
	protected GifViewManager(Context context) {
        this._thread = new DrawThread();
        this._thread.start();
    }
	
	private class DrawThread extends Thread {
        @Override
        public void run() {            
            while (true)
            {
                if (_paused) {
                    SystemClock.sleep(200);
                    continue;
                }
                
                // Iterates a snapshot so that views registering, and the removal below, do not
                // disturb this loop.
                List<WeakReference<GifView>> iterList = new ArrayList<WeakReference<GifView>>(_list);
                
                Iterator<WeakReference<GifView>> iter = iterList.iterator();
                while (iter.hasNext()) {
                    WeakReference<GifView> item = iter.next();
                    GifView v = item.get();
                    if (v == null){                        
                        // GifView was GC
                        _list.remove(item);
                        Log.i(
                                "GifViewManager",
                                String.format("0x%08X", item.hashCode()) + ":GifView deleted by GC");
                        continue;
                    }
                    
                    long curTime = new Date().getTime();
                    if (v._data != null && v.getWindowToken() != null) {
                    	v._lock.lock();
                        // New data was set: drop the old decoder and zero the frame time so the
                        // first frame is shown at once.
                        if (!v._decoded) {
                            v._gifDecoder = null;
                            v._lastFrameTime = 0;
                            v._decoded = true;
                        }
                        
                        if (v._gifDecoder == null) {
                            v._gifDecoder = new GifDecoder();
                            v._gifDecoder.setGifImage(v._data); 
                        }
                        v._lock.unlock();

                        if (v._gifDecoder.getCurrentFrame() != null) {
                            // A frame's delay is read as milliseconds and floored at 100, so a
                            // delay of 20 or 0 still waits 100 ms; a fresh decoder with no current
                            // frame advances immediately.
                            long curSp = Math.max(v._gifDecoder.getCurrentFrame().delay, 100);
                            if (curTime - v._lastFrameTime < curSp)
                                continue;
                        }
                        
                        v._gifDecoder.next(); 
                        v._lastFrameTime = curTime;
                        
                        // read once: pause() may clear the queue meanwhile
                        Handler queue = _queue;
                        if (queue != null) {
                            
                            Message msg = queue.obtainMessage();
                            // Message code 0 is the only one the play() handler acts on and the
                            // one pause() removes.
                            msg.what = 0;
                            msg.obj = item;                            
                            queue.sendMessage(msg);
                            
                        }
                    }
                    
                    
                }
                
                SystemClock.sleep(50);
            }
        }
    }
	
	 public void register(GifView view) {
		 WeakReference<GifView> w = new WeakReference<GifView>(view);
	     Log.d("GifViewManager", String.format("0x%08X", w.hashCode()) + ":New GifView");
	     _list.add(w);

	 }
	 
	 public void play() {
	        _paused = false;
	        // A Handler made this way binds to the calling thread's Looper, so play() must run on
	        // a Looper thread, normally the UI thread, where setImageBitmap is then called.
	        _queue = new Handler(new Handler.Callback() {
	            
	            @Override
	            public boolean handleMessage(Message msg) {
	                if (msg.what == 0) {
	                    WeakReference<GifView> item = (WeakReference<GifView>) msg.obj;
	                    GifView v = item.get();
	                    if (v != null) {
	                       
	                        // Shows the decoder's bitmap at delivery time, which may be a later
	                        // frame than the one that triggered this message. Read under the lock,
	                        // inside which DrawThread nulls and rebuilds the decoder for new data.
	                        v._lock.lock();
	                        GifDecoder decoder = v._gifDecoder;
	                        v._lock.unlock();
	                        v.setImageBitmap(decoder.getCurrentBitmap());
	                        
	                    }
	                }
	                return false;
	            }
	        });
	        
	    }
	 
	 public void pause() {
	        _paused = true;
	        // Queued frames are discarded and the queue dropped, so the draw thread stops posting
	        // until play() makes a new one.
	        _queue.removeMessages(0);
	        _queue = null;
	    }
}
