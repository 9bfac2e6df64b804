/*
 * Horizontal scroll view that shows every adapter item as a child of an inflated LinearLayout,
 * with a highlight image that slides under the focused item. setAdapter must be called first: it
 * inflates the layout, finds the item area and highlight, and builds the children, which are
 * rebuilt in full on every data change. setFocusIndex scrolls so the focused item and a neighbor
 * are visible and animates the highlight from the previous item to it. An index with no child yet
 * is kept and applied 100 ms after the next rebuild. Scroll positions are reported to delegate.
 */
package com.norromex.libview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.norromex.crazy.R;

public class CustomHorizontalListView extends HorizontalScrollView {

	private Bitmap mFocusBitmap;
	private int mFocusIndex = -1;
	private int mAdj = 0;
	private Bitmap mBarBtnBgLeft;
	private Bitmap mBarBtnBgRight;
	private boolean mPendingFocusAnimation = false;

	private HorizontalScrollView mPageBtnAreaSV;
	private LinearLayout mPageBtnArea;
	private ImageView mPageBtnAreaHigh;
	private ListAdapter mAdapter;
	public Context context;

	public interface OnScrollListener {
		public void onScroll(int l);
	};

	public OnScrollListener delegate = null;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (delegate != null) {
			delegate.onScroll(l);
		}
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			doInitList();
		}

		@Override
		public void onInvalidated() {
			doInitList();
		}
	};

	public CustomHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private void doInitList() {
		mPageBtnArea.removeAllViews();
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Passing null as convertView asks the adapter for a fresh view each time, since all
			// children were just removed.
			View view = mAdapter.getView(i, null, mPageBtnArea);
			mPageBtnArea.addView(view);
		}
		if (mPendingFocusAnimation) {
			// The delay gives the new children time to be laid out, so their left positions are
			// real when focus is applied.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					CustomHorizontalListView.this.setFocusIndex( mFocusIndex );
					
					mPendingFocusAnimation = false;
				}
			}, 100);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Computed once, from the first laid-out child: half the width difference plus 1, which
		// centers the highlight. The widths are already in pixels. For example, highlight 120 and
		// item 100 give (120-100)/2+1 = 11.
		View v = mPageBtnArea.getChildAt(0);
		if ( mAdj == 0 && v != null ){
			  int b_w = mPageBtnAreaHigh.getWidth();
			  int c_w = v.getWidth();
		      mAdj = (b_w-c_w)/2+1;
		}
		if (delegate != null) {
			delegate.onScroll(mPageBtnAreaSV.getScrollX());
		}
	}

	public void setAdapter(ListAdapter adapter) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated on the first call only: a scroll view holds one direct child.
		if (getChildCount() == 0)
			inflater.inflate(R.layout.view_camera_horizontal_listview,
					this);
		mFocusBitmap = BitmapFactory.decodeResource(this.getContext()
				.getResources(), R.drawable.sticker_shooter_frame);
		mBarBtnBgLeft = mFocusBitmap;
		mBarBtnBgRight = mFocusBitmap;

		mPageBtnAreaHigh = (ImageView) this.findViewById(R.id.btnHighlight);
		mPageBtnAreaHigh.bringToFront();
		mPageBtnAreaSV = this;

		mPageBtnAreaSV.setAlwaysDrawnWithCacheEnabled(true);
		mPageBtnAreaSV
				.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE
						| ViewGroup.PERSISTENT_SCROLLING_CACHE);
		mPageBtnAreaSV.setDrawingCacheEnabled(true);
		mPageBtnAreaSV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		mPageBtnArea = (LinearLayout) this.findViewById(R.id.btnArea);

		mPageBtnAreaHigh.setImageBitmap(mFocusBitmap);

		// Detaching from the previous adapter keeps its changes from rebuilding this list.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);

		doInitList();
	}

	public int getContentWidth() {
		return mPageBtnAreaSV.getChildAt(0).getWidth();
	}

	public void setFocusIndex(int focusIndex) {

		if (mFocusBitmap == null || mFocusBitmap.isRecycled()) {
			return;
		}
		// The first focus starts from item 0 and recurses, so the highlight slides from the first
		// item; -1 leaves focus unset.
		if (mFocusIndex == -1) {
			if (focusIndex != -1) {
				mFocusIndex = 0;
				this.setFocusIndex(focusIndex);
			}
			return;
		}

		clearAnimation();

		View newView = mPageBtnArea.getChildAt( focusIndex );

		
		if (newView == null) {
			mPendingFocusAnimation = true;
			mFocusIndex =  focusIndex ;
			return;
		}

		Rect rect;
		// the new X of sv
		int new_x = -1;

		rect = new Rect();
		rect.set( newView.getLeft(), newView.getTop(),
				newView.getRight(),  newView.getBottom() );
		int offset =  mPageBtnAreaSV.getScrollX();
		

		// Near the left edge, within one item width of the scroll position: scroll so one item
		// before it shows, or to its own left if it is the first. For example, width 100, scroll
		// 300 and left 350 give 250.
		if (rect.left < rect.width() + offset) {
			if (rect.left >= rect.width()) {
				new_x = newView.getLeft() - rect.width() ;
			} else {
				new_x = newView.getLeft();
			}
		} else if (rect.left > (mPageBtnAreaSV.getWidth() + offset
				- rect.width() * 2)) {
			// Near the right edge: scroll to the content end when the item is among the last two,
			// otherwise so that one item after it shows. For example, view 480, scroll 0, width
			// 100, left 300 and content 1000 give -480+300+200 = 20.
			int contentWidth = this.getContentWidth();
			if (rect.left >= (contentWidth - rect.width() * 2 - 1)) {
				new_x = (contentWidth - mPageBtnAreaSV.getWidth());
			} else {
				new_x = -mPageBtnAreaSV.getWidth() + newView.getLeft() + rect.width()* 2;
			}
		}

		// new_x stays -1 when the item is already well inside the view, and is negative when the
		// content is narrower than the view; both cases skip scrolling.
		if (new_x >= 0) {
			ScrollViewAnimation animation = new ScrollViewAnimation(
					mPageBtnAreaSV,  mPageBtnAreaSV.getScrollX(), new_x);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(400);
			mPageBtnAreaSV.startAnimation(animation);
		}

		// A stored index may have no child (adapter shrunk, or a pending request): start at 0 then.
		int fromXValue = -mAdj;
		if ( mFocusIndex != -1 && mPageBtnArea.getChildAt( mFocusIndex) != null) {
			fromXValue = mPageBtnArea.getChildAt( mFocusIndex).getLeft() - mAdj;
		}
		// Both offsets subtract mAdj so the wider highlight is centered on the item.
		int toXValue = mPageBtnArea.getChildAt( focusIndex).getLeft() - mAdj;

		TranslateAnimation anima = new TranslateAnimation(
				Animation.ABSOLUTE, fromXValue, Animation.ABSOLUTE,
				toXValue, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		anima.setDuration(500);
		// Fill-after keeps the highlight at the new item once the animation ends.
		anima.setFillAfter(true);
		mPageBtnAreaHigh.startAnimation(anima);
		anima.setAnimationListener(new TranslateAnimation.AnimationListener() {
			

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		mPageBtnAreaSV.invalidate();
		// Stored last because fromXValue above needs the previous index.
		mFocusIndex =  focusIndex ;
	}

	public int getFocusIndex() {
		return mFocusIndex;
	}

}
