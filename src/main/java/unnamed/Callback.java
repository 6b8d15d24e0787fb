package unnamed;

/**
 * The event handed to a Listener: the component that acted and, for key events, the key code and
 * the kind of event (0 pressed, 1 released, 2 repeated).
 */
public final class Callback
{
  private final Object source;
  private final int keyCode;
  private final int type;

  /**
   * Action events carry key code 0 and type 0, so type alone does not tell them from a key press.
   */
  public Callback(Object source)
  {
    this(source, 0, 0);
  }

  public Callback(Object source, int keyCode, int type)
  {
    this.source = source;
    this.keyCode = keyCode;
    this.type = type;
  }

  public Object getSource()
  {
    return this.source;
  }

  public int getKeyCode()
  {
    return this.keyCode;
  }

  public int getType()
  {
    return this.type;
  }
}
