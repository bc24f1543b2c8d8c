package unnamed;

import wdtc.com.app.equalizer.service.MusicService;

/**
 * Static access to the bound MusicService for the screen. MainActivity sets binder once the
 * service is connected.
 */
public class EffectSettings {
    public static MusicService.MusicBinder binder;

    public static boolean isEnabled() {
        return binder.isEqOn();
    }

    /** Band level in dB. */
    public static int getBandLevel(int band) {
        return binder.getBandLevel(band);
    }

    /** Sets a band from a level in dB; the service keeps millibels. */
    public static void setBandLevel(int band, int level) {
        binder.setBandLevel(band, level * 100);
    }

    public static float getBassStrength() {
        return binder.getBassStrength();
    }

    public static void setBassStrength(int strength) {
        binder.setBassStrength(strength);
    }

    /** The treble knob drives the virtualizer ("3D") strength. */
    public static float getTrebleStrength() {
        return binder.getVirtualizerStrength();
    }

    public static void setTrebleStrength(int strength) {
        binder.setVirtualizerStrength(strength);
    }

    public static int getVolume() {
        return binder.getMusicVolume();
    }

    public static void setVolume(int volume) {
        binder.setMusicVolume(volume);
    }

    public static int getMode() {
        return binder.getVolumeMode();
    }

    public static void clearMode(boolean refreshMusic) {
        binder.resetVolumes(refreshMusic);
    }

    public static void applyNormalCallMode() {
        binder.applyNormalMode();
    }

    public static void applyMusicMode() {
        binder.applyMusicMode();
    }

    public static void applyOutdoorMode() {
        binder.applyOutdoorMode();
    }

    public static void applyMeetingMode() {
        binder.applyMeetingMode();
    }

    public static void applyNightMode() {
        binder.applySleepMode();
    }

    public static void applyMuteMode() {
        binder.applyMuteMode();
    }

    /** Reposts the notification, whose title shows MusicService.presetName. */
    public static void notifyPresetChanged(boolean visible) {
        binder.setNotificationVisible(visible);
    }
}
