/*
 * Keeps an ordered list of TrackInfo entries with a current and a pending position, and reads and
 * writes that list as a file. A path ending in .db is stored in a binary form that starts with a
 * four-byte header. Any other path is stored as an extended M3U list in UTF-16 little-endian text.
 * The path constructor loads the file at once; saving is a static call that writes only while the
 * playlist is marked dirty. An optional Hashtable keyed by fields[0] backs findByUrl; it exists
 * only after rebuildIndex, which load calls for .db files, and from then on addEntry and
 * removeEntry keep it in step. Sorting reorders entries through swapEntries, so currentIndex
 * follows the same track.
 */
package com.lansabex.ttpod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Gb2312Reader;
import unnamed.LineReader;

public final class Playlist
{
    /**
     * Set only through setDirty and cleared by a successful save; save does nothing while it is
     * false.
     */
    private boolean dirty = false;
    /**
     * Vector of TrackInfo in play order; every index taken or returned here is a position in it.
     */
    private Vector entries;
    /**
     * Position of the current entry, -1 for none; getCurrent returns null whenever it lies outside
     * the list.
     */
    private int currentIndex;
    private String path;
    /**
     * Held for callers through its getter and setter only; no method here reads it.
     */
    private int pendingIndex;
    /**
     * Passed to TrackInfo.compareField as the field to sort by; loading a .db file sets it from
     * the header.
     */
    private int sortField;
    /**
     * Maps fields[0] to its TrackInfo. It is null until rebuildIndex runs, and while it is null
     * addEntry and removeEntry skip it and findByUrl returns null.
     */
    private Hashtable urlIndex;

    public Playlist() {
        this.entries = new Vector();
        this.currentIndex = -1;
        this.pendingIndex = -1;
        this.sortField = 0;
        this.urlIndex = null;
    }
    
    /**
     * A missing file, a path not starting with file: or any read error leaves the list empty or
     * partly filled, and no exception reaches the caller.
     */
    public Playlist(final String path) {
        this.entries = new Vector();
        this.currentIndex = -1;
        this.pendingIndex = -1;
        this.sortField = 0;
        this.urlIndex = null;
        this.path = path;
        load(this);
    }
    
    public final int getCurrentIndex() {
        return this.currentIndex;
    }
    
