package unnamed;

import javax.microedition.midlet.MIDlet;

public class TestMidlet extends MIDlet {

	protected void destroyApp(boolean unconditional) {

	}

	protected void pauseApp() {

	}

	protected void startApp() {
		 // Must run before getInstance is used below.
		 AppDisplay.init(this);
		 DirtyScreen nr = new DirtyScreen();
		 nr.setBackgroundColor(0);
		 nr.setForegroundColor(0xffffff);
		 nr.setHighlightColor(0xff0000);
		 nr.setSize(200, 200);
		 nr.setPosition(5, 5);
		 AppDisplay.getInstance().show(nr);
	}

}
