/*
 * Keeps global audio effects (equalizer, bass boost, virtualizer and preset reverb on output
 * session 0) and six per-stream volume profiles in a foreground service, and lets the app drive
 * them through MusicBinder, broadcasts and start intents. onCreate reads limits from AudioManager
 * and a temporary equalizer, restores saved settings from the default SharedPreferences, starts a
 * thread that polls isMusicActive, registers actionReceiver and finally calls setEqEnabled to
 * build or release the effects. setEqEnabled is the hub: the notification switch, the eq_switch
 * broadcast and the binder all end there, and it then updates the notification, broadcasts
 * updateui, vibrates and restarts updateRunnable. Profile volumes and device maxima are static
 * fields, while effect state lives in instance fields that saveSettings writes back under
 * package-prefixed keys, including from onDestroy.
 */
package wdtc.com.app.equalizer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.NotificationCompat;
import unnamed.MusicServiceListener;

import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.activity.MainActivity;

/**
 * MusicBinder is an inner class, so every binder method reads and writes this instance's fields
 * and calls its methods directly.
 */
public class MusicService extends Service implements OnSharedPreferenceChangeListener {
    /**
     * Restored from the visualizer_index key in onCreate with default 3 and written back by
     * saveSettings; nothing else in this class changes it.
     */
    public static int visualizerIndex = 3;
    /**
     * Seeded in onCreate, then written by playbackWatcher off the main thread and read by
     * updateRunnable on the handler's thread.
     */
    public static boolean musicActive = false;

    /**
     * When set, the next eq_switch action, whether from a broadcast or a start intent, calls
     * setEqEnabled(true) whatever eqOn is and then clears the flag; onCreate also clears it.
     */
    public static boolean eqSwitchPending = false;
    /**
     * Shown after "Equalizer:" in the notification title; empty by default.
     */
    public static String presetName = "";
    /**
     * Device maxima per stream, zero until onCreate fills them from getStreamMaxVolume; the
     * profile defaults and MusicBinder.resetVolumes are computed as percentages of them.
     */
    public static int maxMusicVolume = 0;
    public static int maxCallVolume = 0;
    public static int maxSystemVolume = 0;
    public static int maxRingVolume = 0;
    public static int maxAlarmVolume = 0;
    public static int maxNotificationVolume = 0;
    /**
     * onCreate replaces this with two percent of maxBandLevel; for a maximum of 1500 millibels
     * that is 1500 * 2 / 100 = 30, the same as the initial value.
     */
    public static int bandLevelMargin = 30;
    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean serviceRunning = false;

    //各模式的音量,若用户没有自定义参数则按最大音量的比例初始化
    public static float normalMusicVolume = 0.0F;
    public static float normalCallVolume = 0.0F;
    public static float normalSystemVolume = 0.0F;
    public static float normalNotificationVolume = 0.0F;
    public static float normalRingVolume = 0.0F;
    public static float normalAlarmVolume = 0.0F;

    /**
     * Music profile (volumeMode 1); defaults are 70% music, 50% call, 15% system and notification,
     * and 45% ring and alarm of each stream's maximum.
     */
    public static float musicModeMusicVolume = 0.0F;
    public static float musicModeCallVolume = 0.0F;
    public static float musicModeSystemVolume = 0.0F;
    public static float musicModeNotificationVolume = 0.0F;
    public static float musicModeRingVolume = 0.0F;
    public static float musicModeAlarmVolume = 0.0F;

    /**
     * Outdoor profile (volumeMode 2), defaulting to 85% music, 75% call and 70% of the other
     * streams' maxima.
     */
    public static float outdoorMusicVolume = 0.0F;
    public static float outdoorCallVolume = 0.0F;
    public static float outdoorSystemVolume = 0.0F;
    public static float outdoorNotificationVolume = 0.0F;
    public static float outdoorRingVolume = 0.0F;
    public static float outdoorAlarmVolume = 0.0F;

    /**
     * Meeting profile (volumeMode 3): 15% music, 20% call and ring, and zero for system,
     * notification and alarm by default.
     */
    public static float meetingMusicVolume = 0.0F;
    public static float meetingCallVolume = 0.0F;
    public static float meetingSystemVolume = 0.0F;
    public static float meetingNotificationVolume = 0.0F;
    public static float meetingRingVolume = 0.0F;
    public static float meetingAlarmVolume = 0.0F;

    /**
     * Sleep profile (volumeMode 4): 5% music and ring, 20% call, 50% alarm, and zero for system
     * and notification by default.
     */
    public static float sleepMusicVolume = 0.0F;
    public static float sleepCallVolume = 0.0F;
    public static float sleepSystemVolume = 0.0F;
    public static float sleepNotificationVolume = 0.0F;
    public static float sleepRingVolume = 0.0F;
    public static float sleepAlarmVolume = 0.0F;

    /**
     * Mute profile (volumeMode 5): every stream defaults to zero except call at 20%.
     */
    public static float muteMusicVolume = 0.0F;
    public static float muteCallVolume = 0.0F;
    public static float muteSystemVolume = 0.0F;
    public static float muteNotificationVolume = 0.0F;
    public static float muteRingVolume = 0.0F;
    public static float muteAlarmVolume = 0.0F;

