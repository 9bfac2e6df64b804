/*
 * ImageView that shows either an animated GIF or a still image from raw bytes. setGifFile opens a
 * file and setGifStream reads it, and both end in setGifData, which stores GIF bytes for animation
 * and decodes any other bytes straight into a bitmap. The animation runs elsewhere: every instance
 * registers with GifViewManager on construction, and its draw thread reads _data and _decoded
 * under _lock, builds the decoder and pushes frames back to the view. The constructors require the
 * context to be an Activity, since init casts it.
 */
package com.norromex.libgif;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norromex.crazy.R;
import com.norromex.show.utility.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GifView extends ImageView {
	Lock _lock = new ReentrantLock();

	/**
	 * False after new data is set; the draw thread then drops the old decoder and sets this back
	 * to true.
	 */
	boolean _decoded = false;
	byte[] _data = null;
	GifDecoder _gifDecoder = null;
	long _lastFrameTime = 0;
	private boolean pause = false;
    Drawable mBg = null;
    int mRotate ;
    
    public GifView(Context context) {
        super(context);
        init(context);
        
    }
    
    public GifView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        // The rotation defaults to 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView);
        mBg = typedArray.getDrawable(R.styleable.GifView_gif_background);
        mRotate = typedArray.getInt(R.styleable.GifView_gif_rotation, 0);     
        typedArray.recycle();
        init(context);
        
    }
    private void init(Context context){
    	GifViewManager.sharedManager((Activity)context).register(GifView.this);
    }
    
    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    

    public void setGifFile(String filePath) {

        InputStream iStream = null;
        try {
            // A missing file leaves the stream null, and it is handed on as is.
            iStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
        }

        setGifStream(iStream);
    }

    public void setGifStream(InputStream is)
    {
        // Read or close failures are printed, and whatever content holds at that point (possibly
        // null) is passed on. The stream is closed whether or not the read worked.
        byte[] content = null;
        try {
        try {
        content = FileHelper.readBytes(is);
        } finally {
        is.close();
        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        setGifData(content);
        
    }
    
    public void setGifData(byte[] data) {
        
        if (data == null){
            _setGifImage(null);
            this.setImageBitmap(null);
            
        }
        
        // Any exception from detection or bitmap decoding ends the call quietly, leaving the view
        // as it was set so far.
        try{
        	boolean isGif = GifDecoder.isGifImage(data);
            if (isGif) {
                _setGifImage(data);
            } else {
                _setGifImage(null);
                this.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        }catch(Exception e){
        	return;
        }
    }
    
    private void _setGifImage(byte[] data) {
    	_lock.lock();
        _data = data;
        _decoded = false;
        _lock.unlock();
        // Clears the old picture so nothing stale shows until the draw thread delivers the first
        // frame of the new data.
        this.setImageBitmap(null);
    }
    public void playAnimation(){
    	if (pause == true) {
    		pause = false;
    	}
    }
    public void pauseAnimation(){
    	if (pause == false) {
    		pause = true;  		
    	}
    }
}
