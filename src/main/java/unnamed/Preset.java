package unnamed;

/** A named set of five band levels in dB, -15..15. */
public class Preset {
    private final String name;
    private final int[] bands;

    public Preset(String name, int[] bands) {
        this.name = name;
        this.bands = bands;
    }

    public String getName() {
        return name;
    }

    public int[] getBands() {
        return bands;
    }
}
