/*
 * Starts the player once over a Music folder with twenty audio files and a README without
 * extension, rescans the media, switches to the LIST panel and keeps its PlaylistBrowser for every
 * test. Before each test, atTheRoot goes up until the first row is no longer the ".." entry
 * labels[4]. After each test, stopped makes the player's display current again and presses 2.
 * Helpers select rows by title prefix, open them with Fire, page with * and #, and pick entries of
 * the panel's own menu by digits. Forms, lists and text boxes are answered by handing OK, Cancel
 * or select commands straight to browser.commandAction. The library playlist is shared, so moves,
 * sorts and deletes made by one test stay for the tests run after it.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppDisplay;
import unnamed.Transition;

/** The LIST panel: roots, library views, recently played, favourites, list editing, track info. */
public class PlaylistBrowserTest {

    /**
     * The Music folder on the card; the folder groups list it as e\Music\Rock\ and so on.
     */
    private static final File music = new File(card, "Music");
    private static PlayerController controller;
    private static PlaylistBrowser browser;

    @BeforeClass
    public static void startWithMusic() throws Exception {
        // one.mp3 and four.mp3 carry full tags. two.mp3 and three.wav carry none, so they fall
        // into the unknown groups. The loop adds sixteen tagged files, t5 to t20, each 30 + i
        // seconds long.
        Media.mp3(new File(music, "Rock/one.mp3"), 20, "One", "Artist A", "Album A", "Pop");
        Media.mp3(new File(music, "Rock/two.mp3"), 25, null, null, null, null);
        Media.wav(new File(music, "Misc/three.wav"), 15);
        Media.mp3(new File(music, "Misc/four.mp3"), 30, "Four", "Artist B", "Album B", "Rock");
        for (int i = 5; i <= 20; i++) { // more rows than the list shows, also after the deletes
            Media.mp3(new File(music, "More/t" + i + ".mp3"), 30 + i, "Song " + i, "Artist C", "Album C", "Jazz");
        }
        // A file without extension; the restored-folder test opens it and expects nothing to pop
        // up.
        Files.write(new File(music, "README").toPath(), "notes".getBytes());
        start("com.lansabex.ttpod.TTPod");
        controller = PlayerController.getInstance();
        // Rescanned after start so the library holds the files written above.
        Media.rescan();
        // Key 7 brings up the LIST panel, whose PLAYLIST property is the browser under test.
        press('7');
        browser = (PlaylistBrowser) AppDisplay.getInstance().getScreen().getProperty("PLAYLIST");
    }

    @Before
    public void atTheRoot() throws InterruptedException {
        press('7');
        // Only inner lists start with labels[4], the ".." row. The loop goes up until the first
        // row is something else, which is the root.
        while (LanguageLoader.labels[4].equals(browser.getItem(0).getTitle())) {
            up();
        }
    }

