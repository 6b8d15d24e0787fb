/*
 * Draws a bar along the bottom of its parent with two menu slots, left and right, and sends key
 * and pointer input to the active slot. While unfocused, a key release of -6 or -7 picks the left
 * or right slot, opens its menu if it has items, and takes focus. While focused, keys go to the
 * open menu until that menu hides itself, which drops focus. Slot menus and their sub menus report
 * changes through propagateUpdate, which places them with placeItem and shows or hides sub menus
 * from their ItemGroup's expanded flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog extends Component
{
  /**
   * Drawn instead of the slot titles while either slot's menu is visible.
   */
  private String[] softKeyLabels = { 
    "Select", "Cancel" };

  private String message = null;

  /**
   * Index 0 holds the left menu and 1 the right.
   */
  private Menu[] slots = new Menu[2];

  /**
   * Holds the index of the active slot, either 0 or 1.
   */
  private int active = 0;

  /**
   * Clearing a slot detaches its old menu. Setting one makes this dialog its parent, activates it,
   * hides it and parks it at (slot * width - 1, -1): (-1, -1) for the left slot and (width - 1,
   * -1) for the right, until placeItem positions it.
   */
  private void setSlot(Menu item, int slot)
  {
    if (item == null)
    {
      if (this.slots[slot] != null) {
        this.slots[slot].setParent(null);
      }
    }
    else
    {
      item.setParent(this);
      item.activate();
      item.setVisible(false);
      
      item.setPosition(slot * getWidth() - 1, -1);
    }
    this.slots[slot] = item;
  }

  public Dialog()
  {
  }

  public Menu getLeftItem()
  {
    return this.slots[0];
  }

  public Menu getRightItem() {
    return this.slots[1];
  }

  public void setLeftItem(Menu item)
  {
    setSlot(item, 0);
  }

  public void setRightItem(Menu item)
  {
    setSlot(item, 1);
  }

  /**
   * Returns null both for an empty slot and for a slot whose menu is closed.
   */
  public Menu getActiveItem()
  {
    if ((this.slots[this.active] != null) && (this.slots[this.active].isVisible()))
    {
      return this.slots[this.active];
    }
    return null;
  }

  public void keyReleased(int keyCode)
  {
    if (isFocused())
    {
      // An empty active slot has no menu to receive the key, so focus is simply dropped.
      if (this.slots[this.active] == null) {
        setFocused(false);
        return;
      }
      this.slots[this.active].keyReleased(keyCode);

      // The menu hid itself in response to the key, so the closing path runs.
      if (!this.slots[this.active].isVisible())
      {
        if (getTransition() != null)
        {
          int x1 = getParent().getAbsoluteX();
          int y1 = getParent().getAbsoluteY();

          int x2 = this.slots[this.active].getX() + x1;
          int y2 = this.slots[this.active].getY() + y1;
          
          int x3;
          // The menu leaves toward the nearer side of the parent. With the parent at absolute x 0
          // and 240 wide, a menu at x 150 is past the middle (120) and exits to x 240, while one
          // at x 10 exits to minus its own width.
          if (x2 > x1 + (getParent().getWidth() >> 1))
            x3 = x1 + getParent().getWidth();
          else {
            x3 = x1 - this.slots[this.active].getWidth();
          }
          int y3;
          // The vertical choice compares the menu's bottom edge, not its top, with the parent's
          // middle.
          if (y2 + this.slots[this.active].getHeight() > y1 + (getParent().getHeight() >> 1))
            y3 = y1 + getParent().getHeight();
          else {
            y3 = y1 - this.slots[this.active].getHeight();
          }
          // Closing passes the menu's current corner (x2, y2) before the off-parent corner (x3,
          // y3). The opening call below passes them in the reverse order.
          Sprite.configure(getTransition(), getParent(), y1, x1, y1, this.slots[this.active], x2, y2, x3, y3, this.slots[this.active]
            .getWidth() >> 2, this.slots[this.active]
            .getHeight() >> 2);
        }
        setFocused(false);
        return;
      }
    }
    else
    {
      // Any other key leaves the previously active slot selected.
      if (keyCode == -6)
        this.active = 0;
      else if (keyCode == -7) {
        this.active = 1;
      }
      if (this.slots[this.active] != null)
      {
        // A menu with no items is never shown, but postAction below still runs for it.
        if (this.slots[this.active].getItemCount() > 0) {
          placeItem(this.slots[this.active]);

          if (getTransition() != null)
          {
            int x1 = getParent().getAbsoluteX();
            int y1 = getParent().getAbsoluteY();

            int x2 = this.slots[this.active].getX() + x1;
            int y2 = this.slots[this.active].getY() + y1;
            int x3;
            if (x2 > x1 + (getParent().getWidth() >> 1))
              x3 = x1 + getParent().getWidth();
            else {
              x3 = x1 - this.slots[this.active].getWidth();
            }
            int y3;
            if (y2 + this.slots[this.active].getHeight() > y1 + (getParent().getHeight() >> 1))
              y3 = y1 + getParent().getHeight();
            else {
              y3 = y1 - this.slots[this.active].getHeight();
            }
            Sprite.configure(getTransition(), getParent(), y1, x1, y1, this.slots[this.active], x3, y3, x2, y2, this.slots[this.active]
              .getWidth() >> 2, this.slots[this.active]
              .getHeight() >> 2);
          }
          setFocused(true);
          this.slots[this.active].setVisible(true);
          getParent().requestUpdate();
        }
        // Runs for every non-empty slot, whether or not its menu was opened.
        postAction(this.slots[this.active]);
      }
    }
  }

  public void keyPressed(int keyCode)
  {
    if (this.slots[this.active] != null) {
      this.slots[this.active].keyPressed(keyCode);
    }
  }

  public void keyRepeated(int keyCode) {
    if (this.slots[this.active] != null)
      this.slots[this.active].keyRepeated(keyCode);
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);

    invalidate(true);
  }

  protected void paintContent(Graphics g)
  {
    super.paintContent(g);

    Font f = getFont();
    if (f == null) {
      f = Font.getDefaultFont();
    }
    g.setFont(f);

    g.setColor(getForegroundColor());

    int labelX = 2;
    int labelY = 2;
    int rightMargin = 2;

    // When a crop region is set, its x, y and width replace the 2-pixel left, top and right
    // margins.
    if (getCropRegion() != null) {
      labelX = getCropRegion().getX();
      labelY = getCropRegion().getY();
      rightMargin = getCropRegion().getWidth();
    }

    // Slot titles show only while both menus are closed. Once either is open, the soft key labels
    // take their place.
    if (((this.slots[0] == null) || (!this.slots[0].isVisible())) && (
      (this.slots[1] == null) || (!this.slots[1].isVisible()))) {
      if ((this.slots[0] != null) && (this.slots[0].getTitle() != null))
        g.drawString(this.slots[0].getTitle(), labelX, labelY, Graphics.TOP | Graphics.LEFT);
      if ((this.slots[1] != null) && (this.slots[1].getTitle() != null))
        g.drawString(this.slots[1].getTitle(), getWidth() - rightMargin, labelY, Graphics.TOP | Graphics.RIGHT);
    }
    else
    {
      //Left soft key label
      g.drawString(this.softKeyLabels[0], labelX, labelY, Graphics.TOP | Graphics.LEFT);
      //Right soft key label
      g.drawString(this.softKeyLabels[1], getWidth() - rightMargin, labelY, Graphics.TOP | Graphics.RIGHT);
    }
    if (this.message != null)
    {
      g.drawString(this.message, getWidth() >> 1, labelY, Graphics.TOP | Graphics.HCENTER);
    }
  }

  protected void layout()
  {
    Font f = getFont();
    if (f == null) {
      f = Font.getDefaultFont();
    }
    if (!isCheckable())
    {
      // The bar spans the parent and is one font line plus 2 pixels tall, sitting 1 pixel above
      // the parent's bottom. A 320-high parent with a 16-pixel font gives height 18 and y 301.
      setSize(getParent().getWidth(), f.getHeight() + 2);
      setPosition(0, getParent().getHeight() - getHeight() - 1);
    }

    super.layout();
  }

  protected void propagateUpdate(Component child)
  {
    // Only menus whose parent is an ItemGroup, that is sub menus, are shown or hidden here. Slot
    // menus are placed and then reported upward like any other child.
    if ((child instanceof Menu))
    {
      placeItem(child);
      if ((child.getParent() instanceof ItemGroup)) {
        ItemGroup group = (ItemGroup)child.getParent();

        // The group is expanded but its sub menu is hidden, so the sub menu slides up from the
        // parent's bottom edge (x2, y3) to (x2, y2) and is shown.
        if ((group.isExpanded()) && (!child.isVisible()))
        {
          if (getTransition() != null)
          {
            int x1 = getParent().getAbsoluteX();
            int y1 = getParent().getAbsoluteY();

            int x2 = child.getX() + x1;
            int y2 = child.getY() + y1;
            int x3 = x2;
            int y3 = getParent().getHeight() + y1;

            Sprite.configure(getTransition(), getParent(), y1, x1, y1, child, x2, y3, x3, y2, 0, 
              y3 - y2 >> 2);
          }
          child.setVisible(true);
          getParent().requestUpdate();
          return;
        }
        // The group is collapsed but its sub menu is visible, so the reverse path runs and the sub
        // menu is hidden.
        if ((!group.isExpanded()) && (child.isVisible()))
        {
          if (getTransition() != null)
          {
            int x1 = getParent().getAbsoluteX();
            int y1 = getParent().getAbsoluteY();

            int x2 = child.getX() + x1;
            int y2 = child.getY() + y1;
            int x3 = x2;
            int y3 = getParent().getHeight() + y1;

            Sprite.configure(getTransition(), getParent(), y1, x1, y1, child, x2, y2, x3, y3, 0, 
              y3 - y2 >> 2);
          }
          child.setVisible(false);
          getParent().requestUpdate();
          return;
        }
      }
    }
    // Everything not handled above, including updates from slot menus, goes to this dialog's
    // parent.
    getParent().propagateUpdate(child);
  }

  /**
   * Positions a menu only when it reports that it needs layout, so repeated updates do not shift
   * it again.
   */
  private void placeItem(Component item) {
    if (!item.isNeedsLayout()) {
      return;
    }
    item.layout();

    if ((item instanceof Menu))
    {
      Component owner = null;
      int labelX = 2;
      int labelY = 2;
      int rightMargin = 2;

      if (getCropRegion() != null) {
        labelX = getCropRegion().getX();
        labelY = getCropRegion().getY();
        rightMargin = getCropRegion().getWidth();
      }
      
      if (item == this.slots[0])
      {
        // The left menu aligns to the left margin, with its bottom labelY pixels below the
        // dialog's top. A 100-high menu over a dialog at y 301 with labelY 2 gets y 203.
        item.setPosition(labelX, getY() - item.getHeight() + labelY);
      }
      else if (item == this.slots[1])
      {
        item.setPosition(getWidth() - item.getWidth() - rightMargin, getY() - item
          .getHeight() + labelY);
      }
      else {
        // A sub menu's parent is its ItemGroup, so the menu holding that group becomes the owner,
        // and the sub menu's own coordinates are treated as an offset from the owner.
        owner = item.getParent();
        if ((owner instanceof ItemGroup)) {
          owner = owner.getParent();
        }
        if (owner != null) {
          item.setPosition(owner.getX() + item.getX(), 
            owner.getY() + item.getY());
        }

      }

      // A menu that runs past the parent's bottom is lifted to end above the bar. Parent 320, menu
      // 100, dialog 18 and labelY 2 give y 204.
      if (item.getY() + item.getHeight() > getParent().getHeight()) {
        item.setY(getParent().getHeight() - item.getHeight() - getHeight() + labelY);
      }
      if (item.getY() < 0) {
        item.setY(0);
      }
      // Past the right edge, a slot menu is right-aligned and a sub menu moves left of its owner.
      // If that puts it off the left edge, it falls back to right alignment, and a final check
      // keeps x at least 0.
      if (item.getX() + item.getWidth() > getParent().getWidth()) {
        if (owner == null)
          item.setX(getParent().getWidth() - item.getWidth() - rightMargin);
        else
          item.setX(owner.getX() - item.getWidth() - rightMargin);
        if (item.getX() < 0)
          item.setX(getParent().getWidth() - item.getWidth() - rightMargin);
      }
      if (item.getX() < 0)
        item.setX(0);
    }
  }

  public void repaintParent()
  {
    if (getParent() != null)
      getParent().requestUpdate();
  }

  public void setSoftKeyLabels(String[] labels)
  {
    if (labels.length >= 2)
      this.softKeyLabels = labels;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void onPointerPressed(int x, int y)
  {
    // Only taps strictly inside the dialog count. On a 240-wide dialog, x 1 to 119 acts as -6, x
    // 121 to 239 as -7, and x 120 does nothing.
    if ((y > 0) && (y < getHeight())) {
      if ((x > 0) && (x < getWidth() >> 1)) {
        keyReleased(-6);
      } else if ((x < getWidth()) && (x > getWidth() >> 1)) {
        keyReleased(-7);
      }
    }
  }
}
