/*
 * Runs one full-screen canvas as the app's display, with a single event thread, started by start,
 * that does all drawing and input dispatch. Other threads hand work over through queues guarded by
 * the static lock: runnables, Sprite events, raw input arrays and components waiting to be
 * repainted; each posting calls notifyAll to wake that thread. On each pass the thread steps a
 * queued event if there is one; otherwise it paces the frame, sends queued input to the current
 * DirtyScreen, paints dirty components into an off-screen image, animates, handles key repeat and
 * runs runnables. The canvas repaint only copies that image, transformed by the rotation if one is
 * set. start must run before setScreen, makeCurrent, setDisplayable or flashBacklight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The static initializer creates the only instance, which getInstance returns; the constructor is
 * private.
 */
public final class AppDisplay extends Canvas implements Runnable, CommandListener {

    /**
     * Logical size used for the back buffer and for full-screen screens; setRotation swaps it
     * against the canvas size when the image is turned a quarter.
     */
    private int width;
    private int height;
    /**
     * Image transform used by paint and by translateKey; 0 draws the buffer unchanged and leaves
     * keys as they are.
     */
    private int rotation;
    /**
     * Off-screen image that components and running events are painted into on the event thread;
     * paint only copies it to the canvas.
     */
    private Image backBuffer;
    /**
     * The only monitor waited on. It guards the queues and the pending-component arrays, and every
     * wake-up goes through notifyAll.
     */
    static final Object lock;
    /**
     * Minimum length in milliseconds of a main-loop pass when no event is queued.
     */
    private int frameDelay = 20;
    private Thread thread;
    private DirtyScreen screen;
    private Vector pendingRunnables = new Vector();
    private Vector pendingEvents = new Vector();
    private Vector pendingInput = new Vector();
    /**
     * Pause in milliseconds after each event step. Values of zero or below mean no pause; two of
     * the platform checks set it to 1.
     */
    private static int waitMillis = -1;
    /**
     * Double buffer of components waiting to be repainted. requestRepaint appends to
     * pendingWidgets under the lock, and flushWidgets swaps the two arrays and paints from
     * spareWidgets. Each array holds 50 entries.
     */
    private Component[] pendingWidgets = new Component[50];
    private Component[] spareWidgets = new Component[50];
    private int pendingWidgetCount = 0;
    /**
     * True from a key press until its release or a displayable switch; drives key repeat and keeps
     * the loop from waiting.
     */
    private boolean keyHeld;
    private boolean keyHandled;
    private boolean pressReceived = false;
    private int flagTimeout = 1000;
    /**
     * Time in milliseconds when the next keyRepeated is due; set keyRepeatDelay after a press,
     * then repeatInterval after each repeat.
     */
    private long repeatDue;
    private int repeatKey;
    private int keyRepeatDelay = 800;
    private int repeatInterval = 10;
    private boolean dirty = false;
    /**
     * Drag callbacks since the last pointer release; the first six are discarded.
     */
    private int dragCount = 0;
    private static final AppDisplay instance;
    private static Display display;
    private static MIDlet midlet;
    /**
     * Translated code of the last key press. A release with any other code is dropped, and
     * setScreen clears it to 0.
     */
    private int lastKey;
    /**
     * Chosen in the constructor and stays 0 if nothing matches; selects the per-platform table in
     * translateKey.
     */
    private static int platform;

