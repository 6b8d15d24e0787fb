package unnamed;

/**
 * Listener type for item selection changes, queued by EventDispatcher.dispatchAsync.
 */
public interface ItemListener {
}
