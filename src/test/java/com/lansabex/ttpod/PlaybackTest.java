/*
 * Tests library scanning, folder browsing, playback keys, play modes, A-B repeat, the MAIN panel
 * labels and skipping an unplayable file in the emulated player. Class setup writes four 20-second
 * files (two tagged MP3s, one untagged MP3 and one WAV), starts the app and rescans. Before each
 * test, playback stops, the library is rescanned if it doesn't hold four tracks, the play mode
 * goes back to normal and the library becomes the playlist, so a test doesn't depend on what ran
 * before it. The player works on its own threads, so checks wait with `waitFor` or sleep.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppDisplay;

/** Scanning, browsing folders, the library, playback keys, play modes, A-B repeat and the MAIN panel. */
public class PlaybackTest {

    private static PlayerController controller;
    private static final File music = new File(card, "Music");

    @BeforeClass
    public static void startWithMusic() throws Exception {
        Media.mp3(new File(music, "one.mp3"), 20, "One", "Artist A", "Album A", "Pop");
        // A null title writes no tag, giving a track without title, artist or album.
        Media.mp3(new File(music, "two.mp3"), 20, null, null, null, null);
        Media.wav(new File(music, "three.wav"), 20);
        Media.mp3(new File(music, "four.mp3"), 20, "Four", "Artist B", "Album B", "Rock");
        start("com.lansabex.ttpod.TTPod");
        controller = PlayerController.getInstance();
        Media.rescan();
    }

    @Before
    public void stopped() throws InterruptedException {
        press('2');
        // Some tests shrink the library: browsing can replace it with one track, and cancelling a
        // rescan empties it.
        if (controller.getLibrary().size() != 4) {
            Media.rescan();
        }
        ConfigStore.playMode = 0;
        // Tests index tracks by library position, so the playlist must be the library itself.
        controller.setPlaylist(controller.getLibrary());
    }

    private static Player player() {
        return PlayerController.getPlayerOf(controller);
    }

    private static boolean playing() {
        return controller.getPlayerState() == Player.STARTED;
    }

    private static int index() {
        return controller.getPlaylist().getCurrentIndex();
    }

    /** Plays the track at index and waits until it runs. */
    private static void play(int track) throws Exception {
        controller.setTrackIndex(track);
        assertTrue(waitFor(() -> playing() && index() == track, 5000));
    }

    /** Moves the player close to the end and waits for what comes after it. */
    private static void runToEnd() throws Exception {
        // Duration and media time are in microseconds: 300000 is 0.3 s before the end. The 1.2 s
        // sleep lets end-of-media handling and the next-track logic run.
        player().setMediaTime(player().getDuration() - 300000);
        Thread.sleep(1200);
    }

    private static String label(String id) {
        // MAIN panel labels are `MarqueeText` properties of the current `MenuScreen`, looked up by
        // id.
        return ((MarqueeText) ((MenuScreen) AppDisplay.getInstance().getScreen()).getProperty(id)).getTitle();
    }

    @Test
    public void rescanFillsAndSavesTheLibraryAndCancelStopsIt() throws Exception {
        Playlist library = controller.getLibrary();
        assertEquals(4, library.size());
        ChoiceDialog dialog = PlayerController.getDialogOf(controller);
        // The rescan dialog's second item is `labels[108]` followed by the track count.
        assertEquals(LanguageLoader.labels[108] + 4, dialog.getItems()[1]);
        // A fresh `Playlist` read from the data file proves the library was saved, not only held
        // in memory.
        Playlist saved = new Playlist(ConfigStore.rootPath + "data/TTPod.db");
        assertEquals(4, saved.size());

        // The keys go in while this test holds `PlayerController`'s lock, so, as the comment on
        // Cancel says, the scan is still waiting when Cancel comes.
        synchronized (PlayerController.getLock()) {
            press(SOFT_LEFT);
            press('1');
            press('1');
            press(SOFT_RIGHT); // Cancel while the scan waits
        }
        assertTrue(waitFor(() -> LanguageLoader.labels[110].equals(dialog.getTitle()), 5000));
        press(FIRE);
        // A cancelled scan leaves the library empty; the rescan that follows restores all four
        // tracks.
        assertEquals(0, library.size());
        Media.rescan();
        assertEquals(4, library.size());
    }

