package com.lansabex.ttpod;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

final class TagWriteProgressThread extends Thread {

    private PlaylistBrowser browser;

    TagWriteProgressThread(final PlaylistBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        // show a progress dialog
        Alert dialog = new Alert("Info", "ID3 tags are written into the", null, AlertType.INFO);
        dialog.setTimeout(Alert.FOREVER);
        Gauge gauge = new Gauge(null, false, 100, 0);
        try {
            dialog.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            // MicroEmulator refuses every gauge here (its Gauge shadows the preferred size and
            // leaves it 0); the dialog then shows without one
        }
        dialog.setCommandListener(browser);
        unnamed.AppDisplay.getInstance().setDisplayable(dialog);

        // monitor the progress
        while (PlaylistBrowser.getCurrentTrack(browser) != null) {
            gauge.setValue(TrackLoader.getProgress());
        }
        gauge.setValue(100);
    }
}
