/*
 * Scrollable list of ItemGroup rows that paints numbered titles, highlights the selected row and
 * opens nested sub-menus held as item sub-panels. layout() sizes the menu from its widest title
 * and visible row count, pushes its styling down into sub-menus and builds the highlight and
 * background images. paintContent then draws at most visibleCount rows starting at scrollOffset.
 * Keys go first to an expanded sub-menu; otherwise presses of -1 and -2 move the selection and
 * keep it in the window, and releases open, toggle, activate or close rows, with goBack closing up
 * through the ItemGroup parents. Item changes are reported through postEvent, which queues a
 * ChangeEvent when called off the event thread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.lansabex.ttpod.PlaylistBrowser;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu extends Component
{
   private int itemBackground;
   private int focusColor;
   /**
    * Packed like imageSpec, with bits 32..39 passed as the gradient direction and the low 32 bits
    * as the end colour; a negative value, such as the default -1, turns it off. layout() uses it
    * to build the selected-row image.
    */
   private long backgroundSpec;
   /**
    * Uses the same packing; updateBackground uses it for the whole menu background when no image
    * is set.
    */
   private long imageSpec;
   private boolean scaleToFit;
   /**
    * Set when an input to the background changes; updateBackground rebuilds only while it is set
    * and then clears it.
    */
   private boolean dirty;
   private ItemContainer items;
   /**
    * Index of the first shown row; paintContent draws rows scrollOffset up to
    * scrollOffset+visibleCount-1.
    */
   private int scrollOffset;
   private int visibleCount;
   private ProgressBar scrollBar;
   private boolean showScrollBar;
   private Vector pendingEvents;
   /**
    * Entries are cast to PlaylistBrowser in fireScroll.
    */
   private Vector observers;
   private Image backgroundImage;
   /**
    * Extra pixels added to the font height for each row.
    */
   private int linePadding;

   public Menu()
   {
      this.itemBackground = 0;
      this.focusColor = 16777215;
      this.backgroundSpec = -1;
      this.imageSpec = -1;
      this.scaleToFit = false;
      this.dirty = false;
      this.items = new ItemContainer();
      this.visibleCount = 10;
      this.scrollBar = new ProgressBar();
      this.showScrollBar = true;
      this.pendingEvents = new Vector();
      this.observers = new Vector();
      this.backgroundImage = null;
      this.linePadding = 2;
   }

   public Menu(String title)
   {
      this.itemBackground = 0;
      this.focusColor = 16777215;
      this.backgroundSpec = -1;
      this.imageSpec = -1;
      this.scaleToFit = false;
      this.dirty = false;
      this.items = new ItemContainer();
      this.visibleCount = 10;
      this.scrollBar = new ProgressBar();
      this.showScrollBar = true;
      this.pendingEvents = new Vector();
      this.observers = new Vector();
      this.backgroundImage = null;
      this.linePadding = 2;
      this.setTitle(title);
   }

   public Menu(String description, String title)
   {
      this.itemBackground = 0;
      this.focusColor = 16777215;
      this.backgroundSpec = -1;
      this.imageSpec = -1;
      this.scaleToFit = false;
      this.dirty = false;
      this.items = new ItemContainer();
      this.visibleCount = 10;
      this.scrollBar = new ProgressBar();
      this.showScrollBar = true;
      this.pendingEvents = new Vector();
      this.observers = new Vector();
      this.backgroundImage = null;
      this.linePadding = 2;
      this.setDescription(description);
      this.setTitle(title);
   }

   public final void setLinePadding(int p)
   {
      this.linePadding = p;
   }

   public final void setBackgroundSpec(long spec)
   {
      this.backgroundSpec = spec;
   }

   public final void setImageSpec(long spec)
   {
      if(spec != this.imageSpec)
      {
         this.dirty = true;
         this.imageSpec = spec;
      }

   }

   public final void setScaleToFit(boolean val)
   {
      if(val != this.scaleToFit)
      {
         this.dirty = true;
         this.scaleToFit = val;
      }

   }

   public final void setBackgroundImage(Image img)
   {
      if(img != this.backgroundImage)
      {
         this.dirty = true;
         this.backgroundImage = img;
      }

   }

   public final void setItemBackground(int bg)
   {
      if(bg != this.itemBackground)
      {
         this.dirty = true;
         this.itemBackground = bg;
      }

   }

   public final void setImage(Image img)
   {
      // The new image is compared with the current one before it is stored, so only a real change
      // marks dirty.
      if(img != this.getImage())
      {
         this.dirty = true;
      }

      super.setImage(img);
   }

   public final void setFocusColor(int color)
   {
      this.focusColor = color;
   }

   public final int getAbsoluteX()
   {
      // Adds only this menu's own x to the absolute x of resolveTarget(), skipping any Dialog,
      // ItemGroup or parent menu in between. It requires resolveTarget() to be non-null.
      return super.getX() + this.resolveTarget().getAbsoluteX();
   }

   public final int getAbsoluteY()
   {
      return super.getY() + this.resolveTarget().getAbsoluteY();
   }

   private Component resolveTarget()
   {
      // A menu in a Dialog uses the Dialog's parent. A sub-menu under an ItemGroup continues the
      // search from the owning Menu, so every nesting level resolves to the same component as the
      // top menu. An ItemGroup not owned by a Menu gives null.
      Component p = this.getParent();
      if(p instanceof Dialog)
      {
         return p.getParent();
      }
      else if(p instanceof ItemGroup)
      {
         Component p2 = p.getParent();
         return p2 instanceof Menu?((Menu)p2).resolveTarget():null;
      }
      else
      {
         return p;
      }
   }

   public final void setVisible(boolean val)
   {
      super.setVisible(val);
      // Hiding resets the selection to row 0 and the scroll to the top, so the menu reopens at its
      // start; showing rebuilds the background if it is dirty.
      if(!val)
      {
         this.items.setSelectedIndex(0);
         this.scrollOffset = 0;
         this.setFocused(false);
      }
      else
      {
         this.updateBackground();
      }

   }

   public final void markChanged(boolean val)
   {
      this.dirty = true;
   }

   private void updateBackground()
   {
      // Nothing happens while the size is zero or negative, and dirty stays set until a later call
      // sees a positive size.
      if(this.dirty && this.getWidth() > 0 && this.getHeight() > 0)
      {
         if(this.getImage() != null)
         {
            int srcW;
            int srcH;
            if(this.getSourceRegion() != null)
            {
               srcW = this.getSourceRegion().getWidth();
               srcH = this.getSourceRegion().getHeight();
            }
            else
            {
               srcW = this.getImage().getWidth();
               srcH = this.getImage().getHeight();
            }

            // Rescales only when scaleToFit is set and the size differs. The part cropped from
            // sourceRegion is scaled, and the region is then dropped: the new image is that part.
            if((srcW != this.getWidth() || srcH != this.getHeight()) && this.scaleToFit)
            {
               Image src = this.getImage();
               if(this.getSourceRegion() != null)
               {
                  // The region is copied out first so that the scale works only on the cropped
                  // pixels; transform 0 leaves it unrotated.
                  src = Image.createImage(src, this.getSourceRegion().getX(), this.getSourceRegion().getY(), srcW, srcH, 0);
               }

               this.setImage(ImageUtils.scaleImage(src, this.getWidth(), this.getHeight()));
               this.setSourceRegion(null);
            }
         }
         else if(this.imageSpec >= 0L)
         {
            // upper word carries the gradient direction, lower word the end color
            int dir = (int)(this.imageSpec >> 32) & 255;
            int bgTrans = (int)this.imageSpec;
            // Equal start and end colours give a plain fill instead of a gradient.
            if(this.getBackgroundColor() != bgTrans)
            {
               this.setImage(ImageUtils.createGradientImage(this.getWidth(), this.getHeight(), this.getBackgroundColor(), bgTrans, dir));
            }
            else
            {
               this.setImage(ImageUtils.createSolidImage(this.getWidth(), this.getHeight(), this.getBackgroundColor()));
            }
         }

         // The setImage calls above set dirty again, so clearing it last stops the next call from
         // rebuilding.
         this.dirty = false;
      }

   }

   public final boolean addItem(ItemGroup item)
   {
      // On success the item is reparented, the menu is flagged for layout and a type 1 change is
      // posted with the new count; on failure nothing changes.
      if(this.items.add(item))
      {
         item.setParent(this);
         this.invalidate(true);
         this.postEvent(1, this.items.size());
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean insertItem(ItemGroup item, int index)
   {
      if(this.items.insert(item, index))
      {
         item.setParent(this);
         this.invalidate(true);
         this.postEvent(1, this.items.size());
         return true;
      }
      else
      {
         return false;
      }
   }

   public final Enumeration getItems()
   {
      return this.items.elements();
   }

   public final boolean removeItem(ItemGroup item)
   {
      return this.removeItemAt(this.items.indexOf(item));
   }

   public final boolean removeItemAt(int index)
   {
      if(this.items.removeAt(index))
      {
         // Posts type 0 with the index the item had.
         this.invalidate(true);
         this.postEvent(0, index);
         return true;
      }
      else
      {
         return false;
      }
   }

   public final void clear()
   {
      this.items.clear();
      this.invalidate(true);
      // Posts type 0 with the count after clearing, which is 0.
      this.postEvent(0, this.items.size());
   }

   public final int getItemCount()
   {
      return this.items.size();
   }

   protected final void paintContent(Graphics g)
   {
      super.paintContent(g);

      Font desiredFont = this.getFont();
      if(desiredFont == null)
      {
         desiredFont = Font.getDefaultFont();
      }

      g.setFont(desiredFont);
      // Rows start 2 pixels down and 2 in. textWidth loses 3 for the border and margin and then
      // indent, which includes the scroll bar width when the bar shows.
      int yy = 2;
      int textWidth = this.getWidth() - 3;
      int rowHeight = desiredFont.getHeight() + this.linePadding;
      int indent = 1;
      this.scrollBar.setVisible(false);
      if(this.showScrollBar)
      {
         this.scrollBar.setValue(this.scrollOffset);
         // The maximum is the number of rows beyond one window: 14 items with visibleCount 10 give
         // 4, and the bar shows only when this is positive.
         this.scrollBar.setMax(this.items.size() - this.visibleCount);
         if(this.scrollBar.getMax() > 0)
         {
            this.scrollBar.setVisible(true);
            indent += this.scrollBar.getWidth();
         }
      }

      if(this.scrollBar.isVisible())
      {
         // The scroll bar paints in its own 0,0 frame, so g is moved to its position and back.
         g.translate(this.scrollBar.getX(), this.scrollBar.getY());
         this.scrollBar.paintContent(g);
         g.translate(-this.scrollBar.getX(), -this.scrollBar.getY());
      }

      textWidth -= indent;
      int num = 1;
      int textColor = this.getForegroundColor();

      for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i)
      {
         ItemGroup it = (ItemGroup)this.items.get(i);
         // Rows for which get returns null are skipped without advancing yy or the label number.
         if(it != null)
         {
            it.setBounds(2, yy, textWidth, rowHeight);
            if(it == this.items.getSelected())
            {
               // The highlight uses the same top-byte test as the colours in
               // Component.paintContent.
               if(this.itemBackground >>> 24 != 255)
               {
                  if(this.backgroundImage != null)
                  {
                     // (textWidth - image width) >> 1 centres the image: textWidth 100 with an
                     // 80-wide image gives x 2 + 10 = 12.
                     int imgx = 2 + (textWidth - this.backgroundImage.getWidth() >> 1);
                     int imgy = yy + (rowHeight - this.backgroundImage.getHeight() >> 1);
                     g.drawImage(this.backgroundImage, imgx, imgy, 0);
                  }
                  else
                  {
                     g.setColor(this.itemBackground);
                     g.fillRect(2, yy, textWidth, rowHeight);
                  }
               }

               g.setColor(this.focusColor);
            }
            else if(it.isEnabled())
            {
               g.setColor(textColor);
            }
            else
            {
               g.setColor(this.getDisabledTextColor());
            }

            // Labels run 1..9 and then 0, matching the digit keys handled in keyReleased.
            g.drawString((new StringBuffer(String.valueOf(num))).append(".").append(it.getTitle()).toString(), 2, yy, 0);
            if(it.isCheckable())
            {
               if(it.isChecked())
               {
                  // The check mark ends at textWidth - 2.
                  g.drawString("*", textWidth - 2, yy, Graphics.TOP | Graphics.RIGHT);
               }
            }
            else if(it.getSubPanel() != null)
            {
               int arrowSize = rowHeight >> 1;
               // The arrow is half a row wide and high: rowHeight 16 gives points (textWidth-8,
               // yy+4), (textWidth, yy+8) and (textWidth-8, yy+12).
               g.fillTriangle(textWidth - arrowSize, yy + (arrowSize >> 1), textWidth, yy + arrowSize, textWidth - arrowSize, yy + rowHeight - (arrowSize >> 1));
            }

            num = (num + 1) % 10;
            yy += rowHeight;
         }
      }

   }

   protected final void layout()
   {
      Font f = this.getFont();
      if(f == null)
      {
         f = Font.getDefaultFont();
      }

      Enumeration e = this.items.elements();
      int maxWidth = 0;
      int maxHeight = 0;
      int rowHeight = f.getHeight() + this.linePadding;

      while(true)
      {
         while(e.hasMoreElements())
         {
            ItemGroup ig = (ItemGroup)e.nextElement();
            int w = f.stringWidth(ig.getTitle());
            if(ig.isCheckable())
            {
               // Check marks and sub-menu arrows each reserve one row height of width.
               w += rowHeight;
            }
            else if(ig.getSubPanel() != null)
            {
               w += rowHeight;
               // Any sub-panel is assumed to be a Menu; another Component type throws
               // ClassCastException here.
               Menu m = (Menu)ig.getSubPanel();
               // On every layout each sub-menu copies this menu's colours, font, images, specs and
               // padding and is marked dirty, so nested menus look the same.
               m.setBackgroundColor(this.getBackgroundColor());
               m.setForegroundColor(this.getForegroundColor());
               m.setBorderColor(this.getBorderColor());
               m.setShadowColor(this.getShadowColor());
               m.setItemBackground(this.itemBackground);
               m.setFocusColor(this.focusColor);
               m.setFont(f);
               m.setImage(this.getImage());
               m.setSourceRegion(this.getSourceRegion());
               m.setImageSpec(this.imageSpec);
               m.setBackgroundSpec(this.backgroundSpec);
               m.setScaleToFit(this.scaleToFit);
               m.setBackgroundImage(this.backgroundImage);
               m.setLinePadding(this.linePadding);
               m.markChanged(true);
            }

            maxWidth = w > maxWidth?w:maxWidth;
         }

         // One more row height is added as margin, and 4 for the border. For font height 14 and
         // padding 2 (rowHeight 16) with 12 items and visibleCount 10, the height is 16*10+4 =
         // 164.
         maxWidth += rowHeight;
         int count = this.items.size();
         // A visibleCount of 0 or less sets no limit, so every item counts.
         if(this.visibleCount > 0 && this.visibleCount < count)
         {
            count = this.visibleCount;
         }

         maxHeight = rowHeight * count;
         maxHeight += 4;
         this.scrollBar.setWidth(5);
         this.setSize(maxWidth + 4, maxHeight);
         this.scrollBar.setHeight(this.getHeight() - 2);
         // The 5-wide scroll bar sits at the right edge inside the 1-pixel border and spans the
         // height less 2.
         this.scrollBar.setPosition(maxWidth - 1, 1);
         this.setFocused(false);
         int textWidth = this.getWidth() - 3;
         rowHeight = f.getHeight() + this.linePadding;
         // A highlight image is built only if none was set. A gradient from backgroundSpec comes
         // first; otherwise a partly transparent itemBackground (top byte 1..254) gives a solid
         // image; otherwise there is none, and paintContent falls back to the colour.
         if(this.backgroundImage == null)
         {
            int indent = 1;
            if(this.showScrollBar && this.items.size() - this.visibleCount > 0)
            {
               indent += this.scrollBar.getWidth();
            }

            // indent is worked out as in paintContent, so the image matches the drawn row width.
            textWidth -= indent;
            if(this.backgroundSpec >= 0L)
            {
               this.backgroundImage = ImageUtils.createGradientImage(textWidth, rowHeight, this.itemBackground, (int)this.backgroundSpec, (int)(this.backgroundSpec >> 32) & 255);
            }
            else if(this.itemBackground >>> 24 > 0 && this.itemBackground >>> 24 < 255)
            {
               this.backgroundImage = ImageUtils.createSolidImage(textWidth, rowHeight, this.itemBackground);
            }
            else
            {
               this.backgroundImage = null;
            }
         }

         // Marking dirty first forces the menu background to be rebuilt at the new size.
         this.markChanged(true);
         this.updateBackground();
         super.layout();
         return;
      }
   }

   public final void keyPressed(int key)
   {
      ItemGroup ig = (ItemGroup)this.items.getSelected();
      if(ig != null)
      {
         // An expanded sub-menu takes every key press, so navigation acts on the deepest open
         // menu.
         if(ig.isExpanded() && ig.getSubPanel() != null)
         {
            ig.getSubPanel().keyPressed(key);
         }
         else
         {
            if(key == -1)
            {
               int prev = this.items.getSelectedIndex();
               this.items.selectPrevious();
               // elem is the selection's place in the window. If selectPrevious lands past the
               // window, for example at index 25 with visibleCount 10, scrollOffset becomes 25-9 =
               // 16, so the selection is the last shown row.
               int elem = this.items.getSelectedIndex() - this.scrollOffset;
               if(elem >= this.visibleCount)
               {
                  this.scrollOffset = this.items.getSelectedIndex() - (this.visibleCount - 1);
                  if(this.scrollOffset < 0)
                  {
                     this.scrollOffset = 0;
                  }
               }
               else if(elem < 0)
               {
                  this.scrollOffset = this.items.getSelectedIndex();
               }

               // Observers are told only when the index actually changed.
               if(prev != this.items.getSelectedIndex())
               {
                  this.fireScroll(prev, this.items.getSelectedIndex());
               }

               this.requestUpdate();
            }
            else if(key == -2)
            {
               int prev = this.items.getSelectedIndex();
               this.items.selectNext();
               int elem = this.items.getSelectedIndex() - this.scrollOffset;
               if(elem >= this.visibleCount)
               {
                  // Moving down from row 9 to row 10 with offset 0 gives elem 10, so the window
                  // shifts by 1.
                  this.scrollOffset += elem - (this.visibleCount - 1);
               }
               else if(elem < 0)
               {
                  this.scrollOffset = this.items.getSelectedIndex();
               }

               if(prev != this.items.getSelectedIndex())
               {
                  this.fireScroll(prev, this.items.getSelectedIndex());
               }

               this.requestUpdate();
            }

         }
      }
   }

   public final void keyRepeated(int key)
   {
      // Repeats move the selection just like presses and are not posted as Callback events the way
      // Component.keyRepeated posts them.
      this.keyPressed(key);
   }

   public final void keyReleased(int key)
   {
      ItemGroup ig = (ItemGroup)this.items.getSelected();
      if(ig != null)
      {
         if(ig.isExpanded() && ig.getSubPanel() != null)
         {
            ig.getSubPanel().keyReleased(key);
         }
         else
         {
            if(key == -4)
            {
               if(ig.isEnabled() && ig.getSubPanel() != null)
               {
                  if(ig.getSubPanel().isNeedsLayout())
                  {
                     // A sub-menu that is not yet laid out goes to the right of this menu, at this
                     // menu's height share for the selected row: height 164 with 12 items gives 13
                     // per row, so row 3 sits at y 39.
                     ig.getSubPanel().setPosition(this.getWidth() + 2, this.getHeight() / this.items.size() * this.items.getSelectedIndex());
                  }

                  // Once expanded, later keys are routed to the sub-menu by the checks at the top
                  // of keyPressed and keyReleased.
                  ig.setExpanded(true);
                  ig.getSubPanel().requestUpdate();
                  return;
               }
            }
            else
            {
               if(key == -7)
               {
                  this.goBack();
                  return;
               }

               if(key == -3)
               {
                  if(this.getParent() instanceof ItemGroup)
                  {
                     ((ItemGroup)this.getParent()).setExpanded(false);
                     this.requestUpdate();
                     return;
                  }
               }
               else if(key != -6 && key != -5)
               {
                  if(key >= '0' && key <= '9')
                  {
                     // keys 1..9 pick the shown rows 0..8, key 0 picks row 9; rows start at
                     // scrollOffset
                     int n = Character.digit((char)key, 10);
                     if(n == 0)
                     {
                        n = 9;
                     }
                     else
                     {
                        --n;
                     }

                     n += this.scrollOffset;

                     ig = (ItemGroup)this.items.get(n);
                     // A digit for a missing or disabled row is ignored.
                     if(ig != null && ig.isEnabled())
                     {
                        this.items.setSelectedIndex(n);
                        this.requestUpdate();
                        // After selecting, the release is replayed as -5, so the digit acts like
                        // the activate branch: it opens, toggles or posts an action.
                        this.keyReleased(-5);
                        return;
                     }
                  }
               }
               else if(ig.isEnabled())
               {
                  if(ig.getSubPanel() != null)
                  {
                     // An item with a sub-menu opens it through the -4 branch instead of posting
                     // an action.
                     this.keyReleased(-4);
                     return;
                  }

                  if(ig.isCheckable())
                  {
                     // The check state flips before postAction, so listeners see the new value.
                     ig.setChecked(!ig.isChecked());
                  }

                  this.postAction(ig);
                  // When isCloseOnAction() holds, the menu closes after the action; otherwise it
                  // stays open and repaints.
                  if(ig.isCloseOnAction())
                  {
                     this.goBack();
                     return;
                  }

                  this.requestUpdate();
                  return;
               }
            }
         }
      }
      else if(this.getParent() instanceof ItemGroup)
      {
         // When no item is selected, any key closes a sub-menu and collapses the item that owns
         // it.
         this.setVisible(false);
         ((ItemGroup)this.getParent()).setExpanded(false);
         this.requestUpdate();
      }

   }

   private void goBack()
   {
      // Hides this menu and then each ancestor menu through the ItemGroup chain, so one call
      // closes the whole open cascade. At the top, a Dialog parent loses focus and asks its parent
      // to repaint.
      this.setVisible(false);
      if(this.getParent() instanceof ItemGroup)
      {
         ItemGroup ig = (ItemGroup)this.getParent();
         ig.setExpanded(false);
         if(ig.getParent() instanceof Menu)
         {
            Menu parentMenu = (Menu)ig.getParent();
            parentMenu.goBack();
         }
      }
      else if(this.getParent() instanceof Dialog)
      {
         this.getParent().setFocused(false);
         ((Dialog)this.getParent()).repaintParent();
      }

   }

   public final int getSelectedIndex()
   {
      return this.items.getSelectedIndex();
   }

   public final Menu getSelectedSubPanel()
   {
      ItemGroup ig = (ItemGroup)this.items.getSelected();
      // Only an expanded selected item yields its sub-menu.
      return ig != null && ig.isExpanded()?ig.getSubMenu():null;
   }

   public final ItemGroup getItem(int index)
   {
      return (ItemGroup)this.items.get(index);
   }

   public final void addListener(Listener l)
   {
      // Also registers on each current item's sub-panel, and a Menu sub-panel repeats this for its
      // own items. Items added later do not get the listener.
      super.addListener(l);
      Enumeration e = this.items.elements();

      while(e.hasMoreElements())
      {
         ItemGroup ig = (ItemGroup)e.nextElement();
         if(ig.getSubPanel() != null)
         {
            ig.getSubPanel().addListener(l);
         }
      }

   }

   public final void removeListener(Listener l)
   {
      super.removeListener(l);
      Enumeration e = this.items.elements();

      while(e.hasMoreElements())
      {
         ItemGroup ig = (ItemGroup)e.nextElement();
         if(ig.getSubPanel() != null)
         {
            ig.getSubPanel().removeListener(l);
         }
      }

   }

   private void postEvent(int type, int index)
   {
      if(!AppDisplay.getInstance().isEventThread())
      {
         // Off the event thread the change is queued on AppDisplay as a ChangeEvent.
         AppDisplay.getInstance().queueRunnable(new ChangeEvent(this, type, index));
      }
      else
      {
         for(int i = 0; i < this.pendingEvents.size(); ++i)
         {
            this.pendingEvents.elementAt(i);
         }
      }

   }

   private void fireScroll(int prev, int selected)
   {
      Enumeration e = this.observers.elements();

      while(e.hasMoreElements())
      {
         // Each observer must be a PlaylistBrowser, or the cast throws.
         PlaylistBrowser b = (PlaylistBrowser)e.nextElement();
         b.onSelectionChanged(prev, selected);
      }

   }

   public final void activate()
   {
      this.invalidate(true);
      // The selection is reset before super.activate, so onActivate sees row 0 selected and a
      // layout pending.
      this.items.setSelectedIndex(0);
      super.activate();
   }

   public final void resetSelection(int index)
   {
      // Collapses and hides an open sub-menu before returning the selection to row 0; scrollOffset
      // is left unchanged.
      ItemGroup ig = (ItemGroup)this.items.getSelected();
      if(ig != null && ig.isExpanded())
      {
         ig.setExpanded(false);
         if(ig.getSubPanel() != null)
         {
            ig.getSubPanel().setVisible(false);
         }
      }

      this.items.setSelectedIndex(0);
   }

   public final void setScrollBar(ProgressBar pb)
   {
      this.scrollBar = pb;
   }

   public final void setFont(Font font)
   {
      super.setFont(font);
      this.invalidate(true);
   }

   public final int indexOf(ItemGroup item)
   {
      return this.items.indexOf(item);
   }

   static void dispatchChange(Menu m, int type, int index)
   {
      // Gives package code a static way into the private postEvent, with the menu passed
      // explicitly.
      m.postEvent(type, index);
   }
}
