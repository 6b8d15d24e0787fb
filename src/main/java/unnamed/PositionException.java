/*
 * Carries a parse failure message with the XmlPullParser position, and prints a nested cause's
 * trace after its own message.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class PositionException extends Exception
{
  private Throwable cause = null;

  public PositionException(String msg, XmlPullParser position, Throwable exception)
  {
	  // Each present part is followed by a space, so msg "bad tag" with no parser gives "bad tag
	  // ", and both null give an empty message.
	  super(
			  (msg == null ? "" : (msg + " ")) +
			  (position == null ? "" : ("(position:" + position.getPositionDescription() + ") ")) +
			  "");
	  this.cause = exception;
  }

  public void printStackTrace()
  {
    if (this.cause == null) {
      super.printStackTrace();
      return;
    }
    // Holding the System.err lock keeps the message and the nested trace from being split by other
    // writers that take the same lock.
    synchronized (System.err) {
      System.err.println(super.getMessage() + "; nested exception is:");
      this.cause.printStackTrace();
    }
  }
}
