/*
 * Tests the equalizer screen's controls against the service: preset tabs, band bars, bass and 3D
 * knobs and bars, the volume bar and keys, the disabled look while effects are off, and the
 * visualizer. Each test acts by touch or click through AppHarness. Where it can, it then checks
 * three layers together: the labels on screen, the service's binder and fields, and the Android
 * effect objects the service holds. Private view state that is only drawn, such as chart values,
 * arc degrees and paint, is read by reflection.
 */
package wdtc.com.app.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

import unnamed.BaseEqualizerFragment;
import unnamed.EffectSettings;
import wdtc.com.app.equalizer.service.MusicService;
import wdtc.com.app.equalizer.widget.EffectChartView;

public class ScreenTest extends AppHarness {
    /**
     * Each value is checked as label text, as the binder's level and as the Equalizer's level,
     * which Android keeps in millibels, so +5 must read 500.
     */
    private void assertBands(String... values) {
        for (int i = 0; i < 5; i++) {
            assertEquals(values[i], text(BAND_VALUES[i]));
            assertEquals(Integer.parseInt(values[i]), service().binder.getBandLevel(i));
            assertEquals(Integer.parseInt(values[i]) * 100, service().equalizer.getBandLevel((short) i));
        }
    }

    private int[] chart() {
        // The chart's drawn values, one per band.
        return (int[]) privateField(view(R.id.effect_chart), EffectChartView.class, "values");
    }

    private float arc(int id) {
        return (float) privateField(view(id), ArcProgressView.class, "degree");
    }

    @Test
    public void builtInTabsSetBandsChartAndNotification() {
        start();
        // Selecting a built-in preset drops the Preset tab, leaving the ten built-in ones, and
        // shows iv_mode while iv_preset is hidden.
        selectTab("Rock");
        assertBands("+5", "+3", "-1", "+3", "+5");
        assertArrayEquals(new int[]{66, 60, 46, 60, 66}, chart());
        // Band 0 at +5 sits at progress 20, as progress is level plus 15.
        assertEquals(20, ((SeekBar) view(BAND_BARS[0])).getProgress());
        assertTrue(notificationTitle().startsWith("Equalizer:Rock\n"));
        assertEquals(10, tabs().getTabCount());
        assertEquals(View.VISIBLE, view(R.id.iv_mode).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_preset).getVisibility());

