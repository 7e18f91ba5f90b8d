/*
 * Snapshot of the colors, background and icon set that a widget or notification needs, resolved
 * from ThemeManager once at construction; it does not follow later theme changes, so
 * ThemeManager.setTheme builds a new one.
 */
package com.selnenix.cartunes.themes;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnenix.cartunes.R;

public class WidgetTheme {

    long themeId;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int dividerColor;
    public int notificationBackground;
    public Integer widgetBackgroundId;
    IconSet mIconSet;

    public WidgetTheme(ThemeManager m) {
        themeId = m.getThemeResId();
        mIconSet = m.getIconSet();
        primaryTextColor = m.getThemeColorValue(R.attr.widgetPrimaryText, Color.BLACK);
        secondaryTextColor = m.getThemeColorValue(R.attr.widgetSecondaryText, Color.BLACK);
        // Divider and notification background fall back to color resources, and the text colors
        // fall back to opaque black.
        dividerColor = m.getThemeColorValue(R.attr.widgetDividerColor, R.color.divider, true);
        notificationBackground = m.getThemeColorValue(R.attr.notificationBackground, R.color.window_background_dark, true);
        widgetBackgroundId = m.getThemeResourceValue(R.attr.widgetBackground);
    }

    public Bitmap getIcon(WidgetType type, IconSet.Icon icon) {
        return mIconSet.getIcon(type, icon);
    }

    public long getThemeId() {
        return themeId;
    }

}
