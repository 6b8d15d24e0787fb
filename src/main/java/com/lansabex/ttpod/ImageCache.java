package com.lansabex.ttpod;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Skin bitmaps by path, each loaded once through SkinLoader.openStream.
 */
public final class ImageCache {

    private static Hashtable images = new Hashtable();

    private ImageCache() {
    }

    /**
     * The image at the path ("resource://" or "file://"), or null when it cannot be read.
     */
    public static Image getImage(String path) {
        // Keys are the path strings as given, so two spellings of one file are cached as two
        // entries.
        Image image = (Image) images.get(path);
        if (image == null) {
            InputStream is = SkinLoader.openStream(path);
            if (is == null) {
                return null;
            }
            try {
                image = Image.createImage(is);
                // Only successful loads are cached, so a path that fails is opened and decoded
                // again on every call.
                images.put(path, image);
            } catch (Exception e) {
                System.out.println(path + ": " + e.getMessage());
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return image;
    }

    public static void clear() {
        images.clear();
    }
}
