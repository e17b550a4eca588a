/*
 * Carries a console or provisioning error code and its message arguments, tagged with the
 * platformsupport bundle type, and prints it through one logger shared by the class. The static
 * block names that logger after the bundle class's package and binds it to that bundle. It gives
 * the logger a WsmLogFormatter console handler, so log() prints the error as one line.
 */
package oracle.wsm.common.platformsupport;

import java.util.logging.Logger;

import oracle.j2ee.util.AnnotatedLogger;
import oracle.wsm.common.exception.BaseException;
import oracle.wsm.common.logging.WsmLogFormatter;
import oracle.wsm.resources.ResourceManager;

/**
 *  Third party agent provisioning exception
 */
public class PlatformSupportException extends BaseException {
  private static final long serialVersionUID = 1L;
  private static final transient AnnotatedLogger LOGGER;
  static {
    String bundleClassName = ResourceManager.getBundleClassName("platformsupport");
    int index = bundleClassName.lastIndexOf(".");
    Logger baseLogger = Logger.getLogger(bundleClassName.substring(0, index), bundleClassName);
    // Done once, when the class loads, so the named logger gets a single handler and each logged
    // error is printed only once.
    WsmLogFormatter.configFormatter(baseLogger);
    LOGGER = new AnnotatedLogger(baseLogger);
  }

  public PlatformSupportException(String errorCode, Object... arguments) {
    super(errorCode, arguments);
    setBundleType("platformsupport");
  }

  public PlatformSupportException(String errorCode, Throwable except) {
    super(errorCode, except);
    setBundleType("platformsupport");
  }

  /**
   * Returns this, so throw sites can write throw new PlatformSupportException(...).log().
   */
  public PlatformSupportException log() {
    LOGGER.logWithThrowable(m_errorCode, this, m_arguments);
    return this;
  }
}