    @Test
    public void browseFoldersMarksAndReplacesOrAppendsToTheLibrary() throws Exception {
        FileBrowserList browser = openMusicFolder();
        assertEquals(5, browser.size()); // .. and four tracks
        // Mark all, then invert, leaves none marked, so only one.mp3 ends up marked.
        command(browser, LanguageLoader.labels[85]); // mark all
        command(browser, LanguageLoader.labels[86]); // invert: none marked
        mark(browser, "one.mp3");
        // Set to 3 beforehand, so index 0 after replacing shows the player moved to the new list's
        // first track.
        controller.getPlaylist().setCurrentIndex(3);
        command(browser, LanguageLoader.labels[16]); // replace the library with the marked
        assertTrue(waitFor(() -> controller.getLibrary().size() == 1, 5000));
        press(FIRE);
        press(FIRE); // play: the player is on the new list's first track
        assertTrue(waitFor(() -> playing() && index() == 0, 5000));
        press('2');

        // This pass ends with a two-track library; the next `@Before` rescans because the size
        // isn't 4.
        browser = openMusicFolder();
        command(browser, LanguageLoader.labels[85]);
        command(browser, LanguageLoader.labels[87]); // none marked
        mark(browser, "four.mp3");
        command(browser, LanguageLoader.labels[74]); // append
        assertTrue(waitFor(() -> controller.getLibrary().size() == 2, 5000));
        press(FIRE);
    }

