/*
 * Describes how one image is produced from ImageCache, with an optional crop, scaling to a set
 * size and a uniform transparency, all applied by buildImage.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageUtils;
import unnamed.Rect;

/**
 * <p><strong>标题: </strong>ImageSpec.java</p>
 * <p><strong>描述: </strong>图片规格</p>
 */
public final class ImageSpec
{
    private String imagePath; //图片路径
    private int width; //图片宽度
    private int height; //图片高度
    private boolean fitToSize; //是否要将指定图片进行缩放到合适大小
    private Rect cropRect; //图片剪切区域
    private int transparency = 0; //透明值
    private int reserved = 0;

    /**
     * Returns the cached image unchanged unless scaling is needed (fitToSize on, both sizes
     * non-zero and a size differing from the source) or transparency is 1 to 255. Otherwise it
     * crops, scales and sets alpha in that order, so width and height are the size after cropping.
     * A null path gives null.
     */
    public final Image buildImage()
    {
        if (imagePath == null)
        {
            return null;
        }

        Image image = ImageCache.getImage(imagePath);
        if (fitToSize && width != 0 && height != 0 && (width != image.getWidth() || height != image.getHeight())
                || transparency > 0 && transparency < 256)
        {
            if (cropRect != null)
            {
                image = Image.createImage(image, cropRect.getX(), cropRect.getY(), cropRect.getWidth(), cropRect
                        .getHeight(), Sprite.TRANS_NONE);
            }
            // A width or height of 0 keeps the cropped size.
            if (fitToSize && width != 0 && height != 0)
            {
                image = ImageUtils.scaleImage(image, width, height);
            }

            if (transparency > 0)
            {
                // 用透明值替换每个像素的alpha
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                int[] rgb = new int[imageWidth * imageHeight];
                image.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                for (int i = 0; i < rgb.length; i++)
                {
                    // Alpha becomes 255 minus transparency, e.g. 64 gives 191. Colour bits are
                    // kept and any original per-pixel alpha is replaced.
                    rgb[i] = (rgb[i] & 0xffffff) | ((255 - transparency) << 24);
                }
                image = Image.createRGBImage(rgb, imageWidth, imageHeight, true);
            }
            // The crop is cleared once baked in, so getCropRect afterwards returns null and
            // callers such as ThreePartImageView draw the whole result. When no transform runs,
            // the crop is kept and the caller must apply it.
            cropRect = null;
        }

        return image;
    }

    public final String getImagePath()
    {
        return imagePath;
    }

    public final void setWidth(int w)
    {
        this.width = w;
    }

    public final void setHeight(int h)
    {
        this.height = h;
    }

    public final void setImagePath(String path)
    {
        this.imagePath = path;
    }

    public final boolean isFitToSize()
    {
        return fitToSize;
    }

    public final void setFitToSize(boolean fitToSize)
    {
        this.fitToSize = fitToSize;
    }

    public final Rect getCropRect()
    {
        return cropRect;
    }

    public final void setCropRect(Rect cropRect)
    {
        this.cropRect = cropRect;
    }

    public final int getTransparency()
    {
        return transparency;
    }

    public final void setTransparency(int transparency)
    {
        this.transparency = transparency;
    }
}
