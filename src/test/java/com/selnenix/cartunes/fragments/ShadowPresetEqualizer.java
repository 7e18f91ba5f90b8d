/*
 * The shadow answers Equalizer parameter reads and writes as native-order byte buffers, keeping
 * written values through ShadowAudioEffect's native_setParameter. getDefaultParameter builds
 * answers for the parameter codes it knows, and PROPERTIES is put together from the current preset
 * and band levels read back through the real Equalizer. A band-level write first stores -1 as the
 * current preset, and a PROPERTIES write is split into one stored entry per preset and band, so
 * later single reads see the values.
 */
package com.selnenix.cartunes.fragments;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Robolectric's equalizer (5 bands) with two presets, behaving as a device's does for what the app
 * reads: levels and the current preset start at 0, the properties are the current preset plus each
 * band's level, setting a band level makes the current preset custom (-1), and the app has control.
 */
@Implements(Equalizer.class)
public class ShadowPresetEqualizer extends ShadowControlledEffect {
    /**
     * Array index is the preset number that PRESET_NAME reads from its key.
     */
    public static final String[] PRESETS = {"Normal", "Rock"};
    /**
     * Parameter codes as the first int of each key, named by the switch cases that use them.
     */
    private static final int NUM_BANDS = 0, BAND_LEVEL = 2, CURRENT_PRESET = 6, NUM_PRESETS = 7, PRESET_NAME = 8, PROPERTIES = 9;

    /**
     * The equalizer this shadow belongs to, used to read the stored preset and levels back for
     * PROPERTIES.
     */
    @RealObject Equalizer mEqualizer;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // A duplicate is read with absolute gets, so the caller's buffer position and byte order
        // stay as they were.
        ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
        // 32 bytes holds the largest answer: PROPERTIES takes 2 + 2 + 5 × 2 = 14 bytes, and a
        // preset name takes its length plus one.
        ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        switch (param.getInt(0)) {
            case BAND_LEVEL:
            case CURRENT_PRESET:
                value.putShort((short) 0);
                break;
            case NUM_BANDS:
                value.putShort((short) 5);
                break;
            case NUM_PRESETS:
                value.putShort((short) PRESETS.length);
                break;
            case PRESET_NAME:
                // The key's second int is the preset index, and the name is written in ISO-8859-1
                // with a closing zero byte.
                value.put(PRESETS[param.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            case PROPERTIES:
                // Layout is the current preset, then the band count 5, then five levels, each a
                // short.
                value.putShort(mEqualizer.getCurrentPreset()).putShort((short) 5);
                for (short band = 0; band < 5; band++) {
                    value.putShort(mEqualizer.getBandLevel(band));
                }
                break;
            default:
                return Optional.empty();
        }
        // flip sets the limit to the bytes written, so the reader gets only the answer.
        value.flip();
        return Optional.of(value);
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)) {
            case BAND_LEVEL:
                // Records the preset as -1; the break then lets super store the band level under
                // the original key.
                store(-1, CURRENT_PRESET);
                break;
            case PROPERTIES:
                // Same layout as the read: the preset at offset 0, the count at 2, and band b's
                // level at 4 + 2b, so band 2 is at offset 8.
                store(in.getShort(0), CURRENT_PRESET);
                for (int band = 0; band < 5; band++) {
                    store(in.getShort(4 + 2 * band), BAND_LEVEL, band);
                }
                // Returns success without passing the whole blob to super, so only the split
                // entries are stored.
                return 0;
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    private void store(int level, int... param) {
        // The key is the given ints in a row: 4 bytes for CURRENT_PRESET, 8 for BAND_LEVEL and a
        // band.
        ByteBuffer key = ByteBuffer.allocate(4 * param.length).order(ByteOrder.nativeOrder());
        for (int p : param) {
            key.putInt(p);
        }
        // Each stored value is a 2-byte short in native order.
        byte[] value = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) level).array();
        super.native_setParameter(key.capacity(), key.array(), 2, value);
    }
}
