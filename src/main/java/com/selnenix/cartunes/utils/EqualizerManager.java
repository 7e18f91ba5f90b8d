/*
 * Persists and restores the state of an Android Equalizer in the default SharedPreferences. Status
 * and preset changes both end in saveEqualizer, which stores the serialized settings, the enabled
 * flag and whether the current preset counts as custom. loadEqualizer reads those keys back and
 * picks between setProperties and band-by-band writes. A separate key holds the user's custom band
 * levels, which loadCustomPreset and saveCustomPreset manage. A preset index of -1, or any index
 * at or above the device's preset count, means custom throughout.
 */
package com.selnenix.cartunes.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;

public class EqualizerManager {

	/**
	 * When enabling, toasts either the active built-in preset name or the custom label. The state
	 * is saved at the end on every path, including a null equalizer, because saveEqualizer returns
	 * early on null itself.
	 */
	public static void setEqualizerStatus(Context context, Equalizer mEqualizer, boolean enabled) {
		if(mEqualizer == null) {
			// Do nothing
		}
		else if(!enabled) {
			mEqualizer.setEnabled(false);
		}
		else if(mEqualizer.getCurrentPreset() >= 0 && mEqualizer.getCurrentPreset()  < mEqualizer.getNumberOfPresets()) {
			mEqualizer.setEnabled(true);
			String presetName = mEqualizer.getPresetName(mEqualizer.getCurrentPreset());
			showPresetToast(context, presetName);
		}
		else {
			// Custom preset
			mEqualizer.setEnabled(true);
			String presetName = context.getString(R.string.equalizer_custom_preset_name);
			showPresetToast(context, presetName);
		}
		
		saveEqualizer(context, mEqualizer);
	}
	
	public static void setEqualizerPreset(Context context, Equalizer mEqualizer, int presetNumber) {
		String presetName = mEqualizer.getPresetName((short)presetNumber);
		CarTunesApp.log(LogLevel.INFO, "EqualizerManager: Setting EQ to %s (%d)", presetName, presetNumber);
		
		// Example with 5 presets: 3 selects built-in preset 3. -1 or 5 loads the stored custom
		// bands, and if none are stored only the enabling and saving below happen.
		if(presetNumber >= 0 && presetNumber < mEqualizer.getNumberOfPresets()) {
			mEqualizer.usePreset((short)presetNumber);
			showPresetToast(context, presetName);
		}
		else {
			//custom, act the same as equalizer fragment
			Equalizer.Settings customPreset = loadCustomPreset(context);
			if(customPreset != null) {
				applyEqualizerSettingManually(mEqualizer, customPreset);
				String customPresetName = context.getString(R.string.equalizer_custom_preset_name);
				showPresetToast(context, customPresetName);
			}
		}
		
		// The equalizer ends enabled whichever branch ran, and the save records the new bands
		// together with that flag.
		mEqualizer.setEnabled(true);
		saveEqualizer(context, mEqualizer);
	}
	
	private static void showPresetToast(Context context, String presetName) {
		CarTunesApp.showToast(context, presetName);
	}
	
	public static void saveEqualizer(Context context, Equalizer mEqualizer) {
		if(!CarTunesApp.isEqualizerAvailable() || mEqualizer == null) {
			return;
		}
		
		try {
			Equalizer.Settings eq_settings = mEqualizer.getProperties();
			// Clamps curPreset before serializing, so a stored string never carries an index at or
			// above the device's preset count.
			fixSamsungBug(mEqualizer, eq_settings);
			CarTunesApp.log(LogLevel.VERBOSE, "Saving EQ settings=%s", eq_settings.toString());
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor prefEditor = prefs.edit();
			
			prefEditor.putString("eq_settings", eq_settings.toString());
			prefEditor.putBoolean("eq_enabled", mEqualizer.getEnabled());
			
			//Custom preset when the current preset is out of range
			boolean useCustomPreset = (mEqualizer.getCurrentPreset() < 0 || mEqualizer.getCurrentPreset() >= mEqualizer.getNumberOfPresets());
			prefEditor.putBoolean("eq_use_custom_preset", useCustomPreset);
			
			prefEditor.commit();
		} catch (Exception e) {
			CarTunesApp.sendException(e);
		}
	}
	
