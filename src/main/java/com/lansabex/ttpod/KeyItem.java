/*
 * A form item that records a key pressed by the user and shows its name centred on a grey box.
 * keyPressed stores the raw code. keyRepeated stores the low 16 bits with 1 in the high word,
 * unless repeats are turned off. keyName reverses that packing to build either a detailed label or
 * a short bracketed one. The default command and its listener are installed once in initialize.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class KeyItem extends CustomItem {
    /**
     * The low 16 bits hold the key and a high word of 1 marks a repeated key; 0 means no key has
     * been recorded.
     */
    private int keyCode = 0;
    /**
     * The two-argument constructor sets this to true, and keyRepeated then leaves the stored code
     * untouched.
     */
    private boolean noRepeat = false;
    private boolean enabled = true;
    private Font font;
    /**
     * Reached from outside through the static getEmptyCommand, so code in the same package can
     * recognise this placeholder.
     */
    private Command emptyCommand = new Command("Empty", Command.OK, 0);

    public KeyItem(String label) {
        super(label);
        this.initialize();
    }

    /**
     * creates an item that ignores auto repeated keys
     * 
     * @param label
     * @param repeatable
     */
    public KeyItem(String label, boolean repeatable) {
        super(label);
        this.noRepeat = true;
        this.initialize();
    }

    /**
     * Both constructors call this after super(label), so layout, font and commands are in place
     * before the item is painted.
     */
    private void initialize() {
        // own line, expanded, vertically centered
        this.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_BEFORE
                | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        // use system default font
        if (this.font == null) {
            this.font = Font.getDefaultFont();
        }
        // set a placeholder defaultCommand
        this.setDefaultCommand(emptyCommand);
        this.setItemCommandListener(new KeyCommandListener(this));
    }

    /**
     * utility function to get key name
     * 
     * @param code
     * @return
     */
    public static String keyName(int code, boolean alwaysDetailed) {
        // Example: 0x1FFFB has high word 1, so a suffix is added, and its low word read as a short
        // is -5, giving "Ok"; detailed output is "Ok[" + labels[148] + "]" and short output is
        // "[Ok.]". Code 0x31 gives "1". Code 0 gives labels[149] or an empty string.
        String key = null;
        String suffix = "";

        if (code != 0) {
            // HACK: repeated key implementation
            if (((code >> 16) & 0xFFFF) == 1) {
                if (alwaysDetailed) {
                    suffix = new StringBuffer().append('[').append(
                            LanguageLoader.labels[148]).append(']').toString();
                } else {
                    suffix = ".";
                }
            }
            // Masking drops the repeat marker, and the short cast restores the sign: 0xFFFB
            // becomes -5.
            code &= 0xFFFF;
            // negative key codes are kept in the low word
            switch ((short) code) {
            case -11:
                key = "End key";
                break;

            case -10:
                key = "Dial key";
                break;

            case -7:
                key = "Right Softkey";
                break;

            case -6:
                key = "Left Softkey";
                break;

            case -5:
                key = "Ok";
                break;

            case -4:
                key = "Right";
                break;

            case -3:
                key = "Left";
                break;

            case -2:
                key = "Next";
                break;

            case -1:
                key = "Previous";
                break;

            default:
                // Digits 0-9 plus '#' and '*' print as their own character; any other code prints
                // in hex.
                if ((code >= '0' && code <= '9') || code == '#' || code == '*') {
                    key = String.valueOf((char) code);
                    break;
                }
                // An unlisted negative code such as -8 arrives here as 0xFFF8 and is printed
                // "0xfff8".
                key = "0x" + Integer.toHexString(code);
                break;
            }
        }
        if (key != null) {
            if (alwaysDetailed) {
                return new StringBuffer().append(key).append(suffix)
                        .toString();
            } else {
                return new StringBuffer().append('[').append(key).append(
                        suffix).append(']').toString();
            }
        } else {
            return alwaysDetailed ? LanguageLoader.labels[149]
                    : "";
        }
    }

    /**
     * The content is always one line of the default font plus 2 pixels high and 100 pixels wide,
     * whatever the available space.
     */
    protected int getMinContentHeight() {
        return this.font.getHeight() + 2;
    }

    protected int getMinContentWidth() {
        return 100;
    }

    protected int getPrefContentHeight(int height) {
        return this.font.getHeight() + 2;
    }

    protected int getPrefContentWidth(int height) {
        return 100;
    }

    protected void paint(Graphics g, int w, int h) {
        g.setColor(0xD0D0D0);
        g.fillRect(0, 0, w, h);
        // When disabled the text is drawn in a grey close to the 0xD0D0D0 background.
        if (enabled) {
            g.setColor(0x000000);
        } else {
            g.setColor(0xD4D0C8);
        }
        g.setFont(this.font);
        g.drawString(KeyItem.keyName(this.keyCode, true), w >> 1, 0, Graphics.TOP| Graphics.HCENTER);
    }

    public int getKeyCode() {
        return this.keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    protected void keyPressed(int keyCode) {
        if (this.enabled) {
            // The four codes -1 to -4 are never stored, so only other keys can be recorded.
            if ((keyCode != -1) && (keyCode != -2) && (keyCode != -3)
                    && (keyCode != -4)) {
                this.keyCode = keyCode;
                this.repaint();
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if (this.enabled) {
            if (!this.noRepeat) {
                if ((keyCode != -1) && (keyCode != -2) && (keyCode != -3)
                        && (keyCode != -4)) {
                    // high word 1 marks a repeated key
                    this.keyCode = ((1 << 16) | (keyCode & 0xFFFF));
                    this.repaint();
                }
            }
        }
    }

    static Command getEmptyCommand(KeyItem instance) {
        return instance.emptyCommand;
    }
}
