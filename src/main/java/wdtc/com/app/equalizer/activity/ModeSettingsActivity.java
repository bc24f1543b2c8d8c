/*
 * Edits the six stream volumes of one sound mode, given by the intent extra (default 0). It reads
 * and writes public static MusicService fields found by reflection from names built out of the
 * arrays below. Each progress step writes the mode's field at once, and releasing a bar also
 * commits the value under the matching preference key. A field name that does not exist throws
 * IllegalStateException when the screen opens, so the arrays must match MusicService's field names
 * exactly.
 */
package wdtc.com.app.equalizer.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;

import unnamed.Intents;
import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * The six stream volumes of one sound mode. A change goes into the mode's MusicService field and,
 * on release, into the preference that MusicService.onCreate reads for it; the mode uses them the
 * next time it is applied.
 */
public class ModeSettingsActivity extends AppCompatActivity {
    /** Field prefixes and preference key names of modes 0..5. */
    private static final String[] MODE_FIELDS = {"normal", "musicMode", "outdoor", "meeting", "sleep", "mute"};
    /**
     * Preference key parts of modes 0..5, used in the same order as MODE_FIELDS.
     */
    private static final String[] MODE_KEYS = {"NORMAL", "MUSIC", "OUTDOOR", "MEETING", "SLEEP", "MUTE"};
    /** Stream names in the fields and in the keys (spelled as MusicService reads them). */
    private static final String[] STREAM_FIELDS = {"Music", "Call", "System", "Notification", "Ring", "Alarm"};
    private static final String[] STREAM_KEYS = {"MUSIC", "CALL", "SYSTEM", "NOFICATION", "RING", "ALARM"};
    private static final int[] BAR_IDS = {R.id.sb_music, R.id.sb_call, R.id.sb_system,
            R.id.sb_notification, R.id.sb_ring, R.id.sb_alarm};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_settings);
        // The mode indexes MODE_FIELDS and MODE_KEYS, so it must be 0..5.
        final int mode = getIntent().getIntExtra(Intents.EXTRA_MODE, 0);
        for (int i = 0; i < BAR_IDS.length; i++) {
            // For mode 1 and bar 0, the field is "musicModeMusicVolume" and the key is
            // "USER_MUSIC_MODE_MUSIC_VOLUME_KEY".
            final Field volume = field(MODE_FIELDS[mode] + STREAM_FIELDS[i] + "Volume");
            final String key = "USER_" + MODE_KEYS[mode] + "_MODE_" + STREAM_KEYS[i] + "_VOLUME_KEY";
            SeekBar bar = findViewById(BAR_IDS[i]);
            try {
                // Static fields are read with a null instance. The maximum is read as an int; the
                // current volume is a float and is truncated to an int.
                bar.setMax(field("max" + STREAM_FIELDS[i] + "Volume").getInt(null));
                // The progress is set before the listener is attached, so opening the screen
                // writes nothing.
                bar.setProgress((int) volume.getFloat(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Writes on every step, drags included; the preference is written only on
                        // release.
                        volume.setFloat(null, progress);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // commit writes synchronously before the next bar can change.
                    PreferenceManager.getDefaultSharedPreferences(ModeSettingsActivity.this).edit()
                            .putInt(key, seekBar.getProgress()).commit();
                }
            });
        }
    }

    private static Field field(String name) {
        try {
            // getField sees only public fields.
            return MusicService.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
