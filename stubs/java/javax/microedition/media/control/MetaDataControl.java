/*
 * Stand-in for MMAPI's MetaDataControl, which MicroEmulator lacks: the members the player calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

    String[] getKeys();

    String getKeyValue(String key);
}
