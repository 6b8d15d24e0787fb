package unnamed;

public final class PositionException extends Exception
{
  private Throwable cause = null;

  public PositionException(String msg, Position position, Throwable exception)
  {
	  // Builds the message as the text followed by "(position:...)"; null parts are left out.
	  super(
			  (msg == null ? "" : (msg + " ")) +
			  (position == null ? "" : ("(position:" + position.describe() + ") ")) +
			  "");
	  this.cause = exception;
  }

  public void printStackTrace()
  {
    if (this.cause == null) {
      super.printStackTrace();
      return;
    }
    synchronized (System.err) {
      System.err.println(super.getMessage() + "; nested exception is:");
      this.cause.printStackTrace();
    }
  }
}
