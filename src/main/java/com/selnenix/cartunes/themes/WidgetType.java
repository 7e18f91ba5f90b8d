package com.selnenix.cartunes.themes;

import com.selnenix.cartunes.R;

/**
 * The places that show playback icons. Each reads its icon set from its own theme attribute, so a
 * theme can give the player, the home widget and the notification different sets.
 */
public enum WidgetType {
    Player(R.attr.playerIconSet),
    HomeWidget(R.attr.widgetIconSet),
    Notify(R.attr.notificationIconSet);

    private final int mIconSetAttribute;

    WidgetType(int iconSetAttribute) {
        mIconSetAttribute = iconSetAttribute;
    }

    /**
     * The theme attribute whose integer value is an IconSet.IconTheme ordinal.
     */
    public int getIconSetAttribute() {
        return mIconSetAttribute;
    }
}
