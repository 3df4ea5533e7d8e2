/*
 * Extends a network image view so that XML attributes can set its placeholder and error images and
 * can force a square size. Both constructors that take an AttributeSet read these attributes. The
 * context-only constructor leaves the square flag false, so onMeasure then defers to the parent.
 */
package com.cydanix.lyricwiki.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.cydanix.lyricwiki.R;

public class NImageView extends NetworkImageView {

	private boolean mSquareShape;

	public NImageView(Context context) {
		super(context);
	}

	public NImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(attrs);
	}

	public NImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the view is square, the first dimension with a bounded mode decides both sides. For
		// example, a width spec of EXACTLY 300 yields 300x300 whatever the height spec says.
		// Normal measuring runs only if both specs are UNSPECIFIED.
		if (mSquareShape) {
			if (measureSpecModeIsAtMostOrExactly(widthMeasureSpec)) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				setMeasuredDimension(width, width);
			} else if (measureSpecModeIsAtMostOrExactly(heightMeasureSpec)){
				int height = MeasureSpec.getSize(heightMeasureSpec);
				setMeasuredDimension(height, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * True for AT_MOST or EXACTLY, the two modes whose spec carries a usable size.
	 */
	private boolean measureSpecModeIsAtMostOrExactly(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		return mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY;
	}

	private void parseAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().getTheme()
				.obtainStyledAttributes(attrs, R.styleable.NImageView, 0, 0);
		if (typedArray != null){
			int defaultImageId = typedArray.getResourceId(R.styleable.NImageView_default_image, 0);
			int errorImageId = typedArray.getResourceId(R.styleable.NImageView_error_image, 0);
			mSquareShape = typedArray.getBoolean(R.styleable.NImageView_square_shape, false);

			// All values are read into locals before recycle(), because the array must not be used
			// after it is returned. A missing image attribute yields 0 for its id.
			typedArray.recycle();

			setDefaultImageResId(defaultImageId);
			setErrorImageResId(errorImageId);
		}

	}

}
