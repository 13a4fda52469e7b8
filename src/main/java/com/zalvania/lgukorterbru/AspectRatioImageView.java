/*
 * Sizes an ImageView so its box follows the drawable's proportions, using XML attributes read once
 * in the constructor. onMeasure starts from the space in the measure specs minus padding. It can
 * cap that space by a fraction of an ancestor's size, found by id. Depending on which dimensions
 * are marked fixed, it derives the other side from the drawable's intrinsic size and passes
 * EXACTLY specs to ImageView. With no drawable, no fixed dimension, or a non-positive intrinsic
 * size, it uses ordinary ImageView measurement.
 */
package com.zalvania.lgukorterbru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the ancestor's size used as caps. Both default to 1, and when both are 1 the
	 * ancestor search is skipped.
	 */
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * -1 (the default) means no ancestor is consulted.
	 */
	private final int relativeToId;
	private final boolean widthFixed;
	private final boolean heightFixed;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, 
        						R.styleable.AspectRatioImageView, defStyle, 0);
        // The fixed attribute is a bit set. Bit 1 fixes the width and bit 2 fixes the height, so a
        // value of 3 fixes both.
        widthFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 1) == 1;
        heightFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Only the size part of each spec is used, not its mode.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// limit the maximum based on the parent view, if one can be found
		if (this.relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View p = (View) getParent();
	    	while (p != null) {
	    		if (p.getId() == this.relativeToId) {
	    			ViewGroup.LayoutParams lop = p.getLayoutParams();
	    			if (lop != null) {
	    				double parentMaxWidth;
	    				double parentMaxHeight;
	    				// A positive layout width is an explicit pixel size. MATCH_PARENT and
	    				// WRAP_CONTENT are negative, so the ancestor's last measured width is used
	    				// instead. Example: widthRatio 0.5, ancestor width 400 and padding 20 give
	    				// a cap of 180.
	    				if (lop.width > 0) {
	    					parentMaxWidth = widthRatio * lop.width - horizontalPadding;
	    				} else {
	    					parentMaxWidth = widthRatio * p.getMeasuredWidth() - horizontalPadding; 
	    				}
	    				if (lop.height > 0) {
	    					parentMaxHeight = heightRatio * lop.height - verticalPadding;
	    				} else {
	    					parentMaxHeight = heightRatio * p.getMeasuredHeight() - verticalPadding;
	    				}
	    				// A non-positive cap is ignored, and a cap only ever lowers the maximum,
	    				// never raises it.
	    				if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
	    					maxWidth = parentMaxWidth;
	    				}
	    				if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
	    					maxHeight = parentMaxHeight;
	    				}
	    			}
	    			break;
	    		} else {
	    			// The walk stops when a parent is not a View, which ends the loop without a
	    			// match.
	    			p = p.getParent() instanceof View ? (View) p.getParent() : null;
	    		}
	    	}
		}

		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// With both sides fixed, the drawable is scaled uniformly to fit inside both maxima.
			// Example: a 200x100 drawable in a 300x300 space gives min(1.5, 3) = 1.5, so the
			// content is 300x150 plus padding.
			if (widthFixed && heightFixed) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					double resizeRatio = Math.min(
							Math.abs(maxWidth/w),
							Math.abs(maxHeight/h));
					
					// add 0.5 before truncating to integer to round
					// to the nearest pixel
					super.onMeasure(
								MeasureSpec.makeMeasureSpec(
										horizontalPadding + (int) (w * resizeRatio + 0.5),
										MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(
										verticalPadding + (int) (h * resizeRatio + 0.5),
										MeasureSpec.EXACTLY));
					return;
				}
				// A non-positive intrinsic size, such as the -1 reported by drawables without one,
				// leaves the original specs in place.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else 
			if (widthFixed) {
				// The width spec is kept as given and the height is derived from maxWidth.
				// Example: maxWidth 300 with a 200x100 drawable gives a height of 150 plus
				// vertical padding.
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									verticalPadding + (int) (0.5 + 
											(maxWidth * h / w)),
									MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else 
			if (heightFixed) {
				// Mirror of the width case: the height spec is kept and the width is derived from
				// maxHeight times the drawable's width/height ratio.
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									horizontalPadding + (int) (0.5 + 
											(maxHeight * w / h)),
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
	}
}
