/*
 * Stand-in for the phone's global equalizer device (JSR-234): five bands whose levels, in
 * millibels from -1200 to 1200, and a few named presets are held in memory. It changes no sound.
 */
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;

final class EqualizerDevice implements EqualizerControl {

    private static final String[] PRESET_NAMES = {"Flat", "Pop", "Rock", "Jazz", "Classical"};
    private static final int[][] PRESET_LEVELS = {
        {0, 0, 0, 0, 0},
        {-200, 300, 500, 300, -200},
        {500, 200, -300, 200, 600},
        {300, 0, 200, 400, 500},
        {500, 300, -200, 400, 400},
    };

    private final int[] levels = new int[PRESET_LEVELS[0].length];
    private boolean enabled;
    private boolean enforced;

    public int getNumberOfBands() {
        return levels.length;
    }

    public int getMinBandLevel() {
        // The range is fixed here, while a real equalizer device reports its own limits.
        return -1200;
    }

    public int getMaxBandLevel() {
        return 1200;
    }

    public void setBandLevel(int level, int band) {
        if (band < 0 || band >= levels.length) {
            throw new IllegalArgumentException("band " + band);
        }
        levels[band] = Math.max(getMinBandLevel(), Math.min(getMaxBandLevel(), level));
    }

    public int getBandLevel(int band) {
        if (band < 0 || band >= levels.length) {
            throw new IllegalArgumentException("band " + band);
        }
        return levels[band];
    }

    public void setEnabled(boolean enabled) {
        // Only stores the flag, which nothing in this stub reads; on a real device this turns the
        // effect on or off.
        this.enabled = enabled;
    }

    public void setEnforced(boolean enforced) {
        this.enforced = enforced;
    }

    public String[] getPresetNames() {
        String[] names = new String[PRESET_NAMES.length];
        System.arraycopy(PRESET_NAMES, 0, names, 0, names.length);
        return names;
    }

    public void setPreset(String name) {
        for (int i = 0; i < PRESET_NAMES.length; i++) {
            if (PRESET_NAMES[i].equals(name)) {
                System.arraycopy(PRESET_LEVELS[i], 0, levels, 0, levels.length);
                return;
            }
        }
        throw new IllegalArgumentException("preset " + name);
    }
}
