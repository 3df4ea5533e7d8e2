package com.cydanix.lyricwiki.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Creates an ImageView that is scaled to fill the view and justified to the bottom of the layout parameters.
 * Downsizes if needed and doesn't tamper with the aspect ratio of the original image.
 */

public class BottomFittingImageView extends ImageView {

	public BottomFittingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BottomFittingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	public BottomFittingImageView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		// MATRIX scale type is required for setImageMatrix below to take effect; other scale types
		// make the view compute its own matrix.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame (int l, int t, int r, int b) {
		Drawable d = getDrawable();
		Matrix m = getImageMatrix();

		if (d != null && m != null) {
			float drawableWidth = d.getIntrinsicWidth();
			float drawableHeight = d.getIntrinsicHeight();
			float viewWidth = r - l;
			float viewHeight = b - t;
			float scale;

			// When sizes already match, dy below is 0, so the existing matrix is reused unchanged.
			if (drawableWidth == viewWidth && drawableHeight == viewHeight) {
				// No scaling needed...
			} else {
				float scaleX = viewWidth / drawableWidth;
				float scaleY = viewHeight / drawableHeight;
				// The larger ratio makes the image cover the whole view, and the aspect ratio is
				// kept. For example, a 100x200 drawable in a 300x300 view gets scale 3 (600 tall),
				// then dy = 300 - 600 = -300.
				scale = Math.max(scaleX, scaleY);

				// setScale replaces the previous matrix, so repeated setFrame calls do not pile up
				// translations.
				m.setScale(scale, scale);
				drawableHeight *= scale;
			}

			// A negative dy shifts the image up so that its bottom edge meets the view's bottom
			// edge.
			float dy = viewHeight - drawableHeight;

			m.postTranslate(0, dy);
			setImageMatrix(m);
		}

		return super.setFrame(l, t, r, b);
	}
}