    /**
     * The canvas size is read after full-screen mode is switched on, so width and height cover the
     * whole display. The platform property is checked first, then vendor classes are probed in a
     * fixed order, and the first match sets platform and returns. If the property is absent,
     * getProperty gives null, indexOf throws, the exception is swallowed and the class probes take
     * over.
     */
    private AppDisplay() {
        this.setFullScreenMode(true);
        this.width = super.getWidth();
        this.height = super.getHeight();
        try {
            String platformName = System.getProperty("microedition.platform");
            if (platformName.indexOf("Nokia") != -1) {
                platform = 3;
                waitMillis = 1;
                return;
            }
            if (platformName.indexOf("SonyEricsson") != -1) {
                platform = 6;
                return;
            }
            if (platformName.indexOf("SunMicrosystems") != -1 || platformName.indexOf("j2me") != -1) {
                platform = 0;
                return;
            }
            if (platformName.indexOf("intent") != -1) {
                platform = 8;
                return;
            }
        } catch (Exception ex) {
        }
        // Reached only when no property substring matched or reading the property failed.
        try {
            Class.forName("com.siemens.mp.game.Light");
            platform = 1;
            return;
        } catch (ClassNotFoundException err) {
        }
        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            platform = 2;
            return;
        } catch (ClassNotFoundException err) {
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            platform = 3;
            waitMillis = 1;
            return;
        } catch (ClassNotFoundException err) {
        }
        try {
            Class.forName("net.rim.device.api.system.Application");
            platform = 4;
            return;
        } catch (ClassNotFoundException err) {
        }
        // From here on any Throwable is caught, so a class that fails to load for any reason falls
        // through to the next probe.
        try {
            Class.forName("com.mot.iden.util.Base64");
            platform = 5;
            return;
        } catch (Throwable tt) {
        }
        try {
            Class.forName("com.samsung.util.Vibration");
            platform = 7;
            return;
        } catch (Throwable tt) {
        }
    }

    public static AppDisplay getInstance() {
        return instance;
    }

    /**
     * Calling it again rebinds the MIDlet and display and replaces the back buffer, which loses
     * its contents, but keeps the thread that is already running.
     */
    public static void start(MIDlet midlet) {
        AppDisplay.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance.createBackBuffer();
        if (instance.thread == null) {
            instance.thread = new Thread(instance, "EDT");
            instance.thread.start();
        }
    }

    /**
     * The old reference is cleared first, so the old image is not kept reachable while the new one
     * is allocated.
     */
    private void createBackBuffer() {
        this.backBuffer = null;
        this.backBuffer = Image.createImage(width, height);
    }

    /**
     * Off the event thread the switch is posted as a CallbackRunnable and this returns at once; on
     * the event thread it runs directly. Repaint requests still pending are discarded because they
     * belong to the outgoing screen. Throws IllegalStateException if start has not run.
     */
    public final void setScreen(DirtyScreen screen) {
        pendingWidgetCount = 0;
        if (this.thread == null) {
            throw new IllegalStateException("本操作之前需要先初始化(init()方法)");
        }
        if (!isEventThread()) {
            queueRunnable(new CallbackRunnable(this, screen));
            return;
        }
        // The old screen is hidden and deactivated before the new one is activated.
        if (this.screen != null) {
            this.screen.setVisible(false);
            if (this.screen.isAttached()) {
                this.screen.deactivate();
            }
        }
        if (screen != null) {
            if (screen.isFullScreen()) {
                screen.setPosition(0, 0);
                screen.setSize(this.width, this.height);
            }
            if (!screen.isAttached()) {
                screen.activate();
            }
            // The whole new screen is marked dirty before it becomes visible.
            screen.invalidate(true);
        }
        // The field is assigned in the same lock block as notifyAll, so once the event thread
        // regains the lock it sees the new screen and leaves its start-up loop in run.
        synchronized (lock) {
            lock.notifyAll();
            makeCurrent();
            this.screen = screen;
            if (this.screen != null) {
                this.screen.setVisible(true);
                lastKey = 0;
                if (isEventThread() && this.screen.isFullScreen()
                        && (this.screen.getWidth() != getWidth() || this.screen.getHeight() != getHeight())) {
                    this.screen.setBounds(0, 0, getWidth(), getHeight());
                    this.screen.invalidate(true);
                }
                // Queues the first paint of the new screen into the back buffer.
                requestRepaint(this.screen);
            }
        }
    }

    /**
     * update() runs under the lock before queueing. The event stays at the queue head until its
     * step reports it finished.
     */
    public final void postEvent(Sprite evt) {
        synchronized (lock) {
            evt.update();
            this.pendingEvents.addElement(evt);
            lock.notifyAll();
        }
    }

    /**
     * Brings this canvas back to the front, for example after an alert, re-applying full-screen
     * mode and queueing a repaint of the screen. It does nothing if the canvas is already current,
     * and it throws if start has not run.
     */
    public final void makeCurrent() {
        if (display == null) {
            throw new IllegalStateException("Display is null");
        }
        if (display.getCurrent() != this) {
            display.setCurrent(this);
            this.setFullScreenMode(true);
            if (this.screen != null) {
                requestRepaint(this.screen);
            }
        }
    }

    /**
     * Key state is cleared before switching, so a key held at the time stops repeating and a
     * release that arrives later is ignored until a new press reaches this canvas.
     */
    public final void setDisplayable(final Displayable dis) {
        if (display == null) {
            throw new IllegalStateException("Display is null");
        }
        if (display.getCurrent() != dis) {
            keyHeld = false;
            keyHandled = false;
            repeatDue = 0;
            repeatKey = 0;
            pressReceived = false;
            display.setCurrent(dis);
        }
    }

    public static Display getDisplay() {
        return display;
    }

 
    /**
     * Adds c at most once per flush; a duplicate returns without waking the thread. Queued
     * components are painted later by flushWidgets, in request order.
     */
    public final void requestRepaint(Component c) {
        if (c == null) {
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < pendingWidgetCount; ++i) {
                if (pendingWidgets[i] == c) {
                    return;
                }
            }
            // With 50 entries already queued, the request is dropped and the array is not grown.
            if (pendingWidgetCount >= pendingWidgets.length) {
                System.out.println("Drawing too many requests!");
                return;
            }
            pendingWidgets[pendingWidgetCount] = c;
            pendingWidgetCount++;
            lock.notifyAll();
        }
    }

    public static void flashBacklight(int millis) {
        display.flashBacklight(millis);
    }

    public final boolean isEventThread() {
        if (thread == Thread.currentThread()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws on the event thread because that thread would have to run the runnable itself, so
     * callSerially there could never see it finish.
     */
    public final void queueRunnable(Runnable r) {
        if (isEventThread()) {
            throw new IllegalStateException("Call serially must never be invoked from the EDT");
        }
        synchronized (lock) {
            pendingRunnables.addElement(r);
            lock.notifyAll();
        }
    }

    /**
     * Blocks until the EDT has run the task. Interrupts are swallowed and waiting resumes. The
     * waiter is woken by the notifyAll in WaitingTask and runPendingRunnables; every wakeup on the
     * shared lock is a notifyAll, so a waiter here cannot take one meant for the event thread.
     */
    public final void callSerially(Runnable r) {
        WaitingTask w = new WaitingTask(r, 0);
        queueRunnable(w);
        synchronized (lock) {
            while (!w.isDone()) {
                try {
                    lock.wait();
                } catch (InterruptedException err) {
                }
            }
        }
    }

    /**
     * Returns false while anything is queued, while the screen reports animated items, or while a
     * key is held or flagged. The loop then keeps running for animation and key repeat instead of
     * waiting.
     */
    private boolean isIdle() {
        if (screen != null && screen.hasAnimatedItems() || pendingEvents != null && pendingEvents.size() != 0
                || pendingInput.size() != 0 || pendingWidgetCount != 0 || pendingRunnables.size() != 0 || keyHeld
                || keyHandled) {

            return false;
        }
        return true;
    }

    /**
     * Until a screen is set, only events and runnables are serviced, and an error in them does not
     * end that wait. Input and repaints wait for the main loop.
     */
    public final void run() {
        synchronized (lock) {
            while (screen == null) {
                try {
                    // The wait is entered only when idle and is not rechecked in a loop, so any
                    // notifyAll lets the body run once before the screen test.
                    if (isIdle()) {
                        lock.wait();
                    }
                    if (pendingEvents != null && pendingEvents.size() > 0) {
                        processEvent();
                        // continue goes back to the screen test, so runnables run only once no
                        // event is left in the queue.
                        continue;
                    }
                    runPendingRunnables();
                } catch (Throwable err) {
                }
            }
        }

        // Main loop. A Throwable in a pass is printed and the loop goes on, so the thread never
        // leaves it.
        while (true) {
            try {
                synchronized (lock) {
                    // A single wait with no recheck; after waking, the pass goes ahead even if
                    // nothing is pending.
                    if (isIdle()) {
                        lock.wait();
                    }
                }
			// Fake delay event
                // This allows multiple touches to be accumlated and
                // provides a bit of delay so it doesn't sprint through
                // the screen while saving CPU time.
                long start = System.currentTimeMillis();
                try {

                    // While events are queued, a pass only steps the head event and skips input,
                    // repaints, animation, key repeat and runnables.
                    if (pendingEvents != null && pendingEvents.size() != 0) {
                        processEvent();
                        continue;
                    } else {
                        // Tops the pass up to frameDelay. For example, with 20 ms and 5 ms
                        // elapsed, now is offset by 1, so it waits up to 14 ms. A notifyAll can
                        // cut the wait short, so the elapsed time is measured again. Waiting
                        // releases the lock, so other threads can post meanwhile.
                        long now = System.currentTimeMillis() + 1;
                        while (now - start < frameDelay) {
                            synchronized (lock) {
                                lock.wait(Math.max(1, frameDelay - (now - start)));
                            }
                            now = System.currentTimeMillis() + 1;
                        }
                    }
                } catch (InterruptedException e) {
                }

                // Drains all queued input in arrival order. Entries of type 3 (drag) and 7 (size
                // change) are removed without any call to the screen.
                while (pendingInput.size() > 0) {
                    int[] data = (int[]) pendingInput.elementAt(0);
                    pendingInput.removeElementAt(0);
                    switch (data[0]) {
                        case 1:
                            screen.onPointerReleased(data[1], data[2]);
                            break;
                        case 7:
                            break;
                        case 2:
                            screen.onPointerPressed(data[1], data[2]);
                            break;
                        case 3:
                            break;
                        case 4:
                            screen.keyPressed(data[1]);
                            break;
                        case 5:
                            screen.keyReleased(data[1]);
                            break;
                    }
                }

                // Repaints and animation run only when no event is queued. flushWidgets runs
                // before animateItems, so repaints requested during animation wait for the next
                // pass.
                if (pendingEvents == null || pendingEvents.size() == 0) {
                    flushWidgets();
                    screen.animateItems();
                }

                long currentTime = System.currentTimeMillis();
                // Key repeat: a press at time T gives its first keyRepeated at T+800 or later,
                // then at most one per pass, each at least 10 ms after the last.
                if (keyHeld && repeatDue <= currentTime) {
                    screen.keyRepeated(repeatKey);
                    repeatDue = System.currentTimeMillis() + repeatInterval;
                }
                if (keyHandled && flagTimeout <= currentTime) {
                    keyHandled = false;
                }
                // Runnables run last in a pass, after input, painting and key repeat.
                runPendingRunnables();
            } catch (Throwable err) {
                System.out.println(err.getMessage());
            }

        }
    }

    /**
     * The arrays are swapped under the lock and painting happens outside it, so requestRepaint can
     * fill the fresh array meanwhile. Each component is laid out if needed, clipped to its
     * recorded clip area or else to its own bounds, and painted with its top-left corner as the
     * origin. One canvas repaint follows the whole batch.
     */
    private void flushWidgets() {
        int wc = 0;
        synchronized (lock) {
            wc = pendingWidgetCount;
            Component[] tmp = this.pendingWidgets;
            this.pendingWidgets = this.spareWidgets;
            this.spareWidgets = tmp;
            pendingWidgetCount = 0;
        }
        if (wc > 0) {
            Graphics g = backBuffer.getGraphics();
            for (int i = 0; i < wc; ++i) {
                Component c = spareWidgets[i];
                if (c.isNeedsLayout()) {
                    c.layout();
                }
                // The entry is cleared so the array holds no old references when it is swapped
                // back in.
                spareWidgets[i] = null;
                Rect clip = c.getClipArea();
                int x = c.getAbsoluteX();
                int y = c.getAbsoluteY();
                c.clearClipArea(null);
                if (clip == null) {
                    g.setClip(x, y, c.getWidth(), c.getHeight());
                } else {
                    g.setClip(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight());
                }
                // The clip was set in absolute coordinates before the origin moved, so
                // paintContent draws in local coordinates while the clip stays put; the origin is
                // moved back for the next component.
                g.translate(x, y);
                c.paintContent(g);
                g.translate(-x, -y);
            }
            repaint();
        }
    }

    /**
     * The buffer holds the logical width by height, and with a rotation a transformed copy is
     * built on every paint. For transforms that turn the image a quarter, that copy comes out at
     * the canvas's own size.
     */
    protected final void paint(Graphics g) {
        Image im;
        if (rotation != 0) {
            im = Image.createImage(backBuffer, 0, 0, width, height, rotation);
        } else {
            im = backBuffer;
        }
        g.setClip(0, 0, im.getWidth(), im.getHeight());
        g.drawImage(im, 0, 0, 0);
    }

    /**
     * A finished head event is removed and reset, and all queued input is dropped with it. A
     * running one is repainted on every pass until it ends.
     */
    private void processEvent() {
        Sprite c = (Sprite) pendingEvents.elementAt(0);
        if (c != null) {
            if (!c.step()) {
                pendingEvents.removeElementAt(0);
                c.reset();
                pendingInput.removeAllElements();
            } else {
                // A running event paints straight into the back buffer, over whatever the
                // components drew there.
                c.paint(backBuffer.getGraphics());
            }
            repaint();
        }
        // Each step pauses here, and because only one step happens per pass, the pause slows every
        // event.
        if (waitMillis > 0) {
            try {
                synchronized (lock) {
                    lock.wait(waitMillis);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                // if an interruption occurs, continue...
            }
        }
    }

    /**
     * The first s entries are taken off the head of the queue before running, so a runnable
     * queued meanwhile by another thread stays for the next pass, as do those queued while these
     * run. One that throws does not stop the others.
     */
    private void runPendingRunnables() {
        int s = pendingRunnables.size();
        if (s > 0) {
            Runnable[] r = new Runnable[s];
            for (int i = 0; i < s; i++) {
                r[i] = (Runnable) pendingRunnables.elementAt(0);
                pendingRunnables.removeElementAt(0);
            }
            for (int i = 0; i < s; i++) {
                try {
                    r[i].run();
                } catch (Throwable err) {
                    System.out.println(err.getMessage());
                }
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Empty handler; commands on this canvas have no effect.
     */
    public final void commandAction(final Command cmd, final Displayable displ) {
    }

    /**
     * pressReceived marks that a press reached this canvas. Releases without it are ignored.
     */
    protected final void keyPressed(int code) {
        if (screen == null) {
            return;
        }
        pressReceived = true;
        // The press is translated once and stored as both repeatKey and lastKey, so repeats and
        // the release check use the same code.
        int action = translateKey(code);
        queueInput(makeKeyEvent(action, true));
        keyHeld = true;
        keyHandled = true;
        repeatKey = action;
        repeatDue = System.currentTimeMillis() + keyRepeatDelay;
        lastKey = action;
    }

    /**
     * Key state is cleared even when no screen is set or the code differs from lastKey; only the
     * release event itself is dropped in those cases.
     */
    protected final void keyReleased(int code) {
        if (pressReceived) {
            keyHeld = false;
            keyHandled = false;
            if (screen == null) {
                return;
            }
            int action = translateKey(code);
            if (action != lastKey) {
                return;
            }
            queueInput(makeKeyEvent(action, false));
        }
    }

    /**
     * Drags are counted since the last release; the seventh and each later one queue a type 3
     * entry.
     */
    protected final void pointerDragged(int x, int y) {
        if (screen == null) {
            return;
        }
        ++dragCount;
        if (dragCount < 7) {
            return;
        }

        queueInput(new int[]{3, x, y});
    }

    protected final void pointerPressed(int x, int y) {
        if (screen == null) {
            return;
        }
        pressReceived = true;
        queueInput(makePointerEvent(x, y, true));
    }

    /**
     * The drag count is reset only when a press has reached this canvas.
     */
    protected final void pointerReleased(int x, int y) {
        if (pressReceived) {
            dragCount = 0;
            if (screen == null) {
                return;
            }

            queueInput(makePointerEvent(x, y, false));
        }
    }

    /**
     * Queued only when the new size differs from the screen's own size.
     */
    protected final void sizeChanged(int w, int h) {
        if (screen == null) {
            return;
        }
        if (w == screen.getWidth() && h == screen.getHeight()) {
            return;
        }

        queueInput(new int[]{7, w, h});
    }

    /**
     * Each entry is an int array whose first element is the type: 1 pointer release, 2 pointer
     * press, 3 drag, 4 key press, 5 key release, 7 size change. The coordinates or the key code
     * follow it.
     */
    private void queueInput(int[] data) {
        synchronized (lock) {
            pendingInput.addElement(data);
            lock.notifyAll();
        }
    }

 
    private static int[] makePointerEvent(int x, int y, boolean press) {
        return press ? new int[]{2, x, y} : new int[]{1, x, y};
    }

    private static int[] makeKeyEvent(int code, boolean press) {
        return press ? new int[]{4, code} : new int[]{5, code};
    }

    public final DirtyScreen getScreen() {
        return this.screen;
    }

    /**
     * Overrides Canvas to report the logical, rotation-adjusted size, so super.getWidth and
     * super.getHeight are used wherever the physical size is needed.
     */
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRotation() {
        return rotation;
    }

    /**
     * Transforms 4 to 7 swap the logical width and height against the canvas, and any other value
     * uses the canvas size as it is. For example, a 240 by 320 canvas set to 5 becomes 320 wide
     * and 240 high. Only when the size changes is the back buffer replaced, which loses its
     * contents, and the screen moved to the origin, with a full-screen screen also resized.
     */
    public final void setRotation(int rotation) {
        this.rotation = rotation;
        boolean invalidate = false;
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                if (width != super.getHeight() || height != super.getWidth()) {
                    width = super.getHeight();
                    height = super.getWidth();
                    invalidate = true;
                }
                break;
            default:
                if (width != super.getWidth() || height != super.getHeight()) {
                    width = super.getWidth();
                    height = super.getHeight();
                    invalidate = true;
                }
                break;
        }
        synchronized (lock) {
            if (invalidate) {
                createBackBuffer();
                if (screen != null) {
                    screen.setPosition(0, 0);
                    if (screen.isFullScreen()) {
                        screen.setSize(width, height);
                    }
                }
            }
        }
    }

    protected final void showNotify() {
        super.showNotify();
    }

    protected final void hideNotify() {
        super.hideNotify();
    }

    public static int getPlatform() {
        return platform;
    }

 
    /**
     * Works in three steps. A per-platform table first maps that device's codes onto the common
     * ones. getGameAction then folds directional and fire keys onto -1 up, -2 down, -3 left, -4
     * right and -5 fire, keeping the digits 2, 4, 5, 6, 8 and -10 as they are. Last, the rotation
     * swaps codes to match the drawn image. For example, with rotation 3 a non-digit key that
     * reports UP becomes -1 and then -2.
     */
    private int translateKey(int actualCode) {
        int code = actualCode;
        switch (platform) {
            case 4:
                switch (code) {
                    case -1:
                        code = -6;
                        break;
                    case -4:
                        code = -7;
                        break;
                    case -11:
                        code = -10;
                        break;
                    case -12:
                        code = -11;
                        break;
                }
                break;
            case 2:
                switch (code) {
                    case -21:
                        code = -6;
                        break;
                    case -22:
                        code = -7;
                        break;
                    case -10:
                        code = -10;
                        break;
                    case -11:
                        code = -11;
                        break;
                }
                break;
            case 5:
                switch (code) {
                    case -20:
                        code = -6;
                        break;
                    case -21:
                        code = -7;
                        break;
                    case -11:
                        code = -10;
                        break;
                    case -12:
                        code = -11;
                        break;
                }
                break;
            case 1:
                switch (code) {
                    case -1:
                        code = -6;
                        break;
                    case -4:
                        code = -7;
                        break;
                    case -11:
                        code = -10;
                        break;
                    case -12:
                        code = -11;
                        break;
                }
                break;
        }
        // Digit keys that map to an action keep their digit code, so only non-digit keys are
        // normalised.
        switch (getGameAction(code)) {
            case UP:
                if (code != '2') {
                    code = -1;
                }
                break;
            case RIGHT:
                if (code != '6') {
                    code = -4;
                }
                break;
            case DOWN:
                if (code != '8') {
                    code = -2;
                }
                break;
            case LEFT:
                if (code != '4') {
                    code = -3;
                }
                break;
            case FIRE:
                if (code != '5' && code != -10) {
                    code = -5;
                }
                break;
        }
        // remap the directions and soft keys to the current image transform
        switch (rotation) {
            // Rotation 1 swaps only up and down; 2 swaps left and right and the two soft keys; 3
            // swaps both pairs; 4 to 6 exchange the vertical and horizontal codes.
            case 1:
                switch (code) {
                    case -1:
                        code = -2;
                        break;
                    case -2:
                        code = -1;
                        break;
                }
                break;
            case 2:
                switch (code) {
                    case -3:
                        code = -4;
                        break;
                    case -4:
                        code = -3;
                        break;
                    case -6:
                        code = -7;
                        break;
                    case -7:
                        code = -6;
                        break;
                }
                break;
            case 3:
                switch (code) {
                    case -1:
                        code = -2;
                        break;
                    case -2:
                        code = -1;
                        break;
                    case -3:
                        code = -4;
                        break;
                    case -4:
                        code = -3;
                        break;
                }
                break;
            case 4:
                switch (code) {
                    case -1:
                        code = -3;
                        break;
                    case -2:
                        code = -4;
                        break;
                    case -3:
                        code = -1;
                        break;
                    case -4:
                        code = -2;
                        break;
                }
                break;
            case 5:
                switch (code) {
                    case -1:
                        code = -3;
                        break;
                    case -2:
                        code = -4;
                        break;
                    case -3:
                        code = -2;
                        break;
                    case -4:
                        code = -1;
                        break;
                }
                break;
            case 6:
                switch (code) {
                    case -1:
                        code = -4;
                        break;
                    case -2:
                        code = -3;
                        break;
                    case -3:
                        code = -1;
                        break;
                    case -4:
                        code = -2;
                        break;
                }
                break;
        }
        return code;
    }

    static {
        AlertType rs[] = new AlertType[]{
            AlertType.ALARM,
            AlertType.CONFIRMATION,
            AlertType.ERROR,
            AlertType.INFO,
            AlertType.WARNING,};
        lock = new Object();
        // The only instance is built when the class is first loaded, and its constructor runs
        // platform detection at that point.
        instance = new AppDisplay();
    }
}
