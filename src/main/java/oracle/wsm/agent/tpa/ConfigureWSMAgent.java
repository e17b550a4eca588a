/*
 * Runs a command-line tool that either provisions the agent on a server platform or injects it
 * into an application archive, picked by the first argument. Before the command is checked, main
 * loads an optional properties file named by the CONFIG_FILE system property. That load also
 * validates PLATFORM_NAME and stores it in the shared platformName field. With properties, the
 * chosen operation receives them; otherwise the user is prompted for the platform. Failures of
 * either operation end in a printed error message instead of an exception.
 */
package oracle.wsm.agent.tpa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjector;
import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjectorException;
import oracle.wsm.agent.tpa.cli.provision.ProvisionPlatform;
import oracle.wsm.agent.tpa.cli.provision.ProvisionPlatformFactory;
import oracle.wsm.common.platformsupport.PlatformSupportException;

/**
 *  This main class invokes provisioning for WAS and JBoss based on input provided by the user
 */
public class ConfigureWSMAgent {

  /**
   * Set either by getInputsFromFile from PLATFORM_NAME or by getPlatformInput, and read only after
   * one of them has run on the same path.
   */
  private static String platformName = null;
  /**
   * Command words are matched case-insensitively against args[0], so PROVISION and Inject also
   * work.
   */
  private static final String PROVISION_TPA = "provision";
  private static final String INJECT_TPA = "inject";

  public static void main(String[] args) {
    try {
      // read inputs from property file
      Properties properties = ConfigureWSMAgent.getInputsFromFile();
      // With no argument or an unrecognised one nothing further runs, though the properties file
      // has already been read and validated above.
      if (args.length > 0 && args[0] != null) {
        // Provision platform
        if (args[0].equalsIgnoreCase(PROVISION_TPA)) {

          LogSystemOut.print("*******************************************************************************************************************");
          LogSystemOut.print("                                OWSM Third Party Agents Configuration Tool                                         ");
          LogSystemOut.print("*******************************************************************************************************************");
          LogSystemOut.print("                This tool enables OWSM Third party agent configuration  in an existing WAS Cell/JBoss Server         ");
          LogSystemOut.print("*******************************************************************************************************************");
          if (properties != null) {
            // platformName cannot be null here, since getInputsFromFile returns properties only
            // after checking that PLATFORM_NAME is WAS or JBOSS in any case; upper-casing turns
            // "jboss" into "JBOSS" for the factory.
            ProvisionPlatform platform = ProvisionPlatformFactory.getProvisionPlatform(platformName.toUpperCase());
            platform.provision(properties);
          } else {
            platformName = ConfigureWSMAgent.getPlatformInput();
            ProvisionPlatform platform = ProvisionPlatformFactory.getProvisionPlatform(platformName.toUpperCase());
            platform.provision();
          }
          // Inject archive
        } else if (args[0].equalsIgnoreCase(INJECT_TPA)) {
          LogSystemOut.print("*******************************************************************************************************************");
          LogSystemOut.print("                                OWSM Third Party Agents Injection Tool                                             ");
          LogSystemOut.print("*******************************************************************************************************************");
          LogSystemOut.print("                This tool injects OWSM Third party agent in an application archive                                 ");
          LogSystemOut.print("*******************************************************************************************************************");
          if (properties != null) {
            WSMAgentInjector.inject(platformName.toUpperCase(), properties);
          } else {
            platformName = ConfigureWSMAgent.getPlatformInput();
            WSMAgentInjector.inject(platformName.toUpperCase());
          }
        }

      }
    } catch (PlatformSupportException ple) {
      LogSystemOut.print("");
      LogSystemOut.printMessage("ERROR_IN_PROVISIONING_MESSAGE");
    } catch (WSMAgentInjectorException waie) {
      LogSystemOut.print("");
      LogSystemOut.printMessage("ERROR_IN_INJECTING_MESSAGE");
    }
  }

  /**
   *  This method reads the inputs provided to the tool from a file
   * @return properties file with inputs
   * @throws PlatformSupportException
   */
  private static Properties getInputsFromFile() throws PlatformSupportException {
    // read file location passed as system property
    try {
      // Read from a JVM system property, for example -DCONFIG_FILE=path, not from an environment
      // variable; without it the caller falls back to prompting.
      String provisionPropertiesFile = System.getProperty("CONFIG_FILE");
      if (provisionPropertiesFile == null) {
        return null;
      }
      File f = new File(provisionPropertiesFile);
      if (!f.exists()) {
        // A file that is named but absent is an error, not a reason to prompt.
        throw new PlatformSupportException("WSM-17029").log();
      }
      Properties properties = new Properties();
      FileInputStream in = new FileInputStream(f);
      try {
        properties.load(in);
      } finally {
        in.close();
      }
      platformName = properties.getProperty("PLATFORM_NAME");
      // Only WAS and JBOSS pass, in any letter case; the comparison uses the untrimmed value, so
      // "WAS " with a trailing space fails.
      if ((platformName == null) || (platformName.trim().length() <= 0) ||
          (!platformName.equalsIgnoreCase("WAS") && !platformName.equalsIgnoreCase("JBOSS"))) {
        throw new PlatformSupportException("PLATFORM_NOT_SUPPORTED").log();
      }

      return properties;
    } catch (IOException ioe) {
      throw new PlatformSupportException("WSM-17017", ioe).log();
    }
  }

  /**
   * This method takes user input for a platform type
   * @return the platform entered by the user
   */
  public static String getPlatformInput() {
    Scanner scanner = LogSystemOut.console();
    LogSystemOut.print("");
    boolean found = false;
    String platform = "";
    // Loops until the line equals WAS or JBOSS ignoring case, and returns it as typed, for example
    // "jboss", which callers upper-case; a line with surrounding spaces fails the test and is
    // asked again.
    while (!found) {
      LogSystemOut.printMessage("PROVISION_APP_SERVER", "[WAS/JBOSS]");
      platform = scanner.nextLine();
      if (platform != null && platform.trim().length() > 0) {
        if (platform.equalsIgnoreCase("WAS") || platform.equalsIgnoreCase("JBOSS")) {
          found = true;
        }
      }
    }
    return platform;
  }


}
