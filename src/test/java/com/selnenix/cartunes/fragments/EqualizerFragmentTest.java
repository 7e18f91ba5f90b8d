/*
 * The equalizer screen is driven through its toggle, preset list and band slider, and after each
 * change the test checks what a newly made MediaPlayerManager loads as its equalizer. The two
 * shadows give the platform Equalizer five bands, two presets and control, so the screen and the
 * manager can read and set it. Each assertion builds a fresh manager in loadedEqualizer rather
 * than reading the screen's own equalizer.
 */
package com.selnenix.cartunes.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.engine.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadows replace Robolectric's AudioEffect and Equalizer for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPresetEqualizer.class, ShadowControlledEffect.class})
public class EqualizerFragmentTest {

    private Application mApp;

    @Test
    public void toggleAPresetAndABandChangeAreLoadedByANewPlayer() {
        mApp = RuntimeEnvironment.getApplication();
        TestHost.startPlaybackService(mApp);
        EqualizerActivity activity = Robolectric.setupActivity(EqualizerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton toggle = activity.getToolbarToggle();
        ListView presets = (ListView) activity.findViewById(R.id.equalizerPresets);
        // One row per preset plus one extra row.
        assertEquals(ShadowPresetEqualizer.PRESETS.length + 1, presets.getCount());

        toggle.performClick();
        assertTrue(loadedEqualizer().getEnabled());

        presets.performItemClick(null, 1, 1);
        assertEquals(1, loadedEqualizer().getCurrentPreset());

        // Band sliders are tagged with their band index as a Short, and findViewWithTag compares
        // with equals, so the tag must be (short) 2, not the int 2.
        SeekBar band = (SeekBar) activity.findViewById(R.id.equalizerBands).findViewWithTag((short) 2);
        // The listener is called with fromUser true, as a drag would call it, setting band 2 to
        // 300.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 300, true);
        Equalizer loaded = loadedEqualizer();
        assertEquals(300, loaded.getBandLevel((short) 2));
        assertTrue(loaded.getEnabled());
        // A hand-set band leaves no preset chosen, so the checked row is the extra one at index
        // PRESETS.length, which is 2.
        assertEquals(ShadowPresetEqualizer.PRESETS.length, presets.getCheckedItemPosition());

        toggle.performClick();
        assertFalse(loadedEqualizer().getEnabled());
    }

    /** What a player made after this would play with: MediaPlayerManager loads the saved equalizer. */
    private Equalizer loadedEqualizer() {
        // The second constructor argument is null, and the private getEqualizer is reached by
        // reflection.
        return ReflectionHelpers.callInstanceMethod(new MediaPlayerManager(mApp, null), "getEqualizer");
    }
}
