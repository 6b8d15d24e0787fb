/*
 * Static helpers that build and change ARGB pixel arrays for MIDP Images. Colours passed to
 * createSolidImage and gradientPixels carry a transparency in their top byte, which becomes alpha
 * as 255 minus that byte; withAlpha instead takes the transparency as a separate argument.
 * scaleImage resizes by nearest neighbour, first working out which source row and column feeds
 * each target one. createGradientImage wraps gradientPixels in an Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtils
{
    /**
     * Gives every pixel alpha 255 - transparency and keeps its RGB: transparency 0 yields opaque
     * 0xFF, and 255 yields fully transparent.
     */
    public static final int[] withAlpha(final Image image, final int transparency) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = (rgb[i] & 0xFFFFFF | 255 - transparency << 24);
        }
        return rgb;
    }
    
    public static final Image createSolidImage(final int width, final int height, final int color) {
        final int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; ++i) {
            // the colour's top byte is a transparency, turned into alpha here
            rgb[i] = (color & 0xFFFFFF | -16777216 - (color & 0xFF000000));
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
    
    public static final Image scaleImage(final Image image, final int newWidth, final int newHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // rowMap[y] and columnMap[x] hold the source index chosen for each target row and column.
        final int[] rowMap = new int[newHeight];
        final int[] columnMap = new int[newWidth];
        // map every target row to a source row by stepping both sizes in parallel
        int srcRow = 0;
        int dstRow = 0;
        int srcError = 0;
        int dstError = 0;
        int i = 0;
        // Both counters add their own size on each step and roll over at the larger size, as in a
        // line-drawing stepper. Scaling 2 rows to 4 gives rowSteps 4, and the five steps give
        // rowMap [0, 0, 1, 1].
        final int rowSteps = (height > newHeight) ? height : newHeight;
        while (i <= rowSteps) {
            rowMap[dstRow] = srcRow;
            srcError += height;
            dstError += newHeight;
            if (srcError > rowSteps) {
                srcError -= rowSteps;
                ++srcRow;
            }
            if (dstError > rowSteps) {
                dstError -= rowSteps;
                ++dstRow;
            }
            ++i;
        }
        // the same for columns
        int srcColumn = 0;
        int dstColumn = 0;
        int srcColumnError = 0;
        int dstColumnError = 0;
        int j = 0;
        final int columnSteps = (width > newWidth) ? width : newWidth;
        while (j <= columnSteps) {
            columnMap[dstColumn] = (short)srcColumn;
            srcColumnError += width;
            dstColumnError += newWidth;
            if (srcColumnError > columnSteps) {
                srcColumnError -= columnSteps;
                ++srcColumn;
            }
            if (dstColumnError > columnSteps) {
                dstColumnError -= columnSteps;
                ++dstColumn;
            }
            ++j;
        }
        final int[] scaled = new int[newWidth * newHeight];
        int srcOffset = 0;
        int dstOffset = 0;
        int lastRow = -1;
        for (int y = 0; y < newHeight; ++y) {
            // A target row whose map entry differs from the previous one is sampled through
            // columnMap, and srcOffset then moves on by the difference between the two entries
            // times the width. lastRow starts at -1, so the first row is always sampled.
            if (lastRow != rowMap[y]) {
                for (int x = 0; x < newWidth; ++x) {
                    scaled[dstOffset + x] = rgb[srcOffset + columnMap[x]];
                }
                srcOffset += (rowMap[y] - lastRow) * width;
            }
            else {
                // same source row as before: copy the previous target row
                System.arraycopy(scaled, dstOffset - newWidth, scaled, dstOffset, newWidth);
            }
            lastRow = rowMap[y];
            dstOffset += newWidth;
        }
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }
    
    public static final int[] gradientPixels(final int width, final int height, final int startColor, final int endColor, final int direction) {
        final int[] array = new int[width * height];
        final int startRed = startColor >> 16 & 0xFF;
        final int startGreen = startColor >> 8 & 0xFF;
        final int startBlue = startColor & 0xFF;
        final int endRed = endColor >> 16 & 0xFF;
        final int endGreen = endColor >> 8 & 0xFF;
        final int endBlue = endColor & 0xFF;
        // Top bytes are transparencies, so alpha is 255 minus them; >>> keeps the shift unsigned.
        final int startAlpha = 255 - (startColor >>> 24);
        final int endAlpha = 255 - (endColor >>> 24);
        // A direction whose low four bits are 0 changes the colour across the width; any other
        // value changes it down the height.
        if ((direction & 0xF) == 0x0) {
            // horizontal gradient
            final float step = 1.0f / width;
            for (int i = 0; i < width; ++i) {
                final float position = i * step;
                final float t = position - (int)position;
                final int color = (int)(startRed * (1.0f - t) + endRed * t) << 16 | (int)(startGreen * (1.0f - t) + endGreen * t) << 8 | (int)(startBlue * (1.0f - t) + endBlue * t) | (int)(startAlpha * (1.0f - t) + endAlpha * t) << 24;
                for (int j = 0; j < height; ++j) {
                    array[i + j * width] = color;
                }
            }
            return array;
        }
        // vertical gradient
        final float step = 1.0f / height;
        for (int k = 0; k < height; ++k) {
            final float position = k * step;
            final float t = position - (int)position;
            final int color = (int)(startRed * (1.0f - t) + endRed * t) << 16 | (int)(startGreen * (1.0f - t) + endGreen * t) << 8 | (int)(startBlue * (1.0f - t) + endBlue * t) | (int)(startAlpha * (1.0f - t) + endAlpha * t) << 24;
            final int rowStart = k * width;
            for (int l = 0; l < width; ++l) {
                array[l + rowStart] = color;
            }
        }
        return array;
    }
    
    public static final Image createGradientImage(final int width, final int height, final int startColor, final int endColor, final int direction) {
        return Image.createRGBImage(gradientPixels(width, height, startColor, endColor, direction), width, height, true);
    }
    
    /**
     * Mixes in color2 by position/total: with total 4 and position 1, reds 200 and 0 give 150.
     * Only the fractional part of the ratio counts, so position equal to total gives color1 again.
     * The result's top byte is always 0.
     */
    public static int blendColor(final int color1, final int color2, final int total, final int position) {
        final int red1 = color1 >> 16 & 0xFF;
        final int green1 = color1 >> 8 & 0xFF;
        final int blue1 = color1 & 0xFF;
        final int red2 = color2 >> 16 & 0xFF;
        final int green2 = color2 >> 8 & 0xFF;
        final int blue2 = color2 & 0xFF;
        final float ratio = position * (1.0f / total);
        final float t = ratio - (int)ratio;
        return (int)(red1 * (1.0f - t) + red2 * t) << 16 | (int)(green1 * (1.0f - t) + green2 * t) << 8 | (int)(blue1 * (1.0f - t) + blue2 * t);
    }
}