        selectTab("Jazz");
        assertBands("+4", "+2", "-2", "+2", "+5");
        // The chosen preset's name is kept in a static on the service, which resetProcess() clears
        // between tests.
        assertEquals("Jazz", MusicService.presetName);
    }

    @Test
    public void recreatedScreenSelectsTheServicePreset() {
        start();
        selectTab("Jazz");
        // After the activity is rebuilt, the tab is chosen again from the service's preset name.
        host.activity.recreate();
        host.settle();
        assertEquals("Jazz", selectedTab());
        assertEquals(10, tabs().getTabCount());
    }

    @Test
    public void movingABandByHandSetsItAndBringsBackThePresetTab() {
        start();
        selectTab("Flat");
        SeekBar band = view(BAND_BARS[2]);
        // Only a touch down, no drag yet: the band's label takes the lighter green while the
        // finger is on the bar.
        touch(band, MotionEvent.ACTION_DOWN, barX(band, 15), band.getHeight() / 2f);
        assertEquals(resColor(R.color.colorTextGreen_2), color(BAND_VALUES[2]));
        // Progress 30 is the top of the bar, level +15, which the service stores as 1500 and the
        // chart draws as 100.
        slide(BAND_BARS[2], 30);
        assertEquals("+15", text(BAND_VALUES[2]));
        assertEquals(1500, service().bandLevels[2]);
        assertEquals(resColor(R.color.colorTextGreen), color(BAND_VALUES[2]));
        assertEquals(100, chart()[2]);
        assertEquals("Preset", selectedTab());
        assertEquals(View.VISIBLE, view(R.id.iv_preset).getVisibility());
        // The service holds a band to the device's range whatever it is given.
        EffectSettings.setBandLevel(2, 40);
        assertEquals(1500, service().bandLevels[2]);
        // -40 ends as -15 and 40 left 1500, so the range here is -15 to +15.
        EffectSettings.setBandLevel(2, -40);
        assertEquals(-15, EffectSettings.getBandLevel(2));
    }

    @Test
    public void knobsAndBarsSetBassAnd3DAndThePanelHidesAfterTwoSeconds() {
        start();
        RotatView bass = view(R.id.rv_bass);
        // Pointing down-right is the end of the knob's travel: 315 degrees, strength 1000.
        turn(bass, 67.5);
        assertEquals(1000, service().bassStrength);
        assertEquals("Low", text(R.id.tv_param_title));
        assertEquals("15", text(R.id.tv_level_value));
        // In the gap at the bottom the knob holds the nearer end.
        turn(bass, 95);
        assertEquals(0f, bass.getDegree(), 0f);
        assertEquals(0, service().bassStrength);
        // 85 is nearer the 67.5 end than the 112.5 start, so the knob jumps to 315.
        turn(bass, 85);
        assertEquals(315f, bass.getDegree(), 0f);
        // Straight up is 270 on screen, 157.5 degrees past the start at 112.5: half of 315, so
        // strength 500, and the level shows 7, as 15 × 500 / 1000 = 7.5 rounded down.
        turn(bass, 112.5 + 157.5);
        assertEquals(500, service().bassStrength);
        assertEquals(157.5f, arc(R.id.apv_bass_arc), 0.01f);
        assertEquals("7", text(R.id.tv_level_value));

        // The 3D bar runs to 1000; sliding it fills the same value panel the bass knob used, now
        // titled High.
        slide(R.id.sb_treble, 1000);
        assertEquals(1000, service().virtualizerStrength);
        assertEquals("High", text(R.id.tv_param_title));
        assertEquals("15", text(R.id.tv_level_value));
        idle(1000); // 1.9 s after the change: slide() lets 0.9 s pass
        assertEquals(View.VISIBLE, view(R.id.rl_value_panel).getVisibility());
        idle(200);
        assertEquals(View.GONE, view(R.id.rl_value_panel).getVisibility());
    }

    /** Touches a knob at a screen angle (0 = right, 90 = down) from its centre. */
    private void turn(RotatView knob, double degrees) {
        // The touch point lies on a circle of radius half the smaller side around the view's
        // centre; one move event is enough for the knob to take the angle.
        double angle = Math.toRadians(degrees);
        float r = Math.min(knob.getWidth(), knob.getHeight()) / 2f;
        touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth() / 2f + (float) Math.cos(angle) * r,
                knob.getHeight() / 2f + (float) Math.sin(angle) * r);
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() {
        start();
        slide(R.id.sb_volume, 9);
        assertEquals(9, volume(AudioManager.STREAM_MUSIC));
        assertEquals("Main", text(R.id.tv_param_title));
        assertEquals("9", text(R.id.tv_level_value));

        // Each volume key steps the music stream by one and updates the panel value.
        host.activity.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(10, volume(AudioManager.STREAM_MUSIC));
        assertEquals("10", text(R.id.tv_level_value));
        slide(R.id.sb_volume, MusicService.maxMusicVolume);
        // At the maximum a further up key leaves the volume there, and at 0 a down key keeps it at
        // 0.
        host.activity.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(MusicService.maxMusicVolume, volume(AudioManager.STREAM_MUSIC));
        slide(R.id.sb_volume, 0);
        host.activity.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ((SeekBar) view(R.id.sb_volume)).getProgress());
    }

    @Test
    public void controlsTakeNoInputWhileEffectsAreOff() {
        start();
        // Switching effects off from the notification disables bands, bars and knobs and makes tab
        // views unclickable.
        tapNotification(R.id.notification_switch);
        for (int id : new int[]{BAND_BARS[0], BAND_BARS[4], R.id.sb_bass, R.id.sb_treble, R.id.rv_bass, R.id.rv_treble}) {
            assertFalse(view(id).isEnabled());
        }
        // Tab 3 serves as a sample of the strip's tab views.
        assertFalse(((ViewGroup) tabs().getChildAt(0)).getChildAt(3).isClickable());
        assertEquals(R.drawable.effect_arc_white, arcImage(R.id.apv_bass_arc));
        assertEquals(resColor(R.color.colorChartDisabled), ((Paint) privateField(view(R.id.effect_chart), EffectChartView.class, "paint")).getColor());
        assertEquals(resColor(R.color.colorTabTextDisabled),
                tabs().getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        // The tab view is not clickable, so the touch in selectTab does nothing and Preset stays
        // selected.
        selectTab("Rock");
        assertEquals("Preset", selectedTab());

        tapNotification(R.id.notification_switch);
        assertTrue(view(R.id.sb_bass).isEnabled());
        assertTrue(((ViewGroup) tabs().getChildAt(0)).getChildAt(3).isClickable());
        assertEquals(R.drawable.effect_arc_green, arcImage(R.id.apv_treble_arc));
        assertEquals(resColor(R.color.colorTextGreen),
                tabs().getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
    }

    private int arcImage(int id) {
        // Identifies the drawable by the resource id it was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void waveformMovesTheVisualizerViews() throws Exception {
        start();
        // The Visualizer sits in a private field of the fragment shown in the activity's content
        // view.
        ShadowVisualizer visualizer = shadowOf((Visualizer) privateField(host.activity.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content), BaseEqualizerFragment.class, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // (byte) 128 is the middle value; byte 0 at 255 is 127 above it and byte 1 at 64
                // is 64 below, which matches the asserted scales 127/128 and 64/128 = 0.5.
                Arrays.fill(waveform, (byte) 128);
                waveform[0] = (byte) 255;
                waveform[1] = (byte) 64;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        assertEquals(127 / 128f, view(R.id.left_visualizer_layout).getScaleY(), 0.001f);
        assertEquals(0.5f, view(R.id.right_visualizer_layout).getScaleY(), 0.001f);
    }

    @Test
    public void visualizerPreferenceHidesTheViews() {
        // Turning the visualizer preference off before launch leaves both bar groups invisible
        // rather than gone.
        preferences().edit().putBoolean("visualizer", false).commit();
        start();
        assertEquals(View.INVISIBLE, view(R.id.left_visualizer_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.right_visualizer_layout).getVisibility());
    }

    @Test
    public void infoShowsTheBubbleHint() {
        start();
        view(R.id.iv_info).performClick();
        assertEquals(host.app.getString(R.string.bubble), ShadowToast.getTextOfLatestToast());
    }
}
