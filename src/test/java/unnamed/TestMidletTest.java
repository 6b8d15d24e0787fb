package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestMidletTest {

    @Test
    public void showsABlackFullScreen() throws Exception {
        Phone.start("unnamed.TestMidlet");
        DirtyScreen screen = AppDisplay.getInstance().getScreen();
        assertEquals(0, screen.getBackgroundColor());
        assertEquals(AppDisplay.getInstance().getWidth(), screen.getWidth2());
        assertEquals(AppDisplay.getInstance().getHeight(), screen.getHeight2());
    }
}