    /**
     * Filled only through MusicBinder.addListener.
     */
    public List<MusicServiceListener> listeners = new ArrayList<>();
    /**
     * One binder instance, handed by onBind to every client.
     */
    public MusicBinder binder = new MusicBinder();

    //通知栏
    public Notification notification;
    public NotificationManager notificationManager;

    //震动
    public Vibrator vibrator;
    /**
     * Mirrors the enable_vibration preference, read in onCreate and refreshed by
     * onSharedPreferenceChanged; when true, each setEqEnabled call ends with a short vibration.
     */
    public boolean vibrationEnabled = true;

    //各种音频效果
    public Equalizer equalizer;
    /**
     * Both stay 0 until onCreate reads the range; with 0 and 0 the clamp in setBandLevel turns any
     * requested level into 0.
     */
    public short minBandLevel;//均衡器支持的最小强度
    public short maxBandLevel;//均衡器支持的最大强度
    /**
     * Five entries in millibels, e.g. 1500 for +15 dB, saved as eq_bar0 to eq_bar4 and divided by
     * 100 in MusicBinder.getBandLevel; they keep the user's levels even while a reverb preset
     * overrides the equalizer bands.
     */
    public int[] bandLevels;//当前各频率均衡通道的效果强度,值为真实EQ强度*100
    public String[] bandLabels;//各通道名称的简写
    /**
     * Set by setEqEnabled and forced false in onDestroy only after saveSettings has stored the
     * last value.
     */
    public boolean eqOn;//init默认false,之后会从偏好中读取
    public BassBoost bassBoost;
    /**
     * Strength on BassBoost's 0 to 1000 scale, default 500; it is kept while bassBoost is null and
     * applied when setEqEnabled(true) builds the effect.
     */
    public short bassStrength;
    public Virtualizer virtualizer;
    /**
     * Handled like bassStrength, for the virtualizer.
     */
    public short virtualizerStrength;
    /**
     * 0 means no reverb and the user's bands; 1 to 6 select a PresetReverb preset and row
     * reverbPreset - 1 of presetBandLevels.
     */
    public short reverbPreset;

    /**
     * One row of five band levels per reverb preset 1 to 6, in decibels; setReverbPreset
     * multiplies by 100, so preset 2 sends -900, 100, 900, -600, -200.
     */
    public int[][] presetBandLevels = new int[][]{{-15, 15, 0, -15, -15}, {-9, 1, 9, -6, -2}, {15, 15, 15, -15, 15},
            {-4, 0, 15, 2, -15}, {-3, 0, 15, 15, 15}, {0, -15, -12, 7, -1}};//均需乘以100

    //音量
    public AudioManager audioManager;
    /**
     * -1 means no profile applied, which MusicBinder.resetVolumes also sets; persisted by
     * setVolumeMode and reloaded in onCreate.
     */
    public int volumeMode = -1;//音量模式:0无声音增益,1听音乐模式,2户外模式,3会议模式,4睡眠模式,5静音模式

    //偏好
    public SharedPreferences preferences;

    /**
     * Created on the thread that constructs the service, so updateRunnable runs on the main
     * thread.
     */
    public Handler handler = new Handler();
    // Polls isMusicActive every 500 ms from onCreate until onDestroy interrupts it.
    public Thread playbackWatcher;
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 88 ms only while the effects are on and music is playing.
            // It is restarted by the sound_state_change broadcast and by setEqEnabled.
            if (!eqOn || !musicActive) {//音频效果开了且音乐在播放时才继续
                return;
            }

