/*
 * Defines the store's fixed catalog as enums that all implement ItemDefinition, so callers can
 * treat themes, theme sets, combo packs and plugins the same way. Each SKU is built from the
 * constant's name plus a prefix for its type, so renaming a constant can change its SKU. What a
 * combo pack contains is never stored. ComboPack works it out by asking each Theme and Plugin
 * constant whether it belongs to that pack. getFullSkuList collects the SKUs of all four enums
 * into one list.
 */
package com.selnenix.cartunes.store;

import android.content.res.Resources;
import android.graphics.Color;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.AlbumArtPlugin;
import com.selnenix.cartunes.plugins.CrossfadePlugin;
import com.selnenix.cartunes.plugins.EqualizerPlugin;
import com.selnenix.cartunes.plugins.SleepTimerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Interfaces and Enumerations of CarTunes store items.
 * 
 */
public class StoreCatalogDefinition {
	
	// ///////////////////////////////////////////////
	// Interfaces
	
	public enum ItemType {
		/**
		 * Tag returned by getItemType, with one value for each implementing enum below.
		 */
		ComboPack,
		Plugin,
		Theme,
		ThemeSet
	}
	
	/**
	 * Shared view of a catalog entry. ThemeSet returns 0 for the category and image ids and null
	 * for the info text, so callers must allow for those values.
	 */
	public interface ItemDefinition {
		public String getSku();
		public String getDefaultName();
		public String getInfoText(Resources res);
		public int getCategoryNameResId();
		public int getImageResourceId();
		public ItemType getItemType();
	}

	// ///////////////////////////////////////////////
	// General Store Catalog methods
	
	/**
	 * Returns a list of all SKUs from ComboPack, ThemeSet, Theme, and Plugin definitions.
	 * This list is always ordered the same: ComboPack, then ThemeSet, then Theme, then Plugin.
	 * 
	 * @return List of SKU strings.
	 */
	public static List<String> getFullSkuList() {
		// A new list is built on every call. With the constants shown it holds 3 pack SKUs, then 8
		// theme-set SKUs (including the hidden Other set), then 46 theme SKUs and 6 plugin SKUs,
		// 63 in all.
		List<String> skuList = new ArrayList<String>();
		
		// ComboPacks
		for (ComboPack comboPack : ComboPack.values()) {
			skuList.add(comboPack.getSku());
		}
		
		// Theme Packs (Sets)
		for (ThemeSet themePack : ThemeSet.values()) {
			skuList.add(themePack.getSku());
		}
		
		// Themes
		for (Theme theme : Theme.values()) {
			skuList.add(theme.getSku());
		}
		
		// Plugins
		for (Plugin plugin : Plugin.values()) {
			skuList.add(plugin.getSku());
		}
		
		return skuList;
	}

	/**
	 * Enumeration of themes in CarTunes.
	 * 
	 */
	public enum Theme implements ItemDefinition
	{
		// Basic Black
		
		Default_Blue(R.drawable.theme_default_blue, R.style.Theme_CarTunes_Dark_Default, ThemeSet.Basic_Black),
		
		Dark_Orange(R.drawable.theme_dark_orange, R.style.Theme_CarTunes_Dark_Orange, ThemeSet.Basic_Black),
		
		Dark_Green(R.drawable.theme_dark_green, R.style.Theme_CarTunes_Dark_Green, ThemeSet.Basic_Black),
		
		Dark_Pink(R.drawable.theme_dark_pink, R.style.Theme_CarTunes_Dark_Pink, ThemeSet.Basic_Black),
		
		Dark_Purple(R.drawable.theme_dark_purple, R.style.Theme_CarTunes_Dark_Purple, ThemeSet.Basic_Black),
		
		Dark_Red(R.drawable.theme_dark_red, R.style.Theme_CarTunes_Dark_Red, ThemeSet.Basic_Black),
		
		Dark_Yellow(R.drawable.theme_dark_yellow, R.style.Theme_CarTunes_Dark_Yellow, ThemeSet.Basic_Black),
		
		// Solid Color - White
		
		White_Blue(R.drawable.theme_white_blue, R.style.Theme_CarTunes_White_Blue, ThemeSet.Basic_White),
		
