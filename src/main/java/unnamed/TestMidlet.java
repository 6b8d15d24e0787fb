package unnamed;

import javax.microedition.midlet.MIDlet;

public class TestMidlet extends MIDlet {

	protected void destroyApp(boolean unconditional) {

	}

	protected void pauseApp() {

	}

	protected void startApp() {
		 // Must run before getInstance is used below.
		 AppDisplay.start(this);
		 DirtyScreen nr = new DirtyScreen();
		 nr.setBackgroundColor(0);
		 nr.setDisabledColor(0xffffff);
		 nr.setBorderColor(0xff0000);
		 nr.setSize(200, 200);
		 nr.setPosition(5, 5);
		 AppDisplay.getInstance().setScreen(nr);
	}

}
