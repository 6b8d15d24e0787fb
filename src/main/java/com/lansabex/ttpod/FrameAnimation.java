package com.lansabex.ttpod;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Component;
import unnamed.DirtyScreen;
import unnamed.Rect;

/**
 * Animation drawn from an image holding its frames stacked vertically.
 */
public final class FrameAnimation extends Component implements SpecHolder {

    private ItemSpec spec;

    private int frameIndex;

    private int frameCount;

    private long lastFrameTime;

    private int frameDelay; // milliseconds between frames

    private int frameHeight;

    private int frameWidth;

    private boolean loop = true;

    public FrameAnimation() {
    }

    public FrameAnimation(String name) {
        setDescription(name);
    }

    public final ItemSpec getSpec() {
        return spec;
    }

    public final void setSpec(ItemSpec spec) {
        this.spec = spec;
    }

    /**
     * Reads the frame settings from the spec and registers with the screen.
     */
    public final void apply() {
        if (spec.params != null) {
            frameIndex = spec.params[0];
            frameCount = spec.params[1];
            // options[0] chooses whether the animation loops or stops on its last frame.
            loop = spec.options[0];
            // params[2] is frames per second
            if (spec.params[2] > 0) {
                // With 10 frames per second, the delay is 1000 / 10 = 100 ms.
                frameDelay = 1000 / spec.params[2];
            } else {
                frameDelay = 30;
            }
        }
        if (getImage() != null) {
            Rect region;
            if ((region = getSourceRegion()) != null) {
                frameWidth = region.getWidth();
                frameHeight = region.getHeight();
            } else {
                frameWidth = getImage().getWidth();
                frameHeight = getImage().getHeight();
            }
            // Frames are stacked top to bottom, so a 40 px tall image with 4 frames gives frames
            // 10 px high; frameCount must not be 0.
            frameHeight /= frameCount;
        }
        DirtyScreen dirtyScreen;
        if ((dirtyScreen = getScreen()) == null) {
            // The screen is needed so the animation can register for frame updates.
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
        }
        lastFrameTime = System.currentTimeMillis();
        dirtyScreen.addAnimated(this);
    }

    /**
     * Releases the image.
     */
    public final void release() {
        setImage(null);
    }

    /**
     * Draws the current frame.
     * @param g graphics to draw on
     */
    protected final void paintContent(Graphics g) {
        Image img;
        // A finished non-looping animation keeps frameIndex at frameCount and is not drawn after
        // that.
        if ((img = getImage()) == null || frameIndex >= frameCount) {
            return;
        }

        Rect region ;
        int x, y;
        if ((region = getSourceRegion()) != null) {
            x = region.getX();
            y = region.getY();
        } else {
            x = y = 0;
        }
        g.drawRegion(img, x, y + frameHeight * frameIndex, frameWidth,
                     frameHeight, Sprite.TRANS_NONE, 0, 0, 0);
    }

    /**
     * Moves to the next frame once the frame delay has passed.
     * @return true if the frame changed
     */
    public final boolean animate() {
        if (!isAttached() ||
            lastFrameTime + frameDelay >= System.currentTimeMillis()) {
            return false;
        }
        lastFrameTime = System.currentTimeMillis();
        frameIndex++;
        if (frameIndex < frameCount) {
            return true;
        } else if (loop) {
            // With loop on, frameIndex always equals frameCount here, so this sets it back to 0.
            frameIndex = frameIndex % frameCount;
            return true;
        } else {
            // a finished non-looping animation stops listening
            DirtyScreen dirtyScreen;
            if ((dirtyScreen = getScreen()) != null) {
                dirtyScreen.removeAnimated(this);
            }
        }
        return false;
    }

}
