package com.selnenix.cartunes.themes;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters that tint an icon toward a theme color, and the HSV parts of a color.
 */
public class ColorFilterGenerator {

    // Luminance weights of red, green and blue (Rec. 709)
    private static final float LUM_R = 0.2126f;
    private static final float LUM_G = 0.7152f;
    private static final float LUM_B = 0.0722f;

    /**
     * Colorizes: each pixel keeps its lightness and alpha but takes the color's hue and
     * saturation, so a white icon comes out exactly in the color and its shading survives. The
     * color's alpha scales the pixel's alpha.
     */
    public static ColorFilter adjustColor(int color) {
        return new ColorMatrixColorFilter(colorize(color));
    }

    /**
     * Colorizes as above, then applies contrast (percent, 0 keeps it) around mid-grey and adds
     * brightness (-255..255) to each channel.
     */
    public static ColorFilter adjustColor(int color, int brightness, int contrast) {
        ColorMatrix cm = colorize(color);
        float scale = 1f + contrast / 100f;
        float translate = 127.5f * (1f - scale) + brightness;
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 }));
        return new ColorMatrixColorFilter(cm);
    }

    private static ColorMatrix colorize(int color) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float a = Color.alpha(color) / 255f;
        return new ColorMatrix(new float[] {
                r * LUM_R, r * LUM_G, r * LUM_B, 0, 0,
                g * LUM_R, g * LUM_G, g * LUM_B, 0, 0,
                b * LUM_R, b * LUM_G, b * LUM_B, 0, 0,
                0, 0, 0, a, 0 });
    }

    /**
     * Hue as a fraction of the colour wheel, 0..1.
     */
    public static float hue(int color) {
        return hsv(color)[0] / 360f;
    }

    public static float saturation(int color) {
        return hsv(color)[1];
    }

    /**
     * HSV value, 0 for black and 1 for a full color.
     */
    public static float brightness(int color) {
        return hsv(color)[2];
    }

    public static float darkness(int color) {
        return 1f - brightness(color);
    }

    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }
}
