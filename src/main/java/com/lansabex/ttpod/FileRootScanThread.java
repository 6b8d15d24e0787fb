package com.lansabex.ttpod;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Background thread that scans every file root and the JSR 75 media folders, then starts the
 * default playlist.
 */
final class FileRootScanThread extends Thread {
    private PlayerController owner;
    private final boolean quiet;

    /**
     * scan every file root and the JSR75 directories
     *
     * @param owner
     * @param quiet
     */
    FileRootScanThread(PlayerController owner, boolean quiet) {
        this.owner = owner;
        this.quiet = quiet;
    }

    public void run() {
        // Only stopping the player is done while holding the controller lock; the scanning runs
        // outside it.
        synchronized (PlayerController.getLock()) {
            if (PlayerController.getPlaylistOf(owner) != null) {
                PlayerController.getPlaylistOf(owner).setPendingIndex(-1);
            }
            try {
                // close the old player when switch new records
                PlayerController.getPlayerOf(owner).close();
            } catch (Exception ex) {
            }
            PlayerController.clearPlayerOf(owner, null);
        }

        if (!this.quiet) {
            PlayerController.getLibraryOf(owner).removeAllEntries();
        }

        // scan every file root
        for (Enumeration iter = FileSystemRegistry.listRoots(); iter
                .hasMoreElements();) {
            // FileSystemRegistry gives root names such as "E:/", so the file URL prefix is added
            // to each.
            PlayerController.scanPathOf(owner, "file:///" + iter.nextElement(),
                    this.quiet);
        }

        // scan the files under JSR75 DIR
        PlayerController.scanPathOf(owner, System
                .getProperty("fileconn.dir.tones"), this.quiet);
        PlayerController.scanPathOf(owner, System
                .getProperty("fileconn.dir.videos"), this.quiet);
        PlayerController.scanPathOf(owner, System
                .getProperty("fileconn.dir.photos"), this.quiet);
        PlayerController.scanPathOf(owner, System
                .getProperty("fileconn.dir.private"), this.quiet);

        // mark the library changed
        PlayerController.getLibraryOf(owner).setDirty(true);
        // fill the index at last
        if (!this.quiet) {
            PlayerController.getLibraryOf(owner)
                    .rebuildIndex();
            PlayerController.getLibraryOf(owner).setCurrentIndex(0);
        }
        // Unlike LoadPathsThread, this scan also saves the library to its file before the dialog
        // is shown.
        Playlist.save(PlayerController.getLibraryOf(owner));
        PlayerController
                .getDialogOf(owner).setTitle(LanguageLoader.labels[110]);
        PlayerController
                .getDialogOf(owner).setMode(1);
        ConfigStore.playlistName = " ";
        ConfigStore.selectedIndex = 0;
        owner.setPlaylist(PlayerController.getLibraryOf(owner));
        owner.applyStartupPlaylist();
    }
}
