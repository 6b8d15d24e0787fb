/*
 * Builds the player's menu tree from one shared array of ItemGroup entries, each chosen by a fixed
 * position in that array. reset must run before getMenu, because getMenu reads menuItems, which
 * reset fills from LanguageLoader.labels and from key names for ConfigStore.keyCodes. The EQ menu
 * also needs presetNames to be set. getMenu picks a menu by name: MAIN, LYRC, EQ, SKIN and LANG
 * are built once into the menus cache, and later calls reuse them, while the context menus MITM,
 * MLIB, MLST, FLST and RECE are rebuilt on every call in one shared slot. Check marks come from
 * ConfigStore values read at build time, and the skin and language menus also list folders and
 * files found under ConfigStore.rootPath.
 */
package com.lansabex.ttpod;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

import unnamed.ItemGroup;
import unnamed.Menu;

/**
 * Built-in menu tree.
 */
public final class MenuRegistry {

    /**
     * Cache slots: 0 holds MAIN, 1 holds whichever context menu was built last, 2 holds LYRC, 3
     * holds EQ, 4 holds SKIN and 5 holds LANG; EXIT is never cached.
     */
    private static Menu[] menus;

    /**
     * Items are addressed by fixed index throughout getMenu, so inserting or reordering an entry
     * in reset shifts every later index and breaks the menus built here; reset creates 86 entries,
     * indices 0 to 85.
     */
    public static ItemGroup[] menuItems;

    /**
     * Equalizer preset names, listed before the user tables in the submenu of item 82;
     * getMenu("EQ") reads its length, so it must not be null when that menu is first built.
     */
    public static String presetNames[];

    static {
        menus = new Menu[6];
    }