    public static void loadEqualizer(Context context, Equalizer mEqualizer) {
    	if(!CarTunesApp.isEqualizerAvailable() ||mEqualizer == null) {
    		return;
    	}
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored, the defaults are disabled and not custom. Without eq_settings, only
		// the enabled flag is applied.
		boolean is_enabled = prefs.getBoolean("eq_enabled", false);
		boolean is_custom = prefs.getBoolean("eq_use_custom_preset", false);
		
		String eq_settings = prefs.getString("eq_settings", null);
		CarTunesApp.log(LogLevel.VERBOSE, "********* loadEqualizerValues, enabled=%b, hasControl=%b, isCustom=%b", is_enabled, mEqualizer.hasControl(), is_custom);
		
		if(eq_settings != null) {
			try {
				Equalizer.Settings mEQ = new Equalizer.Settings(eq_settings);
				
				CarTunesApp.log(LogLevel.VERBOSE, "Setting EQ to=%s", eq_settings);
				
				// Custom settings are written band by band rather than through setProperties.
				if(is_custom) {
					applyEqualizerSettingManually(mEqualizer, mEQ);
				}
				else {
					mEqualizer.setProperties(mEQ);
				}
			} catch(Exception e) {
				CarTunesApp.sendException(e);
			}
		}

		// Applied last and outside the try, so the stored on/off choice holds even when the
		// settings string fails to parse.
		mEqualizer.setEnabled(is_enabled);
    }
	
    /**
     * Returns null when no custom preset is stored or the stored string cannot be parsed; a parse
     * failure is reported through sendException.
     */
    public static Equalizer.Settings loadCustomPreset(Context context) {
		SharedPreferences prefs_custom = PreferenceManager.getDefaultSharedPreferences(context);
		String eq_custom_preset_string = prefs_custom.getString("eq_custom_preset", null);
		
		if(eq_custom_preset_string != null) {
			try {
				return new Equalizer.Settings(eq_custom_preset_string);
			} catch(Exception e) {
				CarTunesApp.sendException(e);
			}
		}
		
		return null;
    }
	
	public static void applyEqualizerSettingManually(Equalizer mEqualizer, Equalizer.Settings mEQ) {
		if(!CarTunesApp.isEqualizerAvailable() ||mEqualizer == null || mEQ == null)
			return;
		
		CarTunesApp.log(LogLevel.VERBOSE, "EqualizerFragment.applyCustomPreset()");		
		fixSamsungBug(mEqualizer, mEQ);
		
		// Precondition: mEQ.bandLevels needs at least as many entries as the device reports bands,
		// because the loop indexes it by the device's band count.
		for(short i = 0; i < mEqualizer.getNumberOfBands(); i ++) {	
			mEqualizer.setBandLevel(i, mEQ.bandLevels[i]);
		}
	}
	
	public static void saveCustomPreset(Context context, Equalizer mEqualizer, Equalizer.Settings mEQ) {
		if(!CarTunesApp.isEqualizerAvailable())
			return;
		
		fixSamsungBug(mEqualizer, mEQ);
		
		SharedPreferences prefs_custom = PreferenceManager.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs_custom.edit();

		// A null mEQ stores a null string, so a later loadCustomPreset returns null.
		prefEditor.putString("eq_custom_preset", mEQ == null ? null : mEQ.toString());
		prefEditor.commit();
	}
	
	/**
	 * Mutates mEQ in place by setting an out-of-range curPreset to -1, which the rest of this
	 * class treats as custom. A null mEQ is ignored.
	 */
	public static void fixSamsungBug(Equalizer mEqualizer, Equalizer.Settings mEQ) {
		//Current preset can be higher than the number of presets available
		if(mEQ != null && mEQ.curPreset >= mEqualizer.getNumberOfPresets())
			mEQ.curPreset = -1;
	}
}
