package com.lansarix.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages beside the centre one shrink and fade in proportion to their distance from it, up to
 * one page away. Each effect applies only when its flag is set through setType.
 */
public class ScaleAlphaPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;
    private static final float MIN_ALPHA = 0.5f;

    private boolean scale = false;
    private boolean alpha = false;

    public void setType(boolean scale, boolean alpha) {
        this.scale = scale;
        this.alpha = alpha;
    }

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(1f, Math.abs(position));
        if (scale) {
            float s = 1f - (1f - MIN_SCALE) * offset;
            page.setScaleX(s);
            page.setScaleY(s);
        }
        if (alpha) {
            page.setAlpha(1f - (1f - MIN_ALPHA) * offset);
        }
    }
}
