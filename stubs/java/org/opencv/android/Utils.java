// Stand-in for OpenCV's Android Utils: copies pixels between an ARGB_8888 Bitmap and an RGBA CV_8UC4 Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Makes mat an RGBA CV_8UC4 of the bitmap's size and fills it with the bitmap's pixels.
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		if (bmp == null || mat == null)
			throw new IllegalArgumentException("bitmap and mat must not be null");
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		byte[] buf = new byte[w * h * 4];
		for (int i = 0, j = 0; i < px.length; i++) {
			int c = px[i];
			buf[j++] = (byte) (c >> 16);
			buf[j++] = (byte) (c >> 8);
			buf[j++] = (byte) c;
			buf[j++] = (byte) (c >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		if (buf.length > 0)
			mat.put(0, 0, buf);
	}

	/**
	 * Copies an RGBA CV_8UC4 mat into an ARGB_8888 bitmap of the same size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		if (bmp == null || mat == null)
			throw new IllegalArgumentException("bitmap and mat must not be null");
		int w = mat.cols(), h = mat.rows();
		if (mat.type() != CvType.CV_8UC4 || bmp.getConfig() != Bitmap.Config.ARGB_8888
				|| bmp.getWidth() != w || bmp.getHeight() != h)
			throw new IllegalArgumentException("need a CV_8UC4 mat and an ARGB_8888 bitmap of the same size");
		byte[] buf = new byte[w * h * 4];
		if (buf.length > 0)
			mat.get(0, 0, buf);
		int[] px = new int[w * h];
		for (int i = 0, j = 0; i < px.length; i++, j += 4) {
			px[i] = ((buf[j + 3] & 0xff) << 24) | ((buf[j] & 0xff) << 16) | ((buf[j + 1] & 0xff) << 8) | (buf[j + 2] & 0xff);
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}
}
