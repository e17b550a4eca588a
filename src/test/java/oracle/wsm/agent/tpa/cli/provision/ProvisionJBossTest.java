/*
 * Tests the "provision" command for the JBOSS platform against fresh copies of stubs/jboss and
 * stubs/common_components. Before each test, the copies are made in a temporary folder.
 * provision() then writes a properties file that points at those copies and runs the tool through
 * ToolRun.configure. The tests check what was printed and what the files hold afterwards.
 * snapshot() records every path and its content under the server home, so a test can show that a
 * repeated or failed run leaves that tree unchanged.
 */
package oracle.wsm.agent.tpa.cli.provision;

import static oracle.wsm.agent.tpa.ToolRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import oracle.wsm.agent.tpa.ToolRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Provisions a copy of the JBoss and common components stand-ins (stubs/jboss, stubs/common_components). */
public class ProvisionJBossTest {
  /**
   * Paths relative to the server directory, indexed by the assertions in
   * configFileProvisionsTheServer.
   */
  private static final String[] SERVER_XML = { "conf/jboss-service.xml", "conf/login-config.xml",
      "deployers/security-deployer-jboss-beans.xml", "conf/bootstrap/deployers.xml" };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File home;
  private File server;
  private File common;

  @Before
  public void copyStandIns() throws IOException {
    // Each test gets its own copies, so edits made by one provisioning run never reach another
    // test or the stubs folders.
    home = copy(new File("stubs/jboss"), new File(tmp.getRoot(), "jboss"));
    // This must match the SERVER_NAME value "default" that provision() writes.
    server = new File(home, "server/default");
    common = copy(new File("stubs/common_components"), new File(tmp.getRoot(), "common_components"));
  }

  /**
   * The target must not exist yet, because Files.copy refuses to overwrite. Files.walk yields each
   * directory before its contents, and relativizing the root gives an empty path, so the root
   * resolves to `to`. Each directory is therefore created before the files in it are copied.
   */
  private static File copy(File from, File to) throws IOException {
    try (Stream<Path> files = Files.walk(from.toPath())) {
      // The stream is iterated with for-each instead of forEach, so that the IOException thrown by
      // Files.copy can propagate.
      for (Path file : (Iterable<Path>)files::iterator) {
        Files.copy(file, to.toPath().resolve(from.toPath().relativize(file)));
      }
    }
    return to;
  }

  /** Provisions from a config file naming the copies, changed by the given pairs. */
  private String provision(String... changes) throws Exception {
    // The list alternates key, value. The defaults name the copied home, server directory and
    // common folder, plus the policy manager URL and CSF key that the tests look for in
    // wsm-config.xml.
    List<String> keys = new ArrayList<String>(Arrays.asList("PLATFORM_NAME", "JBOSS", "JBOSS_HOME", home.getPath(),
        "SERVER_NAME", "default", "JBOSS_SERVER_DIRECTORY", server.getPath(),
        "COMMON_COMPONENTS_HOME", common.getPath(),
        "WSM_PM_URL", "http://localhost:7001/wsm-pm", "WSM_PM_CSFKEY", "basic.credentials"));
    // Extra pairs go after the defaults, so a test changes or blanks a key by naming it again.
    keys.addAll(Arrays.asList(changes));
    // A new properties file is made for each call, so tests that provision twice never share one.
    // Console input is empty because every value comes from the file.
    return ToolRun.configure(ToolRun.properties(tmp.newFile(), keys.toArray(new String[0])), "", "provision");
  }

  private static String read(File dir, String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }

