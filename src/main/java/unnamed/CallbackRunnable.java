package unnamed;

/**
 * Passes the DirtyScreen event to the handler when it is run.
 */
final class CallbackRunnable
  implements Runnable
{
  private AppDisplay handler;
  private final DirtyScreen event;

  CallbackRunnable(AppDisplay handler, DirtyScreen event)
  {
    this.handler = handler;
    this.event = event;
  }

  public final void run()
  {
    handler.setScreen(this.event);
  }
}
