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
    private ItemSpec layout;

    private Image centerImage; //中间图片
    private Image topImage; //前部图片
    private Image bottomImage; //后部图片
    private Rect centerRect; //中间图片剪切区域
    private Rect topRect; //前部图片剪切区域
    private Rect bottomRect; //后部图片剪切区域

    public final ItemSpec getSpec()
    {
        return layout;
    }

    /**
     * Reads the layout. params gives the two bar end sizes, the orientation and the thumb size.
     * values gives the background colour, then the fill colour. sprites gives the center, top and
     * bottom images. A null layout changes nothing.
     */
    public final void apply()
    {
        if (layout != null)
        {
            if (layout.params != null)
            {
                setBarSizes(layout.params[0], layout.params[1]);
                setOrientation(layout.params[2]);
                setThumbSize(layout.params[3]);
            }

            if (layout.colors != null && layout.colors[0] != null)
            {
                setBackColor(layout.colors[0][0]);
                if (layout.colors.length > 1 && layout.colors[1] != null)
                {
                    setFillColor(layout.colors[1][0]);
                }
            }

            if (layout.sprites != null)
            {
                if (layout.sprites[0] != null)
                {
                    // center
                    centerImage = layout.sprites[0].buildImage();
                    centerRect = layout.sprites[0].getCropRect();
                }
                if (layout.sprites.length > 1 && layout.sprites[1] != null)
                {
                    // top
                    topImage = layout.sprites[1].buildImage();
                    topRect = layout.sprites[1].getCropRect();
                }
                if (layout.sprites.length > 2 && layout.sprites[2] != null)
                {
                    // bottom
                    bottomImage = layout.sprites[2].buildImage();
                    bottomRect = layout.sprites[2].getCropRect();
                }
            }

            // The thumb size is taken from the image along the bar's axis: width when the
            // orientation is 1, height otherwise. The checks run in the order center, top, bottom,
            // so each later image overrides the size set by an earlier one.
            if (centerImage != null)
            {
                if (getOrientation() == 1)
                {
                    if (centerRect != null)
                    {
                        setThumbSize(centerRect.getWidth());
                    } else
                    {
                        setThumbSize(centerImage.getWidth());
                    }
                } else
                {
                    if (centerRect != null)
                    {
                        setThumbSize(centerRect.getHeight());
                    } else
                    {
                        setThumbSize(centerImage.getHeight());
                    }
                }
            }
            if (topImage != null)
            {
                if (getOrientation() == 1)
                {
                    if (topRect != null)
                    {
                        setThumbSize(topRect.getWidth());
                    } else
                    {
                        setThumbSize(topImage.getWidth());
                    }
                } else
                {
                    if (topRect != null)
                    {
                        setThumbSize(topRect.getHeight());
                    } else
                    {
                        setThumbSize(topImage.getHeight());
                    }
                }
            }
            if (bottomImage != null)
            {
                if (getOrientation() == 1)
                {
                    if (bottomRect != null)
                    {
                        setThumbSize(bottomRect.getWidth());
                    } else
                    {
                        setThumbSize(bottomImage.getWidth());
                    }
                } else
                {
                    if (bottomRect != null)
                    {
                        setThumbSize(bottomRect.getHeight());
                    } else
                    {
                        setThumbSize(bottomImage.getHeight());
                    }
                }
            }
        }
    }

    /**
     * Orientation 0 places the pieces by height, and orientation 1 by width. Any other value draws
     * only the base bar.
     */
    protected final void paintContent(Graphics g)
    {
        super.paintContent(g);
        int size = 0;
        if (getOrientation() == 0)
        {
            // The top piece is always drawn at the origin, in both orientations.
            if (topImage != null)
            {
                if (topRect != null)
                {
                    g.drawRegion(topImage, topRect.getX(), topRect.getY(), topRect.getWidth(), topRect.getHeight(),
                            Sprite.TRANS_NONE, 0, 0, 0);
                } else
                {
                    g.drawImage(topImage, 0, 0, 0);
                }
            }
            // The bottom piece is anchored to the last pixel row of the bar.
            if (bottomImage != null)
            {
                if (bottomRect != null)
                {
                    g.drawRegion(bottomImage, bottomRect.getX(), bottomRect.getY(), bottomRect.getWidth(), bottomRect
                            .getHeight(), Sprite.TRANS_NONE, 0, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else
                {
                    g.drawImage(bottomImage, 0, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (centerImage != null)
            {
                // 按当前值计算中间图片的位置
                size = getHeight2() - getBarSizes()[0] - getBarSizes()[1] - getThumbSize();
                // Multiplying before dividing keeps integer precision. With value 50 of max 100
                // this gives 40 + 5 = 45. A max of 0 would divide by zero.
                size = size * getValue() / getMax() + getBarSizes()[0];
                if (centerRect != null)
                {
                    g.drawRegion(centerImage, centerRect.getX(), centerRect.getY(), centerRect.getWidth(), centerRect
                            .getHeight(), Sprite.TRANS_NONE, 0, size, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawImage(centerImage, 0, size, 0);
                }
            }
        } else if (getOrientation() == 1)
        {
            if (topImage != null)
            {
                if (topRect != null)
                {
                    g.drawRegion(topImage, topRect.getX(), topRect.getY(), topRect.getWidth(), topRect.getHeight(),
                            Sprite.TRANS_NONE, 0, 0, 0);
                } else
                {
                    g.drawImage(topImage, 0, 0, 0);
                }
            }
            if (bottomImage != null)
            {
                if (bottomRect != null)
                {
                    g.drawRegion(bottomImage, bottomRect.getX(), bottomRect.getY(), bottomRect.getWidth(), bottomRect
                            .getHeight(), Sprite.TRANS_NONE, getWidth2() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                } else
                {
                    g.drawImage(bottomImage, getWidth2() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (centerImage != null)
            {
                // Same placement as the vertical case, measured along the width.
                size = getWidth2() - getBarSizes()[0] - getBarSizes()[1] - getThumbSize();
                size = size * getValue() / getMax() + getBarSizes()[0];
                if (centerRect != null)
                {
                    g.drawRegion(centerImage, centerRect.getX(), centerRect.getY(), centerRect.getWidth(), centerRect
                            .getHeight(), Sprite.TRANS_NONE, size, 0, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawImage(centerImage, size, 0, 0);
                }
            }
        }

    }

    /**
     * Only the base image is cleared. The three part images stay referenced.
     */
    public final void release()
    {
        setImage((Image) null);
    }

    public final void setLayout(ItemSpec spec)
    {
        layout = spec;
    }
}
