/*
 * Shows a browsable list over six sources: library tracks, favourite m3u lists, the library
 * grouped by folder, album, artist or genre, recently played tracks, the file system, and an empty
 * recommend level. The position is kept as a pseudo-URI in currentPath. Activating a row makes
 * handle() add the row's title or description to that path, or cut it back to the parent.
 * refreshList() then picks a loader from the scheme prefix and the path ending: "//" is a root
 * level, "/" a container, "|" a track list, and anything else a chosen track, which is handed to
 * PlayerController before the path is cut back. Menu items, LCDUI text boxes, lists and forms come
 * back through handle() and the two commandAction methods, which share currentPath, playlist, the
 * row-to-entry mapping and the selection mode.
 */
package com.lansabex.ttpod;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import unnamed.AppDisplay;
import unnamed.Callback;
import unnamed.DirtyScreen;
import unnamed.ImageItem;
import unnamed.ItemGroup;
import unnamed.ItemList;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.Rect;
import unnamed.StringUtil;
import unnamed.Transition;

/**
 * In every listing below the root, row 0 is the ".." parent item, so the playlist entry at index i
 * is shown at row i + 1. Every method that turns a row into an entry subtracts one for this
 * reason.
 */
public final class PlaylistBrowser 
	extends ItemList 
	implements Listener, SpecHolder, CommandListener, ItemCommandListener {

	/**
	 * Skin description read by apply(); setFontCode() also writes the chosen font code back into
	 * it.
	 */
	private ItemSpec spec;
	/**
	 * Track open in the tag editor form; the Form branch of commandAction only acts while it is
	 * non-null.
	 */
	private TrackInfo currentTrack = null;
	/**
	 * Fourteen equal slices of the skin's icon strip, filled by apply(): 0 unchecked, 1 checked, 2
	 * root rows, 3 idle track, 4 artist, 5 album, 6 genre, 7 favourite list, 8 playing, 9
	 * prefetched, 10 parent row, 11 file root, 12 folder, 13 file or recent track.
	 */
	private Image[] icons = new Image[14];
	/**
	 * Scheme prefixes that begin currentPath; refreshList and deleteSelected choose their branch
	 * with startsWith on these.
	 */
	private static String playlistScheme = "playlist:///";
	private static String favouriteScheme = "favourite:///";
	private static String libraryScheme = "library:///";
	private static String recentScheme = "recenet:///";
	private static String fileScheme = "file:///";
	private static String recommendScheme = "recomment:///";
	/**
	 * Ends a list segment in the path, such as a favourite m3u name or a library category, and is
	 * the description of the rows that open such a list.
	 */
	private static String separator = "|";
	/**
	 * A leading space marks the root level: refreshList treats any path starting with a space as
	 * root, and handle() trims it away once a scheme is appended.
	 */
	private String currentPath = " ";
	/**
	 * Root rows carry their scheme as description, so activating one sets the path to that scheme
	 * alone.
	 */
	private ImageItem[] rootItems = null;
	/**
	 * Always row 0 below the root; it is not checkable, so mark-all and delete loops skip it, and
	 * handle() recognises it by identity to go up.
	 */
	private ImageItem parentItem;
	/**
	 * Entries behind the track rows of the current listing, kept in step with the rows by the
	 * row-minus-one rule.
	 */
	private Playlist playlist = null;
	/**
	 * Row that last got the playing icon, so clearHighlight() can reset it.
	 */
	private ImageItem playingItem;
	/**
	 * Set by navigateTo() when the icons are not sliced yet, so the next apply() rebuilds the list
	 * with icons.
	 */
	private boolean refreshPending = false;
	/**
	 * Sign of the slide animation: -1 when going deeper, 1 when going up.
	 */
	private int direction = 0;
	/**
	 * Editable tag form, kept so the genre list can write into its genre field and then return to
	 * it.
	 */
	private Form editForm = null;
	
	/**
	 * Root and parent rows get their icons later in apply(), because the icon slices do not exist
	 * yet here.
	 */
	public PlaylistBrowser(String description) {
		super();
		super.setDescription(description);
		// apply() casts the scrollbar back to ThreePartImageView, so it must stay that type.
		super.setScrollbar(new ThreePartImageView());
	
		this.rootItems = new ImageItem[]{
				new ImageItem(playlistScheme, null, LanguageLoader.labels[57]),
				new ImageItem(favouriteScheme, null, LanguageLoader.labels[58]),
				new ImageItem(libraryScheme, null, LanguageLoader.labels[59]),
				new ImageItem(recentScheme, null, LanguageLoader.labels[60]),
				new ImageItem(fileScheme, null, LanguageLoader.labels[61]),
				new ImageItem(recommendScheme, null, LanguageLoader.labels[62])
			};
		this.parentItem = new ImageItem("..", null, LanguageLoader.labels[4]);
		this.parentItem.setCheckable(false);
	}
	
	public final Playlist getPlaylist() {
		return this.playlist;
	}
	
	public final ItemSpec getSpec() {
		return this.spec;
	}
	
	public final void setSpec(ItemSpec spec) {
		this.spec = spec;
	}
	
	/**
	 * Copies the skin into this list and into a separate spec for the scrollbar: colors[0] text,
	 * colors[1] back colour and gradient, colors[2..5] scrollbar palette, colors[6..7] scrollbar
	 * colours, sprites[0] background, sprites[1..3] scrollbar parts, sprites[4] the icon strip,
	 * params[0] padding, params[1..4] scrollbar parameters. Afterwards it sets the row icons,
	 * rebuilds the list when it is empty or flagged, and registers for animation. It throws if no
	 * screen is attached yet.
	 */
	public final void apply() {
		if (this.spec != null) {
			ItemSpec layoutSpec = new ItemSpec();
			if (this.spec.colors != null && 
					this.spec.colors[0] != null) {
				super.setTextColor(this.spec.colors[0][0]);
				if (this.spec.colors.length > 1 && 
						this.spec.colors[1] != null) {
					super.setBackColor(this.spec.colors[1][0]);
					super.setGradient(this.spec.colors[1][1]);
				}
				if (this.spec.colors.length > 2) {
					layoutSpec.palette[0] = this.spec.colors[2];
				}
				if (this.spec.colors.length > 3) {
					layoutSpec.palette[1] = this.spec.colors[3];
				}
				if (this.spec.colors.length > 4) {
					layoutSpec.palette[2] = this.spec.colors[4];
				}
				if (this.spec.colors.length > 5) {
					layoutSpec.palette[3] = this.spec.colors[5];
				}
				layoutSpec.colors = new int[2][];
				if (this.spec.colors.length > 6) {
					layoutSpec.colors[0] = this.spec.colors[6];
				}
				if (this.spec.colors.length > 7) {
					layoutSpec.colors[1] = this.spec.colors[7];
				}
			}
			if (this.spec.options != null) { 
				super.setShowScrollbar(this.spec.options[0]);
			}
			if (this.spec.sprites != null) {
				if (this.spec.sprites[0] != null) {
					super.setBackgroundImage(this.spec.sprites[0].buildImage());
				}
				layoutSpec.sprites = new ImageSpec[3];
				if (this.spec.sprites.length > 1 && 
						this.spec.sprites[1] != null) {
					layoutSpec.sprites[0] = this.spec.sprites[1];
				}
				if (this.spec.sprites.length > 2 && 
						this.spec.sprites[2] != null) {
					layoutSpec.sprites[1] = this.spec.sprites[2];
				}
				if (this.spec.sprites.length > 3 && 
						this.spec.sprites[3] != null) {
					layoutSpec.sprites[2] = this.spec.sprites[3];
				}
				Image prototype = null;
				if (this.spec.sprites.length > 4 &&  
						this.spec.sprites[4] != null) {
					// If the strip image cannot be built, the icons keep whatever they held
					// before.
					if ((prototype = this.spec.sprites[4].buildImage()) != null) {
						// all icons lie side by side in one strip, equally wide
						int pw = prototype.getWidth();
						int ph = prototype.getHeight();
						int cw = 0;
						int ch = 0;
						Rect cropRect = this.spec.sprites[4].getCropRect();
						if (cropRect != null) {
							cw = cropRect.getWidth();
							ch = cropRect.getHeight();
						} else {
							cw = pw;
							ch = ph;
						}
						// The width is split evenly over the 14 slots and any remainder is
						// dropped: a 200 px wide strip gives 14 px icons at x = 0, 14, ..., 182,
						// and the last 4 px go unused.
						int dx = cw / this.icons.length;
						for (int i = 0; i < this.icons.length; i++) {
							this.icons[i] = Image.createImage(
									prototype, dx * i, 0, dx, ch, Sprite.TRANS_NONE);
						}
						// These two icons mark unchecked and checked rows in marking mode.
						super.setUncheckedIcon(this.icons[0]);
						super.setCheckedIcon(this.icons[1]);
					}
				}
			}
			if (this.spec.params != null) {
				super.setPadding(this.spec.params[0]);
				layoutSpec.params = new int[4];
				// Reads params[1] to params[4], so a non-null params array needs at least five
				// entries.
				for (int i=0; i<4; i++) {
					layoutSpec.params[i] = this.spec.params[i+1];
				}
			}
			// The scrollbar gets the spec even when some of its parts stayed null.
			ThreePartImageView sv = (ThreePartImageView)this.getScrollbar();
			sv.setSpec(layoutSpec);
			SkinLoader.applyPanelToWidget(layoutSpec, sv);
			sv.apply();
			this.setFontCode(ConfigStore.playlistFont);
		}
		// This runs with or without a spec, so without a skin the root and parent rows get null
		// icons.
		for (int i = 0; i < this.rootItems.length; i++) {
			this.rootItems[i].setIcon(this.icons[2]);
		}
		this.parentItem.setIcon(this.icons[10]);
		// On the first apply the list is still empty; a pending navigateTo() also needs a rebuild
		// now that the icons exist.
		if (this.getItemCount() == 0 || this.refreshPending) {
			this.refreshList();
			this.refreshPending = false;
		}
	
		// Registration for animation needs the screen, so apply() must not run before this list is
		// placed on one.
		DirtyScreen sc = this.getScreen();
		if (sc == null) {
	        throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
		}
        sc.addAnimated(this);
	}
	
	/**
	 * Drops the background and every icon slice; apply() must run again before the icons are
	 * shown.
	 */
	public final void release() {
		super.setImage(null);
		for (int i = 0; i < this.icons.length; i++) {
			this.icons[i] = null;
		}
	}
	
	/**
	 * Activation and selection callbacks arrive only while the list is active.
	 */
	protected final void onActivate() {
        super.addListener(this);
        super.addSelectionListener(this);
	}
	
	protected final void onDeactivate() {
        super.removeListener(this);
        super.removeSelectionListener(this);
	}
	
	/**
	 * A row source means navigation; an ItemGroup source means a menu command, chosen by identity
	 * against MenuRegistry.menuItems.
	 */
	public final void handle(Callback event) {
		if (event.getSource() instanceof ImageItem) {
			ImageItem item = (ImageItem)event.getSource();

			if (item == null || item == this.parentItem) {
				this.currentPath = this.currentPath.substring(0, 
						this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
				super.setSelectionMode(0);
				this.currentPath = this.currentPath.trim();
				this.direction = 1;
				this.refreshList();
				return;
			} 
			// Activating a row only navigates in selection mode 0; in marking mode it does nothing
			// here.
			if (super.getSelectionMode() == 0) {
				if (item.getTitle() != null && 
						(item.getDescription() == null || item.getDescription() == this.separator)) {
					this.currentPath += item.getTitle();
				}
				if (item.getDescription() != null) {
					this.currentPath += item.getDescription();
				}
				this.currentPath = this.currentPath.trim();
				this.direction = -1; 
				this.refreshList();
			}
		} else if (event.getSource() instanceof ItemGroup) {
			ItemGroup menuItem =  (ItemGroup)event.getSource();
			if (menuItem == MenuRegistry.menuItems[48]) {
				// go up to parent
				this.handle(new Callback(this.parentItem));
			} else if (menuItem == MenuRegistry.menuItems[64]) {
				// Toggling a mark switches the list into marking mode 2, which the play, delete,
				// lyric and save actions check.
				ImageItem item = super.getSelectedItem();
				if (item != null && item.isCheckable()) {
					item.setChecked(!item.isChecked());
					super.setSelectionMode(2);
				}
			} else if (menuItem == MenuRegistry.menuItems[65]) {
				// Marks every checkable row; the parent row is not checkable, so it stays
				// unmarked.
				ImageItem item = null;
				Enumeration elements = this.elements();	
				while (elements.hasMoreElements()) {
					item = (ImageItem)elements.nextElement();
					if (item != null && item.isCheckable()) {
						item.setChecked(true);
					}
				}
				super.setSelectionMode(2);
			} else if (menuItem == MenuRegistry.menuItems[66]) {
				// Inverts the mark on every checkable row.
				ImageItem item = null;
				Enumeration elements = this.elements();	
				while (elements.hasMoreElements()) {
					item = (ImageItem)elements.nextElement();
					if (item != null && item.isCheckable()) {
						item.setChecked(!item.isChecked());
					}
				}
				super.setSelectionMode(2);
			} else if (menuItem == MenuRegistry.menuItems[53]) {
				// Queues the marked or selected rows; the second call passes true to shuffle them.
				this.addToPlaylist(false);
			} else if (menuItem == MenuRegistry.menuItems[54]) {
				this.addToPlaylist(true);
			} else if (menuItem == MenuRegistry.menuItems[49]) {
				// Rename prompt for a favourite list, pre-filled with the selected title;
				// commandAction recognises it by this same label object as its title.
				TextBox textBox = new TextBox(LanguageLoader.labels[69], null, 128, TextField.ANY);
				textBox.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
				textBox.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 3));
				textBox.setString(super.getSelectedItem().getTitle());
				textBox.setCommandListener(this);
				AppDisplay.getInstance().setDisplayable(textBox);
			} else if (menuItem == MenuRegistry.menuItems[56]) {
				// Tag editor for the selected track; tags are read from the file only if not
				// loaded yet. The four editable fields show fields[2] to fields[5], and
				// commandAction reads them back from form positions 0 to 3 in that order.
				this.currentTrack = 
					this.playlist.getEntry(super.getSelectedIndex() - 1);
				if (!this.currentTrack.detailsLoaded) {
					TrackLoader.loadTags(this.currentTrack);
				}
				Form trackEditor = new Form(LanguageLoader.labels[76]);
				String extension = this.currentTrack.fields[1].toLowerCase();
				// Only .mp3 and .aac files get editable fields and an OK command; other files show
				// read-only text with only a cancel command.
				if (extension.endsWith(".mp3") || extension.endsWith(".aac")) {
					trackEditor.append(new TextField(LanguageLoader.labels[81], this.currentTrack.fields[2], 255, TextField.ANY));
					trackEditor.append(new TextField(LanguageLoader.labels[66], this.currentTrack.fields[3], 255, TextField.ANY));
					trackEditor.append(new TextField(LanguageLoader.labels[65], this.currentTrack.fields[4], 255, TextField.ANY));
					TextField tf = new TextField(LanguageLoader.labels[67], this.currentTrack.fields[5], 255, TextField.ANY);
					// Choosing this field's default command calls commandAction(Command, Item),
					// which opens the genre list.
					tf.setDefaultCommand(new Command("Browse", Command.HELP, 0));
					tf.setItemCommandListener(this);
					this.editForm = trackEditor;
					trackEditor.append(tf);
					// Audio details are shown for mp3 only; the channel mode is used as an index
					// into TrackLoader.channelModes.
					if (extension.endsWith(".mp3")) {
						trackEditor.append(new StringItem("Bitrate", String.valueOf(this.currentTrack.bitrate)));
						trackEditor.append(new StringItem("Sampling Rate", String.valueOf(this.currentTrack.sampleRate)));
						trackEditor.append(new StringItem("Channel Model", TrackLoader.channelModes[this.currentTrack.channelMode]));
					}
					trackEditor.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
				} else {
					trackEditor.append(new StringItem(LanguageLoader.labels[81], this.currentTrack.fields[2]));
					trackEditor.append(new StringItem(LanguageLoader.labels[66], this.currentTrack.fields[3]));
					trackEditor.append(new StringItem(LanguageLoader.labels[65], this.currentTrack.fields[4]));
					trackEditor.append(new StringItem(LanguageLoader.labels[67], this.currentTrack.fields[5]));
				}
				trackEditor.append(new StringItem(LanguageLoader.labels[83], this.currentTrack.fields[1]));
				trackEditor.append(new StringItem(LanguageLoader.labels[64], this.normalizeFolderName(this.currentTrack.fields[0].substring(8, this.currentTrack.fields[0].lastIndexOf('/') + 1))));		
				trackEditor.append(new StringItem(LanguageLoader.labels[118], StringUtil.formatDuration(this.currentTrack.duration)));
				trackEditor.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 0));
				trackEditor.setCommandListener(this);
				AppDisplay.getInstance().setDisplayable(trackEditor);
			} else if (menuItem == MenuRegistry.menuItems[55]) {
				// Save-to-favourite chooser: row 0 creates a new list, and the other rows are the
				// existing .m3u files in the favorite folder, shown without the extension.
				List lst = new List(new StringBuffer(String.valueOf(LanguageLoader.labels[163])).append("\uff1f").toString(), Choice.IMPLICIT);
				lst.append(LanguageLoader.labels[63], null);
				
				// load favourite files			
				FileConnection fc = null;
				Enumeration list = null;
				try {
					// If the folder cannot be listed the error is ignored and only the new-list
					// row is offered.
					fc = (FileConnection)Connector.open(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").toString(), Connector.READ);
					list = fc.list();
					fc.close();
				} catch (Exception e) {}
				if (list != null) {
					String pattern = ".m3u";
					while (list.hasMoreElements()) {
						String filename = (String)list.nextElement();
						if (filename.toLowerCase().endsWith(pattern)) {
							lst.append(filename.substring(0, filename.lastIndexOf('.')), this.icons[7]);
						}
					}
				}
				lst.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
				lst.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 3));
				lst.setCommandListener(this);
				AppDisplay.getInstance().setDisplayable(lst);
			} else if(menuItem == MenuRegistry.menuItems[67]) {
				// Leaves marking mode without acting on the marks.
				super.setSelectionMode(0);
			} else if(menuItem == MenuRegistry.menuItems[57]) {
				this.deleteSelected();
				super.setSelectionMode(0);
			} else if(menuItem == MenuRegistry.menuItems[58]) {
				this.fetchLyricsForSelected();
				super.setSelectionMode(0);
			} else if(menuItem == MenuRegistry.menuItems[59]) {
				// Moves the selected track up one row. The post-decrement passes the old and new
				// rows, so row 3 gives swapItems(3, 2) and then swapEntries(2, 1), with row 2
				// selected afterwards. Row 1 is excluded so that no track is swapped with the
				// parent row.
				int index = super.getSelectedIndex();
				if (index > 1) {
					if (this.swapItems(index--, index)) {
						if (this.playlist.swapEntries(index, index - 1)) {
							this.playlist.setDirty(true);
							super.setSelectedIndex(index);
							this.requestUpdate();
						}
					}
				}
			} else if(menuItem == MenuRegistry.menuItems[60]) {
				// Moves the selected track down: row 3 gives swapItems(3, 4) and swapEntries(2,
				// 3), with row 4 selected. The playlist is only changed and marked dirty when
				// swapItems reports success.
				int index = super.getSelectedIndex();
				if (index > 0) {
					if (this.swapItems(index, index + 1)) {
						if (this.playlist.swapEntries(index - 1, index)) {
							this.playlist.setDirty(true);
							super.setSelectedIndex(index + 1);
							this.requestUpdate();
						}
					}
				} 				
			} else if (menuItem == MenuRegistry.menuItems[52]) {	// search
				// Each command's priority is passed to searchItem as its direction: 0 searches
				// from the top, 1 searches forward from the next row, and 2 searches backward from
				// the previous row.
				TextBox textBox = new TextBox(LanguageLoader.labels[72], null, 128, TextField.ANY);
				textBox.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
				textBox.addCommand(new Command(LanguageLoader.labels[156], Command.SCREEN, 1));
				textBox.addCommand(new Command(LanguageLoader.labels[155], Command.SCREEN, 2));
				textBox.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 3));
				textBox.setCommandListener(this);
				AppDisplay.getInstance().setDisplayable(textBox);
			} else if (menuItem.getParentMenu() == MenuRegistry.menuItems[50].getSubMenu()) {
				if (menuItem == MenuRegistry.menuItems[63]) {
					this.playlist.setSortField(1);
				} else if (menuItem == MenuRegistry.menuItems[62]) {
					this.playlist.setSortField(3);
				} else if (menuItem == MenuRegistry.menuItems[61]){
					this.playlist.setSortField(2);
				} else {
					this.playlist.setSortField(-1);
				}
				TrackInfo track = this.playlist.getEntry(super.getSelectedIndex() - 1);
				this.playlist.sort();
				int index = this.playlist.indexOf(track);
				super.clear();
				super.addItem(this.parentItem);
				populateList(this.playlist);
				if (index > 0) {
					super.setSelectedIndex(index + 1);
				}
				super.resetMarquee();
				this.playlist.setDirty(true);
				this.requestUpdate();
			}
		}
	}
	
	private void addToPlaylist(boolean shuffle) {
		String[] list = null;
		if (super.getSelectionMode() == 2) {
			ImageItem item = null;
			Enumeration elements = this.elements();	
			Vector selection = new Vector();
			while (elements.hasMoreElements()) {
				item = (ImageItem)elements.nextElement();
				if (item != null && item.isCheckable() && item.isChecked()) {
					selection.addElement(this.currentPath + item.getTitle());
				}
			}
			
			list = new String[selection.size()];
			selection.copyInto(list);
			super.setSelectionMode(0);
		} else {
			ImageItem selection = super.getSelectedItem();
			if (selection != null) {
				list = new String[]{ this.currentPath + selection.getTitle() };
			}
		}
		PlayerController.getInstance().scanFiles(list, shuffle);
	}
	
	/**
	 * Deleting depends on the scheme. Playlist and favourite track lists drop entries, the
	 * favourite root deletes .m3u files, the library removes tracks from both the library and the
	 * open group, file paths delete the actual file, and the recent list shrinks its stored array.
	 * In every marked loop, removing row i also steps i back, so the row that moved up into slot i
	 * is checked next. Example with rows 1 to 3 marked: row 1 is removed along with entry 0, i
	 * goes to 0, then back to 1, which is now the old row 2.
	 */
	private void deleteSelected() {
		ImageItem selection = null;
		FileConnection c = null;
		String filename = null;
		int index = 0;
		boolean modified = false;
		Playlist library = PlayerController.getInstance().getLibrary();
		if (this.currentPath.startsWith(this.playlistScheme)) {
			if (super.getSelectionMode() == 2) {
				for (int i = 1; i < super.getItemCount(); i++) {
					selection = super.getItem(i);
					if (selection != null && 
							selection.isCheckable() && selection.isChecked()) {
						if (super.removeItemAt(i)) {
							this.playlist.removeEntryAt(--i);
							modified = true;
						}
					}
				}
			} else {
				selection = super.getSelectedItem();
				if (selection != null && selection.isCheckable()) {
					index = super.getSelectedIndex();
					if (super.removeItemAt(index)) {
						this.playlist.removeEntryAt(index - 1);
						modified = true;
					}
				}
			}
		} else if (this.currentPath.startsWith(this.favouriteScheme)) {
			// A path ending in "/" shows favourite list files, and one ending in "|" shows the
			// tracks of one list.
			if (this.currentPath.endsWith("/")) {
				if (super.getSelectionMode() == 2) {
					for (int i = 1; i < super.getItemCount(); i++) {
						selection = super.getItem(i);
						if (selection != null && 
								selection.isCheckable() && selection.isChecked()) {
							if (super.removeItemAt(i)) {
								filename = selection.getTitle();
								// Names ending in "/" are deleted as they are; any other name gets
								// ".m3u" added back before deleting.
								if (!filename.endsWith("/")) {
									filename = filename + ".m3u";
								}
								try {
									c = (FileConnection)Connector.open(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").append(filename).toString());
									c.delete();
								} catch (Exception e) {}
								// When opening fails, c stays null or keeps the previous
								// connection, and close errors are ignored.
								try {
									c.close();
								} catch (Exception e) {}
								i--;
							}
						}
					}
				} else {
					selection = super.getSelectedItem();
					if (selection != null && 
							selection.isCheckable() && super.removeItem(selection)) {
						filename = selection.getTitle();
						if (!filename.endsWith("/")) {
							filename = filename + ".m3u";
						}
						try {
							c = (FileConnection)Connector.open(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").append(filename).toString());
							c.delete();
						} catch (Exception e) {}
						try {
							c.close();
						} catch (Exception e) {}
					}
				}
			} else if (this.currentPath.endsWith(this.separator)) {
				if (super.getSelectionMode() == 2) {
					for (int i = 1; i < super.getItemCount(); i++) {
						selection = super.getItem(i);
						if (selection != null && 
								selection.isCheckable() && selection.isChecked()) {
							if (super.removeItemAt(i)) {
								this.playlist.removeEntryAt(--i);
								modified = true;
							}
						}
					}
				} else {
					selection = super.getSelectedItem();
					if (selection != null && selection.isCheckable()) {
						index = super.getSelectedIndex();
						if (super.removeItemAt(index)) {
							this.playlist.removeEntryAt(index - 1);
							modified = true;
						}
					}
				}
			}
		} else if (this.currentPath.startsWith(this.libraryScheme)) {
			if (super.getSelectionMode() == 2) {
				for (int i = 1; i < super.getItemCount(); i++) {
					selection = super.getItem(i);
					if (selection != null && 
							selection.isCheckable() && selection.isChecked()) {
						// remove from screen
						if (super.removeItemAt(i)) {
							// The row index is stepped back once, so it serves both as the entry
							// index and as the loop's revisit of the same row.
							index = --i;
							// remove from all lists
							if (library.removeEntry(this.playlist.getEntry(index))) {
								library.setDirty(true);
							}
							this.playlist.removeEntryAt(index);
							modified = true;
						}
					}
				}
			} else {
				selection = super.getSelectedItem();
				if (selection != null && selection.isCheckable()) {
					// remove from screen
					if (super.removeItemAt((index = super.getSelectedIndex()))) {
						// remove from all lists
						if (library.removeEntry(this.playlist.getEntry(--index))) {
							library.setDirty(true);
						}
						this.playlist.removeEntryAt(index);
						modified = true;
					}
				}
			}
		} else if (this.currentPath.startsWith(this.fileScheme)) {
			if (super.getSelectionMode() == 2) {
				for (int i = 1; i < super.getItemCount(); i++) {
					selection = super.getItem(i);
					if (selection != null && 
							selection.isCheckable() && selection.isChecked()) {
						// remove from local filesystem
						try {
							// The row is removed only if the file delete did not throw, and only
							// then is the loop index stepped back.
							c = (FileConnection)Connector.open(this.currentPath + selection.getTitle());
							c.delete();
							super.removeItem(selection);
							i--;
						} catch(Exception e) {
						}
						try {
							c.close();
						} catch(Exception e) {
						}
					}
				}
			} else {
				selection = super.getSelectedItem();
				if (selection != null && selection.isCheckable()) {
					// remove from local filesystem
					try {
						c = (FileConnection)Connector.open(this.currentPath + selection.getTitle());
						c.delete();
						super.removeItem(selection);
					} catch(Exception e) {
					}
					try {
						c.close();
					} catch(Exception e) {
					}
				}
			}
		} else if (this.currentPath.startsWith(this.recentScheme)) {
			if (super.getSelectionMode() == 2) {
				for (int i = 1; i < super.getItemCount(); i++) {
					selection = super.getItem(i);
					if (selection != null && 
							selection.isCheckable() && selection.isChecked()) {
						this.removeRecent(i);
						// remove from screen
						super.removeItem(selection);
						i--;
					}
				}
			} else {
				selection = super.getSelectedItem();
				if (selection != null && selection.isCheckable()) {
					this.removeRecent(super.getSelectedIndex());
					// remove from screen
					super.removeItem(selection);
				}
			}
			// persist the recent list
			new ConfigStore();
			try {
				ConfigStore.openStore();
				ConfigStore.savePlaylist();
				ConfigStore.closeStore();
			} catch (Exception ex) {}
		}
		// Only playlist, favourite-list and library deletions set modified. When the player's
		// current playlist has the same path it takes this object, so its queue matches; otherwise
		// the list is written to its file.
		if (modified == true) {
			this.playlist.setDirty(true);
			Playlist current = PlayerController.getInstance().getPlaylist();
			if (current != null && current.getPath().equals(this.playlist.getPath())) {
				PlayerController.getInstance().setPlaylist(this.playlist);
			} else {
				Playlist.save(this.playlist);
			}
			super.resetMarquee();
		}
	}

	/**
	 * Drops the recently played entry shown at row (row 0 is ".."), closing the gap so the entries
	 * after it stay listed and in step with the rows.
	 */
	private void removeRecent(int row) {
		// Shifts the tail left by one: with 10 slots and row 3, slots 3..9 move to 2..8 and slot 9
		// is cleared. Row 3 matches entry index 2, which is removed from the playlist as well.
		System.arraycopy(ConfigStore.recentTracks, row, ConfigStore.recentTracks, row - 1, ConfigStore.recentTracks.length - row);
		ConfigStore.recentTracks[ConfigStore.recentTracks.length - 1] = null;
		this.playlist.removeEntryAt(row - 1);
	}

	/**
	 * Maps each marked row i, or the selected row, to entry i - 1; the caller resets the selection
	 * mode afterwards.
	 */
	private void fetchLyricsForSelected() {
		if (this.playlist != null) {
			ImageItem selection = null;
			TrackInfo trackInfo = null;

			if (super.getSelectionMode() == 2) {
				for (int i = 1; i < super.getItemCount(); i++) {
					selection = super.getItem(i);
					if (selection != null && 
							selection.isCheckable() && selection.isChecked()) {
						trackInfo = this.playlist.getEntry(i - 1);
						this.fetchLyrics(trackInfo);
					}
				}				
			} else {
				selection=super.getSelectedItem();
				if (selection != null && selection.isCheckable()) {
					trackInfo = this.playlist.getEntry(super.getSelectedIndex() - 1);
					this.fetchLyrics(trackInfo);
				}
			}
		}
	}

	/**
	 * Tries three folders: the configured lyric folder, rootPath plus "lyric/", and the track's
	 * own folder. In each it tries to delete candidate .lrc files in this order: the file name
	 * with its extension replaced ("a.mp3" gives "a.lrc"), fields[3]-fields[2],
	 * fields[2]-fields[3], and fields[2] alone. The || chain stops at the first candidate deleted
	 * in that folder.
	 */
	private void fetchLyrics(TrackInfo trackInfo){
		String[] uris = new String[]{ 
				ConfigStore.lyricFolder,
				ConfigStore.rootPath + "lyric/",
				trackInfo.fields[0].substring(0, 
						trackInfo.fields[0].lastIndexOf('/') + 1) };

		for (int i = 0; i < uris.length; i++) {
			String path = uris[i];
			String lrc;
			if (trackInfo == null) {
				continue;
			}
			int point = trackInfo.fields[1].lastIndexOf('.');
			if (point < 0) {
				lrc = path + trackInfo.fields[1] + ".lrc";
			} else {
				lrc = path + trackInfo.fields[1].substring(0, point) + ".lrc";
			}
			// stops at the first lyric file that could be deleted
			if (deleteFile(lrc) ||
					deleteFile(lrc = path + trackInfo.fields[3] + '-' + trackInfo.fields[2] + ".lrc") ||
					deleteFile(lrc = path + trackInfo.fields[2] + '-' + trackInfo.fields[3] + ".lrc") ||
					deleteFile(lrc = path + trackInfo.fields[2] + ".lrc")) {

			}
		}
	}
	
	/**
	 * Returns true only when both open and delete succeed; a close error, including a null
	 * connection after a failed open, is ignored.
	 */
	private static boolean deleteFile(String lrc) {
		FileConnection c = null;
		boolean deleted = false;
		try {
			c = (FileConnection)Connector.open(lrc);
			c.delete();
			deleted = true;
		} catch (Exception e) {}
		try {
			c.close();
		} catch (Exception e) {}
		return deleted;  
	}
	
	/**
	 * The parent screen must be a MenuScreen; the menu becomes its right command and reports its
	 * choices to handle().
	 */
	private void bindTo(Menu menu) {
		MenuScreen screen = (MenuScreen)this.getScreen();
		screen.setRightCommand(menu);
		menu.addListener(this);
	}
	
	/**
	 * The playlist root lists the whole library; if that is also the playing list, the row of the
	 * current track is selected.
	 */
	private void openPlaylistRoot() {
		this.enterPath(this.playlistScheme);
		PlayerController controller = PlayerController.getInstance();
		this.playlist = controller.getLibrary();
		this.populateList(this.playlist);
		if (this.playlist == controller.getPlaylist()) {
			super.setSelectedIndex(controller.getCurrentIndex() + 1);
		}
	}
	
	private void openFavourites() {
		this.enterPath(this.favouriteScheme);
		this.loadFavouriteFiles(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").toString());
	}
	
	/**
	 * Adds one row per file ending in ".m3u", in any case, titled without the extension ("Road
	 * Trip.M3U" becomes "Road Trip"). The description is the separator, so activating a row adds
	 * its name and "|" to the path. A listing error is printed and no rows are added.
	 */
	private void loadFavouriteFiles(String path) {
		FileConnection fc = null;
		Enumeration list = null;
		try {
			fc = (FileConnection)Connector.open(path, Connector.READ);
			list = fc.list();
			fc.close();
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		if (list != null) {
			String pattern = ".m3u";
			while (list.hasMoreElements()) {
				String filename = (String)list.nextElement();
				if (filename.toLowerCase().endsWith(pattern)) {
					super.addItem(new ImageItem(this.separator, this.icons[7], filename.substring(0, filename.lastIndexOf('.'))));
				}
			}
		}
	}

	private void openFileRoots() {
		this.enterPath(this.fileScheme);
		for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
			super.addItem(new ImageItem(null, this.icons[11], (String)e.nextElement()));
		}
	}
	
	/**
	 * Builds a temporary playlist whose path is the recent scheme, one entry per stored URL, and
	 * stops at the first null or blank slot. Each entry's file name is the text after the last
	 * '/'.
	 */
	private void openRecent() {
		this.enterPath(this.recentScheme);
		if (ConfigStore.recentTracks == null) {
			return;
		}
		this.playlist = new Playlist();
		this.playlist.setPath(this.currentPath);
		for (int i = 0; 
				i < ConfigStore.recentTracks.length; i++) {
			if (ConfigStore.recentTracks[i] == null || 
					ConfigStore.recentTracks[i].trim().length() <= 0) {
				break;
			}
			TrackInfo item = new TrackInfo();
			item.fields[0] = ConfigStore.recentTracks[i];
			item.fields[1] = ConfigStore.recentTracks[i].substring(
					ConfigStore.recentTracks[i].lastIndexOf('/') + 1);
			this.playlist.addEntry(item);
			super.addItem(new ImageItem(null, this.icons[13], item.fields[1]));
		}
	}
	
	/**
	 * Clears the rows, puts the parent row first and hides index numbers; the callers then add the
	 * rows for that level.
	 */
	private void enterPath(String path) {
		super.clear();
		this.currentPath = path;
		super.addItem(this.parentItem);
		super.setShowIndex(false);
	}
	
	public final void navigateTo(String uri) {
		if (uri == null)
			return;
		super.setEnabled(false);
		// Without icon slices, apply() has not run yet, so it is asked to rebuild later.
		if (this.icons == null || this.icons[0] == null) {
			this.refreshPending = true;
		}
		// analyze uri
		int p = 0;
		int schemeEnd = uri.indexOf("://");
		// A path without "://" sends the browser back to the root.
		if (schemeEnd < 0) {
			this.currentPath = " ";
			this.refreshList();
			super.setEnabled(true);
			return;
		}
		schemeEnd += 3;
		int q = uri.indexOf('/', schemeEnd);
		int r = uri.indexOf(this.separator, schemeEnd);
		if (r >= 0) {
			p = (q > r ? r : q) + 1;
		} else {
			p = q + 1;
		}
		while (p > 0) {
			this.currentPath = uri.substring(0, p);
			q = uri.indexOf('/', p);
			r = uri.indexOf(this.separator, p);
			// The next stop is just after whichever of '/' and '|' comes first; when both are
			// missing p becomes q + 1 = 0, which ends the loop.
			if (q < 0 && r >= 0) {
				p = r + 1;
			} else if (r < 0 && q >= 0) {
				p = q + 1;
			} else if (q > r) {
				p = r + 1;
			} else {
				p = q + 1;
			}
			this.refreshList();
		}
		if (!uri.equals(this.currentPath)) {
			this.currentPath = uri;
			this.refreshList();
		}
		super.setEnabled(true);
	}
	
	/**
	 * Reloads the rows for currentPath and, when effects are on and this list's parent is the
	 * displayed screen, slides the old rows out and the new rows in. With width 240 and direction
	 * -1 the old rows move to parentX - 240, the new rows start at parentX + 240, and each step
	 * moves width >> 2 = 60 px.
	 */
	void refreshList() {
		Transition trans = null;
		int absoluteX = 0;
		int absoluteY = 0;
		if (ConfigStore.transitionEffects && 
				this.getParent() != null && 
				this.getParent() == AppDisplay.getInstance().getScreen()) {
			absoluteX = super.getAbsoluteX();
    		absoluteY = super.getAbsoluteY();
    		trans = new Transition();
			trans.setSource(this);
			trans.setSourceStart(absoluteX, absoluteY);
			trans.setSourceEnd(
					this.getParent().getX() + this.direction * this.getParent().getWidth(), 
					absoluteY);
		}
		
		if (this.currentPath.endsWith("://") || 
				this.currentPath.startsWith(" ")) {
			// root scheme
			this.currentPath = " ";
			super.clear();
			this.playlist = null;
			super.setShowIndex(false);
			super.resetProperties(null);
			for (int i = 0; i < this.rootItems.length; i++) {
				// Root index 4, the file browser, is never listed at the root.
				if (i != 4) { // except file browser
					this.rootItems[i].setIcon(this.icons[2]);
					this.addItem(this.rootItems[i]);
				}
			}
			this.bindTo(MenuRegistry.getMenu("EXIT"));
			super.setSelectionMode(0);
			super.resetMarquee();
			this.direction = 1;
		} else {
			// Containers and lists start from a fresh list headed by the parent row. A chosen
			// track keeps the current rows and gets no slide, because the view stays on the same
			// list.
			if (this.currentPath.endsWith(this.separator) || 
					this.currentPath.endsWith("/")) {
				super.clear();
				super.addItem(this.parentItem);
			} else if (!this.currentPath.endsWith("//")) {
				// no animation when a leaf entry is opened
				trans = null;
			}
			// Every path ending in "//" is a scheme's top level, handled in this branch.
			if (this.currentPath.endsWith("//")) {
				// root scheme level
				if (this.currentPath.startsWith(this.rootItems[0].getDescription())) {
					// playlist
					this.openPlaylistRoot();
					this.bindTo(MenuRegistry.getMenu("MITM"));
				} else if (this.currentPath.startsWith(this.rootItems[1].getDescription())) {
					// favourite
					this.openFavourites();
					this.bindTo(MenuRegistry.getMenu("MLST"));
				} else if (this.currentPath.startsWith(this.rootItems[2].getDescription())) {
					// library
					this.openLibrary();
					this.bindTo(MenuRegistry.getMenu("MLIB"));
				} else if (this.currentPath.startsWith(this.rootItems[3].getDescription())) {
					// recent
					this.openRecent();
					this.bindTo(MenuRegistry.getMenu("RECE"));
				} else if (this.currentPath.startsWith(this.rootItems[4].getDescription())) {
					// file system
					this.openFileRoots();
					this.bindTo(MenuRegistry.getMenu("FLST"));
				} else if (this.currentPath.startsWith(this.rootItems[5].getDescription())) {
					// recommend
					this.enterPath(this.recommendScheme);
					this.bindTo(MenuRegistry.getMenu("MLIB"));
				}
			} else if (this.currentPath.startsWith(this.playlistScheme)) {
				if (this.currentPath.endsWith("//")) {
					this.openPlaylistRoot();
				} else {
					// A chosen track cuts the path back to its list, hands this playlist to the
					// player if it is not already current, and stores the path and row in
					// ConfigStore. It then plays entry row - 1.
					this.currentPath = this.currentPath.substring(
						0, this.currentPath.lastIndexOf('/') + 1);
					PlayerController controller = PlayerController.getInstance();
					if (this.playlist != controller.getPlaylist()) {
						controller.setPlaylist(this.playlist);
					}
					ConfigStore.playlistName = this.currentPath;
					ConfigStore.selectedIndex = super.getSelectedIndex();
					controller.setTrackIndex(super.getSelectedIndex() - 1);
				}
				
			} else if (this.currentPath.startsWith(this.favouriteScheme)) {
				if (this.currentPath.endsWith("//")) {
					this.openFavourites();
				} else if (this.currentPath.endsWith(this.separator)){
					String m3u = new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite").append(
						this.currentPath.substring(
							this.currentPath.lastIndexOf('/'), 
							this.currentPath.length() - 1)).append(".m3u").toString();
					if (this.playlist == null || !m3u.equalsIgnoreCase(this.playlist.getPath())) {
						this.playlist = new Playlist(m3u);
					}
					this.populateList(this.playlist);
				} else if (this.currentPath.endsWith("/")) {
					this.loadFavouriteFiles(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").append(this.currentPath.substring(this.currentPath.lastIndexOf('/') + 1)).toString());
				} else {
					this.currentPath = this.currentPath.substring(0, 
						this.currentPath.lastIndexOf('|') + 1);
					PlayerController controller = PlayerController.getInstance();
					if (controller.getPlaylist() != this.playlist) {
						if (!this.playlist.getPath().equalsIgnoreCase(
								controller.getPlaylist().getPath())) {
							controller.setPlaylist(this.playlist);
						}
					}
					ConfigStore.playlistName = this.currentPath;
					ConfigStore.selectedIndex = super.getSelectedIndex();
					controller.setTrackIndex(super.getSelectedIndex() - 1);
				}
			} else if (this.currentPath.startsWith(this.libraryScheme)) {
				// The item menu is bound once the path ends in "|", which also holds after a
				// chosen track has been cut back to its list.
				this.openLibraryLevel();
				if (this.currentPath.endsWith(this.separator)) {
					this.bindTo(MenuRegistry.getMenu("MITM"));
				} else {
					this.bindTo(MenuRegistry.getMenu("MLIB"));
				}
			} else if (this.currentPath.startsWith(this.recentScheme)) {
				if (this.currentPath.endsWith("//")) {
					this.openRecent();
				} else {
					this.currentPath = this.currentPath.substring(
						0, this.currentPath.lastIndexOf('/') + 1);
					PlayerController controller = PlayerController.getInstance();
					if (controller.getPlaylist() != this.playlist) {
						if (!this.playlist.getPath().equalsIgnoreCase(controller.getPlaylist().getPath())) {
							controller.setPlaylist(this.playlist);
						}
					}
					ConfigStore.playlistName = this.currentPath;
					ConfigStore.selectedIndex = super.getSelectedIndex();
					controller.setTrackIndex(super.getSelectedIndex() - 1);
				}
			} else if (this.currentPath.startsWith(this.fileScheme)) {
				this.openFileBrowser();
			} else if (this.currentPath.startsWith(this.recommendScheme)) {
				if (this.currentPath.endsWith("//")) {
					enterPath(this.recommendScheme);
				}
			}
		}
		// The new rows slide in from the side opposite to where the old rows went.
		super.resetMarquee();
		if (trans != null) {
			trans.setTarget(this);
			trans.setTargetStart(this.getParent().getX() - this.direction * this.getParent().getWidth(), absoluteY);
			trans.setTargetEnd(absoluteX, absoluteY);
			trans.setStep(super.getWidth() >> 2, 0);
			AppDisplay.getInstance().postEvent(trans);
		}
		this.getParent().requestUpdate();
	}
	
	/**
	 * selectedIndex is an entry index in the player's current playlist. The row is only updated
	 * when this browser shows a list with the same path, ignoring case; otherwise the list is just
	 * repainted. Rows not yet attached get their title rebuilt from the entry's current tags, then
	 * the icon follows the player state.
	 */
	public final void updateTrackItem(int selectedIndex, int state) {
		PlayerController controller = PlayerController.getInstance();
		Playlist playlist = controller.getPlaylist();
		if (selectedIndex < 0 || 
				this.playlist == null || 
				playlist == null || 
				!(this.playlist.getPath().equalsIgnoreCase(playlist.getPath()))) {
			this.requestUpdate();
			return;
		}
		
		// Entry 0 is shown at row 1.
		selectedIndex += 1; // skip the ".." entry
		ImageItem screenItem = super.getItem(selectedIndex);
		if (screenItem == null) {
			return;
		}
		// update title
		if (!screenItem.isAttached()) {
			TrackInfo item = this.playlist.getEntry(selectedIndex - 1);
			if (item == null) {
				return;
			}
			StringBuffer innerText = new StringBuffer();
			String divider = " - ";
			// Titles read "<fields[2]> - <fields[3]> - <duration>"; an empty fields[2] falls back
			// to the file name, and an empty fields[3] to two labels.
			if (item.fields[2] != null && item.fields[2].trim().length() > 0) {
				innerText.append(sanitizeName(item.fields[2]));
			} else {
				innerText.append(item.fields[1]);
			}
			innerText.append(divider);
			if (item.fields[3] != null && item.fields[3].trim().length() > 0) {
				innerText.append(sanitizeName(item.fields[3]));
			} else {
				innerText.append(LanguageLoader.labels[111])
					.append(LanguageLoader.labels[66]);
			}
			innerText.append(divider);
			innerText.append(StringUtil.formatDuration(item.duration));
			screenItem.setTitle(innerText.toString());
			screenItem.setAttached(true);
		}
		// Only CLOSED, PREFETCHED and STARTED change the icon; STARTED also remembers the row for
		// clearHighlight.
		switch(state) {
		case Player.CLOSED:
			screenItem.setIcon(this.icons[3]);
			break;
		case Player.PREFETCHED:
			screenItem.setIcon(this.icons[9]);
			break;
		case Player.STARTED:
			screenItem.setIcon(this.icons[8]);
			this.playingItem = screenItem;
			break;
		default:
			break;
		}
		super.resetMarquee();
		this.requestUpdate();
		return;
	}

	
	/**
	 * Gives the remembered playing row the idle icon and forgets it.
	 */
	public final void clearHighlight() {
		if (this.playingItem != null) {
			this.playingItem.setIcon(this.icons[3]);
			this.playingItem = null;
		}
	}
	
	/**
	 * Adds one numbered, unattached row per entry in playlist order, using the same title format
	 * as updateTrackItem. It then lets updateTrackItem mark the current track, and selects that
	 * row when this list is the player's current playlist. The shared buffer is emptied after each
	 * row.
	 */
	private void populateList(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		super.setShowIndex(true);
		ImageItem screenItem = null;
		StringBuffer strb = new StringBuffer();
		String divider = " - ";
		for (Enumeration entries = playlist.entries(); entries.hasMoreElements();) {
			TrackInfo item = (TrackInfo)entries.nextElement();
			if (item.fields[2] != null && item.fields[2].trim().length() > 0) {
				strb.append(sanitizeName(item.fields[2]));
			} else {
				strb.append(item.fields[1]);
			}
			strb.append(divider);
			if (item.fields[3] != null && item.fields[3].trim().length() > 0) {
				strb.append(sanitizeName(item.fields[3]));
			} else {
				strb.append(LanguageLoader.labels[111])
					.append(LanguageLoader.labels[66]);
			}
			strb.append(divider);
			strb.append(StringUtil.formatDuration(item.duration));
			screenItem = new ImageItem(null, this.icons[3], strb.toString());
			super.addItem(screenItem);
			screenItem.setAttached(false);
			strb.delete(0, strb.length());
		}
		PlayerController controller = PlayerController.getInstance();
		this.updateTrackItem(controller.getCurrentIndex(), controller.getPlayerState());
		if (controller.getPlaylist() != null && playlist.getPath().equalsIgnoreCase(controller.getPlaylist().getPath())) {
			super.setSelectedIndex(controller.getCurrentIndex() + 1);
		}
	}
	
	private void openLibrary() {
		this.enterPath(this.libraryScheme);
		super.addItem(new ImageItem("FOLDER" + "/", this.icons[12], LanguageLoader.labels[64]));
		super.addItem(new ImageItem("ALBUM" + "/", this.icons[5], LanguageLoader.labels[65]));
		super.addItem(new ImageItem("ARTIST" + "/", this.icons[4], LanguageLoader.labels[66]));
		super.addItem(new ImageItem("GENRE" + "/", this.icons[6], LanguageLoader.labels[67]));
	}
	
	/**
	 * Path ending "//" lists the categories. Ending "/" lists groups of library tracks, built once
	 * and cached as a list property keyed by that path. Ending "|" shows the tracks of one group,
	 * found in the parent's cache. Anything else is a chosen track.
	 */
	private void openLibraryLevel() {
		// categories
		if (this.currentPath.endsWith("//")) {
			this.openLibrary();
			return;
		}
		// containers
		if (this.currentPath.endsWith("/")) {
			String levelKey = this.currentPath;
			Vector containers = (Vector)super.getProperty(this.currentPath);
			Playlist library = PlayerController.getInstance().getLibrary();
			Image icon = null;
			int field = 0;
			if (this.currentPath.endsWith("FOLDER" + "/")) {
				icon = this.icons[12];
				if (containers == null) {
					containers = new Vector();
					for (Enumeration it = library.entries(); it.hasMoreElements();) {
						TrackInfo track = (TrackInfo)it.nextElement();
						String pathName = 
							this.normalizeFolderName(track.fields[0].substring(8, track.fields[0].lastIndexOf('/') + 1));
						int idx = 0;
						// Linear, case-insensitive search over the groups, so "E:/A/" and "e:/a/"
						// share one group named after the first track found.
						for (idx = 0; idx < containers.size(); idx++) {
							Object[] next = (Object[])containers.elementAt(idx);
							if (pathName.equalsIgnoreCase((String)next[0])) {
								((Playlist)next[1]).addEntry(track);
								break;
							}
						}
						if (idx == containers.size()) {
							Playlist pl = new Playlist();
							pl.addEntry(track);
							containers.addElement(new Object[]{pathName, pl});
						}
					}
				}
			} else if (this.currentPath.endsWith("ARTIST" + "/")) {
				icon = this.icons[4];
				field = 3;
			} else if (this.currentPath.endsWith("ALBUM" + "/")) {
				icon = this.icons[5];
				field = 4;
			} else if (this.currentPath.endsWith("GENRE" + "/")) {
				icon = this.icons[6];
				field = 5;
			}
			// Folder sets no field, so its groups are only built above.
			if (field > 0 && containers == null) {
				containers = new Vector();
				for (Enumeration it = library.entries(); it.hasMoreElements();) {
					TrackInfo track = (TrackInfo)it.nextElement();
					// normalizeFolderName removes '/' and '|' from group names, so a name cannot
					// break path parsing once it is appended.
					String category = this.normalizeFolderName(track.fields[field]);
					int idx = 0;
					for (idx = 0; idx < containers.size(); idx++) {
						Object[] next = (Object[])containers.elementAt(idx);
						if (category.equalsIgnoreCase((String)next[0])) {
							((Playlist)next[1]).addEntry(track);
							break;
						}
					}
					// add new category if not found
					if (idx == containers.size()) {
						Playlist pl = new Playlist();
						pl.addEntry(track);
						containers.addElement(new Object[]{category, pl});
					}
				}
			}
			// The group vector is stored even when it came from the cache, and the group rows use
			// the separator as description so activating one appends name + "|".
			super.setProperty(levelKey, containers);
			super.setShowIndex(false);
			for (int i = 0; i < containers.size(); i++) {
				super.addItem(new ImageItem(this.separator, icon, 
					(String)((Object[])containers.elementAt(i))[0]));
			}
			return;
		}
		// The group playlist is reused when its path already equals currentPath. Otherwise it is
		// looked up by exact name in the parent's cache and given currentPath as its path.
		if (this.currentPath.endsWith(this.separator)) {
			if (this.playlist == null || 
					!this.playlist.getPath().equals(this.currentPath)) {
				int point = this.currentPath.lastIndexOf('/') + 1;
				String parentPath = this.currentPath.substring(0, point);
				Vector library = (Vector)super.getProperty(parentPath);
				if (library != null) {
					String itemName = this.currentPath.substring(point, this.currentPath.length() - 1);
					int index = 0;
					for (index = 0; index < library.size(); index++) {
						Object[] next = (Object[])library.elementAt(index);
						if (itemName.equals(next[0])) {
							Playlist playlist = (Playlist)next[1];
							playlist.setPath(this.currentPath);
							this.playlist = playlist;
							break;
						}
					}
				}
			}
			this.populateList(this.playlist);
		} else {
			// A chosen track is cut back to the group path ending in "|" before playback starts.
			this.currentPath = this.currentPath.substring(0, 
					this.currentPath.lastIndexOf(this.separator.charAt(0)) + 1);
			PlayerController controller = PlayerController.getInstance();
			if (controller.getPlaylist() != this.playlist) {
				if (!this.playlist.getPath().equalsIgnoreCase(
						controller.getPlaylist().getPath())) {
					controller.setPlaylist(this.playlist);
				}
			}
			ConfigStore.playlistName = this.currentPath;
			ConfigStore.selectedIndex = super.getSelectedIndex();
			controller.setTrackIndex(super.getSelectedIndex() - 1);
		}
	}
	
	/**
	 * Path ending "//" lists roots, "/" lists a directory, and anything else is a chosen file.
	 */
	private void openFileBrowser() {
		if (this.currentPath.endsWith("//")) {
			this.openFileRoots();
			return;
		}
		if (this.currentPath.endsWith("/")) {
			Enumeration list = null;
			FileConnection c = null;
			try {
				c = (FileConnection)Connector.open(this.currentPath, Connector.READ);
				list = c.list();
				c.close();
			} catch(Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
			if (list != null) {
				ImageItem item = null;
				while (list.hasMoreElements()) {
					item = new ImageItem((String)list.nextElement());
					// Names ending in '/' are shown with the folder icon; all others with the file
					// icon.
					if (item.getTitle().endsWith("/")) {
						item.setIcon(this.icons[12]);
					} else {
						item.setIcon(this.icons[13]);
					}
					super.addItem(item);
				}
			}
		} else {
			this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);
			int ext = this.currentPath.lastIndexOf('.');
			// The lowercase extension plus "|", e.g. ".mp3|", is looked up in
			// ConfigStore.filePatterns; a match at position 0 does not count. Without a dot the
			// whole path is used.
			String extName = (this.currentPath.substring(ext < 0 ? 0 : ext, this.currentPath.length())).toLowerCase() + "|";
			if (ConfigStore.filePatterns.indexOf(extName) > 0) {
				int p = this.currentPath.lastIndexOf('/') + 1;
				Playlist playlist = PlayerController.getInstance().getPlaylist();
				MenuScreen parent = (MenuScreen)this.getParent();
				// A file not yet in the player's playlist is appended to it, and a one-choice
				// dialog is shown; if it is already there, a two-choice dialog is shown instead.
				TrackInfo item = playlist.findByUrl(this.currentPath);
				if (item == null) {
					item = new TrackInfo();
					item.fields[1] = this.currentPath.substring(p, this.currentPath.length());
					item.fields[0] = this.currentPath;
					playlist.addEntry(item);
					parent.showDialog(new ChoiceDialog(null, LanguageLoader.labels[112], new String[]{LanguageLoader.labels[115]}, 1));
				} else {
					parent.showDialog(new ChoiceDialog(null, LanguageLoader.labels[113], new String[]{LanguageLoader.labels[116], LanguageLoader.labels[117]}, 1));
				}
			}
			// The path goes back to the directory so the current listing stays valid.
			this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/') + 1);
		}
	}
	
	/**
	 * Blank names become a label; otherwise '/' becomes '\' and '|' becomes '_', so " E:/Music/ "
	 * becomes "E:\Music\".
	 */
	private static String normalizeFolderName(String name) {
		if (name == null || name.trim().length() == 0) {
			return LanguageLoader.labels[111];
		}
		return name.trim().replace('/', '\\').replace('|', '_');
	}
	
	/**
	 * Row title parts: blank becomes a label, and '/' and '|' become '_', so "AC/DC" shows as
	 * "AC_DC".
	 */
	private static String sanitizeName(String name) {
		if (name == null || name.trim().length() == 0) {
			return LanguageLoader.labels[111];
		}
		return name.trim().replace('/', '_').replace('|', '_');
	}
	
	/**
	 * Stores the code in the skin spec when there is one, so the spec keeps the chosen font.
	 */
	public final void setFontCode(int fontCode) {
		if (this.spec != null) {
			this.spec.fontCode = fontCode;
		} 
		super.setFont(SkinLoader.decodeFont(fontCode));
		this.requestUpdate();
	}

	
	/**
	 * Repaints only while this list's parent is the displayed screen.
	 */
	public final void requestUpdate() {
		if (this.getParent() == AppDisplay.getInstance().getScreen()) {
			super.requestUpdate();
		}
	}
	
	/**
	 * Screens are told apart by type and by comparing titles by reference with the label objects
	 * used when they were built. Each branch that does not return falls through to clearing
	 * editForm and showing the main screen again.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable instanceof List) {
			List select = (List)displayable;
			if (select.getTitle() == LanguageLoader.labels[67]) { // custom genre
				if (this.editForm != null) {
					// A genre chosen from the list is written into form position 3 as
					// "(index)name", e.g. "(17)" followed by the 18th genre name.
					if (command.getCommandType() != Command.CANCEL && this.editForm.get(3) instanceof TextField) {
						TextField tf = (TextField)this.editForm.get(3);
						tf.setString(new StringBuffer("(").append(select.getSelectedIndex()).append(")").append(select.getString(select.getSelectedIndex())).toString());
					}
					AppDisplay.getInstance().setDisplayable(this.editForm);
				}
				return;
			}
			if (command.getCommandType() != Command.CANCEL) {
				// Row 0 asks for a new list name; that text box's title matches neither the search
				// nor the rename label, so its OK ends up in the save branch below.
				if (select.getSelectedIndex() == 0) {
					TextBox textBox = new TextBox(select.getString(0), "", 128, TextField.ANY);
					textBox.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
					textBox.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 3));
					textBox.setCommandListener(this);
					AppDisplay.getInstance().setDisplayable(textBox);
					return;
				} else {
					this.savePlaylist(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").append(select.getString(select.getSelectedIndex())).append(".m3u").toString());
				}
			}
		} else if (displayable instanceof TextBox) {
			TextBox textBox = (TextBox)displayable;
			if (textBox.getTitle() == LanguageLoader.labels[72]) {
				if (command.getCommandType() != Command.CANCEL) {
					this.searchItem(textBox.getString(), command.getPriority());
				}
			} else if (textBox.getTitle() == LanguageLoader.labels[69]) {
				if (command.getCommandType() != Command.CANCEL) {
					// FileConnection.rename takes a bare name, so the target is just the typed
					// text plus ".m3u"; the row title changes only when renameFile returns true.
					if (renameFile(new StringBuffer(String.valueOf(ConfigStore.rootPath)).append("favorite/").append(super.getSelectedItem().getTitle()).append(".m3u").toString(), 
							new StringBuffer(String.valueOf(textBox.getString())).append(".m3u").toString())) { 
						super.getSelectedItem().setTitle(textBox.getString());
					}
				}
			} else if (command.getCommandType() != Command.CANCEL) {
				// save playlist
				this.savePlaylist(new StringBuffer(String.valueOf(ConfigStore.rootPath))
					.append("favorite/").append(this.normalizeFolderName(textBox.getString())).append(".m3u").toString());
			}
		} else if (displayable instanceof Form) {
			if (this.currentTrack != null) { // editing
				if (command.getCommandType() == Command.OK) {
					Form form = (Form)displayable;
					String title = ((TextField)form.get(0)).getString();
					String album = ((TextField)form.get(1)).getString();
					String artist = ((TextField)form.get(2)).getString();
					String genre = ((TextField)form.get(3)).getString();
					// Nothing is written when all four fields are unchanged.
					if (!(title.equals(this.currentTrack.fields[2])
							&& album.equals(this.currentTrack.fields[3])
							&& artist.equals(this.currentTrack.fields[4])
							&& genre.equals(this.currentTrack.fields[5]))) {
						this.currentTrack.fields[2] = title;
						this.currentTrack.fields[3] = album;
						this.currentTrack.fields[4] = artist;
						this.currentTrack.fields[5] = genre;
						// Playback of the edited track is stopped before the tag threads start.
						if (this.currentTrack == PlayerController.getInstance().getCurrentSong()) {
							PlayerController.getInstance().stop();
						}
						Thread write = new TagWriteResultThread(this);
						TagWriteProgressThread monitor = new TagWriteProgressThread(this);
						// Both threads receive this browser; the method returns here, so the main
						// screen is not shown from this call.
						monitor.start();
						write.start();
						return;
					}
				}
			}
		} else if (displayable instanceof Alert && ((Alert)displayable).getType() == AlertType.INFO) {
			AppDisplay.getInstance().setDisplayable(displayable);
			return;
		}
		this.editForm = null;
		AppDisplay.getInstance().makeCurrent();
	}

	/**
	 * Returns false only when opening or renaming throws; a missing source file skips the rename
	 * and still returns true.
	 */
	private static boolean renameFile(String from, String to) {
		FileConnection fc = null;
		try {
			fc = (FileConnection)Connector.open(from);
			if (fc.exists()) {
				fc.rename(to);
			}
		} catch(Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
		try {
			fc.close();
		} catch (Exception e) {}
		return true;
	}
	
	/**
	 * Writes to the player's current playlist when its path equals m3u, otherwise to a new
	 * Playlist for that file. Track listings copy entries using the row-minus-one rule. File
	 * listings create entries whose URL is currentPath plus the row title. The result is marked
	 * dirty and saved.
	 */
	private void savePlaylist(String m3u) {
		Playlist playlist = PlayerController.getInstance().getPlaylist();
		if (playlist.getPath() == null || !playlist.getPath().equals(m3u)) {
			playlist = new Playlist(m3u);
		}
		TrackInfo item = null;
		if (this.playlist != null) {
			if (super.getSelectionMode() == 2) {
				ImageItem theItem = null;
				int index = 0;
				Enumeration elements = this.elements();	
				while (elements.hasMoreElements()) {
					theItem = (ImageItem)elements.nextElement();
					if (theItem != null && theItem.isCheckable() && theItem.isChecked()) {
						// index counts rows from 0, so row 0 (the unchecked parent) is never used,
						// and marked row i adds entry i - 1.
						item = this.playlist.getEntry(index - 1);
						playlist.addEntry(item);
					}
					index++;
				}
				super.setSelectionMode(0);
			} else {
				int selectedIndex = super.getSelectedIndex() - 1;
				if (selectedIndex >= 0) {
					item = this.playlist.getEntry(selectedIndex);
					playlist.addEntry(item);
				}
			}
		} else {
			if (super.getSelectionMode() == 2) {
				ImageItem theItem = null;
				Enumeration elements = this.elements();	
				while (elements.hasMoreElements()) {
					theItem = (ImageItem)elements.nextElement();
					if (theItem != null && theItem.isCheckable() && theItem.isChecked()) {
						item = new TrackInfo();
						item.fields[0] = this.currentPath + theItem.getTitle();
						playlist.addEntry(item);
					}
				}
				super.setSelectionMode(0);
			} else {
				ImageItem theItem = super.getSelectedItem();
				if (theItem != null) {
					item = new TrackInfo();
					item.fields[0] = this.currentPath + theItem.getTitle();
					playlist.addEntry(item);
				}
			}
		}
		playlist.setDirty(true);
		Playlist.save(playlist);
		return;
	}

	/**
	 * Case-insensitive substring search over row titles with no wrap-around. Direction 0 scans
	 * from row 0 down. Direction 1 scans from the row after the selection down. Direction 2 scans
	 * upward from the row before the selection and stops before row 0; with row 5 selected it
	 * checks rows 4, 3, 2 and 1.
	 */
	private void searchItem(String text, int direction) {
		if (text == null) return;
		text = text.toLowerCase();
		int startIndex = 0;
		boolean circular = false;
		if (direction > 0) {
			startIndex = this.getSelectedIndex() + (direction > 1 ? -1 : 1);
			if (direction > 1) circular = true;
		}
		ImageItem item = null;
		if (circular) {
			while (startIndex > 0) {
				item = super.getItem(startIndex);
				if (item.getTitle() != null && (item.getTitle()).toLowerCase().indexOf(text) >= 0) {
					super.setSelectedIndex(startIndex);
					return;
				}
				startIndex--;
			}
		} else {
			while (startIndex < super.getItemCount()) {
				item = super.getItem(startIndex);
				if (item.getTitle() != null && (item.getTitle()).toLowerCase().indexOf(text) >= 0) {
					super.setSelectedIndex(startIndex);
					return;
				}
				startIndex++;
			}
		}
	}

	/**
	 * Row 0 disables the row actions and leaving it enables them again. Up stays off on row 1,
	 * because that row cannot move above the parent, and down stays off on the last row. Leaving
	 * either end turns its move back on: with rows 0 to 4, selecting row 4 disables down, and
	 * moving to row 3 enables it again.
	 */
	public final void onSelectionChanged(int oldIndex, int newIndex) {
		if (newIndex == 0) { // parent entry selected
			MenuRegistry.menuItems[59].setEnabled(false); // disable up
			MenuRegistry.menuItems[56].setEnabled(false); // disable tag
			MenuRegistry.menuItems[57].setEnabled(false); // disable delete
			MenuRegistry.menuItems[58].setEnabled(false); // disable lyrics
			MenuRegistry.menuItems[55].setEnabled(false); // disable save 
			MenuRegistry.menuItems[64].setEnabled(false); // disable attach 
			MenuRegistry.menuItems[49].setEnabled(false); // disable rename
			MenuRegistry.menuItems[53].setEnabled(false); // disable play
			MenuRegistry.menuItems[54].setEnabled(false); // disable random
			MenuRegistry.menuItems[60].setEnabled(false); // disable down
		} else {
			if (oldIndex == newIndex) {
				return;
			}
			if (oldIndex == 0) { // leaving the parent entry
				MenuRegistry.menuItems[59].setEnabled(true); // enable up
				MenuRegistry.menuItems[56].setEnabled(true); // enable tag 
				MenuRegistry.menuItems[57].setEnabled(true); // enable delete
				MenuRegistry.menuItems[58].setEnabled(true); // enable lyrics
				MenuRegistry.menuItems[55].setEnabled(true); // enable save
				MenuRegistry.menuItems[64].setEnabled(true); // enable attach
				MenuRegistry.menuItems[49].setEnabled(true); // enable rename
				MenuRegistry.menuItems[53].setEnabled(true); // enable play
				MenuRegistry.menuItems[54].setEnabled(true); // enable random
				MenuRegistry.menuItems[60].setEnabled(true); // enable down
			} else if (oldIndex == 1) {
				MenuRegistry.menuItems[59].setEnabled(true); // enable up
			} else if (oldIndex == super.getItemCount() - 1) {
				MenuRegistry.menuItems[60].setEnabled(true); // enable down
			}
			if (newIndex == 1) {
				MenuRegistry.menuItems[59].setEnabled(false); // disable up
			}
			if (newIndex == super.getItemCount() - 1) {
				MenuRegistry.menuItems[60].setEnabled(false); // disable down	
			}
		}
	}

	/**
	 * Only the genre field of the tag form has an item command. Its list uses the same label
	 * object as title so that the List branch of commandAction recognises it, and the genre's
	 * position in the list becomes the number written into the field.
	 */
	public final void commandAction(Command cmd, Item item) {
		// custom genre selection
		List select = new List(LanguageLoader.labels[67], Choice.IMPLICIT);
		select.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
		select.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 1));
		for (int i = 0; i < TrackLoader.genres.length; i++) {
			select.append(TrackLoader.genres[i], null);
		}
		select.setCommandListener(this);
		AppDisplay.getInstance().setDisplayable(select);		
	}

	/**
	 * Static accessors that let other code in the package reach this browser's private state.
	 */
	static TrackInfo getCurrentTrack(PlaylistBrowser browser) {
		return browser.currentTrack;
	}

	static Playlist getPlaylistOf(PlaylistBrowser browser) {
		return browser.playlist;
	}

	/**
	 * Clears the edited track; the track argument is not used.
	 */
	static void clearCurrentTrack(PlaylistBrowser browser, TrackInfo track) {
		browser.currentTrack = null;
	}
	
}
