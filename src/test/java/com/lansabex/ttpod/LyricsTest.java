/*
 * Tests the player's lyric panel in the emulated phone. Class setup writes eight tagged 20-second
 * MP3s, `.lrc` files in three card folders and three encodings, and server-side lyric files. It
 * points this JVM's HTTP proxy at a local `LyricServer`, starts the app, rescans and opens the
 * LYRIC panel. Each test drives the app with key presses and commands, waits on its threads with
 * `waitFor`, and reads the `LyricsScreen` private fields by reflection. Tests run in name order
 * because state carries over: config changes, lyric files deleted in job6, and the z test exits
 * the player.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.sun.net.httpserver.HttpServer;

import lyricserver.LyricServer;
import unnamed.AppDisplay;
import unnamed.LyricParser;

/**
 * The LYRIC panel's jobs: local files, display options, online search through the lyric-server
 * stand-in on 127.0.0.1 (the player's JVM sends every HTTP request there), manual search,
 * deleting, and the offset (last: it ends with the player's exit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LyricsTest {

    /**
     * Taken once the app has started; every test and helper reads playback through it.
     */
    private static PlayerController controller;
    private static HttpServer server;
    private static final File music = new File(card, "Music");
    /**
     * Folder beside the card that is handed to `LyricServer.start`; the `.lrc` files written into
     * it are what online searches can return.
     */
    private static final File online = new File(card.getParentFile(), "server");
    private static final String TIMES = "[00:02.00]first\n[00:04.50]second\n[00:07.00]last\n";

    @BeforeClass
    public static void startWithLyrics() throws Exception {
        // Port 0 lets the OS choose a free port, which the next lines read back from the server's
        // address.
        server = LyricServer.start(0, online);
        // With `http.proxyHost` and `http.proxyPort` set, `HttpURLConnection` in this JVM sends
        // requests for any host to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Files and titles pair by index: g's title "Unmatched" matches no server file, so only
        // its file name finds `g.lrc`. No lyric for h/Eta exists anywhere, so it serves as the
        // no-lyrics track.
        String[] tracks = {"a", "b", "c", "d", "e", "f", "g", "h"};
        String[] titles = {"Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Unmatched", "Eta"};
        for (int i = 0; i < tracks.length; i++) {
            Media.mp3(new File(music, tracks[i] + ".mp3"), 20, titles[i], "Singer", "Album", "Pop");
        }
        // Same base name as the track and in the track's folder, with the four header tags that
        // job1 reads back.
        lrc("Music/a.lrc", "[ti:Alpha]\n[ar:Singer]\n[al:Album]\n[by:Me]\n" + TIMES, StandardCharsets.UTF_8);
        // The leading letter makes each file's first line distinct, so job1 can expect "b first",
        // "c first" and "d first".
        lrc("ttpod/lyric/Singer-Beta.lrc", "b " + TIMES, StandardCharsets.UTF_16LE);
        lrc("Lyrics/Gamma-Singer.lrc", "c " + TIMES, StandardCharsets.UTF_16BE);
        lrc("Music/Delta.lrc", "d " + TIMES, StandardCharsets.UTF_8);
        // Server side: Epsilon matches by artist-title, Zeta has two candidates, g only by file
        // name, and "Typed Title" only by manual search.
        Media.write(new File(online, "Singer-Epsilon.lrc"), "[00:01.00]from the server".getBytes(StandardCharsets.UTF_8));
        Media.write(new File(online, "Singer-Zeta.lrc"), "[00:01.00]Zeta one".getBytes(StandardCharsets.UTF_8));
        Media.write(new File(online, "Zeta.lrc"), "[ar:Singer]\n[00:01.00]Zeta & two".getBytes(StandardCharsets.UTF_8));
        Media.write(new File(online, "g.lrc"), "[00:01.00]by file name".getBytes(StandardCharsets.UTF_8));
        Media.write(new File(online, "Typed Title.lrc"), "[00:01.00]typed".getBytes(StandardCharsets.UTF_8));
        start("com.lansabex.ttpod.TTPod");
        controller = PlayerController.getInstance();
        // Puts the new Music files into the library so `play` can find them by file name.
        Media.rescan();
        press('8'); // the LYRIC panel
        // The card's Lyrics folder holds c's lyric and receives downloaded lyrics, as job4 and
        // job5 check.
        ConfigStore.lyricFolder = "file:///e/Lyrics/";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void localOnly() throws InterruptedException {
        // Key 2 stops playback, so each test starts stopped and with local files only; job4 and
        // job5 switch online search on themselves.
        press('2');
        ConfigStore.onlineSearch = false;
    }

    /** A UTF-16 or UTF-8 .lrc with a byte order mark. */
    private static void lrc(String path, String text, Charset charset) throws Exception {
        Media.write(new File(card, path), ("\ufeff" + text).getBytes(charset));
    }

    private static LyricsScreen view() {
        // The current screen is a `MenuScreen` whose LYRICSHOW property holds the lyric view; the
        // cast fails if another screen is showing.
        return (LyricsScreen) ((MenuScreen) AppDisplay.getInstance().getScreen()).getProperty("LYRICSHOW");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) {
        try {
            Field field = LyricsScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view());
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures so tests fail with an assertion instead of declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** 3 shows the lyric, -1 "no lyrics found". */
    private static int state() {
        // The explicit type witness is needed because the value is unboxed straight into an `int`.
        return LyricsTest.<Integer>field("state");
    }

    private static int line() {
        return LyricsTest.<Integer>field("currentLine");
    }

    private static LyricParser lyric() {
        // `loader` is static on `LyricsScreen`, so this reads the lyric of the latest fetch,
        // whatever view is shown.
        return LyricsScreen.loader.lyric;
    }

    /** The pixels of rows y.. of the phone's screen. */
    private static int[] screen(int y, int rows) {
        // The display is 176 pixels wide, so rows rows need 176 × rows ints.
        int[] pixels = new int[176 * rows];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(pixels, 0, 176, 0, y, 176, rows);
        return pixels;
    }

    private static Player player() {
        return PlayerController.getPlayerOf(controller);
    }

    /** Plays the track of the file and waits until the view has the lyric or knows there is none. */
    private static void play(String file) throws Exception {
        Playlist list = controller.getPlaylist();
        // No break: if several entries share the file name, the last one is played; with no match
        // nothing is set and the assertion below fails.
        for (int i = 0; i < list.size(); i++) {
            if (file.equals(list.getEntry(i).fields[1])) {
                controller.setTrackIndex(i);
            }
        }
        assertTrue(waitFor(() -> controller.getPlayerState() == Player.STARTED && file.equals(controller.getCurrentSong().fields[1]), 5000));
        // Not asserted: it also ends when the choice list of several online answers is showing,
        // and a timeout just lets the test go on.
        waitFor(() -> LyricsTest.<Boolean>field("loaded") || state() < 0 || AppDisplay.getDisplay().getCurrent() instanceof List, 5000);
    }

    private static void seek(int millis) throws Exception {
        // Media time is in microseconds, hence × 1000; the 400 ms sleep gives the view time to
        // follow.
        player().setMediaTime(millis * 1000L);
        Thread.sleep(400);
    }

    @Test
    public void job1LocalFilesAreFoundByNameInEachFolderAndFollowPlaybackToTheLastLine() throws Exception {
        play("a.mp3"); // file name, the track's folder, UTF-8
        assertEquals("file:///e/Music/a.lrc", lyric().getPath());
        assertEquals(3, state());
        assertEquals(-1, line()); // the tags show before the first line
        String[][] tags = field("titleLines");
        // The header tags come out in the order artist, title, album, author, not in the order
        // written in the file.
        assertArrayEquals(new String[] {"Singer", "Alpha", "Album", "Me"}, new String[] {tags[0][0], tags[1][0], tags[2][0], tags[3][0]});
        seek(2600);
        assertEquals(0, line());
        seek(5000);
        assertEquals(1, line());
        seek(15000);
        assertEquals(2, line()); // the last line, inside the window
        // Expected one more than the index of the last line, 2.
        assertEquals(3, (int) LyricsTest.<Integer>field("lastVisibleLine"));
        assertEquals("last", lyric().getText(2));

        String[][] found = {{"b.mp3", "file:///e/ttpod/lyric/Singer-Beta.lrc"}, // artist-title, data folder, UTF-16LE
                {"c.mp3", "file:///e/Lyrics/Gamma-Singer.lrc"}, // title-artist, lyric folder, UTF-16BE
                {"d.mp3", "file:///e/Music/Delta.lrc"}}; // title
        for (String[] track : found) {
            play(track[0]);
            assertEquals(track[1], lyric().getPath());
            // For example "b.mp3" gives 'b' + " first", the prefix written by the class setup.
            assertEquals(track[0].charAt(0) + " first", lyric().getText(0));
        }
        play("h.mp3");
        assertEquals(-1, state()); // no lyrics found
    }

    @Test
    public void job2DisplayOptionsTakeEffectAndAreKept() throws Exception {
        play("a.mp3");
        press('5'); // paused: only the play position moves the view
        int[] shown = screen(16, 188); // the skin's LYRICSHOW
        // Selecting by time while paused moves the view only through this call; `idle` lets the
        // repaint finish before the screen is compared.
        view().selectAt(2500);
        idle();
        assertFalse(Arrays.equals(shown, screen(16, 188))); // the line is painted
        view().selectAt(5000);
        // Without karaoke reveal no clip offsets exist; the colour is taken now so the fade can be
        // detected later.
        assertNull(field("clipOffsets"));
        int text = field("activeColor");
        // Each option takes SOFT_RIGHT, 4 for Display, then a digit; the options stay on for later
        // tests.
        press(SOFT_RIGHT);
        press('4'); // Display
        press('3'); // karaoke reveal
        press(SOFT_RIGHT);
        press('4');
        press('2'); // fade
        press(SOFT_RIGHT);
        press('4');
        press('1'); // smooth scroll
        press(SOFT_RIGHT);
        press('4');
        press('6'); // align right
        assertTrue(ConfigStore.karaokeReveal && ConfigStore.lyricFade && ConfigStore.smoothScroll);
        // Right alignment is stored as 8 in `lyricAlign`.
        assertEquals(8, ConfigStore.lyricAlign);
        view().selectAt(8000);
        assertNotNull(field("clipOffsets")); // the line is revealed bit by bit
        assertNotEquals(text, (int) field("activeColor")); // and fades in
        assertTrue(LyricsTest.<Integer>field("scrollPixels") > 0); // after scrolling up
        // Save, overwrite in memory, then load: only values read back from storage can pass the
        // next checks.
        new ConfigStore().save();
        ConfigStore.lyricAlign = 1;
        ConfigStore.karaokeReveal = ConfigStore.lyricFade = ConfigStore.smoothScroll = false;
        new ConfigStore().load();
        assertTrue(ConfigStore.karaokeReveal && ConfigStore.lyricFade && ConfigStore.smoothScroll);
        assertEquals(8, ConfigStore.lyricAlign);
    }

    @Test
    public void job4OnlineSearchAsksTheServerByTagsThenByFileName() throws Exception {
        play("e.mp3");
        // e has no local lyric and online search is off, so it starts with "no lyrics found".
        assertEquals(-1, state());
        press(SOFT_RIGHT);
        press('7'); // online lyric search on: asks again, through the WAP gateway setting
        // Waits on the fetcher's state, where 3 means a lyric is shown, as for the view.
        assertTrue(waitFor(() -> LyricsScreen.loader.state == 3, 5000));
        assertEquals("from the server", lyric().getText(0));
        assertTrue(new File(card, "Lyrics/Epsilon.lrc").exists()); // saved in the lyric folder

        // f's tags Zeta/Singer match both Singer-Zeta.lrc and Zeta.lrc, so a list of two appears
        // instead of a lyric; row 1 is the Zeta.lrc text.
        play("f.mp3"); // two answers: the user picks
        List choices = (List) AppDisplay.getDisplay().getCurrent();
        assertEquals(2, choices.size());
        choices.setSelectedIndex(1, true);
        command(choices, LanguageLoader.labels[1]);
        assertTrue(waitFor(() -> LyricsScreen.loader.state == 3, 5000));
        assertEquals("Zeta & two", lyric().getText(0));
        // The chosen answer was saved under the track's file name; deleting it lets the later
        // check prove that nothing is saved when keeping is off.
        assertTrue(new File(card, "Lyrics/f.lrc").delete());

        press(SOFT_LEFT);
        press('6');
        press('2'); // Settings > Lyrics
        SettingsForm form = (SettingsForm) AppDisplay.getDisplay().getCurrent();
        assertEquals("e/Lyrics/", ((TextField) form.get(5)).getString());
        assertEquals(1, ((ChoiceGroup) form.get(2)).getSelectedIndex()); // online search
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true); // direct connection
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true); // keep no download
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true); // auto-pick
        command(form, LanguageLoader.labels[1]);
        assertEquals("file:///e/Lyrics/", ConfigStore.lyricFolder);
        // Playing h first makes the switch back to f start a new lookup.
        play("h.mp3");
        play("f.mp3"); // the best answer at once
        // With auto-pick on, Singer-Zeta.lrc is taken without showing the list.
        assertEquals("Zeta one", lyric().getText(0));
        assertFalse(new File(card, "Lyrics/f.lrc").exists());
        // Restores what later tests expect: the first connection mode, saving downloads, and
        // choosing from a list.
        ConfigStore.connectionMode = 0;
        ConfigStore.autoSaveLyrics = true;
        ConfigStore.autoPickLyric = false;

        // g's title "Unmatched" finds nothing, so the lookup falls back to the file name and gets
        // `g.lrc`.
        play("g.mp3"); // the title finds nothing, the file name does
        assertEquals("by file name", lyric().getText(0));
        play("h.mp3");
        assertEquals(-1, state());
    }

    /** LYRC menu > Search, a title typed, OK; waits for the answer. */
    private static void search(String typed) throws Exception {
        // Kept so the wait below can tell that a new fetcher has replaced it.
        LyricFetchThread before = LyricsScreen.loader;
        press(SOFT_RIGHT);
        press('5');
        TextBox box = (TextBox) AppDisplay.getDisplay().getCurrent();
        box.setString(typed);
        command(box, LanguageLoader.labels[1]);
        // Ends on either outcome, 3 found or -1 none, so the caller checks which one it got.
        assertTrue(waitFor(() -> LyricsScreen.loader != before && (LyricsScreen.loader.state == 3 || LyricsScreen.loader.state == -1), 5000));
    }

    @Test
    public void job5ManualSearchFindsATypedTitleOrNothing() throws Exception {
        play("h.mp3");
        // Set after `play` because `@Before` has turned online search off.
        ConfigStore.onlineSearch = true;
        search("Typed Title");
        assertEquals("typed", lyric().getText(0));
        assertTrue(new File(card, "Lyrics/Typed Title.lrc").exists());
        search("nothing like it");
        assertTrue(waitFor(() -> state() == -1, 2000));
    }

    @Test
    public void job6DeleteRemovesTheCurrentLyricFileAndThoseOfMarkedTracks() throws Exception {
        play("d.mp3");
        press(SOFT_RIGHT);
        press('6'); // delete lyrics
        assertFalse(new File(music, "Delta.lrc").exists());
        // With its file gone, the view no longer counts the lyric as loaded.
        assertFalse(LyricsTest.<Boolean>field("loaded"));

        press('7'); // LIST: mark the rows of b and c, then Options > Delete lyrics
        PlaylistBrowser browser = (PlaylistBrowser) ((MenuScreen) AppDisplay.getInstance().getScreen()).getProperty("PLAYLIST");
        // Row 0 of Now playing is the Up row, so that view has one more row than the playlist;
        // fewer rows means another view is open, and FIRE enters Now playing.
        if (browser.getItemCount() <= controller.getPlaylist().size()) {
            press(FIRE); // Now playing
        }
        for (String file : new String[] {"b.mp3", "c.mp3"}) {
            for (int i = 0; i < controller.getPlaylist().size(); i++) {
                if (file.equals(controller.getPlaylist().getEntry(i).fields[1])) {
                    // Plus one because the Up row sits above the first track.
                    browser.setSelectedIndex(i + 1); // below the Up row
                }
            }
            press(SOFT_RIGHT);
            press('7');
            press('1'); // Mark/unmark
        }
        press(SOFT_RIGHT);
        press('5');
        assertFalse(new File(card, "ttpod/lyric/Singer-Beta.lrc").exists());
        assertFalse(new File(card, "Lyrics/Gamma-Singer.lrc").exists());
        // Only b and c were marked, so a's lyric stays; the z test needs it.
        assertTrue(new File(music, "a.lrc").exists());
        press('8');
    }

    @Test
    public void zOffsetKeysAndMenuAreSavedOnTrackChangeAndAtExit() throws Exception { // ends the player
        play("a.mp3");
        // Rows 204 to 219 hold the soft key bar, where the offset is drawn.
        int[] bar = screen(204, 16);
        press(UP); // earlier
        assertEquals(-500, lyric().getOffset());
        assertFalse(Arrays.equals(bar, screen(204, 16))); // "-500 MS" in the soft key bar
        press(SOFT_RIGHT);
        press('2'); // later
        // The menu's later step and the DOWN key add 500 each: -500 becomes 500.
        press(DOWN);
        assertEquals(500, lyric().getOffset());
        press(SOFT_RIGHT);
        press('3'); // reset
        assertEquals(0, lyric().getOffset());
        // Two UPs from 0 give -1000, which must survive the track change.
        press(UP);
        press(UP);
        play("h.mp3"); // saved on track change
        play("a.mp3");
        assertEquals(-1000, lyric().getOffset()); // read back
        assertEquals(-1000, lyric().getBaseOffset());
        // The first line's time is still 2000, as in the file, while the offset is kept
        // separately.
        assertEquals(2000, lyric().getTime(0));
        // DOWN brings the offset to -500 just before exit, and that is the value the file must
        // hold afterwards.
        press(DOWN);
        press(SOFT_LEFT);
        press('9');
        press(FIRE); // exit
        // Decoded as UTF-16LE: the expected text is rewritten in that encoding with CRLF line ends
        // and times in m:ss.cc form.
        String saved = new String(Files.readAllBytes(new File(music, "a.lrc").toPath()), StandardCharsets.UTF_16LE);
        assertTrue(saved, saved.contains("[offset:-500]\r\n[0:2.00]first\r\n[0:4.50]second"));
    }
}