    public final void setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
    }
    
    public final TrackInfo getCurrent() {
        if ((this.currentIndex < 0 || this.currentIndex >= this.entries.size())) {
            return null;
        }
        return (TrackInfo) this.entries.elementAt(this.currentIndex);
    }
    
    /**
     * Removes the first element that Vector.removeElement finds equal to trackInfo, then drops its
     * fields[0] key from the index if the index exists.
     */
    public final boolean removeEntry(final TrackInfo trackInfo) {
        if (this.entries.removeElement(trackInfo)) {
            if (this.urlIndex != null) {
                // fields[0] is the url key used by urlIndex; findByUrl looks entries up by it.
                this.urlIndex.remove(trackInfo.fields[0]);
            }
            return true;
        }
        return false;
    }
    
    public final void removeAllEntries() {
        this.entries.removeAllElements();
    }
    
    public final boolean removeEntryAt(final int index) {
        // Throws ArrayIndexOutOfBoundsException for a bad index, unlike getEntry which returns
        // null.
        return this.removeEntry((TrackInfo) this.entries.elementAt(index));
    }
    
    public final int size() {
        return this.entries.size();
    }
    
    public final int indexOf(final TrackInfo trackInfo) {
        return this.entries.indexOf(trackInfo);
    }
    
    public final Enumeration entries() {
        return this.entries.elements();
    }
    
    public final String getPath() {
        return this.path;
    }
    
    public final TrackInfo getEntry(final int index) {
        if (index >= 0 && index < this.entries.size()) {
            return (TrackInfo) this.entries.elementAt(index);
        }
        return null;
    }
    
    public final int getPendingIndex() {
        return this.pendingIndex;
    }
    
    public final void setPendingIndex(final int pendingIndex) {
        this.pendingIndex = pendingIndex;
    }
    
    /**
     * Appends at the end; if the index is built, the entry is stored under its fields[0] and
     * replaces any entry already held under that key.
     */
    public final void addEntry(final TrackInfo trackInfo) {
        this.entries.addElement(trackInfo);
        if (this.urlIndex != null) {
            this.urlIndex.put(trackInfo.fields[0], trackInfo);
        }
    }
    
    /**
     * Two entries with the same fields[0] keep only the later one in the index.
     */
    public final void rebuildIndex() {
        // Any old table is emptied and dropped, then a fresh one is filled from the whole list in
        // order.
        if (this.urlIndex != null) {
            this.urlIndex.clear();
            this.urlIndex = null;
        }
        this.urlIndex = new Hashtable();
        final Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            final TrackInfo trackInfo = (TrackInfo) elements.nextElement();
            this.urlIndex.put(trackInfo.fields[0], trackInfo);
        }
    }
    
    public final void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }
    
    public final void setSortField(final int sortField) {
        this.sortField = sortField;
    }
    
    public final void setPath(final String path) {
        this.path = path;
    }
    
    /**
     * Moves currentIndex along with the track it pointed at: with currentIndex 2, swapping 2 and 5
     * leaves it at 5. An index outside the list makes elementAt throw before anything is set, so
     * the result is false and nothing changes.
     */
    public final boolean swapEntries(final int first, final int second) {
        try {
            final Object firstEntry = this.entries.elementAt(first);
            final Object secondEntry = this.entries.elementAt(second);
            this.entries.setElementAt(secondEntry, first);
            this.entries.setElementAt(firstEntry, second);
            if (this.currentIndex == first) {
                this.currentIndex = second;
            }
            else if (this.currentIndex == second) {
                this.currentIndex = first;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Sorts in place by sortField; an empty or one-entry list is left as it is because quickSort
     * returns when low is not below high.
     */
    public final void sort() {
        this.quickSort(0, this.entries.size() - 1);
    }
    
    // quicksort of entries[low..high] by sortField
    private void quickSort(final int low, final int high) {
        if (low < high) {
            int right = high;
            int left = low;
            // The pivot always sits at left or right. The first swap moves it to right behind a
            // smaller entry, the second moves it back to left ahead of a larger one, so when the
            // two meet it is in its final place.
            final TrackInfo pivot = (TrackInfo) this.entries.elementAt(left);
            while (left < right) {
                while (left < right) {
                    // compareField(pivot, x) > 0 means x sorts before the pivot, so the scan from
                    // the right stops there.
                    if (TrackInfo.compareField(pivot, (TrackInfo) this.entries.elementAt(right), this.sortField) > 0) {
                        break;
                    }
                    --right;
                }
                this.swapEntries(left, right);
                while (left < right) {
                    if (TrackInfo.compareField(pivot, (TrackInfo) this.entries.elementAt(left), this.sortField) < 0) {
                        break;
                    }
                    ++left;
                }
                this.swapEntries(left, right);
            }
            // The pivot at left is left out of both halves.
            this.quickSort(low, left - 1);
            this.quickSort(left + 1, high);
        }
    }
    
    /**
     * Exact-key lookup on fields[0]; returns null when the index was never built, for a null url,
     * or when no entry has that key.
     */
    public final TrackInfo findByUrl(final String url) {
        return (this.urlIndex == null || url == null) ? null : ((TrackInfo) this.urlIndex.get(url));
    }
    
    private static void load(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Locks the playlist just as save does, so a load and a save of the same object cannot
        // interleave.
        synchronized (playlist) {
            // Only file: URLs are read; any other path leaves the list as it is.
            if (playlist.path != null && playlist.path.startsWith("file:")) {
                try {
                    final FileConnection fileConnection;
                    // Opened read-only; a file that does not exist is skipped without error.
                    if ((fileConnection = (FileConnection) Connector.open(playlist.path, Connector.READ)).exists()) {
                        if (playlist.path.endsWith(".db")) {
                            final DataInputStream dataInputStream = new DataInputStream(fileConnection.openInputStream());
                            try {
                                // header magic: the bytes 8, 34, 97, 117 written by save
                                if (dataInputStream.readInt() == 136470901) {
                                    // Entry count written by save; it is skipped
                                    // because entries are read until the stream ends.
                                    dataInputStream.readShort();
                                    // save always writes 0 here, so a reloaded .db file
                                    // comes back with sortField 0.
                                    playlist.sortField = dataInputStream.readShort();
                                    // Built before any entry is added, so addEntry indexes each
                                    // one. Loading an M3U list never calls it, so findByUrl
                                    // returns null for such a list until something rebuilds the
                                    // index.
                                    playlist.rebuildIndex();
                                    // entries are read until the stream ends
                                    while (true) {
                                        // The loop ends only when a read throws, normally an
                                        // EOFException at the end of the file, which the empty
                                        // catch absorbs. Entries read before that stay in the
                                        // list, and a header that does not match skips the whole
                                        // file.
                                        final TrackInfo trackInfo = new TrackInfo();
                                        for (int i = 0; i < trackInfo.fields.length; ++i) {
                                            // Reads as many strings as a new TrackInfo's fields
                                            // array holds, which has to match the count save wrote
                                            // for each entry.
                                            trackInfo.fields[i] = dataInputStream.readUTF();
                                        }
                                        trackInfo.rank = dataInputStream.readShort();
                                        trackInfo.duration = dataInputStream.readInt();
                                        playlist.addEntry(trackInfo);
                                    }
                                }
                            }
                            catch (Exception e) {}
                            dataInputStream.close();
                        }
                        else {
                            // Each #EXTINF line fills the pending entry; the next line that is not
                            // a comment completes that entry and starts a new one.
                            final LineReader lineReader = new LineReader(new Gb2312Reader(fileConnection.openInputStream()));
                            try {
                                TrackInfo entry = new TrackInfo();
                                String line;
                                while ((line = lineReader.readLine()) != null) {
                                    if (line.trim().length() == 0) {
                                        continue;
                                    }
                                    if (!line.startsWith("#")) {
                                        // Splits at the last '/', so fields[1] is the bare file
                                        // name; with no '/' it is the whole line.
                                        final int lastIndex = line.lastIndexOf('/');
                                        entry.fields[0] = line;
                                        entry.fields[1] = line.substring(lastIndex + 1);
                                        // Duration, fields[2] and fields[3] come from a preceding
                                        // #EXTINF; a path line without one keeps what new
                                        // TrackInfo() gave them.
                                        playlist.addEntry(entry);
                                        entry = new TrackInfo();
                                    }
                                    else {
                                        // Other comment lines, #EXTM3U among them, are dropped;
                                        // the #EXTINF match ignores case.
                                        if (!line.toUpperCase().startsWith("#EXTINF")) {
                                            continue;
                                        }
                                        final int index = line.indexOf(',');
                                        int pos;
                                        // The duration is read only when ':' comes before the
                                        // first ','; "#EXTINF:215,Artist,Title" gives duration 215.
                                        if ((pos = line.indexOf(':')) != -1 && pos < index) {
                                            try {
                                                entry.duration = Integer.parseInt(line.substring(pos + 1, index).trim());
                                            }
                                            catch (Exception e) {}
                                        }
                                        // With no comma, index is -1, so neither the duration test
                                        // above nor the title split below applies.
                                        if (index == -1) {
                                            continue;
                                        }
                                        final String rest = line.substring(index + 1);
                                        // A comma at position 0 or none at all keeps the whole
                                        // rest as fields[2].
                                        if ((pos = rest.indexOf(',')) <= 0) {
                                            entry.fields[2] = rest;
                                        }
                                        else {
                                            entry.fields[2] = rest.substring(0, pos);
                                            entry.fields[3] = rest.substring(pos + 1);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                System.out.println(e.getMessage());
                                e.printStackTrace();
                            }
                            lineReader.close();
                        }
                    }
                    fileConnection.close();
                }
                catch (Exception e) {}
            }
        }
    }
    
    public static void save(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        synchronized (playlist) {
            // Only a dirty playlist is written; setDirty(true) marks it so.
            if (playlist.dirty && playlist.path != null && playlist.path.startsWith("file://")) {
                try {
                    // Parent folders along the URL are made first; makeDirectories stops at the
                    // last '/', so the file itself is created below.
                    makeDirectories(playlist.path);
                    final FileConnection fileConnection;
                    // Opened read-write, unlike the read-only open in load.
                    if (!(fileConnection = (FileConnection) Connector.open(playlist.path)).exists()) {
                        fileConnection.create();
                    }
                    else {
                        // An existing file is cut to zero length, so a shorter list leaves no old
                        // bytes at the end.
                        fileConnection.truncate(0L);
                    }
                    if (playlist.path.endsWith(".db")) {
                        final DataOutputStream out = fileConnection.openDataOutputStream();
                        // The same four bytes load checks as its header int.
                        out.write(new byte[] { 8, 34, 97, 117 });
                        // Entry count as a short; load reads past it without using it.
                        out.writeShort(playlist.entries.size());
                        // The sortField slot, always 0 here.
                        out.writeShort(0);
                        final Enumeration elements = playlist.entries.elements();
                        while (elements.hasMoreElements()) {
                            final TrackInfo trackInfo = (TrackInfo) elements.nextElement();
                            for (int i = 0; i < trackInfo.fields.length; ++i) {
                                if (trackInfo.fields[i] != null) {
                                    out.writeUTF(trackInfo.fields[i]);
                                }
                                else {
                                    // A null field is written as a zero length, the same two bytes
                                    // writeUTF emits for an empty string, so load's readUTF reads
                                    // it back as "" rather than null.
                                    out.writeShort(0);
                                }
                            }
                            // rank, then duration, the order load reads them.
                            out.writeShort(trackInfo.rank);
                            out.writeInt(trackInfo.duration);
                        }
                        out.close();
                    }
                    else {
                        // load reads every path not ending in .db as an .m3u list, so it is
                        // written as one.
                        final OutputStream out = fileConnection.openOutputStream();
                        // The bytes FF FE, the UTF-16 little-endian byte order mark, start the
                        // file.
                        out.write(new byte[] { -1, -2 });
                        // 9 is the length of "#EXTM3U\r\n".
                        out.write(Gb2312Reader.encodeUtf16Le("#EXTM3U\r\n", 0, 9));
                        String prefix = "#EXTINF:";
                        final String separator = ",";
                        final String newline = "\r\n";
                        final Enumeration elements = playlist.entries.elements();
                        while (elements.hasMoreElements()) {
                            final TrackInfo trackInfo = (TrackInfo) elements.nextElement();
                            // Duration 215 with fields[2] "Artist" and fields[3] "Title" gives
                            // "#EXTINF:215,Artist,Title". A null fields[2] is written as empty
                            // text, and the ",fields[3]" part is added only when fields[3] is set.
                            String info = new StringBuffer(String.valueOf(prefix)).append(trackInfo.duration).append(separator).append(trackInfo.fields[2] != null ? trackInfo.fields[2] : "").toString();
                            if (trackInfo.fields[3] != null) {
                                info = new StringBuffer(String.valueOf(info)).append(separator).append(trackInfo.fields[3]).toString();
                            }
                            final String infoLine = new StringBuffer(String.valueOf(info)).append(newline).toString();
                            out.write(Gb2312Reader.encodeUtf16Le(infoLine, 0, infoLine.length()));
                            // fields[0] goes on the next line as the path line that load turns
                            // back into an entry, deriving fields[1] from it again.
                            final String pathLine = new StringBuffer(String.valueOf(trackInfo.fields[0])).append(newline).toString();
                            out.write(Gb2312Reader.encodeUtf16Le(pathLine, 0, pathLine.length()));
                        }
                        out.close();
                    }
                    fileConnection.close();
                    // Cleared only after everything is written; an exception skips this, so the
                    // playlist stays dirty and a later save call writes it again.
                    playlist.dirty = false;
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    // creates every missing directory along the given file URL
    public static void makeDirectories(final String path) throws IOException {
        if (!path.startsWith("file:")) {
            return;
        }
        int pos = path.indexOf('/') + 3;
        while (pos < path.length() && (pos = path.indexOf('/', pos)) >= 0) {
            ++pos;
            final FileConnection fileConnection;
            if (!(fileConnection = (FileConnection) Connector.open(path.substring(0, pos))).exists()) {
                // mkdir runs only where the prefix is missing; existing folders are just opened
                // and closed.
                fileConnection.mkdir();
            }
            fileConnection.close();
        }
    }
}
