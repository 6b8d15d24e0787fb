/*
 * Stand-in for JSR-234's EqualizerControl, which MicroEmulator lacks: the members the player calls.
 */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

public interface EqualizerControl extends EffectControl {

    int getNumberOfBands();

    int getMinBandLevel();

    int getMaxBandLevel();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);
}
