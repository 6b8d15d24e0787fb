/*
 * Tracks which screen regions changed and repaints only those, over a layered screen made of a
 * root dialog layer, overlay items, an open menu chain and a sub-panel. Child updates reach
 * propagateUpdate, which turns the child's clip area into screen coordinates, stores it through
 * addDirtyRect under a lock and asks AppDisplay to repaint. paintContent then swaps the filled
 * rect buffer with the spare one and repaints each region, or calls paint for the whole screen
 * when a full repaint is flagged or nothing usable was collected. Key and pointer input goes to
 * the sub-panel, the focused root layer or the front-most item, in that order, and animateItems
 * steps registered animated components.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DirtyScreen extends ItemContainer {

    /**
     * The dialog adopted by setRootLayer; it is painted beneath the overlay items but gets key and
     * pointer input ahead of them when focused.
     */
    private Dialog rootLayer;

    private boolean fullScreen = true;

    /**
     * Double buffer of ten slots each: addDirtyRect writes into dirtyRects while painting reads
     * spareRects, and paintContent swaps them under the lock, so an eleventh pending rect forces a
     * full repaint instead of being stored.
     */
    private Rect[] dirtyRects = new Rect[10], spareRects = new Rect[10];
    /**
     * dirtyCount counts rects waiting in dirtyRects; paintCount counts the rects in spareRects for
     * the paint in progress and is read by paintWidget.
     */
    private int dirtyCount = 0, paintCount = 0;
    private Vector animatedItems;
    /**
     * Starts true so the first paint covers the whole screen; it is set again on a focus or
     * visibility change, on buffer overflow and when a parentless screen requests an update.
     */
    private boolean fullRepaint = true;
    /**
     * Guards dirtyRects, dirtyCount and the buffer swap so that adding a rect and swapping buffers
     * cannot interleave.
     */
    private Object lock = new Object();

    public final boolean isFullScreen() {
        return this.fullScreen;
    }

    public final void addAnimated(Component item) {
        if (animatedItems == null) {
            animatedItems = new Vector();
        }
        // Duplicates are ignored, so each item is animated once per frame.
        if (!animatedItems.contains(item)) {
            animatedItems.addElement(item);
        }
    }

    public final void removeAnimated(Component item) {
        if (animatedItems != null) {
            animatedItems.removeElement(item);
        }
    }

    final boolean hasAnimatedItems() {
        return animatedItems != null && animatedItems.size() > 0;
    }

    public final Dialog getRootLayer() {
        return rootLayer;
    }

    /**
     * Passing null detaches the current layer; a non-null layer is adopted only if it has no
     * parent yet, otherwise the call does nothing.
     */
    public final void setRootLayer(Dialog layer) {
        if (layer == null && rootLayer != null) {
            rootLayer.setParent(null);
            rootLayer = null;
        } else if (layer != null && layer.getParent() == null) {
            layer.setParent(this);
            rootLayer = layer;
        }
    }

    protected final void layout() {
        // The root layer is not one of the container's elements, so it is invalidated here before
        // the superclass lays out the items.
        if (rootLayer != null) rootLayer.invalidate(true);
        super.layout();
    }

    protected final void paintContent(Graphics g) {
        // Swap the collected dirty rects with the spare buffer
        synchronized (lock) {
            paintCount = dirtyCount;
            Rect[] temp = dirtyRects;
            dirtyRects = spareRects;
            spareRects = temp;
            dirtyCount = 0;
        }
        // A full paint is used when flagged, when no rects were collected (paintCount 0, e.g. a
        // repaint not triggered by propagateUpdate), or when the count exceeds the buffer.
        if (fullRepaint || spareRects == null || paintCount > spareRects.length || paintCount < 1) {
            paint(g); // Do repaint everything
            fullRepaint = false; // Clear the flag
        } else {
            // The original clip is saved because clipRect only narrows it; without restoring it,
            // the second dirty rect would be intersected with the first.
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            for (int i = 0; i < paintCount; i++) {
                g.clipRect(spareRects[i].getX(), spareRects[i].getY(), spareRects[i].getWidth(), spareRects[i].getHeight());
                super.paintContent(g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // We next paint each sub-panel that overlaps the dirty area
            if (rootLayer != null) paintWidget(g, rootLayer);
            // Each item is repainted once per dirty rect it overlaps, using that overlap as the
            // clip.
            for (Enumeration e = elements(); e.hasMoreElements(); ) paintWidget(g, (Component) e.nextElement());
            // Then we paint the active menu and its selected sub-panels
            if (rootLayer != null) {
                Menu next = rootLayer.getActiveItem();
                // With one rect each menu is clipped to it by paintWidget; with several, each menu
                // in the chain is painted once under the current clip instead of once per
                // overlapping rect.
                if (paintCount == 1) {
                    // OPT: If we only have one dirty rectangle
                    for (; next != null; next = next.getSelectedSubPanel()) paintWidget(g, next);
                } else {
                    for (; next != null; next = next.getSelectedSubPanel()) {
                        g.translate(next.getX(), next.getY());
                        next.paintContent(g);
                        g.translate(-next.getX(), -next.getY());
                    }
                }
            }
            Component subPanel;
            if ((subPanel = this.getSubPanel()) != null) this.paintWidget(g, subPanel);
        }
        // Reset so paintWidget sees no stale rects until the next swap.
        paintCount = 0; // Clear count in anticipation of any new updates that may occur
    }

    // Repaints the whole screen
    public void paint(Graphics g) {
        super.paintContent(g);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        if (rootLayer != null && rootLayer.isVisible()) {
            if (rootLayer.isNeedsLayout()) rootLayer.layout();
            g.translate(rootLayer.getX(), rootLayer.getY());
            rootLayer.paintContent(g);
            g.translate(-rootLayer.getX(), -rootLayer.getY());
        }
        Component item;
        for (Enumeration e = elements(); e.hasMoreElements(); ) {
            if ((item = (Component) e.nextElement()).isVisible()) {
                if (item.isNeedsLayout()) item.layout();
                g.translate(item.getX(), item.getY());
                g.clipRect(0, 0, item.getWidth(), item.getHeight());
                item.paintContent(g);
                g.translate(-item.getX(), -item.getY());
                // Restores the clip that clipRect narrowed to this item, so the next item is not
                // cut to it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        if (rootLayer != null) {
            Menu menu = rootLayer.getActiveItem();
            // The chain stops at the first hidden menu, so submenus of a hidden menu are not
            // drawn.
            while (menu != null && menu.isVisible()) {
                g.translate(menu.getX(), menu.getY());
                menu.paintContent(g);
                g.translate(-menu.getX(), -menu.getY());
                menu = menu.getSelectedSubPanel();
            }
        }
        Component subPanel;
        if ((subPanel = this.getSubPanel()) != null && subPanel.isVisible()) {
            g.translate(subPanel.getX(), subPanel.getY());
            subPanel.paintContent(g);
            g.translate(-subPanel.getX(), -subPanel.getY());
        }
    }

    /**
     * The clip is the overlap of a dirty rect and the child's bounds, set in screen coordinates
     * before translating, so a child overlapping two rects is painted twice, once per overlap;
     * children needing layout are laid out first.
     */
    private void paintWidget(Graphics g, Component child) {
        if (!child.isVisible()) return;
        if (child.isNeedsLayout()) child.layout();

        // Get the clip and paint each dirty rect
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        Rect clip;
        for (int i = 0; i < paintCount; i++) {
            if ((clip = Rect.intersect(spareRects[i], child.getBounds())) != null) {
                g.clipRect(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight());
                g.translate(child.getX(), child.getY());
                child.paintContent(g);
                g.translate(-child.getX(), -child.getY());
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Adds an overlay component to the screen.
     */
    public final boolean addOverlay(Component overlay) {
        return this.add(overlay);
    }

    /**
     * A sub-panel takes every key exclusively; otherwise an enabled, focused root layer does;
     * otherwise the superclass handles the key and then the selected item gets it if enabled.
     */
    public void keyPressed(int key) {
        if (this.getSubPanel() != null) {
            this.getSubPanel().keyPressed(key);
        } else if (rootLayer != null && rootLayer.isEnabled() && rootLayer.isFocused()) {
            rootLayer.keyPressed(key);
        } else {
            super.keyPressed(key);
            if (getSelected() != null && getSelected().isEnabled()) {
                getSelected().keyPressed(key);
            }
        }
    }

    public final void keyRepeated(int key) {
        if (this.getSubPanel() != null) {
            this.getSubPanel().keyRepeated(key);
        } else if (rootLayer != null && rootLayer.isEnabled() && rootLayer.isFocused()) {
            rootLayer.keyRepeated(key);
        } else {
            super.keyRepeated(key);
            if (getSelected() != null && getSelected().isEnabled()) {
                getSelected().keyRepeated(key);
            }
        }
    }

    public void keyReleased(int key) {
        if (this.getSubPanel() != null) {
            this.getSubPanel().keyReleased(key);
        } else if (rootLayer != null && rootLayer.isEnabled() && (rootLayer.isFocused() || key == -6 || key == -7)) {
            rootLayer.keyReleased(key);
        } else {
            super.keyReleased(key);
            if (getSelected() != null && getSelected().isEnabled()) {
                getSelected().keyReleased(key);
            }
        }
    }

    public final void onPointerReleased(int x, int y) {
        // The bounds test is strict, so a point on the layer's left or top edge (x equal to
        // getX()) falls through to the items; coordinates are passed relative to the layer, e.g.
        // layer at (0,100) and press at (40,150) gives (40,50).
        if (rootLayer != null && (rootLayer.isFocused() || (rootLayer.isVisible() && x > rootLayer.getX() && y > rootLayer.getY() && x < rootLayer.getX() + rootLayer.getWidth() && y < rootLayer.getY() + rootLayer.getHeight()))) {
            rootLayer.onPointerReleased(x - rootLayer.getX(), y - rootLayer.getY());
        } else {
            // Fall back to front-most screen item under point
            Component item, front = null;
            // Items paint in order, so the last matching item is the front-most and gets the
            // event; a disabled one gets nothing.
            for (Enumeration e = elements(); e.hasMoreElements(); ) {
                if ((item = (Component) e.nextElement()).isVisible() && x > item.getX() && y > item.getY() && x < item.getX() + item.getWidth() && y < item.getY() + item.getHeight()) {
                    front = item;
                }
            }
            if (front != null && front.isEnabled()) front.onPointerReleased(x - front.getX(), y - front.getY());
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (rootLayer != null && (rootLayer.isFocused() || (rootLayer.isVisible() && x > rootLayer.getX() && y > rootLayer.getY() && x < rootLayer.getX() + rootLayer.getWidth() && y < rootLayer.getY() + rootLayer.getHeight()))) {
            rootLayer.onPointerPressed(x - rootLayer.getX(), y - rootLayer.getY());
        } else {
            // Fall back to front-most screen item under point
            Component item, front = null;
            // As in onPointerReleased, the last visible item containing the point wins, and a
            // disabled winner receives nothing.
            for (Enumeration e = elements(); e.hasMoreElements(); ) {
                if ((item = (Component) e.nextElement()).isVisible() && x > item.getX() && y > item.getY() && x < item.getX() + item.getWidth() && y < item.getY() + item.getHeight()) {
                    front = item;
                }
            }
            if (front != null && front.isEnabled()) front.onPointerPressed(x - front.getX(), y - front.getY());
        }
    }

    protected final void animateItems() {
        // Items are only animated when no sub-panel or focused root layer is covering
        // the screen.
        if (animatedItems != null && getSubPanel() == null && (rootLayer == null || !rootLayer.isFocused())) {
            // Indexed access over the Vector; each item whose animate() returns true asks for its
            // own repaint.
            for (int i = 0; i < animatedItems.size(); i++) {
                Component item = (Component) animatedItems.elementAt(i);
                if (item.animate()) item.requestUpdate();
            }
        }
    }

    public final void setFocused(boolean f) {
        if (f != isFocused()) {
            super.setFocused(f);
            // Only a real change in focus forces the full repaint.
            fullRepaint = true;
        }
    }

    public final void setVisible(boolean v) {
        if (v != isVisible()) {
            super.setVisible(v);
            // Only a real change in visibility forces the full repaint.
            fullRepaint = true;
        }
    }

    protected final void propagateUpdate(Component c) {
        if (!isVisible()) return;
        // The clip area is relative to c and is shifted into screen coordinates by mutating the
        // returned Rect; e.g. c at (10,20) with clip (5,5,30,10) yields dirty rect (15,25,30,10).
        // With no clip area the whole bounds are copied.
        Rect clip = c.getClipArea();
        if (clip == null) {
            clip = new Rect(c.getBounds());
        } else {
            clip.setX(c.getX() + clip.getX());
            clip.setY(c.getY() + clip.getY());
        }

        // A menu update is dropped while other dirty rects are pending
        if (c instanceof Menu && dirtyCount > 0) return;

        // A menu without background alpha is scheduled on its own
        if (c instanceof Menu && (c.getBackgroundColor() >>> 24) <= 0) {
            // The unsigned shift yields the alpha byte as 0 to 255, so this branch is taken only
            // at zero alpha; the repaint targets the menu itself and no dirty rect is recorded.
            AppDisplay.getInstance().requestRepaint(c);
            return;
        }

        if (c instanceof Menu) {
            // dirtyCount is 0 here because pending rects returned earlier, so replacing leaves
            // this menu rect as the only one.
            addDirtyRect(clip, true);
        } else {
            // Also mark the open menu chain as dirty
            Menu active = null;
            if (!(c instanceof Menu) && rootLayer != null && (active = rootLayer.getActiveItem()) != null) {
                // When a menu is open, the updated area and the bounds of every menu in the open
                // chain are queued, so menus drawn over the changed area are repainted too.
                addDirtyRect(clip, false);
                for (; active != null; active = active.getSelectedSubPanel()) {
                    addDirtyRect(active.getBounds(), false);
                }
            }
            addDirtyRect(clip, false);
        }

        // Schedule a repaint of the screen
        AppDisplay.getInstance().requestRepaint(this);
    }

    /**
     * replaceAll true replaces all pending rects with this one; when the buffer is full, the next
     * paint covers the whole screen instead.
     */
    private void addDirtyRect(Rect clip, boolean replaceAll) {
        // A new rect inside an existing one is skipped, but existing rects inside the new one are
        // kept; when all ten slots are full, an extra rect sets fullRepaint and the next paint
        // redraws everything.
        synchronized (lock) {
            if (clip != null && dirtyCount < dirtyRects.length) {
                if (replaceAll) {
                    dirtyRects[0] = clip;
                    dirtyCount = 1;
                } else {
                    for (int i = 0; i < dirtyCount; i++) {
                        if (dirtyRects[i].contains(clip)) return; // OPT: No need to add this clip - it's contained in the existing
                    }
                    dirtyRects[dirtyCount++] = clip;
                }
            } else if (clip != null) {
                fullRepaint = true;
            }
        }
    }

    public void requestUpdate() {
        // A child screen passes the update to its parent; a standalone visible screen repaints
        // everything.
        if (getParent() != null) {
            getParent().propagateUpdate(this);
        } else if (isVisible()) {
            fullRepaint = true;
            AppDisplay.getInstance().requestRepaint(this);
        }
    }

    /**
     * Removes the previously added overlay component from the screen.
     */
    public final void selectOverlay(Component overlay) {
        super.select(overlay);
    }

    /**
     * Animated items are cleared before the superclass deactivates.
     */
    protected void deactivate() {
        if (animatedItems != null) {
            // Emptying the list stops animateItems from stepping items after deactivation.
            animatedItems.removeAllElements();
        }
        super.deactivate();
    }

}
