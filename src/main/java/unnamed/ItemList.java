/*
 * Shows a vertically scrolling, selectable list of ImageItems, drawn with the MIDP lcdui Graphics
 * API. An ItemContainer owns the items and the selected index. This class keeps the view: topIndex
 * is the first row shown, visibleRows comes from layout, and scrollFrom, maxVisible, scrollOffset
 * and scrollStep hold a smooth-scroll animation. Key presses, paging and setSelectedIndex move the
 * selection, shift topIndex and set a pixel offset; animate shrinks that offset toward zero frame
 * by frame, while paintContent draws the rows displaced by it. The selected title also slides
 * sideways as a marquee, and selection changes go to registered PlaylistBrowser listeners. layout
 * must run before paging or painting, because it sets visibleRows.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lansabex.ttpod.PlaylistBrowser;

public class ItemList extends Component {
    private ItemContainer items    = new ItemContainer();
    /**
     * The item marked in single-choice mode; the fire key sets it in every mode except 2.
     */
    private ImageItem chosenItem;
    /**
     * Switching to 0 unchecks every checkable item; paintContent and keyReleased give 1 and 2
     * their meaning.
     */
    private int selectionMode;
    /**
     * Its top byte works as alpha, and 255 turns the selection highlight off. When no gradient or
     * image is set, layout builds a solid image only for values 1 to 254; otherwise paintContent
     * falls back to fillRect with this color.
     */
    private int        backColor   = 0x000000;
    private int        textColor   = 0xFFFFFF;
    /**
     * The low 32 bits and bits 32 to 39 are passed to createGradientImage as separate arguments in
     * layout.
     */
    private long       gradient    = -1;
    private Image      backImage   = null;
    private int        topIndex;
    private int        visibleRows;
    /**
     * scrollFrom and maxVisible at -1 mean no scroll animation is running; scrollOffset is the
     * pixel displacement that animate brings back to 0.
     */
    private int        scrollFrom  = -1, maxVisible = -1, scrollOffset;
    private int        scrollStep  = 3;
    private boolean    scrolling   = false;
    private int        extra       = 0;
    /**
     * A marqueeRange at or below 0 keeps the marquee off; marqueeOffset moves between 0 and
     * -marqueeRange by marqueeStep pixels.
     */
    private int        marqueeRange, marqueeOffset, marqueeStep = 1;
    private long       marqueeTime;
    private long       marqueeDelay = 50;
    private boolean    marqueeBack  = false;
    private ProgressBar scrollbar    = new ProgressBar();
    private boolean    showScrollbar = true;
    private Image      checkedIcon, uncheckedIcon;
    private Vector     observers = new Vector();
    private Vector     selectionListeners = new Vector();
    private boolean    showIndex = false;
    private int padding = 2;

    public final void setPadding(final int padding) {
        this.padding = padding;
    }

    /**
     * Sets the gradient colors of the background.
     *
     * @param gradient    The gradient colors, a negative value = no gradient.
     */
    public final void setGradient(final long gradient) {
        this.gradient = gradient;
    }

    public final void setBackgroundImage(final Image backImage) {
        this.backImage = backImage;
    }

    /**
     * Toggles whether to show index of item with checkbox displayed.
     *
     * @param bln <code>true</code> if show, <code>false</code> if not.
     */
    public final void setShowIndex(final boolean bln) {
        showIndex = bln;
    }

    /**
     * Adds an item to this list.
     *
     * @param item         The item to add.
     */
    public final void addItem(final ImageItem item) {
        if (items.add(item)) {
           // The container set itself as the parent; this replaces it with the list, and the
           // non-null parent still stops another ItemContainer from taking the item.
           item.setParent(this);
           this.notifyObservers(1, items.size());
        }
    }

    /**
     * Toggles the visibility of list scrollbar.
     *
     * @param show <code>true</code> if show, <code>false</code> if not.
     */
    public final void setShowScrollbar(boolean show) {
        showScrollbar = show;
    }

    /**
     * Sets the background colour of selected item.
     *
     * @param backColor The background color.
     */
    public final void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * Sets the text colour of selected item.
     *
     * @param textColor The text color.
     */
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Removes entry from this list.
     *
     * @param index        Index of the entry to remove.
     */
    public final boolean removeItemAt(int index) {
        if (items.removeAt(index)) {
            // A removed index below the visible window first moves the top there. With 6 rows, top
            // 0 and index 12 removed from 21 items, the top becomes 12, and maxTop 20 - 6 = 14
            // leaves it there.
            if (index >= topIndex + visibleRows) {
                topIndex = index;
            }
 
            // With fewer items than rows, maxTop is negative and the top becomes 0.
            int maxTop = items.size() - visibleRows;

            if (topIndex > maxTop) {
                topIndex = ((maxTop > 0)? maxTop : 0);
            }

            this.notifyObservers(0, maxTop);

            return true;
        }

        return false;
    }

    /**
     * Removes entry from this list.
     *
     * @param item         Entry to remove.
     */
    public final boolean removeItem(final ImageItem item) {
        return this.removeItemAt(items.indexOf(item));
    }

    /**
     * Empties this list.
     */
    public final void clear() {
        items.clear();
        // On the now empty container this stores 0, not -1, so the next item added becomes the
        // selection.
        items.setSelectedIndex(0);
        topIndex = 0;
        this.notifyObservers(0, 0);
    }

    /**
     * Sets checked icon.
     *
     * @param checkedOn The icon.
     */
    public final void setCheckedIcon(final Image checkedOn) {
        this.checkedIcon = checkedOn;
    }

    /**
     * Sets unchecked icon.
     *
     * @param checkedOff The icon.
     */
    public final void setUncheckedIcon(final Image checkedOff) {
        this.uncheckedIcon = checkedOff;
    }

    /**
     * Gets selected entry.
     *
     * @return             Selected entry, as an <code>ImageItem</code> object.
     */
    public final ImageItem getSelectedItem() {
        return (ImageItem) items.getSelected();
    }

    /**
     * Gets selected index.
     *
     * @return             Selected index.
     */
    public final int getSelectedIndex() {
        return items.getSelectedIndex();
    }

    /**
     * Gets an entry at a certain index.
     *
     * @param index        Index of the entry .
     * @return             <code>ImageItem</code> at the specified index.
     */
    public final ImageItem getItem(int index) {
        return (ImageItem) items.get(index);
    }

    /**
     * Handles an item-related event; when not on the event thread it is
     * passed to the event thread first. The observers are only walked.
     *
     * @param eventId    The ID of event.
     * @param value      An additional identifier.
     */
    private void notifyObservers(final int eventId, final int value) {
        if (!AppDisplay.getInstance().isEventThread()) {
            AppDisplay.getInstance().queueRunnable(new ObserverNotifier(this, eventId, value));
        }
        else {
            for (int i = 0; i < observers.size(); i++) {
                observers.elementAt(i);
            }
        }
    }

    /**
     * Notifies all listeners of an item-selection event.
     *
     * @param oldIndex    The old selection.
     * @param newIndex    The new selection.
     */
    private void notifyListeners(final int oldIndex, final int newIndex) {
        PlaylistBrowser plBrowser;

        for (final Enumeration e = selectionListeners.elements(); e.hasMoreElements();) {
            // Each selection listener is cast to PlaylistBrowser and told the old and new indexes,
            // in registration order.
            plBrowser = (PlaylistBrowser) e.nextElement();
            plBrowser.onSelectionChanged(oldIndex, newIndex);
        }
    }

    /**
     * Adds a playlist browser to be told of selection changes.
     *
     * @param pBrowser The playlist browser.
     */
    public final void addSelectionListener(final PlaylistBrowser pBrowser) {
        selectionListeners.addElement(pBrowser);
    }

    /**
     * Removes a playlist browser from the selection listeners.
     *
     * @param pBrowser The playlist browser.
     */
    public final void removeSelectionListener(final PlaylistBrowser pBrowser) {
        selectionListeners.removeElement(pBrowser);
    }

    protected final void layout(){
        Font f;

        if((f = this.getFont()) == null) {
            f = Font.getDefaultFont();
        }

        // Row height is the font height plus padding. A 100-pixel list with a 14-pixel font and
        // padding 2 gets 16-pixel rows and 6 visible rows; the leftover 4 pixels stay unused.
        final int height = f.getHeight() + padding;
        visibleRows = this.getHeight() / height;

        // The marquee range depends on the list width, so it is recomputed for the new size.
        this.resetMarquee();
        scrollbar.setWidth(5);
        scrollbar.setHeight(this.getHeight() - 2);
        scrollbar.setPosition(this.getWidth() - scrollbar.getWidth(), 1);

        // Highlight width: with width 120 and a visible 5-pixel scrollbar, w is 120 - 3 - 1 - 5 =
        // 111.
        int w = this.getWidth() - 3;

        // The highlight image is built only while none exists, so later layouts keep the first one
        // even if the size changes.
        if (backImage == null) {
            int scrtotal = 1;

            if (showScrollbar && items.size() - visibleRows > 0) {
                scrtotal += scrollbar.getWidth();
            }

            w -= scrtotal;

            if (gradient >= 0) {
                backImage = ImageUtils.createGradientImage(w, height, backColor, (int) gradient, (int) (gradient >> 32) & 0xFF);
            }
            else if ((backColor >>> 24 > 0) && (backColor >>> 24 < 255)) {
                backImage = ImageUtils.createSolidImage(w, height, backColor);
            }
        }

        super.layout();
    }

    protected final void paintContent(final Graphics g) {
        super.paintContent(g);

        int scrtotal = 1;
        // Hidden by default each frame and shown only when there are more items than rows. For
        // example, 30 items and 6 rows give a max of 24, with the value at topIndex.
        scrollbar.setVisible(false);

        if (showScrollbar) {
            scrollbar.setValue(topIndex);
            scrollbar.setMax(items.size() - visibleRows);

            if (scrollbar.getMax() > 0) {
                scrollbar.setVisible(true);
                scrtotal += scrollbar.getWidth();
            }
        }

        if (scrollbar.isVisible()) {
            // The scrollbar paints at its own origin, so the graphics origin moves to its position
            // and is moved back afterwards.
            g.translate(scrollbar.getX(), scrollbar.getY());
            scrollbar.paint(g);
            g.translate(-scrollbar.getX(), -scrollbar.getY());
        }

        // Text starts half of padding plus 2 down, e.g. 2 pixels for padding 2.
        int y = ((padding + 2) >> 1);
        int x = 0;
        Font f;

        if((f = this.getFont()) == null) {
            f = Font.getDefaultFont();
        }

        g.setFont(f);
        int w = this.getWidth() - 3 - scrtotal;
        final int h = f.getHeight() + padding;

        ImageItem item;
        final int fColor = this.getForegroundColor();
        int magnitude = 1;

        // magnitude is 10 raised to the digit count of the size, e.g. 1000 for 125 items. Index 7
        // then becomes "1007." and is shown as "007.", zero-padded.
        for (int i = 0; i < String.valueOf(items.size()).length(); i++) {
            magnitude *= 10;
        }

        // During a page scroll, maxVisible widens the rows drawn so that both the old and the new
        // page are covered.
        int visibleItems = ((maxVisible > 0)? maxVisible : visibleRows);
        int firstRow, iconWidth, textOffset;

        // When scrolling from an older top, drawing starts at that row and y moves up by the rows
        // in between. From scrollFrom 0 to topIndex 6 with 16-pixel rows, y starts at 2 - 96 =
        // -94.
        if (scrollFrom >= 0) {
            y -= (topIndex - scrollFrom) * h;
            firstRow = scrollFrom;
        }
        else {
            firstRow = topIndex;
        }

        // One row more than visibleItems is walked so a partly shown bottom row is drawn. y
        // advances for every row, even ones skipped for lying wholly outside the list.
        for (int i = firstRow; i <= firstRow + visibleItems; i++) {
            if ((y + scrollOffset + h >= 0) && (y + scrollOffset < this.getHeight())) {
                item = (ImageItem) items.get(i);

                // a missing entry takes up no row
                if (item == null) {
                    continue;
                }

                if (item == items.getSelected()) {
                    if (backColor >>> 24 != 255) {
                        if (backImage != null) {
                            // The image is centred in the highlight width and in the row, then
                            // raised by half the padding to line up with the text.
                            final int imageX = 2 + ((w - backImage.getWidth()) >> 1);
                            final int imageY = y + ((h - backImage.getHeight()) >> 1);
                            g.drawImage(backImage, imageX, imageY + scrollOffset - (padding >> 1), 0);
                        }
                        else {
                            g.setColor(backColor);
                            g.fillRect(2, y + scrollOffset - (padding >> 1), w, h);
                        }
                    }

                    // The selected item records its position in list coordinates, without
                    // scrollOffset.
                    item.setPosition(x + 2, y);
                    g.setColor(textColor);
                    // Only the selected row moves sideways with the marquee.
                    textOffset = marqueeOffset;
                }
                else {
                    textOffset = 0;
                    g.setColor(fColor);
                }

                // The icon column is as wide as a row is tall, and icons are centred in it. The
                // two branches below that find no icon set iconWidth to 0, moving the text to x 2.
                iconWidth = h;
                final int iconX = x + 2 + (h >> 1);
                final int iconY = y + (h >> 1) - (padding >> 1) + scrollOffset;

                if (item.isCheckable()) {
                    // mode 1: single choice, mode 2: multiple choice
                    if (selectionMode == 1) {
                        if ((item == chosenItem) && (checkedIcon != null)) {
                            g.drawImage(checkedIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (uncheckedIcon != null) {
                            g.drawImage(uncheckedIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    else if (selectionMode == 2) {
                        if (item.isChecked() && (checkedIcon != null)) {
                            g.drawImage(checkedIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (uncheckedIcon != null) {
                            g.drawImage(uncheckedIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    else if (item.getIcon() != null) {
                        g.drawImage(item.getIcon(), iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else {
                        iconWidth = 0;
                    }
                }
                else if (item.getIcon() != null) {
                    g.drawImage(item.getIcon(), iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    iconWidth = 0;
                }

                // The clip is saved and restored around each row, so the narrowed clip for one
                // title does not cut later rows or other painting.
                final int g_clipX      = g.getClipX();
                final int g_clipY      = g.getClipY();
                final int g_clipWidth  = g.getClipWidth();
                final int g_clipHeight = g.getClipHeight();

                // Text is cut to the row area right of the icon, so a marquee-shifted title cannot
                // spill over the icon or onto other rows.
                g.clipRect(2 + iconWidth, y + scrollOffset, w - iconWidth - 1, h);

                if (showIndex && item.isCheckable()) {
                    // the leading 1 of the padded number is cut off
                    g.drawString((((i + magnitude) + ".") + (item.getTitle())).substring(1), 2 + iconWidth + textOffset, y + scrollOffset, 0);
                }
                else {
                    g.drawString(item.getTitle(), 2 + iconWidth + textOffset, y + scrollOffset, 0);
                }

                g.setClip(g_clipX, g_clipY, g_clipWidth, g_clipHeight);
            }

            y += h;
        }
    }

    public final boolean animate() {
        boolean updated = false;

        // A scroll animation takes the frame before the marquee. The offset moves toward 0 by
        // scrollStep and stops there, e.g. 96 with step 24 gives 72, 48, 24 and 0.
        if (scrolling) {
            if (scrollOffset > 0) {
                scrollOffset -= scrollStep;

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            else if (scrollOffset < 0) {
                scrollOffset += scrollStep;

                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            else {
                // The call after the offset reaches 0 ends the animation and resets maxVisible and
                // scrollFrom, so paintContent draws from topIndex again.
                scrolling = false;
                maxVisible = -1;
                scrollFrom = -1;
            }

            updated = true;
        }
        else if ((marqueeRange > 0) && (marqueeTime + marqueeDelay < System.currentTimeMillis())) {
            marqueeTime = System.currentTimeMillis();
            updated = true;

            // Moves left until the offset reaches -marqueeRange, then right until it passes 0, and
            // repeats.
            if (!marqueeBack) {
                marqueeOffset -= marqueeStep;

                if (marqueeOffset <= -marqueeRange) {
                    marqueeBack = true;
                }
            }
            else {
                marqueeOffset += marqueeStep;

                if (marqueeOffset > 0) {
                    marqueeBack = false;
                }
            }
        }

        return updated;
    }

    public final void keyPressed(final int key) {
        super.keyPressed(key);
        this.moveSelection(key);
    }

    private void moveSelection(final int key) {
        // -2 moves to the next item, -1 to the previous one
        if (key == -2) {
            final int oldIndex = items.getSelectedIndex();

            items.selectNext();

            // Nothing happens if the selection did not move, e.g. selectNext on a single item.
            if (oldIndex != items.getSelectedIndex()) {
                this.ensureVisible();
                this.resetMarquee();
                this.requestUpdate();
                this.notifyListeners(oldIndex, items.getSelectedIndex());
            }
        }
        else if (key == -1) {
            final int oldIndex = items.getSelectedIndex();

            items.selectPrevious();

            if (oldIndex != items.getSelectedIndex()) {
                this.ensureVisible();
                this.resetMarquee();
                this.requestUpdate();
                this.notifyListeners(oldIndex, items.getSelectedIndex());
            }
        }
    }

    public final void keyReleased(final int key) {
        // -5 is the fire key
        if (key == -5) {
            ImageItem selItem = this.getSelectedItem();

            if (selItem != null) {
                // Mode 2 toggles the check; any other mode, 0 included, records the item as
                // chosen.
                if (selItem.isCheckable()) {
                    switch (selectionMode) {
                        case 2:
                            selItem.setChecked(!selItem.isChecked());
                            this.requestUpdate();
                            break;
                        default:
                            this.chosenItem = selItem;
                            this.requestUpdate();
                            break;
                    }
                }

                // Posted for every selected item, checkable or not.
                this.postAction(selItem);
            }
        }

        super.keyReleased(key);
    }

    public final void keyRepeated(final int key) {
        // Unlike keyPressed, the selection moves before the superclass handles the key.
        this.moveSelection(key);
        super.keyRepeated(key);
    }

    public final void pageDown() {
        final int oldIndex = items.getSelectedIndex();
        int target = oldIndex + visibleRows;

        // target equals oldIndex only when visibleRows is 0.
        if (target != oldIndex) {
            // Past the end, the last item is selected and the view jumps to the last page, with no
            // animation.
            if (target > items.size() - 1) {
                target = items.size() - 1;
                items.setSelectedIndex(target);
                topIndex = items.size() - visibleRows;
            }
            else {
                // The selection keeps its screen row. In a 30-item list with 6 rows, top 10 and
                // index 12, rowOffset is 2 and index 18 puts the top at 16. Delta 6 with 16-pixel
                // rows gives an offset of 96 and a step of 24.
                final int rowOffset = oldIndex - topIndex;
                // paintContent starts drawing from the old top, so the rows slide in from there.
                scrollFrom = topIndex;
                items.setSelectedIndex(target);
                final int delta = items.getSelectedIndex() - oldIndex;
                Font f;

                if ((f = this.getFont()) == null) {
                    f = Font.getDefaultFont();
                }

                final int height = f.getHeight() + padding;
                maxVisible = (visibleRows << 1);
                topIndex = items.getSelectedIndex() - rowOffset;
                final int maxTop = items.size() - visibleRows;

                if (topIndex > maxTop) {
                    topIndex = maxTop;
                }

                if (topIndex < 0) {
                    topIndex = 0;
                }

                scrollOffset = delta * height;
                scrollStep = Math.abs(scrollOffset) >> 2;
                scrolling = true;
            }

            this.resetMarquee();
            this.requestUpdate();
            this.notifyListeners(oldIndex, items.getSelectedIndex());
        }
    }

    public final void pageUp() {
        final int oldIndex = items.getSelectedIndex();
        int target = oldIndex - visibleRows;

        if (target != oldIndex) {
            // Before the first item, the selection and the view jump to 0 with no animation.
            if (target < 0) {
                items.setSelectedIndex(0);
                topIndex = 0;
            }
            else {
                // Same row-keeping as pageDown, but delta is negative, so the offset is negative
                // and the rows slide the other way, without scrollFrom being set.
                final int rowOffset = oldIndex - topIndex;
                items.setSelectedIndex(target);
                final int delta = items.getSelectedIndex() - oldIndex;
                Font f;

                if ((f = this.getFont()) == null) {
                    f = Font.getDefaultFont();
                }

                final int h = f.getHeight() + padding;
                topIndex = items.getSelectedIndex() - rowOffset;
                maxVisible = (visibleRows << 1);

                if (topIndex < 0) {
                    topIndex = 0;
                }

                scrollOffset = delta * h;
                scrollStep = Math.abs(scrollOffset) >> 2;
                scrolling = true;
            }

            this.resetMarquee();
            this.requestUpdate();
            this.notifyListeners(oldIndex, items.getSelectedIndex());
        }
    }

    /**
     * Makes sure the selected item is visible.
     */
    private void ensureVisible() {
        // Row of the selection relative to the top row; negative when it lies above the window.
        final int i = items.getSelectedIndex() - topIndex;

        Font f;

        if((f = this.getFont()) == null) {
            f = Font.getDefaultFont();
        }

        final int h = f.getHeight() + 2;

        if (i < 0) {
            // selectedIndex is above visible region
            scrollOffset = i * h;
            // For example, one row above with 16-pixel rows gives an offset of -16 and makes the
            // selection the top row.
            topIndex = items.getSelectedIndex();
            maxVisible = (visibleRows + 1);
        }
        else if (i >= visibleRows - 1) {
            // selectedIndex is below visible region
            scrollOffset = (i - visibleRows + 1) * h;
            // With 6 rows, top 0 and the selection at 6, i is 6, the offset is 16, the top is 1
            // and scrollFrom is 0. Selecting row 5 instead gives offset 0 and leaves the top at 0.
            topIndex = items.getSelectedIndex() - visibleRows + 1;
            scrollFrom = topIndex - 1;
            maxVisible = (visibleRows + 1);
        }

        // When neither branch applies, the previous offset is kept; scrolling is still set, and
        // with an offset of 0 animate ends it on its next call.
        scrollStep = Math.abs(scrollOffset) >> 2;
        scrolling = true;
    }

    /**
     * Selects a certain entry in this list.
     *
     * @param index  Index of the entry to select.
     */
    public final void setSelectedIndex(final int index) {
        final int oldIndex = items.getSelectedIndex();

        // Out-of-range indexes are ignored without notifying anyone.
        if ((index < 0) || (index >= items.size())) {
            return;
        }

        items.setSelectedIndex(index);

        // move the view when the index lies in the last visible row or below, or above it
        if (index > topIndex + visibleRows - 2 || index < topIndex) {
            topIndex = index;
        }

        // For example, with 10 items and 6 rows, index 8 would put the top at 8, which is cut to
        // 4.
        final int maxTop = items.size() - visibleRows;

        if (topIndex > maxTop) {
            topIndex = ((maxTop > 0)? maxTop : 0);
        }

        if (oldIndex != items.getSelectedIndex()) {
            this.resetMarquee();
            this.notifyListeners(oldIndex, items.getSelectedIndex());
        }

        // A repaint is requested even when the index did not change.
        this.requestUpdate();
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Restarts the marquee animation.
     */
    public final void resetMarquee() {
        Component sItem = items.getSelected();

        if (sItem != null) {
            int textWidth = 0;
            Font f;

            if ((f = this.getFont()) == null) {
                f = Font.getDefaultFont();
            }

            if (sItem.getTitle() != null) {
                textWidth = f.stringWidth(sItem.getTitle());
            }

            // The selected item's size is set to its title width and a row height, which the range
            // below reads.
            sItem.setSize(textWidth, f.getHeight() + 2);
            // For example, a 200-pixel title in a 120-pixel list with an 18-pixel item height
            // gives 200 - 120 + 54 = 134. A title short enough makes it negative, and the marquee
            // stays off.
            marqueeRange = textWidth - this.getWidth() + (sItem.getHeight() * 3);
        }
        else {
            marqueeRange = -1;
        }

        marqueeOffset = 0;
        marqueeBack = false;
        marqueeTime = System.currentTimeMillis();
    }

    public final int getSelectionMode() {
        return selectionMode;
    }

    public final void setSelectionMode(int selectionMode) {
        // Checks are cleared only when switching to mode 0, and chosenItem is left as it is; a
        // repaint is requested either way.
        if (selectionMode != this.selectionMode) {
            this.selectionMode = selectionMode;
            ImageItem currItem;

            if (selectionMode == 0) {
                for (final Enumeration e = items.elements(); e.hasMoreElements();) {
                    if (((currItem = (ImageItem) e.nextElement()) != null) && currItem.isCheckable()) {
                        currItem.setChecked(false);
                    }
                }
            }
        }

        this.requestUpdate();
    }

    public final Enumeration elements() {
        return items.elements();
    }

    public final boolean swapItems(final int id0, final int id1) {
        return items.swapItems(id0, id1);
    }

    public final ProgressBar getScrollbar() {
        return scrollbar;
    }

    public final void setScrollbar(ProgressBar scrollbar) {
        this.scrollbar = scrollbar;
    }

    protected final void activate() {
        // Activation selects the first row; on an empty list the stored index becomes 0, as in
        // clear.
        items.setSelectedIndex(0);
        super.activate();
    }

    /**
     * Lets the queued observer notifier run the event on the event thread.
     */
    static void runNotifyObservers(final ItemList list, final int eventId, final int value) {
        list.notifyObservers(eventId, value);
    }
}
