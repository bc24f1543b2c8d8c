/*
 * Tests MusicService as the app drives it: the screen it fills on start, its notification title
 * and its switch and close buttons. It also checks that effect settings outlast a restart, that
 * notification and vibration follow preferences, that the playback thread ends, and that a second
 * instance takes over. Notification buttons are clicked through AppHarness, so each action takes
 * the same intent path as a tap in the status bar. Between restarts the tests destroy the activity
 * before the service and then call start() again.
 */
package wdtc.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import unnamed.EffectSettings;
import wdtc.com.app.equalizer.service.MusicService;

public class ServiceTest extends AppHarness {
    @Test
    public void startShowsPresetTabsBandsKnobsAndVolume() {
        start();
        // Ten built-in tabs plus Preset, which is selected at launch with every band at 0.
        assertEquals(11, tabs().getTabCount());
        assertEquals("Rock", tabs().getTabAt(9).getText().toString());
        assertEquals("Preset", selectedTab());
        for (int id : BAND_VALUES) {
            assertEquals("0", text(id));
        }
        // The bass knob opens at 157.5 degrees, half its 315-degree travel, matching the Bass:50%
        // in the notification.
        assertEquals(157.5f, ((RotatView) view(R.id.rv_bass)).getDegree(), 0.01f);
        assertEquals(MusicService.maxMusicVolume, ((SeekBar) view(R.id.sb_volume)).getMax());
        assertTrue(MusicService.maxMusicVolume > 0);
    }

    @Test
    public void notificationTitleShowsPresetBassAnd3D() {
        start();
        assertEquals("Equalizer:Preset\nBass:50%\n3D:50%", notificationTitle());
        // Bass 730 of 1000 is shown as 73%.
        EffectSettings.setBassStrength(730);
        assertEquals("Equalizer:Preset\nBass:73%\n3D:50%", notificationTitle());
    }

    @Test
    public void switchTurnsEffectsOffAndOn() {
        start();
        assertNotNull(service().equalizer);
        tapNotification(R.id.notification_switch);
        // Effects off releases all three effect objects and swaps the notification's switch icon.
        assertFalse(service().eqOn);
        assertNull(service().equalizer);
        assertNull(service().bassBoost);
        assertNull(service().virtualizer);
        assertEquals(R.drawable.tn_notify_switch_off, switchIcon());
        assertFalse(view(R.id.sb_band_0).isEnabled());
        assertFalse(view(R.id.rv_bass).isEnabled());

        tapNotification(R.id.notification_switch);
        assertTrue(service().eqOn);
        assertNotNull(service().equalizer);
        assertNotNull(service().bassBoost);
        assertNotNull(service().virtualizer);
        assertEquals(R.drawable.btn_notify_switch_on, switchIcon());
        assertTrue(view(R.id.sb_band_0).isEnabled());
        assertTrue(view(R.id.rv_treble).isEnabled());
    }

    private int switchIcon() {
        ImageView icon = notificationView().findViewById(R.id.notification_switch);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void closeReleasesEffectsStopsServiceAndFinishesScreen() {
        start();
        MusicService running = service();
        tapNotification(R.id.notification_close);
        assertNull(running.equalizer);
        assertNull(running.bassBoost);
        // The close button releases effects, makes the service stop itself, clears the running
        // flag and finishes the activity.
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertFalse(MusicService.serviceRunning);
        assertTrue(host.activity.get().isFinishing());
    }

    @Test
    public void screenSettingsSurviveANewService() {
        start();
        // Band 0 at progress 25 is +10; bass and 3D are checked only by range, since the progress
        // a touch lands on may differ from the one asked for.
        slide(BAND_BARS[0], 25);
        slide(R.id.sb_bass, 800);
        slide(R.id.sb_treble, 300);
        int bass = ((SeekBar) view(R.id.sb_bass)).getProgress();
        int treble = ((SeekBar) view(R.id.sb_treble)).getProgress();
        assertTrue(bass > 700 && treble < 400);
        // Effects are turned off before the restart, so the off state is checked to be kept as
        // well.
        tapNotification(R.id.notification_switch);
        host.activity.pause().stop().destroy();
        host.service.destroy();

        start();
        // After the new start, the band, bass and 3D values and the off state come back, and no
        // Equalizer is created while effects are off.
        assertEquals(10, EffectSettings.getBandLevel(0));
        assertEquals("+10", text(BAND_VALUES[0]));
        assertEquals(bass, service().bassStrength);
        assertEquals(treble, service().virtualizerStrength);
        assertEquals(bass, ((SeekBar) view(R.id.sb_bass)).getProgress());
        assertFalse(EffectSettings.isEnabled());
        assertNull(service().equalizer);
    }

    @Test
    public void notificationAndVibrationFollowPreferences() {
        start();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences().edit().putBoolean("enable_notification", false).commit();
        // Clearing enable_notification removes notification 3 at once, without a restart, and
        // setting it again brings it back.
        assertNull(shadowOf(manager).getNotification(3));
        preferences().edit().putBoolean("enable_notification", true).commit();
        assertNotNull(shadowOf(manager).getNotification(3));

        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        tapNotification(R.id.notification_switch);
        // Android vibration patterns alternate off and on times starting with a delay, so index 1
        // is the first on time, 30 ms.
        assertEquals(30, shadowOf(vibrator).getPattern()[1]);
        preferences().edit().putBoolean("enable_vibration", false).commit();
        // Cancelling first makes isCancelled true; it stays true only if the next tap starts no
        // vibration.
        vibrator.cancel();
        tapNotification(R.id.notification_switch);
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aDestroyedServiceStopsWatchingPlayback() throws InterruptedException {
        start();
        MusicService stopped = service();
        host.activity.pause().stop().destroy();
        host.service.destroy();
        // Waits up to two seconds for the playback thread to end after the service is destroyed.
        stopped.playbackWatcher.join(2000);
        assertFalse(stopped.playbackWatcher.isAlive());
    }

    @Test
    public void aSecondServiceStopsTheFirst() {
        start();
        MusicService first = service();
        // A second service is created while the first runs; idle(10) lets the handover happen.
        ServiceController<MusicService> second = host.createService();
        idle(10);
        // The older service releases its effects and stops itself, while the new one keeps running
        // with its own Equalizer.
        assertNull(first.equalizer);
        assertTrue(shadowOf(first).isStoppedBySelf());
        assertFalse(shadowOf(second.get()).isStoppedBySelf());
        assertNotNull(second.get().equalizer);
    }
}
