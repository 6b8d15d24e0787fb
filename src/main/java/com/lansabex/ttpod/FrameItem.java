package com.lansabex.ttpod;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 页面上的Frame，按帧显示图片或标签
 */
public final class FrameItem extends unnamed.Component implements SpecHolder {

    /**
     * Set through setSpec and read only by apply; until apply runs, the item paints its title as
     * one label.
     */
    private ItemSpec spec;
    private Image image = null;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private unnamed.Rect imageBounds = null;
    private int index = 0;
    /**
     * Number of frames laid side by side in the image; apply divides the frame width by it, so a
     * params value of 0 throws.
     */
    private int frameCount = 1;

    private String[] labels = null;

    /**
     * constructor
     */
    public FrameItem() {
    }

    /**
     * constructor
     */
    public FrameItem(final String name) {
        super.setDescription(name);
    }


    public ItemSpec getSpec() {
        return spec;
    }

    public void setSpec(final ItemSpec spec) {
        this.spec = spec;
    }

    /**
     * 绘制当前帧或标签
     *
     * @param g 绘图设备
     */
    protected void paintContent(final Graphics g) {
        super.paintContent(g);
        if (image != null) {
            int left = 0;
            int top = 0;
            if (imageBounds != null) {
                left = imageBounds.getX();
                top = imageBounds.getY();
            }
            // adjust frame position
            if (index > frameCount - 1) {
                // Clamped at paint time because setIndex accepts any value; with frameCount 4 an
                // index of 9 draws frame 3.
                index = frameCount - 1;
            }
            if (index < 0) {
                index = 0;
            }
            // draw by frame
            g.drawRegion(image, left + frameWidth * index, top,
                    frameWidth, frameHeight, Sprite.TRANS_NONE, 0, 0,
                    0);
        } else {
            // draw label
            g.setFont(getFont());
            String label = null;
            if (labels == null) {
                label = getTitle();
            } else {
                // No clamp on this path: index must be below frameCount or the lookup throws, and
                // slots the split did not fill give null, which falls back to an empty string.
                label = labels[index];
            }
            if (label == null) {
                label = "";
            }
            // Enabled items take the foreground colour and disabled items the disabled text colour.
            if (isEnabled()) {
                g.setColor(getForegroundColor());
                g.drawString(label, 0, 0, 0);
            } else {
                g.setColor(getDisabledTextColor());
                g.drawString(label, 0, 0, 0);
            }
        }
    }

    /**
     * 将配置信息加载到Item中
     */
    public void apply() {
        if (spec != null) {
            // load params info, should be loaded first
            if (spec.params != null) {
                // params[0] is the starting frame and params[1] the frame count; both must be read
                // before the frame width is divided below.
                index = spec.params[0];
                frameCount = spec.params[1];
            }
            // load image and imageBounds
            if (spec.sprites != null) {
                if (spec.sprites[0] != null) {
                    image = spec.sprites[0].buildImage();
                    imageBounds = spec.sprites[0].getCropRect();
                }
            }
            // load label
            if (image != null) {
                // calculate size of single frame
                if (imageBounds != null) {
                    frameWidth = imageBounds.getWidth();
                    frameHeight = imageBounds.getHeight();
                } else {
                    frameWidth = image.getWidth();
                    frameHeight = image.getHeight();
                }
                // Frames split the width only, so a 120-pixel crop with 4 frames gives 30-pixel
                // frames at the full height.
                frameWidth /= frameCount;
            } else {
                // With no image, the title is split on commas into at most frameCount labels, so
                // "A, B,C" becomes "A", "B", "C".
                labels = new String[frameCount];
                // split text into several labels, separated with ','
                String text = getTitle();
                if (text == null) {
                    return;
                }
                int pos = text.indexOf(',');
                int labelCount = 0;
                // A comma at position 0, or no comma, keeps the whole title as label 0 without
                // trimming.
                if (pos > 0) {
                    while (true) {
                        labels[labelCount++] = text.substring(0, pos).trim();
                        if (pos >= text.length()) {
                            break;
                        }
                        text = text.substring(pos + 1);
                        pos = text.indexOf(',');
                        // Stops once frameCount labels are filled; the rest of a title holding
                        // more commas than frames is dropped.
                        if (pos <= 0 || labelCount >= frameCount) {
                            break;
                        }
                    }
                    if (labelCount < frameCount) {
                        labels[labelCount] = text.trim();
                    }
                } else {
                    labels[0] = text;
                }
            }
        }
    }

    /**
     * 释放Item所保持的资源
     */
    public void release() {
        setImage(null);
        // Clearing the field makes paint fall back to the label path.
        image = null;
    }

    /**
     * 设置帧索引
     *
     * @param index index of current frame
     */
    public void setIndex(final int index) {
        this.index = index;
    }

}
