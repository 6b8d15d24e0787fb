/*
 * Holds an ordered list of child components and one selected index. Adding makes the container the
 * child's parent and activates the child if it is not attached. Removing clears the parent,
 * deactivates the child and pulls the selection back inside the list. select, selectNext and
 * selectPrevious go through setSelectedIndex, which clamps the index, unfocuses and hides the old
 * selection, then focuses and shows the new one, passing each to the dispatcher. activate and
 * deactivate reach the children before the container's own.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ItemContainer extends Component {
    private Vector items          = new Vector();
    /**
     * -1 means nothing is selected; getSelected also returns null for any other out-of-range
     * value.
     */
    private int    selectedIndex  = -1;
    private EventDispatcher dispatcher = new EventDispatcher();

    final boolean add(final Component item) {
        // A child that already has a parent is refused, so an item is never owned by two
        // containers at once.
        if ((item == null) || (item.getParent() != null)) {
            return false;
        }

        item.setParent(this);
        items.addElement(item);

        if (!item.isAttached()) {
            item.activate();
        }

        return true;
    }
    final boolean insert(final Component item, final int index) {
        if ((item == null) || (item.getParent() != null)) {
            return false;
        }

        item.setParent(this);

        // An index at or past the end appends, so inserting at 7 into 3 items puts the item at
        // position 3.
        if (index < items.size()) {
            items.insertElementAt(item, index);
        }
        else {
            items.addElement(item);
        }

        if (!item.isAttached()) {
            item.activate();
        }

        return true;
    }

    final boolean removeAt(final int index) {
        if ((index < 0) || (index > items.size() - 1)) {
            return false;
        }

        final Component item = (Component) items.elementAt(index);
        item.setParent(null);

        if (item.isAttached()) {
            item.deactivate();
        }

        if (items.removeElement(item)) {
            // Only the upper bound is clamped: removing the last of 3 items while index 2 is
            // selected gives 1, and emptying the list gives -1.
            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }

            return true;
        }

        return false;
    }

    final void clear() {
        while (items.size() > 0) {
            this.removeAt(0);
        }

        selectedIndex = -1;
    }

    final void select(final Component item) {
        // indexOf gives -1 for an item not held here, which clears the selection.
        this.setSelectedIndex(items.indexOf(item));
    }

    final Component get(final int index) {
        try {
            return (Component) items.elementAt(index);
        }
        catch (final Exception f) {
            return null;
        }
    }

    final int indexOf(final Component item) {
        return items.indexOf(item);
    }

    protected final void activate() {
        Component item;

        for (final Enumeration e = items.elements(); e.hasMoreElements();) {
            if (!(item = (Component) e.nextElement()).isAttached()) {
                item.activate();
            }
        }

        super.activate();
    }

    protected void deactivate() {
        for (final Enumeration e = items.elements(); e.hasMoreElements();) {
            ((Component) e.nextElement()).deactivate();
        }

        super.deactivate();
    }

    public final Component getSelected() {
        return (((selectedIndex >= 0) && (selectedIndex < items.size()))? (Component) items.elementAt(selectedIndex) : null);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final boolean swapItems(final int id0, final int id1){
        try{
            // Both reads run before either write, so a bad index throws before any change and the
            // order stays as it was.
            final Object temp1 = items.elementAt(id0);
            final Object temp2 = items.elementAt(id1);
            items.setElementAt(temp2, id0);
            items.setElementAt(temp1, id1);
            return true;
        } catch(final Exception e){
            return false;
        }
    }

    public final void setSelectedIndex(final int selectedIndex) {
        int pIndex = selectedIndex;

        // -1 passes unchanged; other values are clamped into the list, e.g. with 4 items 9 becomes
        // 3 and -5 becomes 0. On an empty list any value but -1 ends as 0, which getSelected still
        // reports as no selection.
        if (pIndex != -1) {
            if (pIndex >= items.size()) {
                pIndex = items.size() - 1;
            }

            if (pIndex < 0) {
                pIndex = 0;
            }
        }

        if (pIndex != this.selectedIndex) {
            Component curr;

            if ((curr = this.getSelected()) != null) {
                curr.setFocused(false);
                curr.onHide();
                dispatcher.dispatchAsync(curr);
            }

            this.selectedIndex = pIndex;

            if ((curr = this.getSelected()) != null) {
                curr.setFocused(true);
                curr.onShow();
                dispatcher.dispatchAsync(curr);
            }
        }
    }

    public final void selectNext() {
        if (items.size() == 0) {
            return;
        }

        // Wraps around: with 3 items, 2 goes to 0, and -1 also goes to 0.
        this.setSelectedIndex((selectedIndex + 1) % items.size());
    }

    public final void selectPrevious() {
        int pIndex = selectedIndex - 1;

        // From 0 or -1 this wraps to the last item; on an empty list it gives -1.
        if (pIndex < 0) {
            pIndex = items.size() - 1;
        }

        this.setSelectedIndex(pIndex);
    }

    public final int size() {
        return items.size();
    }

    public final Enumeration elements() {
        return items.elements();
    }
}
