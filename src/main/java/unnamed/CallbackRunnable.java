package unnamed;

/**
 * Sets the screen on the display when it is run, so the change happens on the event thread.
 */
final class CallbackRunnable
  implements Runnable
{
  private AppDisplay display;
  private final DirtyScreen screen;

  CallbackRunnable(AppDisplay handler, DirtyScreen event)
  {
    this.display = handler;
    this.screen = event;
  }

  public final void run()
  {
    display.setScreen(this.screen);
  }
}
