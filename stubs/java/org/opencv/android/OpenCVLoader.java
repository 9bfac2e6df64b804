// Stand-in for OpenCV's Android OpenCVLoader: loads the desktop natives of org.openpnp:opencv instead.
package org.opencv.android;

public class OpenCVLoader {
	private static boolean sLoaded = false;

	/**
	 * Returns true once the natives are loaded, false if loading fails. Safe to call repeatedly.
	 */
	public static synchronized boolean initDebug() {
		if (sLoaded)
			return true;
		try {
			nu.pattern.OpenCV.loadLocally();
			sLoaded = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return sLoaded;
	}
}
