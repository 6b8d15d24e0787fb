/*
 * Snapshots a source and a target component into images, each first activated if unattached and
 * laid out if needed, then moves both snapshots from their start to their end points by step sizes
 * held in the superclass. syncPositions must run before stepping: it puts every coordinate back at
 * its start and picks a per-axis step signed toward the end, and both setStep and update call it.
 * step() returns false once all four coordinates sit at their ends; paint draws the images, or the
 * live components when no image is held.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slides a snapshot of a source and of a target component from their start points toward their
 * end points, one step per call of step().
 */
public final class Transition extends Sprite {
    private Image sourceImage;
    private Image targetImage;
    private boolean ready;
    private int speedLimit;
    private int sourceX;
    private int sourceY;
    private int targetX;
    private int targetY;
    private int sourceStepX;
    private int sourceStepY;
    private int targetStepX;
    private int targetStepY;
    private int unusedCounter;

    {
        this.sourceImage = (this.targetImage = null);
        this.ready = false;
        this.speedLimit = 80;
        this.unusedCounter = 0;
    }

    public final void setStep(int x, int y) {
        super.setStep(x, y);
        this.syncPositions();
    }

    public final boolean step() {
        if (targetX == targetEndX && targetY == targetEndY && sourceX == sourceEndX && sourceY == sourceEndY) {
            return false;
        }

        // Each coordinate moves only while off its end, and the signed step is subtracted: start
        // 0, end -240 and stepX 80 give -80, -160, -240.
        if (sourceX != sourceEndX) {
            sourceX -= sourceStepX;
        }

        if (sourceY != sourceEndY) {
            sourceY -= sourceStepY;
        }

        if (targetX != targetEndX) {
            targetX -= targetStepX;
        }

        if (targetY != targetEndY) {
            targetY -= targetStepY;
        }

        // Overshoot snaps to the end: with stepX 100 the third move reaches -300, past -240, and
        // is set to -240; a zero step snaps at once.
        if ((targetStepX > 0 && targetX < targetEndX) || (targetStepX < 0 && targetX > targetEndX) || targetStepX == 0) {
            targetX = targetEndX;
        }

        if ((targetStepY > 0 && targetY < targetEndY) || (targetStepY < 0 && targetY > targetEndY) || targetStepY == 0) {
            targetY = targetEndY;
        }

        if ((sourceStepX > 0 && sourceX < sourceEndX) || (sourceStepX < 0 && sourceX > sourceEndX) || sourceStepX == 0) {
            sourceX = sourceEndX;
        }

        if ((sourceStepY > 0 && sourceY < sourceEndY) || (sourceStepY < 0 && sourceY > sourceEndY) || sourceStepY == 0) {
            sourceY = sourceEndY;
        }

        return true;
    }

    public final void reset() {
        targetImage = (sourceImage = null);
        // With the images dropped, paint draws any set components directly until new snapshots are
        // taken.
        super.reset();
    }

    public final void paint(Graphics graphics) {
        if (sourceImage != null) {
            graphics.drawImage(sourceImage, sourceX, sourceY, 0);
        } else if (source != null) {
            // The component paints at its own origin, so the graphics origin is moved to the
            // current position and moved back for the next draw.
            graphics.translate(sourceX, sourceY);
            source.paint(graphics);
            graphics.translate(-sourceX, -sourceY);
        }
        if (targetImage != null) {
            graphics.drawImage(targetImage, targetX, targetY, 0);
        } else if (target!= null) {
            graphics.translate(targetX, targetY);
            target.paint(graphics);
            graphics.translate(-targetX, -targetY);
        }
    }

    public final void update() {
        // Snapshots are taken only when missing, so a component changed after its snapshot keeps
        // showing the old image until reset clears it.
        if (sourceImage == null && source!= null) {
            this.setSource(source);
        }

        if (targetImage == null && target!= null) {
            this.setTarget(target);
        }

        this.syncPositions();
    }

    private void syncPositions() {
        sourceX = sourceStartX;
        sourceY = sourceStartY;
        targetX = targetStartX;
        targetY = targetStartY;

        // The step keeps the sign of stepX when the end is at a smaller value and is negated
        // otherwise, because step() subtracts it.
        if (sourceX > sourceEndX) {
            sourceStepX = stepX;
        } else if (sourceX < sourceEndX) {
            sourceStepX = -stepX;
        } else {
            sourceStepX = 0;
        }

        if (sourceY > sourceEndY) {
            sourceStepY = stepY;
        } else if (sourceY < sourceEndY) {
            sourceStepY = -stepY;
        } else {
            sourceStepY = 0;
        }

        if (targetX > targetEndX) {
            targetStepX = stepX;
        } else if (targetX < targetEndX) {
            targetStepX = -stepX;
        } else {
            targetStepX = 0;
        }

        if (targetY > targetEndY) {
            targetStepY = stepY;
        } else if (targetY < targetEndY) {
            targetStepY = -stepY;
        } else {
            targetStepY = 0;
        }

    }

    public final void setTarget(Component target) {
        if (target != null) {
            if (!target.isAttached()) {
                target.activate();
            }
            if (target.isNeedsLayout()) {
                target.layout();
            }
            // The snapshot is taken now, at the laid-out size; Image.createImage throws
            // IllegalArgumentException for a width or height of 0 or less.
            targetImage = Image.createImage(target.getWidth(), target.getHeight());
            target.paint(targetImage.getGraphics());
        }
        super.setTarget(target);
    }

    public final void setTargets(Component source, Component target) {
        this.setSource(source);
        this.setTarget(target);
    }

    public final void setSource(Component source) {
        if (source != null) {
            if (!source.isAttached()) {
                source.activate();
            }

            if (source.isNeedsLayout()) {
                source.layout();
            }
            sourceImage = Image.createImage(source.getWidth(), source.getHeight());
            source.paint(sourceImage.getGraphics());
        }
        super.setSource(source);
    }
}
