/*
 * Base node of a widget tree: it holds bounds, colours, font, image and state flags, paints itself
 * and turns key input into listener callbacks. Position is relative to the parent, and absolute
 * coordinates and the enclosing DirtyScreen are found by walking the parent chain. Setters that
 * change size, title or font raise needsLayout, and only layout() clears it, so subclasses do
 * their sizing and then call super.layout(). activate() and deactivate() set the attachment state
 * before their onActivate and onDeactivate hooks run. Key events and actions reach listeners
 * through a lazily created EventDispatcher, and repaint requests climb the parent chain through
 * propagateUpdate.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component
{
   private boolean visible;
   private boolean enabled;
   private boolean checkable;
   private boolean focused;
   private boolean checked;
   /**
    * Starts true and is set by setTitle, setFont, setWidth, setHeight, copyBounds and invalidate;
    * only layout() clears it.
    */
   private boolean needsLayout;
   private boolean attached;
   private String title;
   private String description;
   private Component parent;
   private Component subPanel;
   /**
    * Holds x and y relative to the parent; the Rect is never replaced, only mutated, so a
    * reference from getBounds sees later changes.
    */
   private Rect bounds;
   private Rect clipArea;
   private Image image;
   /**
    * When non-null, paintContent draws only this part of image instead of the whole image.
    */
   private Rect sourceRegion;
   private Rect cropRegion;
   private Hashtable properties;
   private EventDispatcher listeners;
   private int foregroundColor;
   private int backgroundColor;
   private int borderColor;
   private int shadowColor;
   private int disabledTextColor;
   private Font font;
   private Sprite transition;

   public Component()
   {
      this.visible = true;
      this.enabled = true;
      this.checkable = false;
      this.focused = false;
      this.checked = false;
      this.needsLayout = true;
      this.attached = false;
      this.bounds = new Rect();
      this.clipArea = null;
      this.sourceRegion = null;
      this.cropRegion = null;
      this.foregroundColor = 0;
      // paintContent draws a colour only when its top byte is not 255. Here the background
      // 16777215 has top byte 0 and is painted, while border and shadow at -16777216 have top byte
      // 255 and are skipped, so a new component draws only its background.
      this.backgroundColor = 16777215;
      this.borderColor = -16777216;
      this.shadowColor = -16777216;
      this.disabledTextColor = 13947080;
   }

   public final Sprite getTransition()
   {
      return this.transition;
   }

   public final int getShadowColor()
   {
      return this.shadowColor;
   }

   public final void setShadowColor(int sc)
   {
      this.shadowColor = sc;
   }

   public final Rect getSourceRegion()
   {
      return this.sourceRegion;
   }

   public final void setSourceRegion(Rect r)
   {
      this.sourceRegion = r;
   }

   public final void setTransition(Sprite transition)
   {
      this.transition = transition;
   }

   public final void setCropRegion(Rect crop)
   {
      this.cropRegion = crop;
   }

   public final int getDisabledTextColor()
   {
      return this.disabledTextColor;
   }

   public final Rect getCropRegion()
   {
      return this.cropRegion;
   }

   /**
    * The base version does no work and returns true; it is not final, so subclasses can replace
    * it.
    */
   public boolean animate()
   {
      return true;
   }

   public final String getTitle()
   {
      return this.title;
   }

   public final void setTitle(String title)
   {
      this.title = title;
      // A title change marks needsLayout because sizes depend on title widths, as in Menu.layout.
      this.needsLayout = true;
   }

   public final String getDescription()
   {
      return this.description;
   }

   public final void setDescription(String desc)
   {
      this.description = desc;
   }

   public final int getBorderColor()
   {
      return this.borderColor;
   }

   public final void setBorderColor(int bc)
   {
      this.borderColor = bc;
   }

   public final int getForegroundColor()
   {
      return this.foregroundColor;
   }

   public final void setForegroundColor(int color)
   {
      this.foregroundColor = color;
   }

   public final int getBackgroundColor()
   {
      return this.backgroundColor;
   }

   public final void setBackgroundColor(int bc)
   {
      this.backgroundColor = bc;
   }

   public final Image getImage()
   {
      return this.image;
   }

   public void setImage(Image image)
   {
      this.image = image;
   }

   public final Font getFont()
   {
      return this.font;
   }

   public void setFont(Font font)
   {
      this.font = font;
      this.needsLayout = true;
   }

   public final Rect getClipArea()
   {
      return this.clipArea;
   }

   public final void clearClipArea(Rect area)
   {
      this.clipArea = null;
   }

   public final boolean isVisible()
   {
      return this.visible;
   }

   public void setVisible(boolean visible)
   {
      this.visible = visible;
   }

   public final boolean isEnabled()
   {
      return this.enabled;
   }

   public final void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public final boolean isCheckable()
   {
      return this.checkable;
   }

   public final void setCheckable(boolean checkable)
   {
      this.checkable = checkable;
   }

   public final boolean isFocused()
   {
      return this.focused;
   }

   public void setFocused(boolean focused)
   {
      this.focused = focused;
   }

   public final boolean isChecked()
   {
      return this.checked;
   }

   public final void setChecked(boolean checked)
   {
      this.checked = checked;
   }

   protected Component getParent()
   {
      return this.parent;
   }

   protected void setParent(Component parent)
   {
      this.parent = parent;
   }

   /**
    * The first DirtyScreen up the parent chain, or null when this node is not on a screen.
    */
   public final DirtyScreen getScreen()
   {
      Component p = this.parent;
      // Stops at the first DirtyScreen ancestor or at the root. This node itself is never tested,
      // so a DirtyScreen asking for its screen gets an outer one or null.
      while(p != null && !(p instanceof DirtyScreen))
      {
         p = p.getParent();
      }

      return (DirtyScreen)p;
   }

   protected Component getSubPanel()
   {
      return this.subPanel;
   }

   protected final void setSubPanel(Component subPanel)
   {
      this.subPanel = subPanel;
   }

   public final boolean isNeedsLayout()
   {
      return this.needsLayout;
   }

   public final Rect getBounds()
   {
      return this.bounds;
   }

   public final void copyBounds(Rect rect)
   {
      // Values are copied field by field into the existing bounds, so the caller's Rect is not
      // kept; a null rect is ignored and leaves needsLayout unchanged.
      if(rect != null)
      {
         this.bounds.setX(rect.getX());
         this.bounds.setY(rect.getY());
         this.bounds.setWidth(rect.getWidth());
         this.bounds.setHeight(rect.getHeight());
         this.needsLayout = true;
      }

   }

   public final void resetProperties(Hashtable properties)
   {
      this.properties = null;
   }

   public final boolean isAttached()
   {
      return this.attached;
   }

   public final void setAttached(boolean attached)
   {
      this.attached = attached;
   }

   public final int getX()
   {
      return this.bounds.getX();
   }

   public final int getY()
   {
      return this.bounds.getY();
   }

   public final int getWidth()
   {
      return this.bounds.getWidth();
   }

   public final int getHeight()
   {
      return this.bounds.getHeight();
   }

   public final void setX(int x)
   {
      this.bounds.setX(x);
   }

   public final void setY(int y)
   {
      this.bounds.setY(y);
   }

   public int getAbsoluteX()
   {
      // Sums relative x along the parent chain: own x 3 inside a parent at 10 whose root sits at 5
      // gives 18.
      return this.parent == null?this.bounds.getX():this.parent.getAbsoluteX() + this.bounds.getX();
   }

   public int getAbsoluteY()
   {
      return this.parent == null?this.bounds.getY():this.parent.getAbsoluteY() + this.bounds.getY();
   }

   public final void setWidth(int width)
   {
      this.bounds.setWidth(width);
      this.needsLayout = true;
   }

   public final void setHeight(int height)
   {
      this.bounds.setHeight(height);
      this.needsLayout = true;
   }

   public final void setSize(int width, int height)
   {
      // Unlike setWidth and setHeight, this method, setPosition and setBounds leave needsLayout
      // untouched, so calling them from layout() does not flag the component again.
      this.bounds.setWidth(width);
      this.bounds.setHeight(height);
   }

   public final void setPosition(int x, int y)
   {
      this.bounds.setX(x);
      this.bounds.setY(y);
   }

   public final void setBounds(int x, int y, int width, int height)
   {
      this.bounds.setX(x);
      this.bounds.setY(y);
      this.bounds.setWidth(width);
      this.bounds.setHeight(height);
   }

   protected void layout()
   {
      // Only clears the flag, so overrides do their sizing first and call this last, as
      // Menu.layout does.
      this.needsLayout = false;
   }

   public final void invalidate(boolean recursive)
   {
      // Sets the flag on this component alone.
      this.needsLayout = true;
   }

   public final Object getProperty(String key)
   {
      return this.properties == null?null:this.properties.get(key);
   }

   public final void setProperty(String key, Object value)
   {
      // The table is created on the first non-null value and dropped again when its last key is
      // removed. getProperty therefore returns null both for a missing key and when no table
      // exists. A null key reaches Hashtable, which rejects it.
      if(this.properties == null)
      {
         if(value == null)
         {
            return;
         }

         this.properties = new Hashtable();
      }

      if(value == null)
      {
         this.properties.remove(key);
         if(this.properties.size() == 0)
         {
            this.properties = null;
         }
      }
      else
      {
         this.properties.put(key, value);
      }

   }

   protected void paintContent(Graphics g)
   {
      // The image, whole or cut by sourceRegion, takes the place of the fill colour. Drawing
      // starts at 0,0, so callers translate g to the component origin first.
      if(this.backgroundColor >>> 24 != 255)
      {
         if(this.image != null)
         {
            if(this.sourceRegion == null)
            {
               g.drawImage(this.image, 0, 0, 0);
            }
            else
            {
               g.drawRegion(this.image, this.sourceRegion.getX(), this.sourceRegion.getY(), this.sourceRegion.getWidth(), this.sourceRegion.getHeight(), 0, 0, 0, 0);
            }
         }
         else
         {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.bounds.getWidth(), this.bounds.getHeight());
         }
      }

      if(this.borderColor >>> 24 != 255)
      {
         g.setColor(this.borderColor);
         // Width-1 and height-1 keep the outline inside the bounds, since drawRect spans one pixel
         // more than its size.
         g.drawRect(0, 0, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1);
      }

      if(this.shadowColor >>> 24 != 255)
      {
         // widen the clip so the drop shadow can be drawn outside the bounds
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         // For a 50 by 20 component, the right strip covers x 50..51 and y 4..21, and the bottom
         // strip covers y 20..21 and x 4..51; both lie outside the bounds, hence the wider clip,
         // which is restored after.
         g.setClip(cx, cy, cw + 3, ch + 3);
         g.setColor(this.shadowColor);
         g.fillRect(this.bounds.getWidth(), 4, 2, this.bounds.getHeight() - 2);
         g.fillRect(4, this.bounds.getHeight(), this.bounds.getWidth() - 2, 2);
         g.setClip(cx, cy, cw, ch);
      }

   }

   public void paint(Graphics g)
   {
      this.paintContent(g);
   }

   public void keyPressed(int key)
   {
      // Types 0, 1 and 2 mark press, release and repeat of the same key code; nothing is sent
      // until a listener has been added.
      this.postEvent(key, 0);
   }

   public void keyReleased(int key)
   {
      this.postEvent(key, 1);
   }

   public void keyRepeated(int key)
   {
      this.postEvent(key, 2);
   }

   public void onPointerReleased(int x, int y)
   {
   }

   public void onPointerPressed(int x, int y)
   {
   }

   protected void activate()
   {
      // attached is set before onActivate runs, so the hook sees the component as attached.
      this.attached = true;
      this.onActivate();
   }

   protected void deactivate()
   {
      // parent and image are cleared before onDeactivate, so the hook can no longer reach the
      // parent or the screen.
      this.parent = null;
      this.image = null;
      this.attached = false;
      this.onDeactivate();
   }

   public void requestUpdate()
   {
      this.propagateUpdate(this);
   }

   protected void propagateUpdate(Component comp)
   {
      // The original component is passed unchanged to each ancestor. In this base class the walk
      // ends at the root with no effect, so any repaint must come from an override higher up.
      Component p = this.getParent();
      if(p != null)
      {
         p.propagateUpdate(comp);
      }

   }

   protected void onShow()
   {
   }

   protected void onHide()
   {
   }

   protected void onActivate()
   {
   }

   protected void onDeactivate()
   {
   }

   protected final void postAction(Component source)
   {
      if(this.listeners != null)
      {
         // The Callback carries the given source, which may be a child such as a menu item, rather
         // than this component.
         this.listeners.dispatch(new Callback(source));
      }

   }

   private void postEvent(int key, int type)
   {
      if(this.listeners != null)
      {
         this.listeners.dispatch(new Callback(this, key, type));
      }

   }

   public void addListener(Listener l)
   {
      // The dispatcher is created on the first add; removeListener leaves it in place even when it
      // becomes empty.
      if(this.listeners == null)
      {
         this.listeners = new EventDispatcher();
      }

      this.listeners.addListener(l);
   }

   public void removeListener(Listener l)
   {
      if(this.listeners != null)
      {
         this.listeners.removeListener(l);
      }

   }

   public final EventDispatcher getListeners()
   {
      return this.listeners;
   }

   public final void setListeners(EventDispatcher listeners)
   {
      this.listeners = listeners;
   }
}
