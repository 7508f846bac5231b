/*
 * Sizes an ImageView so its drawable keeps its proportions along whichever dimensions the
 * ratioFlags attribute selects. The constructor reads the styled attributes once into final
 * fields, and onMeasure uses them on every pass. It first takes the space the parent offers minus
 * padding, can shrink that to a fraction of an ancestor view found by id, and then derives an
 * exact size from the drawable's intrinsic dimensions. With no drawable, no flag set, or an
 * unknown intrinsic size, measurement falls through to ImageView unchanged.
 */
package com.melvalin.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Class used for calculating the size of a non-explicitly sized image view based on its aspect
 * ratio. The proportions of the image displayed within the view will be preserved if both 
 * dimensions are not explicitly specified. It is possible to specify a view's size relative to a 
 * "reference" view on which it is anchored.
 *
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit flags of the ratioFlags attribute; a value of 3 sets both, so both dimensions follow the
	 * drawable's proportions.
	 */
	private final static int WIDTH_RATIO  = 1;
	private final static int HEIGHT_RATIO = 1 << 1;
	/**
	 * Marks that no ratioReference attribute was given; it is the default passed to getResourceId,
	 * and onMeasure skips the anchor lookup when it is present.
	 */
	private final static int DEFAULT_RATIO_REF_ID = -1;
	
	private final boolean matchWidthRatio;
	private final boolean matchHeightRatio;
	private final int ratioAnchorId;
	/**
	 * Fractions of the anchor view's width and height that bound this view; both default to 1, and
	 * the anchor is consulted only when at least one differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Layout-inflation constructor; passes 0 so no default style attribute applies.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// ratioFlags is read with default 0, so without the attribute neither flag is set and
		// onMeasure behaves like a plain ImageView.
		matchWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & WIDTH_RATIO) == WIDTH_RATIO;
		matchHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & HEIGHT_RATIO) == HEIGHT_RATIO;
		ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioReference, DEFAULT_RATIO_REF_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1);
		// Recycling must come after the last read, since the TypedArray cannot be used afterwards.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// Space left for the drawable itself; it can be negative when padding exceeds the spec
		// size, and the scale below passes through Math.abs, so a negative value still yields a
		// non-negative scale.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Select the maximum size that will allow the calculated resized bitmap
		// to fit within the dimensions of the enclosing view.
		if (ratioAnchorId != DEFAULT_RATIO_REF_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up from the direct parent to the first ancestor whose id equals ratioAnchorId;
			// if the chain reaches a non-View parent first, reference ends up null and the limits
			// stay as they are.
			View reference = this.getParent() instanceof View ? (View)this.getParent() : null;
			while (reference != null && reference.getId() != ratioAnchorId) {
				reference = reference.getParent() instanceof View ? (View)reference.getParent() : null;
			}
			
			if (reference != null) {
				ViewGroup.LayoutParams refParams = reference.getLayoutParams();
				if (refParams != null) {
					// A positive layout width is a fixed size and wins; otherwise (MATCH_PARENT or
					// WRAP_CONTENT, which are negative) the anchor's last measured width is used.
					// Example: anchor measured at 400, widthRatio 0.5 and padding 20 give refWidth
					// 180, so a spec width of 300 turns maxWidth 280 into 180.
					double refWidth = refParams.width > 0 ? refParams.width : reference.getMeasuredWidth();
					refWidth *= widthRatio;
					refWidth -= paddingWidth;

					double refHeight = refParams.height > 0 ? refParams.height : reference.getMeasuredHeight();
					refHeight *= heightRatio;
					refHeight -= paddingHeight;

					// The anchor can only shrink a limit, never enlarge it, and a non-positive
					// result, such as from an anchor not yet measured, is ignored.
					if (refWidth > 0 && maxWidth > refWidth) {
						maxWidth = refWidth;
					}
					if (refHeight > 0 && maxHeight > refHeight) {
						maxHeight = refHeight;
					}
				}
			}
		}
		
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (matchWidthRatio && matchHeightRatio) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				
				if (width > 0 && height > 0) {
					// Uniform scale that fits both limits: a 200x100 drawable within 300x300 gives
					// min(1.5, 3.0) = 1.5, so 300x150 plus padding, rounded by adding 0.5 before
					// truncating, and both specs become EXACTLY.
					double scale = Math.abs(maxWidth / width);
					scale = Math.min(scale, Math.abs(maxHeight / height));
					
					final int newWidth = (int)(scale * width + 0.5) + paddingWidth;
					final int newHeight = (int)(scale * height + 0.5) + paddingHeight;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchWidthRatio) {
				double width = drawable.getIntrinsicWidth();
				if (width > 0) {
					// The incoming width spec is kept and only the height is derived: maxWidth 280
					// and a 200x100 drawable give 140, plus vertical padding, as an exact height.
					double height = maxWidth * drawable.getIntrinsicHeight() / width;
					final int newHeight = (int)(height + 0.5) + paddingHeight;
					
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchHeightRatio) {
				double height = drawable.getIntrinsicHeight();
				if (height > 0) {
					// Mirror of the width case: the height spec is kept and the width is derived
					// from maxHeight, e.g. maxHeight 100 and a 200x100 drawable give 200 plus
					// horizontal padding.
					double width = maxHeight * drawable.getIntrinsicWidth() / height;
					final int newWidth = (int)(width + 0.5) + paddingWidth;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}
		
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
