/*
 * Tests the six volume modes on the main screen: tapping a mode button sets six audio streams to
 * that mode's volumes, saves the mode index, highlights its label and shows a snackbar whose
 * action opens ModeSettingsActivity. BUTTONS, LABELS, the names in the first test and
 * modeVolumes() share one index order, so mode 0 is Normal and 5 is Mute throughout. Expected
 * volumes are read from MusicService's static fields, so the tests follow whatever values the
 * service holds, including those changed by the volume bar or the settings screen.
 */
package wdtc.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import wdtc.com.app.equalizer.activity.ModeSettingsActivity;
import wdtc.com.app.equalizer.service.MusicService;

public class ModesTest extends AppHarness {
    private static final int[] BUTTONS = {R.id.rl_normal_mode, R.id.rl_music_mode, R.id.rl_outdoor_mode,
            R.id.rl_meeting_mode, R.id.rl_sleep_mode, R.id.rl_mute_mode};
    private static final int[] LABELS = {R.id.tv_normal, R.id.tv_music, R.id.tv_outdoor, R.id.tv_meeting,
            R.id.tv_sleep, R.id.tv_mute};
    /**
     * Streams in the same order modeVolumes() lists a mode's six volumes, so expected[s] belongs
     * to STREAMS[s].
     */
    private static final int[] STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL,
            AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING,
            AudioManager.STREAM_ALARM};

    /**
     * Indexes 0 to 4 each pick a fixed set; any other index, 5 included, falls to the mute
     * volumes. Arrays are built at call time, so they hold the statics as earlier steps left them.
     */
    private static float[] modeVolumes(int mode) {
        switch (mode) {
            case 0:
                return new float[]{MusicService.normalMusicVolume, MusicService.normalCallVolume, MusicService.normalSystemVolume,
                        MusicService.normalNotificationVolume, MusicService.normalRingVolume, MusicService.normalAlarmVolume};
            case 1:
                return new float[]{MusicService.musicModeMusicVolume, MusicService.musicModeCallVolume, MusicService.musicModeSystemVolume,
                        MusicService.musicModeNotificationVolume, MusicService.musicModeRingVolume, MusicService.musicModeAlarmVolume};
            case 2:
                return new float[]{MusicService.outdoorMusicVolume, MusicService.outdoorCallVolume, MusicService.outdoorSystemVolume,
                        MusicService.outdoorNotificationVolume, MusicService.outdoorRingVolume, MusicService.outdoorAlarmVolume};
            case 3:
                return new float[]{MusicService.meetingMusicVolume, MusicService.meetingCallVolume, MusicService.meetingSystemVolume,
                        MusicService.meetingNotificationVolume, MusicService.meetingRingVolume, MusicService.meetingAlarmVolume};
            case 4:
                return new float[]{MusicService.sleepMusicVolume, MusicService.sleepCallVolume, MusicService.sleepSystemVolume,
                        MusicService.sleepNotificationVolume, MusicService.sleepRingVolume, MusicService.sleepAlarmVolume};
            default:
                return new float[]{MusicService.muteMusicVolume, MusicService.muteCallVolume, MusicService.muteSystemVolume,
                        MusicService.muteNotificationVolume, MusicService.muteRingVolume, MusicService.muteAlarmVolume};
        }
    }

    private void tapMode(int mode) {
        view(BUTTONS[mode]).performClick();
        // Lets the click's queued work and the snackbar run for 100 ms before asserting.
        idle(100);
    }

    private void assertHighlighted(int mode) {
        for (int i = 0; i < LABELS.length; i++) {
            // Only the label at index mode should be green; passing -1 therefore expects every
            // label gray.
            assertEquals(resColor(i == mode ? R.color.colorTextGreen : R.color.colorTextGray), color(LABELS[i]));
        }
    }

    @Test
    public void eachModeSetsSixStreamsAndTappingItAgainClearsIt() {
        start();
        String[] names = {"Normal Call", "Music", "Outdoor", "Meeting", "Night", "Mute"};
        // Modes go 0 to 5 in turn, so each tap switches to a new mode rather than clearing the
        // active one.
        for (int mode = 0; mode < 6; mode++) {
            tapMode(mode);
            float[] expected = modeVolumes(mode);
            for (int s = 0; s < STREAMS.length; s++) {
                // Volumes are floats in the service; the assert truncates them to compare with the
                // whole-step stream volume.
                assertEquals("mode " + mode + " stream " + s, (int) expected[s], volume(STREAMS[s]));
            }
            assertEquals(mode, preferences().getInt("wdtc.com.app.equalizer" + "volume_mode", -1));
            assertHighlighted(mode);
            assertEquals("Activated " + names[mode], text(com.google.android.material.R.id.snackbar_text));
            assertEquals("Settings", text(com.google.android.material.R.id.snackbar_action));
        }
        // Music mode's music volume is 70 percent of the maximum with integer division; e.g. a
        // maximum of 15 gives 15 × 70 / 100 = 10.
        assertEquals(MusicService.maxMusicVolume * 70 / 100, (int) MusicService.musicModeMusicVolume);

        // Mute is still active from the loop's last tap, so tapping it again clears the mode: ring
        // and music go to half their maximum, the mode reads -1 and no label is highlighted.
        tapMode(5);
        assertEquals(MusicService.maxRingVolume / 2, volume(AudioManager.STREAM_RING));
        assertEquals(MusicService.maxMusicVolume / 2, volume(AudioManager.STREAM_MUSIC));
        assertEquals(-1, service().getVolumeMode());
        assertHighlighted(-1);
    }

    @Test
    public void startHighlightsTheSavedMode() {
        // Mode 2 is Outdoor, stored under the same key the first test reads back.
        preferences().edit().putInt("wdtc.com.app.equalizer" + "volume_mode", 2).commit();
        start();
        assertHighlighted(2);
    }

    @Test
    public void startWithNoModeRestoresTheVolumeWithAOneTimePlusFive() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume 3 before launch; start() raises it by five to 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        assertEquals(8, volume(AudioManager.STREAM_MUSIC));
        assertEquals(8, ((SeekBar) view(R.id.sb_volume)).getProgress());
        // A recreated activity bound to the same service must not add five again.
        host.activity.recreate();
        host.settle();
        assertEquals(8, volume(AudioManager.STREAM_MUSIC));
        // A later launch in a new process adds nothing more.
        host.activity.pause().stop().destroy();
        host.service.destroy();
        // Clears the statics as a new process would, so the volume staying at 8 cannot come from
        // them.
        resetProcess();
        start();
        assertEquals(8, volume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeBarSetsTheActiveModesMusicVolume() {
        start();
        tapMode(0);
        // With Normal active, the volume bar writes its value into normalMusicVolume and its
        // preference key as well as the stream.
        slide(R.id.sb_volume, 4);
        assertEquals(4f, MusicService.normalMusicVolume, 0f);
        assertEquals(4, preferences().getInt("USER_NORMAL_MODE_MUSIC_VOLUME_KEY", -1));
        // Switching to Music and back shows the stored 4 is Normal's own value and is applied
        // again on return.
        tapMode(1);
        assertEquals((int) MusicService.musicModeMusicVolume, volume(AudioManager.STREAM_MUSIC));
        tapMode(0);
        assertEquals(4, volume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void snackbarActionOpensModeSettingsWhoseRingVolumeTheModeThenUses() {
        start();
        tapMode(3);
        // Taps the snackbar action left by tapMode(3); it starts ModeSettingsActivity for a
        // result, which the shadow records instead of launching.
        view(com.google.android.material.R.id.snackbar_action).performClick();
        Intent intent = shadowOf(host.activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(ModeSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built into a running settings activity by hand, since Robolectric
        // does not start it.
        ModeSettingsActivity settings = Robolectric.buildActivity(ModeSettingsActivity.class, intent).setup().get();
        SeekBar ring = settings.findViewById(R.id.sb_ring);
        // The ring bar spans 0 to the ring maximum and opens at Meeting's current ring volume.
        assertEquals(MusicService.maxRingVolume, ring.getMax());
        assertEquals((int) MusicService.meetingRingVolume, ring.getProgress());
        slide(ring, 6);
        assertEquals(6f, MusicService.meetingRingVolume, 0f);
        assertEquals(6, preferences().getInt("USER_MEETING_MODE_RING_VOLUME_KEY", -1));

        // Meeting is active, so this tap clears it and starts nothing; the next tap applies it
        // again, now with ring volume 6.
        tapMode(3);
        assertNull(shadowOf(host.activity.get()).getNextStartedActivityForResult());
        tapMode(3);
        assertEquals(6, volume(AudioManager.STREAM_RING));
    }
}
