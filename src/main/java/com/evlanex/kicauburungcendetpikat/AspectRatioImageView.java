package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. It can also cap its content size at
 * a chosen ancestor's size times the given ratios.
 */
public class AspectRatioImageView extends ImageView
    {
	private final boolean adjustHeight, adjustWidth;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	    {
		this(context, attrs, 0);
	    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	    {
        super(context, attrs, defStyle);
        TypedArray	a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 1 adjusts the width and bit 2 the height, so 3 adjusts
        // both. The default 0 adjusts neither and falls back to plain ImageView measuring.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ancestor cap, and the ancestor search is skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
	    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
        int			horizontalPadding = getPaddingLeft() + getPaddingRight();
        int			verticalPadding = getPaddingTop() + getPaddingBottom();
        // These are content limits, the spec size minus padding. With an UNSPECIFIED spec the size
        // is often 0, so the derived side comes out as padding only.
        double		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		/*
		 * While we have been measured already, we may explore all parents in the hierarchy until
		 * one with the id specified in "parentId" is reached.
		 * Then we use the parent dimensions (which we can obtain from the LayoutParams), multiply them
		 * with specified ratios and adjust our own dimensions accordingly - in case we are larger than
		 * those parent dimensions multiplied with the specified ratios. 
		 */
		if ((parentId != -1) && (widthRatio != 1 || heightRatio != 1))
		    {
			View	parentToCheck = (View)getParent();

			while (parentToCheck != null)
			    {
				if (parentToCheck.getId() == parentId)
				    {
					ViewGroup.LayoutParams	parentLp = parentToCheck.getLayoutParams();

					if (parentLp != null)
					    {
						double	parentWidth, parentHeight;
				
						// A positive LayoutParams size is a fixed dimension. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured size is used
						// instead, which may come from an earlier pass. Example: measured width
						// 400, widthRatio 0.5, padding 20 gives a cap of 180.
						if (parentLp.width > 0)
							parentWidth = parentLp.width * widthRatio - horizontalPadding;
						else
							parentWidth = parentToCheck.getMeasuredWidth() * widthRatio - horizontalPadding;
						if (parentLp.height > 0)
							parentHeight = parentLp.height * heightRatio - verticalPadding;
						else
							parentHeight = parentToCheck.getMeasuredHeight() * heightRatio - verticalPadding;
						// The cap only shrinks the limits, and a non-positive cap is ignored.
						maxHeight = (parentHeight > 0 && maxHeight > parentHeight ? parentHeight : maxHeight);
						maxWidth = (parentWidth > 0 && maxWidth > parentWidth ? parentWidth : maxWidth);
					    }
				
					// Only the nearest ancestor with the id is used, even when it has no
					// LayoutParams.
					break;
					} // if (parentToCheck.getId() == parentId)
				parentToCheck = (View)parentToCheck.getParent();
				} // while (parentToCheck != null)
			} // if ((parentId != -1) ...
		
        Drawable	drawable = getDrawable();
        
        if (drawable != null)
            {
        	if (adjustWidth && adjustHeight)
        	    {
                double	intrWidth = drawable.getIntrinsicWidth(),
                		intrHeight = drawable.getIntrinsicHeight();
                
                if (intrWidth > 0 && intrHeight > 0)
        		    {
    	        		// The smaller scale keeps both sides within their limits. Example:
    	        		// drawable 200x100 with limits 300x300 gives min(1.5, 3) = 1.5, so 300x150
    	        		// plus padding.
    	        		double	ratioToUse = Math.min(Math.abs(maxWidth / intrWidth), Math.abs(maxHeight / intrHeight));
    	        		
    	                // Adding .5 before the int cast rounds to the nearest pixel.
    	                super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(intrWidth * ratioToUse + .5), MeasureSpec.EXACTLY),
    	                		MeasureSpec.makeMeasureSpec(verticalPadding + (int)(intrHeight * ratioToUse + .5), MeasureSpec.EXACTLY));
        		    }
        		else
        			// Can't help it, call default implementation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	    }
        	else if (adjustWidth)
        	    {
                double	intrWidth = drawable.getIntrinsicWidth(),
                		intrHeight = drawable.getIntrinsicHeight();

                // Height follows the width limit. Example: drawable 200x100 with maxWidth 300
                // gives height 150 plus vertical padding.
                if (intrWidth > 0)
        		    // By using EXACTLY for the height specification, we force the height ...
                	super.onMeasure(widthMeasureSpec,
                			MeasureSpec.makeMeasureSpec(verticalPadding + (int)(intrHeight * maxWidth / intrWidth + .5),
            								    MeasureSpec.EXACTLY));
        		else
	        		// Can't help it, call default implementation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	    }
        	else if (adjustHeight)
        	    {
                double	intrWidth = drawable.getIntrinsicWidth(),
                		intrHeight = drawable.getIntrinsicHeight();

                // Width follows the height limit. Example: drawable 200x100 with maxHeight 50
                // gives width 100 plus horizontal padding.
                if (intrHeight > 0)
                	// By using EXACTLY for the width specification, we force the width ...
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(intrWidth * maxHeight / intrHeight + .5),
                    							  			   MeasureSpec.EXACTLY),
                    				heightMeasureSpec);
                else
                	// Can't help it, call default implementation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	    }
        	else
        		// Can't help it, call default implementation
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        else
    		// Can't help it, call default implementation
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
    }
