/*
 * Builds the main skinned screen: a soft-key bar whose left key opens the MAIN menu and whose
 * right key carries a command, plus child widgets styled from their own specs. apply rebuilds the
 * bar, applies this screen's style and then each child's, and clears the image cache once every
 * image has been built. showDialog and dismissDialog put a ChoiceDialog up as the screen's
 * sub-panel and take it down again, sliding it when transition effects are on. release drops the
 * images held by the screen, its commands and its children. On platform 3 a key press also resets
 * the light timer.
 */
package com.lansabex.ttpod;

import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;


import unnamed.AppDisplay;
import unnamed.DirtyScreen;
import unnamed.Dialog;
import unnamed.Component;
import unnamed.ItemGroup;
import unnamed.Menu;
import unnamed.Sprite;
import unnamed.Transition;

public final class MenuScreen extends DirtyScreen implements SpecHolder {
    private ItemSpec style;
    private ItemSpec dialogStyle;
    private ItemSpec commandStyle;
    private ItemSpec menuBarStyle;
    /**
     * buildMenu replaces this bar on every apply, so this first instance only serves release and
     * clearCommands if they run before apply.
     */
    private Dialog menuBar = new Dialog();

    public MenuScreen(String title) {
        this.setDescription(title);
    }

    public ItemSpec getSpec() {
        return style;
    }

    public void setStyle(ItemSpec style) {
        this.style = style;
    }

    public void setCommandStyle(ItemSpec commandStyle) {
        this.commandStyle = commandStyle;
    }

    public void setMenuBarStyle(ItemSpec menuBarStyle) {
        this.menuBarStyle = menuBarStyle;
    }

