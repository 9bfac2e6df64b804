/*
 * Checks GIF writing and reading end to end. Frames the camera encodes through gifInit,
 * gifAddFrame and gifClose are read back by GifDecoder and animated by GifView, and a GIF built
 * byte by byte exercises transparency, interlacing, local colours and disposal. GifDecoder starts
 * before the first frame; each next() call advances to the next frame and composes the bitmap,
 * wrapping after the last frame.
 */
package com.norromex.libgif;

import static com.norromex.crazy.StickerPackage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.norromex.crazy.HelpActivity;
import com.norromex.crazy.StickerPackage;
import com.norromex.crazy.Util;
import com.norromex.show.sticker.StickerCameraActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
	static final int[] RGB = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };

	@After
	public void close() {
		StickerPackage.closeCameras();
	}

	/** Three 30x20 frames, red, green and blue, written by the camera screen. */
	static byte[] recorded() throws Exception {
		StickerPackage.lay();
		StickerCameraActivity camera = StickerPackage.openCamera();
		String path = Util.mAppPath + "test.gif";
		camera.gifInit(path);
		for (int color : RGB) {
			// Builds a Mat of 20 rows and 30 columns with four channels. For red, 0xFFFF0000, the
			// scalar is (255, 0, 0, 255).
			Mat frame = new Mat(20, 30, CvType.CV_8UC4, new Scalar((color >> 16) & 255, (color >> 8) & 255, color & 255, 255));
			camera.gifAddFrame(frame);
		}
		camera.gifClose();
		return com.norromex.show.utility.FileHelper.readBytes(path);
	}

	@Test
	public void framesWrittenByTheCameraDecodeBack() throws Exception {
		byte[] data = recorded();
		assertEquals(30, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
		GifDecoder decoder = new GifDecoder();
		decoder.setGifImage(data);
		// Four steps over three frames: the fourth step must wrap back to the first frame, which
		// is what RGB[i % 3] expects.
		for (int i = 0; i < 4; i++) {
			decoder.next();
			Bitmap bitmap = decoder.getCurrentBitmap();
			assertEquals(30, bitmap.getWidth());
			assertEquals(20, bitmap.getHeight());
			assertEquals(100, decoder.getCurrentFrame().delay);
			int pixel = bitmap.getPixel(29, 19), expected = RGB[i % 3];
			for (int shift = 0; shift < 32; shift += 8) {
				// Each ARGB byte may differ from the source colour by less than 40.
				assertTrue(Math.abs(((pixel >> shift) & 255) - ((expected >> shift) & 255)) < 40);
			}
		}
		int frames = 0;
		// Frames form a list linked by nextFrame. After four steps the current frame is the first
		// again, so counting from it gives 3.
		for (GifFrame frame = decoder.getCurrentFrame(); frame != null; frame = frame.nextFrame) frames++;
		assertEquals(3, frames);
	}

	/** LZW data of 3-bit codes, a clear code before each pixel so that the code size stays. */
	static void image(ByteArrayOutputStream out, int[] pixels) {
		// Bits are packed least significant first, as GIF requires. For pixel 2, the 6-bit group
		// is 4 | 2 << 3 = 20: the clear code 4 in the low 3 bits, then 2. The final end code 5
		// takes 3 bits.
		long bits = 0;
		int count = 0;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i <= pixels.length; i++) {
			int code = i < pixels.length ? 4 | (pixels[i] << 3) : 5;
			bits |= (long) code << count;
			count += i < pixels.length ? 6 : 3;
			while (count >= 8) {
				data.write((int) bits & 255);
				bits >>>= 8;
				count -= 8;
			}
		}
		// Flushes the last partial byte. The image is then written as the minimum code size 2, one
		// data sub-block and a zero-length terminator.
		if (count > 0) data.write((int) bits);
		out.write(2);
		out.write(data.size());
		out.write(data.toByteArray(), 0, data.size());
		out.write(0);
	}

	static void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) out.write(b);
	}

	@Test
	public void handMadeGifDecodesFrameByFrame() {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// The header gives a 4x4 screen, and 0x81 declares a four-entry global table. The entries
		// follow as black, white, red and green, so index 2 is red and index 3 is green.
		write(gif, 'G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, 0x81, 0, 0);
		write(gif, 0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 255, 0);
		// red over the whole screen, kept
		write(gif, 0x21, 0xF9, 4, 0x04, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0);
		image(gif, new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 });
		// 2x4 at (1,0), local colours, index 0 transparent, interlaced, restored to background
		write(gif, 0x21, 0xF9, 4, 0x09, 20, 0, 0, 0, 0x2C, 1, 0, 0, 0, 2, 0, 4, 0, 0xC1);
		write(gif, 0, 0, 0, 0, 0, 255, 255, 255, 0, 255, 255, 255);
		// Interlaced rows are stored in the order 0, 2, 1, 3, so the pairs land on rows 0, 2, 1
		// and 3 at x 1 and 2. Local index 1 is blue, 2 is yellow and 0 is transparent, which
		// leaves red showing beneath and gives the rows expected below.
		image(gif, new int[] { 1, 0, 1, 1, 0, 1, 2, 2 });
		// one green pixel at (0,0)
		write(gif, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0);
		image(gif, new int[] { 3 });
		write(gif, 0x3B);

		GifDecoder decoder = new GifDecoder();
		assertTrue(GifDecoder.isGifImage(gif.toByteArray()));
		decoder.setGifImage(gif.toByteArray());
		assertNull(decoder.getCurrentFrame());
		decoder.next();
		// The delay field counts hundredths of a second, so 10 becomes 100 ms.
		assertEquals(100, decoder.getCurrentFrame().delay);
		assertEquals(0xFFFF0000, decoder.getCurrentBitmap().getPixel(3, 3));
		decoder.next();
		assertEquals(200, decoder.getCurrentFrame().delay);
		Bitmap b = decoder.getCurrentBitmap();
		int red = 0xFFFF0000, blue = 0xFF0000FF, yellow = 0xFFFFFF00;
		int[][] rows = { { red, blue, red, red }, { red, red, blue, red }, { red, blue, blue, red }, { red, yellow, yellow, red } };
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				assertEquals("(" + x + "," + y + ")", rows[y][x], b.getPixel(x, y));
			}
		}
		decoder.next();
		b = decoder.getCurrentBitmap();
		assertEquals(0xFF00FF00, b.getPixel(0, 0));
		// Disposing the second frame to background clears its 2x4 area to transparent. So (1,3)
		// and (2,0) have alpha 0, while (3,2), outside that area, stays red.
		assertEquals(red, b.getPixel(3, 2));
		assertEquals(0, b.getPixel(1, 3) >>> 24);
		assertEquals(0, b.getPixel(2, 0) >>> 24);
		assertFalse(GifDecoder.isGifImage(new byte[] { 'G', 'I', 'F' }));
	}

	@Test
	public void gifViewAnimatesGifsAndShowsOtherImagesStill() throws Exception {
		byte[] data = recorded();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		final GifView view = new GifView(activity);
		activity.setContentView(view);
		view.setGifData(data);
		GifViewManager.sharedManager(activity).play();
		final Set<Integer> shown = new HashSet<Integer>();
		// Samples pixel (0,0) of whatever bitmap the view shows until all three frame colours have
		// been seen, which shows the view cycles through the frames.
		assertTrue(waitFor(() -> {
			Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
			if (bitmap != null) shown.add(bitmap.getPixel(0, 0));
			return shown.size() == 3;
		}));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(new int[] { 0xFF123456, 0xFF123456 }, 2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		view.setGifData(png.toByteArray());
		// Data that is not a GIF leaves _data null and is shown as a still bitmap.
		assertNull(view._data);
		assertEquals(0xFF123456, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 0));
		view.setGifData(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1 });
		Thread.sleep(200);
		view.setGifFile(Util.mAppPath + "missing.gif");
		// After a truncated GIF and then a missing file, _data is null and the drawable holds no
		// bitmap.
		assertNull(view._data);
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
		GifViewManager.sharedManager(activity).pause();
	}
}
