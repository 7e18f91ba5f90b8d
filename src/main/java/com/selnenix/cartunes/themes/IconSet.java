/*
 * Loads and caches the bitmaps for the player controls in three variants: untinted for the in-app
 * player, and tinted copies for the home widget and for the notification. onThemeChanged reads one
 * icon style per WidgetType from the ThemeManager, maps each to an IconTheme, and fills the three
 * arrays indexed by Icon ordinal. The Icon enum resolves a drawable id from a lazily built table
 * of style rows and icon columns. getIcon then just picks the array that matches the caller's
 * WidgetType.
 */
package com.selnenix.cartunes.themes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnenix.cartunes.R;

/**
 * This class provides selective modification of icons based on the theme properties
 */
public class IconSet
{
    /**
     * Each array has one slot per Icon, indexed by ordinal.
     */
    Bitmap[] untintedPlayerIcons, tintedWidgetIcons, tintedNotifyIcons;
    ThemeManager themeManager;
    Context context;
    /**
     * Last applied styles; mPlayerIconTheme starts null, so the first onThemeChanged decodes every
     * player icon.
     */
    IconTheme mPlayerIconTheme, mNotifyIconTheme, mWidgetIconTheme;

    public IconSet(Context c, ThemeManager themeManager)
    {
        context = c;
        this.themeManager = themeManager;
        untintedPlayerIcons = new Bitmap[Icon.values().length];
        tintedNotifyIcons = new Bitmap[Icon.values().length];
        tintedWidgetIcons = new Bitmap[Icon.values().length];
        onThemeChanged();
    }

    public Bitmap getIcon(WidgetType type, Icon icon)
    {
        int index = icon.index();
        // Any type other than Notify or HomeWidget, Player included, gets the untinted bitmap.
        Bitmap ret = (type == WidgetType.Notify) ?
                tintedNotifyIcons[index]
                : (type == WidgetType.HomeWidget) ?
                tintedWidgetIcons[index]
                : untintedPlayerIcons[index];
        return ret;
    }

    public void onThemeChanged()
    {
        // Get the selected icon theme for each widget type
        IconTheme playerIcons = IconTheme.Ring;
        IconTheme widgetIcons = IconTheme.Ring;
        IconTheme notificationIcons = IconTheme.Ring;

        if (themeManager != null)
        {
            int playerIconValue = themeManager.getThemeIntValue(
                    WidgetType.Player.getIconSetAttribute(), 0);
            int widgetIconValue = themeManager.getThemeIntValue(
                    WidgetType.HomeWidget.getIconSetAttribute(), 0);
            int notificationIconValue = themeManager.getThemeIntValue(
                    WidgetType.Notify.getIconSetAttribute(), 0);
            // The stored value is an IconTheme ordinal with default 0, meaning Simple; a value
            // outside 0..2 throws ArrayIndexOutOfBoundsException.
            playerIcons = IconTheme.values()[playerIconValue];
            widgetIcons = IconTheme.values()[widgetIconValue];
            notificationIcons = IconTheme.values()[notificationIconValue];
        }
        Resources r = context.getResources();
        int widgetIconTintAttr = R.attr.widgetIconTint;
        int notificationIconTintAttr = R.attr.notificationIconTint;

        // Load the bitmaps for this theme
        for (IconSet.Icon icon : IconSet.Icon.values())
        {
            // Player icons
            int index = icon.index();
            // Player bitmaps are decoded again only when the player style changed since the last
            // call.
            if (mPlayerIconTheme != playerIcons)
            {
                untintedPlayerIcons[index] =
                        BitmapFactory.decodeResource(r,
                                icon.getResId(playerIcons));
            }

            // Widget
            // Notification bar icons
            if (icon.isWidgetIcon() && themeManager != null)
            {
                tintedWidgetIcons[index] =
                        themeManager.getTintedBitmap(icon.getResId(widgetIcons), widgetIconTintAttr);
                tintedNotifyIcons[index] =
                        themeManager.getTintedBitmap(icon.getResId(notificationIcons), notificationIconTintAttr);
            }
            else {
                // Non-widget icons share the untinted bitmap object in all three arrays.
                tintedNotifyIcons[index] = untintedPlayerIcons[index];
                tintedWidgetIcons[index] = untintedPlayerIcons[index];
            }

        }

        mPlayerIconTheme = playerIcons;
        mNotifyIconTheme = notificationIcons;
        mWidgetIconTheme = widgetIcons;
    }


    /**
     * The declaration order must match the columns of the resource table, since index() is the
     * ordinal.
     */
    public enum Icon
    {
        Play_Pause,
        Next,
        Previous,
        Playlist,
        Infinite,
        Shuffle,
        Repeat,
        Voice,
        Play,
        Pause;

        /**
         * Built once per constant on first use; holds one row per IconTheme.
         */
        int[][] resIds;

        int getResId(IconTheme theme)
        {
            if (resIds == null)
            {
                createFullResourceIdArray();
            }
            // For example, Next with Ring looks up resIds[1][1], buttons_next_ring.
            return resIds[theme.index()][index()];
        }

        int index()
        {
            return this.ordinal();
        }

        // Rows follow the IconTheme order, columns follow the Icon order
        void createFullResourceIdArray()
        {
            // In the Ring and Chrome rows, Play and Pause both map to the combined play_pause
            // drawable of that style.
            resIds = new int[][]
                    {
                            {
                                    R.drawable.buttons_play_pause,
                                    R.drawable.buttons_next,
                                    R.drawable.buttons_previous,
                                    R.drawable.buttons_playlist,
                                    R.drawable.buttons_infinite,
                                    R.drawable.buttons_shuffle,
                                    R.drawable.buttons_repeat,
                                    R.drawable.buttons_voice,
                                    R.drawable.buttons_play,
                                    R.drawable.buttons_pause
                            },
                            {
                                    R.drawable.buttons_play_pause_ring,
                                    R.drawable.buttons_next_ring,
                                    R.drawable.buttons_previous_ring,
                                    R.drawable.buttons_playlist_ring,
                                    R.drawable.buttons_infinite_ring,
                                    R.drawable.buttons_shuffle_ring,
                                    R.drawable.buttons_repeat_ring,
                                    R.drawable.buttons_voice_ring,
                                    R.drawable.buttons_play_pause_ring,
                                    R.drawable.buttons_play_pause_ring
                            },
                            {
                                    R.drawable.buttons_play_pause_chrome_red,
                                    R.drawable.buttons_next_chrome_red,
                                    R.drawable.buttons_previous_chrome_red,
                                    R.drawable.buttons_playlist_chrome_red,
                                    R.drawable.buttons_infinite_chrome_red,
                                    R.drawable.buttons_shuffle_chrome_red,
                                    R.drawable.buttons_repeat_chrome_red,
                                    R.drawable.buttons_voice_chrome_red,
                                    R.drawable.buttons_play_pause_chrome_red,
                                    R.drawable.buttons_play_pause_chrome_red
                            }

                    };
        }

        /**
         * Six of the ten icons: the transport buttons and Voice.
         */
        public boolean isWidgetIcon()
        {
            return (this == Icon.Play ||
                    this == Icon.Pause ||
                    this == Icon.Voice ||
                    this == Icon.Play_Pause ||
                    this == Icon.Previous ||
                    this == Icon.Next);
        }

    }

    /**
     * The order must match the table rows and the stored theme values, since index() is the
     * ordinal.
     */
    public enum IconTheme
    {
        Simple,
        Ring,
        Chrome;
        int index()
        {
            return this.ordinal();
        }
    }

}
