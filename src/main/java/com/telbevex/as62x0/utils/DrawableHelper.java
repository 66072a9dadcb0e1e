package com.telbevex.as62x0.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

/**
 * Helpers to tint drawables in the UI elements.
 */
public class DrawableHelper {
    /**
     * Tints a drawable in place with a solid colour.
     * @param drawable the drawable to tint
     * @param color the colour to draw over the drawable's own pixels
     */
    public static void setColorFilter(Drawable drawable, int color) {
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP));
    }
}
