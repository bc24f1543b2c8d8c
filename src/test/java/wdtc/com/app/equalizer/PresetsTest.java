/*
 * Tests saving, updating and deleting user presets through the dialogs on the equalizer screen.
 * Each test moves bands by touch, opens a dialog by clicking an icon, fills its name field and
 * presses a button, then checks the tab strip, the band labels and what PresetStore reads back.
 * The built-in presets take stored indexes 0 to 9 and the first ten tabs, so user presets are
 * expected from index 10 on.
 */
package wdtc.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.EffectSettings;
import unnamed.Preset;
import unnamed.PresetStore;

public class PresetsTest extends AppHarness {
    /**
     * Clicks the icon and returns the newest dialog Robolectric has seen after 10 ms of idle time;
     * the cast expects it to be an AlertDialog.
     */
    private AlertDialog openDialog(int iconId) {
        view(iconId).performClick();
        idle(10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null if there is none.
     */
    private static EditText nameField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = nameField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A null name leaves the field as the dialog filled it; settle() lets the app finish saving or
     * deleting before the test asserts.
     */
    private void answer(AlertDialog dialog, String name, int button) {
        if (name != null) {
            nameField(dialog.getWindow().getDecorView()).setText(name);
        }
        dialog.getButton(button).performClick();
        host.settle();
    }

    private List<Preset> stored() {
        // A new store over the app context, so it reads what was saved rather than the screen's
        // copy.
        return new PresetStore(host.app).getPresets();
    }

    /** Moves a band of Flat by hand, which brings the "Preset" tab, and saves it as a new preset. */
    private void saveAsNew(String name, int band, int progress) {
        // Starting from Flat fixes the saved bands: every band is flat except the one moved.
        selectTab("Flat");
        slide(BAND_BARS[band], progress);
        assertEquals("Preset", selectedTab());
        AlertDialog dialog = openDialog(R.id.iv_preset);
        assertEquals("", nameField(dialog.getWindow().getDecorView()).getText().toString());
        answer(dialog, name, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void saveAsNewAddsASelectedTabAfterTheBuiltInOnes() {
        start();
        // Progress 27 on band 1 is level +12, since the asserts show level = progress − 15.
        saveAsNew("Mine", 1, 27);
        // Ten built-in tabs plus Mine; the Preset tab is gone once Mine is selected.
        assertEquals(11, tabs().getTabCount());
        assertEquals("Mine", tabs().getTabAt(10).getText().toString());
        assertEquals("Mine", selectedTab());
        assertEquals(12, stored().get(10).getBands()[1]);
        assertEquals("+12", text(BAND_VALUES[1]));
        assertEquals(12, EffectSettings.getBandLevel(1));
        assertEquals(View.VISIBLE, view(R.id.iv_save).getVisibility());
    }

    @Test
    public void saveOnAUserPresetUpdatesItInPlace() {
        start();
        saveAsNew("Mine", 1, 27);
        saveAsNew("Other", 0, 5);
        selectTab("Mine");
        // Moving a band while a user preset is selected keeps that tab instead of switching to
        // Preset, and the save dialog then offers its name.
        slide(BAND_BARS[3], 0);
        assertEquals("Mine", selectedTab());
        AlertDialog dialog = openDialog(R.id.iv_save);
        assertEquals("Mine", nameField(dialog.getWindow().getDecorView()).getText().toString());
        answer(dialog, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mine", selectedTab());
        assertEquals(12, tabs().getTabCount());
        // Progress 0 is level -15; Mine keeps index 10 and Other stays at 11, so the update
        // replaced it in place.
        assertEquals(-15, stored().get(10).getBands()[3]);
        assertEquals("Other", stored().get(11).getName());
    }

    @Test
    public void deleteRemovesTheTabAndSelectsPreset() {
        start();
        saveAsNew("Mine", 1, 27);
        // The negative button of the save dialog deletes the selected user preset and brings back
        // the Preset tab.
        answer(openDialog(R.id.iv_save), null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(11, tabs().getTabCount());
        assertEquals("Preset", selectedTab());
        assertEquals(10, stored().size());
    }

    @Test
    public void userPresetsAreKeptInOrderAcrossRestarts() {
        start();
        saveAsNew("Mine", 1, 27);
        saveAsNew("Other", 0, 5);
        host.activity.pause().stop().destroy();
        host.service.destroy();
        start();
        assertEquals("Mine", tabs().getTabAt(10).getText().toString());
        assertEquals("Other", tabs().getTabAt(11).getText().toString());
        // Other, the last preset saved, is selected again after the new start.
        assertEquals("Other", selectedTab());
    }

    @Test
    public void anEmptyOrBuiltInNameSavesNothingAndSaysSo() {
        start();
        slide(BAND_BARS[1], 27);
        // A blank name is refused with a toast; a built-in name is refused too, leaving Rock's
        // band 1 at +3 and nothing added.
        answer(openDialog(R.id.iv_preset), "  ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.preset_name_invalid), ShadowToast.getTextOfLatestToast());
        answer(openDialog(R.id.iv_preset), "Rock", AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, stored().size());
        assertEquals(3, stored().get(9).getBands()[1]);
        assertEquals("Preset", selectedTab());

        selectTab("Rock");
        // Delete on a built-in preset keeps both its stored entry and its tab.
        answer(openDialog(R.id.iv_save), null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rock", stored().get(9).getName());
        assertFalse(tabs().getTabAt(9).getText().toString().isEmpty());
    }
}
