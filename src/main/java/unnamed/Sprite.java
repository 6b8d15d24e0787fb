package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for an overlay painted between a source and a target component, with size, offset,
 * alignment and span set through configure.
 */
public abstract class Sprite {
    protected Component source, target;
    protected int originX, originY;
    protected int anchorX, anchorY;
    protected int sizeW, sizeH;
    protected int offsetX, offsetY;
    protected int spanX = 50, spanY = 50;

    public static final void configure(final Sprite sprite, final Component source, final int size, final int offset,
                                       final int outdent,
                                       final Component target, final int hAlign, final int vAlign, final int hOffset,
                                       final int vOffset, final int speedX, final int speedY)
    {
        // Setup runs under the sprite lock so a concurrent user of the same lock does not see it
        // half configured.
        synchronized(sprite) {
            sprite.setTargets(source, target);
            sprite.setSize(size, size);
            sprite.setOffset(offset, outdent);
            sprite.setOrigin(hAlign, vAlign);
            sprite.setAnchor(hOffset, vOffset);
            sprite.setSpan(speedX, speedY);
            AppDisplay.getInstance().postEvent(sprite);
        }
    }

    public void reset() {
        target = null;
        source = null;
    }

    public void setSpan(int spanX, int spanY) {
        // Spans are kept at 1 or more and made positive, so later division by them cannot be by
        // zero.
        this.spanX = Math.max(1, Math.abs(spanX));
        this.spanY = Math.max(1, Math.abs(spanY));
    }

    public abstract boolean isVisible();
    public abstract void paint(Graphics g);

    public void setTargets(Component source, Component target) {
        this.source = source;
        this.target = target;
    }

    public void update() {}

    public void setSource(Component source) {
        this.source = source;
    }

    public void setTarget(Component target) {
        this.target = target;
    }

    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public final void setSize(final int sizeW, final int sizeH) {
        this.sizeW = sizeW;
        this.sizeH = sizeH;
    }

    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setAnchor(final int anchorX, final int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
}
