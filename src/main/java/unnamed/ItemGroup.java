package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGroup extends Component
{
  private boolean expanded = false;
  private boolean enabled2 = true;

  public ItemGroup(String title)
  {
    init(null, title, null);
  }

  public ItemGroup(String title, String description, Menu item)
  {
    init(title, description, item);
  }

  private void init(String title, String description, Menu item)
  {
    // Stores the first argument as the description and the second as the title.
    setDescription(title);
    setTitle(description);

    attach(item);
  }

  public void attach(Menu item) {
    if (item == null)
      return;

    // A menu that already has a parent is left unchanged.
    if (item.getParent() != null)
      return;

    item.setParent((Component) this);

    setSubPanel(item);

    item.activate();
    item.setVisible(false);
  }

  /**
   * Returns this group's own parent cast to Menu, not the attached item.
   */
  public Menu getChild()
  {
    return (Menu)getParent();
  }

  public Menu getItem() {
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

  public boolean isEnabled2() {
    return this.enabled2;
  }

  protected void paintContent(Graphics g)
  {
  }
}
