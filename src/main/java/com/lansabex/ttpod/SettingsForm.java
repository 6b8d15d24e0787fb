/*
 * Builds a paged settings screen over the static fields of ConfigStore and writes them back when
 * OK is chosen. The constructor copies each setting into page-local int arrays and path strings,
 * turning stored values into popup indices. The category popup is always the form's first item and
 * picks which of five pages is shown. Each page switch first reads the visible widgets back into
 * those arrays by position, then clears the form and builds the new page from them. OK reads the
 * visible page once more, converts the arrays back into ConfigStore fields, saves a ConfigStore
 * record, relabels shortcut menu entries with the new key names and returns to the main display;
 * Cancel returns without writing anything.
 */
package com.lansabex.ttpod;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import unnamed.AppDisplay;

/**
 * Acts as its own command and item listener, so page switches from both the category popup and the
 * page commands pass through itemStateChanged.
 */
public final class SettingsForm extends Form implements CommandListener,
		ItemStateListener {
	/**
	 * Page selector; it is appended first on every page, so page widgets start at form index 1,
	 * which all the reading code in itemStateChanged relies on.
	 */
	private ChoiceGroup category = new ChoiceGroup(null, Choice.POPUP);
	/**
	 * Index 0 is OK and 1 is Cancel; the other five carry priorities 2 to 6, and commandAction
	 * turns a priority into a page index by subtracting 2, so their order must match the category
	 * entries.
	 */
	private Command[] commands = new Command[] {
			new Command(LanguageLoader.labels[1], Command.OK, 0),
			new Command(LanguageLoader.labels[3], Command.CANCEL, 1),
			new Command(LanguageLoader.labels[51], Command.SCREEN, 2),
			new Command(LanguageLoader.labels[19], Command.SCREEN, 3),
			new Command(LanguageLoader.labels[52], Command.SCREEN, 4),
			new Command(LanguageLoader.labels[53], Command.SCREEN, 5),
			new Command(LanguageLoader.labels[54], Command.SCREEN, 6), };
	/**
	 * Page whose widgets are on the form; it is -1 until the first build, so the constructor's
	 * first itemStateChanged call reads nothing back.
	 */
	private int currentPage = -1;
	/**
	 * Values of each page, kept while its widgets are not shown; choice entries are popup indices
	 * and the gauge entry is its 0..100 value.
	 */
	private int[] generalValues = new int[6];
	private int[] lyricValues = new int[4];
	private int[] fontValues = new int[3];
	private int[] alarmValues = new int[4];
	/**
	 * Edited copy of the key codes, one per KeyItem on page 4, in the same order.
	 */
	private int[] keyValues = null;
	private String folderPath = null;
	private String lyricPath = null;
	/**
	 * Font-type popup on page 2; it is null on other pages so a stale reference is never matched
	 * in itemStateChanged.
	 */
	private ChoiceGroup subGroup;
	/**
	 * Font slot whose pair the two lower popups currently show; packSelection stores into this
	 * slot before the index moves.
	 */
	private int pendingIndex = -1;

	public SettingsForm(int page) {
		super(LanguageLoader.labels[11]);
		for (int index = 0; index < this.commands.length; index++) {
			this.addCommand(this.commands[index]);
		}
		this.setCommandListener(this);
		this.category.append(LanguageLoader.labels[51], null);
		this.category.append(LanguageLoader.labels[19], null);
		this.category.append(LanguageLoader.labels[52], null);
		this.category.append(LanguageLoader.labels[53], null);
		this.category.append(LanguageLoader.labels[54], null);
		this.setItemStateListener(this);
		this.setCommandListener(this);
		// seekStep maps to a popup index: 5 gives 0, 10 gives 1, 20 gives 3; values outside
		// 5..20 clamp to 0 or 3.
		this.generalValues[0] = ConfigStore.seekStep / 5 - 1;
		// Clamping keeps setSelectedIndex within the four popup entries for any stored value: 50
		// gives 9 and becomes 3, 0 gives -1 and becomes 0.
		if (this.generalValues[0] < 0) {
			this.generalValues[0] = 0;
		} else if (this.generalValues[0] > 3) {
			this.generalValues[0] = 3;
		}
		this.generalValues[1] = ConfigStore.sleepAction;
		this.generalValues[2] = ConfigStore.autoPlay ? 1 : 0;
		this.generalValues[3] = ConfigStore.confirmExit ? 1 : 0;
		this.generalValues[4] = ConfigStore.transitionEffects ? 1 : 0;
		this.generalValues[5] = ConfigStore.lightLevel;
		if (ConfigStore.rootPath == null || ConfigStore.rootPath.length() <= 7) {
			this.folderPath = ConfigStore.rootPath;
		} else {
			this.folderPath = ConfigStore.rootPath.substring(8);
		}

		this.lyricValues[0] = ConfigStore.connectionMode;
		this.lyricValues[1] = ConfigStore.onlineSearch ? 1 : 0;
		this.lyricValues[2] = ConfigStore.autoSaveLyrics ? 1 : 0;
		this.lyricValues[3] = ConfigStore.autoPickLyric ? 1 : 0;
		// Same prefix handling as the music folder above.
		if (ConfigStore.lyricFolder == null
				|| ConfigStore.lyricFolder.length() <= 7) {
			this.lyricPath = ConfigStore.lyricFolder;
		} else {
			this.lyricPath = ConfigStore.lyricFolder.substring(8);
		}

		this.fontValues[0] = ConfigStore.lyricFont;
		this.fontValues[1] = ConfigStore.playlistFont;
		this.fontValues[2] = ConfigStore.menuFont;
		this.alarmValues[0] = ConfigStore.alarmOn ? 1 : 0;
		// Holds the DateField's millisecond value as read back on page 3, where it is narrowed to
		// int.
		this.alarmValues[1] = ConfigStore.alarmTime;
		// snoozeMinutes uses the same mapping as seekStep: (index + 1) * 5 on save.
		this.alarmValues[2] = ConfigStore.snoozeMinutes / 5 - 1;
		if (this.alarmValues[2] < 0) {
			this.alarmValues[2] = 0;
		} else if (this.alarmValues[2] > 3) {
			this.alarmValues[2] = 3;
		}
		this.alarmValues[3] = ConfigStore.alarmVolume;
		// A copy of ConfigStore.keyCodes is edited on page 4 and stored only on OK.
		this.keyValues = new int[ConfigStore.keyCodes.length];
		System.arraycopy(ConfigStore.keyCodes, 0, this.keyValues, 0, this.keyValues.length);

		// MIDP does not call itemStateChanged for selections made by the application, so the first
		// page is built by calling it directly; page must be 0..4.
		this.category.setSelectedIndex(page, true);
		this.itemStateChanged(this.category);
	}

	// Turns a plain path into a "file:///" URL ending in '/', or null when empty.
	private static String toFileUrl(String path) {
		// Blank input yields null, which commandAction treats as keeping the stored folder.
		if (path == null || path.trim().length() <= 0) {
			return null;
		}

		String fullPath = new StringBuffer("file:///").append(path)
				.toString();
		try {
			if (!fullPath.endsWith("/")) {
				fullPath = new StringBuffer(String.valueOf(fullPath))
						.append("/").toString();
			}
			fullPath = fullPath.replace('\\', '/');
		} catch (Exception error) {
			fullPath = null;
		}

		return fullPath;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Reads the visible page back first, otherwise edits on the page shown when OK is pressed
		// would be lost; the call also rebuilds that same page.
		if (command == this.commands[0]) {
			this.itemStateChanged(this.category);
			// Example: popup index 2 saves seekStep as 15.
			ConfigStore.seekStep = (this.generalValues[0] + 1) * 5;
			ConfigStore.sleepAction = this.generalValues[1];
			ConfigStore.autoPlay = this.generalValues[2] == 1;
			ConfigStore.confirmExit = this.generalValues[3] == 1;
			ConfigStore.transitionEffects = this.generalValues[4] == 1;
			ConfigStore.lightLevel = this.generalValues[5];
			// A null result leaves ConfigStore.rootPath as it was, so clearing the field does not
			// clear the setting.
			this.folderPath = toFileUrl(this.folderPath);
			if (this.folderPath != null) {
				ConfigStore.rootPath = this.folderPath;
			}

			ConfigStore.connectionMode = this.lyricValues[0];
			ConfigStore.onlineSearch = this.lyricValues[1] == 1;
			ConfigStore.autoSaveLyrics = this.lyricValues[2] == 1;
			ConfigStore.autoPickLyric = this.lyricValues[3] == 1;
			// Same rule for the lyric folder: a blank field keeps the stored one.
			this.lyricPath = toFileUrl(this.lyricPath);
			if (this.lyricPath != null) {
				ConfigStore.lyricFolder = this.lyricPath;
			}

			ConfigStore.lyricFont = this.fontValues[0];
			ConfigStore.playlistFont = this.fontValues[1];
			ConfigStore.menuFont = this.fontValues[2];
			ConfigStore.alarmOn = this.alarmValues[0] == 1;
			ConfigStore.alarmTime = this.alarmValues[1];
			ConfigStore.snoozeMinutes = (this.alarmValues[2] + 1) * 5;
			ConfigStore.alarmVolume = this.alarmValues[3];
			// Shares this form's array with ConfigStore instead of copying it back.
			ConfigStore.keyCodes = this.keyValues;
			// A failed save is only logged; the static fields set above stay in effect and the
			// menus and views below are still refreshed.
			ConfigStore record = new ConfigStore();
			try {
				record.save();
			} catch (Exception error) {
				System.out.println("save record failed!");
			}

			// Items 15, 33 and 39 keep their current text up to the last space and get the new key
			// name appended; with no space the whole title is kept. Example: "Play 5" becomes
			// "Play", a space, then the new name.
			int spaceIndex = MenuRegistry.menuItems[15].getTitle()
					.lastIndexOf(' ');
			MenuRegistry.menuItems[15].setTitle(new StringBuffer(String
					.valueOf(MenuRegistry.menuItems[15].getTitle().substring(0,
							spaceIndex < 0 ? MenuRegistry.menuItems[15]
									.getTitle().length() : spaceIndex)))
					.append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[0], false))
					.toString());
			// The other titles are rebuilt from a label plus the key name, using the label of the
			// KeyItem with the same index on page 4: keyCodes[1] is edited by the item labelled
			// labels[23], the label used here.
			MenuRegistry.menuItems[16].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[23])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[1], false))
					.toString());
			MenuRegistry.menuItems[11].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[17])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[9], false))
					.toString());
			MenuRegistry.menuItems[12].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[18])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[10], false))
					.toString());
			MenuRegistry.menuItems[13].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[19])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[11], false))
					.toString());
			MenuRegistry.menuItems[14].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[20])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[12], false))
					.toString());
			// keyCodes[3] and keyCodes[2] belong to the two KeyItems with paired labels; the first
			// label of each pair goes with the plain code here, the second with the long-press
			// form further down.
			MenuRegistry.menuItems[19].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[25])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[3], false))
					.toString());
			MenuRegistry.menuItems[20].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[24])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[2], false))
					.toString());
			// Bit 16 asks for the alternate (long press) form of the key name
			MenuRegistry.menuItems[17].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[27]))
					.append(' ')
					.append(
							KeyItem.keyName(ConfigStore.keyCodes[3] | 65536,
									false)).toString());
			// Long-press name of keyCodes[2], shown with the second label of its KeyItem.
			MenuRegistry.menuItems[18].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[26]))
					.append(' ')
					.append(
							KeyItem.keyName(ConfigStore.keyCodes[2] | 65536,
									false)).toString());
			spaceIndex = MenuRegistry.menuItems[33].getTitle().lastIndexOf(
					' ');
			MenuRegistry.menuItems[33].setTitle(new StringBuffer(String
					.valueOf(MenuRegistry.menuItems[33].getTitle().substring(0,
							spaceIndex < 0 ? MenuRegistry.menuItems[33]
									.getTitle().length() : spaceIndex)))
					.append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[5], false))
					.toString());
			MenuRegistry.menuItems[34].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[42])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[6], false))
					.toString());
			MenuRegistry.menuItems[36].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[45])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[8], false))
					.toString());
			MenuRegistry.menuItems[21].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[28])).append(' ')
					.append(
							KeyItem.keyName(
									ConfigStore.keyCodes[13], false))
					.toString());
			MenuRegistry.menuItems[22].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[29])).append(' ')
					.append(
							KeyItem.keyName(
									ConfigStore.keyCodes[14], false))
					.toString());
			MenuRegistry.menuItems[35].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[44])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[15], false))
					.toString());
			MenuRegistry.menuItems[37].setTitle(new StringBuffer(String
					.valueOf(LanguageLoader.labels[46])).append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[16], false))
					.toString());
			spaceIndex = MenuRegistry.menuItems[39].getTitle().lastIndexOf(
					' ');
			MenuRegistry.menuItems[39].setTitle(new StringBuffer(String
					.valueOf(MenuRegistry.menuItems[39].getTitle().substring(0,
							spaceIndex < 0 ? MenuRegistry.menuItems[39]
									.getTitle().length() : spaceIndex)))
					.append(' ')
					.append(
							KeyItem
									.keyName(ConfigStore.keyCodes[17], false))
					.toString());
			// Views and labels are refreshed only after every ConfigStore field and menu title has
			// been updated, then the main display is shown again.
			PlayerController.getInstance().refreshViews();
			PlayerController.getInstance().updateLabels();
			AppDisplay.getInstance().makeCurrent();
		} else if (command == this.commands[1]) {
			// Cancel drops all edits held in this form; ConfigStore is left untouched.
			AppDisplay.getInstance().makeCurrent();
		} else {
			// Page commands have priorities 2 to 6, so priority 4 opens page 2, the font page; the
			// direct listener call is needed because a programmatic selection does not notify it.
			this.category.setSelectedIndex(command.getPriority() - 2, true);
			this.itemStateChanged(this.category);
		}
	}

	public final void itemStateChanged(Item item) {
		// The widgets of currentPage are read by form index before deleteAll discards them;
		// swapping these steps would lose the edits on that page.
		if (item == this.category) {
			Item[] pageItems;
			Item[] widgets;
			switch (this.currentPage) {
			case 0:
				// Form indices 1 to 5 are the five popups, 6 the gauge and 7 the folder field,
				// matching the order of the page 0 widget array.
				for (int index = 0; index < 5; index++) {
					this.generalValues[index] = ((ChoiceGroup) this
							.get(index + 1)).getSelectedIndex();
				}
				this.generalValues[5] = ((Gauge) this.get(6)).getValue();
				this.folderPath = ((TextField) this.get(7)).getString();
				break;
			case 1:
				// Four popups at indices 1 to 4, then the lyric folder field at 5.
				for (int index = 0; index < this.lyricValues.length; index++) {
					this.lyricValues[index] = ((ChoiceGroup) this
							.get(index + 1)).getSelectedIndex();
				}
				this.lyricPath = ((TextField) this
						.get(this.lyricValues.length + 1)).getString();
				break;
			case 2:
				// Stores the two lower popups under the font currently chosen in subGroup.
				this.pendingIndex = this.subGroup.getSelectedIndex();
				this.packSelection();
				break;
			case 3:
				this.alarmValues[0] = ((ChoiceGroup) this.get(1))
						.getSelectedIndex();
				// Millisecond value of the chosen time, narrowed to int.
				this.alarmValues[1] = (int) ((DateField) this.get(2)).getDate()
						.getTime();
				this.alarmValues[2] = ((ChoiceGroup) this.get(3))
						.getSelectedIndex();
				this.alarmValues[3] = ((Gauge) this.get(4)).getValue();
				break;
			case 4:
				// KeyItems sit at indices 1 onward in keyValues order; the loop expects one
				// KeyItem per entry.
				for (int index = 0; index < this.keyValues.length; index++) {
					this.keyValues[index] = ((KeyItem) this.get(index + 1))
							.getKeyCode();
				}
				break;
			default:
				break;
			}
			// Cleared before the rebuild; buildFontItems sets it again only when page 2 is built.
			this.subGroup = null;
			this.deleteAll();
			this.append(this.category);
			pageItems = null;
			this.currentPage = this.category.getSelectedIndex();
			switch (this.currentPage) {
			case 0:
				// widgets[i] ends up at form index i + 1, the position case 0 above reads it from.
				widgets = new Item[] {
						new ChoiceGroup(LanguageLoader.labels[128],
								Choice.POPUP, new String[] {
										new StringBuffer("5 ").append(
												LanguageLoader.labels[121])
												.toString(),
										new StringBuffer("10 ").append(
												LanguageLoader.labels[121])
												.toString(),
										new StringBuffer("15 ").append(
												LanguageLoader.labels[121])
												.toString(),
										new StringBuffer("20 ").append(
												LanguageLoader.labels[121])
												.toString() }, null),
						new ChoiceGroup(LanguageLoader.labels[129],
								Choice.POPUP, new String[] {
										LanguageLoader.labels[130],
										LanguageLoader.labels[131] }, null),
						new ChoiceGroup(LanguageLoader.labels[145],
								Choice.POPUP, new String[] {
										LanguageLoader.labels[127],
										LanguageLoader.labels[126] }, null),
						new ChoiceGroup(LanguageLoader.labels[135],
								Choice.POPUP, new String[] {
										LanguageLoader.labels[127],
										LanguageLoader.labels[126] }, null),
						new ChoiceGroup("Dynamic Effects of Interface",
								Choice.POPUP, new String[] {
										LanguageLoader.labels[127],
										LanguageLoader.labels[126] }, null),
						new Gauge("Backlight Brightness", true,
								100, 50),
						new TextField(new StringBuffer(String
								.valueOf(LanguageLoader.labels[132]))
								.append('[').append(LanguageLoader.labels[134])
								.append(']').toString(), null, 128,
								TextField.ANY) };
				// Stored values replace the defaults given to the constructors, such as the
				// gauge's 50.
				for (int index = 0; index < 5; index++) {
					((ChoiceGroup) widgets[index]).setSelectedIndex(
							this.generalValues[index], true);
				}
				((Gauge) widgets[5]).setValue(this.generalValues[5]);
				((TextField) widgets[6]).setString(this.folderPath);
				pageItems = widgets;
				break;
			case 1:
				// The builders below also restore the stored values before returning.
				pageItems = this.buildLyricItems();
				break;
			case 2:
				pageItems = this.buildFontItems();
				break;
			case 3:
				// On/off popup, time field, snooze popup and volume gauge land at form indices 1
				// to 4, read back by case 3.
				widgets = new Item[] {
						new ChoiceGroup(LanguageLoader.labels[53],
								Choice.POPUP, new String[] {
										LanguageLoader.labels[127],
										LanguageLoader.labels[126] }, null),
						new DateField(LanguageLoader.labels[118],
								DateField.TIME),
						new ChoiceGroup(LanguageLoader.labels[140],
								Choice.POPUP, new String[] {
										new StringBuffer("5 ").append(
												LanguageLoader.labels[120])
												.toString(),
										new StringBuffer("10 ").append(
												LanguageLoader.labels[120])
												.toString(),
										new StringBuffer("15 ").append(
												LanguageLoader.labels[120])
												.toString(),
										new StringBuffer("20 ").append(
												LanguageLoader.labels[120])
												.toString() }, null),
						new Gauge(LanguageLoader.labels[147], true,
								100, 80) };
				((ChoiceGroup) widgets[0])
						.setSelectedIndex(this.alarmValues[0], true);
				((DateField) widgets[1]).setDate(new Date(
						this.alarmValues[1]));
				((ChoiceGroup) widgets[2])
						.setSelectedIndex(this.alarmValues[2], true);
				((Gauge) widgets[3]).setValue(this.alarmValues[3]);
				pageItems = widgets;
				break;
			case 4:
				pageItems = this.buildKeyItems();
				break;
			// Index 5 and any other value leave only the category popup on the form.
			case 5:
				break;
			default:
				pageItems = null;
				break;
			}
			// Page items follow the category popup, which was appended right after deleteAll.
			if (pageItems != null) {
				for (int index = 0; index < pageItems.length; index++) {
					this.append(pageItems[index]);
				}
			}
		} else if (item == this.subGroup) {
			// The lower popups still show the previous font, so they are packed into pendingIndex
			// before it moves and only then is the new font's pair shown. Example: switching from
			// entry 0 to entry 1 stores into fontValues[0] and shows fontValues[1].
			this.packSelection();
			this.pendingIndex = this.subGroup.getSelectedIndex();
			this.updateSubItems();
		}
	}

	/**
	 * Four popups whose selections come from lyricValues, then the folder field last, the order
	 * case 1 of itemStateChanged reads back.
	 */
	private Item[] buildLyricItems() {
		Item[] widgets = new Item[] {
				new ChoiceGroup(LanguageLoader.labels[157], Choice.POPUP,
						new String[] { LanguageLoader.labels[158],
								LanguageLoader.labels[159] }, null),
				new ChoiceGroup(LanguageLoader.labels[89], Choice.POPUP,
						new String[] { LanguageLoader.labels[127],
								LanguageLoader.labels[126] }, null),
				new ChoiceGroup("Save to Download Lyrics", Choice.POPUP,
						new String[] { LanguageLoader.labels[127],
								LanguageLoader.labels[126] }, null),
				new ChoiceGroup(LanguageLoader.labels[136], Choice.POPUP,
						new String[] { LanguageLoader.labels[127],
								LanguageLoader.labels[126] }, null),
				new TextField(LanguageLoader.labels[133], null, 128,
						TextField.ANY) };
		for (int index = 0; index < this.lyricValues.length; index++) {
			((ChoiceGroup) widgets[index]).setSelectedIndex(
					this.lyricValues[index], true);
		}
		((TextField) widgets[this.lyricValues.length])
				.setString(this.lyricPath);

		return widgets;
	}

	/**
	 * A popup choosing which of the three font values is edited, then two popups showing that
	 * value's packed pair. The first popup starts on entry 0, so pendingIndex and the pair shown
	 * both come from fontValues[0].
	 */
	private Item[] buildFontItems() {
		Item[] widgets = new Item[] {
				new ChoiceGroup(LanguageLoader.labels[138], Choice.POPUP,
						new String[] { LanguageLoader.labels[19],
								LanguageLoader.labels[18],
								LanguageLoader.labels[139] }, null),
				new ChoiceGroup(LanguageLoader.labels[125], Choice.POPUP,
						new String[] { LanguageLoader.labels[127],
								LanguageLoader.labels[126] }, null),
				new ChoiceGroup(LanguageLoader.labels[146], Choice.POPUP,
						new String[] { LanguageLoader.labels[122],
								LanguageLoader.labels[123],
								LanguageLoader.labels[124] }, null), };
		this.subGroup = (ChoiceGroup) widgets[0];
		this.pendingIndex = 0;
		int[] pair = unpackPair(this.fontValues[0]);
		for (int index = 1; index < 3; index++) {
			((ChoiceGroup) widgets[index]).setSelectedIndex(
					pair[index - 1], true);
		}

		return widgets;
	}

	/**
	 * Shows the chosen font's pair in the popups at form indices 2 and 3; index 1 is subGroup
	 * itself.
	 */
	private void updateSubItems() {
		int selected = this.subGroup.getSelectedIndex();
		int[] pair = unpackPair(this.fontValues[selected]);
		for (int index = 2; index < 4; index++) {
			((ChoiceGroup) this.get(index)).setSelectedIndex(
					pair[index - 2], true);
		}
	}

	// Stores both shown selections in one value: high byte and low byte.
	private void packSelection() {
		// A negative pendingIndex falls back to slot 0. Example: first popup on entry 1, second on
		// entry 2 gives (1 << 8) | 2 = 258.
		int index = this.pendingIndex < 0 ? 0 : this.pendingIndex;
		this.fontValues[index] = (((ChoiceGroup) this.get(2))
				.getSelectedIndex() << 8)
				| ((ChoiceGroup) this.get(3)).getSelectedIndex();
	}

	// Splits a packed value into a 0/1 flag and an index clamped to 0..2.
	private static int[] unpackPair(int value) {
		int[] pair;
		(pair = new int[2])[0] = value >> 8;
		if (pair[0] != 0) {
			pair[0] = 1;
		}
		pair[1] = value & 255;
		// Values above 2 clamp to 2, the last of the three entries.
		if (pair[1] < 0) {
			pair[1] = 0;
		} else if (pair[1] > 2) {
			pair[1] = 2;
		}

		return pair;
	}

	/**
	 * Builds 18 KeyItems, one per key code, in the index order used by keyValues and by the menu
	 * relabelling in commandAction; the two built with true are the ones whose codes also get
	 * long-press titles there.
	 */
	private Item[] buildKeyItems() {
		Item[] widgets = new Item[] {
				new KeyItem(new StringBuffer(String
						.valueOf(LanguageLoader.labels[21])).append('/')
						.append(LanguageLoader.labels[22]).toString()),
				new KeyItem(LanguageLoader.labels[23]),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[24])).append('/').append(
						LanguageLoader.labels[26]).append('[').append(
						LanguageLoader.labels[148]).append(']').toString(),
						true),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[25])).append('/').append(
						LanguageLoader.labels[27]).append('[').append(
						LanguageLoader.labels[148]).append(']').toString(),
						true),
				new KeyItem(LanguageLoader.labels[8]),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[40])).append('/').append(
						LanguageLoader.labels[41]).toString()),
				new KeyItem(LanguageLoader.labels[42]),
				new KeyItem(LanguageLoader.labels[129]),
				new KeyItem(LanguageLoader.labels[45]),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[17])).append('[')
						.append(LanguageLoader.labels[141]).append(']')
						.toString()),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[18])).append('[')
						.append(LanguageLoader.labels[141]).append(']')
						.toString()),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[19])).append('[')
						.append(LanguageLoader.labels[141]).append(']')
						.toString()),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[20])).append('[')
						.append(LanguageLoader.labels[141]).append(']')
						.toString()),
				new KeyItem(LanguageLoader.labels[28]),
				new KeyItem(LanguageLoader.labels[29]),
				new KeyItem(new StringBuffer(String.valueOf(
						LanguageLoader.labels[43])).append('/').append(
						LanguageLoader.labels[44]).toString()),
				new KeyItem(LanguageLoader.labels[46]),
				new KeyItem(LanguageLoader.labels[49]), };
		// widgets.length bounds the loop, so keyValues must hold at least 18 entries.
		for (int i = 0; i < widgets.length; i++) {
			((KeyItem) widgets[i]).setKeyCode(this.keyValues[i]);
		}

		return widgets;
	}
}