    /**
     * Returns the menu with the given name.
     * @param menuName menu name
     * @return the menu, or null for an unknown name
     */
    public static Menu getMenu(String menuName) {
        // A null name and any unmatched name both fall through to return null; names are compared
        // with equals, so case matters.
        if (menuName != null) {
            if (menuName.equals("MAIN")) {
                // MAIN is built only once per reset; later calls just move its selection back to
                // the first item.
                if (menus[0] == null) {
                    menus[0] = new Menu("MAIN", LanguageLoader.labels[5]);
                    // The counter i carries on from one loop to the next: items 0 to 8 form the
                    // top level, 9 to 14 the submenu of item 0, 15 to 22 that of item 1 and 23 to
                    // 26 that of item 2.
                    int i = 0;
                    for (i = 0; i < 9; i++) {
                        menus[0].addItem(menuItems[i]);
                    }

                    Menu menu = new Menu(menuItems[0].getTitle());
                    for (; i < 15; i++) {
                        menu.addItem(menuItems[i]);
                    }
                    // Without equalizer support, item 14 is removed from this submenu, and further
                    // down it is also disabled.
                    if (!PlayerController.equalizerSupported) {
                        menu.removeItem(menuItems[14]);
                    }
                    menuItems[0].attach(menu);

                    menu = new Menu(menuItems[1].getTitle());
                    for (; i < 23; i++) {
                        menu.addItem(menuItems[i]);
                    }
                    menuItems[1].attach(menu);

                    menu = new Menu(menuItems[2].getTitle());
                    for (; i < 27; i++) {
                        // The four play mode items 23 to 26 are made checkable, and then the one
                        // that getItem returns for ConfigStore.playMode starts checked.
                        menuItems[i].setCheckable(true);
                        menu.addItem(menuItems[i]);
                    }
                    menuItems[2].attach(menu);
                    menu.getItem(ConfigStore.playMode).setChecked(true);

                    menu = new Menu(menuItems[3].getTitle());

                    // The submenu of item 3 is listed by hand as items 27, 28, 29, 31 and 32, so
                    // the counter is not used here.
                    menu.addItem(menuItems[27]);
                    menu.addItem(menuItems[28]);
                    menu.addItem(menuItems[29]);
                    menu.addItem(menuItems[31]);
                    menu.addItem(menuItems[32]);

                    menuItems[3].attach(menu);

                    menu = new Menu(menuItems[4].getTitle());
                    // The counter restarts at 33, giving items 33 to 40 under item 4; the next
                    // loop continues with 41 to 47 under item 5.
                    for (i = 33; i < 41; i++) {
                        menu.addItem(menuItems[i]);
                    }
                    menuItems[4].attach(menu);

                    menu = new Menu(menuItems[5].getTitle());
                    for (; i < 48; i++) {
                        menu.addItem(menuItems[i]);
                    }
                    menuItems[5].attach(menu);
                    // Items 6 and 7 attach the cached language and skin menus, so the same Menu
                    // objects serve MAIN and direct LANG or SKIN requests.
                    menuItems[6].attach(getLangMenu());
                    menuItems[7].attach(getSkinMenu());

                    menuItems[38].setCheckable(true);
                    menuItems[35].setCheckable(true);
                    // Item 35 shows ConfigStore.showRemainingTime; item 38 is made checkable, but
                    // its check state is not set here.
                    menuItems[35].setChecked(ConfigStore.showRemainingTime);

                    // reset built item 39 as labels[49] plus a key name; here its title becomes
                    // labels[49] alone when rotation is 0, and labels[48] otherwise.
                    if (ConfigStore.rotation == 0) {
                        menuItems[39].setTitle(LanguageLoader.labels[49]);
                    } else {
                        menuItems[39].setTitle(LanguageLoader.labels[48]);
                    }
                    menuItems[14].setEnabled(PlayerController.equalizerSupported);

                    menuItems[37].setCheckable(true);
                    // Item 37 mirrors ConfigStore.powerSaving, and item 46 below starts disabled.
                    menuItems[37].setChecked(ConfigStore.powerSaving);
                    menuItems[46].setEnabled(false);
                } else {
                    menus[0].resetSelection(0);
                }
                return menus[0];
            }
            if (menuName.equals("EXIT")) {
                // EXIT is a new empty menu on every call, with only a name and a title.
                return new Menu("EXIT", LanguageLoader.labels[14]);
            }
            if (menuName.equals("LANG")) {
                return getLangMenu();
            }
            if (menuName.equals("LYRC")) {
                // LYRC is cached in slot 2; the loop adds items 68 to 74 and leaves i at 75.
                if (menus[2] == null) {
                    menus[2] = new Menu("LYRC", LanguageLoader.labels[19]);
                    int i;
                    for (i = 68; i < 75; i++) {
                        menus[2].addItem(menuItems[i]);
                    }
                    menuItems[74].setCheckable(true);
                    // Item 74 mirrors ConfigStore.onlineSearch.
                    menuItems[74].setChecked(ConfigStore.onlineSearch);

                    // submenu of item 71: item 75, item 85, then items 76 to 79
                    Menu submenu = new Menu(menuItems[71].getTitle());
                    // i is 75 when the loop above ends, so the post-increment adds item 75 and
                    // leaves i at 76 for the loop below.
                    menuItems[i].setCheckable(true);
                    submenu.addItem(menuItems[i++]);
                    menuItems[85].setCheckable(true);
                    submenu.addItem(menuItems[85]);
                    for (; i < 80; i++) {
                        menuItems[i].setCheckable(true);
                        submenu.addItem(menuItems[i]);
                    }
                    menuItems[71].attach(submenu);

                    // The check states of the style items come from ConfigStore on each build;
                    // items 77 to 79 are cleared first so that at most one alignment ends up
                    // checked.
                    menuItems[75].setChecked(ConfigStore.smoothScroll);
                    menuItems[76].setChecked(ConfigStore.karaokeReveal);
                    menuItems[85].setChecked(ConfigStore.lyricFade);
                    menuItems[77].setChecked(false);
                    menuItems[78].setChecked(false);
                    menuItems[79].setChecked(false);
                    // Only the anchors HCENTER, LEFT and RIGHT have an item; any other value leaves
                    // all three unchecked.
                    if (ConfigStore.lyricAlign == Graphics.HCENTER) {
                        menuItems[77].setChecked(true);
                    } else if (ConfigStore.lyricAlign == Graphics.LEFT) {
                        menuItems[78].setChecked(true);
                    } else if (ConfigStore.lyricAlign == Graphics.RIGHT) {
                        menuItems[79].setChecked(true);
                    }
                } else {
                    menus[2].resetSelection(0);
                }
                return menus[2];
            }
            if (menuName.equals("MITM")) {
                // Every context menu replaces the one in slot 1: the old menu is cleared first,
                // and each new one starts with item 48.
                if (menus[1] != null) {
                    menus[1].clear();
                }
                menus[1] = new Menu("MITM", LanguageLoader.labels[68]);
                menus[1].addItem(menuItems[48]);

                menus[1].addItem(menuItems[55]);
                menus[1].addItem(menuItems[56]);
                menus[1].addItem(menuItems[57]);
                menus[1].addItem(menuItems[58]);
                menus[1].addItem(menuItems[50]);
                menus[1].addItem(menuItems[51]);
                menus[1].addItem(menuItems[59]);
                menus[1].addItem(menuItems[60]);
                menus[1].addItem(menuItems[52]);

                // Item 51 appears in this menu, so it gets its submenu; item 50 gets one too,
                // built from items 61 to 63 only if it has none yet, so later rebuilds reuse it
                // until reset.
                attachSubmenu();

                if (menuItems[50].getSubMenu() == null) {
                    Menu submenu = new Menu(menuItems[50].getTitle());
                    for (int i = 61; i < 64; i++) {
                        submenu.addItem(menuItems[i]);
                    }
                    menuItems[50].attach(submenu);
                }
                return menus[1];
            }
            if (menuName.equals("MLIB")) {
                // MLIB lists only items 48 and 52; it does not contain item 51, so attachSubmenu
                // is not needed.
                if (menus[1] != null) {
                    menus[1].clear();
                }
                menus[1] = new Menu("MLIB", LanguageLoader.labels[68]);
                menus[1].addItem(menuItems[48]);
                menus[1].addItem(menuItems[52]);

                return menus[1];
            }
            if (menuName.equals("MLST")) {
                // MLST contains item 51, so attachSubmenu runs here, as it does for FLST and RECE.
                if (menus[1] != null) {
                    menus[1].clear();
                }
                menus[1] = new Menu("MLST", LanguageLoader.labels[68]);
                menus[1].addItem(menuItems[48]);

                menus[1].addItem(menuItems[56]);
                menus[1].addItem(menuItems[49]);
                menus[1].addItem(menuItems[57]);
                menus[1].addItem(menuItems[51]);
                menus[1].addItem(menuItems[52]);

                attachSubmenu();
                return menus[1];
            }
            if (menuName.equals("SKIN")) {
                return getSkinMenu();
            }
            if (menuName.equals("FLST"))
            {
                // FLST, unlike the other context menus, adds items 53 and 54.
                if (menus[1] != null) {
                    menus[1].clear();
                }
                menus[1] = new Menu("FLST", LanguageLoader.labels[68]);
                menus[1].addItem(menuItems[48]);

                menus[1].addItem(menuItems[53]);
                menus[1].addItem(menuItems[54]);
                menus[1].addItem(menuItems[55]);
                menus[1].addItem(menuItems[56]);
                menus[1].addItem(menuItems[51]);
                menus[1].addItem(menuItems[52]);

                attachSubmenu();
                return menus[1];
            }
            if (menuName.equals("RECE")) {
                // RECE has the same items as MITM, except that it lacks 50, 59 and 60.
                if (menus[1] != null) {
                    menus[1].clear();
                }
                menus[1] = new Menu("RECE", LanguageLoader.labels[68]);
                menus[1].addItem(menuItems[48]);

                menus[1].addItem(menuItems[55]);
                menus[1].addItem(menuItems[56]);
                menus[1].addItem(menuItems[57]);
                menus[1].addItem(menuItems[58]);
                menus[1].addItem(menuItems[51]);
                menus[1].addItem(menuItems[52]);

                attachSubmenu();
                return menus[1];
            }
            if (menuName.equals("EQ")) {
                // EQ is cached in slot 3 and, unlike the other cached menus, its selection is not
                // reset when it is reused; its top level is items 80 to 84.
                if (menus[3] == null) {
                    menus[3] = new Menu("EQ", LanguageLoader.labels[20]);
                    for (int i = 80; i < 85; i++) {
                        menus[3].addItem(menuItems[i]);
                    }

                    // presets first, then the user tables
                    Menu submenu = new Menu(LanguageLoader.labels[97]);
                    ItemGroup item = null;
                    // A positive equalizerPreset picks preset equalizerPreset-1; for example 2
                    // checks the second preset.
                    int checkedIndex = ConfigStore.equalizerPreset - 1;
                    for (int i = 0; i < presetNames.length; i++) {
                        // Each preset item uses its name as both value and title.
                        item = new ItemGroup(presetNames[i], presetNames[i], null);
                        item.setCheckable(true);
                        submenu.addItem(item);
                        // When equalizerPreset is zero or negative, checkedIndex is below zero
                        // here, so no preset is checked; a value above presetNames.length also
                        // checks none.
                        if (i == checkedIndex) {
                            item.setChecked(true);
                        }
                    }

                    // A negative equalizerPreset picks user table -equalizerPreset-1; for example
                    // -1 checks table 0. With 0, nothing is checked.
                    checkedIndex = -ConfigStore.equalizerPreset - 1;
                    for (int i = 0; i < ConfigStore.tableNames.length; i++) {
                        // Empty table slots are skipped, so an item's position in this submenu may
                        // differ from its table index, but its value is always the index as text,
                        // for example "2" for table 2.
                        if (ConfigStore.tableNames[i] != null) {
                            item = new ItemGroup(String.valueOf(i), ConfigStore.tableNames[i], null);
                            item.setCheckable(true);
                            submenu.addItem(item);
                            if (i == checkedIndex) {
                                item.setChecked(true);
                            }
                        }
                    }
                    menuItems[82].attach(submenu);

                    submenu = new Menu(LanguageLoader.labels[98]);
                    // This submenu and the next keep one item per table slot, using labels[105]
                    // for empty slots, so an item's position always equals the table index.
                    for (int i = 0; i < ConfigStore.tableNames.length; i++) {
                        if (ConfigStore.tableNames[i] != null) {
                            item = new ItemGroup(ConfigStore.tableNames[i]);
                        } else {
                            item = new ItemGroup(LanguageLoader.labels[105]);
                        }
                        submenu.addItem(item);
                    }
                    menuItems[83].attach(submenu);

                    submenu = new Menu(LanguageLoader.labels[77]);
                    for (int i = 0; i < ConfigStore.tableNames.length; i++) {
                        if (ConfigStore.tableNames[i] != null) {
                            item = new ItemGroup(ConfigStore.tableNames[i]);
                        } else {
                            item = new ItemGroup(LanguageLoader.labels[105]);
                        }
                        submenu.addItem(item);
                    }
                    menuItems[84].attach(submenu);
                }
                return menus[3];
            }
        }
        // Reached for null or unknown names.
        return null;
    }

