/*
 * Holds a mutable rectangle as x, y, width and height, with a containment test and a static
 * intersection that builds a new Rect for the overlap. Sizes are stored unchecked, so zero or
 * negative widths and heights can be set; intersect treats those as empty.
 */
package unnamed;

public final class Rect {
    private int width;
    private int height;
    private int x;
    private int y;

    public Rect(int x, int y, int w, int h) {
        this.setBounds(x, y, w, h);
    }

    public Rect() {
        this.height = (this.width = (this.y = (this.x = 0)));
    }

    /**
     * Copies the four fields, so later changes to old do not reach the new Rect.
     */
    public Rect(Rect old) {
        this.setBounds(old.x, old.y, old.width, old.height);
    }

    private void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getX() {
        return x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    /**
     * True only when other lies wholly inside this rectangle, edges included; for example
     * (0,0,10,10) contains (2,2,8,8).
     */
    public final boolean contains(Rect other) {
        if (this.x <= other.x) {
            if (this.y <= other.y) {
                if (!(this.x + this.width >= other.x + other.width)) return false;
                if ((this.y + this.height >= other.y + other.height)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Rect intersect(Rect rect1, Rect rect2) {
        int x0 = rect1.x;
        int x1 = rect2.x;
        int y0 = rect1.y;
        int y1 = rect2.y;
        int w0 = rect1.width;
        int w1 = rect2.width;
        int h0 = rect1.height;
        int h1 = rect2.height;


        int right1 = x0 + w0;
        int bottom1 = y0 + h0;
        int right2 = x1 + w1;
        int bottom2 = y1 + h1;

        Rect resRect = null;
        // An empty rectangle, with width or height of 0 or less, never intersects and yields null.
        boolean intersects = (w1 > 0 && h1 > 0) && (w0 > 0 && h0 > 0);
        if (intersects) {
            // The far edge must lie past the other's near edge; the right2 < x1 test lets a sum
            // that wrapped past Integer.MAX_VALUE still count.
            intersects = ((right2 < x1) || (right2 > x0));
            intersects = intersects && ((bottom2 < y1) || (bottom2 > y0));
            // Strict comparisons mean rectangles that only share an edge do not intersect:
            // (0,0,10,10) and (10,0,5,5) give null, since right1 of 10 is not past x1 of 10.
            intersects = intersects && ((right1 < x0) || (right1 > x1));
            intersects = intersects && ((bottom1 < y0) || (bottom1 > y1));
        }


        if (intersects) {
            // The overlap runs from the larger near edges to the smaller far edges: (0,0,10,10)
            // and (5,5,10,10) give (5,5,5,5).
            int left = (x0 < x1) ? x1 : x0;
            int top = (y0 < y1) ? y1 : y0;
            int width = ((right1 < right2) ? right1 : right2) - left;
            int height = ((bottom1 < bottom2) ? bottom1 : bottom2) - top;

            resRect = new Rect(left, top, width, height);
        }

        return resRect;
    }
}
