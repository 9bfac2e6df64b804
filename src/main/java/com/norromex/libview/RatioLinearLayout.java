/*
 * LinearLayout that forces its size to the ratio mAwidth:mAheight. When mCalcHeight is 1 the width
 * comes from the parent and the height is derived; any other value derives the width from the
 * height. Both are then passed on as exact sizes, truncated by integer division: ratio 16:9 and
 * width 500 give height 9*500/16 = 281. A zero in the dividing ratio value throws
 * ArithmeticException.
 */
package com.norromex.libview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norromex.crazy.R;

public class RatioLinearLayout extends LinearLayout {

	private ViewGroup.LayoutParams mLayoutParams = null;

	private int mAwidth = 100;
	private int mAheight = 100;
	private int mCalcHeight = 1;

	public RatioLinearLayout(Context context, int width, int height,
			boolean hFirst) {
		super(context);
		// hFirst true means the height is derived from the width.
		mCalcHeight = hFirst == true ? 1 : 0;
		mAwidth = width;
		mAheight = height;
	}


	public RatioLinearLayout(Context c, AttributeSet attr) {
		super(c, attr);

		TypedArray a = c.obtainStyledAttributes(attr, R.styleable.RatioLinearLayout);
		mAwidth = a.getInt(R.styleable.RatioLinearLayout_ratio_width, 100);
		mAheight = a.getInt(R.styleable.RatioLinearLayout_ratio_height, 100);
		mCalcHeight = a.getInt(R.styleable.RatioLinearLayout_calc_height, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mLayoutParams == null) {
			mLayoutParams = this.getLayoutParams();
		}

		int width = 0;
		int height = 0;

		if (mCalcHeight == 1) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = mAheight * (width) / (mAwidth);
		} else {
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = mAwidth * (height) / (mAheight);
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