            handler.postDelayed(this, 88L);
        }
    };

    /**
     * Writes the effect state under the package-prefixed keys onCreate reads back. commit is
     * synchronous and comes last, so if anything before it throws, for example with bandLevels
     * still null, the whole batch is dropped and the exception swallowed.
     */
    public final void saveSettings() {
        try {
            // Loads preferences itself so the method also works before onCreate has set the field.
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            Editor tmpEditor = preferences.edit();
            tmpEditor.putBoolean(getPackageName() + "is_eq_on", eqOn);
            for (int i = 0; i < 5; i++) {
                tmpEditor.putInt(getPackageName() + "eq_bar" + i, bandLevels[i]);
            }
            tmpEditor.putInt(getPackageName() + "reverb_value", reverbPreset);
            // bassStrength is stored under this key as it stands; onCreate reads the same key with
            // default 500.
            tmpEditor.putInt(getPackageName() + "dskhjggskd", bassStrength);
            tmpEditor.putInt(getPackageName() + "virturalizer", virtualizerStrength);
            tmpEditor.putInt(getPackageName() + "visualizer_index", visualizerIndex);
            tmpEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the custom notification from eqOn, presetName and the two strengths and posts it as
     * the foreground notification with id 3. Each call rebuilds the whole notification and calls
     * startForeground again.
     */
    public final void showNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_notification);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        remoteViews.setImageViewResource(R.id.notification_switch, eqOn ? R.drawable.btn_notify_switch_on : R.drawable.tn_notify_switch_off);
        // Integer division turns the 0 to 1000 strengths into percent: bassStrength 500 and
        // virtualizerStrength 755 show "Bass:50%" and "3D:75%".
        remoteViews.setTextViewText(R.id.title,
                "Equalizer:" + presetName
                        + "\nBass:" + bassStrength / 10 + "%"
                        + "\n3D:" + virtualizerStrength / 10 + "%");
        // Both buttons start this service instead of broadcasting, so their actions arrive in
        // onStartCommand, not in actionReceiver.
        Intent closeIntent = new Intent(getApplicationContext(), MusicService.class);
        Intent switchIntent = new Intent(getApplicationContext(), MusicService.class);
        closeIntent.setAction("fx.equalizer.fx.bass.booster.equalizer.colse");
        switchIntent.setAction("fx.equalizer.fx.bass.booster.equalizer.eq_switch");
        // The two PendingIntents share request code 0 but differ in action, so the system keeps
        // them apart. Android 12 and later require a mutability flag, hence FLAG_MUTABLE there and
        // FLAG_UPDATE_CURRENT below it.
        PendingIntent closePendingIntent = PendingIntent.getService(getApplicationContext(), 0, closeIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent switchPendingIntent = PendingIntent.getService(getApplicationContext(), 0, switchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notification_close, closePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_switch, switchPendingIntent);

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android8.0(对应API-26)后需创建通知渠道
            NotificationChannel channel = new NotificationChannel(
                    "channelid",//渠道ID
                    "EQ",//渠道名称
                    NotificationManager.IMPORTANCE_LOW
            );
            // Creating a channel whose ID already exists does not add a second one, so repeating
            // this on each call is harmless.
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, "channelid");
        } else { // 实例化通知
            builder = new NotificationCompat.Builder(this);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification body opens MainActivity.
        builder.setSmallIcon(R.drawable.statusbar).setContentIntent(contentIntent);
        builder.setContent(remoteViews);
        notification = builder.build();

        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Id 3 must match the id that hideNotification cancels and setEqEnabled reposts.
        startForeground(3, notification);
    }

    /**
     * Removes the notification and leaves the foreground state without stopping the service;
     * showNotification brings both back.
     */
    public final void hideNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(3);
        stopForeground(true);//通知也一起清了
    }

    public final int getVolumeMode() {
        return this.volumeMode;
    }

    /**
     * Builds bandLevels and bandLabels for five bands; it needs preferences and equalizer set, so
     * onCreate calls it right after creating the temporary equalizer.
     */
    public final void initBandLevels() {
        this.bandLevels = new int[5];
        this.bandLabels = new String[5];
        for (int i = 0; i < 5; i++) {
            // A saved eq_barN value wins; otherwise the level the equalizer currently reports for
            // band i is used.
            bandLevels[i] = preferences.getInt(getPackageName() + "eq_bar" + i, equalizer.getBandLevel((short) i));
            //中心频率Hz
            float centerFreq = this.equalizer.getCenterFreq((short) i) / 1000.0F;
            // getCenterFreq is in milliHertz, so centerFreq is in Hz. Example: 60000 gives 60.0,
            // and "60.0" loses its trailing zero and then its dot, giving "60Hz".
            if (centerFreq < 1000) {
                String labels = centerFreq + "";
                if (labels.indexOf(".") > 0) {
                    labels = labels.replaceAll("0+?$", "");//去掉多余的0
                    labels = labels.replaceAll("[.]$", "");//如最后一位是.则去掉
                }
                bandLabels[i] = labels + "Hz";
            } else {
                // From 1000 Hz up the label is in kHz: 3600000 mHz gives 3600.0 Hz, then 3.6 and
                // "3.6kHz"; 14000000 gives "14.0", trimmed to "14kHz".
                String labels = centerFreq / 1000.0F + "";
                if (labels.indexOf(".") > 0) {
                    labels = labels.replaceAll("0+?$", "");//去掉多余的0
                    labels = labels.replaceAll("[.]$", "");//如最后一位是.则去掉
                }
                bandLabels[i] = labels + "kHz";
            }
        }
    }

    /**
     * Handles the broadcasts registered at the end of onCreate, on the main thread. Its eq_switch
     * branch matches onStartCommand's, and its stop branch does the same teardown as the close
     * action there.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("fx.equalizer.fx.bass.booster.equalizer.eq_switch".equals(intent.getAction())) {
                // A pending switch turns effects on whatever eqOn says.
                if (MusicService.eqSwitchPending) {
                    MusicService.this.setEqEnabled(true);
                    MusicService.eqSwitchPending = false;
                } else {
                    if (MusicService.this.eqOn) {//音效是开着的
                        MusicService.this.setEqEnabled(false);
                    } else {//音效是关着的
                        MusicService.this.setEqEnabled(true);
                    }
                }
            } else if ("fx.equalizer.fx.bass.booster.equalizer.sound_state_change".equals(intent.getAction())) {
                // Restarts the updateRunnable chain when playbackWatcher sees playback start or
                // stop; with effects off or music stopped, the runnable returns at once.
                MusicService.this.handler.post(MusicService.this.updateRunnable);
            } else if ("wetec.equalizer.service.stop".equals(intent.getAction())) {
                // Announces the shutdown with eq_equalizer_et_te, then disables and releases each
                // effect before stopSelf; onDestroy later saves settings with eqOn still at the
                // user's value.
                getApplicationContext().sendBroadcast(new Intent("fx.equalizer.fx.bass.booster.equalizer.eq_equalizer_et_te"));
                if (MusicService.this.equalizer != null) {
                    MusicService.this.equalizer.setEnabled(false);
                    MusicService.this.equalizer.release();
                    MusicService.this.equalizer = null;
                }
                if (MusicService.this.bassBoost != null) {
                    MusicService.this.bassBoost.setEnabled(false);
                    MusicService.this.bassBoost.release();
                    MusicService.this.bassBoost = null;
                }
                if (MusicService.this.virtualizer != null) {
                    MusicService.this.virtualizer.setEnabled(false);
                    MusicService.this.virtualizer.release();
                    MusicService.this.virtualizer = null;
                }
                if (MusicService.this.presetReverb != null) {
                    MusicService.this.presetReverb.setEnabled(false);
                    MusicService.this.presetReverb.release();
                    MusicService.this.presetReverb = null;
                }
                MusicService.this.stopSelf();
            }
        }
    };

    /**
     * Applies the music profile to all six streams, truncating each float to int, and records mode
     * 1. Each setter swallows its own failure, so one stream that cannot be set does not stop the
     * others.
     */
    public final void applyMusicMode() {//音乐模式
        setMusicVolume((int) (musicModeMusicVolume));
        setCallVolume((int) musicModeCallVolume);
        setSystemVolume((int) (musicModeSystemVolume));
        setNotificationVolume((int) musicModeNotificationVolume);
        setRingVolume((int) musicModeRingVolume);
        setAlarmVolume((int) (musicModeAlarmVolume));
        setVolumeMode(1);
    }

    /**
     * Same steps with the normal profile, whose defaults are half of each stream's maximum;
     * records mode 0.
     */
    public final void applyNormalMode() {//常规模式
        setMusicVolume((int) (normalMusicVolume));
        setCallVolume((int) normalCallVolume);
        setSystemVolume((int) (normalSystemVolume));
        setNotificationVolume((int) normalNotificationVolume);
        setRingVolume((int) normalRingVolume);
        setAlarmVolume((int) (normalAlarmVolume));
        setVolumeMode(0);
    }

    /**
     * Outdoor profile, recorded as mode 2.
     */
    public final void applyOutdoorMode() {//户外模式
        setMusicVolume((int) (outdoorMusicVolume));
        setCallVolume((int) outdoorCallVolume);
        setSystemVolume((int) (outdoorSystemVolume));
        setNotificationVolume((int) outdoorNotificationVolume);
        setRingVolume((int) outdoorRingVolume);
        setAlarmVolume((int) (outdoorAlarmVolume));
        setVolumeMode(2);
    }

    /**
     * Meeting profile, recorded as mode 3.
     */
    public final void applyMeetingMode() {//会议模式
        setMusicVolume((int) (meetingMusicVolume));
        setCallVolume((int) meetingCallVolume);
        setSystemVolume((int) (meetingSystemVolume));
        setNotificationVolume((int) meetingNotificationVolume);
        setRingVolume((int) meetingRingVolume);
        setAlarmVolume((int) (meetingAlarmVolume));
        setVolumeMode(3);
    }

    /**
     * Sleep profile, recorded as mode 4.
     */
    public final void applySleepMode() {//睡眠模式
        setMusicVolume((int) (sleepMusicVolume));
        setCallVolume((int) sleepCallVolume);
        setSystemVolume((int) (sleepSystemVolume));
        setNotificationVolume((int) sleepNotificationVolume);
        setRingVolume((int) sleepRingVolume);
        setAlarmVolume((int) (sleepAlarmVolume));
        setVolumeMode(4);
    }

    /**
     * Mute profile, recorded as mode 5.
     */
    public final void applyMuteMode() {//静音模式
        setMusicVolume((int) (muteMusicVolume));
        setCallVolume((int) muteCallVolume);
        setSystemVolume((int) (muteSystemVolume));
        setNotificationVolume((int) muteNotificationVolume);
        setRingVolume((int) muteRingVolume);
        setAlarmVolume((int) (muteAlarmVolume));
        setVolumeMode(5);
    }

    /**
     * Persists the mode under the package-prefixed volume_mode key with a synchronous commit
     * before updating the field; onCreate reloads it with default -1.
     */
    public void setVolumeMode(int pMode) {//音量模式
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        Editor editor = preferences.edit();
        editor.putInt(getPackageName() + "volume_mode", pMode);
        editor.commit();
        this.volumeMode = pMode;
    }

    /**
     * FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the sound or vibration a volume change could
     * otherwise play. Exceptions, such as the SecurityException AudioManager throws when a change
     * would alter Do Not Disturb without permission, are swallowed here and in the five setters
     * below.
     */
    public void setMusicVolume(int pVolume) {//音乐
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    public final void setCallVolume(int pVolume) {//通话
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    public final void setSystemVolume(int pVolume) {//系统
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    public final void setNotificationVolume(int pVolume) {//notification
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    public final void setRingVolume(int pVolume) {//铃声
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    public final void setAlarmVolume(int pVolume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, pVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the flag, then builds or releases the effects, refreshes the notification switch,
     * broadcasts updateui, vibrates and restarts updateRunnable. Effects attach to session 0 with
     * priority Integer.MAX_VALUE; existing instances are reused, so calling with true again only
     * reapplies the stored levels and strengths.
     */
    public void setEqEnabled(boolean enabled) {
        eqOn = enabled;
        if (enabled) {
            try {
                if (equalizer == null) {
                    equalizer = new Equalizer(Integer.MAX_VALUE, 0);
                    equalizer.setEnabled(true);
                }
                // Reapplies each stored band through the clamp; with a nonzero reverb preset,
                // setReverbPreset below then overwrites them.
                for (int i = 0; i < 5; i++) {
                    setBandLevel(i, bandLevels[i]);
                }
                if (bassBoost == null) {
                    bassBoost = new BassBoost(Integer.MAX_VALUE, 0);
                    bassBoost.setEnabled(true);
                }
                bassBoost.setStrength(bassStrength);
                if (virtualizer == null) {
                    virtualizer = new Virtualizer(Integer.MAX_VALUE, 0);
                    virtualizer.setEnabled(true);
                }
                virtualizer.setStrength(virtualizerStrength);
                // Must follow the band loop so a nonzero preset's band row replaces the user's
                // levels.
                setReverbPreset(reverbPreset);//非0预设影响均衡
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.unknown_error),
                        Toast.LENGTH_LONG).show();
                // The recursive call releases whatever was built and runs the notification,
                // broadcast, vibration and runnable steps with eqOn false; this call then runs
                // those steps once more.
                setEqEnabled(false);
            }
        } else {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
        }
        if (notification != null && preferences.getBoolean("enable_notification", true)) {
            // Updates the switch icon on the already built notification and reposts it under id 3.
            // This is skipped until showNotification has run once, and while the user hides it.
            notification.contentView.setImageViewResource(R.id.notification_switch, eqOn ? R.drawable.btn_notify_switch_on : R.drawable.tn_notify_switch_off);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(3, notification);
        }

        // Sent on every call, whether or not the state changed.
        sendBroadcast(new Intent("fx.equalizer.fx.bass.booster.equalizer.updateui"));

        if (vibrationEnabled) {
            // Pattern: no delay, then vibrate 30 ms; repeat index -1 plays it once.
            vibrator.vibrate(new long[]{0, 30}, -1);
        }

        // Starts a new updateRunnable chain, which stops on its first run if effects are off or
        // nothing is playing.
        handler.post(updateRunnable);
    }

    /**
     * Stores the preset and applies it. 0 releases any reverb and restores the user's bandLevels;
     * a nonzero preset turns the reverb on and writes its row straight to the equalizer without
     * touching bandLevels, e.g. preset 3 sends 1500, 1500, 1500, -1500, 1500.
     */
    public void setReverbPreset(short pPreset) {
        reverbPreset = pPreset;
        if (reverbPreset == 0) {
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
            for (int i = 0; i < 5; i++) {
                setBandLevel(i, bandLevels[i]);
            }
        } else {
            // Any exception here is swallowed; with equalizer null the band loop throws on its
            // first pass, after the reverb is already on.
            try {
                if (presetReverb == null) {
                    presetReverb = new PresetReverb(Integer.MAX_VALUE, 0);
                }
                presetReverb.setPreset(reverbPreset);
                presetReverb.setEnabled(true);
                for (int i = 0; i < 5; ++i) {
                    equalizer.setBandLevel((short) i, (short) (presetBandLevels[reverbPreset - 1][i] * 100));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Created only by setReverbPreset for a nonzero preset and released by the same paths as the
     * other effects.
     */
    public PresetReverb presetReverb;

    /**
     * Stores the strength as a short even when no virtualizer exists yet, so setEqEnabled(true)
     * applies it later, then rebuilds the notification text when notifications are enabled.
     */
    public void setVirtualizerStrength(int pStrength) {//3D效果
        try {
            virtualizerStrength = ((short) pStrength);
            if (virtualizer != null) {
                this.virtualizer.setStrength(virtualizerStrength);
            }
            if (preferences.getBoolean("enable_notification", true)) {
                showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as setVirtualizerStrength, for bass boost.
     */
    public void setBassStrength(int pStrength) {//低音
        try {
            bassStrength = ((short) pStrength);
            if (bassBoost != null) {
                this.bassBoost.setStrength(this.bassStrength);
            }
            if (preferences.getBoolean("enable_notification", true)) {
                showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps to the equalizer's range before storing, e.g. with a range of -1500 to 1500 a request
     * of 2000 stores and sends 1500. pIndex must be 0 to 4 and bandLevels must exist, so
     * initBandLevels has to have run.
     */
    public void setBandLevel(int pIndex, int pLevel) {
        if (minBandLevel > pLevel) {
            bandLevels[pIndex] = minBandLevel;
        } else if (maxBandLevel < pLevel) {
            bandLevels[pIndex] = maxBandLevel;
        } else {
            bandLevels[pIndex] = pLevel;
        }
        // With effects off only the stored value changes; setEqEnabled(true) reapplies it later.
        if (equalizer != null) {
            equalizer.setBandLevel((short) pIndex, (short) bandLevels[pIndex]);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters: stop other instances, get system services, enter the foreground, read limits
     * and preferences, probe the equalizer, start the playback watcher, register the receiver, and
     * only then apply eqOn.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is sent before this instance registers actionReceiver below, so it stops any other
        // receiver for this action without stopping this service.
        sendBroadcast(new Intent("wetec.equalizer.service.stop"));

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // This must come after notificationManager is set above, because showNotification uses it
        // on Android 8.0 and later. It also puts the service in the foreground early in onCreate.
        showNotification();

        maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        maxCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        maxNotificationVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // Each profile volume below falls back to a percentage of the stream maximum in integer
        // math; with a music maximum of 15, normal gives 15 * 50 / 100 = 7, outdoor 12, meeting 2
        // and sleep 0.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Lets the vibration and notification preferences take effect while the service runs.
        preferences.registerOnSharedPreferenceChangeListener(this);
        //震动
        vibrationEnabled = preferences.getBoolean("enable_vibration", true);
        //各种模式的音量
        normalMusicVolume = preferences.
                getInt("USER_NORMAL_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 50 / 100);
        normalCallVolume = preferences.
                getInt("USER_NORMAL_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 50 / 100);
        normalSystemVolume = preferences.
                getInt("USER_NORMAL_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 50 / 100);
        normalNotificationVolume = preferences.
                getInt("USER_NORMAL_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 50 / 100);
        normalRingVolume = preferences.
                getInt("USER_NORMAL_MODE_RING_VOLUME_KEY", (maxRingVolume) * 50 / 100);
        normalAlarmVolume = preferences.
                getInt("USER_NORMAL_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 50 / 100);

        musicModeMusicVolume = preferences.
                getInt("USER_MUSIC_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 70 / 100);
        musicModeCallVolume = preferences.
                getInt("USER_MUSIC_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 50 / 100);
        musicModeSystemVolume = preferences.
                getInt("USER_MUSIC_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 15 / 100);
        musicModeNotificationVolume = preferences.
                getInt("USER_MUSIC_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 15 / 100);
        musicModeRingVolume = preferences.
                getInt("USER_MUSIC_MODE_RING_VOLUME_KEY", (maxRingVolume) * 45 / 100);
        musicModeAlarmVolume = preferences.
                getInt("USER_MUSIC_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 45 / 100);

        outdoorMusicVolume = preferences.
                getInt("USER_OUTDOOR_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 85 / 100);
        outdoorCallVolume = preferences.
                getInt("USER_OUTDOOR_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 75 / 100);
        outdoorSystemVolume = preferences.
                getInt("USER_OUTDOOR_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 70 / 100);
        outdoorNotificationVolume = preferences.
                getInt("USER_OUTDOOR_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 70 / 100);
        outdoorRingVolume = preferences.
                getInt("USER_OUTDOOR_MODE_RING_VOLUME_KEY", (maxRingVolume) * 70 / 100);
        outdoorAlarmVolume = preferences.
                getInt("USER_OUTDOOR_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 70 / 100);

        meetingMusicVolume = preferences.
                getInt("USER_MEETING_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 15 / 100);
        meetingCallVolume = preferences.
                getInt("USER_MEETING_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 20 / 100);
        meetingSystemVolume = preferences.
                getInt("USER_MEETING_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 0 / 100);
        meetingNotificationVolume = preferences.
                getInt("USER_MEETING_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 0 / 100);
        meetingRingVolume = preferences.
                getInt("USER_MEETING_MODE_RING_VOLUME_KEY", (maxRingVolume) * 20 / 100);
        meetingAlarmVolume = preferences.
                getInt("USER_MEETING_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 0 / 100);

        sleepMusicVolume = preferences.
                getInt("USER_SLEEP_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 5 / 100);
        sleepCallVolume = preferences.
                getInt("USER_SLEEP_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 20 / 100);
        sleepSystemVolume = preferences.
                getInt("USER_SLEEP_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 0 / 100);
        sleepNotificationVolume = preferences.
                getInt("USER_SLEEP_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 0 / 100);
        sleepRingVolume = preferences.
                getInt("USER_SLEEP_MODE_RING_VOLUME_KEY", (maxRingVolume) * 5 / 100);
        sleepAlarmVolume = preferences.
                getInt("USER_SLEEP_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 50 / 100);

        muteMusicVolume = preferences.
                getInt("USER_MUTE_MODE_MUSIC_VOLUME_KEY", (maxMusicVolume) * 0 / 100);
        muteCallVolume = preferences.
                getInt("USER_MUTE_MODE_CALL_VOLUME_KEY", (maxCallVolume) * 20 / 100);
        muteSystemVolume = preferences.
                getInt("USER_MUTE_MODE_SYSTEM_VOLUME_KEY", (maxSystemVolume) * 0 / 100);
        muteNotificationVolume = preferences.
                getInt("USER_MUTE_MODE_NOFICATION_VOLUME_KEY", (maxNotificationVolume) * 0 / 100);
        muteRingVolume = preferences.
                getInt("USER_MUTE_MODE_RING_VOLUME_KEY", (maxRingVolume) * 0 / 100);
        muteAlarmVolume = preferences.
                getInt("USER_MUTE_MODE_ALARM_VOLUME_KEY", (maxAlarmVolume) * 0 / 100);

        //各种效果
        try {
            this.equalizer = new Equalizer(0, 0);//引擎优先级0,会话id0
            // The range bounds are read once here and used by every later clamp.
            this.minBandLevel = this.equalizer.getBandLevelRange()[0];
            this.maxBandLevel = this.equalizer.getBandLevelRange()[1];
            bandLevelMargin = maxBandLevel * 2 / 100;//bandlevels的数值是扩大了100倍之后的
            // Needs the equalizer and preferences set just above.
            initBandLevels();
            this.eqOn = preferences.getBoolean(getPackageName() + "is_eq_on", true);//overall switch始终默认开启
            // Both strengths default to 500, half of the 0 to 1000 scale; the reverb defaults to
            // 0, no preset.
            this.bassStrength = ((short) preferences.getInt(getPackageName() + "dskhjggskd", 500));
            this.virtualizerStrength = ((short) preferences.getInt(getPackageName() + "virturalizer", 500));
            this.reverbPreset = ((short) preferences.getInt(getPackageName() + "reverb_value", 0));
            // The equalizer made above is only used to read the level range and the stored
            // defaults. It is released here so that setEqEnabled at the end of onCreate builds the
            // working one with top priority, and only when eqOn is true.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
            visualizerIndex = preferences.getInt(getPackageName() + "visualizer_index", 3);
        } catch (Exception e) {
            // After a failure, fields not yet read keep their defaults; if it happens before the
            // is_eq_on read, eqOn is still false and setEqEnabled at the end releases instead of
            // building.
            Toast.makeText(getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
        }
        this.volumeMode = preferences.getInt(getPackageName() + "volume_mode", -1);

        // Seeds the flag so the watcher broadcasts only on a real change after start.
        musicActive = audioManager.isMusicActive();
        //创建线程发送播放状态变化广播
        playbackWatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Sleeping before the first check puts it half a second after start.
                        Thread.sleep(500);
                        boolean active = audioManager.isMusicActive();
                        // Broadcasts only on a change; the broadcast reaches actionReceiver, which
                        // posts updateRunnable on the main thread.
                        if (active != musicActive) {
                            musicActive = active;
                            sendBroadcast(new Intent("fx.equalizer.fx.bass.booster.equalizer.sound_state_change"));
                        }
                    } catch (InterruptedException e) {
                        // Interrupted by onDestroy: this service no longer watches playback.
                        return;
                    }
                }
            }
        });
        playbackWatcher.start();

        //IntentFilter for BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("fx.equalizer.fx.bass.booster.equalizer.musicservice");
        filter.addAction("wetec.equalizer.service.stop");
        filter.addAction("fx.equalizer.fx.bass.booster.equalizer.eq_switch");
        filter.addAction("fx.equalizer.fx.bass.booster.equalizer.sound_state_change");
        // Registration must come after the stop broadcast at the start of onCreate, or this service
        // would stop itself.
        registerReceiver(actionReceiver, filter);

        // Builds or releases the effects from the loaded eqOn and refreshes the notification; with
        // vibration enabled this vibrates once on each start.
        setEqEnabled(eqOn);
        // A switch pending from before this start is dropped.
        eqSwitchPending = false;
        serviceRunning = true;
    }

    @Override
    public void onDestroy() {
        // Saves first, while eqOn still holds the user's choice, so setting it false afterwards
        // leaves the stored is_eq_on unchanged.
        saveSettings();
        // Ends the watcher loop through its InterruptedException.
        playbackWatcher.interrupt();
        unregisterReceiver(actionReceiver);
        eqOn = false;
        serviceRunning = false;
        super.onDestroy();
    }

    /**
     * Keeps vibration and notification visibility in step with the two preferences while the
     * service is alive.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("enable_vibration".equals(key)) {
            vibrationEnabled = this.preferences.getBoolean("enable_vibration", true);
        } else if ("enable_notification".equals(key)) {
            if (this.preferences.getBoolean("enable_notification", true)) {
                showNotification();
            } else {
                hideNotification();
            }
        }
    }

    /**
     * Handles the notification buttons. A null intent arrives when the system recreates the sticky
     * service after killing it; onCreate has already restored state, so nothing more is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return START_STICKY;
        }

        String action = intent.getAction();
        // Close button: the same teardown as actionReceiver's stop branch, then stopSelf.
        if ("fx.equalizer.fx.bass.booster.equalizer.colse".equals(action)) {
            getApplicationContext().sendBroadcast(new Intent("fx.equalizer.fx.bass.booster.equalizer.eq_equalizer_et_te"));
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
            stopSelf();
        } else if ("fx.equalizer.fx.bass.booster.equalizer.eq_switch".equals(action)) {
            // Switch button: the same rules as actionReceiver's eq_switch branch.
            if (MusicService.eqSwitchPending) {
                setEqEnabled(true);
                MusicService.eqSwitchPending = false;
            } else if (eqOn) {//音效是开着的
                setEqEnabled(false);
            } else {//音效是关着的
                setEqEnabled(true);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Gives bound clients direct access to this instance; most methods forward to the service's
     * own methods.
     */
    public class MusicBinder extends Binder {
        /**
         * Returns the stored level in decibels by integer division: 1500 gives 15 and -950 gives
         * -9. If bandLevels is missing it loads them from preferences with the equalizer's levels
         * as fallback; any failure there, such as a null equalizer, returns 0.
         */
        public int getBandLevel(int pIndex) {
            if (bandLevels == null) {
                try {
                    if (preferences == null) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(MusicService.this);
                    }
                    int[] levels = new int[5];
                    for (int i = 0; i < 5; i++) {
                        levels[i] = preferences.getInt(getPackageName() + "eq_bar" + i, equalizer.getBandLevel((short) i));
                    }
                    bandLevels = levels;
                } catch (Exception e) {
                    return 0;
                }
            }
            if (bandLevels == null) {
                return 0;
            }
            return bandLevels[pIndex] / 100;
        }

        /**
         * Same clamp as MusicService.setBandLevel, in millibels, but any exception is printed instead
         * of being thrown.
         */
        public void setBandLevel(int pIndex, int pLevel) {
            try {
                if (minBandLevel > pLevel) {
                    bandLevels[pIndex] = minBandLevel;
                } else if (maxBandLevel < pLevel) {
                    bandLevels[pIndex] = maxBandLevel;
                } else {
                    bandLevels[pIndex] = pLevel;
                }
                if (equalizer != null) {
                    equalizer.setBandLevel((short) pIndex, (short) bandLevels[pIndex]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isEqOn() {
            return eqOn;
        }

        public void setEqEnabled(boolean pFlag) {
            MusicService.this.setEqEnabled(pFlag);
        }

        /**
         * The short strength is widened to float, as in getBassStrength.
         */
        public float getVirtualizerStrength() {
            return virtualizerStrength;
        }

        public void setVirtualizerStrength(int pStrength) {
            MusicService.this.setVirtualizerStrength(pStrength);
        }

        public float getBassStrength() {
            return bassStrength;
        }

        public void setBassStrength(int pStrength) {
            MusicService.this.setBassStrength(pStrength);
        }

        public void saveSettings() {
            MusicService.this.saveSettings();
        }

        /**
         * Reads the live stream volume from AudioManager, not a stored profile.
         */
        public int getMusicVolume() {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        public void setMusicVolume(int pVolume) {
            MusicService.this.setMusicVolume(pVolume);
        }

        public void setCallVolume(int pVolume) {
            MusicService.this.setCallVolume(pVolume);
        }

        public void setSystemVolume(int pVolume) {
            MusicService.this.setSystemVolume(pVolume);
        }

        public void setNotificationVolume(int pVolume) {
            MusicService.this.setNotificationVolume(pVolume);
        }

        public void setRingVolume(int pVolume) {
            MusicService.this.setRingVolume(pVolume);
        }

        public void setAlarmVolume(int pVolume) {
            MusicService.this.setAlarmVolume(pVolume);
        }

        /**
         * Sets each stream to half its maximum in integer math, e.g. a call maximum of 5 gives 2;
         * refreshMusic decides whether the music stream is included. The mode becomes -1.
         */
        public void resetVolumes(boolean refreshMusic) {
            if (refreshMusic) {
                setMusicVolume(MusicService.maxMusicVolume * 50 / 100);
            }
            setCallVolume((MusicService.maxCallVolume) * 50 / 100);
            setSystemVolume(MusicService.maxSystemVolume * 50 / 100);
            setNotificationVolume(MusicService.maxNotificationVolume * 50 / 100);
            setRingVolume((MusicService.maxRingVolume) * 50 / 100);
            setAlarmVolume(MusicService.maxAlarmVolume * 50 / 100);
            setVolumeMode(-1);
        }

        public int getVolumeMode() {
            return MusicService.this.getVolumeMode();
        }

        public void applyMusicMode() {
            MusicService.this.applyMusicMode();
        }

        public void applyOutdoorMode() {
            MusicService.this.applyOutdoorMode();
        }

        public void applyNormalMode() {
            MusicService.this.applyNormalMode();
        }

        public void applyMeetingMode() {
            MusicService.this.applyMeetingMode();
        }

        public void applySleepMode() {
            MusicService.this.applySleepMode();
        }

        public void applyMuteMode() {
            MusicService.this.applyMuteMode();
        }

        /**
         * Shows or hides the notification without changing the enable_notification preference.
         */
        public void setNotificationVisible(boolean pFlag) {
            if (pFlag) {
                MusicService.this.showNotification();
            } else {
                MusicService.this.hideNotification();
            }
        }

        /**
         * Appends without checking for duplicates.
         */
        public void addListener(MusicServiceListener pListener) {
            listeners.add(pListener);
        }
    }
}
