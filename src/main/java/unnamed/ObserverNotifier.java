package unnamed;

/**
 * Runs an ItemList observer notification on the event thread.
 */
final class ObserverNotifier implements Runnable {
    /**
     * Holds the arguments so that ItemList.runNotifyObservers runs later on the event thread, not
     * on the caller's.
     */
    private final ItemList list;
    private final int eventId;
    private final int value;

    ObserverNotifier(ItemList list, int eventId, int value) {
        this.list = list;
        this.eventId = eventId;
        this.value = value;
    }

    public final void run() {
        ItemList.runNotifyObservers(list, eventId, value);
    }
}