		White_Orange(R.drawable.theme_white_orange, R.style.Theme_CarTunes_White_Orange, ThemeSet.Basic_White),
		
		White_Green(R.drawable.theme_white_green, R.style.Theme_CarTunes_White_Green, ThemeSet.Basic_White),
		
		White_Navy(R.drawable.theme_white_navy, R.style.Theme_CarTunes_White_Navy, ThemeSet.Basic_White),

		White_Pink(R.drawable.theme_white_pink, R.style.Theme_CarTunes_White_Pink, ThemeSet.Basic_White),
		
		White_Purple(R.drawable.theme_white_purple, R.style.Theme_CarTunes_White_Purple, ThemeSet.Basic_White),
		
		White_Red(R.drawable.theme_white_red, R.style.Theme_CarTunes_White_Red, ThemeSet.Basic_White),
		
		// Color Blocks
		
		Block_Cherry(R.drawable.theme_block_cherry, R.style.Theme_CarTunes_Block_Cherry, ThemeSet.Color_Block),
		
		Block_Grape(R.drawable.theme_block_grape, R.style.Theme_CarTunes_Block_Grape, ThemeSet.Color_Block),
		
		Block_Gray(R.drawable.theme_block_gray, R.style.Theme_CarTunes_Block_Gray, ThemeSet.Color_Block),
		
		Block_Blue(R.drawable.theme_block_blue, R.style.Theme_CarTunes_Block_Blue, ThemeSet.Color_Block),
		
		Block_Red(R.drawable.theme_block_red, R.style.Theme_CarTunes_Block_Red, ThemeSet.Color_Block),
		
		Block_Orange(R.drawable.theme_block_orange, R.style.Theme_CarTunes_Block_Orange, ThemeSet.Color_Block),
		
		Block_Green(R.drawable.theme_block_green, R.style.Theme_CarTunes_Block_Green, ThemeSet.Color_Block),
		
		Block_Pink(R.drawable.theme_block_pink, R.style.Theme_CarTunes_Block_Pink, ThemeSet.Color_Block),
		
		Block_Purple(R.drawable.theme_block_purple, R.style.Theme_CarTunes_Block_Purple, ThemeSet.Color_Block),
		
		// Plastic
	
		Plastic_Purple(R.drawable.theme_plastic_purple, R.style.Theme_CarTunes_Plastic_Purple, ThemeSet.White_Plastic),
	
		Plastic_Red(R.drawable.theme_plastic_red, R.style.Theme_CarTunes_Plastic_Red, ThemeSet.White_Plastic),

		Plastic_Blue(R.drawable.theme_plastic_blue, R.style.Theme_CarTunes_Plastic_Blue, ThemeSet.White_Plastic),

		Plastic_Orange(R.drawable.theme_plastic_orange, R.style.Theme_CarTunes_Plastic_Orange, ThemeSet.White_Plastic),
		
		Plastic_Green(R.drawable.theme_plastic_green, R.style.Theme_CarTunes_Plastic_Green, ThemeSet.White_Plastic),

		Plastic_Pink(R.drawable.theme_plastic_pink, R.style.Theme_CarTunes_Plastic_Pink, ThemeSet.White_Plastic),
		
		// Chrome
		
		Chrome_Gunmetal(R.drawable.theme_chrome_gunmetal, R.style.Theme_CarTunes_Chrome_Gun_Metal, ThemeSet.Chrome),
		
		Chrome_Grape(R.drawable.theme_chrome_grape, R.style.Theme_CarTunes_Chrome_Grape, ThemeSet.Chrome),
		
		Chrome_Blue(R.drawable.theme_chrome_blue, R.style.Theme_CarTunes_Chrome_Blue, ThemeSet.Chrome),
		
		Chrome_Cherry(R.drawable.theme_chrome_cherry, R.style.Theme_CarTunes_Chrome_Cherry, ThemeSet.Chrome),
		
		Chrome_Green(R.drawable.theme_chrome_green, R.style.Theme_CarTunes_Chrome_Green, ThemeSet.Chrome),

		// Craqueleur
		
		Craqueleur_Red(R.drawable.theme_craqueleur_red, R.style.Theme_CarTunes_Craqueleur_Red, ThemeSet.Craqueleur),

