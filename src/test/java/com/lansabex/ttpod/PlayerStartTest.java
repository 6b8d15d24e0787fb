/*
 * Starts the player once in the emulator over a data folder prepared on the card, then drives it
 * by keys to check the main screen, panel switching, menus, language and skin loading, the rotated
 * layout and the About dialog. Before that single start, the class setup writes the extra language
 * files, an alt skin with a new background colour and a cropped animation, and a skin whose XML is
 * cut off. All tests share that running player and its static settings. After each test,
 * backToMain closes an open menu and presses 0 to return to the main panel, and tests that change
 * the play mode or language set it back themselves.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppDisplay;
import unnamed.Menu;

/**
 * The player's start, panels, menus, language, skin, rotated layout and About dialog, driven by
 * keys in the emulator.
 */
public class PlayerStartTest {

    @BeforeClass
    public static void startPlayer() throws Exception {
        File data = new File(card, "ttpod");
        new File(data, "lang").mkdirs();
        // The same English file under a new name, so the language menu lists an entry from the
        // data folder that languageSwitches can pick by the name Pirate.
        Files.copy(new File("src/main/resources/lang/eng.lng").toPath(), new File(data, "lang/Pirate.lng").toPath());
        for (int i = 1; i <= 10; i++) { // a language menu longer than the ten rows a menu shows
            // i runs from 1 to 10, giving L11.lng to L20.lng. These ten and Pirate are among the
            // 13 language entries counted in the scrolled-menu test.
            Files.copy(new File("src/main/resources/lang/eng.lng").toPath(), new File(data, "lang/L" + (10 + i) + ".lng").toPath());
        }
        File alt = new File(data, "skin/alt");
        alt.mkdirs();
        // The bundled skin.xml is read as text so it can be edited before it is written to the alt
        // folder.
        String skin = new String(Files.readAllBytes(new File("src/main/resources/skin/skin.xml").toPath()), "UTF-8");
        // the animation takes its frames from the top half of its bitmap
        skin = skin.replace("#202840", "#104010").replace("Background=\"anim\"", "Background=\"anim|0,0,16,28\"");
        // The edited copy swaps the background colour, which the skin test later expects as
        // 0x104010, and gives the anim background a crop rectangle.
        Files.write(new File(alt, "skin.xml").toPath(), skin.getBytes("UTF-8"));
        // Every bundled PNG is copied next to the new skin.xml, so the alt folder holds the same
        // bitmaps as the bundled skin.
        for (File bitmap : new File("src/main/resources/skin").listFiles((d, n) -> n.endsWith(".png"))) {
            Files.copy(bitmap.toPath(), new File(alt, bitmap.getName()).toPath());
        }
        // The broken skin's XML stops inside a tag; choosing it must leave the current screen and
        // skin path untouched.
        new File(data, "skin/broken").mkdirs();
        Files.write(new File(data, "skin/broken/skin.xml").toPath(), "<Theme><Bitmap".getBytes());
        // Started once for the class; every test acts on this one instance and its static state.
        start("com.lansabex.ttpod.TTPod");
    }

    @After
    public void backToMain() throws InterruptedException {
        // An open menu takes the focus of the root layer. The right soft key closes it first, so
        // that 0 reaches the panel switch.
        if (screen().getRootLayer().isFocused()) {
            press(SOFT_RIGHT);
        }
        press('0');
    }

    /**
     * The display's current screen, cast to the player's menu screen; a ClassCastException follows
     * if another kind of screen is current.
     */
    private static MenuScreen screen() {
        return (MenuScreen) AppDisplay.getInstance().getScreen();
    }

    /**
     * Looks only at fields declared by the object's runtime class, not its superclasses, and reads
     * them past access checks.
     */
    private static int field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    /**
     * The menu currently open on the root layer; the tests expect null when none is open.
     */
    private static Menu openMenu() {
        return screen().getRootLayer().getActiveItem();
    }

    /** Opens the main menu and picks the entry of the submenu whose title is given. */
    private static void choose(int mainEntry, String title) throws InterruptedException {
        // Digits are one-based: main entry n is menuItems[n - 1], and submenu item i (counted from
        // zero) is key '1' + i. Only the first nine submenu rows can be picked this way.
        press(SOFT_LEFT);
        press('0' + mainEntry);
        Menu sub = MenuRegistry.menuItems[mainEntry - 1].getSubMenu();
        for (int i = 0; i < sub.getItemCount(); i++) {
            if (title.equals(sub.getItem(i).getTitle())) {
                press('1' + i);
                return;
            }
        }
        // Reached only when no submenu item has exactly this title.
        fail(title + " not offered");
    }

