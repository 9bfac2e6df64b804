/*
 * Prints each template name listed in the camera screen's btnArea and saves a PNG of the whole
 * window under target/ in the working directory, for a person to inspect. It asserts nothing.
 */
package com.norromex.crazy;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norromex.show.sticker.StickerCameraActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run in its host: lays the sticker package, opens HomeView, taps 制作表情 and
 * shows the camera screen's templates and a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StickerPackage.lay();
		StickerCameraActivity camera = StickerPackage.openCamera();
		// Waits half a second of wall time and then runs the main looper's queued tasks, so the
		// list and the picture reflect work the camera screen began when it opened.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup items = (ViewGroup) camera.findViewById(R.id.btnArea);
		for (int i = 0; i < items.getChildCount(); i++) {
			System.out.println("template: " + ((TextView) items.getChildAt(i).findViewById(R.id.textView)).getText());
		}
		Bitmap bitmap = StickerPackage.picture(camera.getWindow().getDecorView());
		String path = System.getProperty("user.dir") + "/target/camera-screen.png";
		OutputStream os = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("camera screen: " + path);
		camera.finish();
	}
}
