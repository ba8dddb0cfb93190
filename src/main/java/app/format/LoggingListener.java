/*
 * Forwards errors and messages to an optional LogSink and does nothing when none is set.
 */
package app.format;

public class LoggingListener extends ListenerBase
{
  public LogSink listener = null;

  public LoggingListener(Object contextObj, Object messageObj, LogSink level)
  {
    super(contextObj, messageObj);
    this.listener = level;
  }

  public void logError(int errorCode, String message)
  {
    // Errors are always sent at level 3, with the code and message placed between formatted
    // fragments.
    if (this.listener != null)
      this.listener.onMessageWithDetail(3, IntFormatter.formatInts2(19, 22, 30) + errorCode + IntFormatter.formatInts2(41, 15, 5) + message, IntFormatter.formatInts2(56, 8, 18));
  }

  public void logMessage(int level, String context, String message)
  {
    if (this.listener != null)
      this.listener.onMessageWithDetail(level, IntFormatter.formatInts2(0, 11, 113) + context, IntFormatter.formatInts2(11, 8, 97));
  }
}
