/*
 * Shows one vertical slider per equalizer band and keeps three things in step: the sliders, the
 * EqualizerControl held in the static equalizer field, and row 0 of ConfigStore.tableRows, which
 * holds the live levels. The constructor reads the band range and seeds the sliders from row 0.
 * apply lays the sliders out from the skin spec and registers for the EQ menu. Key presses move
 * the selection or change the selected band's level. Menu events show or hide the panel, reset the
 * levels, pick built-in presets or saved user tables, and create or delete named tables, while
 * ConfigStore.equalizerPreset records where the current levels came from.
 */
package com.lansabex.ttpod;

import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 均衡器
 */
public final class EqualizerScreen extends unnamed.Component
        implements unnamed.Listener, SpecHolder, CommandListener {

    /**
     * the equalizer control
     */
    public static Object equalizer = null;

    /**
     * 带皮肤的滑动条
     */
    private SliderBar[] bands;

    /**
     * minimum band level
     */
    private int minLevel = 0;

    /**
     * maximum band level
     */
    private int maxLevel = 0;

    /**
     * 滑块改变的步长
     */
    private int step = 5;

    /**
     * 波段数量
     */
    private int bandCount = 0;

    /**
     * currently selected band
     */
    private int selected = 0;

    /**
     * selected background color
     */
    private int color = 0;

    /**
     * unselected background color
     */
    private int altColor = 0;

    /**
     * background image
     */
    private Image bandImage = null;

    /**
     * alternative background image
     */
    private Image altImage = null;

    /**
     * region of bandImage
     */
    private unnamed.Rect bandBounds = null;

    /**
     * region of altImage
     */
    private unnamed.Rect altBounds = null;

    /**
     * Skin settings given by setSpec. apply reads the band width from params[0], and reads the
     * sprites and colors for both this panel and each slider from here.
     */
    private ItemSpec spec = null;


    /**
     * 默认的构造函数，所有资源都已经加载就绪
     */
    public EqualizerScreen(final String title) {
        // The EQ panel is only built once TTPod has found the equalizer control, which equalizer
        // holds.
        super.setDescription(title);
        // A failure here is only printed: fields assigned before the throw keep their values, and
        // the rest stay at their defaults.
        try {
            EqualizerControl eq = (EqualizerControl) equalizer;
            bandCount = eq.getNumberOfBands();
            minLevel = eq.getMinBandLevel();
            maxLevel = eq.getMaxBandLevel();
            // Slider values count from 0, so each slider's max is the full level span and a slider
            // value is the band level minus minLevel. For example, a range of -1200 to 1200 gives
            // max 2400, and a stored level of 300 becomes value 1500.
            step = maxLevel - minLevel;
            // 创建均衡器的波段提示条
            bands = new SliderBar[bandCount];
            for (int i = 0; i < bands.length; i++) {
                bands[i] = new SliderBar();
                bands[i].setParent(this);
                bands[i].setMax(step);
                bands[i].setValue(ConfigStore.tableRows[0][i] - minLevel);
            }
            // Only after the sliders get the span as their max does step become one 24th of it,
            // the amount each key press moves a level: a span of 2400 gives 100. Integer division
            // makes any span under 24 give step 0.
            step /= 24;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
        }
    }

    public ItemSpec getSpec() {
        return spec;
    }

    /**
     * 将配置信息加载到Item中
     */
    public void apply() {
        // bandWidth stays 0 when there is no spec or no params, and the slider rectangles below
        // are then zero wide.
        int bandWidth = 0;
        if (spec != null) {
            if (spec.params != null) {
                bandWidth = spec.params[0];
            }
            if (spec.sprites != null) {
                if (spec.sprites[0] != null) {
                    bandImage = spec.sprites[0].buildImage();
                    bandBounds = spec.sprites[0].getCropRect();
                }
                if (spec.sprites.length > 1) {
                    if (spec.sprites[1] != null) {
                        altImage = spec.sprites[1].buildImage();
                        altBounds = spec.sprites[1].getCropRect();
                    }
                }
            }
            if (spec.colors != null) {
                if (spec.colors[0] != null) {
                    altColor = spec.colors[0][0];
                }
                if (spec.colors.length > 4) {
                    if (spec.colors[4] != null) {
                        color = spec.colors[4][0];
                    }
                }
            }
        }
        // put each band into bounds
        int total = bandWidth * bandCount;
        // The first band sits at x 0 and the free width is shared among the bandCount - 1 gaps,
        // rounded up. With width 176, bandWidth 16 and 5 bands, total is 80, the gap is (96 + 3) /
        // 4 = 24 and delta is 40. The bands then start at 0, 40, 80, 120 and 160, and the last one
        // ends at 176.
        int delta = bandWidth + (super.getWidth() - total + bandCount - 2) / (bandCount - 1);
        for (int i = 0; i < bands.length; i++) {
            ItemSpec tmp = new ItemSpec();
            tmp.bounds = new unnamed.Rect[]{
                    new unnamed.Rect(i * delta, 0, bandWidth, super.getHeight()),
                    null};
            // use the alternative image when present
            if (altImage != null) {
                // Image slot 0 of the slider spec takes the alternative sprite only when apply
                // built an altImage above.
                tmp.images[0] = spec.sprites[1];
            }
            tmp.palette = new int[][]{{0, 0, 0, 0}, spec.colors[0], spec.colors[1], {0xff000000, 0xff000000, 0, 0}};
            // For the slider, sprite 2 becomes its background and sprite 3 its thumb. colors[4]
            // becomes its thumbColor, because SliderBar.apply reads the thumb color from its
            // second colors row.
            tmp.sprites = new ImageSpec[]{spec.sprites[2], spec.sprites[3]};
            tmp.colors = new int[][]{spec.colors[3], spec.colors[4]};
            // In SliderBar terms, 17 is 0x11: vertical and reversed, so the thumb sits at the
            // bottom at value 0 and rises as the value grows. Because 0x100 is unset, no slider
            // background is drawn.
            tmp.params = new int[]{17};
            // Each slider keeps tmp as its spec, so its own apply reads the sprites, colors and
            // flags built here.
            bands[i].setSpec(tmp);
            SkinLoader.applyPanelToWidget(tmp, bands[i]);
            bands[i].apply();
        }
        // listen menu command
        unnamed.Menu menu = MenuRegistry.getMenu("EQ");
        // Events from the EQ menu reach handle through this listener. The cast below requires the
        // parent to be a MenuScreen.
        menu.addListener(this);
        ((MenuScreen) getParent()).setRightCommand(menu);
    }

    public void release() {
        super.setImage((Image) null);
        bandImage = null;
        altImage = null;
    }

    public void setSpec(final ItemSpec spec) {
        this.spec = spec;
    }

    /**
     * 绘制
     *
     * @param g the graphics
     */
    protected void paintContent(final Graphics g) {
        super.paintContent(g);
        // The clip is saved before the loop because clipRect only narrows it. The setClip after
        // each band restores the full area, so each band is clipped to its own rectangle and not
        // to the overlap with the previous one.
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        // The translation moves the origin to the band's top-left corner, so each band paints in
        // its own coordinates, and the translation is undone before the next band.
        for (int i = 0; i < bands.length; i++) {
            // put band in correct position
            g.translate(bands[i].getX(), bands[i].getY());
            // set clip to band bounds
            g.clipRect(0, 0, bands[i].getWidth(), bands[i].getHeight());
            // paint the band
            bands[i].paint(g);
            // restore translation
            g.translate(-bands[i].getX(), -bands[i].getY());
            // restore clip 
            g.setClip(saveX, saveY, saveW, saveH);
        }
    }

    /**
     * set member sliderbar select
     */
    protected void onShow() {
        // The selected band gets the main image and color; onHide gives it the alternative
        // ones.
        bands[selected].setImage(bandImage);
        bands[selected].setSourceRegion(bandBounds);
        bands[selected].setBackgroundColor(color);
        super.requestUpdate();
    }

    /**
     * set member sliderbar unselect
     */
    protected void onHide() {
        bands[selected].setImage(altImage);
        bands[selected].setSourceRegion(altBounds);
        bands[selected].setBackgroundColor(altColor);
    }

    /**
     * adjustBand
     *
     * @param keyCode the keycode
     */
    public void adjustBand(final int keyCode) {
        int level = 0;
        // Codes -1 and -2 raise or lower the selected band by step within the slider range, and
        // write the result to both row 0 and the control. Codes -3 and -4 move the selection with
        // wraparound. Any other code changes nothing but still requests a repaint.
        switch (keyCode) {
            case -2: // decrease level
                // Slider values stay within 0..max and row 0 in control units; equalizerPreset 0
                // marks the levels as a user edit that matches no saved table.
                level = bands[selected].getValue() - step;
                if (level < 0) {
                    level = 0;
                }
                bands[selected].setValue(level);
                // update user table
                ConfigStore.tableRows[0][selected] = level + minLevel;
                ((EqualizerControl) equalizer).setBandLevel(ConfigStore.tableRows[0][selected], selected);
                ConfigStore.equalizerPreset = 0;
                break;

            case -1: // increase level
                // Example: with step 100, max 2400 and value 2350, the raised value 2450 is
                // clamped to 2400. That is stored as level 2400 + minLevel, which is 1200 when
                // minLevel is -1200.
                level = bands[selected].getValue() + step;
                if (level > bands[selected].getMax()) {
                    level = bands[selected].getMax();
                }
                bands[selected].setValue(level);
                // update user table
                ConfigStore.tableRows[0][selected] = level + minLevel;
                ((EqualizerControl) equalizer).setBandLevel(ConfigStore.tableRows[0][selected], selected);
                ConfigStore.equalizerPreset = 0;
                break;

            case -3: // previous band
                // onHide must run before selected changes, so the band being left gets the
                // alternative look, and onShow then marks the new band.
                onHide();
                // Moving back from band 0 wraps to the last band. Moving forward from the last
                // band wraps to 0 through the modulo below.
                if ((--selected) < 0) {
                    selected = bandCount - 1;
                }
                onShow();
                break;

            case -4: // next band
                onHide();
                selected = (selected + 1) % bandCount;
                onShow();
                break;
        }
        super.requestUpdate();
    }

    /**
     * onKey
     *
     * @param keyCode the keycode
     */
    public void keyPressed(final int keyCode) {
        adjustBand(keyCode);
    }

    /**
     * handle menu events
     */
    public void handle(final unnamed.Callback event) {
        // Only menu item events are handled. Any other source is ignored, with no repaint.
        if (event.getSource() instanceof unnamed.ItemGroup) {
            unnamed.ItemGroup menuItem = (unnamed.ItemGroup) event.getSource();
            // equalizer on/off
            if (menuItem == MenuRegistry.menuItems[80]) {
                MenuScreen screen = (MenuScreen) super.getScreen();
                if (screen != null) {
                    // equalizer is currently on/off
                    if (super.isFocused() == false) {
                        screen.selectOverlay(this);
                        MenuRegistry.menuItems[80].setTitle(LanguageLoader.labels[152]);
                    } else {
                        screen.setSelectedIndex(-1);
                        MenuRegistry.menuItems[80].setTitle(LanguageLoader.labels[95]);
                        // Unsaved edits match no listed preset, so on leaving the panel every
                        // check in the preset list is cleared.
                        if (ConfigStore.equalizerPreset == 0) {
                            clearChecks(MenuRegistry.menuItems[82].getSubMenu());
                        }
                    }
                }
                // reset all bands
            } else if (menuItem == MenuRegistry.menuItems[81]) {
                // Item 81 sets every band to level 0 and reads each level back from the control,
                // so row 0 and the sliders hold what the control actually accepted.
                EqualizerControl eq = (EqualizerControl) equalizer;
                for (int i = 0; i < bandCount; i++) {
                    eq.setBandLevel(0, i);
                    ConfigStore.tableRows[0][i] = eq.getBandLevel(i);
                    bands[i].setValue(ConfigStore.tableRows[0][i] - minLevel);
                }
                ConfigStore.equalizerPreset = 0;
                clearChecks(MenuRegistry.menuItems[82].getSubMenu());
                ((EffectControl) equalizer).setEnabled(true);
            } else {
                // The item 82 submenu lists the built-in presets first, then one entry for each
                // saved user table, whose description is that table's slot number as text.
                unnamed.Menu list = menuItem.getParentMenu();
                // predefined table selection
                if (list == MenuRegistry.menuItems[82].getSubMenu()) {
                    EqualizerControl eq = (EqualizerControl) equalizer;
                    int index;
                    if ((index = list.indexOf(menuItem)) >= 0) {
                        // remove selection
                        clearChecks(list);
                        menuItem.setChecked(true);
                        // predefined bands
                        if (index < MenuRegistry.presetNames.length) {
                            eq.setPreset(menuItem.getDescription());
                            // sync current user table
                            for (int i = 0; i < bands.length; i++) {
                                ConfigStore.tableRows[0][i] = eq.getBandLevel(i);
                                bands[i].setValue(ConfigStore.tableRows[0][i] - minLevel);
                            }
                            // equalizerPreset: 0 means unsaved edits, index + 1 means preset index,
                            // and a negative value means a user table.
                            ConfigStore.equalizerPreset = index + 1;
                            // user bands
                        } else {
                            int userId;
                            try {
                                // Row 0 is the live table, so slot n is stored in tableRows[n +
                                // 1]. A description that does not parse returns at once, which
                                // skips both enabling and the redraw.
                                userId = Integer.parseInt(menuItem.getDescription()) + 1;
                            } catch (Exception ex) {
                                return;
                            }
                            int[] table = ConfigStore.tableRows[userId];
                            int i;
                            for (i = 0; i < bandCount; i++) {
                                ConfigStore.tableRows[0][i] = table[i];
                                eq.setBandLevel(table[i], i);
                                bands[i].setValue(table[i] - minLevel);
                            }
                            // the user table's row, negated
                            ConfigStore.equalizerPreset = -userId;
                        }
                        ((EffectControl) equalizer).setEnabled(true);
                    }
                    // tablenames selection, new
                } else if (list == MenuRegistry.menuItems[83].getSubMenu()) {
                    int id;
                    if ((id = list.indexOf(menuItem)) >= 0) {
                        // Item 83 entries open a naming dialog for slot id, prefilled with New
                        // followed by id + 1 and limited to 10 characters. Both commands carry the
                        // slot in their priority, which commandAction reads back for OK. The
                        // method returns here, so no repaint happens while the dialog is shown.
                        TextBox dialog = new TextBox("", new StringBuffer("New").append(id + 1).toString(), 10, TextField.ANY);
                        dialog.addCommand(new Command(LanguageLoader.labels[1], Command.OK, id));
                        dialog.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, id + 1));
                        dialog.setCommandListener(this);
                        unnamed.AppDisplay.getInstance().setDisplayable(dialog);
                        return;
                    }
                    // tablenames selection, delete
                } else {
                    int id;
                    // Item 84 entries delete the table name in slot id.
                    if (list == MenuRegistry.menuItems[84].getSubMenu() && (id = list.indexOf(menuItem)) >= 0) {
                        removePreset(id);
                    }
                }
            }
            // redraw
            super.requestUpdate();
        }
    }

    /**
     * Clears the name of slot id and resets its titles in the new and delete submenus to label
     * 105. It then removes the slot's entry from the preset list, searching only past the built-in
     * presets. A slot with no name is left alone, and its row in tableRows is not touched here.
     */
    private static void removePreset(int id) {
        if (ConfigStore.tableNames[id] == null) {
            return;
        }
        ConfigStore.tableNames[id] = null;
        // clear the label
        unnamed.Menu list = MenuRegistry.menuItems[84].getSubMenu();
        unnamed.ItemGroup menuItem = list.getItem(id);
        menuItem.setTitle(LanguageLoader.labels[105]);

        list = MenuRegistry.menuItems[83].getSubMenu();
        menuItem = list.getItem(id);
        menuItem.setTitle(LanguageLoader.labels[105]);

        // search and remove int list
        list = MenuRegistry.menuItems[82].getSubMenu();
        String name = String.valueOf(id);
        for (int i = MenuRegistry.presetNames.length; i < list.getItemCount(); i++) {
            String item = list.getItem(i).getDescription();
            if (name.equals(item)) {
                list.removeItemAt(i);
                return;
            }
        }
    }

    /**
     * Unchecks every item of list. Callers use it whenever the current levels stop matching a
     * listed preset or table.
     */
    private static void clearChecks(unnamed.Menu list) {
        // remove selection
        for (int i = 0; i < list.getItemCount(); i++) {
            unnamed.ItemGroup item = list.getItem(i);
            item.setChecked(false);
        }
    }


    /**
     * Sets band i to levels[i] for each level given and turns the effect on. A null array does
     * nothing. Unlike the instance methods, it leaves row 0 and the sliders unchanged.
     */
    public static void applyLevels(int[] levels) {
        if (levels != null) {
            EqualizerControl eq = (EqualizerControl) equalizer;
            for (int i = 0; i < levels.length; i++) {
                eq.setBandLevel(levels[i], i);
            }
            ((EffectControl) equalizer).setEnabled(true);
        }
    }

    /**
     * Completes the naming dialog opened from handle. Only OK saves anything, but both OK and
     * Cancel return to the previous screen through makeCurrent.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp instanceof TextBox) {
            if (cmd.getCommandType() == Command.OK) {
                TextBox textbox = (TextBox) disp;
                // The priority is the slot number that was set when the dialog's commands were
                // created.
                int pos = cmd.getPriority();
                // reset table name
                String text = textbox.getString().trim();
                // A blank name falls back to the same default the dialog started with, so slot 2
                // becomes New3.
                if (text.length() == 0) {
                    text = new StringBuffer().append("New").append(pos + 1).toString();
                }
                ConfigStore.tableNames[pos] = text;
                // The saved table is a new copy of row 0, so later edits to the live levels leave
                // it unchanged.
                ConfigStore.tableRows[pos + 1] = new int[bandCount];
                System.arraycopy(ConfigStore.tableRows[0], 0, ConfigStore.tableRows[pos + 1], 0, bandCount);

                // set label
                unnamed.Menu list = MenuRegistry.menuItems[83].getSubMenu();
                unnamed.ItemGroup menuItem = list.getItem(pos);
                menuItem.setTitle(text);

                // set delete label
                list = MenuRegistry.menuItems[84].getSubMenu();
                menuItem = list.getItem(pos);
                menuItem.setTitle(text);

                // remove selection
                list = MenuRegistry.menuItems[82].getSubMenu();
                clearChecks(list);
                // The current levels now match this table, so the preset value becomes the negated
                // row number, as in handle.
                ConfigStore.equalizerPreset = -(pos + 1);

                // insert an entry or replace the name of existed one
                String name = String.valueOf(pos);
                int index;
                // User entries are kept in ascending order of their descriptions, compared as
                // strings. An equal description means the slot is already listed, so it is renamed
                // and index becomes -1 to skip the insert. Otherwise the loop stops at the first
                // larger description, or runs to the end of the list so the entry is appended.
                // With entries 0 and 2, slot 1 is inserted before 2.
                for (index = MenuRegistry.presetNames.length; index < list.getItemCount(); index++) {
                    String item = list.getItem(index).getDescription();
                    if (name.equals(item)) {
                        list.getItem(index).setTitle(text);
                        index = -1;
                        break;
                    }
                    if (name.compareTo(item) < 0) {
                        break;
                    }
                }
                // put new item into the list
                if (index >= 0) {
                    unnamed.ItemGroup newItem = new unnamed.ItemGroup(name, text, null);
                    newItem.setCheckable(true);
                    newItem.setChecked(true);
                    list.insertItem(newItem, index);
                }

                // store table names
                new ConfigStore();
                // The tables are written in one open, save and close sequence, and any failure is
                // shown as an error rather than thrown.
                try {
                    ConfigStore.openStore();
                    ConfigStore.saveTables();
                    ConfigStore.closeStore();
                } catch (Exception ex) {
                    unnamed.ErrorLogger.showError(ex);
                }
            }
            // restore the previous screen
            unnamed.AppDisplay.getInstance().makeCurrent();
        }
    }

    /**
     * Clears the preset checks whenever the levels are an unsaved edit.
     */
    protected void syncList() {
        if (ConfigStore.equalizerPreset == 0) {
            clearChecks(MenuRegistry.menuItems[82].getSubMenu());
        }
    }
}
