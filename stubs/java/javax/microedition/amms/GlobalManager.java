/*
 * Stand-in for the phone's JSR-234 (AMMS) global manager, which MicroEmulator lacks. It hands out
 * one in-memory equalizer device; it changes no sound.
 */
package javax.microedition.amms;

import javax.microedition.media.Control;

public class GlobalManager {

    private static final EqualizerDevice equalizer = new EqualizerDevice();

    private GlobalManager() {
    }

    /**
     * The equalizer for "javax.microedition.amms.control.audioeffect.EqualizerControl" (with or
     * without the package), null for any other control.
     */
    public static Control getControl(String controlType) {
        if (controlType != null && ("javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType)
                || "EqualizerControl".equals(controlType))) {
            return equalizer;
        }
        return null;
    }
}
