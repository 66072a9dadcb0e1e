package com.telbevex.as62x0.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

/**
 * Helpers to tint drawables in the UI elements.
 */
public class DrawableHelper {
    /**
     * Tints a drawable in place with a solid colour. It is mutated first: drawables of one
     * resource share their state, so the tint would reach every other user of that resource.
     * @param drawable the drawable to tint
     * @param color the colour to draw over the drawable's own pixels
     */
    public static void setColorFilter(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP));
    }
}
