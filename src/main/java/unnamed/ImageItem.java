package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Component
{
    private Image icon;
    
    public ImageItem(final String s) {
        this.init(null, null, s);
    }
    
    public ImageItem(final String s, final Image icon, final String s2) {
        this.init(s, icon, s2);
    }
    
    /**
     * The first argument is passed to setDescription, the last to setTitle; the widget starts
     * visible and checkable (marks, delete and save act on checkable rows only).
     */
    private void init(final String path, final Image icon, final String title) {
        this.setDescription(path);
        this.icon = icon;
        this.setTitle(title);
        this.setVisible(true);
        this.setCheckable(true);
    }
    
    public final Image getIcon() {
        return this.icon;
    }
    
    public final void setIcon(final Image icon) {
        this.icon = icon;
    }
    
    protected final void paintContent(final Graphics graphics) {
    }
}
