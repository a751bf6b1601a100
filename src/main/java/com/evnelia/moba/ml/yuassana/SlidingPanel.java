package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Horizontal or vertical LinearLayout whose fade animation hides the panel once it finishes;
 * duration defaults to 300 ms when the attribute is absent.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean visible = false;

    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to the same 300 ms default as the field.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);

        // The typed array must be recycled once read; reading from it afterwards is invalid.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
        visible = getVisibility() == VISIBLE;
    }

    /** Shows the panel at once, stopping a fade that is still running. */
    public void open() {
        visible = true;
        clearAnimation();
        setVisibility(VISIBLE);
    }

    /** Fades the panel out; it is GONE when the fade ends. */
    public void close() {
        visible = false;
        startAnimation(animation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = visible ? VISIBLE : GONE;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        visible = saved.visibility == VISIBLE;
        setVisibility(saved.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) { }
        @Override public final void onAnimationRepeat(Animation animation) { }
        // Hiding only at the end keeps the panel on screen for the whole fade instead of vanishing
        // at the start; a fade that open() stopped leaves it shown.
        @Override public final void onAnimationEnd(Animation animation) {
        	if (!visible) setVisibility(GONE);
        }
    };

    /**
     * Persists only the visibility int alongside the superclass state; field order in
     * writeToParcel must match the read order in the Parcel constructor.
     */
    static class SavedState extends View.BaseSavedState {

        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }

            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        SavedState(Parcelable superState) {

            super(superState);
        }

        private SavedState(Parcel in) {

            super(in);
            visibility = in.readInt();
        }
    }
}
