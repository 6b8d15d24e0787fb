/*
 * Keeps the settings an animated overlay subclass works from: two components, a start and end
 * point for each, and a step per axis. Subclasses supply step and paint. configure sets every
 * field while holding the sprite's lock and only then posts the sprite to AppDisplay, so the
 * display receives it fully set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for an overlay painted between a source and a target component, with the start and end
 * points of both and the step per frame set through configure.
 */
public abstract class Sprite {
    protected Component source, target;
    protected int targetStartX, targetStartY;
    protected int targetEndX, targetEndY;
    protected int sourceStartX, sourceStartY;
    protected int sourceEndX, sourceEndY;
    /**
     * Both steps are 50 until setStep replaces them.
     */
    protected int stepX = 50, stepY = 50;

    public static final void configure(final Sprite sprite, final Component source, final int sourceStart, final int sourceEndX,
                                       final int sourceEndY,
                                       final Component target, final int targetStartX, final int targetStartY, final int targetEndX,
                                       final int targetEndY, final int stepX, final int stepY)
    {
        // Holding the sprite's lock keeps code that also synchronizes on it from seeing a half-set
        // configuration.
        synchronized(sprite) {
            sprite.setTargets(source, target);
            // The single sourceStart value is used for both the x and the y of the source start
            // point.
            sprite.setSourceStart(sourceStart, sourceStart);
            sprite.setSourceEnd(sourceEndX, sourceEndY);
            sprite.setTargetStart(targetStartX, targetStartY);
            sprite.setTargetEnd(targetEndX, targetEndY);
            sprite.setStep(stepX, stepY);
            AppDisplay.getInstance().postEvent(sprite);
        }
    }

    /**
     * Only the component references are cleared; the points and steps keep their values.
     */
    public void reset() {
        target = null;
        source = null;
    }

    public void setStep(int stepX, int stepY) {
        // Steps are kept at 1 or more and made positive, so later division by them cannot be by
        // zero.
        this.stepX = Math.max(1, Math.abs(stepX));
        // For example, steps of -4 and 0 are stored as 4 and 1.
        this.stepY = Math.max(1, Math.abs(stepY));
    }

    public abstract boolean step();
    public abstract void paint(Graphics g);

    public void setTargets(Component source, Component target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void update() {}

    public void setSource(Component source) {
        this.source = source;
    }

    public void setTarget(Component target) {
        this.target = target;
    }

    public final void setTargetStart(final int targetStartX, final int targetStartY) {
        this.targetStartX = targetStartX;
        this.targetStartY = targetStartY;
    }

    public final void setSourceStart(final int sourceStartX, final int sourceStartY) {
        this.sourceStartX = sourceStartX;
        this.sourceStartY = sourceStartY;
    }

    public final void setSourceEnd(final int sourceEndX, final int sourceEndY) {
        this.sourceEndX = sourceEndX;
        this.sourceEndY = sourceEndY;
    }

    public final void setTargetEnd(final int targetEndX, final int targetEndY) {
        this.targetEndX = targetEndX;
        this.targetEndY = targetEndY;
    }
}