    @Test
    public void startsOnTheMainPanelAndKeepsSettingsInTheRecordStore() {
        // labels[164] is the text the title marquee shows right after start.
        assertEquals("MAIN", screen().getDescription());
        assertEquals(LanguageLoader.labels[164], ((MarqueeText) screen().getProperty("TITLE")).getTitle());
        assertTrue(screen().getProperty("PLAY") instanceof ToggleItem);
        // Round trip through the record store: save with play mode 2, clear both fields, load, and
        // both come back. The last save stores mode 0 again for the other tests.
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
        ConfigStore.playMode = 2;
        new ConfigStore().save();
        ConfigStore.playMode = 0;
        ConfigStore.skinPath = null;
        new ConfigStore().load();
        assertEquals(2, ConfigStore.playMode);
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
        ConfigStore.playMode = 0;
        new ConfigStore().save();
    }

    @Test
    public void panelsSwitchByArrowsDigitsAndTheViewMenu() throws InterruptedException {
        // Right from MAIN gives LIST. Keys 9, 8 and 7 jump straight to EQ, LYRIC and LIST. Left
        // from MAIN reaches EQ.
        press(RIGHT);
        assertEquals("LIST", screen().getDescription());
        press('9');
        assertEquals("EQ", screen().getDescription());
        press('8');
        assertEquals("LYRIC", screen().getDescription());
        press('7');
        assertEquals("LIST", screen().getDescription());
        press('0');
        press(LEFT);
        assertEquals("EQ", screen().getDescription());
        // The view menu is main entry 1, and its entry menuItems[13] leads to the LYRIC panel.
        choose(1, MenuRegistry.menuItems[13].getTitle());
        assertEquals("LYRIC", screen().getDescription());
    }

    @Test
    public void softKeysOpenNestedMenusWithChecksAndBackCloses() throws InterruptedException {
        press(SOFT_LEFT);
        assertEquals("MAIN", openMenu().getDescription());
        // Main entry 3 expands menuItems[2], where the checked row menuItems[23] matches play mode
        // 0. Key 2 picks menuItems[24], which sets mode 1, moves the check and closes the menu.
        press('3');
        assertTrue(MenuRegistry.menuItems[2].isExpanded());
        assertTrue(MenuRegistry.menuItems[23].isChecked());
        press('2');
        assertEquals(1, ConfigStore.playMode);
        assertTrue(MenuRegistry.menuItems[24].isChecked());
        assertFalse(MenuRegistry.menuItems[23].isChecked());
        assertNull(openMenu());
        // Picking the first row again puts play mode 0 back for later tests.
        choose(3, MenuRegistry.menuItems[23].getTitle());
        assertEquals(0, ConfigStore.playMode);

        touch(20, 212); // the left half of the soft-key bar acts on the touch
        assertEquals("MAIN", openMenu().getDescription());
        // Lifting ends the touch, and the right soft key then closes the menu it opened.
        lift(20, 212);
        press(SOFT_RIGHT);

        // On the LYRIC panel the right soft key opens that panel's own menu, and a second press
        // closes it.
        press('8');
        press(SOFT_RIGHT);
        assertEquals("LYRC", openMenu().getDescription());
        press(SOFT_RIGHT);
        assertNull(openMenu());
    }

    @Test
    public void languageSwitchesRelabelsAndIsStored() throws InterruptedException {
        // Chinese is a bundled language, so it is stored as a resource URL. The left soft key and
        // the first main-menu entry take the new labels at once.
        choose(7, "Chinese");
        assertEquals("resource://lang/zh.lng", ConfigStore.languagePath);
        assertEquals("\u83dc\u5355", LanguageLoader.labels[5]);
        assertEquals(LanguageLoader.labels[5], screen().getRootLayer().getLeftItem().getTitle());
        assertEquals(LanguageLoader.labels[6], MenuRegistry.menuItems[0].getTitle());
        // A language found in the data folder is stored by its file URL.
        choose(7, "Pirate");
        assertEquals("file:///e/ttpod/lang/Pirate.lng", ConfigStore.languagePath);
        choose(7, "English");
        assertEquals("Menu", screen().getRootLayer().getLeftItem().getTitle());
        // Clearing the field and loading again shows that the English choice was saved, not only
        // applied.
        ConfigStore.languagePath = null;
        new ConfigStore().load();
        assertEquals("resource://lang/eng.lng", ConfigStore.languagePath);
    }

    @Test
    public void digitsPickTheRowsShownInAScrolledMenuWhichReopensAtTheTop() throws Exception {
        press(SOFT_LEFT);
        // The menu's scroll bar is private and is read by reflection to check that its colours
        // came from the skin.
        Field bar = Menu.class.getDeclaredField("scrollBar");
        bar.setAccessible(true);
        ThreePartImageView menuBar = (ThreePartImageView) bar.get(openMenu());
        assertNotNull(menuBar.getSpec()); // styled by the skin's Menu
        assertEquals(0xC0C0C0, menuBar.getForegroundColor()); // its ScrollForeground, for the thumb
        assertEquals(0x203050, menuBar.getBackgroundColor()); // its ScrollBackground
        // Main entry 7 opens the language submenu.
        press('7');
        Menu languages = MenuRegistry.menuItems[6].getSubMenu();
        assertEquals(13, languages.getItemCount());
        // Twelve presses from row 0 reach row 12, the last of 13. With ten rows on view, the top
        // row becomes index 3.
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        String fourth = languages.getItem(3).getDescription();
        press('1'); // the first row shown, the fourth language
        assertEquals(fourth, ConfigStore.languagePath);

        // Scroll down the same way again, then leave with the right soft key without choosing.
        press(SOFT_LEFT);
        press('7');
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        press(SOFT_RIGHT); // closed without a choice
        press(SOFT_LEFT);
        press('7');
        press('2'); // shown from the top again: the second language
        // Index 1 is the bundled English file, so this also leaves the player on English for the
        // other tests.
        assertEquals("resource://lang/eng.lng", ConfigStore.languagePath);
    }