    @Test
    public void aRescanLeavesThePlayerOnTheNewLibraryForShuffleAndTheCounter() throws Exception {
        File five = new File(music, "five.wav");
        Media.wav(five, 20);
        try {
            // Mode 3 is shuffle, the last step of the cycle that the playModes test walks through.
            ConfigStore.playMode = 3;
            Media.rescan();
            // The counter must already count the fifth file, and the player must be on the first
            // track.
            assertEquals("1/5", label("LISTINDEX"));
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                press('6');
                assertTrue(waitFor(() -> playing() && controller.getPlaylist().getPendingIndex() == -1, 5000));
                played.add(index());
            }
            // Five presses giving five distinct indices means shuffle reached every track, the new
            // one included, without repeating.
            assertEquals(5, played.size());
        } finally {
            // Removed so the next `@Before` rescan gets back to four tracks.
            five.delete();
        }
    }

    /** View > Browse folders, then e/ and Music/. */
    private static FileBrowserList openMusicFolder() throws Exception {
        press(SOFT_LEFT);
        press('1');
        press('2');
        FileBrowserList browser = (FileBrowserList) AppDisplay.getDisplay().getCurrent();
        // The first row is the card root.
        assertEquals("e/", browser.getString(0));
        command(browser, "Enter");
        browser.setSelectedIndex(indexOf(browser, "Music/"), true);
        command(browser, "Enter");
        return browser;
    }

    private static void mark(FileBrowserList browser, String name) {
        browser.setSelectedIndex(indexOf(browser, name), true);
        // Sends SELECT_COMMAND directly, which toggles the mark on the selected row just like
        // pressing select.
        browser.commandAction(List.SELECT_COMMAND, browser);
    }

    private static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getString(i))) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void theLibraryAndLastTrackComeBackAndAutoPlay() throws Exception {
        // Row 0 of Now playing is Up, so three DOWNs land on the third track, index 2.
        press('7'); // LIST panel: Now playing, third track
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(() -> playing() && index() == 2, 5000));
        String url = controller.getCurrentSong().fields[0];
        press('0');
        press('2');
        // Cleared again before any assertion, so a failing check can't leave auto-play on for
        // other tests.
        ConfigStore.autoPlay = true;
        // what the player does at start
        controller.loadLibrary();
        controller.applyStartupPlaylist();
        ConfigStore.autoPlay = false;
        assertEquals(4, controller.getLibrary().size());
        assertTrue(waitFor(PlaybackTest::playing, 5000));
        // The track that was playing before the stop must be the one resumed.
        assertEquals(url, controller.getCurrentSong().fields[0]);
    }

    @Test
    public void keysPlayPauseStopSkipSeekAndSetTheVolume() throws Exception {
        controller.getPlaylist().setCurrentIndex(0);
        press(FIRE);
        assertTrue(waitFor(PlaybackTest::playing, 5000));
        press('5');
        // A pause leaves the player in PREFETCHED, not STOPPED.
        assertEquals(Player.PREFETCHED, controller.getPlayerState());
        press('5');
        assertTrue(playing());
        int first = index();
        press('6');
        assertTrue(waitFor(() -> playing() && index() == first + 1, 5000));
        press('4');
        assertTrue(waitFor(() -> playing() && index() == first, 5000));
        press(SOFT_LEFT);
        press('2');
        press('6'); // Playback > Next
        assertTrue(waitFor(() -> playing() && index() == first + 1, 5000));

        long before = player().getMediaTime();
        hold('6');
        // Holding 6 must move forward by at least `seekStep` seconds, that is `seekStep` ×
        // 1,000,000 µs.
        assertTrue(player().getMediaTime() >= before + ConfigStore.seekStep * 1000000L);
        before = player().getMediaTime();
        hold('4');
        assertTrue(player().getMediaTime() < before);

        int volume = ConfigStore.volume;
        // Each UP raises the setting by 10, and the player's `VolumeControl` must follow it.
        press(UP);
        assertEquals(volume + 10, ConfigStore.volume);
        assertEquals(volume + 10, ((VolumeControl) player().getControl("VolumeControl")).getLevel());
        hold('7'); // held, the volume keeps going down
        assertTrue(ConfigStore.volume < volume);

        // From first + 1 the player should move on by itself to first + 2.
        runToEnd(); // auto-advance
        assertTrue(waitFor(() -> playing() && index() == first + 2, 5000));
        press('2');
        // After key 2 the controller reports -1, not a `Player` state constant.
        assertEquals(-1, controller.getPlayerState());
    }

    @Test
    public void playModesStopWrapRepeatAndShuffle() throws Exception {
        play(3);
        runToEnd(); // normal: stops after the last track
        // Asserts that playback does not restart within 1.5 s after the last track ends.
        assertFalse(waitFor(PlaybackTest::playing, 1500));

        // Key 1 cycles the play mode: 0 normal, 1 repeat all, 2 repeat one, 3 shuffle.
        press('1');
        assertEquals(1, ConfigStore.playMode);
        play(3);
        runToEnd(); // repeat all: wraps to the first
        assertTrue(waitFor(() -> playing() && index() == 0, 5000));

        press('1');
        assertEquals(2, ConfigStore.playMode);
        runToEnd(); // repeat one
        // Under 5 s of media time means the same track started again from the beginning.
        assertTrue(waitFor(() -> playing() && player().getMediaTime() < 5000000, 5000));
        assertEquals(0, index());

        press('1');
        assertEquals(3, ConfigStore.playMode);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            int was = index();
            long started = System.currentTimeMillis();
            runToEnd();
            assertTrue(waitFor(() -> playing() && System.currentTimeMillis() - started > 600, 5000));
            played.add(index());
        }
        // Four track ends under shuffle must have produced all four indices.
        assertEquals(4, played.size());
    }

    @Test
    public void abRepeatLoopsBetweenThePointsUntilCleared() throws Exception {
        play(0);
        player().setMediaTime(2000000);
        press('3'); // A
        // Once A is set, the A-B menu item's title starts with `labels[41]`.
        assertTrue(MenuRegistry.menuItems[33].getTitle().startsWith(LanguageLoader.labels[41]));
        Thread.sleep(1000);
        press('3'); // B
        long b = player().getMediaTime();
        Thread.sleep(1500);
        long t = player().getMediaTime();
        // About 1.5 s after B, the position must have jumped back to near A (2 s, with a 0.1 s
        // margin) and stayed below B.
        assertTrue(t >= 1900000 && t < b);
        hold('3'); // clear
        Thread.sleep(1500);
        // After the clear, playback runs past B instead of looping.
        assertTrue(player().getMediaTime() > b);
    }

    @Test
    public void mainPanelShowsTheTrackTimesAndFormat() throws Exception {
        int one = -1;
        // The scan order isn't fixed, so the tagged track is found by its title.
        for (int i = 0; i < 4; i++) {
            if ("One".equals(controller.getLibrary().getEntry(i).fields[2])) {
                one = i;
            }
        }
        play(one);
        Thread.sleep(300);
        assertEquals("One", label("TITLE"));
        assertEquals("Artist A", label("ARTIST"));
        assertEquals("Album A", label("ALBUM"));
        assertEquals("Pop", label("GENRE"));
        // `Media.mp3` writes 20 × 44100 / 1152 = 765 frames, and 765 × 1152 / 44100 is about 19.98
        // s, shown as 00:19.
        assertEquals("00:19", label("DURATION"));
        assertEquals((one + 1) + "/4", label("LISTINDEX"));
        // Bit rate and sample rate come from the MPEG frame header: 128 kbps at 44.1 kHz.
        assertEquals("128", label("BITRATE"));
        assertEquals("44.1", label("SAMPLERATE"));
        assertEquals("00:00", label("LAPSE"));
        // Holding 1 switches the elapsed time to the remaining time, about 19 s, so the label
        // starts with "00:1"; the second hold switches it back.
        hold('1'); // remaining time
        Thread.sleep(300);
        assertTrue(label("LAPSE").startsWith("00:1"));
        hold('1');
    }

    @Test
    public void anUnplayableFileIsSkipped() throws Exception {
        int bad = -1;
        for (int i = 0; i < 3; i++) {
            if (controller.getLibrary().getEntry(i).fields[0].endsWith("two.mp3")) {
                bad = i;
            }
        }
        if (bad < 0) {
            bad = 3; // two.mp3 is last: make the one before unplayable instead
        }
        // `fields[1]` is the file name, resolved inside the Music folder.
        File file = new File(music, controller.getLibrary().getEntry(bad).fields[1]);
        // The real bytes are kept so the `finally` block can restore them.
        byte[] good = java.nio.file.Files.readAllBytes(file.toPath());
        Media.write(file, "not audio".getBytes());
        try {
            int next = bad + 1;
            // Starting the corrupted track must end with the next index playing.
            controller.setTrackIndex(bad);
            assertTrue(waitFor(() -> playing() && index() == next, 5000));
        } finally {
            Media.write(file, good);
        }
    }
}
