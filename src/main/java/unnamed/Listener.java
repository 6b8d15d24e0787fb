/*
 * Callback contract: implementers receive a Callback object through handle.
 */
package unnamed;

public interface Listener {
    public void handle(Callback callback);
}
