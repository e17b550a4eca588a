package oracle.wsm.common.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Prints a logged error on one line: its level, its message id and the id's text from the
 * record's bundle, followed by the message of its cause, if any.
 */
public class WsmLogFormatter extends Formatter {

  /**
   * Gives the logger a console handler with this formatter. The logger no longer hands its records
   * to the parent handlers, so each error is printed once.
   */
  public static void configFormatter(Logger logger) {
    // This handler keeps its default level, so records it is not set to accept are dropped by
    // isLoggable.
    Handler handler = new Handler() {
      // System.err is looked up at each record, so output follows a redirected error stream.
      @Override
      public void publish(LogRecord record) {
        if (isLoggable(record)) {
          System.err.print(getFormatter().format(record));
          flush();
        }
      }

      @Override
      public void flush() {
        System.err.flush();
      }

      @Override
      public void close() {
      }
    };
    handler.setFormatter(new WsmLogFormatter());
    // Each call adds one more handler, so calling this twice on one logger prints every record
    // twice.
    logger.addHandler(handler);
    // Without this, the parent handlers would print each record a second time in their own format.
    logger.setUseParentHandlers(false);
  }

  @Override
  public String format(LogRecord record) {
    String messageId = record.getMessage();
    String text = messageId;
    ResourceBundle bundle = record.getResourceBundle();
    // The containsKey check keeps getString from throwing for an unknown id; the id itself then
    // stands as the text.
    if (bundle != null && messageId != null && bundle.containsKey(messageId)) {
      text = bundle.getString(messageId);
    }
    Object[] parameters = record.getParameters();
    // Text is passed through MessageFormat only when there are parameters, so a text without
    // arguments keeps any quotes or braces as written.
    if (parameters != null && parameters.length > 0) {
      text = MessageFormat.format(text, parameters);
    }
    StringBuilder line = new StringBuilder();
    line.append(record.getLevel().getName()).append(' ').append(messageId);
    // The text is left out when it is the id itself, for example "SEVERE FOO" for an id with no
    // bundle entry.
    if (!text.equals(messageId)) {
      line.append(": ").append(text);
    }
    // Only the cause is printed, because the thrown exception's own message is the id already on
    // the line.
    Throwable cause = record.getThrown() == null ? null : record.getThrown().getCause();
    if (cause != null) {
      // A cause without a message is shown by its toString, which names its class.
      line.append(" Cause: ").append(cause.getMessage() == null ? cause.toString() : cause.getMessage());
    }
    return line.append(System.getProperty("line.separator")).toString();
  }
}
