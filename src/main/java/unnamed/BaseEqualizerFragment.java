/*
 * Base fragment for the equalizer screen: it keeps the preset list from PresetStore and binds five
 * band SeekBars to EffectSettings. It opens PresetDialog from the preset icon and, while resumed,
 * forwards waveform bytes from a Visualizer. It also reacts to the ACTION_UPDATE_UI broadcast. All
 * UI reactions go through empty hook methods that a subclass overrides. EffectSettings.binder must
 * be set before bindBandViews or any bar event runs, and startLoadPresets must run before the icon
 * is clicked, because the click uses presetStore.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * Holds the presets, the five band bars and the save-as-new icon of the equalizer screen, and
 * calls the subclass's hooks when they change.
 */
public class BaseEqualizerFragment extends Fragment {
    /**
     * A broadcast with this action calls updateEnabledState, but only between onResume and
     * onPause, while the receiver is registered.
     */
    public static final String ACTION_UPDATE_UI = "fx.equalizer.fx.bass.booster.equalizer.updateui";
    /**
     * The position in this array is the band index passed to EffectSettings and to the band hooks,
     * so the layout's bars map to bands 0..4 in this order.
     */
    private static final int[] BAND_IDS = {R.id.sb_band_0, R.id.sb_band_1, R.id.sb_band_2,
            R.id.sb_band_3, R.id.sb_band_4};

    /**
     * Refilled in place with clear and addAll rather than replaced, so any holder of this list
     * sees new contents. Indices follow PresetStore: built-ins 0..9, then user presets.
     */
    public List<Preset> presets = new ArrayList<>();
    /**
     * Null until startLoadPresets runs.
     */
    public PresetStore presetStore;
    public SeekBar[] bandSeekBars;
    public ImageView presetIcon;
    /** Colour resource of the snackbar's action text. */
    public int actionColor = R.color.colorTextWhite;

    /**
     * Exists only between onResume and onPause, and stays null there if creation failed.
     */
    private Visualizer visualizer;
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEnabledState();
        }
    };

    /**
     * Fills presets at once, then posts the selection: the tab of MusicService.presetName, or the
     * trailing "Preset" tab when no preset has that name.
     */
    public void startLoadPresets() {
        presetStore = new PresetStore(getContext());
        presets.clear();
        presets.addAll(presetStore.getPresets());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // indexOf compares exact names and returns -1 when none matches, which sends
                // control to onPresetsLoaded.
                int index = PresetStore.indexOf(presets, MusicService.presetName);
                if (index >= 0) {
                    // false marks a selection restored from the service's stored name rather than
                    // a tap by the user.
                    onPresetChanged(index, false);
                } else {
                    onPresetsLoaded(true);
                }
            }
        });
    }

    /** Five band bars, progress 0..30 for -15..15 dB, and the save-as-new icon. */
    public void bindBandViews(View view) {
        bandSeekBars = new SeekBar[BAND_IDS.length];
        for (int i = 0; i < BAND_IDS.length; i++) {
            final int band = i;
            bandSeekBars[i] = view.findViewById(BAND_IDS[i]);
            bandSeekBars[i].setMax(30);
            // The progress is set before the listener is attached, so this initial fill writes
            // nothing back to the service. For example, a band at -3 dB gives progress 12.
            bandSeekBars[i].setProgress(EffectSettings.getBandLevel(i) + 15);
            bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Per bar: whether any progress change during the current drag came from the user.
                private boolean moved;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // OR-ing keeps it true for the rest of the drag once a single change came from
                    // the user.
                    moved |= fromUser;
                    // Runs for programmatic changes too, such as a subclass applying a preset. For
                    // example, progress 12 sends -3, which EffectSettings passes on as -300.
                    EffectSettings.setBandLevel(band, progress - 15);
                    onBandChanged(band, progress - 15, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Reset on each touch, so a tap that does not move the bar leaves the selected
                    // preset alone.
                    moved = false;
                    onBandHighlight(band);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Settings are saved once on release, not on every step of the drag.
                    onEffectChanged();
                    // A built-in preset or the "Preset" tab no longer matches the bands; a user
                    // preset keeps its tab so that its save button can store the change.
                    if (moved && PresetStore.indexOf(presets, MusicService.presetName) < PresetStore.BUILT_IN_COUNT) {
                        onPresetsLoaded(true);
                    }
                }
            });
        }
        presetIcon = view.findViewById(R.id.iv_preset);
        presetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog on each click, so prepare reads the preset name current at that
                // moment.
                PresetDialog dialog = new PresetDialog(getActivity());
                dialog.setup(getActivity(), presetStore, new PresetDialogListener() {
                    @Override
                    public void onResult(int button) {
                        // Only Save (1) reloads the list. It reports presets.size() - 1 as the
                        // position: with 10 built-ins and 2 user presets, that is 11.
                        if (button == 1) {
                            presets.clear();
                            presets.addAll(presetStore.getPresets());
                            onTabsChanged(presets.size() - 1);
                        }
                    }
                });
                // setup must come first, since prepare uses the activity and the store; prepare
                // must come before show, since it builds the field and buttons.
                dialog.prepare();
                dialog.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver exactly
        // once.
        requireContext().registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_UI));
        try {
            // Session 0 is the global output mix on Android. The capture size is set before
            // setEnabled, because the platform rejects size changes on an enabled Visualizer.
            visualizer = new Visualizer(0);
            visualizer.setCaptureSize(128);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    onWaveformData(waveform);
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // Without the record-audio permission the device refuses the visualizer.
            visualizer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(updateReceiver);
        if (visualizer != null) {
            // Releases the native capture; onResume builds a new one.
            visualizer.release();
            visualizer = null;
        }
    }

    /** Saves the service's settings after a change from the screen. */
    public void onEffectChanged() {
        // Needs the binder that MainActivity sets before it creates the fragment.
        EffectSettings.binder.saveSettings();
    }

    /**
     * Every hook from here down is empty, so calls from this class or from MainActivity only take
     * effect when a subclass overrides them.
     */
    public void onPresetChanged(int preset, boolean isManuallyChanged) {
    }

    public void onPresetsLoaded(boolean success) {
    }

    public void onTabsChanged(int currentPosition) {
    }

    public void onBandChanged(int index, int value, boolean fromUser) {
    }

    public void onBandHighlight(int highlightedBand) {
    }

    public void onWaveformData(byte[] waveform) {
    }

    public void updateEnabledState() {
    }

    public void updateVolumeProgress() {
    }

    public void onVolumeUp(int volume) {
    }

    public void onVolumeDown(int volume) {
    }
}