		Craqueleur_Purple(R.drawable.theme_craqueleur_purple, R.style.Theme_CarTunes_Craqueleur_Purple, ThemeSet.Craqueleur),
		
		Craqueleur_Pink(R.drawable.theme_craqueleur_pink, R.style.Theme_CarTunes_Craqueleur_Pink, ThemeSet.Craqueleur),
		
		Craqueleur_Blue(R.drawable.theme_craqueleur_blue, R.style.Theme_CarTunes_Craqueleur_Blue, ThemeSet.Craqueleur),
		
		Craqueleur_Orange(R.drawable.theme_craqueleur_orange, R.style.Theme_CarTunes_Craqueleur_Orange, ThemeSet.Craqueleur),

		Craqueleur_Green(R.drawable.theme_craqueleur_green, R.style.Theme_CarTunes_Craqueleur_Green, ThemeSet.Craqueleur),		
		
		// Animal Print
		
		Leopard_Snow(R.drawable.theme_leopard_snow, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Snow, ThemeSet.Animal_Print),
		Leopard_Dark(R.drawable.theme_leopard_dark, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Gold, ThemeSet.Animal_Print),
		Leopard_Light(R.drawable.theme_leopard_light, R.style.Theme_CarTunes_Light_Leopard_Gold, ThemeSet.Animal_Print),
		
		/**
		 * Zebra is the only theme built with the five-argument constructor. Its name argument is
		 * null, so its SKU is still derived from the constant name. Its info id makes getInfoText
		 * return the license string.
		 */
		Zebra(R.drawable.theme_zebra, R.style.Theme_CarTunes_Dark_Plastic_Zebra_Gold, ThemeSet.Animal_Print, null, R.string.license_zebra_stripes),
		
		// ////////////////////////////////////////
		// Other (hidden set)
		
		Smooth_Black(R.drawable.theme_smooth_black, R.style.Theme_CarTunes_Dark_Smooth_Black, ThemeSet.Other),
		
		/**
		 * Both themes in Other belong to a hidden set. isPartOfCombo therefore leaves them out of
		 * Infinity, and they fall through to false for the other packs as well.
		 */
		Glass_Blue(R.drawable.theme_default_blue, R.style.Theme_CarTunes_Dark_Plastic_Zebra_Gold, ThemeSet.Other);



		/**
		 * These fields are set once in the constructor. mSku is null for every constant here, so
		 * getSku always derives the SKU from the name.
		 */
		int mStyleId;
		int mImageResId;
		String mSku = null;
		ThemeSet mThemeSet = null;
		int mInfoResId = 0;
		
		private Theme(int imageId, int styleId, ThemeSet themeSet) {
			this(imageId, styleId, themeSet, null, 0);
		}
		
		private Theme(int imageId, int styleId, ThemeSet themeSet, String name, int infoId) {
			mSku = name;
			
			mStyleId = styleId;
			mImageResId = imageId;
			mThemeSet = themeSet;
			
			mInfoResId = infoId;
		}
		
		public String getSku()
		{
			// For example, Dark_Orange yields theme_dark_orange. Locale.US keeps the lowercasing
			// the same whatever the device locale is.
			return (mSku != null) ? mSku : "theme_" + name().toLowerCase(Locale.US);
		}
		
		public String getDefaultName() {
			// Underscores become spaces, so Chrome_Gunmetal shows as Chrome Gunmetal.
			// StoreItem.getName falls back to this when the store has supplied no title.
			return name().replace('_', ' ');
		}
		
		public String getInfoText(Resources res)
		{
			// An id of zero means there is no info text, so every theme except Zebra returns null
			// here.
			return (mInfoResId > 0) ? res.getString(mInfoResId) : null;
		}
		
		public int getStyleId() {
			return mStyleId;
		}
		
		public int getImageResourceId() {
			return mImageResId;
		}
		
		public int getCategoryNameResId() {
			return R.string.market_category_themes;
		}

		@Override
		public ItemType getItemType() {
			return ItemType.Theme;
		}
		
		public ThemeSet getThemePack() {
			return mThemeSet;
		}
		
		/**
		 * Denotes themes that come free with the app itself.
		 */
		public boolean isFree() {
			// StoreItem copies this value into its isFree flag. StoreItem.setBillingData later
			// clears that flag.
			return (this == Default_Blue);
		}
		
