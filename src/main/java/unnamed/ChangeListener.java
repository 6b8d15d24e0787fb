package unnamed;

/**
 * Listener type for menu changes, recognised by EventDispatcher.run.
 */
public interface ChangeListener {
}
