package com.lansabex.ttpod;

/**
 * One track record; fields holds ten texts indexed by field number, and rank is the default
 * sort key.
 */
public final class TrackInfo {
    int rank;
    int duration;
    int bitrate;
    int sampleRate;
    int channelMode;
    String[] fields = new String[10];
    int[] indices = null;
    boolean detailsLoaded;

    /**
     * compare the value at index of two data items
     * 
     * @param v1
     *            first data items
     * @param v2
     *            second data items
     * @param fieldIndex
     *            filed index of data items
     * @return -1,0 or +1 if the filed of first item is less than ,equal to, or
     *         greater than the second item
     */
    public static int compareField(TrackInfo v1, TrackInfo v2, int fieldIndex) {
        // A null value orders before any non-null one, and two nulls compare equal.
        if (v1 == v2) {
            return 0;
        }
        // v1 is null never return 1
        if (v1 == null) {
            return -1;
        }
        // v2 is null never return -1
        if (v2 == null) {
            return 1;
        }
        // compare the info by default rule
        if ((fieldIndex < 0) || (fieldIndex >= 10)) {
            // An out-of-range index falls back to rank order, which is a raw difference, not only
            // -1, 0 or +1.
            return (v1.rank - v2.rank);
        }
        // compare by spectfied rule
        if (v1.fields[fieldIndex] == v2.fields[fieldIndex]) {
            return 0;
        }
        // first.authour is null never bigger than second.authour
        if (v1.fields[fieldIndex] == null) {
            return -1;
        }
        // second.authour is null never bigger than first.authour
        if (v2.fields[fieldIndex] == null) {
            return 1;
        }
        return v1.fields[fieldIndex].compareTo(v2.fields[fieldIndex]);
    }
}