		public boolean isPartOfCombo(ComboPack pack) {
			// Infinity takes every theme whose set is not hidden, which is 44 of the 46 here. For
			// the other packs, six Dark and White themes belong to both Bronze and Silver, four
			// more belong only to Silver, and every other theme belongs to neither. For example,
			// Dark_Green with Silver is true, while Block_Blue with Bronze is false.
			boolean retVal = true;
			
			if (pack == ComboPack.Infinity) {
				if (mThemeSet.isHidden()) {
					retVal = false;
				}
			}
			
			// Bronze
			else if (this == Dark_Green || this == Dark_Pink || this == Dark_Orange || 
					 this == White_Blue || this == White_Green || this == White_Orange) {
				retVal = (pack == ComboPack.Bronze || pack == ComboPack.Silver);
			}
			
			// Silver
			else if (this == Block_Blue || this == Block_Red || 
					 this == Plastic_Purple || this == Craqueleur_Red) {
				retVal = (pack == ComboPack.Silver);
			}
			
			else {
				retVal = false;
			}
			
			return retVal;
		}
		
		public static Theme getThemeFromSku(String sku) {
			// Scans values() one by one. A null, empty or unknown SKU returns null, so callers
			// must check the result.
			Theme retVal = null;
			
			if (sku != null && !sku.isEmpty()) {
				for (Theme theme : values()) {
					if (theme.getSku().equals(sku)) {
						retVal = theme;
						break;
					}
				}
			}
			
			return retVal;
		}
	}
	
	
	/**
	 * Groups themes for display. Every set except Other is visible, and each set takes its SKU
	 * from its name.
	 */
	public enum ThemeSet implements ItemDefinition {
		
		Basic_Black,
		Basic_White,
		Color_Block,
		Craqueleur,
		Chrome,
		Animal_Print,
		White_Plastic,
		
		Other(true);
		
		
		private boolean isHidden = false;

		private ThemeSet() {
			this(false);
		}
		
		private ThemeSet(boolean isHidden) {
			this.isHidden = isHidden;
		}
		
		public boolean isHidden() {
			return isHidden;
		}
		
		public String getSku()
		{
			// For example, Basic_Black yields theme_pack_basic_black.
			return "theme_pack_" + name().toLowerCase(Locale.US);
		}
		
		public String getDefaultName() {
			return name().replace('_', ' ');
		}
		
		public String getInfoText(Resources res)
		{
			return null;
		}
		
		public int getCategoryNameResId() {
			return 0;
		}
		
		public int getImageResourceId() {
			return 0;
		}
		
		public int getCanvasColor() {
			// Basic_White, White_Plastic and Color_Block get #111111 as their canvas colour. Every
			// other set gets #555555.
			return (this == Basic_White || this == White_Plastic || this == Color_Block) ? 
					Color.parseColor("#111111") : Color.parseColor("#555555");
		}
		
		@Override
		public ItemType getItemType() {
			return ItemType.ThemeSet;
		}
	
	}

	/**
	 * Description of CarTunes packs (ComboPacks).
	 * Offers some Plugins also.
	 */
	public enum ComboPack implements ItemDefinition
	{
		/**
		 * Infinity has no pack name, so getSku falls back to its lowercased name. Silver and
		 * Bronze use the fixed suffixes enhanced and basic.
		 */
		Infinity((R.drawable.theme_accent_image_black), R.drawable.star_white, SubscriptionType.Monthly),
		Silver((R.drawable.theme_accent_image_silver), R.drawable.star_white, SubscriptionType.Yearly, "enhanced"),
		Bronze((R.drawable.theme_accent_image_bronze), R.drawable.star_white, SubscriptionType.Yearly, "basic");
		
		int mImageResId = 0;
		int mIconResId = 0;
		String mPackName; // SKU suffix
		SubscriptionType mSubscriptionType;
		
		private ComboPack(int imageId, int iconId, SubscriptionType type) {
			this(imageId, iconId, type, null);
		}
		
		private ComboPack(int imageId, int iconId, SubscriptionType type, String packName) {
			mImageResId = imageId;
			mIconResId = iconId;
			mSubscriptionType = type;
			mPackName = packName;
		}
		
