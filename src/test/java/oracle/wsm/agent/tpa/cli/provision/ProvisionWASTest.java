/*
 * Tests the "provision" command for the WAS platform. provision() writes a properties file of WAS
 * keys and runs the tool. The tests assert on the printed output, which includes what the
 * wsadmin.sh under stubs/was prints: one "javaoption:" line per Java option and a "script:" line.
 * Some tests supply their own WAS home or leave keys blank to check the error and re-prompt paths.
 */
package oracle.wsm.agent.tpa.cli.provision;

import static oracle.wsm.agent.tpa.ToolRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.wsm.agent.tpa.ToolRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Provisions the WAS stand-in (stubs/was), whose wsadmin.sh echoes what it is given. */
public class ProvisionWASTest {
  /**
   * Absolute paths, because the printed options and script line are compared with these exact
   * strings.
   */
  private static final String WAS_HOME = new File("stubs/was").getAbsolutePath();
  private static final String COMMON = new File("stubs/common_components").getAbsolutePath();
  private static final String SCRIPT = "script: " + COMMON + "/owsm/config/was/provision-tpa-was.py";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Provisions from a config file with the stand-in's keys, changed by the given pairs. */
  private String provision(String... changes) throws Exception {
    // Unlike the JBOSS tests, there is no server directory key. Later pairs override these
    // defaults.
    List<String> keys = new ArrayList<String>(Arrays.asList("PLATFORM_NAME", "WAS", "WAS_HOME", WAS_HOME,
        "SERVER_NAME", "server1", "COMMON_COMPONENTS_HOME", COMMON,
        "WSM_PM_URL", "http://localhost:7001/wsm-pm", "WSM_PM_CSFKEY", "basic.credentials"));
    keys.addAll(Arrays.asList(changes));
    return ToolRun.configure(ToolRun.properties(tmp.newFile(), keys.toArray(new String[0])), "", "provision");
  }

  @Test
  public void configFileRunsWsadminWithTheFilesValues() throws Exception {
    String printed = provision();
    // The four options must appear consecutively, in this order, each ending in a newline.
    assertTrue(printed, printed.contains("javaoption: -Dserver_name=server1\n"
        + "javaoption: -Dcommon_components_home=" + COMMON + "\n"
        + "javaoption: -DPM_URL=http://localhost:7001/wsm-pm\n"
        + "javaoption: -DPM_CSF_KEY=basic.credentials\n"));
    assertTrue(printed, printed.contains(SCRIPT));
  }

  /**
   * The timeout turns a hang into a failure: 20000 lines on each of stdout and stderr overflow OS
   * pipe buffers, and the script blocks if either stream is left unread.
   */
  @Test(timeout = 60000)
  public void wsadminOutputBeyondThePipeBuffersIsEchoed() throws Exception {
    File bin = new File(tmp.newFolder("was"), "bin");
    bin.mkdir();
    Files.write(new File(bin, "wsadmin.sh").toPath(), ("i=0; while [ $i -lt 20000 ]; do"
        + " echo \"line $i\"; echo \"warning $i\" >&2; i=$((i+1)); done\n").getBytes("UTF-8"));
    // WAS_HOME is the folder holding bin/wsadmin.sh, here tmp/was.
    String printed = provision("WAS_HOME", bin.getParent());
    assertTrue(printed, printed.contains("line 0\n") && printed.contains("line 19999\n"));
    // Only standard output reaches the printed text.
    assertFalse(printed, printed.contains("warning"));
  }

  @Test
  public void withoutServerNameTheCellIsProvisioned() throws Exception {
    String printed = provision("SERVER_NAME", null);
    assertTrue(printed, printed.contains(text("PROVISIONING_SERVER_NOT_PROVIDED")));
    // With no server name, no server option is passed, but the script still runs.
    assertFalse(printed, printed.contains("-Dserver_name"));
    assertTrue(printed, printed.contains(SCRIPT));
  }

  @Test
  public void consoleAsksAgainForAHomeWithoutWsadmin() throws Exception {
    System.setProperty("COMMON_COMPONENTS_HOME", COMMON);
    String printed;
    try {
      // The temporary root has no bin/wsadmin.sh, so the first home is rejected before the real
      // one is accepted.
      printed = ToolRun.configure(null, "WAS\n" + tmp.getRoot() + "\n" + WAS_HOME
          + "\nserver1\nhttp://localhost:7001/wsm-pm\nconsole.key\n", "provision");
    } finally {
      System.clearProperty("COMMON_COMPONENTS_HOME");
    }
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of times WSM-17028 appears, which must be exactly one.
    assertEquals(printed, 1, printed.split(text("WSM-17028"), -1).length - 1);
    assertTrue(printed, printed.contains("javaoption: -Dserver_name=server1\n"));
    assertTrue(printed, printed.contains("javaoption: -DPM_CSF_KEY=console.key\n"));
    assertTrue(printed, printed.contains(SCRIPT));
  }

  @Test
  public void badInputsEndWithTheirErrors() throws Exception {
    String[][] cases = {
        { provision("WAS_HOME", null), "WSM-17019: " + text("WSM-17019", "WAS_HOME") },
        { provision("WAS_HOME", tmp.getRoot().getPath()), "WSM-17028: " + text("WSM-17028") },
        { provision("COMMON_COMPONENTS_HOME", null), "WSM-17020: " + text("WSM-17020") },
        { provision("WSM_PM_URL", null), "WSM-17021: " + text("WSM-17021") } };
    for (String[] printedAndError : cases) {
      String printed = printedAndError[0];
      assertTrue(printed, printed.contains(printedAndError[1]));
      assertTrue(printed, printed.trim().endsWith(text("ERROR_IN_PROVISIONING_MESSAGE")));
      // No javaoption line means wsadmin.sh was never run for these inputs.
      assertFalse(printed, printed.contains("javaoption"));
    }

    // The temporary root lacks owsm/config/was/provision-tpa-was.py. The run ends with the general
    // provisioning error rather than the input-error message.
    String printed = provision("COMMON_COMPONENTS_HOME", tmp.getRoot().getPath());
    assertTrue(printed, printed.trim().endsWith(text("PROVISIONING_ERROR")));
  }
}
