/*
 * Entry activity. It starts MusicService so that the service outlives the binding, then binds to
 * it. Only once connected does it put the binder into EffectSettings and show an
 * EqualizerFragment, because the screen reads the binder as soon as it is built. Volume keys
 * change the music volume through the binder and tell the fragment. A broadcast with ACTION_CLOSE
 * finishes the activity, and onDestroy undoes the receiver registration and the binding.
 */
package wdtc.com.app.equalizer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.EffectSettings;
import unnamed.EqualizerFragment;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * The start: starts and binds MusicService, then shows the equalizer screen. The volume keys move
 * the music volume one step; the service's closing broadcast finishes the activity.
 */
public class MainActivity extends AppCompatActivity {
    public static final String ACTION_CLOSE = "fx.equalizer.fx.bass.booster.equalizer.eq_equalizer_et_te";

    /**
     * Null until the service connects; until then, volume keys fall through to the default
     * handling.
     */
    private EqualizerFragment fragment;
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Must be set before the fragment is created.
            EffectSettings.binder = (MusicService.MusicBinder) service;
            fragment = new EqualizerFragment();
            // commitAllowingStateLoss lets the callback arrive after the activity's state was
            // saved. Each new connection replaces the fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commitAllowingStateLoss();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the screen reads the service, so it is made anew once bound.
        super.onCreate(null);
        registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
        Intent service = new Intent(this, MusicService.class);
        // A started service keeps running after unbindService, so closing this activity does not
        // stop it.
        startService(service);
        bindService(service, connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fragment != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            // Held to 0..maxMusicVolume. At 0, a down press computes -1, which becomes 0, yet
            // setVolume and onVolumeDown still run.
            int volume = Math.max(0, Math.min(MusicService.maxMusicVolume, EffectSettings.getVolume() + (up ? 1 : -1)));
            EffectSettings.setVolume(volume);
            if (up) {
                fragment.onVolumeUp(volume);
            } else {
                fragment.onVolumeDown(volume);
            }
            // Returning true consumes the key, so the system does not also change the volume.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        // Only unbinds; the started service keeps running.
        unbindService(connection);
        super.onDestroy();
    }
}
