package com.selnenix.cartunes.fragments;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/** Robolectric's audio effect, except that this app holds its control, as the only user does. */
@Implements(AudioEffect.class)
public class ShadowControlledEffect extends ShadowAudioEffect {
    @Implementation
    protected boolean native_hasControl() {
        return true;
    }
}
