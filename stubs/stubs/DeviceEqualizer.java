package stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stand-in for the device's audio effect engine (a Robolectric shadow, registered for every run in
 * robolectric.properties). Robolectric's own Equalizer answers no level range, centre frequency or
 * band level; this one has five bands of -1500..1500 mB at 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and
 * 14 kHz, and keeps the levels set.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private final short[] levels = new short[CENTER_MILLIHERTZ.length];

    @Implementation
    protected short getNumberOfBands() {
        return (short) levels.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTER_MILLIHERTZ[band];
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }
}
