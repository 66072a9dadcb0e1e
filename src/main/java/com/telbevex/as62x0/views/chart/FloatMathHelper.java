/*
 * Rounds int-by-float products and quotients to nearest: scale(10, 1.25f) gives 13.
 */
package com.telbevex.as62x0.views.chart;

public class FloatMathHelper {
    public static int scale(int i, float f) {
        return (int)((i * f) + 0.5);
    }

    public static int unscale(int i, float f) {
        return (int)((i / f) + 0.5);
    }
}
