package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to keep its drawable's intrinsic aspect ratio, optionally capped by
 * a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectFit holds the fit flags: bit 1 = width, bit 2 = height
		this.fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		this.fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		
		// -1 means no ancestor is named, which skips the ancestor cap entirely.
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		
		// The TypedArray must be recycled only after every attribute has been read from it.
		typedArray.recycle();
		
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Available content size excludes padding; padding is added back once the scaled size is
		// known.
		double scaledWidth = widthSize - hPadding;
		double scaledHeight = heightSize - vPadding;
		
		if (parentId != -1) {
			// if all the ratios are 1.0 then we don't need scale the parent in any way
			if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
				// Walks up the parents until one has the configured id; if none matches, p ends
				// null and no cap applies.
				View p = (View)getParent();
				while ((p != null) &&  (p.getId() != parentId)) {
					p = (View) p.getParent();
				}
				if (p != null) {
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null) {
						double pw;
						// A fixed layout width is used when set; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured width.
						if (params.width > 0) {
							pw = params.width;
						} else {
							pw = p.getMeasuredWidth();
						}
						// Example: a parent of 400 px with ratio 0.5 and 20 px of padding gives a
						// cap of 180 px.
						pw = (pw * widthRatio) - hPadding;
						
						double ph;
						if (params.height > 0) {
							ph = (params.height * heightRatio) - vPadding;
						} else {
							ph = (p.getMeasuredHeight() * heightRatio) - vPadding;
						}
						// The cap only shrinks the size and is ignored when it is not positive.
						if ((pw > 0) && (scaledWidth > pw)) {
							scaledWidth = pw;
						}
						if ((ph > 0) && (scaledHeight > ph)) {
							scaledHeight = ph;
						}
					}
				}
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (fitWidth && fitHeight) {
				double nativeWidth = d.getIntrinsicWidth();
				double nativeHeight = d.getIntrinsicHeight();
				
				if ((nativeWidth > 0) && (nativeHeight > 0)) {
					// Taking the smaller factor makes the drawable fit inside both limits.
					// Example: a 100x50 drawable in 300x300 gives min(3, 6) = 3, so 300x150.
					double scaleFactor =
						Math.min(Math.abs(scaledWidth / nativeWidth),
										Math.abs(scaledHeight / nativeHeight));

					// apply the scale factor to the original sizes and round to nearest
					int setWidth = (int) (nativeWidth * scaleFactor + 0.5) + hPadding;
					int setHeight = (int) (nativeHeight * scaleFactor + 0.5) + vPadding;
					
					int newWidthSpec = MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY);
					int newHeightSpec = MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY);
					// Both dimensions are forced exactly, so the parent's own spec modes are
					// ignored here.
					super.onMeasure(newWidthSpec, newHeightSpec);
				} else {
					// No usable intrinsic size - measure normally
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double nativeWidth = d.getIntrinsicWidth();
				if (nativeWidth > 0) {
					// scale the intrinsic height to the available width and round to nearest
					int setHeight = (int) (0.5 + scaledWidth * d.getIntrinsicHeight() / nativeWidth) + vPadding;
					int newHeightSpec = MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, newHeightSpec);
				} else {
					// No usable intrinsic size - measure normally
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double nativeHeight = d.getIntrinsicHeight();
				if (nativeHeight > 0) {
					// scale the intrinsic width to the available height and round to nearest
					int setWidth = (int) (0.5 + scaledHeight * d.getIntrinsicWidth() / nativeHeight) + hPadding;
					int newWidthSpec = MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthSpec, heightMeasureSpec);
				} else {
					// No usable intrinsic size - measure normally
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// No fit requested - measure normally
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}


}
