/*
 * Base for the Robolectric tests: it launches the app through Host, then reads and drives the
 * screen with real touch events rather than setters, so the app's listeners run as they would for
 * a user. The helpers build on each other: view() finds a view in the current activity, touch()
 * feeds it one MotionEvent, and slide() and selectTab() build gestures from touches. After acting,
 * idle() or host.settle() lets queued main-looper work run before the test asserts. Statics are
 * reset before each test, and start() must be called before any helper that reads host.
 */
package wdtc.com.app.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.Host;
import unnamed.EqualizerFragment;
import wdtc.com.app.equalizer.service.MusicService;

/** Starts the app as the host does and drives its screen by touch. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Seek bar and value label ids for bands 0 to 4; the two arrays are indexed alike, so
     * BAND_VALUES[i] shows the level set on BAND_BARS[i].
     */
    static final int[] BAND_BARS = {R.id.sb_band_0, R.id.sb_band_1, R.id.sb_band_2, R.id.sb_band_3, R.id.sb_band_4};
    static final int[] BAND_VALUES = {R.id.band_i_0, R.id.band_i_1, R.id.band_i_2, R.id.band_i_3, R.id.band_i_4};
    /**
     * Set by start(); every helper below reads the activity, service or app from it, so each would
     * fail on a null host if start() was not called first.
     */
    Host host;

    @Before
    public void resetProcess() {
        // Robolectric keeps the app's static fields between tests; a new process would not.
        MusicService.presetName = "";
        MusicService.eqSwitchPending = false;
        EqualizerFragment.firstAdjust = true;
    }

    Host start() {
        host = Host.start();
        return host;
    }

    MusicService service() {
        return host.service.get();
    }

    <T extends View> T view(int id) {
        // The caller's expected type is inferred without a check, so asking for the wrong view
        // class fails with a ClassCastException where the result is assigned.
        return host.activity.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    int resColor(int colorRes) {
        return host.app.getColor(colorRes);
    }

    TabLayout tabs() {
        return view(R.id.tabs);
    }

    void selectTab(String name) {
        // Touches the tab's own view in the strip instead of calling TabLayout.selectTab, so a tab
        // whose view is not clickable ignores the tap, as it would for a finger.
        for (int i = 0; i < tabs().getTabCount(); i++) {
            if (name.contentEquals(tabs().getTabAt(i).getText())) {
                View tab = ((ViewGroup) tabs().getChildAt(0)).getChildAt(i);
                touch(tab, MotionEvent.ACTION_DOWN, 1, 1);
                touch(tab, MotionEvent.ACTION_UP, 1, 1);
            }
        }
        // Gives the tab switch 300 ms of main-looper time to take effect before the test reads any
        // state.
        idle(300);
    }

    String selectedTab() {
        return tabs().getTabAt(tabs().getSelectedTabPosition()).getText().toString();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the view handles the event at
        // once on the calling thread.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Where a bar's thumb stands at progress. */
    float barX(SeekBar bar, int progress) {
        // Track length inside the padding; e.g. a bar 120 wide with padding 10 each side and max
        // 30 has a track of 100, so progress 15 lands at 10 + 100 × 15 / 30 = 60.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + width * progress / bar.getMax();
    }

    void slide(int barId, int progress) {
        slide((SeekBar) view(barId), progress);
    }

    /** Drags a bar by hand to progress and lets go. */
    void slide(SeekBar bar, int progress) {
        // Down, move and up at the same point, so the bar jumps to the progress and reports a
        // touch start, a change and a stop, as a real drag would.
        float x = barX(bar, progress);
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        host.settle();
    }

    /** The notification's views as the status bar would show them. */
    View notificationView() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the RemoteViews of notification id 3 into fresh views on each call, so it
        // reflects the latest notification; it fails with a NullPointerException when that
        // notification is not posted.
        return shadowOf(manager).getNotification(3).contentView.apply(host.app, null);
    }

    String notificationTitle() {
        return ((TextView) notificationView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps a view of the notification: its PendingIntent goes to the service through the host. */
    void tapNotification(int id) {
        // performClick fires the click intent set on the RemoteViews; settle() then lets the
        // service handle it before the test asserts.
        notificationView().findViewById(id).performClick();
        host.settle();
    }

    int volume(int stream) {
        return ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(stream);
    }

    /** A private field of a view or fragment, for state that it only draws. */
    static Object privateField(Object owner, Class<?> type, String name) {
        // Looks the field up on type itself, not on a superclass, so type must be the class that
        // declares it; any reflection failure becomes an AssertionError that fails the test.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    SharedPreferences preferences() {
        // The app's default preferences, the same store the app reads, so tests can seed them
        // before start() or change them while it runs.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