    /**
     * Attaches the submenu of items 64 to 67 to item 51 if it has none yet.
     */
    private static void attachSubmenu() {
        // The existing-submenu check lets every context menu rebuild call this without building a
        // second submenu; items 64 to 67 stay attached to item 51 until reset replaces the items.
        if (menuItems[51].getSubMenu() == null) {
            Menu submenu = new Menu(menuItems[51].getTitle());
            for (int i = 64; i < 68; i++) {
                submenu.addItem(menuItems[i]);
            }
            menuItems[51].attach(submenu);
        }
    }

    /**
     * Builds the skin menu from the built-in skin and the skin folders under the root path.
     * @return the skin menu
     */
    private static Menu getSkinMenu() {
        // SKIN is cached in slot 4; later calls only reset the selection and do not list the
        // folder again.
        if (menus[4] == null) {
            menus[4] = new Menu("SKIN", LanguageLoader.labels[13]);
            // The item value is the path of a skin.xml and the title is a display name; the
            // built-in skin uses labels[0] as its title.
            ItemGroup item = new ItemGroup("resource://skin/skin.xml", LanguageLoader.labels[0], null);
            item.setCheckable(true);
            // The value is compared with skinPath, so a skin is marked by its skin.xml path.
            if (item.getDescription().equals(ConfigStore.skinPath))
                {
                item.setChecked(true);
            }

            menus[4].addItem(item);

            String path = ConfigStore.rootPath + "skin/";
            Enumeration fileEnum = null;
            FileConnection fc = null;
            // If opening or listing fails, the menu keeps only the built-in skin; because slot 4
            // is already set, the folder is not read again until reset. If open itself threw, fc
            // is still null and the inner catch swallows the failed close.
            try {
                fc = (FileConnection)Connector.open(path, Connector.READ);
                fileEnum = fc.list();
                fc.close();
            } catch (Exception err) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
                return menus[4];
            }
            String fileName;
            while (fileEnum.hasMoreElements()) {
                fileName = (String)fileEnum.nextElement();
                // only directories hold a skin
                if (!fileName.endsWith("/")) {
                    continue;
                }
                // For example, a folder entry "dark/" gives the value rootPath +
                // "skin/dark/skin.xml" and the title "dark".
                item = new ItemGroup(path + fileName + "skin.xml", fileName.substring(0, fileName.length() - 1), null);
                item.setCheckable(true);
                if (item.getDescription().equals(ConfigStore.skinPath)) {
                    item.setChecked(true);
                }
                menus[4].addItem(item);
            }
        } else {
            menus[4].resetSelection(0);
        }
        return menus[4];
    }

    /**
     * Builds the language menu from the built-in languages and the .lng files under the root path.
     * @return the language menu
     */
    private static Menu getLangMenu() {
        // LANG is cached in slot 5 and starts with the two built-in languages, each checked when
        // its resource path equals ConfigStore.languagePath.
        if (menus[5] == null) {
            menus[5] = new Menu("LANG", LanguageLoader.labels[12]);
            ItemGroup item = new ItemGroup("resource://lang/zh.lng", "Chinese", null);
            item.setCheckable(true);

            if (item.getDescription().equals(ConfigStore.languagePath)) {
                item.setChecked(true);
            }
            menus[5].addItem(item);

            item = new ItemGroup("resource://lang/eng.lng", "English", null);
            item.setCheckable(true);

            if (item.getDescription().equals(ConfigStore.languagePath)) {
                item.setChecked(true);
            }
            menus[5].addItem(item);

            String path = ConfigStore.rootPath + "lang/";
            Enumeration fileEnum = null;
            FileConnection fc = null;
            try {
                fc = (FileConnection)Connector.open(path, Connector.READ);
                // Only names that match "*.lng" are listed, and the false argument leaves out
                // hidden files.
                fileEnum = fc.list("*.lng", false);
                fc.close();
            } catch (Exception err) {
                // As with skins, a failed listing leaves only the built-in entries, and the folder
                // is not read again until reset.
                try {
                    fc.close();
                } catch (Exception e) {
                }
                return menus[5];
            }
            String fileName;
            while (fileEnum.hasMoreElements()) {
                fileName = (String)fileEnum.nextElement();
                // For example, "fr.lng" gives the value rootPath + "lang/fr.lng" and the title
                // "fr"; the filter ensures the name contains a '.'.
                item = new ItemGroup(path + fileName, fileName.substring(0, fileName.lastIndexOf('.')), null);
                item.setCheckable(true);
                if (item.getDescription().equals(ConfigStore.languagePath)) {
                    item.setChecked(true);
                }
                menus[5].addItem(item);
            }
        } else {
            menus[5].resetSelection(0);
        }
        return menus[5];
    }

    /**
     * Drops the cached menus and rebuilds the menu items from the current labels.
     */
    public static void reset() {
        // The cached menus hold the old items, so each one is cleared and dropped; the next
        // getMenu builds it again from the new items.
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].clear();
                menus[i] = null;
            }
        }

        // Titles are read from LanguageLoader.labels at this moment, and many have a space and a
        // key name added for a code in ConfigStore.keyCodes. Entries 17 and 18 pass keyCodes[3]
        // and keyCodes[2] with bit 0x10000 set, while entries 19 and 20 pass the same codes
        // unchanged. The last entry keeps the title "Fade" whatever labels are loaded.
        menuItems = new ItemGroup[] {
            new ItemGroup(LanguageLoader.labels[6]),
            new ItemGroup(LanguageLoader.labels[7]),
            new ItemGroup(LanguageLoader.labels[8]),
            new ItemGroup(LanguageLoader.labels[9]),
            new ItemGroup(LanguageLoader.labels[10]),
            new ItemGroup(LanguageLoader.labels[11]),
            new ItemGroup(LanguageLoader.labels[12]),
            new ItemGroup(LanguageLoader.labels[13]),
            new ItemGroup(LanguageLoader.labels[14]),
            new ItemGroup(LanguageLoader.labels[15]),
            new ItemGroup(LanguageLoader.labels[16]),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[17]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[9], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[18]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[10], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[19]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[11], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[20]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[12], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[21]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[0], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[23]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[1], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[27]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[3] | 0x10000, false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[26]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[2] | 0x10000, false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[25]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[3], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[24]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[2], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[28]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[13], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[29]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[14], false)).toString()),
            new ItemGroup(LanguageLoader.labels[32]),
            new ItemGroup(LanguageLoader.labels[30]),
            new ItemGroup(LanguageLoader.labels[31]),
            new ItemGroup(LanguageLoader.labels[33]),
            new ItemGroup(LanguageLoader.labels[34]),
            new ItemGroup(LanguageLoader.labels[35]),
            new ItemGroup(LanguageLoader.labels[36]),
            new ItemGroup(LanguageLoader.labels[37]),
            new ItemGroup(LanguageLoader.labels[38]),
            new ItemGroup(LanguageLoader.labels[39]),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[40]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[5], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[42]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[6], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[44]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[15], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[45]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[8], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[46]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[16], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[47]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[7], false)).toString()),
            new ItemGroup(new StringBuffer().append(LanguageLoader.labels[49]).append(' ')
            .append(KeyItem.keyName(ConfigStore.keyCodes[17], false)).toString()),
            new ItemGroup(LanguageLoader.labels[50]),
            new ItemGroup(LanguageLoader.labels[51]),
            new ItemGroup(LanguageLoader.labels[19]),
            new ItemGroup(LanguageLoader.labels[52]),
            new ItemGroup(LanguageLoader.labels[53]),
            new ItemGroup(LanguageLoader.labels[54]),
            new ItemGroup(LanguageLoader.labels[55]),
            new ItemGroup(LanguageLoader.labels[56]),
            new ItemGroup(LanguageLoader.labels[4]),
            new ItemGroup(LanguageLoader.labels[69]),
            new ItemGroup(LanguageLoader.labels[70]),
            new ItemGroup(LanguageLoader.labels[71]),
            new ItemGroup(LanguageLoader.labels[72]),
            new ItemGroup(LanguageLoader.labels[73]),
            new ItemGroup(LanguageLoader.labels[74]),
            new ItemGroup(LanguageLoader.labels[75]),
            new ItemGroup(LanguageLoader.labels[76]),
            new ItemGroup(LanguageLoader.labels[77]),
            new ItemGroup(LanguageLoader.labels[78]),
            new ItemGroup(LanguageLoader.labels[79]),
            new ItemGroup(LanguageLoader.labels[80]),
            new ItemGroup(LanguageLoader.labels[81]),
            new ItemGroup(LanguageLoader.labels[82]),
            new ItemGroup(LanguageLoader.labels[83]),
            new ItemGroup(LanguageLoader.labels[84]),
            new ItemGroup(LanguageLoader.labels[85]),
            new ItemGroup(LanguageLoader.labels[86]),
            new ItemGroup(LanguageLoader.labels[87]),
            new ItemGroup(LanguageLoader.labels[91]),
            new ItemGroup(LanguageLoader.labels[92]),
            new ItemGroup(LanguageLoader.labels[93]),
            new ItemGroup(LanguageLoader.labels[101]),
            new ItemGroup(LanguageLoader.labels[36]),
            new ItemGroup(LanguageLoader.labels[78]),
            new ItemGroup(LanguageLoader.labels[89]),
            new ItemGroup(LanguageLoader.labels[154]),
            new ItemGroup(LanguageLoader.labels[153]),
            new ItemGroup(LanguageLoader.labels[103]),
            new ItemGroup(LanguageLoader.labels[102]),
            new ItemGroup(LanguageLoader.labels[104]),
            new ItemGroup(LanguageLoader.labels[95]),
            new ItemGroup(LanguageLoader.labels[96]),
            new ItemGroup(LanguageLoader.labels[97]),
            new ItemGroup(LanguageLoader.labels[98]),
            new ItemGroup(LanguageLoader.labels[77]),
            new ItemGroup("Fade")
        };
    }

}
