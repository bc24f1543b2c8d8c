/*
 * A dialog with a single name field, for storing the current band levels as a user preset or
 * deleting the current one. setup stores the activity, store and listener. prepare fills the field
 * from MusicService.presetName and wires the three buttons, so the calls must come in the order
 * setup, prepare, show. Each button reports its result to the listener, except a Save that the
 * store rejects, which shows a toast instead. Save reads the live levels through EffectSettings,
 * so the service must be bound.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.service.MusicService;

/**
 * Names, saves or deletes the current preset: Delete removes that user preset (0), Save stores the
 * five current band levels under the name (1), Cancel (-1).
 */
public class PresetDialog extends AlertDialog {
    private Activity activity;
    private PresetStore presetStore;
    private PresetDialogListener listener;
    private EditText nameField;
    /**
     * Captured in prepare, so Delete removes this name even if the user edited the field.
     */
    private String current;

    public PresetDialog(Context context) {
        super(context);
    }

    public void setup(Activity activity, PresetStore presetStore, PresetDialogListener listener) {
        this.activity = activity;
        this.presetStore = presetStore;
        this.listener = listener;
    }

    public void prepare() {
        nameField = new EditText(getContext());
        nameField.setHint(R.string.preset_name);
        // The "Preset" tab stands for unsaved settings, so it starts with an empty name.
        current = MusicService.presetName;
        nameField.setText(current.equals(activity.getString(R.string.preset)) ? "" : current);
        setView(nameField);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.delete), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A built-in or unsaved name matches no user preset. Nothing is stored in that
                // case, but 0 is still reported.
                presetStore.delete(current);
                listener.onResult(0);
            }
        });
        setButton(BUTTON_POSITIVE, activity.getString(R.string.save), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Levels come from the service in dB, one for each of the five bands.
                int[] bands = new int[5];
                for (int i = 0; i < bands.length; i++) {
                    bands[i] = EffectSettings.getBandLevel(i);
                }
                // The store rejects an empty or built-in name. For example, "  Rock " trims to
                // "Rock", so save returns false, the toast shows, and the listener is not called.
                if (presetStore.save(name(), bands)) {
                    listener.onResult(1);
                } else {
                    Toast.makeText(activity, R.string.preset_name_invalid, Toast.LENGTH_LONG).show();
                }
            }
        });
        setButton(BUTTON_NEUTRAL, activity.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onResult(-1);
            }
        });
    }

    private String name() {
        // Trimmed so that surrounding spaces never become part of a stored name.
        return nameField.getText().toString().trim();
    }
}
