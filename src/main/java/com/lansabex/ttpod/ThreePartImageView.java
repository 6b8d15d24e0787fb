/*
 * Draws a progress bar in which the ProgressBar base paints the plain colours and this class
 * paints up to three images on top: a start cap, an end cap and a thumb placed by the current
 * value. setSpec stores an ItemSpec, and apply reads it into bar sizes, orientation, colours and
 * images, so apply must run after setSpec and before painting for the images to appear.
 * Orientation 0 lays the parts along the height and 1 along the width. Any other value draws only
 * the base bar.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ProgressBar;
import unnamed.Rect;

/**
 * <p><strong>标题: </strong>ThreePartImageView.java</p>
 * <p><strong>描述: </strong>三拼图和背景为纯色的进度条</p>
 */
public final class ThreePartImageView extends ProgressBar implements SpecHolder
{
    /**
     * Read only by apply, so replacing the spec shows no change until apply runs again.
     */
    private ItemSpec spec;

    private Image thumbImage; //中间图片
    private Image startImage; //前部图片
    private Image endImage; //后部图片
    /**
     * Null means the whole image is drawn. ImageSpec.buildImage clears its crop whenever it
     * transforms the image, so a non-null rect here refers to the untransformed cached image.
     */
    private Rect thumbRect; //中间图片剪切区域
    private Rect startRect; //前部图片剪切区域
    private Rect endRect; //后部图片剪切区域

    public final ItemSpec getSpec()
    {
        return spec;
    }

    /**
     * Reads the spec. params gives the two bar end sizes, the orientation and the thumb size.
     * colors gives the background colour, then the fill colour. sprites gives the thumb, start and
     * end images. A null spec changes nothing.
     */
    public final void apply()
    {
        if (spec != null)
        {
            if (spec.params != null)
            {
                // When params is present it needs at least four values: the two end sizes, the
                // orientation and the thumb size.
                setBarSizes(spec.params[0], spec.params[1]);
                setOrientation(spec.params[2]);
                setThumbSize(spec.params[3]);
            }

            if (spec.colors != null && spec.colors[0] != null)
            {
                setBackColor(spec.colors[0][0]);
                if (spec.colors.length > 1 && spec.colors[1] != null)
                {
                    setFillColor(spec.colors[1][0]);
                }
            }

            // Images from an earlier apply stay in place when a sprites entry is now missing or
            // null.
            if (spec.sprites != null)
            {
                if (spec.sprites[0] != null)
                {
                    // thumb
                    thumbImage = spec.sprites[0].buildImage();
                    thumbRect = spec.sprites[0].getCropRect();
                }
                if (spec.sprites.length > 1 && spec.sprites[1] != null)
                {
                    // start
                    startImage = spec.sprites[1].buildImage();
                    startRect = spec.sprites[1].getCropRect();
                }
                if (spec.sprites.length > 2 && spec.sprites[2] != null)
                {
                    // end
                    endImage = spec.sprites[2].buildImage();
                    endRect = spec.sprites[2].getCropRect();
                }
            }

            // The thumb size is taken from the image along the bar's axis: width when the
            // orientation is 1, height otherwise. The checks run in the order thumb, start, end,
            // so each later image overrides the size set by an earlier one.
            if (thumbImage != null)
            {
                // For example, a horizontal bar (orientation 1) with an uncropped 12-pixel-wide
                // thumb gets thumb size 12, unless a cap image set later overrides it.
                if (getOrientation() == 1)
                {
                    if (thumbRect != null)
                    {
                        setThumbSize(thumbRect.getWidth());
                    } else
                    {
                        setThumbSize(thumbImage.getWidth());
                    }
                } else
                {
                    if (thumbRect != null)
                    {
                        setThumbSize(thumbRect.getHeight());
                    } else
                    {
                        setThumbSize(thumbImage.getHeight());
                    }
                }
            }
            if (startImage != null)
            {
                if (getOrientation() == 1)
                {
                    if (startRect != null)
                    {
                        setThumbSize(startRect.getWidth());
                    } else
                    {
                        setThumbSize(startImage.getWidth());
                    }
                } else
                {
                    if (startRect != null)
                    {
                        setThumbSize(startRect.getHeight());
                    } else
                    {
                        setThumbSize(startImage.getHeight());
                    }
                }
            }
            if (endImage != null)
            {
                if (getOrientation() == 1)
                {
                    if (endRect != null)
                    {
                        setThumbSize(endRect.getWidth());
                    } else
                    {
                        setThumbSize(endImage.getWidth());
                    }
                } else
                {
                    if (endRect != null)
                    {
                        setThumbSize(endRect.getHeight());
                    } else
                    {
                        setThumbSize(endImage.getHeight());
                    }
                }
            }
        }
    }

