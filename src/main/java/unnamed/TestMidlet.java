/*
 * A MIDlet that starts AppDisplay with itself and shows one 200 by 200 DirtyScreen at (5, 5),
 * drawn in black, white and red.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class TestMidlet extends MIDlet {

	protected void destroyApp(boolean unconditional) {

	}

	protected void pauseApp() {

	}

	protected void startApp() {
		 AppDisplay.start(this);
		 DirtyScreen screen = new DirtyScreen();
		 screen.setBackgroundColor(0);
		 screen.setForegroundColor(0xffffff);
		 screen.setBorderColor(0xff0000);
		 screen.setSize(200, 200);
		 screen.setPosition(5, 5);
		 AppDisplay.getInstance().setScreen(screen);
	}

}
