/*
 * Drives one start of the app under Robolectric and prints the tab names (selected one bracketed),
 * band level texts, bass, 3D and volume seek bar positions, mode labels and notification title,
 * then renders the window to a PNG.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * The start under Robolectric (README's start command): the host creates MusicService and
 * launches MainActivity, which binds to it; this prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = Host.start();
        View screen = host.activity.get().findViewById(android.R.id.content);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == tabs.getSelectedTabPosition() ? "[" + tabs.getTabAt(i).getText() + "]" : tabs.getTabAt(i).getText()).append(' ');
        }
        System.out.println("Tabs: " + names);
        int[] bands = {R.id.band_i_0, R.id.band_i_1, R.id.band_i_2, R.id.band_i_3, R.id.band_i_4};
        StringBuilder values = new StringBuilder();
        for (int id : bands) {
            values.append(((TextView) screen.findViewById(id)).getText()).append(' ');
        }
        System.out.println("Bands (dB): " + values);
        System.out.println("Bass: " + ((SeekBar) screen.findViewById(R.id.sb_bass)).getProgress()
                + "/1000, 3D: " + ((SeekBar) screen.findViewById(R.id.sb_treble)).getProgress()
                + "/1000, volume: " + ((SeekBar) screen.findViewById(R.id.sb_volume)).getProgress()
                + "/" + MusicService.maxMusicVolume);
        int[] modes = {R.id.tv_normal, R.id.tv_music, R.id.tv_outdoor, R.id.tv_meeting, R.id.tv_sleep, R.id.tv_mute};
        StringBuilder labels = new StringBuilder();
        for (int id : modes) {
            labels.append(((TextView) screen.findViewById(id)).getText()).append(" | ");
        }
        System.out.println("Modes: " + labels);
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // Applying the notification's RemoteViews makes its title readable as an ordinary view.
        View content = notification.contentView.apply(host.app, (ViewGroup) screen);
        System.out.println("Notification: " + ((TextView) content.findViewById(R.id.title)).getText().toString().replace('\n', ' '));

        View window = host.activity.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
