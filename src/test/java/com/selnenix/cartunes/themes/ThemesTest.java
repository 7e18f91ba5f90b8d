package com.selnenix.cartunes.themes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.StoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {

    private static final int[] VALUE_ATTRS = {
            R.attr.playerWheelIconSize, R.attr.playerWheelInnerRadius, R.attr.playerWheelButtonRadius,
            R.attr.playerWheelOuterRadius, R.attr.playerIconNormal, R.attr.playerIconDisabled,
            R.attr.playerIconPressed, R.attr.playerVoiceIcon, R.attr.playerWheelTint,
            R.attr.widgetIconTint, R.attr.widgetPrimaryText, R.attr.widgetSecondaryText,
            R.attr.widgetDividerColor, R.attr.notificationIconTint, R.attr.notificationBackground,
            R.attr.toastTextColor, R.attr.toolbarIconColor, R.attr.tabIndicatorColor,
            R.attr.pagerAnimationType };
    private static final int[] DRAWABLE_ATTRS = {
            R.attr.widgetBackground, R.attr.toastWindowBackground, R.attr.toastInnerBackground,
            R.attr.dialogWindowBackground };

    // CustomControl unboxes the geometry, IconSet indexes by the icon-set values, and the toast and
    // dialog load the backgrounds: every theme the store sells must give them all.
    @Test
    public void everyStoreThemeGivesWhatTheScreensRead() {
        ThemeManager tm = ThemeManager.getInstance();
        for (StoreItem item : ThemeManager.getStoreItems(RuntimeEnvironment.getApplication().getResources())) {
            tm.setTheme(item.getSku());
            for (int attr : VALUE_ATTRS) {
                assertNotNull(item.getSku() + " " + attr, tm.getThemeIntValue(attr));
            }
            for (int attr : DRAWABLE_ATTRS) {
                assertNotNull(item.getSku(), tm.getTintedDrawable(tm.getThemeResourceValue(attr), R.attr.colorAccent));
            }
            for (WidgetType type : WidgetType.values()) {
                for (IconSet.Icon icon : IconSet.Icon.values()) {
                    assertNotNull(item.getSku() + " " + type + " " + icon, tm.getIconSet().getIcon(type, icon));
                }
            }
        }
    }

    // The player's tint keeps each pixel's lightness: white takes the color, mid-grey half of it.
    @Test
    public void adjustColorTintsByLightness() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.WHITE);
        bitmap.setPixel(1, 0, Color.rgb(128, 128, 128));
        Bitmap out = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(ColorFilterGenerator.adjustColor(0xFF40C0FF));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);

        assertNear(0x40, 0xC0, 0xFF, out.getPixel(0, 0));
        assertNear(0x20, 0x60, 0x80, out.getPixel(1, 0));
    }

    private static void assertNear(int r, int g, int b, int color) {
        assertTrue(Integer.toHexString(color), Color.alpha(color) == 0xFF && Math.abs(Color.red(color) - r) <= 1
                && Math.abs(Color.green(color) - g) <= 1 && Math.abs(Color.blue(color) - b) <= 1);
    }
}
