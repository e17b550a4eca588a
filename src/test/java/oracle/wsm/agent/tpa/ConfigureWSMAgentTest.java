/*
 * Runs ConfigureWSMAgent.main once with a config file that does not exist and once with an
 * unsupported platform. Each time it checks that the bundle's error text is printed and that the
 * output ends with the provisioning error line.
 */
package oracle.wsm.agent.tpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigureWSMAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void badConfigFileEndsWithTheProvisioningErrorText() throws Exception {
    String missing = ToolRun.configure(new File(tmp.getRoot(), "missing.properties"), "", "provision");
    assertTrue(missing, missing.contains("WSM-17029: " + ToolRun.text("WSM-17029")));
    assertTrue(missing, missing.trim().endsWith(ToolRun.text("ERROR_IN_PROVISIONING_MESSAGE")));

    File tomcat = ToolRun.properties(tmp.newFile(), "PLATFORM_NAME", "TOMCAT");
    String unsupported = ToolRun.configure(tomcat, "", "inject");
    assertTrue(unsupported, unsupported.contains(ToolRun.text("PLATFORM_NOT_SUPPORTED")));
    // Even under the inject argument, an unsupported platform ends with the provisioning message,
    // not the injection one.
    assertTrue(unsupported, unsupported.trim().endsWith(ToolRun.text("ERROR_IN_PROVISIONING_MESSAGE")));
    // The word "Exception" must not appear in either run's output, so neither run may print an
    // exception's name.
    assertFalse(missing + unsupported, (missing + unsupported).contains("Exception"));
  }
}
