/*
 * Defines the error raised by the injection code, tied to the agent_cli message bundle, with a
 * log() method that writes it through one logger shared by all instances.
 */
package oracle.wsm.agent.tpa.cli.injection;

import java.util.logging.Logger;

import oracle.j2ee.util.AnnotatedLogger;
import oracle.wsm.common.exception.BaseException;
import oracle.wsm.common.logging.WsmLogFormatter;
import oracle.wsm.resources.ResourceManager;

/**
 *  OWSM Third party agent injection exception
 */
public class WSMAgentInjectorException extends BaseException {
  private static final long serialVersionUID = 1L;
  private static final transient AnnotatedLogger LOGGER;
  static {
    // The logger is named after the package of the bundle class: for example, a.b.Messages gives
    // logger a.b, which uses bundle a.b.Messages.
    String bundleClassName = ResourceManager.getBundleClassName("agent_cli");
    int index = bundleClassName.lastIndexOf(".");
    Logger baseLogger = Logger.getLogger(bundleClassName.substring(0, index), bundleClassName);
    WsmLogFormatter.configFormatter(baseLogger);
    LOGGER = new AnnotatedLogger(baseLogger);
  }
  public WSMAgentInjectorException(String errorCode, Object... arguments) {
        super(errorCode, arguments);
    setBundleType("agent_cli");
  }

  public WSMAgentInjectorException(String errorCode, Throwable except) {
        super(errorCode, except);
    setBundleType("agent_cli");
  }

   /**
    * Returns this so callers can write throw new WSMAgentInjectorException(...).log() in one
    * statement.
    */
   public WSMAgentInjectorException log() {
    LOGGER.logWithThrowable(m_errorCode, this, m_arguments);
    return this;
  }

}
