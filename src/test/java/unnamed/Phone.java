package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless mode inside the test's JVM (one MIDlet a
 * JVM; surefire forks one a test class) and presses its keys through AppDisplay. The memory card
 * is a temp folder: file:///e/ is {@link #card}.
 */
public final class Phone {

    /**
     * Codes passed straight to AppDisplay. These keys are negative so they never equal the
     * positive character codes that number keys send.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static final File card;

    static {
        try {
            // Must run before Headless.main, which keeps its files under user.home. A fresh temp
            // folder gives each test JVM its own card and settings.
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            // the emulator's own class loader answers these for a MIDlet; the system one does not
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.platform", "MicroEmulator");
            card = new File(home, ".microemulator/filesystem/e");
            card.mkdirs();
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    public static void start(String midlet) throws Exception {
        // With the system class loader the MIDlet shares this JVM's classes.
        // AppDisplay.getInstance() here is therefore the MIDlet's own display.
        Headless.main(new String[]{"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                midlet, "--propertiesjad", System.getProperty("player.jad", "target/player.jad")});
        // The player shows a splash, a screen with no name, until its start-up thread puts up a
        // panel; the test MIDlet's only screen has no name either.
        for (int i = 0; i < 400 && !(AppDisplay.getInstance().getScreen() != null
                && (midlet.startsWith("unnamed.") || AppDisplay.getInstance().getScreen().getDescription() != null)); i++) {
            // Waits at most 400 × 50 ms = 20 s. When no screen shows by then, start still returns
            // and the test fails on its own checks.
            Thread.sleep(50);
        }
        idle();
    }

    public static void press(int key) throws InterruptedException {
        AppDisplay.getInstance().keyPressed(key);
        // Idling between press and release makes the event thread handle them as two separate
        // events.
        idle();
        AppDisplay.getInstance().keyReleased(key);
        idle();
    }

    /** Puts the stylus on the screen at x, y (lift it with {@link #lift}). */
    public static void touch(int x, int y) throws InterruptedException {
        AppDisplay.getInstance().pointerPressed(x, y);
        idle();
    }

    public static void lift(int x, int y) throws InterruptedException {
        AppDisplay.getInstance().pointerReleased(x, y);
        idle();
    }

    /** Holds the key long enough for the repeats that count as a long press. */
    public static void hold(int key) throws InterruptedException {
        AppDisplay.getInstance().keyPressed(key);
        // A release sooner than this would count as a short press.
        Thread.sleep(1100);
        AppDisplay.getInstance().keyReleased(key);
        idle();
    }

    /** Waits up to the given milliseconds for the condition. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, int millis) throws InterruptedException {
        // The condition is tested before the clock, so a millis of 0 still returns true when the
        // condition already holds.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Chooses the command of that label on a form, list or text box, as its soft-key menu would. */
    public static void command(Displayable screen, String label) throws Exception {
        // Displayable has no public getter for its commands or its listener. Only the first
        // command with an equal label is chosen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen)) {
            if (label.equals(((Command) command).getLabel())) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
                idle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The dialog or other sub-panel shown over the screen. */
    public static Component overlay() {
        return AppDisplay.getInstance().getScreen().getSubPanel();
    }

    /** Waits until the event thread has handled what is queued. */
    public static void idle() throws InterruptedException {
        Thread.sleep(150);
        // The empty task runs only after everything queued before it, and callSerially returns
        // only once it has run.
        AppDisplay.getInstance().callSerially(new Runnable() {
            public void run() {
            }
        });
        Thread.sleep(100);
    }
}
