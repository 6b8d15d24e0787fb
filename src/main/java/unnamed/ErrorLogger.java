/*
 * Shows an exception as an error alert over the app's canvas, and when any command on that alert
 * is chosen it makes the canvas current again.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorLogger implements CommandListener {

    private ErrorLogger() {
    }

    /**
     * The text holds toString, then getMessage on the next line. The alert never times out, and
     * setDisplayable also clears held-key state.
     */
    public static void showError(final Exception err) {
        final Alert alert = new Alert("Error", new StringBuffer()
                .append(err.toString()).append("\r\n")
                .append(err.getMessage()).toString(),
                null, AlertType.ERROR);
        alert.setCommandListener(new ErrorLogger());
        alert.setTimeout(Alert.FOREVER);
        AppDisplay.getInstance().setDisplayable(alert);
    }

    public final void commandAction(final Command cmd, final Displayable displ) {
        AppDisplay.getInstance().makeCurrent();
    }

}
