package com.garnerix.djpongpongremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	private final double heightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final boolean heightFixed;
	private final boolean widthFixed;
	
	public AspectRatioImageView(final Context $context, final AttributeSet $attrs)
	{
		this($context, $attrs, 0);
	}
	
	public AspectRatioImageView(final Context $context, final AttributeSet $attrs, final int $defStyle)
	{
		super($context, $attrs, $defStyle);
		
		final TypedArray array = $context.obtainStyledAttributes($attrs, R.styleable.AspectRatioImageView, $defStyle, 0);
		// Bit 1 of fixedSide fixes the width; bit 2 fixes the height. A value of 3 sets both,
		// and then the drawable is fitted inside the available box.
		widthFixed = ((array.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 1) == 1);
		heightFixed = ((array.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 2) == 2);
		// NO_ID means no reference ancestor; it is checked against this value in onMeasure.
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Both ratios default to 1. With both at 1, the ancestor lookup in onMeasure is skipped
		// entirely.
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray must be recycled after all values are read. Reading after recycle is not
		// allowed.
		array.recycle();
	}
	
	/**
	 * Sets the measured dimension for this view and its content view, according to any resolution conflicts involving
	 * the parent container's size.
	 * 
	 * @param $widthMeasureSpec
	 *            - the measure spec for the width.
	 * @param $heightMeasureSpec
	 *            - the measure spec for the height.
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int $widthMeasureSpec, final int $heightMeasureSpec)
	{
		final int widthSpecMode = MeasureSpec.getMode($widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode($heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize($widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize($heightMeasureSpec);
		
		final int paddingLeftRight = (getPaddingLeft() + getPaddingRight());
		final int paddingTopBottom = (getPaddingTop() + getPaddingBottom());
		
		// The space left for content once padding is removed. It can be negative when the padding
		// is larger than the spec size.
		double contentWidth = (MeasureSpec.getSize($widthMeasureSpec) - paddingLeftRight);
		double contentHeight = (MeasureSpec.getSize($heightMeasureSpec) - paddingTopBottom);
		
		// The ancestor cap applies only when an ID is set and at least one ratio differs from 1.
		if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			// A parent ID for deriving an aspect ratio is specified, so try to use that parent as the reference
			// for this view. Use the closest ancestor view that has the given ID.
			View parent = (View) getParent();
			while (parent != null)
			{
				// The walk stops at the first matching ancestor, even if its layout params are
				// null.
				if (parent.getId() == ratioParentId)
				{
					final ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null)
					{
						double parentMaxWidth;
						double parentMaxHeight;
						// First, try to get explicit physical pixel dimensions from the parent's layout parameters.
						if (parentLayout.width > 0)
						{
							// An explicit pixel width is preferred over the measured one. For
							// example, width 400 with ratio 0.5 and padding 20 gives a cap of 180.
							parentMaxWidth = (parentLayout.width * widthRatio - paddingLeftRight);
						}
						else
						{
							// A non-positive layout width (match_parent or wrap_content) falls
							// back to the last measured width, which may still be 0 on the first
							// pass.
							parentMaxWidth = (parent.getMeasuredWidth() * widthRatio - paddingLeftRight);
						}
						if (parentLayout.height > 0)
						{
							parentMaxHeight = (parentLayout.height * heightRatio - paddingTopBottom);
						}
						else
						{
							parentMaxHeight = (parent.getMeasuredHeight() * heightRatio - paddingTopBottom);
						}
						// The cap can only shrink the content, and only when it is positive. A
						// zero or negative cap is ignored.
						if (parentMaxWidth > 0 && contentWidth > parentMaxWidth)
						{
							contentWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && contentHeight > parentMaxHeight)
						{
							contentHeight = parentMaxHeight;
						}
					}
					break;
				}
				
				parent = (View) parent.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null)
		{
			if (widthFixed && heightFixed)
			{
				double contentIntrinsicWidth = d.getIntrinsicWidth();
				double contentIntrinsicHeight = d.getIntrinsicHeight();
				
				if (contentIntrinsicWidth <= 0 || contentIntrinsicHeight <= 0)
				{
					// Revert to default measuring behaviour if determining the intrinsic size of the content fails.
					super.onMeasure($widthMeasureSpec, $heightMeasureSpec);
					return;
				}
				
				// abs keeps the scale non-negative when padding made the content size negative.
				final double xScaleAmount = Math.abs(contentWidth / contentIntrinsicWidth);
				final double yScaleAmount = Math.abs(contentHeight / contentIntrinsicHeight);
				// The smaller scale fits the whole drawable inside the box. For example, a 100x50
				// drawable in a 300x300 box scales by min(3, 6) = 3, giving 300x150.
				final double contentScaleAmount = Math.min(xScaleAmount, yScaleAmount);
				
				contentIntrinsicWidth *= contentScaleAmount;
				contentIntrinsicHeight *= contentScaleAmount;
				
				// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
				// back so the spec covers the whole view.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (contentIntrinsicWidth + 0.5) + paddingLeftRight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (contentIntrinsicHeight + 0.5) + paddingTopBottom, MeasureSpec.EXACTLY));
			}
			else if (widthFixed)
			{
				double contentIntrinsicWidth = d.getIntrinsicWidth();
				
				if (contentIntrinsicWidth <= 0)
				{
					// Revert to default measuring behaviour if determining the intrinsic size of the content fails.
					super.onMeasure($widthMeasureSpec, $heightMeasureSpec);
					return;
				}
				
				double contentIntrinsicHeight = d.getIntrinsicHeight();
				
				// Height follows the content width at the drawable's ratio. For example, width 200
				// with a 100x50 drawable gives 100.
				contentIntrinsicHeight = (contentWidth * contentIntrinsicHeight / contentIntrinsicWidth);
				
				super.onMeasure($widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (contentIntrinsicHeight + 0.5) + paddingTopBottom, MeasureSpec.EXACTLY));
			}
			else if (heightFixed)
			{
				double contentIntrinsicHeight = d.getIntrinsicHeight();
				
				if (contentIntrinsicHeight <= 0)
				{
					// Revert to default measuring behaviour if determining the intrinsic size of the content fails.
					super.onMeasure($widthMeasureSpec, $heightMeasureSpec);
					return;
				}
				
				double contentIntrinsicWidth = d.getIntrinsicWidth();
				
				// Width follows the content height at the drawable's ratio. For example, height
				// 200 with a 100x50 drawable gives 400.
				contentIntrinsicWidth = (contentHeight * contentIntrinsicWidth / contentIntrinsicHeight);
				
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (contentIntrinsicWidth + 0.5) + paddingLeftRight, MeasureSpec.EXACTLY), $heightMeasureSpec);
			}
			else
			{
				// Revert to default measuring behaviour.
				super.onMeasure($widthMeasureSpec, $heightMeasureSpec);
			}
		}
		else
		{
			// Revert to default measuring behaviour.
			super.onMeasure($widthMeasureSpec, $heightMeasureSpec);
		}
	}
}
