/*
 * Switches the theme manager through every theme the store lists and checks that each one supplies
 * every attribute, drawable and icon the screens read, then checks that tinting keeps an icon's
 * pixel size.
 */
package com.selnenix.cartunes.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.StoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode decodes real bitmaps rather than shadow ones, so the sizes compared below
 * are the image's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {

    /**
     * Theme attributes read as values; getThemeIntValue must give a non-null result for each one.
     */
    private static final int[] VALUE_ATTRS = {
            R.attr.playerWheelIconSize, R.attr.playerWheelInnerRadius, R.attr.playerWheelButtonRadius,
            R.attr.playerWheelOuterRadius, R.attr.playerIconNormal, R.attr.playerIconDisabled,
            R.attr.playerIconPressed, R.attr.playerVoiceIcon, R.attr.playerWheelTint,
            R.attr.widgetIconTint, R.attr.widgetPrimaryText, R.attr.widgetSecondaryText,
            R.attr.widgetDividerColor, R.attr.notificationIconTint, R.attr.notificationBackground,
            R.attr.toastTextColor, R.attr.toolbarIconColor, R.attr.tabIndicatorColor,
            R.attr.pagerAnimationType };
    /**
     * Attributes that name drawables; each is resolved to a resource and must tint into a
     * drawable.
     */
    private static final int[] DRAWABLE_ATTRS = {
            R.attr.widgetBackground, R.attr.toastWindowBackground, R.attr.toastInnerBackground,
            R.attr.dialogWindowBackground };

    // CustomControl unboxes the geometry, IconSet indexes by the icon-set values, and the toast and
    // dialog load the backgrounds: every theme the store sells must give them all.
    @Test
    public void everyStoreThemeGivesWhatTheScreensRead() {
        ThemeManager tm = ThemeManager.getInstance();
        for (StoreItem item : ThemeManager.getStoreItems(RuntimeEnvironment.getApplication().getResources())) {
            // The manager is a singleton, so the theme set here is the one the reads below see,
            // and the last store theme stays set when the test ends.
            tm.setTheme(item.getSku());
            for (int attr : VALUE_ATTRS) {
                // The failure message carries the sku and the attribute id to name what is
                // missing.
                assertNotNull(item.getSku() + " " + attr, tm.getThemeIntValue(attr));
            }
            for (int attr : DRAWABLE_ATTRS) {
                assertNotNull(item.getSku(), tm.getTintedDrawable(tm.getThemeResourceValue(attr), R.attr.colorAccent));
            }
            for (WidgetType type : WidgetType.values()) {
                for (IconSet.Icon icon : IconSet.Icon.values()) {
                    // Every pairing of widget type and icon must resolve, not just the ones a
                    // single screen uses.
                    assertNotNull(item.getSku() + " " + type + " " + icon, tm.getIconSet().getIcon(type, icon));
                }
            }
        }
    }

    // The widget and notification icons are tinted copies of the whole icon.
    @Test
    public void tintedIconKeepsItsSize() {
        Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.buttons_play);
        Bitmap tinted = ThemeManager.getInstance().getTintedBitmap(R.drawable.buttons_play, R.attr.widgetIconTint);
        assertEquals(icon.getWidth(), tinted.getWidth());
        assertEquals(icon.getHeight(), tinted.getHeight());
    }
}
