/*
 * Keeps the app-wide visual theme: a style id chosen from a sku is held in a ContextThemeWrapper
 * over the application, and every color, drawable and tint lookup resolves theme attributes
 * against that wrapper. create must run once before getInstance returns anything but null; the
 * constructor restores the saved sku from preferences through setTheme. setTheme is the one place
 * that switches style, rebuilds the WidgetTheme snapshot, notifies the IconSet and asks the
 * playback engine to redraw its notification and widgets. Activities and windows pull the chosen
 * style through applyTheme and the background helpers.
 */
package com.selnenix.cartunes.themes;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.StoreItem;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.remotecontrol.Widget;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

    /**
     * Preference key under which setTheme stores the sku; the constructor reads it back at
     * startup.
     */
    public static final String THEME_PREF_KEY = "current_theme_id";

    /**
     * Maps to the dark default style, and is also the value saved when setTheme receives null.
     */
    public static final String DEFAULT_THEME_SKU = "theme_default";
    public static final String CUSTOM_THEME_1 = "test_theme_1";
    public static final String CUSTOM_THEME_2 = "test_theme_2";
    public static final String CUSTOM_THEME_3 = "test_theme_3";
    public static final String CUSTOM_THEME_4 = "test_theme_4";
    public static final String CUSTOM_THEME_5 = "test_theme_5";
    public static final String CUSTOM_THEME_6 = "test_theme_6";
    public static final String CUSTOM_THEME_7 = "test_theme_7";
    public static final String CUSTOM_THEME_8 = "test_theme_8";
    public static final String CUSTOM_THEME_9 = "test_theme_9";

    /**
     * Set only by create; null before that, so callers of getInstance must tolerate null.
     */
    private static ThemeManager sInstance;
    /**
     * Carries the currently selected style id; its getTheme is what every attribute lookup below
     * resolves against.
     */
    private ContextThemeWrapper mContextThemeWrapper;
    private CarTunesApp mApplication;

    /**
     * Raw sku last passed to setTheme, which may be null even while the default style is in use;
     * applyTheme checks it.
     */
    private String mThemeSku;
    private WidgetTheme mWidgetTheme;
    private IconSet mIconSet;
    private Widget mHomeWidget;

    public static void create(CarTunesApp app) {
        sInstance = new ThemeManager(app);
    }
    public static ThemeManager getInstance() {
        return sInstance;
    }

    public ThemeManager(CarTunesApp app) {
        mApplication = app;
        // Starts on the default style so the wrapper is valid before setTheme picks the saved one.
        mContextThemeWrapper = new ContextThemeWrapper(mApplication, R.style.Theme_CarTunes_Dark_Default);
        String savedSku = CarTunesApp.getPref(mApplication, THEME_PREF_KEY, null);
        setTheme(savedSku);
    }

    /**
     * A sku with no mapped style (getResourceIdForSku returns 0) falls back to the default style
     * and is not written to preferences, so the previously saved sku survives a restart; a null
     * sku resolves to, and is saved as, DEFAULT_THEME_SKU.
     */
    public void setTheme(String themeSku) {
        mThemeSku = themeSku;
        int resourceId = getResourceIdForSku(mThemeSku != null ? mThemeSku : DEFAULT_THEME_SKU);
        if (resourceId != 0) {
            CarTunesApp.setPref(mApplication, THEME_PREF_KEY, themeSku != null ? themeSku : DEFAULT_THEME_SKU);
            mContextThemeWrapper.setTheme(resourceId);
        } else {
            mContextThemeWrapper.setTheme(R.style.Theme_CarTunes_Dark_Default);
        }
        // WidgetTheme reads colors from the wrapper, so it must be rebuilt after the style
        // changes; its constructor also goes through getIconSet, so the icon set exists by the
        // next check and is told about the new theme.
        mWidgetTheme = new WidgetTheme(this);
        if (mIconSet != null) {
            mIconSet.onThemeChanged();
        }
        // refresh the notification and widgets
        if (MediaPlaybackEngine.getInstance() != null) {
            MediaPlaybackEngine.getInstance().refreshNotification();
            MediaPlaybackEngine.getInstance().updateWidgets(null);
        }
    }

    public String getThemeSku() {
        return mThemeSku;
    }

    /**
     * Falls back to the default style id if the wrapper is missing.
     */
    public int getThemeResId() {
        return mContextThemeWrapper != null ? mContextThemeWrapper.getThemeResId() : R.style.Theme_CarTunes_Dark_Default;
    }

    /**
     * Lazily built in case it is requested before setTheme has run; normally setTheme has already
     * created it.
     */
    public WidgetTheme getWidgetTheme() {
        if (mWidgetTheme == null) {
            mWidgetTheme = new WidgetTheme(this);
        }
        return mWidgetTheme;
    }
    public IconSet getIconSet() {
        if (mIconSet == null) {
            mIconSet = new IconSet(mApplication, this);
        }
        return mIconSet;
    }

    public Widget getHomeWidget() {
        if (mHomeWidget == null) {
            mHomeWidget = new Widget(mApplication, WidgetType.HomeWidget, R.layout.widget_simple);
        }
        return mHomeWidget;
    }

    /**
     * Overrides the activity's style only when an explicit sku was set, so with a null sku the
     * activity keeps its own declared theme; it has to run before the activity inflates its views
     * to take effect.
     */
    public void applyTheme(Activity activity) {
        if (mContextThemeWrapper != null && mThemeSku != null && mContextThemeWrapper.getThemeResId() != 0) {
            activity.setTheme(mContextThemeWrapper.getThemeResId());
        }
    }

    /**
     * Applies the theme first, then replaces the window background and dims what lies behind the
     * dialog at 0.8.
     */
    public void applyDialogTheme(Activity activity)
    {
        applyTheme(activity);
        Window win = activity.getWindow();
        Drawable backgroundDrawable = activity.getResources().getDrawable(R.drawable.window_dialog_background);
        win.setBackgroundDrawable(backgroundDrawable);
        float dimAmount = 0.8f; // 0.0 means no dimming and 1.0 means fully dimmed
        win.setDimAmount(dimAmount);
    }

    /**
     * Builds a fresh list on each call; only the default item receives a localized display name,
     * the others use the two-argument StoreItem constructor.
     */
    public static List<StoreItem> getStoreItems(Resources res) {
        List<StoreItem> items = new ArrayList<StoreItem>();
        String defaultThemeName = res.getString(R.string.default_theme_name);
        items.add(new StoreItem(DEFAULT_THEME_SKU, R.drawable.theme_default_blue_medium, defaultThemeName));
        items.add(new StoreItem(CUSTOM_THEME_1, R.drawable.theme_orange_medium));
        items.add(new StoreItem(CUSTOM_THEME_2, R.drawable.theme_green_medium));
        items.add(new StoreItem(CUSTOM_THEME_3, R.drawable.theme_black_silk_medium));
        items.add(new StoreItem(CUSTOM_THEME_4, R.drawable.theme_chrome_blue_medium));
        items.add(new StoreItem(CUSTOM_THEME_5, R.drawable.theme_white_plastic_medium));
        items.add(new StoreItem(CUSTOM_THEME_6, R.drawable.theme_dark_texture_medium));
        items.add(new StoreItem(CUSTOM_THEME_7, R.drawable.theme_default_blue_medium));
        items.add(new StoreItem(CUSTOM_THEME_8, R.drawable.theme_default_blue_medium));
        items.add(new StoreItem(CUSTOM_THEME_9, R.drawable.theme_default_blue_medium));
        return items;
    }

    /**
     * Maps a sku to its style by string equality; null or any sku without a branch, such as
     * CUSTOM_THEME_9, yields 0, which setTheme treats as unknown.
     */
    public static int getResourceIdForSku(String sku) {
        int resId = 0;
        if (sku != null) {
            if (sku.equals(CUSTOM_THEME_1)) {
                resId = R.style.Theme_CarTunes_Light_Orange;
            } else if (sku.equals(CUSTOM_THEME_2)) {
                resId = R.style.Theme_CarTunes_Light_GreenPod;
            } else if (sku.equals(CUSTOM_THEME_3)) {
                resId = R.style.Theme_CarTunes_Dark_BlackSilk;
            } else if (sku.equals(CUSTOM_THEME_4)) {
                resId = R.style.Theme_CarTunes_Dark_BlueChrome;
            } else if (sku.equals(CUSTOM_THEME_5)) {
                resId = R.style.Theme_CarTunes_Light_PlasticPurple;
            } else if (sku.equals(CUSTOM_THEME_6)) {
                resId = R.style.Theme_CarTunes_Dark_CraqueleurRed;
            } else if (sku.equals(CUSTOM_THEME_7)) {
                resId = R.style.Theme_CarTunes_Light_LeopardGold;
            } else if (sku.equals(CUSTOM_THEME_8)) {
                resId = R.style.Theme_CarTunes_Dark_ZebraGold;
            } else if (sku.equals(DEFAULT_THEME_SKU)) {
                resId = R.style.Theme_CarTunes_Dark_Default;
            }
        }
        return resId;
    }

    /**
     * Resolves the attribute with references followed and returns the raw data word, which for a
     * color attribute is the ARGB value; null means the theme does not define it.
     */
    public Integer getThemeIntValue(int attrId) {
        Integer value = null;
        if (mContextThemeWrapper != null) {
            TypedValue v = new TypedValue();
            Resources.Theme theme = mContextThemeWrapper.getTheme();
            boolean found = theme.resolveAttribute(attrId, v, true);
            if (found) {
                value = v.data;
            }
        }
        return value;
    }

    /**
     * Same lookup as getThemeIntValue but returns the resource id behind the attribute, which
     * callers use to load a drawable named by a theme attribute.
     */
    public Integer getThemeResourceValue(int attrId) {
        Integer value = null;
        if (mContextThemeWrapper != null) {
            TypedValue v = new TypedValue();
            Resources.Theme theme = mContextThemeWrapper.getTheme();
            boolean found = theme.resolveAttribute(attrId, v, true);
            if (found) {
                value = v.resourceId;
            }
        }
        return value;
    }

    public int getThemeIntValue(int attrId, int defaultValue) {
        Integer value = getThemeIntValue(attrId);
        return value != null ? value : defaultValue;
    }

    public int getAccentColorValue() {
        // Tries the theme's colorAccent first, then the R.color.accent resource.
        int accentColor = getThemeColorValue(R.attr.colorAccent, R.color.accent, true);
        return accentColor;
    }

    public Integer getThemeColorValue(int attrId) {
        return getThemeColorValue(attrId, null);
    }

    public Integer getThemeColorValue(int attrId, Integer defaultValue) {
        return getThemeColorValue(attrId, defaultValue, false);
    }

    /**
     * When the attribute is unresolved, the default is read as a color resource id only if
     * tryResource is set, and if no such color resource exists the id itself is returned as a
     * color. Without tryResource the default is already the color, so getThemeColorValue(attr,
     * Color.WHITE) yields opaque white.
     */
    public Integer getThemeColorValue(int attrId, Integer defaultResourceId, boolean tryResource) {
        Integer value = getThemeIntValue(attrId);
        if (value == null) {
            if (defaultResourceId != null && tryResource) {
                try {
                    value = mContextThemeWrapper.getResources().getColor(defaultResourceId);
                } catch (Resources.NotFoundException e) {
                    value = defaultResourceId;
                }
            } else {
                value = defaultResourceId;
            }
        }
        return value;
    }

    /**
     * Tints the passed drawable itself rather than a mutated copy, and returns it unchanged if the
     * theme has no value for the attribute.
     */
    public Drawable applyTint(Drawable drawable, int attrId) {
        if (drawable != null) {
            Integer tintColor = getThemeIntValue(attrId);
            if (tintColor != null) {
                // must wrap drawable, tint the wrapped drawable, then unwrap
                // alternatively you can use drawable.mutate() (see getTintedDrawable below)
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, tintColor.intValue());
                drawable = DrawableCompat.unwrap(drawable);
            }
        }
        return drawable;
    }

    /**
     * Returns null when the resource does not exist, and the untinted drawable when the attribute
     * has no color.
     */
    public Drawable getTintedDrawable(int resId, int attrId) {
        Drawable tintedDrawable = null;
        try {
            tintedDrawable = mApplication.getResources().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return tintedDrawable;
        }
        Integer tintColorInt = getThemeColorValue(attrId);
        if (tintColorInt != null && tintedDrawable != null) {
            tintedDrawable = DrawableCompat.wrap(tintedDrawable);
            // must mutate drawable in order to tint it without affecting the global drawable
            DrawableCompat.setTint(tintedDrawable.mutate(), tintColorInt.intValue());
        }
        return tintedDrawable;
    }

    /**
     * decodeResource may return null, and applyTint passes that null through.
     */
    public Bitmap getTintedBitmap(int resId, int attrId) {
        Bitmap tintedBitmap = BitmapFactory.decodeResource(mApplication.getResources(), resId);
        return applyTint(tintedBitmap, attrId);
    }

    /**
     * Leaves the input bitmap untouched: a mutable ARGB_8888 copy is redrawn onto itself through a
     * color filter built from the tint color with brightness 0 and contrast 20; with no color or a
     * null bitmap the input is returned as is.
     */
    public Bitmap applyTint(Bitmap bitmap, int attrId) {
        Integer tintColorInt = getThemeColorValue(attrId);
        if (tintColorInt != null && bitmap != null) {
            Bitmap tintedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Method 1 - Color Overlay
            int brightnessAdjust = 0;
            int contrastAdjust = 20;
            Paint paint = new Paint();
            paint.setColorFilter(ColorFilterGenerator.adjustColor(tintColorInt, brightnessAdjust, contrastAdjust));
            Canvas c = new Canvas(tintedBitmap);
            c.drawBitmap(tintedBitmap, 0, 0, paint);
            bitmap = tintedBitmap;
        }
        return bitmap;
    }

    /**
     * MULTIPLY scales each icon channel by the tint, so the white fallback leaves icons as they
     * are; the filter is set directly on each item's drawable.
     */
    public void fixMenuIconColors(Menu menu) {
        int menuColor = ThemeManager.getInstance().getThemeColorValue(R.attr.toolbarIconColor, Color.WHITE);
        for (int i=0; i<menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.setColorFilter(menuColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void fixIconColors(Toolbar toolbar) {
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            int menuColor = ThemeManager.getInstance().getThemeColorValue(R.attr.toolbarIconColor, Color.WHITE);
            overflow.setColorFilter(menuColor, PorterDuff.Mode.MULTIPLY);

        }
    }

    /**
     * Goes through the singleton rather than this, so nothing happens if create has not run; a
     * theme-supplied background is tinted with the accent color, otherwise the shared dialog
     * background is used untinted.
     */
    public void setToastTintedBackground(View view) {
        ThemeManager themeManager = ThemeManager.getInstance();
        if (themeManager != null) {
            Integer resourceInt = themeManager.getThemeResourceValue(R.attr.toastWindowBackground);
            if (resourceInt != null) {
                Drawable backgroundDrawable = themeManager.getTintedDrawable(resourceInt,
                        R.attr.colorAccent);
                view.setBackgroundDrawable(backgroundDrawable);
            } else {
                view.setBackgroundResource(R.drawable.window_dialog_background);
            }
        }
    }

    /**
     * Window counterpart of setToastTintedBackground, resolving dialogWindowBackground instead.
     */
    public void setDialogTintedBackground(Window win) {
        ThemeManager themeManager = ThemeManager.getInstance();
        if (themeManager != null) {
            Integer resourceInt = themeManager.getThemeResourceValue(R.attr.dialogWindowBackground);
            if (resourceInt != null) {
                Drawable backgroundDrawable = themeManager.getTintedDrawable(resourceInt,
                        R.attr.colorAccent);
                win.setBackgroundDrawable(backgroundDrawable);
            } else {
                win.setBackgroundDrawableResource(R.drawable.window_dialog_background);
            }
        }
    }

    /**
     * Per-pixel alternative to applyTint: each pixel keeps its alpha, takes the tint's hue and
     * saturation, and has its brightness raised by a factor of 1.2 and clamped to 1.
     */
    private Bitmap tintBitmapManualMethod(Bitmap bitmap, int attrId) {
        Integer tintColorInt = getThemeColorValue(attrId);
        if (tintColorInt != null && bitmap != null) {
            Bitmap tintedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            // Method 2 - Manual RGB Changes
            float value = 1.2f;
            float hue = ColorFilterGenerator.hue(tintColorInt);
            float saturationIntensity = ColorFilterGenerator.saturation(tintColorInt);
            for (int x = 0; x < tintedBitmap.getWidth(); x++) {
                for (int y = 0; y < tintedBitmap.getHeight(); y++) {
                    int color = tintedBitmap.getPixel(x, y);
                    int alpha = Color.alpha(color);
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    float pixelValue = hsv[2];
                    hsv[0] = hue * 360f;
                    hsv[1] = saturationIntensity;
                    hsv[2] = pixelValue * value;

                    if (hsv[2] > 1) hsv[2] = 1;
                    else if (hsv[2] < 0) hsv[2] = 0;
                    // Brighter pixels lose saturation: for pixel value 0.75 and tint saturation
                    // 0.8, brightness becomes 0.9 and saturation 0.8 - 1.6 * 0.4 = 0.16, while a
                    // pixel at 0.4 becomes 0.48 and keeps 0.8.
                    if (pixelValue > 0.5) {
                        hsv[1] = saturationIntensity - 2f * saturationIntensity * (value * pixelValue - 0.5f);
                    }
                    tintedBitmap.setPixel(x, y, Color.HSVToColor(alpha, hsv));
                }
            }
            bitmap = tintedBitmap;
        }
        return bitmap;
    }

}