    @After
    public void stopped() throws InterruptedException {
        // A test may leave a form, list or alert on the display. The player's screen is made
        // current first so that the key reaches it.
        AppDisplay.getInstance().makeCurrent();
        press('2');
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < browser.getItemCount(); i++) {
            titles.add(browser.getItem(i).getTitle());
        }
        return titles;
    }

    /** Moves the selection down to the first row whose title starts with the text. */
    private static void select(String start) throws InterruptedException {
        // The bound of item count + 1 presses keeps a missing title from looping forever; the
        // assertion then fails with the text as its message.
        for (int i = 0; i <= browser.getItemCount() && !browser.getSelectedItem().getTitle().startsWith(start); i++) {
            press(DOWN);
        }
        assertTrue(start, browser.getSelectedItem().getTitle().startsWith(start));
    }

    private static void open(String start) throws InterruptedException {
        select(start);
        press(FIRE);
    }

    /** Pages to the ".." row and opens it. */
    private static void up() throws InterruptedException {
        // * pages up and is repeated until the selection is row 0, the ".." entry.
        while (browser.getSelectedIndex() > 0) {
            press('*');
        }
        press(FIRE);
    }

    /**
     * Waits up to five seconds until the player is started on a track whose fields[2], the title,
     * equals the text.
     */
    private static void playing(String title) throws InterruptedException {
        assertTrue(title, waitFor(() -> controller.getPlayerState() == Player.STARTED
                && title.equals(controller.getCurrentSong().fields[2]), 5000));
    }

    /** The first row whose title starts with the text. */
    private static String row(String start) {
        // Throws NoSuchElementException when no row starts with the text.
        return titles().stream().filter(t -> t.startsWith(start)).findFirst().get();
    }

    /** Picks the rows of the panel's own menu (right soft key) by their digits. */
    private static void menu(char... digits) throws InterruptedException {
        press(SOFT_RIGHT);
        for (char digit : digits) {
            press(digit);
        }
    }

    /**
     * Walks from the runtime class up through its superclasses until one of them declares the
     * field.
     */
    private static int field(Object sprite, String name) throws ReflectiveOperationException {
        Class<?> type = sprite.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.getInt(sprite);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /**
     * Presses Fire with the frames slowed down and returns where the old list starts and ends and
     * where the new list starts and ends its slide.
     */
    private static int[] slide() throws Exception {
        // waitMillis is static, so it is set with a null target. Raising it to 100 slows the
        // frames so the queued Transition can be caught before it finishes.
        Field wait = AppDisplay.class.getDeclaredField("waitMillis");
        Field events = AppDisplay.class.getDeclaredField("pendingEvents");
        wait.setAccessible(true);
        events.setAccessible(true);
        Vector<?> queue = (Vector<?>) events.get(AppDisplay.getInstance());
        wait.setInt(null, 100);
        try {
            // Fire is pressed on its own thread, so this thread can watch the event queue while
            // the key is handled.
            new Thread(() -> {
                try {
                    press(FIRE);
                } catch (InterruptedException e) {
                }
            }).start();
            assertTrue(waitFor(() -> !queue.isEmpty(), 2000));
            // The first queued event is taken as the slide. Once the queue has drained, its
            // current x must equal its end x, which shows it ran to the end.
            Transition slide = (Transition) queue.firstElement();
            assertTrue(waitFor(queue::isEmpty, 5000));
            assertEquals(field(slide, "targetEndX"), field(slide, "targetX"));
            return new int[] {field(slide, "sourceStartX"), field(slide, "sourceEndX"), field(slide, "targetStartX"), field(slide, "targetEndX")};
        } finally {
            // Back to 1 however the checks end, so later tests run at normal speed.
            wait.setInt(null, 1);
        }
    }

    @Test
    public void rootsOpenGoUpAndPageWithSlides() throws Exception {
        // The root lists five entries: labels 57 to 60 and 62.
        assertEquals(Arrays.asList(LanguageLoader.labels[57], LanguageLoader.labels[58], LanguageLoader.labels[59],
                LanguageLoader.labels[60], LanguageLoader.labels[62]), titles());
        assertNotNull(browser.getItem(0).getIcon());
        // x is the list's left edge and width is the screen width; the slide positions are
        // expressed in these two values.
        int x = browser.getAbsoluteX();
        int width = AppDisplay.getInstance().getScreen().getWidth();
        // opening: the old list leaves to the left, the new one comes in from the right
        assertArrayEquals(new int[] {x, -width, width, x}, slide());
        assertEquals(LanguageLoader.labels[4], browser.getItem(0).getTitle());
        int last = browser.getItemCount() - 1;
        assertNotNull(browser.getItem(1).getIcon());
        assertTrue(browser.getScrollbar().isVisible());
        // The first # moves one page, so the index it reaches is the page length and must exceed
        // 1. The second reaches the last row. Each * then goes back one page, clamped at 0. For
        // example, last 20 and page 9 would give 11, then 0.
        press('#');
        int page = browser.getSelectedIndex();
        assertTrue(page > 1);
        press('#');
        assertEquals(last, browser.getSelectedIndex());
        press('*');
        assertEquals(Math.max(0, last - page), browser.getSelectedIndex());
        press('*');
        assertEquals(0, browser.getSelectedIndex());
        // going up: the other way round
        assertArrayEquals(new int[] {x, width, -width, x}, slide());
        assertEquals(LanguageLoader.labels[57], browser.getItem(0).getTitle());
    }

    @Test
    public void aFolderRestoredFromTheStoredPositionPassesOverAFileWithoutExtension() throws Exception {
        // navigateTo opens the folder directly, as a stored position would. README is then opened
        // first.
        browser.navigateTo("file:///e/Music/");
        open("README");
        // Opening the file without extension shows no overlay, and the Rock folder below it still
        // opens.
        assertNull(overlay());
        open("Rock/");
        assertTrue(titles().contains("one.mp3"));
    }

    @Test
    public void libraryGroupsByFolderAlbumArtistAndGenreAndPlaysATrack() throws Exception {
        // labels[59] is the library. Its groups, labels 64 to 67, sort the tracks by folder,
        // album, artist and genre, as the expected titles show.
        open(LanguageLoader.labels[59]);
        assertEquals(Arrays.asList(LanguageLoader.labels[4], LanguageLoader.labels[64], LanguageLoader.labels[65],
                LanguageLoader.labels[66], LanguageLoader.labels[67]), titles());
        // labels[111] is the group for tracks without that tag, here two.mp3 and three.wav.
        String unknown = LanguageLoader.labels[111];
        String[][] groups = {{"e\\Music\\Rock\\", "e\\Music\\Misc\\", "e\\Music\\More\\"},
                {"Album A", "Album B", "Album C", unknown}, {"Artist A", "Artist B", "Artist C", unknown},
                {"Pop", "Rock", "Jazz", unknown}};
        for (int i = 0; i < 4; i++) {
            open(LanguageLoader.labels[64 + i]);
            assertTrue(titles().containsAll(Arrays.asList(groups[i])));
            press(FIRE); // up from the selected ".."
        }
        // Only Four has Artist B. Its row shows title, artist and 00:29 for the 30-second file.
        open(LanguageLoader.labels[66]);
        open("Artist B");
        assertEquals(Arrays.asList(LanguageLoader.labels[4], "Four - Artist B - 00:29"), titles());
        open("Four");
        playing("Four");
        // Playing from a group makes that group's one-track list the controller's playlist, the
        // very same object.
        assertSame(browser.getPlaylist(), controller.getPlaylist());
        assertEquals(1, controller.getPlaylist().size());
    }

    @Test
    public void recentlyPlayedListsNewestFirstAndDeletesEntries() throws Exception {
        // labels[57] shows the whole library, the same order the move test checks against
        // controller.getLibrary. Each title is played and waited for in turn.
        open(LanguageLoader.labels[57]);
        for (String title : new String[] {"One", "Four", "Song 5"}) {
            open(title);
            playing(title);
        }
        up();
        // labels[60] is recently played. After "..", its rows are file names with the last one
        // played first.
        open(LanguageLoader.labels[60]);
        List<String> rows = titles();
        assertEquals(Arrays.asList("t5.mp3", "four.mp3", "one.mp3"), rows.subList(1, 4));
        select("four.mp3");
        // Deleting drops only that entry and keeps the order of the rest.
        menu('4'); // Delete
        assertEquals(Arrays.asList("t5.mp3", "one.mp3"), titles().subList(1, 3));
        // Playing one.mp3 again moves it ahead of t5 without adding a row, so the list stays one
        // row shorter than before.
        open("one.mp3");
        playing("One");
        up();
        open(LanguageLoader.labels[60]);
        assertEquals(rows.size() - 1, titles().size());
        assertEquals(Arrays.asList("one.mp3", "t5.mp3"), titles().subList(1, 3));
    }

    private static Displayable current() {
        return AppDisplay.getDisplay().getCurrent();
    }

    /** The screen of the given type, once the display shows it. */
    private static <T> T current(Class<T> type) throws InterruptedException {
        // Waits up to two seconds for the display to show a screen of that type, then casts it.
        assertTrue(waitFor(() -> type.isInstance(current()), 2000));
        return type.cast(current());
    }

    private static void ok(Displayable screen) {
        // OK and Cancel are new Command objects with the texts labels[1] and labels[3], passed
        // straight to the browser rather than chosen on screen.
        browser.commandAction(new Command(LanguageLoader.labels[1], Command.OK, 0), screen);
    }

    private static void cancel(Displayable screen) {
        browser.commandAction(new Command(LanguageLoader.labels[3], Command.CANCEL, 3), screen);
    }

    /** Saves to a new favourite of the given name (OK on the list's first entry) or to entry n. */
    private static void saveTo(int entry, String name) throws InterruptedException {
        // Menu entry 2 opens the list of favourites to save to. Its first entry, index 0, makes a
        // new list and asks for a name.
        menu('2');
        javax.microedition.lcdui.List list = current(javax.microedition.lcdui.List.class);
        if (entry == 0) {
            ok(list);
            TextBox box = current(TextBox.class);
            box.setString(name);
            ok(box);
        } else {
            // Any other index saves into that existing favourite through the list's select
            // command.
            list.setSelectedIndex(entry, true);
            browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        }
    }

    @Test
    public void favouritesSaveOpenRenameAndDelete() throws Exception {
        // Favourites are stored as .m3u files named after the list, in ttpod/favorite on the card.
        File favourites = new File(card, "ttpod/favorite");
        open(LanguageLoader.labels[57]);
        String one = row("One");
        String four = row("Four");
        String two = row("two.mp3");
        select(one);
        menu('7', '1'); // mark
        select(four);
        menu('7', '1');
        // With two rows marked, the new list Fav takes the marked tracks One and Four, as opening
        // it later shows.
        saveTo(0, "Fav");
        assertTrue(new File(favourites, "Fav.m3u").exists());
        menu('2');
        ok(current(javax.microedition.lcdui.List.class));
        cancel(current(TextBox.class)); // Cancel in the new list's name box saves nothing
        assertEquals(Arrays.asList("Fav.m3u"), Arrays.asList(favourites.list()));
        up();
        // labels[58] lists the favourites by name, without the .m3u extension.
        open(LanguageLoader.labels[58]);
        assertEquals(Arrays.asList(LanguageLoader.labels[4], "Fav"), titles());
        open("Fav");
        // Compared as sets, so the order of the saved entries is not checked here.
        assertEquals(new HashSet<>(Arrays.asList(one, four)), new HashSet<>(titles().subList(1, 3)));
        up();
        select("Fav");
        menu('3'); // rename
        TextBox box = current(TextBox.class);
        assertEquals("Fav", box.getString());
        box.setString("Best");
        ok(box);
        assertEquals("Best", browser.getSelectedItem().getTitle());
        // Renaming moves the file, and the old Fav.m3u is gone.
        assertFalse(new File(favourites, "Fav.m3u").exists());
        open("Best");
        select("One");
        menu('4'); // delete the entry
        // The entry leaves the stored file itself, so Best now holds only Four.
        assertEquals(1, new Playlist(ConfigStore.rootPath + "favorite/Best.m3u").size());
        up();
        up();
        open(LanguageLoader.labels[57]);
        select(two);
        // Index 1 is the first existing favourite, Best, the only one left.
        saveTo(1, null); // to Best
        up();
        open(LanguageLoader.labels[58]);
        open("Best");
        // The added track follows Four.
        assertEquals(Arrays.asList(four, two), titles().subList(1, 3));
        up();
        select("Best");
        // Delete on a favourite row removes the list and its file, leaving only "..".
        menu('4');
        assertEquals(Arrays.asList(LanguageLoader.labels[4]), titles());
        assertFalse(new File(favourites, "Best.m3u").exists());
    }

    /**
     * Entry 0 opens the search box. Priority 0 sends an OK command, and priorities 1 and 2 send
     * SCREEN commands, which the test uses as find next and find previous.
     */
    private static void search(String text, int priority) throws InterruptedException {
        menu('0');
        TextBox box = current(TextBox.class);
        box.setString(text);
        browser.commandAction(new Command(LanguageLoader.labels[1], priority == 0 ? Command.OK : Command.SCREEN, priority), box);
    }

    /**
     * A row counts as marked when its item is checked.
     */
    private static boolean marked(int row) {
        return browser.getItem(row).isChecked();
    }

    @Test
    public void listMovesSortsMarksDeletesAndSearches() throws Exception {
        Playlist library = controller.getLibrary();
        open(LanguageLoader.labels[57]);
        // Three presses from ".." select row 3. Row r shows library entry r - 1, so this is entry
        // 2.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        TrackInfo second = library.getEntry(1);
        TrackInfo third = library.getEntry(2);
        String row3 = browser.getItem(3).getTitle();
        menu('8'); // move up
        // Moving up swaps entries 1 and 2 in the library itself and keeps the selection on the
        // moved row, now row 2.
        assertSame(third, library.getEntry(1));
        assertSame(second, library.getEntry(2));
        assertEquals(row3, browser.getSelectedItem().getTitle());
        assertEquals(2, browser.getSelectedIndex());
        menu('9'); // move down
        assertSame(second, library.getEntry(1));
        assertEquals(row3, browser.getItem(3).getTitle());
        assertEquals(3, browser.getSelectedIndex());

        int[] fields = {2, 3, 1}; // title, artist, file name
        // Menu entry 6 sorts by the sub-key. Each sort is checked by comparing neighbours with
        // compareField on the matching field, which must never decrease.
        for (int i = 0; i < 3; i++) {
            menu('6', (char) ('1' + i));
            for (int j = 1; j < library.size(); j++) {
                assertTrue(TrackInfo.compareField(library.getEntry(j - 1), library.getEntry(j), fields[i]) <= 0);
            }
        }
        // After the last sort, by file name, four.mp3 and one.mp3 come before every t file.
        assertTrue(browser.getItem(1).getTitle().startsWith("Four"));
        assertTrue(browser.getItem(2).getTitle().startsWith("One"));

        menu('7', '2'); // mark all
        for (int row = 1; row < browser.getItemCount(); row++) {
            assertTrue(marked(row));
        }
        menu('7', '3'); // invert
        // Mark all and then invert leaves nothing marked, so marking the selected row leaves
        // exactly that one.
        press(DOWN);
        menu('7', '1'); // mark the one row
        for (int row = 1; row < browser.getItemCount(); row++) {
            assertEquals(row == browser.getSelectedIndex(), marked(row));
        }
        menu('7', '4'); // none
        assertFalse(marked(browser.getSelectedIndex()));
        // With no marks left, the selection mode returns to 0.
        assertEquals(0, browser.getSelectionMode());

        // In file-name order t10 to t20 come before t5 to t9, and then three.wav. Finding previous
        // "song" from three.wav therefore lands on Song 9, the next step back reaches Song 8, and
        // find next returns to Song 9.
        search("four", 0);
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Four"));
        search("unknown", 1); // find next
        assertTrue(browser.getSelectedItem().getTitle().startsWith("three.wav"));
        search("song", 2); // find previous
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Song 9"));
        search("song", 2); // from a matching row, find previous and find next move on
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Song 8"));
        search("song", 1);
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Song 9"));
        // Two # presses reach the last row. Finding Four from there must scroll back so that
        // topIndex is not below the selection.
        press('#');
        press('#'); // the last page
        search("four", 2); // find previous, far above the rows shown
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Four"));
        assertTrue(field(browser, "topIndex") <= browser.getSelectedIndex());

        // Before the delete the browser held tracks + 1 rows counting "..". Afterwards it holds
        // tracks, the library holds one fewer, and so does the database file data/TTPod.db.
        int tracks = library.size();
        select("Song 13");
        menu('4'); // delete from the list
        assertEquals(tracks - 1, library.size());
        assertEquals(tracks, browser.getItemCount());
        assertEquals(tracks - 1, new Playlist(ConfigStore.rootPath + "data/TTPod.db").size());
        up();
        open(LanguageLoader.labels[59]);
        open(LanguageLoader.labels[64]);
        // Inside a folder group, delete removes the row and takes the track out of the library, so
        // no entry's URL (fields[0]) ends in t14.mp3 any more.
        open("e\\Music\\More\\");
        int rows = browser.getItemCount();
        select("Song 14");
        menu('4'); // delete from the library
        assertEquals(rows - 1, browser.getItemCount());
        assertEquals(tracks - 2, library.size());
        for (int i = 0; i < library.size(); i++) {
            assertFalse(library.getEntry(i).fields[0].endsWith("t14.mp3"));
        }
    }

    /**
     * The text of every form item, from a text field or a string item; any other item type fails
     * the cast.
     */
    private static List<String> shown(Form form) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            shown.add(item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText());
        }
        return shown;
    }

    @Test
    public void trackInfoShowsTheDetailsAndWritesTheEditedTag() throws Exception {
        open(LanguageLoader.labels[57]);
        select("three.wav");
        menu('3'); // track info
        // For the untagged wav, the four tag fields are null, followed by file name, folder and
        // length.
        Form form = current(Form.class);
        assertEquals(Arrays.asList(null, null, null, null, "three.wav", "e\\Music\\Misc\\", "00:15"), shown(form));
        cancel(form);

        String row = row("Song 7");
        open(row);
        playing("Song 7");
        String url = controller.getCurrentSong().fields[0];
        menu('3');
        form = current(Form.class);
        assertEquals(Arrays.asList("Song 7", "Artist C", "Album C", "Jazz", "128", "44100", "Joint Stereo", "t7.mp3",
                "e\\Music\\More\\", row.substring(row.lastIndexOf(' ') + 1)), shown(form));
        TextField genre = (TextField) form.get(3);
        // A HELP command named Browse on the genre field opens one row per TrackLoader.genres
        // entry. Cancel returns to the same form with the text unchanged.
        Command browse = new Command("Browse", Command.HELP, 0);
        browser.commandAction(browse, genre);
        javax.microedition.lcdui.List genres = current(javax.microedition.lcdui.List.class);
        assertEquals(TrackLoader.genres.length, genres.size());
        cancel(genres);
        assertSame(form, current(Form.class));
        assertEquals("Jazz", genre.getString());
        browser.commandAction(browse, genre);
        genres = current(javax.microedition.lcdui.List.class);
        // Choosing index 17 writes the genre in its numbered form, (17)Rock.
        genres.setSelectedIndex(17, true);
        browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, genres);
        assertSame(form, current(Form.class));
        assertEquals("(17)Rock", genre.getString());
        ((TextField) form.get(0)).setString("Seven");
        // OK writes the edited tags. The test waits for the browser's current track to become
        // null, then expects the completion alert and the row relabelled with the new title.
        ok(form);
        assertTrue(waitFor(() -> PlaylistBrowser.getCurrentTrack(browser) == null, 5000));
        assertEquals("ID3 Tag update completed", current(Alert.class).getString());
        assertTrue(browser.getSelectedItem().getTitle().startsWith("Seven - Artist C"));
        // Reading the file's tags afresh gives back title, artist, album and genre in fields 2 to
        // 5.
        TrackInfo read = new TrackInfo();
        read.fields[0] = url;
        assertTrue(TrackLoader.loadTags(read));
        assertEquals(Arrays.asList("Seven", "Artist C", "Album C", "(17)Rock"), Arrays.asList(read.fields).subList(2, 6));

        // After the write the player is not playing. 0 and Fire on the main panel start it again,
        // and the marquee shows the new title.
        AppDisplay.getInstance().makeCurrent();
        assertNotEquals(Player.STARTED, controller.getPlayerState());
        press('0');
        press(FIRE);
        playing("Seven");
        assertEquals("Seven", ((MarqueeText) AppDisplay.getInstance().getScreen().getProperty("TITLE")).getTitle());
    }
}
