/*
 * Keeps a list of presets in which a fixed table of built-ins comes first and user presets, parsed
 * from one JSON string in the default SharedPreferences, follow. Each getPresets call re-reads the
 * preference; nothing is cached. save and delete read the user part back, change it and rewrite
 * the whole array. The resulting positions are the same indices the fragment uses for its tabs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ten built-in presets (tab indices 0..9), then the user's presets in the order they were
 * saved. User presets are kept as JSON in the default SharedPreferences; built-in ones cannot be
 * changed or deleted.
 */
public class PresetStore {
    /**
     * The stored value is a JSON array of objects, each with "name" and a "bands" array.
     */
    private static final String KEY = "user_presets";
    private static final String[] BUILT_IN_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    /**
     * The rows pair with BUILT_IN_NAMES by index; each holds five levels in dB.
     */
    private static final int[][] BUILT_IN_BANDS = {{3, 0, 0, 0, 3}, {5, 3, -2, 4, 4}, {6, 0, 2, 4, 1},
            {0, 0, 0, 0, 0}, {3, 0, 0, 2, -1}, {4, 1, 9, 3, 0}, {5, 3, 0, 1, 3}, {4, 2, -2, 2, 5},
            {-1, 2, 5, 1, -2}, {5, 3, -1, 3, 5}};
    public static final int BUILT_IN_COUNT = BUILT_IN_NAMES.length;

    private final SharedPreferences preferences;

    public PresetStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public List<Preset> getPresets() {
        List<Preset> presets = new ArrayList<>();
        for (int i = 0; i < BUILT_IN_COUNT; i++) {
            // Preset keeps the array itself, so callers must not write into a built-in's bands.
            presets.add(new Preset(BUILT_IN_NAMES[i], BUILT_IN_BANDS[i]));
        }
        try {
            // When nothing is stored, the default "[]" leaves only the built-ins.
            JSONArray stored = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.getJSONObject(i);
                JSONArray levels = item.getJSONArray("bands");
                // The band count comes from the stored array, not a fixed five.
                int[] bands = new int[levels.length()];
                for (int j = 0; j < bands.length; j++) {
                    bands[j] = levels.getInt(j);
                }
                presets.add(new Preset(item.getString("name"), bands));
            }
        } catch (JSONException e) {
            // Parsing stops at the first malformed entry: presets read before it are kept, the
            // rest are dropped, and the built-ins are always present.
            e.printStackTrace();
        }
        return presets;
    }

    private boolean isBuiltIn(String name) {
        for (String builtIn : BUILT_IN_NAMES) {
            // A case-sensitive match, so "rock" is not treated as built-in.
            if (builtIn.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores bands under name, in place of the user preset of that name, else after the others.
     * An empty or built-in name stores nothing and returns false.
     */
    public boolean save(String name, int[] bands) {
        // name must not be null. The caller trims it first.
        if (name.isEmpty() || isBuiltIn(name)) {
            return false;
        }
        List<Preset> presets = userPresets();
        // This index is within the user list only, not the full tab list.
        int index = indexOf(presets, name);
        Preset preset = new Preset(name, bands);
        if (index >= 0) {
            // Replacing in place keeps the preset's position, and with it the tab order.
            presets.set(index, preset);
        } else {
            presets.add(preset);
        }
        write(presets);
        return true;
    }

    /** Removes the user preset of that name; built-in ones stay. */
    public void delete(String name) {
        List<Preset> presets = userPresets();
        int index = indexOf(presets, name);
        // An unknown name writes nothing.
        if (index >= 0) {
            presets.remove(index);
            write(presets);
        }
    }

    private List<Preset> userPresets() {
        List<Preset> presets = getPresets();
        // Copied out of the subList view so the result can be changed freely before it is written.
        return new ArrayList<>(presets.subList(BUILT_IN_COUNT, presets.size()));
    }

    /**
     * Returns the first exact match, or -1. It is used on both the full list (tab index) and the
     * user-only list.
     */
    public static int indexOf(List<Preset> presets, String name) {
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void write(List<Preset> presets) {
        JSONArray stored = new JSONArray();
        try {
            for (Preset preset : presets) {
                JSONArray levels = new JSONArray();
                for (int level : preset.getBands()) {
                    levels.put(level);
                }
                stored.put(new JSONObject().put("name", preset.getName()).put("bands", levels));
            }
        } catch (JSONException e) {
            // Entries put before a failing one are still written.
            e.printStackTrace();
        }
        // commit writes synchronously, so the next getPresets sees the change.
        preferences.edit().putString(KEY, stored.toString()).commit();
    }
}
