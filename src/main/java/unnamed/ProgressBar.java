/*
 * Draws a bar with two end caps in fillColor, a middle track in backColor and a thumb in the
 * foreground color, offset along the track by value/max of the free travel. Orientation 0 runs the
 * bar along the height and 1 along the width; any other value paints only what the superclass
 * paints. layout() sizes the caps and thumb from the current size before the superclass lays out,
 * overwriting values given to setBarSizes and setThumbSize.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressBar extends Component {
    /**
     * Start and end cap lengths along the bar; layout() writes into this array in place, and
     * getBarSizes hands out this same array.
     */
    private int[] barSizes;
    private int backColor;
    private int fillColor;
    private int thumbSize;
    private int value;
    private int max;
    private int orientation;

    {
        this.barSizes = new int[]{5, 5};
        this.backColor = 16777215;
        this.fillColor = 65280;
        this.thumbSize = 5;
    }

    public final int getOrientation() {
        return orientation;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    protected void paintContent(Graphics graphics) {
        super.paintContent(graphics);

        if (this.orientation == 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, this.getWidth(), barSizes[0]);
            graphics.fillRect(0, this.getHeight() - 1 - barSizes[1], this.getWidth(), barSizes[1]);
            graphics.setColor(backColor);
            graphics.fillRect(0, barSizes[0], this.getWidth(), this.getHeight() - 1 - barSizes[1] - barSizes[0]);


            graphics.setColor(this.getForegroundColor());
            // Travel is the track length left for the thumb: height 100 with 10 px caps and a 20
            // px thumb gives 60, so value 50 of max 100 puts the thumb 30 px past the top cap. max
            // must be nonzero or the division throws ArithmeticException.
            int travel = getHeight() - barSizes[0] - barSizes[1] - thumbSize;
            int thumbOffset = travel * value / max;
            graphics.fillRect(0, barSizes[0] + thumbOffset, getWidth(), thumbSize);
        } else if (this.orientation == 1) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, barSizes[0], this.getHeight());
            graphics.fillRect(this.getWidth() - barSizes[1] - 1, 0, barSizes[1], this.getHeight());
            graphics.setColor(backColor);
            graphics.fillRect(barSizes[0], 0, this.getWidth() - 1 - barSizes[1] - barSizes[0], this.getHeight());


            graphics.setColor(this.getForegroundColor());
            int travel = getWidth() - barSizes[0] - barSizes[1] - thumbSize;
            int thumbOffset = travel * value / max;
            graphics.fillRect(barSizes[0] + thumbOffset, 0, thumbSize, getHeight());
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final int getMax() {
        return this.max;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final int[] getBarSizes() {
        return this.barSizes;
    }

    public final void setBarSizes(int startSize, int endSize) {
        this.barSizes = new int[]{startSize, endSize};
    }

    public final void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public final int getThumbSize() {
        return this.thumbSize;
    }

    public final void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    protected final void layout() {
        if (this.orientation == 0) {
            // Caps become as long as the bar is thick and the thumb twice that, so a 10-wide
            // vertical bar gets 10 px caps and a 20 px thumb.
            this.barSizes[0] = (this.barSizes[1] = this.getWidth());
        } else if (this.orientation == 1) {
            this.barSizes[0] = (this.barSizes[1] = this.getHeight());
        }

        this.thumbSize = barSizes[0] << 1;
        super.layout();
    }

    public final void setBackColor(int backColor) {
        this.backColor = backColor;
    }


}
