// Stand-in for OpenCV's Android CameraBridgeViewBase: a plain View whose "camera" is a thread feeding synthetic 640x480 frames.
// It opens the front camera first, the one the camera screen starts on; setCameraIndex changes it.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CameraBridgeViewBase extends View {

	public interface CvCameraViewFrame {
		Mat rgba();
		Mat gray();
	}

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);
		void onCameraViewStopped();
		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	public static final int CAMERA_ID_BACK = 99;
	public static final int CAMERA_ID_FRONT = 98;

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;
	private static final int FRAME_MS = 66;	// about 15 frames a second

	private CvCameraViewListener2 mListener;
	private int mCameraIndex = CAMERA_ID_FRONT;
	private Thread mThread;
	private Bitmap mShown;

	public CameraBridgeViewBase(Context context) {
		super(context);
	}

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	/**
	 * Both the front and the back camera open. Takes effect on the next enableView.
	 */
	public void setCameraIndex(int cameraIndex) {
		mCameraIndex = cameraIndex;
	}

	/**
	 * Reports the frame size to the listener and starts handing it frames. Does nothing while
	 * already enabled.
	 */
	public synchronized void enableView() {
		if (mThread != null)
			return;
		final CvCameraViewListener2 listener = mListener;
		final int tint = mCameraIndex == CAMERA_ID_FRONT ? 60 : 0;
		if (listener != null)
			listener.onCameraViewStarted(WIDTH, HEIGHT);
		mThread = new Thread("CameraStandIn") {
			@Override
			public void run() {
				final Mat rgba = new Mat(HEIGHT, WIDTH, CvType.CV_8UC4);
				final Mat gray = new Mat(HEIGHT, WIDTH, CvType.CV_8UC1);
				CvCameraViewFrame frame = new CvCameraViewFrame() {
					public Mat rgba() { return rgba; }
					public Mat gray() { return gray; }
				};
				try {
					for (int n = 0; !isInterrupted(); n++) {
						// A counter-dependent fill with a band moving across the frame.
						int v = (n * 8) & 0xff;
						rgba.setTo(new Scalar(v, (v + 85 + tint) & 0xff, (v + 170) & 0xff, 255));
						gray.setTo(new Scalar(v));
						int x = (n * 16) % (WIDTH - 64);
						Mat band = rgba.submat(0, HEIGHT, x, x + 64);
						band.setTo(new Scalar(255, 255, 255, 255));
						band.release();
						band = gray.submat(0, HEIGHT, x, x + 64);
						band.setTo(new Scalar(255));
						band.release();
						if (listener != null)
							show(listener.onCameraFrame(frame));
						Thread.sleep(FRAME_MS);
					}
				} catch (InterruptedException e) {
					// disableView stops the camera
				} finally {
					rgba.release();
					gray.release();
				}
			}
		};
		mThread.start();
	}

	/** Like the device's preview, the view shows the frame that the listener returns. */
	private void show(Mat shown) {
		if (shown == null || shown.empty() || shown.type() != CvType.CV_8UC4)
			return;
		Bitmap bitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(shown, bitmap);
		mShown = bitmap;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap shown = mShown;
		if (shown != null)
			canvas.drawBitmap(shown, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	/**
	 * Stops the frames, waits for the camera thread to end, then tells the listener.
	 */
	public void disableView() {
		Thread t;
		synchronized (this) {
			t = mThread;
			mThread = null;
		}
		if (t == null)
			return;
		t.interrupt();
		if (t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (mListener != null)
			mListener.onCameraViewStopped();
	}
}
