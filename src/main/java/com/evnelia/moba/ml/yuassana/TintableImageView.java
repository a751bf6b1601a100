/*
 * Tints an ImageView with a color filter taken from a ColorStateList, so the tint follows the
 * view's drawable state, such as pressed or selected. The list comes from the tintColors attribute
 * at construction or from setTint, and drawableStateChanged reapplies it when the state changes.
 */
package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        loadTintAttributes(context, attrs, defStyle);
    }

    /**
     * A state with no matching entry gets Color.TRANSPARENT, so a list with only a pressed entry
     * filters with transparent, using tintMode, whenever the view is not pressed.
     */
    private void applyTint() {

        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {

        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyle, 0);

                // A resource reference is resolved through AppCompatResources so color selector
                // files load on older platforms; otherwise the attribute is read as a direct
                // value. A missing resource is caught, leaving tintList null and the view
                // untinted.
                int resId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                tintList = (resId != 0) ? AppCompatResources.getColorStateList(context, resId)
                        : a.getColorStateList(R.styleable.TintableImageView_tintColors);

                a.recycle();

                applyTint();
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }

    /** Sets the tint */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null tint removes the filter, though the new tintMode is still stored for a later
        // tint.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();

        // Only stateful lists are reapplied, since a list that is not stateful gives the same
        // color in every state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
