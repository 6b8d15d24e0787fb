/*
 * Draws a modal choice box with a centred title and one line per item, and wires Ok and Cancel
 * soft-key menus according to a mode number. handle() turns a soft-key event into a result code,
 * asks a MenuScreen parent to dismiss the dialog and then posts an action. MenuScreen.showDialog
 * sizes the dialog, gives it its spec, calls apply() and attaches it, and dismissDialog detaches
 * it. apply() calls setMode again, so the commands are rebuilt with the current labels before
 * styling.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Callback;
import unnamed.DirtyScreen;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.Dialog;

/**
 * dialog displayed on canvas with listener for buttons
 * 
 */
public final class ChoiceDialog extends DirtyScreen implements
        Listener, SpecHolder {
    /**
     * This pair is only a starting value: setMode, run from the constructor, replaces it with
     * menus built from localized labels, and handle compares event sources against those menus.
     */
    private Menu[] commands = {new Menu(new String("Ok")),
            new Menu(new String("Cancel"))};
    /**
     * 1 shows only the left Ok command, 2 only the right Cancel command and 3 both; any other
     * value hides the root layer and is stored as 0.
     */
    private int mode = 0;
    /**
     * 1 means Ok and 2 means Cancel; setMode resets it to 0, so 0 means no button has been chosen
     * since the last mode change.
     */
    private int result = -1;
    private boolean returnToParent = true;
    private ItemSpec spec;
    private String[] items;
    private Font titleFont;
    private int titleColor = 0x0000FF;

    public ChoiceDialog(String title, String text, String[] items, int mode) {
        this.setTitle(title);
        this.setDescription(text);
        this.items = items;
        // The root layer must exist before setMode runs, because setMode reads it through
        // getRootLayer to place the soft keys.
        Dialog root = new Dialog();
        this.setRootLayer(root);
        this.setMode(mode);
        this.setFont(SkinLoader.decodeFont(16));
    }

    public void setMode(int mode) {
        commands = new Menu[]{new Menu(LanguageLoader.labels[1]),
                new Menu(LanguageLoader.labels[3])};
        Dialog root = this.getRootLayer();
        root.setLeftItem(null);
        root.setRightItem(null);
        // The listener is detached first and attached again only for modes 1 to 3, so a disabled
        // dialog receives no soft-key events.
        root.removeListener(this);
        root.setVisible(true);
        this.mode = mode;
        if (mode == 1) {
            root.setLeftItem(commands[0]);
            root.addListener(this);
        } else if (mode == 2) {
            root.setRightItem(commands[1]);
            root.addListener(this);
        } else if (mode == 3) {
            root.setLeftItem(commands[0]);
            root.setRightItem(commands[1]);
            root.addListener(this);
        } else {
            // set dialog disabled
            root.setVisible(false);
            this.mode = 0;
        }
        result = 0;
    }

    /**
     * With a font height of 16, the first item is drawn at y = 16 + 8 = 24 and the next at y = 40,
     * each indented by one font height; a null title or a null item list skips its block.
     */
    public void paint(Graphics g) {
        super.paint(g);
        Font font;
        if (this.getTitle() != null) {
            font = this.titleFont;
            if (font == null) {
                font = Font.getDefaultFont();
            }
            g.setColor(this.titleColor);
            int x = this.getWidth() >> 1;
            g.setFont(font);
            g.drawString(this.getTitle(), x, 5, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.items != null) {
            font = this.getFont();
            if (font == null) {
                font = Font.getDefaultFont();
            }
            g.setFont(font);
            g.setColor(this.getForegroundColor());
            int height = font.getHeight();
            int topY = height + (height >> 1);
            for (int i = 0; i < items.length; i++) {
                g.drawString(items[i], height, topY, 0);
                topY += height;
            }
        }
    }

    public int getResult() {
        return result;
    }

    /**
     * An event from any other source leaves the result unchanged, but the dialog is still
     * dismissed and the action is still posted.
     */
    public void handle(Callback event) {
        if (event.getSource() == commands[0]) {
            result = 1;
        } else if (event.getSource() == commands[1]) {
            result = 2;
        }
        // returnToParent is never changed from true, so the dialog is always dismissed when its
        // parent is a MenuScreen.
        if (this.returnToParent) {
            // if the dialog is modal, transfer the active parent to view
            if (this.getParent() instanceof MenuScreen) {
                ((MenuScreen) this.getParent())
                        .dismissDialog();
            }
        }
        // The action is posted after dismissal, so listeners see the dialog already detached from
        // the screen.
        this.postAction(this);
    }

    protected final void attachTo(MenuScreen view) {
        this.setParent(view);
        this.activate();
    }

    protected final void detach() {
        this.setParent(null);
        this.deactivate();
    }

    public ItemSpec getSpec() {
        return spec;
    }

    /**
     * Colours are read only when the spec's colour row is non-null. params needs at least two
     * entries, and bounds must be non-null because bounds[0] is read without a check.
     */
    public void apply() {
        setMode(mode);
        if (spec != null) {
            Dialog root = this
                    .getRootLayer();
            root.setBackgroundColor(0xFF000000);
            if (spec.colors != null) {
                if (spec.colors[0] != null) {
                    this.titleColor = spec.colors[0][0];
                }
                // colors[0] sets the title colour and colors[1] the list colour; params[0] is the
                // title font and params[1] the body font.
                if (spec.colors.length > 1) {
                    if (spec.colors[1] != null) {
                        root.setForegroundColor(spec.colors[1][0]);
                    }
                }
            }
            if (spec.params != null) {
                this.titleFont = SkinLoader.decodeFont(spec.params[0]);
                root.setFont(SkinLoader.decodeFont(spec.params[1]));
            }
            // Without explicit bounds the dialog takes the size of its source region if it has
            // one, otherwise the size of its whole image; with neither it keeps the size set
            // earlier by showDialog.
            if (spec.bounds[0] != null) {
                this.copyBounds(spec.bounds[0]);
            } else {
                if (this.getImage() != null) {
                    if (this.getSourceRegion() != null) {
                        this.setSize(this
                                .getSourceRegion().getWidth(),
                                this.getSourceRegion().getHeight());
                    } else {
                        this
                                .setSize(this.getImage().getWidth(), this
                                        .getImage()
                                        .getHeight());
                    }
                }
            }
        }
        System.out.println(this.getHeight());
    }

    public void release() {
        this.setImage(null);
    }

    public void setSpec(ItemSpec spec) {
        this.spec = spec;
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Key code -5 (shown as "Ok" by KeyItem.keyName) acts as the Ok command and sets result 1
        // whatever the mode.
        if (keyCode == -5) {
            this.handle(new Callback(this.commands[0]));
        }
    }

    /**
     * A dialog with no parent is not on screen, so its repaint requests are dropped.
     */
    public void requestUpdate() {
        if (this.getParent() == null) {
            return;
        }
        super.requestUpdate();
    }
}
