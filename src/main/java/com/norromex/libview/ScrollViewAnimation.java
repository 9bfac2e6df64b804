package com.norromex.libview;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;

/**
 * Scrolls a HorizontalScrollView from one x to another over the animation's duration.
 */
public class ScrollViewAnimation extends Animation {
	private HorizontalScrollView mScrollView;
	private int mFromX;
	private int mToX;

	public ScrollViewAnimation(HorizontalScrollView scrollView, int fromX, int toX) {
		mScrollView = scrollView;
		mFromX = fromX;
		mToX = toX;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		mScrollView.scrollTo(mFromX + (int) ((mToX - mFromX) * interpolatedTime), mScrollView.getScrollY());
	}
}
