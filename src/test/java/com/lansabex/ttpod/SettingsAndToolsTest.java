/*
 * Starts the player with one tagged track, routes HTTP through a local proxy on port 9, and
 * records the text of each emulator message, so the online pages can be checked by the URLs they
 * produce. The emulator's equalizer control is kept so band levels can be compared with the stored
 * tables. Before each test, 2 and then 0 are pressed to return to the main panel. The tests drive
 * the equalizer, settings form, key bindings, clock, sleep timer and power saving through keys and
 * direct commands, and put changed static settings back where other tests rely on them.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.AppDisplay;

/** Equalizer, settings form, key mapping, clock screen, sleep timer, power saving and online pages. */
public class SettingsAndToolsTest {

    private static EqualizerControl device;
    private static final Vector<String> requests = new Vector<>();

    @BeforeClass
    public static void startWithATrack() throws Exception {
        Media.mp3(new File(card, "Music/one.mp3"), 20, "One", "Artist A", "Album A", "Pop");
        // online lyric search gets switched on: any request stays on this machine (nothing listens)
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        start("com.lansabex.ttpod.TTPod");
        device = (EqualizerControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        // Each message's text lands in requests, and the online test reads the first four.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Media.rescan();
    }

    @Before
    public void mainPanel() throws InterruptedException {
        press('2');
        press('0');
    }

    private static MenuScreen screen() {
        return (MenuScreen) AppDisplay.getInstance().getScreen();
    }

    private static Displayable current() {
        return AppDisplay.getDisplay().getCurrent();
    }

    /**
     * The colour of one pixel with the alpha byte removed.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static boolean playing() {
        return PlayerController.getInstance().getPlayerState() == Player.STARTED;
    }

    /**
     * Settings is main entry 6. The page digit picks a form page, and the display then shows a
     * SettingsForm.
     */
    private static SettingsForm settings(char page) throws InterruptedException {
        press(SOFT_LEFT);
        press('6');
        press(page);
        return (SettingsForm) current();
    }

    @Test
    public void equalizerAdjustsResetsAppliesPresetsAndSavedTables() throws Exception {
        // Key 9 shows the EQ panel.
        press('9');
        EqualizerScreen eq = (EqualizerScreen) screen().getProperty("EQUALIZER");
        // the first band's handle spans the band's width, 16 px
        Image shot = Image.createImage(screen().getWidth(), screen().getHeight());
        screen().paint(shot.getGraphics());
        int handle = -1;
        // Scans down the first band 2 px in from its left edge and stops at the first row with the
        // handle colour 0xF0F0F0. The same colour at x + 13 shows the handle spans the band.
        for (int y = eq.getY(); y < eq.getY() + eq.getHeight() && handle < 0; y++) {
            handle = pixel(shot, eq.getX() + 2, y) == 0xF0F0F0 ? y : -1;
        }
        assertTrue(handle > 0);
        assertEquals(0xF0F0F0, pixel(shot, eq.getX() + 13, handle));
        // Panel menu entry 1 moves focus to the equalizer, and that entry's title becomes
        // labels[152].
        press(SOFT_RIGHT);
        press('1'); // adjust
        assertTrue(eq.isFocused());
        assertEquals(LanguageLoader.labels[152], MenuRegistry.menuItems[80].getTitle());
        // Right moves to band 1, and up raises it to 100. The level is stored in tableRows[0][1]
        // and set on the device.
        press(RIGHT);
        press(UP);
        assertEquals(100, ConfigStore.tableRows[0][1]);
        assertEquals(100, device.getBandLevel(1));
        press(SOFT_RIGHT);
        press('1'); // finish
        assertFalse(eq.isFocused());

        // Menu entry 3 lists the presets. Picking the third stores preset 3 and copies the
        // device's levels into the table.
        press(SOFT_RIGHT);
        press('3');
        press('3'); // the device's third preset
        assertEquals(3, ConfigStore.equalizerPreset);
        assertEquals(device.getBandLevel(0), ConfigStore.tableRows[0][0]);
        int rock = device.getBandLevel(0);

        // Saving into slot 1 asks for a name. It stores the name and sets the preset to -1.
        press(SOFT_RIGHT);
        press('4');
        press('1'); // save in slot 1
        TextBox name = (TextBox) current();
        name.setString("Mine");
        command(name, LanguageLoader.labels[1]);
        assertEquals("Mine", ConfigStore.tableNames[0]);
        assertEquals(-1, ConfigStore.equalizerPreset);

        // Reset sets band 0 on the device to 0 and the preset to 0.
        press(SOFT_RIGHT);
        press('2'); // reset
        assertEquals(0, device.getBandLevel(0));
        assertEquals(0, ConfigStore.equalizerPreset);

        press(SOFT_RIGHT);
        press('3');
        press('6'); // the saved table, after the five presets
        assertEquals(-1, ConfigStore.equalizerPreset);
        assertEquals(rock, device.getBandLevel(0));

        // kept for the next start, applied again there and while a track plays
        new ConfigStore().save();
        // The device is set to Flat, and run() then applies the stored table, bringing back the
        // saved level.
        device.setPreset("Flat");
        TTPod.getInstance().run();
        assertEquals(rock, device.getBandLevel(0));
        ConfigStore.equalizerPreset = 9; // a preset the device does not have: the levels stay
        new ConfigStore().save();
        TTPod.getInstance().run();
        assertEquals(rock, device.getBandLevel(0));
        ConfigStore.equalizerPreset = -1;
        new ConfigStore().save();
        device.setPreset("Flat");
        // The device is set to Flat once more, and starting a track brings the saved level back as
        // playback begins.
        PlayerController.getInstance().setTrackIndex(0);
        assertTrue(waitFor(() -> playing() && device.getBandLevel(0) == rock, 5000));

        // From the EQ panel, menu entry 5 deletes slot 1 and clears its name.
        press('9');
        press(SOFT_RIGHT);
        press('5');
        press('1'); // delete slot 1
        assertNull(ConfigStore.tableNames[0]);
    }

    @Test
    public void settingsShowTheStoredValuesOkSavesAndCancelKeeps() throws Exception {
        SettingsForm form = settings('1'); // general
        // Seek steps go up by 5 from 5 s, so index = step / 5 - 1; index 3 is therefore 20 s.
        assertEquals(ConfigStore.seekStep / 5 - 1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        ((ChoiceGroup) form.get(1)).setSelectedIndex(3, true); // seek step 20 s
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true); // sleep timer stops playing
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true); // auto play
        command(form, "Keys"); // another page, then OK saves all pages
        command(form, LanguageLoader.labels[1]);
        assertEquals(20, ConfigStore.seekStep);
        assertEquals(0, ConfigStore.sleepAction);
        assertTrue(ConfigStore.autoPlay);

        form = settings('2'); // lyrics
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true); // direct connection
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true); // online search
        ((TextField) form.get(5)).setString("e/lyrics");
        // The typed folder e/lyrics is stored as a file URL with a trailing slash.
        command(form, LanguageLoader.labels[1]);
        assertEquals(1, ConfigStore.connectionMode);
        assertTrue(ConfigStore.onlineSearch);
        assertEquals("file:///e/lyrics/", ConfigStore.lyricFolder);

        form = settings('3'); // fonts: the menu font, large
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        // itemStateChanged is called by hand after the first choice group changes, as the form
        // would after a selection on screen.
        form.itemStateChanged(form.get(1));
        ((ChoiceGroup) form.get(3)).setSelectedIndex(2, true);
        command(form, LanguageLoader.labels[1]);
        assertEquals(2, ConfigStore.menuFont);

        form = settings('4'); // alarm
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        command(form, LanguageLoader.labels[1]);
        assertTrue(ConfigStore.alarmOn);

        // The fields are changed in memory and load reads them back from the store, showing that
        // OK saved every page.
        ConfigStore.seekStep = 5;
        ConfigStore.lyricFolder = null;
        new ConfigStore().load(); // what the next start reads
        assertEquals(20, ConfigStore.seekStep);
        assertEquals("file:///e/lyrics/", ConfigStore.lyricFolder);
        assertEquals(2, ConfigStore.menuFont);

        form = settings('1');
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command(form, LanguageLoader.labels[3]); // Cancel
        assertEquals(20, ConfigStore.seekStep);
        // Cancel leaves the settings as they were and returns to the player's screen.
        assertSame(AppDisplay.getInstance(), current());
        form = settings('5'); // a key set, another page, then Cancel
        ((KeyItem) form.get(1)).keyPressed('#');
        // labels[51] moves to another page before Cancel, and key code 0 keeps its '5'.
        command(form, LanguageLoader.labels[51]);
        command(form, LanguageLoader.labels[3]);
        assertEquals('5', ConfigStore.keyCodes[0]);
        // Reset so later tests start with alarm and auto play off and a 5 s seek step.
        ConfigStore.alarmOn = false;
        ConfigStore.autoPlay = false;
        ConfigStore.seekStep = 5;
    }

    @Test
    public void boundKeysDriveThePlayerAndNameTheMenus() throws Exception {
        SettingsForm form = settings('5'); // keys
        ((KeyItem) form.get(1)).keyPressed('*'); // play/pause on *
        ((KeyItem) form.get(6)).keyRepeated('7'); // A-B on hold 7
        // The empty command on item 9 clears that binding, which is then stored as 0.
        new KeyCommandListener((KeyItem) form.get(9)).commandAction(KeyItem.getEmptyCommand((KeyItem) form.get(9)), form.get(9));
        command(form, LanguageLoader.labels[1]);
        try {
            assertEquals('*', ConfigStore.keyCodes[0]);
            // A held key is stored with 0x10000 added to its code. '7' is 0x37, so this gives
            // 0x10037, and the menu title shows it as [7.].
            assertEquals(0x10037, ConfigStore.keyCodes[5]);
            assertEquals(0, ConfigStore.keyCodes[8]);
            assertTrue(MenuRegistry.menuItems[15].getTitle().endsWith("[*]"));
            assertTrue(MenuRegistry.menuItems[33].getTitle().endsWith("[7.]"));
            // With * bound to play/pause, pressing it starts the track.
            press('*');
            assertTrue(waitFor(SettingsAndToolsTest::playing, 5000));
        } finally {
            // Restores the default bindings however the assertions end.
            ConfigStore.keyCodes[0] = '5';
            ConfigStore.keyCodes[5] = '3';
            ConfigStore.keyCodes[8] = 0x10023;
        }
    }

    @Test
    public void clockScreenShowsTheTimeLocksKeysAndHoldingHashReturns() throws Exception {
        // Holding # shows the clock screen, whose primary text must match the formatted clock
        // within two seconds.
        hold('#');
        InputHintCanvas clock = (InputHintCanvas) current();
        assertTrue(waitFor(() -> unnamed.StringUtil.formatClock(true).equals(clock.getPrimaryText()), 2000));
        clock.keyPressed('5'); // a key only shows the lock hint
        assertSame(clock, current());
        // A press of # followed by a repeat counts as holding, and returns to the player's screen.
        clock.keyPressed('#');
        clock.keyRepeated('#');
        assertTrue(waitFor(() -> current() == AppDisplay.getInstance(), 2000));
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOutAndChoosingItAgainCancels() throws Exception {
        ConfigStore.sleepAction = 0; // stop playing, not exit
        PlayerController.getInstance().setTrackIndex(0);
        assertTrue(waitFor(SettingsAndToolsTest::playing, 5000));
        // Holding * asks for minutes; 0 runs out at once and stops playback.
        hold('*');
        TextBox minutes = (TextBox) current();
        minutes.setString("0");
        command(minutes, LanguageLoader.labels[1]);
        assertTrue(waitFor(() -> !playing(), 2000));

        // With 5 minutes, the timer entry menuItems[38] is checked. Holding * again cancels
        // without asking and stays on the player's screen.
        hold('*');
        minutes = (TextBox) current();
        minutes.setString("5");
        command(minutes, LanguageLoader.labels[1]);
        assertTrue(MenuRegistry.menuItems[38].isChecked());
        hold('*'); // again: cancelled
        assertFalse(MenuRegistry.menuItems[38].isChecked());
        assertSame(AppDisplay.getInstance(), current());
    }

    @Test
    public void holdingEightTogglesPowerSaving() throws Exception {
        // Holding 8 flips power saving and the check on menuItems[37]; a second hold flips it
        // back.
        boolean before = ConfigStore.powerSaving;
        hold('8');
        assertEquals(!before, ConfigStore.powerSaving);
        assertEquals(!before, MenuRegistry.menuItems[37].isChecked());
        hold('8');
        assertEquals(before, ConfigStore.powerSaving);
    }

    @Test
    public void onlinePagesAskTheBrowserForUrlsOfTheCurrentTrack() throws Exception {
        PlayerController.getInstance().setTrackIndex(0);
        assertTrue(waitFor(SettingsAndToolsTest::playing, 5000));
        // The online pages are main entry 4, entries 2 to 5. The first two URLs are built from the
        // current track's title and artist, with the space in Artist A sent as %20.
        for (char entry = '2'; entry <= '5'; entry++) {
            press(SOFT_LEFT);
            press('4');
            press(entry);
        }
        // Four messages are expected within two seconds, checked in the order of the entries.
        assertTrue(waitFor(() -> requests.size() >= 4, 2000));
        assertTrue(requests.get(0), requests.get(0).indexOf("/song/search?key=One&type=web&v=v1.0&uid=&mid=MicroEmulator") > 0);
        assertTrue(requests.get(1), requests.get(1).indexOf("search?title=One&artist=Artist%20A&raw=2") > 0);
        assertTrue(requests.get(2).endsWith("http://wap.music.example"));
        assertTrue(requests.get(3).endsWith("http://topic.music.example/?from=client"));
    }
}
