/*
 * Holds one widget's skin settings, such as fonts, labels, colors, sprites, bounds and numeric
 * parameters, which each widget's apply method interprets.
 */
package com.lansabex.ttpod;

public final class ItemSpec {

    public int fontCode;
    public String label;
    public boolean[] visible = {true, true};
    public int[][] palette = new int[4][];
    public int[][] colors;
    public ImageSpec[] sprites;
    public unnamed.Rect[] bounds = new unnamed.Rect[3];
    public ImageSpec[] images = new ImageSpec[1];
    public int[] params;
    public boolean[] options;
}
