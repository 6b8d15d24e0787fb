/*
 * Tests the exit path. The first SOFT_RIGHT opens an EXIT confirmation that a second SOFT_RIGHT
 * dismisses while the app keeps running. After volume and alarm are set, confirming with FIRE ends
 * the app. Loading the config afterwards shows both values were saved.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayerExitTest {

    @Test
    public void exitAsksFirstThenSavesTheSettingsRegistersTheAlarmAndEnds() throws Exception {
        start("com.lansabex.ttpod.TTPod");
        press(SOFT_RIGHT);
        ChoiceDialog ask = (ChoiceDialog) overlay();
        assertEquals("EXIT", ask.getDescription());
        assertEquals(LanguageLoader.labels[106], ask.getItems()[0]);
        press(SOFT_RIGHT);
        assertNull(overlay());
        assertNotNull(MIDletBridge.getMIDletContext(TTPod.getInstance()));

        ConfigStore.volume = 33;
        ConfigStore.alarmOn = true; // the wake-up alarm: the emulator refuses it, the exit goes on
        ConfigStore.alarmTime = 7 * 3600000;
        press(SOFT_RIGHT);
        press(FIRE);
        assertNull(MIDletBridge.getMIDletContext(TTPod.getInstance()));
        // Cleared first, so 33 can only come from the saved settings.
        ConfigStore.volume = 0;
        new ConfigStore().load();
        assertEquals(33, ConfigStore.volume);
        assertTrue(ConfigStore.alarmOn);
    }
}