		public String getSku()
		{
			// Fills mPackName on the first call, so later calls skip this fallback. Infinity gives
			// pack_subscription_infinity and Silver gives pack_subscription_enhanced.
			if (mPackName == null || mPackName.isEmpty()) {
				mPackName = name().toLowerCase(Locale.US);
			}
			return "pack_subscription_" + mPackName;
		}
		
		public String getDefaultName() {
			return name().replace('_', ' ');
		}
		
		public int getImageResourceId() {
			return mImageResId;
		}
		
		public int getIconResourceId() {
			return mIconResId;
		}
		
		public String getInfoText(Resources res){
			// Both counts are recomputed from the Theme and Plugin enums on every call. The
			// themes-only string is chosen only when a pack has themes but no plugins. With the
			// data shown every pack has plugins, so all three use market_pack_combo: Bronze with 6
			// themes and 3 plugins, Silver with 10 and 6, Infinity with 44 and 6.
			int themeQty = getThemeQty();
			int pluginQty = getPluginQty();

			return (themeQty > 0 && pluginQty <= 0) ? 
					res.getString(R.string.market_pack_themes, themeQty) :
					res.getString(R.string.market_pack_combo, themeQty, pluginQty);
		}
		
		public int getCategoryNameResId() {
			return R.string.market_category_packages;
		}
		
		@Override
		public ItemType getItemType() {
			return ItemType.ComboPack;
		}
		
		public SubscriptionType getSubscriptionType() {
			return mSubscriptionType;
		}
		
		public int getThemeQty() {
			// Each theme tests this pack itself, so adding a Theme constant changes the pack
			// totals with no edit here.
			int themeQty = 0;
			for (Theme theme : Theme.values())
			{
				themeQty += theme.isPartOfCombo(this) ? 1 : 0;
			}
			
			return themeQty;
		}
		
		public int getPluginQty() {
			// Counts the same way over Plugin. The result is 6 for Infinity and Silver and 3 for
			// Bronze.
			int pluginQty = 0;
			for (Plugin plugin : Plugin.values())
			{
				pluginQty += plugin.isPartOfCombo(this) ? 1 : 0;
			}
			
			return pluginQty;
		}
		
	}

	/**
	 * StoreItem.getSubscriptionPrice uses this value to choose the price format string.
	 */
	public enum SubscriptionType {
		Monthly,
		Quarterly,
		Yearly
	}
	
	/**
	 * Description of CarTunes plugins.
	 * 
	 */
	public enum Plugin implements ItemDefinition
	{
		/**
		 * The arguments are, in order: detail image, catalog image, icon, preference key and
		 * preferences XML id. Equalizer has a key but passes 0 for the XML id. Ad_Removal uses the
		 * three-argument constructor, so it has neither a key nor an XML id.
		 */
		Equalizer((R.drawable.plugin_eq), R.drawable.theme_accent_image_blue, R.drawable.ic_action_settings, "plugin_prefs_equalizer", 0),
		
		Crossfade((R.drawable.plugin_transitions), R.drawable.theme_accent_image_purple, R.drawable.ic_menu_crossfade, "plugin_prefs_track_transition", R.xml.plugin_prefs_track_transition),
		
		Sleep_Timer((R.drawable.plugin_sleep_timer), R.drawable.theme_accent_image_orange, R.drawable.ic_menu_sleep, "plugin_sleep_timer", R.xml.plugin_prefs_sleep_timer),
		
		Last_FM_Scrobble((R.drawable.plugin_lastfm), R.drawable.theme_accent_image_red, R.drawable.ic_menu_share, "plugin_prefs_lastfm", R.xml.plugin_prefs_lastfm),
		
		Album_Art_Download((R.drawable.default_album_art_large), R.drawable.theme_accent_image_green, R.drawable.ic_menu_gallery, "plugin_prefs_album_art", 
				R.xml.plugin_prefs_album_art),
		
		Ad_Removal((R.drawable.plugin_no_ads), R.drawable.theme_accent_image_road, R.drawable.ic_menu_gallery);
		
		/**
		 * mSku stays null for every constant, so getSku derives SKUs such as
		 * plugin_last_fm_scrobble.
		 */
		int mImageResId = 0;
		int mDetailImageResId = 0;
		int mIconResId = 0;
		int mPrefResId = 0;
		String mPrefKey = null;
		String mSku = null;
		
