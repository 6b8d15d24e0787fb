/*
 * A menu row with a title, a description, an optional sub menu and an expanded flag.
 * Dialog.propagateUpdate shows the sub menu while the flag is set and hides it once cleared. It
 * paints nothing of its own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGroup extends Component
{
  private boolean expanded = false;
  /**
   * Starts true and is not changed anywhere in this class.
   */
  private boolean closeOnAction = true;

  public ItemGroup(String title)
  {
    init(null, title, null);
  }

  public ItemGroup(String description, String title, Menu subMenu)
  {
    init(description, title, subMenu);
  }

  private void init(String description, String title, Menu subMenu)
  {
    setDescription(description);
    setTitle(title);

    attach(subMenu);
  }

  /**
   * A menu that already has a parent is ignored, so one group at a time owns a sub menu. An
   * attached menu starts hidden.
   */
  public void attach(Menu subMenu) {
    if (subMenu == null)
      return;

    if (subMenu.getParent() != null)
      return;

    subMenu.setParent(this);

    setSubPanel(subMenu);

    subMenu.activate();
    subMenu.setVisible(false);
  }

  /**
   * The menu this row belongs to.
   */
  public Menu getParentMenu()
  {
    return (Menu)getParent();
  }

  public Menu getSubMenu() {
    return (Menu)getSubPanel();
  }

  public boolean isExpanded()
  {
    return this.expanded;
  }

  public void setExpanded(boolean b)
  {
    this.expanded = b;
  }

  public boolean isCloseOnAction() {
    return this.closeOnAction;
  }

  protected void paintContent(Graphics g)
  {
  }
}
