package com.lansabex.ttpod;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 带皮肤的滑动条
 * 两种滑动方式:竖向滑动、横向滑动
 */
public final class SliderBar extends unnamed.Component implements SpecHolder {

    /**
     * 布局标志: 0x1 竖向, 0x10 反向, 0x100 绘制背景
     */
    private int flags;

    /**
     * 背景
     */
    private Image background;

    /**
     * thumb
     */
    private Image thumb;

    /**
     * backRegion
     */
    private unnamed.Rect backgroundBounds;

    /**
     * thumbBounds
     */
    private unnamed.Rect thumbBounds;

    /**
     * 滑块宽度
     */
    private int thumbSize = 5;

    /**
     * 滑块当前值，取值范围：0~max
     */
    private int value;

    /**
     * 滑块最大值
     */
    private int max = 100;

    /**
     * 滑块颜色
     */
    private int thumbColor = 0;

    private ItemSpec spec;


    /**
     * constructor
     *
     * @param text the label
     */
    public SliderBar(final String id) {
        super();
        super.setDescription(id);
        value = 0;
        max = 100;
    }

    /**
     * constructor
     *
     */
    public SliderBar() {
        super();
    }

    public ItemSpec getSpec() {
        return spec;
    }

    public void setSpec(final ItemSpec spec) {
        this.spec = spec;
    }

    public int getValue() {
        return value;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    public int getMax() {
        return max;
    }

    public void setMax(final int max) {
        this.max = max;
    }

    /**
     * 绘制滑动条
     *
     * @param g the graphics
     */
    protected void paintContent(final Graphics g) {
        super.paintContent(g);
        int lastx = g.getClipX();
        int lasty = g.getClipY();
        int lastw = g.getClipWidth();
        int lasth = g.getClipHeight();
        int x;
        int y;
        // Bit 0x1 makes the bar vertical, 0x10 makes it fill from the far end, and 0x100 draws the
        // background.
        if ((flags & 0x1) == 0) {
            // calculate the current left
            int delta = getWidth() - thumbSize;
            // The thumb travels width minus thumbSize: width 105, thumb 5, value 50 of 100 gives x
            // 50. A max of 0 divides by zero.
            x = delta * value / max;
            // to the right
            if ((flags & 0x10) == 0) {
                // The clip covers only the part from the start to the thumb, so the background
                // draws as a filled portion.
                g.clipRect(0, 0, x + thumbSize, getHeight());
            } else {
                // to the left
                x = getWidth() - x - thumbSize;
                g.clipRect(x, 0, getWidth() - x + thumbSize, getHeight());
            }

            if ((flags & 0x100) != 0) {
                drawBackground(g);
            }

            // draw thumb, thumb top is equal to the background top
            if (thumb != null) {
                // default to full size
                int left = 0;
                int top = 0;
                // size of thumb
                int width = thumbSize;
                // The thumb image is drawn at thumbSize width; its height comes from the crop or
                // the whole image.
                int height = thumb.getHeight();
                if (thumbBounds != null) {
                    left = thumbBounds.getX();
                    top = thumbBounds.getY();
                    height = thumbBounds.getHeight();
                }
                g.drawRegion(
                        thumb,
                        left, top, width, height,
                        Sprite.TRANS_NONE,
                        x, 0,
                        0);
            } else {
                g.setColor(thumbColor);
                // height is full, while width is old width 
                g.fillRect(x, 0, thumbSize, getHeight());
            }
        } else {
            int delta = getHeight() - thumbSize;
            y = delta * value / max;
            // from top
            if ((flags & 0x10) == 0) {
                g.clipRect(0, 0, getWidth(), y + thumbSize);
            } else {
                // from bottom
                y = getHeight() - y - thumbSize;
                g.clipRect(0, y, getWidth(), getHeight() - y + thumbSize);
            }

            if ((flags & 0x100) != 0) {
                drawBackground(g);
            }

            // draw thumb, thumb left is equals to the background left
            if (thumb != null) {
                // default to full size
                int left = 0;
                int top = 0;
                // size of thumb: thumbSize high, as wide as the crop or the whole image
                int width = thumb.getWidth();
                int height = thumbSize;
                if (thumbBounds != null) {
                    left = thumbBounds.getX();
                    top = thumbBounds.getY();
                    width = thumbBounds.getWidth();
                }
                g.drawRegion(
                        thumb,
                        left, top, width, height,
                        Sprite.TRANS_NONE,
                        0, y,
                        0);
            } else {
                g.setColor(thumbColor);
                // width is full, while height is old height 
                g.fillRect(0, y, getWidth(), thumbSize);
            }
        }
        // restore clip
        g.setClip(lastx, lasty, lastw, lasth);
    }

    private void drawBackground(final Graphics g) {
        if (background != null) {
            if (backgroundBounds == null) {
                g.drawImage(background, 0, 0,
                        0);
            } else {
                g.drawRegion(background, backgroundBounds.getX(),
                        backgroundBounds.getY(),
                        backgroundBounds.getWidth(),
                        backgroundBounds.getHeight(), Sprite.TRANS_NONE, 0, 0,
                        0);
            }
        } else {
            g.setColor(getForegroundColor());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * 将配置信息加载到Item中
     */
    public void apply() {
        if (spec != null) {
            // load params info, should be loaded first
            if (spec.params != null) {
                // Without params, flags keeps its last value, 0 by default, which gives a
                // horizontal bar with no background.
                flags = spec.params[0];
            }
            // load color
            if (spec.colors != null) {
                if (spec.colors[0] != null) {
                    if (spec.colors.length > 1) {
                        if (spec.colors[1] != null) {
                            // Color slot 1 is used only when slot 0 is also present.
                            thumbColor = spec.colors[1][0];
                        }
                    }
                }
            }
            // load images
            if (spec.sprites != null) {
                if (spec.sprites[0] != null) { // background
                    background = spec.sprites[0].buildImage();
                    backgroundBounds = spec.sprites[0].getCropRect();
                }
                if (spec.sprites.length > 1) {
                    if (spec.sprites[1] != null) { // thumb
                        thumb = spec.sprites[1].buildImage();
                        thumbBounds = spec.sprites[1].getCropRect();
                    }
                }
            }
        }
        // set height/width from cropped image
        if (thumb != null) {
            // thumbSize follows the direction the thumb moves in: the width for horizontal bars,
            // the height for vertical ones.
            if ((flags & 0x1) == 0) {
                if (thumbBounds != null) {
                    thumbSize = thumbBounds.getWidth(); // width of thumb
                } else {
                    thumbSize = thumb.getWidth(); // width of thumb
                }
            } else {
                if (thumbBounds != null) {
                    thumbSize = thumbBounds.getHeight(); // height of thumb
                } else {
                    thumbSize = thumb.getHeight(); // height of thumb
                }
            }
        }
    }

    /**
     * 释放Item所保持的资源
     */
    public void release() {
        super.setImage(null);
        thumb = null;
        background = null;
    }

    /**
     * set parent
     *
     * @param parent parent
     */
    public void setParent(final unnamed.Component parent) {
        super.setParent(parent);
    }

    public unnamed.Component getParent() {
        return super.getParent();
    }
}