    @Test
    public void skinsFromTheDataFolderLoadAndABrokenOneLeavesTheCurrent() throws Exception {
        MenuScreen before = screen();
        // The broken skin fails to load, and the same screen object and the stored bundled path
        // remain.
        choose(8, "broken");
        assertSame(before, screen());
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
        // The alt skin builds a new screen object with its own background colour.
        choose(8, "alt");
        assertEquals("file:///e/ttpod/skin/alt/skin.xml", ConfigStore.skinPath);
        assertNotSame(before, screen());
        assertEquals(0x104010, screen().getBackgroundColor());
        FrameAnimation animation = (FrameAnimation) screen().getProperty("ANIMATION");
        // With the crop 0,0,16,28, the frame width is the full 16 of the cropped area.
        assertEquals(16, field(animation, "frameWidth"));
        assertEquals(7, field(animation, "frameHeight")); // a quarter of the 28 rows cropped
        // labels[0] names the bundled skin in the skin submenu; choosing it brings back its
        // background colour.
        choose(8, LanguageLoader.labels[0]);
        assertEquals(0x202840, screen().getBackgroundColor());
    }

    @Test
    public void skinPartsStayInsideTheirLabelsBitmapsAndBars() {
        // text-only items whose titles hold more labels than they have states or frames
        ToggleItem toggle = new ToggleItem("T", null);
        // Nothing is asserted for these two items. The check passes as long as apply returns
        // without an exception.
        ItemSpec spec = new ItemSpec();
        spec.params = new int[] {1, 0};
        toggle.setSpec(spec);
        toggle.setTitle("On, Off");
        toggle.apply();
        FrameItem frame = new FrameItem("F");
        spec = new ItemSpec();
        spec.params = new int[] {0, 2};
        frame.setSpec(spec);
        frame.setTitle("A, B, C");
        frame.apply();

        // fit to size with no size given keeps the bitmap's own, here with an alpha
        ImageSpec track = new ImageSpec();
        // No target size is set, so the built image must keep the 168 by 8 that the test expects
        // of track.png itself.
        track.setImagePath("resource://skin/track.png");
        track.setFitToSize(true);
        track.setTransparency(64);
        Image image = track.buildImage();
        assertEquals(168, image.getWidth());
        assertEquals(8, image.getHeight());

        // a horizontal bar's end piece sits at its right end
        ImageSpec end = new ImageSpec();
        end.setImagePath("resource://skin/handle.png");
        spec = new ItemSpec();
        // The third sprite slot carries the end piece; the first two are left null.
        spec.params = new int[] {0, 0, 1, 0};
        spec.sprites = new ImageSpec[] {null, null, end};
        ThreePartImageView bar = new ThreePartImageView();
        bar.setSpec(spec);
        bar.setSize(100, 8);
        bar.setMax(10);
        bar.apply();
        // The bar is painted into a 100 by 8 image. The pixel at x 95 on the middle row y 4 must
        // have the colour 0xE0E0E0 expected from the handle bitmap, which places the piece at the
        // right end.
        Image shot = Image.createImage(100, 8);
        bar.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, 95, 4, 1, 1);
        assertEquals(0xE0E0E0, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void holdingZeroTurnsToTheRotatedLayoutAndBack() throws InterruptedException {
        // Holding 0 sets the rotation to 5 and widens the screen from 176 to 220, and
        // menuItems[39] then carries a title starting with labels[48]. A second hold brings
        // rotation 0 and width 176 back.
        hold('0');
        assertEquals(5, AppDisplay.getInstance().getRotation());
        assertEquals(220, screen().getWidth());
        assertTrue(MenuRegistry.menuItems[39].getTitle().startsWith(LanguageLoader.labels[48]));
        hold('0');
        assertEquals(0, AppDisplay.getInstance().getRotation());
        assertEquals(176, screen().getWidth());
    }

    @Test
    public void aboutShowsTheSuiteAndOkCloses() throws InterruptedException {
        // labels[56] names the About entry under main entry 6.
        choose(6, LanguageLoader.labels[56]);
        ChoiceDialog about = (ChoiceDialog) overlay();
        // The third expected item is taken from the dialog itself, so only the first two texts are
        // fixed; the third only has to be non-null.
        assertArrayEquals(new String[]{"Player", "Version1.0", about.getItems()[2]}, about.getItems());
        assertNotNull(about.getItems()[2]);
        // Fire closes the dialog, leaving no overlay.
        press(FIRE);
        assertNull(overlay());
    }
}
