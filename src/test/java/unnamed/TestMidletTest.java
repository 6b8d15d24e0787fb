/*
 * Starts the test MIDlet once and then drives its display from the test thread. The tests check
 * the screen's colour and size, and route a touch to overlapping overlays. They also check that
 * tasks and events queued to the display's event thread run in order even when one throws. All
 * tests share one running MIDlet, so what a test adds to the screen it removes in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The test MIDlet's screen, and the event rules of the UI library under it. */
public class TestMidletTest {

    /**
     * Runs once for the class, so every test sees the same started MIDlet and the same AppDisplay
     * instance.
     */
    @BeforeClass
    public static void startTheTestMidlet() throws Exception {
        Phone.start("unnamed.TestMidlet");
    }

    @Test
    public void showsABlackFullScreen() throws Exception {
        DirtyScreen screen = AppDisplay.getInstance().getScreen();
        // A background of 0 is black as RGB, and equal width and height mean the screen fills the
        // display.
        assertEquals(0, screen.getBackgroundColor());
        assertEquals(AppDisplay.getInstance().getWidth(), screen.getWidth());
        assertEquals(AppDisplay.getInstance().getHeight(), screen.getHeight());
    }

    @Test
    public void theStylusReachesTheFrontMostOfTwoOverlappingItems() throws Exception {
        DirtyScreen screen = AppDisplay.getInstance().getScreen();
        final List<Component> hits = new Vector<>();
        Component[] items = new Component[2];
        for (int i = 0; i < 2; i++) {
            items[i] = new Component() {
                public void onPointerPressed(int x, int y) {
                    hits.add(this);
                }

                public void onPointerReleased(int x, int y) {
                    hits.add(this);
                }
            };
            // Item 0 covers (10,10)-(60,60) and item 1 covers (20,20)-(70,70), so the point
            // (40,40) lies in both and only their stacking order decides.
            items[i].setBounds(10 + 10 * i, 10 + 10 * i, 50, 50);
            screen.addOverlay(items[i]); // the second is drawn over the first
        }
        try {
            Phone.touch(40, 40);
            Phone.lift(40, 40);
            // Press and release must both reach item 1 alone; item 0, underneath, gets neither.
            assertEquals(Arrays.asList(items[1], items[1]), hits);
        } finally {
            // Each index is looked up again, because removing one overlay can shift the other's
            // index.
            screen.removeAt(screen.indexOf(items[1]));
            screen.removeAt(screen.indexOf(items[0]));
        }
    }

    @Test
    public void aQueuedTaskThatThrowsStopsNeitherTheOthersNorItsWaiter() throws Exception {
        final AppDisplay display = AppDisplay.getInstance();
        // A one-element array lets the lambda set a flag the test can read, since a lambda
        // captures only effectively final locals.
        final boolean[] ran = new boolean[1];
        // Without the lock, the event thread could run the throwing task on its own, and the test
        // would not show that the throw leaves the rest of the same pass running.
        synchronized (AppDisplay.lock) { // both wait for the same pass of the event thread
            display.queueRunnable(() -> {
                throw new IllegalStateException("first");
            });
            display.queueRunnable(() -> ran[0] = true);
        }
        // The assert that follows relies on Phone.idle returning only after the queued tasks have
        // run.
        Phone.idle();
        assertTrue(ran[0]);
        // callSerially runs on its own thread with a 3-second join, so a call that never returns
        // after its task throws fails the test instead of hanging it.
        Thread waiter = new Thread(() -> display.callSerially(() -> {
            throw new IllegalStateException("waited for");
        }));
        waiter.start();
        waiter.join(3000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void eventsDispatchedFromAnotherThreadReachTheListenerInTurn() throws Exception {
        Component source = new Component();
        // Vector is synchronized, because the listener may append from the event thread while the
        // test thread reads the list.
        final List<Integer> keys = new Vector<>();
        source.addListener(callback -> keys.add(callback.getKeyCode()));
        // keyPressed is called here from the test thread, yet the listener must still get key 1
        // before key 2.
        synchronized (AppDisplay.lock) { // both queued before either is handled
            source.keyPressed(1);
            source.keyPressed(2);
        }
        Phone.idle();
        assertEquals(Arrays.asList(1, 2), keys);
    }
}
