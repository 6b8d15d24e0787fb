package com.lansabex.ttpod;

/**
 * Background thread that stops playback, scans the given paths and then starts the default
 * playlist.
 */
final class LoadPathsThread extends Thread {
    private PlayerController owner;
    private final boolean quiet;
    /**
     * paths to scan
     */
    private final String[] paths;

    /**
     * just scan and index the given paths
     *
     * @param owner
     * @param quiet
     * @param paths
     */
    LoadPathsThread(PlayerController owner, boolean quiet, String[] paths) {
        this.owner = owner;
        this.quiet = quiet;
        // set the paths
        this.paths = paths;
    }

    public void run() {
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

        // scan each path
        for (int i = 0; i < this.paths.length; i++) {
            PlayerController
                    .scanPathOf(owner, this.paths[i], this.quiet);
        }

        // mark the library changed
        PlayerController.getLibraryOf(owner).setDirty(true);
        // fill the index at last
        if (!this.quiet) {
            PlayerController.getLibraryOf(owner)
                    .rebuildIndex();
            PlayerController.getLibraryOf(owner).setCurrentIndex(0);
        }
        // When the scan ends, the shared dialog shows the finished message with an Ok button only
        // (mode 1).
        PlayerController
                .getDialogOf(owner).setTitle(LanguageLoader.labels[110]);
        PlayerController
                .getDialogOf(owner).setMode(1);
        // The playlist name and selection are reset before the startup playlist is applied.
        ConfigStore.playlistName = " ";
        ConfigStore.selectedIndex = 0;
        owner.setPlaylist(PlayerController.getLibraryOf(owner));
        owner.applyStartupPlaylist();
    }
}
