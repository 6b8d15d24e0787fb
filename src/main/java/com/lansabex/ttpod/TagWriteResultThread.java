/*
 * Writes the ID3 tag of the browser's current track on its own thread, then reports the result and
 * tidies up. It puts the result into whatever Alert is on screen, redraws the track's row and
 * marks the playlist as changed. Finally it clears the current track, which ends the polling loop
 * in TagWriteProgressThread.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

final class TagWriteResultThread extends Thread {

    private PlaylistBrowser browser;

    TagWriteResultThread(final PlaylistBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        // short delay before writing
        try {
            // The 500 ms pause comes before the write, and an interrupted sleep is ignored.
            Thread.sleep(500);
        } catch (Exception ex) {
        }

        // write tag
        boolean result = TrackLoader.writeTag(PlaylistBrowser.getCurrentTrack(browser));

        // set result
        Displayable current = unnamed.AppDisplay.getDisplay().getCurrent();
        // Only an Alert that is current at this moment gets the result. On success it closes after
        // two seconds, while an error stays until dismissed.
        if (current instanceof Alert) {
            Alert dialog = (Alert) current;
            dialog.setIndicator(null);
            if (result) {
                dialog.setType(AlertType.CONFIRMATION);
                dialog.setString("ID3 Tag update completed");
                dialog.setTimeout(2000);
            } else {
                dialog.setString("ID3 Tag write error!");
                dialog.setType(AlertType.ERROR);
                dialog.setTimeout(Alert.FOREVER);
            }
        }

        // redraw the item
        int index = PlaylistBrowser.getPlaylistOf(browser).indexOf(PlaylistBrowser.getCurrentTrack(browser));
        if (index >= 0) {
            // Browser items sit one place after their playlist positions.
            unnamed.Component item = browser.getItem(index + 1);
            if (item != null) {
                item.setAttached(false);
                // The row shows the live player state only for the track that is now playing; any
                // other track is drawn as closed.
                if (PlaylistBrowser.getCurrentTrack(browser) == PlayerController.getInstance().getCurrentSong()) {
                    browser.updateTrackItem(index, PlayerController.getInstance().getPlayerState());
                } else {
                    browser.updateTrackItem(index, Player.CLOSED);
                }
                item.setAttached(false);
                // mark the playlist as changed
                PlaylistBrowser.getPlaylistOf(browser).setDirty(true);
            }
        }
        // clear the operation handle

        PlaylistBrowser.getCurrentTrack(browser).detailsLoaded = false;
        PlaylistBrowser.clearCurrentTrack(browser, null);
    }
}
