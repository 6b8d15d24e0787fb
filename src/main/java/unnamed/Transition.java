package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slides a snapshot of a source and of a target component from their start points toward the
 * fields they settle on, moving one step per isVisible call.
 */
public final class Transition extends Sprite {
    private Image startImage;
    private Image endImage;
    private boolean ready;
    private int speedLimit;
    private int curX;
    private int curY;
    private int tgtX;
    private int tgtY;
    private int stepCurX;
    private int stepCurY;
    private int stepTgtX;
    private int stepTgtY;
    private int unusedCounter;

    {
        this.startImage = (this.endImage = null);
        this.ready = false;
        this.speedLimit = 80;
        this.unusedCounter = 0;
    }

    public final void setSpan(int x, int y) {
        super.setSpan(x, y);
        this.syncPositions();
    }

    /**
     * Each call advances the animation one step and returns false once all four coordinates have
     * reached their end values, so it also acts as the frame driver.
     */
    public final boolean isVisible() {
        if (tgtX == anchorX && tgtY == anchorY && curX == offsetX && curY == offsetY) {
            return false;
        }

        if (curX != offsetX) {
            curX -= stepCurX;
        }

        if (curY != offsetY) {
            curY -= stepCurY;
        }

        if (tgtX != anchorX) {
            tgtX -= stepTgtX;
        }

        if (tgtY != anchorY) {
            tgtY -= stepTgtY;
        }

        // Snaps a coordinate to its end when it overshoots or has no step, so the travel always
        // ends exactly on the end point.
        if ((stepTgtX > 0 && tgtX < anchorX) || (stepTgtX < 0 && tgtX > anchorX) || stepTgtX == 0) {
            tgtX = anchorX;
        }

        if ((stepTgtY > 0 && tgtY < anchorY) || (stepTgtY < 0 && tgtY > anchorY) || stepTgtY == 0) {
            tgtY = anchorY;
        }

        if ((stepCurX > 0 && curX < offsetX) || (stepCurX < 0 && curX > offsetX) || stepCurX == 0) {
            curX = offsetX;
        }

        if ((stepCurY > 0 && curY < offsetY) || (stepCurY < 0 && curY > offsetY) || stepCurY == 0) {
            curY = offsetY;
        }

        return true;
    }

    public final void reset() {
        endImage = (startImage = null);
        super.reset();
    }

    /**
     * Draws the cached snapshot when there is one, otherwise paints the live component translated
     * to the current offset and undoes the translation.
     */
    public final void paint(Graphics graphics) {
        if (startImage != null) {
            graphics.drawImage(startImage, curX, curY, 0);
        } else if (source != null) {
            graphics.translate(curX, curY);
            source.paint(graphics);
            graphics.translate(-curX, -curY);
        }
        if (endImage != null) {
            graphics.drawImage(endImage, tgtX, tgtY, 0);
        } else if (target!= null) {
            graphics.translate(tgtX, tgtY);
            target.paint(graphics);
            graphics.translate(-tgtX, -tgtY);
        }
    }

    /**
     * Retakes snapshots that were dropped by reset before the positions restart.
     */
    public final void update() {
        if (startImage == null && source!= null) {
            this.setSource(source);
        }

        if (endImage == null && target!= null) {
            this.setTarget(target);
        }

        this.syncPositions();
    }

    /**
     * Resets both images to their start points and picks each step's sign so every coordinate
     * moves toward its end; a step is 0 when it already sits there.
     */
    private void syncPositions() {
        curX = sizeW;
        curY = sizeH;
        tgtX = originX;
        tgtY = originY;

        if (curX > offsetX) {
            stepCurX = spanX;
        } else if (curX < offsetX) {
            stepCurX = -spanX;
        } else {
            stepCurX = 0;
        }

        if (curY > offsetY) {
            stepCurY = spanY;
        } else if (curY < offsetY) {
            stepCurY = -spanY;
        } else {
            stepCurY = 0;
        }

        if (tgtX > anchorX) {
            stepTgtX = spanX;
        } else if (tgtX < anchorX) {
            stepTgtX = -spanX;
        } else {
            stepTgtX = 0;
        }

        if (tgtY > anchorY) {
            stepTgtY = spanY;
        } else if (tgtY < anchorY) {
            stepTgtY = -spanY;
        } else {
            stepTgtY = 0;
        }

    }

    /**
     * The component is activated and laid out before drawing, so the snapshot matches its final
     * size and content.
     */
    public final void setTarget(Component component2) {
        if (component2 != null) {
            if (!component2.isAttached()) {
                component2.activate();
            }
            if (component2.isNeedsLayout()) {
                component2.layout();
            }
            endImage = Image.createImage(component2.getWidth2(), component2.getHeight2());
            component2.paint(endImage.getGraphics());
        }
        super.setTarget(component2);
    }

    public final void setTargets(Component view1, Component view2) {
        this.setSource(view1);
        this.setTarget(view2);
    }

    public final void setSource(Component source) {
        if (source != null) {
            if (!source.isAttached()) {
                source.activate();
            }

            if (source.isNeedsLayout()) {
                source.layout();
            }
            startImage = Image.createImage(source.getWidth2(), source.getHeight2());
            source.paint(startImage.getGraphics());
        }
        super.setSource(source);
    }
}