  /** Every file under the folder, by path, with its content. */
  private static Map<String, String> snapshot(File dir) throws IOException {
    Map<String, String> files = new TreeMap<String, String>();
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      for (Path path : (Iterable<Path>)paths::iterator) {
        // Directories map to empty content, so an added or removed directory still changes the
        // snapshot. The TreeMap keeps failure diffs in path order.
        files.put(path.toString(), path.toFile().isFile() ? read(path.toFile(), "") : "");
      }
    }
    return files;
  }

  @Test
  public void configFileProvisionsTheServer() throws Exception {
    String printed = provision();
    assertTrue(printed, printed.contains(text("PROVISIONING_SUCCESSFUL", "default")));

    // (?s) lets .* cross lines. The classpath entry must come after an archives="*" entry and keep
    // ${common.components.home} as a placeholder instead of a literal path.
    assertTrue(read(server, SERVER_XML[0]).matches("(?s).*archives=\"\\*\".*<classpath archives=\"wsm-agent-jboss.jar\""
        + " codebase=\"\\$\\{common.components.home\\}/[^\"]*\"/>.*"));
    // The tpa-agent policy must appear after the existing "other" policy, and the same order rule
    // applies to the deployer on the next line.
    assertTrue(read(server, SERVER_XML[1]).matches("(?s).*name=\"other\".*<application-policy name=\"tpa-agent\">.*"));
    assertTrue(read(server, SERVER_XML[2]).matches("(?s).*name=\"SecurityDeployer\".*name=\"JpsSecurityDeployer\".*"));
    String deployers = read(server, SERVER_XML[3]);
    // The JPS deployer jar root must directly follow the VFS deployers root, with only whitespace
    // between them, and use the literal common path.
    assertTrue(deployers, deployers.matches("(?s).*jboss-deployers-vfs.jar</root>\\s*<root>vfsfile:" + common.getPath()
        + "/modules/oracle.jps_11.1.1/jps-jboss-deployer.jar</root>.*"));
    assertTrue(deployers, deployers.contains(
        "class=\"oracle.security.jps.jboss.JpsJBossClassLoaderDescribeDeployer\" name=\"ClassLoaderDescribeDeployer\""));

    File domainConfig = new File(server, "conf/fmwconfig/domain_config");
    String wsmConfig = read(domainConfig, "wsm-config.xml");
    assertTrue(wsmConfig, wsmConfig.contains("orares:bootstrap.pm.url=\"http://localhost:7001/wsm-pm\""));
    assertTrue(wsmConfig, wsmConfig.contains("orares:bootstrap.pm.csf-key=\"basic.credentials\""));
    // The policy is appended, so java.policy must end with the full text of tpa.policy.
    assertTrue(read(domainConfig, "java.policy").endsWith(read(common, "owsm/config/tpa.policy")));

    // These are exact comparisons, so the files carry no trailing newline.
    assertEquals("jboss.server.base.url=file:" + home + "/server\njboss.server.base.dir=" + home + "/server\n"
        + "jboss.server.name=default", read(server, "conf/server.properties"));
    assertEquals("JBOSS_HOME=" + home + "\nSERVER_DIRECTORY=" + server + "\nRUN_CONF=" + home + "/bin/run.conf.sh\n"
        + "COMMON_COMPONENTS_HOME=" + common, read(server, "bin/tpa.properties"));
    assertTrue(read(server, "bin/startJBoss.sh").contains("tpa.properties"));
    assertTrue(read(home, "bin/run.conf.sh").contains("-Dcommon.components.home=$COMMON_COMPONENTS_HOME"));
    // The archive is copied byte for byte from the common folder into deploy.
    assertEquals(read(common, "owsm/config/jboss/jboss-tpa-ServerStartupShutdown.sar"),
        read(server, "deploy/jboss-tpa-ServerStartupShutdown.sar"));
  }

  @Test
  public void domainConfigLeavesOutWasFilesAndPrefersJBossFiles() throws Exception {
    File source = new File(common, "owsm/config/domain_config");
    // The source gets a generic jps-config.xml, a jboss/ variant of it and a file that exists only
    // under was/.
    new File(source, "was").mkdir();
    new File(source, "jboss").mkdir();
    Files.write(new File(source, "was/was-only.xml").toPath(), "was".getBytes());
    Files.write(new File(source, "jps-config.xml").toPath(), "generic".getBytes());
    Files.write(new File(source, "jboss/jps-config.xml").toPath(), "jboss".getBytes());
    provision();

    File domainConfig = new File(server, "conf/fmwconfig/domain_config");
    // Nothing from was/ is copied, not even flattened into domain_config.
    assertFalse(new File(domainConfig, "was-only.xml").exists());
    // The jboss/ copy replaces the generic file of the same name.
    assertEquals("jboss", read(domainConfig, "jps-config.xml"));
  }

  @Test
  public void secondRunChangesNoFile() throws Exception {
    provision();
    Map<String, String> provisioned = snapshot(home);
    // A different policy manager URL on the second run must not be applied: the run reports that
    // the server already exists.
    String printed = provision("WSM_PM_URL", "http://localhost:7001/other");
    assertTrue(printed, printed.contains(text("PROVISIONING_JBOSS_ALREADY_EXISTS", "default")));
    // The server directory lies under home, so this snapshot covers every file the first run
    // touched.
    assertEquals(provisioned, snapshot(home));
  }

  @Test
  public void failureAfterTheBackupsRestoresTheServer() throws Exception {
    Map<String, String> original = snapshot(home);
    // Without tpa.policy the java.policy step fails, after earlier steps have already changed
    // files.
    new File(common, "owsm/config/tpa.policy").delete();
    String printed = provision();

    assertTrue(printed, printed.contains("WSM-17026: " + text("WSM-17026")));
    assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_PROVISIONING_MESSAGE")));
    // The tree matches the original exactly, so the changes were undone and no backup files
    // remain.
    assertEquals(original, snapshot(home));
  }

  @Test
  public void consoleAsksAgainAndUsesTheDefaultServerDirectory() throws Exception {
    // The common folder comes from a system property here. The finally block clears it so later
    // tests do not inherit it.
    System.setProperty("COMMON_COMPONENTS_HOME", common.getPath());
    String printed;
    try {
      // The input lines are, in order: platform, a home that does not exist, the real home, a
      // blank server name, "default", a blank line taking the default server directory, then the
      // URL and key.
      printed = ToolRun.configure(null, "JBOSS\n" + new File(tmp.getRoot(), "none") + "\n" + home
          + "\n\ndefault\n\nhttp://localhost:7001/console\nconsole.key\n", "provision");
    } finally {
      System.clearProperty("COMMON_COMPONENTS_HOME");
    }
    assertTrue(printed, printed.contains(text("PROVISIONING_DIR_NOT_EXISTS", "JBOSS_HOME")));
    assertTrue(printed, printed.contains(text("PROVISION_USER_INPUT_REENTER", "SERVER_NAME")));
    assertTrue(printed, printed.contains(text("JBOSS_SERVER_DIRECTORY_PATH", server.getPath())));
    assertTrue(printed, printed.contains(text("PROVISIONING_SUCCESSFUL", "default")));
    String wsmConfig = read(server, "conf/fmwconfig/domain_config/wsm-config.xml");
    assertTrue(wsmConfig, wsmConfig.contains("orares:bootstrap.pm.csf-key=\"console.key\""));
  }

  @Test
  public void badInputsEndWithTheirErrors() throws Exception {
    File missingHome = new File(tmp.getRoot(), "missing");
    // Each provision call runs while the array is built, before any assertion, and all three use
    // the same copies.
    String[][] cases = {
        { provision("SERVER_NAME", null), "WSM-17018: " + text("WSM-17018") },
        { provision("JBOSS_SERVER_DIRECTORY", null), "WSM-17023: " + text("WSM-17023") },
        { provision("JBOSS_HOME", missingHome.getPath()),
          "WSM-17024: " + text("WSM-17024", missingHome.getPath(), "JBOSS_HOME") } };
    for (String[] printedAndError : cases) {
      String printed = printedAndError[0];
      assertTrue(printed, printed.contains(printedAndError[1]));
      assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_PROVISIONING_MESSAGE")));
    }
    // None of these runs got far enough to back up jboss-service.xml.
    assertFalse(new File(server, "conf/jboss-service.xml.bak").exists());
  }
}
