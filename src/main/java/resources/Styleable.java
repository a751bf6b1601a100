package resources;

import com.evnelia.moba.ml.yuassana.R;

/**
 * The attribute arrays the views read by index (res/values/attrs_views.xml).
 */
public final class Styleable {

    /** 0 aspectFit, 1 aspectHeightRatio, 2 aspectParent, 3 aspectWidthRatio */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    /** 0 tintColors */
    public static final int[] TintableImageView = R.styleable.TintableImageView;

    /** 0 slideDuration */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;

    /**
     * Holds only constants. The indexes in each comment above must follow the attribute order of
     * its generated array.
     */
    private Styleable() {
    }
}