		private Plugin(int detailImageId, int imageId, int iconId) {
			this(detailImageId, imageId, iconId, null, 0, null);
		}
		
		private Plugin(int detailImageId, int imageId, int iconId, String prefKey, int prefResId) {
			this(detailImageId, imageId, iconId, prefKey, prefResId, null);
		}
		
		private Plugin(int detailImageId, int imageId, int iconId, String prefKey, int prefResId, String name) {
			mSku = name;
			mPrefKey = prefKey;
			mPrefResId = prefResId;
			mDetailImageResId = detailImageId;
			mImageResId = imageId;
			mIconResId = iconId;
		}
		
		public String getSku()
		{
			return (mSku != null) ? mSku : "plugin_" + name().toLowerCase(Locale.US);
		}
		
		public String getDefaultName() {
			return name().replace('_', ' ');
		}
		
		public int getImageResourceId() {
			return mImageResId;
		}
		
		public int getCategoryNameResId() {
			return R.string.market_category_plugins;
		}
		
		public String getInfoText(Resources res)
		{
			return null;
		}
		
		@Override
		public ItemType getItemType() {
			return ItemType.Plugin;
		}
		
		public boolean isPartOfCombo(ComboPack pack) {
			// Infinity includes every plugin. Equalizer, Album_Art_Download and Ad_Removal are in
			// every pack. Sleep_Timer, Crossfade and Last_FM_Scrobble are in Silver and Infinity
			// only. For example, Crossfade with Bronze is false, while Ad_Removal with Bronze is
			// true.
			boolean retVal = true;
			
			if (pack == ComboPack.Infinity) {
				retVal = true;
			} else if (this == Equalizer || this == Album_Art_Download || this == Ad_Removal) {
				retVal = true;
			}
			
			// Silver
			else if (this == Sleep_Timer || this == Crossfade || this == Last_FM_Scrobble) {
				retVal = (pack == ComboPack.Silver);
			}
			
			else {
				retVal = false;
			}
			
			return retVal;
		}
		
		/**
		 * StoreItem copies this value into its isFreeWithPurchase flag when it is built from a
		 * plugin.
		 */
		public boolean isFreeWithPurchase() {
			return (this == Ad_Removal || this == Album_Art_Download);
		}
		
		/**
		 * True for every plugin except Sleep_Timer.
		 */
		public boolean isIncludedWithPro() {
			return (this == Equalizer ||
					this == Album_Art_Download ||
					this == Crossfade ||
					this == Ad_Removal ||
					this == Last_FM_Scrobble );
		}
		
		/**
		 * Ad_Removal is the only plugin without a screen, which matches its lack of a preference
		 * key and preferences XML.
		 */
		public boolean hasUI() {
			return this != Ad_Removal;
		}
		
		public boolean enabledByDefault() {
			return this == Album_Art_Download || this == Ad_Removal;
		}

		public int getItemDetailImageResId() {
			return mDetailImageResId;
		}
		
		public int getIconResourceId() {
			return mIconResId;
		}
		
		public int getPrefsResourceId() {
			return mPrefResId;
		}
		
		public String getPrefKey() {
			return mPrefKey;
		}
		
		public Class<? extends com.selnenix.cartunes.plugins.Plugin> getPluginClass() {
			// Returns null for Last_FM_Scrobble and Ad_Removal, so callers must handle plugins
			// that have no implementing class.
			return (this == Equalizer) ? EqualizerPlugin.class :
					(this == Sleep_Timer) ? SleepTimerPlugin.class :
						(this == Crossfade) ? CrossfadePlugin.class :
							(this == Album_Art_Download) ? AlbumArtPlugin.class : null;
		}
		
		public static Plugin getPluginForPrefKey(String key) {
			// The call is key.equals(plugin key), so Ad_Removal's null key never matches. A null
			// or unknown key returns null.
			Plugin retVal = null;
			
			if (key != null) {
				for (Plugin plugin : values()) {
					if (key.equals(plugin.getPrefKey())) {
						retVal = plugin;
						break;
					}
				}
			}
			
			return retVal;
		}
		
	}
}
