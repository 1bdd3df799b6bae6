package com.fenvera.songs.bryou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable and can
 * limit its size to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor that reads no default style.
     */
    public AspectRatioImageView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public AspectRatioImageView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);

        final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);
        // The adjust attribute is read as a bitfield. Both flags default to off, so without it the view
        // measures like a plain ImageView.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01; // Bitfield: 0x00 ==
                                                        // neither, 0x01 ==
                                                        // adjust height, 0x02 ==
                                                        // adjust width, 0x03 ==
                                                        // both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        
        // -1 means no ancestor limit. Both ratios default to 1, and the limit is applied only when
        // an id is set and a ratio differs from 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The padding is subtracted from the spec sizes and added back to the computed sizes, so
        // only the content area follows the drawable's ratio.
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        final int horizontalPadding = getPaddingRight() + getPaddingLeft();
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // Limit the desired size to the given ratios of the size of the
        // ancestor view whose id is parentId.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	double parentWidth;
        	double parentHeight;
        	ViewParent view = this.getParent();
        	// The root view's parent is not a View, so the climb ends there.
        	while (view instanceof View) {
        		if (((View)view).getId() == parentId) {
                    final ViewGroup.LayoutParams lp = ((View)view).getLayoutParams();
                    if (lp != null) {
                    	// A fixed layout size (greater than 0) is preferred. MATCH_PARENT and
                    	// WRAP_CONTENT are negative, so those fall back to the measured size. If
                    	// that is still 0, the limit comes out non-positive and is ignored.
                    	if (lp.width > 0) {
                    		parentWidth = lp.width * widthRatio - horizontalPadding;
                    	} else {
                    		parentWidth = ((View)view).getMeasuredWidth() * widthRatio - horizontalPadding;
                    	}
                    	if (lp.height > 0) {
                    		parentHeight = lp.height * heightRatio - verticalPadding;
                    	} else {
                    		parentHeight = ((View)view).getMeasuredHeight() * heightRatio - verticalPadding;
                    	}
                    	// The ancestor limit can only shrink the desired size, never grow it.
                    	if (parentWidth > 0 && desiredWidth > parentWidth)
                    		desiredWidth = parentWidth;
                    	if (parentHeight > 0 && desiredHeight > parentHeight)
                    		desiredHeight = parentHeight;
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
        		} else {
        			view = view.getParent();
        		}
        	}
        }
        
        final Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeight && adjustWidth) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // Fit inside the desired box. For a 200x100 drawable in a 300x300 box, the
                    // multipliers are 1.5 and 3, so the scale is 1.5 and the result is 300x150
                    // plus padding. Math.abs keeps the factor positive when padding exceeds the
                    // spec size.
                    final double heightMultiplier = Math.abs(desiredHeight / h);
                    final double widthMultiplier = Math.abs(desiredWidth / w);

                    final double scaleFactor = Math.min(widthMultiplier, heightMultiplier);

                    // Adding 0.5 before truncating rounds to the nearest pixel.
                    final int newWidth = (int) (w * scaleFactor + 0.5) + horizontalPadding;
                    final int newHeight = (int) (h * scaleFactor + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight,
                        MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size reports -1, so default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustHeight) {
                final double w = d.getIntrinsicWidth();

                if (w > 0) {
                    final double h = d.getIntrinsicHeight();
                    // The width spec is kept and the height follows it. A desired width of 300
                    // with a 200x100 drawable gives a height of 150 plus padding.
                    final int newHeight = ((int) (0.5 + (desiredWidth * h / w))) + verticalPadding;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight,
                        MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustWidth) {
                final double h = d.getIntrinsicHeight();

                if (h > 0) {
                    final double w = d.getIntrinsicWidth();
                    // The height spec is kept and the width follows it, the mirror of the case
                    // above.
                    final int newWidth = ((int) (0.5 + (desiredHeight * w / h))) + horizontalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
