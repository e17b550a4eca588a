package oracle.wsm.common.exception;

/**
 * Base of the tool's checked exceptions: an error code, which is a message id of the bundle named
 * by the bundle type, and the arguments of that message.
 */
public class BaseException extends Exception {
  private static final long serialVersionUID = 1L;
  protected String m_errorCode;
  protected Object[] m_arguments;
  /**
   * Null until setBundleType is called.
   */
  protected String m_bundleType;

  public BaseException(String errorCode, Object... arguments) {
    super(errorCode);
    m_errorCode = errorCode;
    // With no arguments given, this is an empty array, not null.
    m_arguments = arguments;
  }

  public BaseException(String errorCode, Throwable cause) {
    super(errorCode, cause);
    m_errorCode = errorCode;
    // An exception built with a cause carries no message arguments.
    m_arguments = new Object[0];
  }

  public void setBundleType(String bundleType) {
    m_bundleType = bundleType;
  }
}
