package com.lansabex.ttpod;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The InputHintCanvas class shows a full-screen hint text and the key to press.
 */
public final class InputHintCanvas extends Canvas {

	/**
	 * Flag indicates that a key is currently pressed.
	 */
	private boolean pressed = false;

	/**
	 * Text that indicates current status.
	 */
	private String primaryText;

	/**
	 * Text that indicates current status.
	 */
	private String secondaryText;

	/**
	 * Flag indicates that the key is pressed down and held.
	 */
	private boolean repeated = false;

	/**
	 * Remaining ticks before the texts are reset.
	 */
	private int countdown = 0;

	/**
	 * associated key.
	 */
	private int actionKey = KEY_POUND;

	private boolean keyArmed = false;

	public InputHintCanvas() {
		setFullScreenMode(true);
		if ((ConfigStore.keyCodes[8]) != 0) {
			// Only the low byte of the stored code is used; a stored 0 keeps the default '#' key.
			actionKey = ConfigStore.keyCodes[8] & 255;
		}
	}

	public final void keyRepeated(int keyCode) {
		// A repeat counts only after a press has been seen on this canvas; the flag is never
		// cleared here.
		if (keyArmed && keyCode == actionKey) {
			repeated = true;
		}
	}

	public final void keyPressed(int keyCode) {
		pressed = true;
		keyArmed = true;
		// A press shows the default hint for 10 ticks; after that tick() clears the press and the
		// primary text.
		countdown = 10;
		repaint();
	}

	public final void tick() {
		if (countdown > 0) {
			countdown--;
		} else {
			pressed = false;
			primaryText = null;
		}
	}

	public final void keyReleased(int keyCode) {
		pressed = false;
	}

	public final String getPrimaryText() {
		return primaryText;
	}

	public final void setPrimaryText(String text) {
		this.primaryText = text;
	}

	public final void setSecondaryText(String text) {
		this.secondaryText = text;
	}

	public final boolean isRepeated() {
		return repeated;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		int width = getWidth(), height = getHeight();
		graphics.fillRect(0, 0, width, height);

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		graphics.setFont(font);
		graphics.setColor(0xFFFFFF);

		// While a key is down, or no text is set, the default labels are shown and any custom text
		// is hidden.
		String text = pressed || primaryText == null ? LanguageLoader.labels[150]
				: primaryText;
		int anchor = Graphics.TOP | Graphics.HCENTER;
		int offset = font.getHeight() << 1;
		int y = (height - offset) >> 1;
		graphics.drawString(text, width >> 1, y, anchor);

		y += offset;
		text = pressed || secondaryText == null ? LanguageLoader.labels[148]
				+ ' ' + (char) actionKey + ' ' + LanguageLoader.labels[151]
				: secondaryText;
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.drawString(text, width >> 1, y, anchor);
	}
}
