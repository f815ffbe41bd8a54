/*
 * Measures an ImageView so that its drawable keeps its aspect ratio, scaling width, height or both
 * to fit the space on offer. The constructor reads the layout attributes into final fields, and
 * onMeasure uses them. When ratioView names an ancestor, the space is first capped at that
 * ancestor's size times widthRatio and heightRatio, minus this view's padding. Each case without a
 * usable drawable or intrinsic size falls back to the default ImageView measurement.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		// The attributes are read once here and the TypedArray is recycled right after, so the
		// fields below are fixed for the life of the view.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: 1 adjusts width, 2 adjusts height, 3 adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
		// lookup even if ratioView is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	private final int ratioViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		// The spec size is taken whatever the spec mode is, and it can go negative when the
		// padding is larger than the spec.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        double ratiow;
        double ratioh;
		if ((ratioViewId == View.NO_ID) || ((widthRatio == 1.0f) && (heightRatio == 1.0f)))
		{
			ratiow = -1;
        	ratioh = -1;
		}
		else
		{
			// These stay 0, which also means no cap, when no ancestor has the id or the matching
			// ancestor has no layout params.
			ratiow = 0;
        	ratioh = 0;
			ViewParent parent = getParent();
			while (parent instanceof View)
			{
				View view = ( View )parent;
				if (view.getId() == ratioViewId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null)
					{
						// An explicit layout size wins over the measured size. For example, an
						// ancestor with lp.width 400, widthRatio 0.5 and 20 px of horizontal
						// padding gives a cap of 400*0.5-20 = 180.
						ratiow = lp.width > 0? lp.width : view.getMeasuredWidth();
						ratiow = (ratiow * widthRatio) - horizontalPadding;
						ratioh = lp.height > 0? lp.height : view.getMeasuredHeight();
						ratioh = (ratioh * heightRatio) - verticalPadding;
					}
					break;
				}
				else
				{
					parent = view.getParent();
				}
			}
		}
		// A cap only shrinks the available size and never grows it.
		if (ratiow > 0 && maxWidth > ratiow) maxWidth = ratiow;
		if (ratioh > 0 && maxHeight > ratioh) maxHeight = ratioh;
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Without a positive intrinsic width and height there is no ratio to keep, so
				// default measurement is used.
				if (w > 0 && h > 0)
				{
					// The smaller scale makes the drawable fit both bounds, and the +0.5 then
					// rounds to the nearest pixel. For example, a 200x100 drawable with maxWidth
					// 300 and maxHeight 100 gives min(1.5, 1.0) = 1.0, so the size is 200x100 plus
					// padding.
					double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec(( int )(w * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(( int )(h * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double intWidth = drawable.getIntrinsicWidth();
				if (intWidth > 0)
				{
					// The width spec passes through unchanged and the height follows from it. For
					// example, a 200x100 drawable with maxWidth 300 gets a height of 150 plus
					// vertical padding, set EXACTLY.
					int newHeight = ( int )(drawable.getIntrinsicHeight() * maxWidth / intWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double intHeight = drawable.getIntrinsicHeight();
				if (intHeight > 0)
				{
					// The height spec passes through unchanged and the width follows from it, the
					// mirror of the adjustWidth case.
					int newWidth = ( int )(drawable.getIntrinsicWidth() * maxHeight / intHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
