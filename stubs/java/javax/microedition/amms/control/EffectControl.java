/*
 * Stand-in for JSR-234's EffectControl, which MicroEmulator lacks: the members the player calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface EffectControl extends Control {

    void setEnabled(boolean enable);

    void setEnforced(boolean enforced);

    String[] getPresetNames();

    void setPreset(String preset);
}
