package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Component
{
    private Image image2;
    
    public ImageItem(final String s) {
        this.init(null, null, s);
    }
    
    public ImageItem(final String s, final Image image2, final String s2) {
        this.init(s, image2, s2);
    }
    
    /**
     * The first argument is passed to setDescription, the last to setTitle; the widget starts
     * visible and checkable (marks, delete and save act on checkable rows only).
     */
    private void init(final String path, final Image image2, final String title) {
        this.setDescription(path);
        this.image2 = image2;
        this.setTitle(title);
        this.setVisible(true);
        this.setCheckable(true);
    }
    
    public final Image getImage2() {
        return this.image2;
    }
    
    public final void setImage2(final Image image2) {
        this.image2 = image2;
    }
    
    protected final void paintContent(final Graphics graphics) {
    }
}