    public void setDialogStyle(ItemSpec dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    public void apply() {
        // The bar is rebuilt first so that applyStyles and the later styling act on the new menus;
        // ImageCache is cleared only after every child has built its images.
        buildMenu();
        SkinLoader.applyPanelToWidget(this.style, this);
        this.applyStyles();
        Enumeration iter = this.elements();
        while (iter.hasMoreElements()) {
            Component widget = (Component) iter.nextElement();
            if (widget instanceof SpecHolder) {
                SpecHolder holder = (SpecHolder) widget;
                SkinLoader.applyPanelToWidget(holder.getSpec(), widget);
                holder.apply();
            }
        }
        // release them
        ImageCache.clear();
    }

    /**
     * override the base method
     * 
     * @param keyCode
     *            code of key
     */
    public void keyPressed(int keyCode) {
        // On a Nokia phone (platform 3) a key press turns the lights back on and resets the light
        // timer.
        if (AppDisplay.getPlatform() == 3) {
            PlayerController.lightTimer = ConfigStore.timeoutMillis;
            DeviceControl.setLights(0, ConfigStore.lightLevel);
        }
        // The base handler runs after the light reset, so the key still reaches the screen as
        // usual.
        super.keyPressed(keyCode);
    }

    /**
     * Each SpecHolder child is asked to release its own resources after the screen's images and
     * commands are cleared.
     */
    public void release() {
        this.setImage(null);
        clearCommands();
        this.menuBar.setLeftItem(null);
        this.menuBar.setImage(null);
        this.menuBar.setTransition(null);
        Enumeration iter = this.elements();
        while (iter.hasMoreElements()) {
            Component widget = (Component) iter.nextElement();
            if (widget instanceof SpecHolder) {
                SpecHolder holder = (SpecHolder) widget;
                holder.release();
            }
        }
    }

    public void clearCommands() {
        if (this.menuBar.getLeftItem() != null) {
            clearCommand(this.menuBar.getLeftItem());
        }
        if (this.menuBar.getRightItem() != null) {
            clearCommand(this.menuBar.getRightItem());
        }
        this.menuBar.setTransition(null);
    }

    /**
     * Recurses through every submenu of every entry; markChanged(true) flags each cleared menu as
     * changed.
     */
    private void clearCommand(Menu item) {
        item.setBackgroundImage(null);
        item.setImage(null);
        item.markChanged(true);
        Enumeration entries = item.getItems();
        while (entries.hasMoreElements()) {
            ItemGroup entry = (ItemGroup) entries.nextElement();
            if (entry.getSubMenu() != null) {
                clearCommand(entry.getSubMenu());
            }
        }
    }

    public void applyStyles() {
        // apply the menu bar style
        if (this.menuBarStyle != null) {
            SkinLoader.applyPanelToWidget(this.menuBarStyle, this.menuBar);
            // menuBarStyle.bounds must be non-null; a bar style with explicit bounds also turns on
            // setCheckable.
            if (this.menuBarStyle.bounds[0] != null) {
                menuBar.setCheckable(true);
            }
            menuBar.invalidate(true);
        }

        // apply command items
        if (this.commandStyle != null) {
            // The style's fontCode field is overwritten from ConfigStore each time styles are
            // applied.
            this.commandStyle.fontCode = ConfigStore.menuFont;
            // Either soft key may be null; applyStyle returns at once for a null item.
            Menu[] items = { this.menuBar.getLeftItem(),
                    this.menuBar.getRightItem() };
            for (int i = 0; i < items.length; i++) {
                applyStyle(this.commandStyle, items[i]);
            }
        }
        if (ConfigStore.transitionEffects) {
            this.menuBar.setTransition(new Transition());
        }
    }

    private static void applyStyle(ItemSpec spec, Menu item) {
        if (item == null || spec == null) {
            return;
        }
        // The width is saved and restored around applyPanelToWidget, so the item keeps its
        // previous width whatever the spec sets.
        int lastWidth = item.getWidth();
        item.setWidth(-1);
        SkinLoader.applyPanelToWidget(spec, item);
        item.setWidth(lastWidth);
        ThreePartImageView view = new ThreePartImageView();
        item.setScrollBar(view);
        // Without colours the item keeps its new, unconfigured view and the rest is skipped,
        // including the hide at the end.
        if (spec.colors == null) {
            return;
        }
        ItemSpec subSpec = new ItemSpec();
        if (spec.images != null) {
            if (spec.images[0] != null) {
                item.setImage(spec.images[0]
                        .buildImage());
            }
        }
        if (spec.colors != null) {
            if (spec.colors[0] != null) {
                item.setFocusColor(spec.colors[0][0]);
                if (spec.colors.length > 1) {
                    if (spec.colors[1] != null) {
                        item.setItemBackground(spec.colors[1][0]);
                        // The long packs colors[1][1] into the low 32 bits and colors[1][2] into
                        // the high 32; for example 5 and 2 give 0x0000000200000005.
                        item.setBackgroundSpec(spec.colors[1][1]
                                | ((long) spec.colors[1][2] << 32));
                    }
                }
                if (spec.colors.length > 2) {
                    // for the palette
                    subSpec.palette[0] = spec.colors[2];
                }
                if (spec.colors.length > 3) {
                    subSpec.palette[1] = spec.colors[3];
                }
                if (spec.colors.length > 4) {
                    subSpec.palette[2] = spec.colors[4];
                }
                if (spec.colors.length > 5) {
                    subSpec.palette[3] = spec.colors[5];
                }
                // for the values
                subSpec.colors = new int[2][];
                if (spec.colors.length > 6) {
                    subSpec.colors[0] = spec.colors[6];
                }
                if (spec.colors.length > 7) {
                    subSpec.colors[1] = spec.colors[7];
                }
            }
        }
        // spec.palette must be non-null; palette[1][1] and palette[1][2] are packed into the image
        // spec the same way as the background spec.
        if (spec.palette[1] != null) {
            item.setImageSpec(spec.palette[1][1]
                    | ((long) spec.palette[1][2] << 32));
        }
        // scroller image
        if (spec.sprites != null) {
            if (spec.sprites[0] != null) {
                item.setBackgroundImage(spec.sprites[0].buildImage());
                // for the sprites
                subSpec.sprites = new ImageSpec[3];
                if (spec.sprites.length > 1) {
                    if (spec.sprites[1] != null) {
                        subSpec.sprites[0] = spec.sprites[1];
                    }
                }
                if (spec.sprites.length > 2) {
                    if (spec.sprites[2] != null) {
                        subSpec.sprites[1] = spec.sprites[2];
                    }
                }
                if (spec.sprites.length > 3) {
                    if (spec.sprites[3] != null) {
                        subSpec.sprites[2] = spec.sprites[3];
                    }
                }
            }
        }
        if (spec.params != null) {
            item.setLinePadding(spec.params[0]);
            // params[0] is the line padding and params[1..4] go to the sub-spec, so params must
            // have at least five entries.
            subSpec.params = new int[4];
            for (int i = 0; i < 4; i++) {
                subSpec.params[i] = spec.params[i + 1];
            }
        }
        // The sub-spec built above styles the item's scroll bar view, which then applies it.
        view.setSpec(subSpec);
        SkinLoader.applyPanelToWidget(subSpec, view);
        view.apply();
        // Every styled item that reaches this point ends hidden.
        item.setVisible(false);
    }

    /**
     * sets the right command and applies the command style to it
     * 
     * @param item
     *            command to add
     */
    public void setRightCommand(Menu item) {
        this.menuBar.setRightItem(item);
        // commandStyle may still be null here; applyStyle then leaves the item unstyled.
        MenuScreen.applyStyle(commandStyle, item);
    }

    /**
     * main function to show a dialog
     *
     * @param dialog
     */
    public void showDialog(ChoiceDialog dialog) {
        // Two thirds of the width by half of the height: on 240x320 the dialog is 160x160.
        dialog.setSize((this.getWidth() / 3) << 1, this.getHeight() >> 1);
        SkinLoader.applyPanelToWidget(this.dialogStyle, dialog);
        dialog.setSpec(this.dialogStyle);
        dialog.apply();

        // Continuing that example, the dialog is centred at x = (240 - 160) >> 1 = 40 and y = (320
        // - 160) >> 1 = 80.
        dialog.setPosition((this.getWidth() - dialog.getWidth()) >> 1,
                (this.getHeight() - dialog.getHeight()) >> 1);
        // modal and center at screen
        dialog.attachTo(this);
        if (ConfigStore.transitionEffects) {
            // With transition effects on, the dialog slides in from below the screen towards its
            // centred position.
            Sprite.configure(new Transition(),
                    this, this.getAbsoluteY(), this.getAbsoluteX(),
                    this.getAbsoluteY(), dialog,
                    dialog.getAbsoluteX(), this.getHeight(), dialog
                            .getAbsoluteX(),
                    dialog.getAbsoluteY(), 0, (dialog.getAbsoluteY() - this
                            .getHeight()) >> 2);
        }
        // The overlay must be set before showing, so that dismissDialog can find the dialog
        // through getSubPanel.
        this.setSubPanel(dialog);
        // enable the dialog
        dialog.setVisible(true);
        this.requestUpdate();
    }

    /**
     * main function to dismiss the dialog
     */
    public void dismissDialog() {
        // Only a ChoiceDialog sub-panel is dismissed; with any other sub-panel, or none, this does
        // nothing.
        if (this.getSubPanel() instanceof ChoiceDialog) {
            ChoiceDialog dialog = (ChoiceDialog) this.getSubPanel();
            // The sub-panel is cleared first, so a second call finds nothing to dismiss.
            this.setSubPanel(null);
            if (ConfigStore.transitionEffects) {
                Sprite.configure(new Transition(),
                        this, this.getAbsoluteY(), this.getAbsoluteX(), this
                                .getAbsoluteY(), dialog,
                        dialog.getAbsoluteX(), dialog.getAbsoluteY(),
                        dialog.getAbsoluteX(),
                        -dialog.getHeight(), 0, (dialog.getAbsoluteY() + dialog
                                .getHeight()) >> 2);
            }
            dialog.setVisible(false);
            dialog.detach();
            this.requestUpdate();
        }
    }

    /**
     * does nothing on this screen
     */
    protected void deactivate() {
    }

    /**
     * The right command survives a rebuild: the registry menu with the same description is fetched
     * and given the old listeners. When the old bar has no right item, EXIT is used.
     */
    public void buildMenu() {
        Menu previousRight;
        if (menuBar != null) {
            previousRight = menuBar.getRightItem();
            menuBar = null;
        } else {
            previousRight = null;
        }
        menuBar = new Dialog();
        String[] labels = {LanguageLoader.labels[2],
                LanguageLoader.labels[3]};
        menuBar.setSoftKeyLabels(labels);

        Menu menu = MenuRegistry.getMenu("MAIN");
        menuBar.setLeftItem(menu);
        MenuScreen.applyStyle(this.commandStyle, menu);
        // The controller listens both to the MAIN menu and to the bar itself.
        menu.addListener(PlayerController.getInstance());
        if (previousRight != null) {
            menu = MenuRegistry.getMenu(previousRight.getDescription());
            menu.setListeners(previousRight.getListeners());
            this.setRightCommand(menu);
        } else {
            this.setRightCommand(MenuRegistry.getMenu("EXIT"));
        }
        menuBar.addListener(PlayerController.getInstance());
        // The new bar becomes the screen's root layer.
        setRootLayer(menuBar);
    }
}
