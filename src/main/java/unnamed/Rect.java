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
     * True only when arg lies wholly inside this rectangle, edges included; for example
     * (0,0,10,10) contains (2,2,8,8).
     */
    public final boolean contains(Rect arg) {
        int[] args = new int[]{arg.x, arg.y, arg.width, arg.height};
        if (this.x <= args[0]) {
            if (this.y <= args[1]) {
                if (!(this.x + this.width >= args[0] + args[2])) return false;
                if ((this.y + this.height >= args[1] + args[3])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when either rectangle has a zero or negative size or the two do not overlap;
     * touching edges do not count as overlap.
     */
    public static Rect intersect(Rect rect1, Rect rect2) {
        int x0 = rect1.x;
        int x1 = rect2.x;
        int y0 = rect1.y;
        int y1 = rect2.y;
        int w0 = rect1.width;
        int w1 = rect2.width;
        int h0 = rect1.height;
        int h1 = rect2.height;


        Rect resRect = null;
        boolean intersects = (w1 > 0 && h1 > 0) && (w0 > 0 && h0 > 0);
        if (intersects) {
            int xx1 = x1;
            int xx2 = xx1 + w1;
            int yy1 = y1;
            int yy2 = yy1 + h1;
            int _x1 = x0;
            int _x2 = _x1 + w0;
            int _y1 = y0;
            int _y2 = _y1 + h0;
            // The far edge must lie past the other's near edge; the xx2 < xx1 test lets a sum that
            // wrapped past Integer.MAX_VALUE still count.
            intersects = ((xx2 < xx1) || (xx2 > _x1));
            intersects = intersects && ((yy2 < yy1) || (yy2 > _y1));
            intersects = intersects && ((_x2 < _x1) || (_x2 > xx1));
            intersects = intersects && ((_y2 < _y1) || (_y2 > yy1));
        }


        if (intersects) {
            int x_0 = x0;
            int y_0 = y0;
            int widht = w0;
            int height = h0;
            int x__1 = x1;
            int y__1 = y1;
            int widht2 = w1;
            int height2 = h1;
            int x00 = x_0 + widht;
            int y00 = y_0 + height;
            x0 = x__1 + widht2;
            y0 = y__1 + height2;
            // The overlap starts at the larger origin and ends at the smaller far edge:
            // (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
            x__1 = (x_0 < x__1) ? x__1 : x_0;
            y__1 = (y_0 < y__1) ? y__1 : y_0;
            widht = ((x00 < x0) ? x00 : x0) - x__1;
            height = ((y00 < y0) ? y00 : y0) - y__1;

            resRect = new Rect(x__1, y__1, widht, height);
        }

        return resRect;
    }
}
