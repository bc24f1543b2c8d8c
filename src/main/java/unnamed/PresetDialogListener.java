package unnamed;

public interface PresetDialogListener {
    /** button: 0 Delete, 1 Save, -1 Cancel. */
    void onResult(int button);
}
