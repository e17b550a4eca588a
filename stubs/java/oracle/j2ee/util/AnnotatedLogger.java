/*
 * Stand-in for the application server library's AnnotatedLogger, which can't be had here. It
 * holds only what this tool calls: it logs an error record under a message id, with the
 * logger's bundle, so that the id resolves to its text.
 */
package oracle.j2ee.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AnnotatedLogger {
  private final Logger logger;

  public AnnotatedLogger(Logger logger) {
    this.logger = logger;
  }

  public void logWithThrowable(String messageId, Throwable thrown, Object[] arguments) {
    LogRecord record = new LogRecord(Level.SEVERE, messageId);
    record.setLoggerName(logger.getName());
    record.setResourceBundle(logger.getResourceBundle());
    record.setResourceBundleName(logger.getResourceBundleName());
    record.setParameters(arguments);
    record.setThrown(thrown);
    logger.log(record);
  }
}
