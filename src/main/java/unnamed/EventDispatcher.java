/*
 * Keeps a set of listeners and delivers an event to a snapshot of them. The listener Vector is the
 * shared state: additions, removals and the copy taken for delivery all hold this object's lock,
 * so a listener added or removed during delivery does not change a loop already running. On the
 * event thread dispatch calls each Listener directly. Elsewhere, queue wraps the snapshot and the
 * event in a new EventDispatcher and hands it to AppDisplay, whose later run call delivers them.
 */
package unnamed;

import java.util.Vector;

final class EventDispatcher implements Runnable {
    /**
     * Created on the first addListener call; until then dispatch and dispatchAsync return at once.
     */
    private Vector listeners;
    /**
     * Set only on the holder instances made by queue; run branches on the runtime array type of
     * this field.
     */
    private Object[] pending;
    private Object pendingEvent;

    public final synchronized void addListener(final Object listener) {
        if (listeners == null) {
            listeners = new Vector();
        }

        // Vector.contains compares with equals, so an equal listener is stored only once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final synchronized void removeListener(final Object listener) {
        listeners.removeElement(listener);
    }

    public final void dispatch(final Callback ev) {
        if ((listeners == null) || (listeners.size() == 0)) {
            return;
        }

        Listener al[];
        synchronized(this) {
            // Every stored listener must be a Listener here, or the cast throws
            // ClassCastException.
            al = new Listener[listeners.size()];
            for (int i = 0; i < al.length; i++) {
                al[i] = (Listener) listeners.elementAt(i);
            }
        }
        if (AppDisplay.getInstance().isEventThread()) {
            dispatchTo(al, ev);
        } else {
            queue(al, ev);
        }
    }

    private static void dispatchTo(Listener al[], Callback ev) {
        for (int i = 0; i < al.length; i++) {
            al[i].handle(ev);
        }
    }

    public final void dispatchAsync(final Component ev) {
        if ((listeners == null) || (listeners.size() == 0)) {
            return;
        }

        ItemListener al[];
        synchronized(this) {
            al = new ItemListener[listeners.size()];
            for (int i = 0; i < al.length; i++) {
                al[i] = (ItemListener) listeners.elementAt(i);
            }
        }
        if (!AppDisplay.getInstance().isEventThread()) {
            queue(al, ev);
        }
    }

    /**
     * Each queued event gets its own holder, so a second dispatch before run executes does not
     * replace the first.
     */
    private static void queue(Object[] listeners, Object event) {
        EventDispatcher queued = new EventDispatcher();
        queued.pending = listeners;
        queued.pendingEvent = event;
        AppDisplay.getInstance().queueRunnable(queued);
    }

    public final void run() {
        // Refuses to run outside the event thread, so it only works when queued through
        // AppDisplay.queueRunnable.
        if (!AppDisplay.getInstance().isEventThread()) {
            throw new IllegalStateException("This method should not be invoked by external code!");
        }
        else if (pending instanceof Listener[]) {
            dispatchTo((Listener[]) pending, (Callback) pendingEvent);
        }
        else if (pending instanceof ItemListener[]) {
            return;
        }
        else if (pending instanceof ChangeListener[]) {
            return;
        }
    }
}
