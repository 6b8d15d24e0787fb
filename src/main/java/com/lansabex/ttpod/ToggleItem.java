/*
 * Draws a skinned toggle either from a sprite sheet or as text, using the row or label chosen by
 * index. apply cuts the sheet into three equal columns and stateCount equal rows from the spec.
 * paintContent picks the cell from index, selected and isEnabled. The columns hold the unselected,
 * selected and disabled looks. Without a sprite, apply splits the title at commas into one label
 * per state, and selected switches the text to selectedColor. A pointer press shows the selected
 * look until the pointer is released.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ToggleItem extends unnamed.Component implements SpecHolder {
    private ItemSpec spec;
    /**
     * Chooses the selected column or the selected color. setSelected sets it, a pointer press sets
     * it, and a release clears it.
     */
    private boolean selected = false;
    private Image image = null;
    private unnamed.Rect imageBounds = null;
    private int selectedColor = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int index = 0;
    /**
     * The number of rows in the sprite sheet and of text labels. setIndex only accepts values from
     * 0 to stateCount - 1.
     */
    private int stateCount = 1;

    private String[] labels = null;

    /**
     * 默认的构造函数，所有资源都已经加载就绪
     */
    public ToggleItem() {
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public ItemSpec getSpec() {
        return spec;
    }

    public void setSpec(final ItemSpec spec) {
        this.spec = spec;
    }

    /**
     * constructor
     */
    public ToggleItem(final String id, final String value) {
        super.setDescription(id);
        // The title is cleared, so unless one is set later the item shows NONE when it has no
        // sprite.
        super.setTitle(null);
    }

    /**
     * 绘制当前状态的图片或标签
     *
     * @param g 绘图设备
     */
    protected void paintContent(final Graphics g) {
        super.paintContent(g);
        Font ft = null;
        if ((ft = getFont()) == null) {
            ft = Font.getDefaultFont();
        }
        g.setFont(ft);
        if (image != null) {
            int left = 0;
            int top = 0;
            if (imageBounds != null) {
                left = imageBounds.getX();
                top = imageBounds.getY();
            }
            if (isEnabled()) {
                if (selected) {
                    // Column 1 of the row is the selected look, column 0 the normal look and
                    // column 2 the disabled look. With 30x30 cells and index 1, the selected cell
                    // starts at (left + 30, top + 30).
                    g.drawRegion(image, left + cellWidth, top + cellHeight * index,
                            cellWidth, cellHeight, Sprite.TRANS_NONE, 0, 0,
                            0);
                } else {
                    g.drawRegion(image, left, top + cellHeight * index,
                            cellWidth, cellHeight, Sprite.TRANS_NONE, 0, 0,
                            0);
                }
            } else {
                g.drawRegion(image, left + 2 * cellWidth, top + cellHeight * index,
                        cellWidth, cellHeight, Sprite.TRANS_NONE, 0, 0,
                        0);
            }
        } else {
            super.paintContent(g);
            g.setFont(getFont());

            String label = null;
            if (labels == null) {
                label = getTitle();
            } else {
                label = labels[index];
            }
            if (label == null) {
                // A missing title or a label slot left empty both show as NONE.
                label = "NONE";
            }

            if (isEnabled()) {
                // The selected color only applies to text. In the image branch, selection picks a
                // column instead.
                if (selected) {
                    g.setColor(selectedColor);
                } else {
                    g.setColor(getForegroundColor());
                }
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
                // The params order here is stateCount first, then index, the reverse of FrameItem.
                stateCount = spec.params[0];
                index = spec.params[1];
            }
            // load color
            if (spec.colors != null && spec.colors[0] != null) {
                selectedColor = spec.colors[0][0];
            }
            // load image
            if (spec.sprites != null && spec.sprites[0] != null) {
                image = spec.sprites[0].buildImage();
                imageBounds = spec.sprites[0].getCropRect();
                if (image != null) {
                    // calculate cell size
                    if (imageBounds != null) {
                        cellWidth = imageBounds.getWidth();
                        cellHeight = imageBounds.getHeight();
                    } else {
                        cellWidth = image.getWidth();
                        cellHeight = image.getHeight();
                    }
                    cellWidth /= 3;
                    // Rows split the height and the three states split the width: 90x60 with
                    // stateCount 2 gives 30x30 cells. A stateCount of 0 throws.
                    cellHeight /= stateCount;
                }
            } else {
                labels = new String[stateCount];
                // split text into several labels, separated with ','
                String text = getTitle();
                if (text == null) {
                    return;
                }
                int pos = text.indexOf(',');
                int labelCount = 0;
                // A title with no comma, or one that starts with a comma, is kept whole as the
                // first label.
                if (pos > 0) {
                    while (true) {
                        labels[labelCount++] = text.substring(0, pos).trim();
                        if (pos >= text.length()) {
                            break;
                        }
                        text = text.substring(pos + 1);
                        pos = text.indexOf(',');
                        // Stops at stateCount labels; the rest of a title with more commas is
                        // dropped.
                        if (pos <= 0 || labelCount >= stateCount) {
                            break;
                        }
                    }
                    // Whatever follows the last comma consumed fills the next slot if one is free.
                    // With stateCount 2, "Off, On" gives "Off" and then "On".
                    if (labelCount < stateCount) {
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
        // Drops the sheet and its crop. The cell sizes keep their values until apply runs again.
        setImage(null);
        image = null;
        imageBounds = null;
    }

    /**
     * 设置帧索引
     *
     * @param index index of current frame
     */
    public void setIndex(final int index) {
        // An index out of range is ignored, and the current row stays.
        if (index >= 0 && index < stateCount) {
            this.index = index;
        }
    }

    /**
     * 触笔按下
     * onPointerPressed
     *
     * @param x point x
     * @param y point y
     */
    public void onPointerPressed(final int x, final int y) {
        // Any press on the item shows the selected look, whatever its coordinates.
        selected = true;
        this.requestUpdate();
    }

    /**
     * 触笔释放
     * onPointerReleased
     *
     * @param x point x
     * @param y point y
     */
    public void onPointerReleased(final int x, final int y) {
        selected = false;
        this.requestUpdate();
    }
}
