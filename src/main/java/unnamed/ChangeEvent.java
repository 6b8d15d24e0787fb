package unnamed;

/**
 * Runs a Menu change event (insertion or removal) on the event thread.
 */
final class ChangeEvent implements Runnable {
    private final Menu menu;
    private final int type;
    private final int index;

    /**
     * Type and index are fixed when the event is made, not when it runs.
     */
    ChangeEvent(Menu menu, int type, int index) {
        this.menu = menu;
        this.type = type;
        this.index = index;
    }

    public final void run() {
        Menu.dispatchChange(menu, type, index);
    }
}
