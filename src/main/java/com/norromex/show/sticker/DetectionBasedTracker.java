/*
 * Wraps a native sticker tracker held in libsticker.so inside the app's files directory and loaded
 * with System.load. The constructor refuses to run without that file and marks the local sticker
 * data broken; otherwise it loads the library and keeps the handle returned by nativeCreateObject.
 * Every instance method forwards to native code with that handle, and does nothing or returns 0
 * once the handle is 0, which release sets after destroying the object. setStickerTemplate turns a
 * StickerTemplateInfo into native steps and frames, using the Mats filled by the manager's
 * loadMatForTemplateInfo.
 */
package com.norromex.show.sticker;

import android.graphics.Bitmap;
import android.util.Log;

import com.norromex.crazy.UIApplication;
import com.norromex.show.dal.StickerTemplateInfo;
import com.norromex.show.dal.StickerTemplateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class DetectionBasedTracker
{
	public static String LibPath = UIApplication.getApp().getFilesDir().getAbsolutePath() + "/libsticker.so";
	/**
	 * Static, so after one successful load it stays true for every later instance.
	 */
	static boolean _soLoaded = false;

	public static boolean checkLib() {
		return (new File(LibPath)).isFile();
	}
	
	public DetectionBasedTracker(String cascadeFaceName, String cascadeEyeName, String cascadeMouthName, int gifWidth, String gifPath, String thumbPath) throws Exception {
		if (!checkLib()) {
			// Clears the loaded templates and removes stickers.json, so the sticker data counts as
			// not downloaded.
			StickerTemplateManager.sharedManager().setBroken();
			throw new FileNotFoundException("Library not exist");
		}
		
		{
			try {
				System.load(LibPath);
				_soLoaded = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// A load failure is only printed above; this check turns it into an exception so that
			// no native method runs without the library.
			if (!_soLoaded) {
				throw new Exception("loadLibrary failed");
			}
		}
        
        mNativeObj = nativeCreateObject(cascadeFaceName, cascadeEyeName, cascadeMouthName, gifWidth, gifPath, thumbPath);
    }

    public void start() {
    	if (mNativeObj != 0) {
    		nativeStart(mNativeObj);
    	}
    }

    public void stop() {
    	if (mNativeObj != 0) {
    		nativeStop(mNativeObj);
    	}
    }
	
	public void closeFile() {
		if(mNativeObj != 0) {
			nativeCloseFile(mNativeObj);
		}
	}
	
    public void setMinFaceSize(int size) {
		if(mNativeObj != 0) {
			nativeSetFaceSize(mNativeObj, size);
		}
    }
    
    public void setOrientation(int orien) {
		if(mNativeObj != 0) {
			nativeSetOrientation(mNativeObj, orien);
		}
    }
	
	/**
	 * Clears any previous template first. Each inner list becomes one step whose target and offset
	 * come from its first entry only, followed by that step's frames; frames with a null img are
	 * left out, and empty lists add no step.
	 */
	public void setStickerTemplate(StickerTemplateInfo info) {
		if (mNativeObj != 0) {
    		nativeTemplateClear(mNativeObj);
    		
	        for (List<StickerTemplateInfo.FrameInfo> frames : info.frames) {
	        	if (frames.size() > 0) {
					StickerTemplateInfo.FrameInfo first = frames.get(0);
	        		nativeTemplateAddStep(mNativeObj, first.target, first.fromCenter.x, first.fromCenter.y);
		        	for (StickerTemplateInfo.FrameInfo frame : frames) {
		        		if (frame.img != null) {
							nativeTemplateAddFrame(mNativeObj, frame.img.nativeObj);
		        		}
		        	}
	        	}
	        }
		}
	}
	
    /**
     * Passes the native addresses of the four Mats to the tracker and returns its result, or 0
     * when the object was released or never created.
     */
    public int detect(Mat imageGray, Mat imageRgba, Mat imageOutput, MatOfRect faces, int delayMs) {
    	return  mNativeObj != 0 ?
				  nativeDetect(mNativeObj, imageGray.getNativeObjAddr(), imageRgba.getNativeObjAddr(), imageOutput.getNativeObjAddr(), faces.getNativeObjAddr(), delayMs)
			: 0;
    }

    /**
     * Zeroing the handle makes later calls do nothing and makes a second release harmless.
     */
    public void release() {
    	if (mNativeObj != 0) {
    		nativeDestroyObject(mNativeObj);
    	}
        mNativeObj = 0;
    }

    private long mNativeObj = 0;

    private static native long nativeCreateObject(String cascadeFaceName, String cascadeEyeName, String cascadeMouthName, int gifWidth, String gifPath, String thumbPath);
	private static native void nativeCloseFile(long thiz);
    private static native void nativeDestroyObject(long thiz);
    private static native void nativeStart(long thiz);
    private static native void nativeStop(long thiz);
    private static native void nativeSetFaceSize(long thiz, int size);
    private static native void nativeSetOrientation(long thiz, int orien);
    private static native int nativeDetect(long thiz, long imageGray, long imageRgba, long imageOutput, long extObj, long delayMs);

    private static native void nativeTemplateClear(long thiz);
    private static native void nativeTemplateAddStep(long thiz, String target, int x, int y);
    private static native void nativeTemplateAddFrame(long thiz, long frame);
    
	/**
	 * Wraps the Mat at the given native address without copying it, converts it into an ARGB_8888
	 * bitmap of the same size and writes that as a JPEG at quality 80. A failed write is ignored,
	 * and a failed conversion is only logged.
	 */
	public static void helperSaveJpeg(String fileName, long mat_addr) {
		Mat mat = new Mat(mat_addr);
		Bitmap bitmap = Bitmap.createBitmap((int)mat.size().width, (int)mat.size().height, Bitmap.Config.ARGB_8888);
		
        try {
            Utils.matToBitmap(mat, bitmap);
            try {
                FileOutputStream of = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, of);
                of.flush();
                of.close();
            }
            catch(IOException e) {
            }
        }
        catch (Exception e) {
            Log.e("sticker", "Utils.matToBitmap() throws an exception: " + e.getMessage());
        }
    }
}
