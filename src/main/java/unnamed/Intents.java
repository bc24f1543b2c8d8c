package unnamed;

import android.app.Activity;
import android.content.Intent;

import wdtc.com.app.equalizer.activity.ModeSettingsActivity;

public class Intents {
    public static final String EXTRA_MODE = "mode";

    /** Opens the stream volumes of mode (0 normal call .. 5 mute) for a result. */
    public static void startModeSettings(Activity activity, int mode, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ModeSettingsActivity.class)
                .putExtra(EXTRA_MODE, mode), requestCode);
    }
}
