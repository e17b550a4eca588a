package oracle.wsm.resources;

import java.util.Locale;
import java.util.ResourceBundle;

import oracle.wsm.resources.cli.agent.AgentCLIMessageBundle;
import oracle.wsm.resources.platformsupport.PlatformSupportMessageBundle;

/**
 * Maps a bundle type to its message bundle: "agent_cli" for injection, "platformsupport" for the
 * console and provisioning.
 */
public class ResourceManager {

  public static String getBundleClassName(String type) {
    if ("agent_cli".equals(type)) {
      return AgentCLIMessageBundle.class.getName();
    } else if ("platformsupport".equals(type)) {
      return PlatformSupportMessageBundle.class.getName();
    }
    // Any other type gives null, and getBundle then passes that null to ResourceBundle.getBundle,
    // which throws NullPointerException.
    return null;
  }

  public static ResourceBundle getBundle(String type, Locale locale) {
    return ResourceBundle.getBundle(getBundleClassName(type), locale);
  }
}