    protected final void paintContent(Graphics g)
    {
        // The base bar is painted first so the caps and thumb cover it.
        super.paintContent(g);
        int size = 0;
        // Vertical layout: the start cap sits at the top-left and the end cap at the bottom-left.
        if (getOrientation() == 0)
        {
            if (startImage != null)
            {
                if (startRect != null)
                {
                    g.drawRegion(startImage, startRect.getX(), startRect.getY(), startRect.getWidth(), startRect.getHeight(),
                            Sprite.TRANS_NONE, 0, 0, 0);
                } else
                {
                    g.drawImage(startImage, 0, 0, 0);
                }
            }
            if (endImage != null)
            {
                if (endRect != null)
                {
                    g.drawRegion(endImage, endRect.getX(), endRect.getY(), endRect.getWidth(), endRect
                            .getHeight(), Sprite.TRANS_NONE, 0, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else
                {
                    // Anchoring at the bottom edge at getHeight() - 1 puts the cap's last row on
                    // the last pixel row.
                    g.drawImage(endImage, 0, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (thumbImage != null)
            {
                // 按当前值计算中间图片的位置
                size = getHeight() - getBarSizes()[0] - getBarSizes()[1] - getThumbSize();
                // The thumb travels over the height minus both end sizes and its own size, offset
                // by the start size. Height 100, ends 5 and 5, thumb 10, value 30 of max 60 gives
                // 80 * 30 / 60 + 5 = 45. Integer division makes it move in whole pixels.
                size = size * getValue() / getMax() + getBarSizes()[0];
                if (thumbRect != null)
                {
                    g.drawRegion(thumbImage, thumbRect.getX(), thumbRect.getY(), thumbRect.getWidth(), thumbRect
                            .getHeight(), Sprite.TRANS_NONE, 0, size, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawImage(thumbImage, 0, size, 0);
                }
            }
        } else if (getOrientation() == 1)
        {
            // Horizontal layout: the start cap sits at the left edge and the end cap is anchored
            // top-right.
            if (startImage != null)
            {
                if (startRect != null)
                {
                    g.drawRegion(startImage, startRect.getX(), startRect.getY(), startRect.getWidth(), startRect.getHeight(),
                            Sprite.TRANS_NONE, 0, 0, 0);
                } else
                {
                    g.drawImage(startImage, 0, 0, 0);
                }
            }
            if (endImage != null)
            {
                if (endRect != null)
                {
                    g.drawRegion(endImage, endRect.getX(), endRect.getY(), endRect.getWidth(), endRect
                            .getHeight(), Sprite.TRANS_NONE, getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                } else
                {
                    // Anchoring at getWidth() - 1 with TOP | RIGHT puts the cap's last column on
                    // the last pixel column.
                    g.drawImage(endImage, getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (thumbImage != null)
            {
                size = getWidth() - getBarSizes()[0] - getBarSizes()[1] - getThumbSize();
                // The same rule applies across the width: width 100, ends 5 and 5, thumb 10, value
                // 60 of max 60 gives 85, so the thumb's right edge meets the end cap.
                size = size * getValue() / getMax() + getBarSizes()[0];
                if (thumbRect != null)
                {
                    g.drawRegion(thumbImage, thumbRect.getX(), thumbRect.getY(), thumbRect.getWidth(), thumbRect
                            .getHeight(), Sprite.TRANS_NONE, size, 0, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawImage(thumbImage, size, 0, 0);
                }
            }
        }

    }

    public final void release()
    {
        // Clears the image held by the base class. The cap and thumb images kept by this class
        // stay referenced until apply replaces them.
        setImage(null);
    }

    public final void setSpec(ItemSpec spec)
    {
        // Takes effect only when apply is called.
        this.spec = spec;
    }
}
