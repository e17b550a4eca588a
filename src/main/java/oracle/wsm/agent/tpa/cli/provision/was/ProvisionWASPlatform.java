/*
 * Provisions the agent on WebSphere by running the wsadmin tool offline on a jython provisioning
 * script. Each public provision entry point first fills the inherited settings through
 * getUserInputs and then runs provisionWAS. That method reads the server home, server name, common
 * components home, PM URL and PM CSF key through getters. It passes them to the script as wsadmin
 * JVM options and waits for the process. Standard output is echoed only on a zero exit code; an
 * I/O failure or an interrupt becomes a PlatformSupportException.
 */
package oracle.wsm.agent.tpa.cli.provision.was;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.wsm.agent.tpa.LogSystemOut;
import oracle.wsm.agent.tpa.cli.provision.ProvisionPlatform;
import oracle.wsm.common.platformsupport.PlatformSupportException;

public class ProvisionWASPlatform extends ProvisionPlatform {

	
	/**
	 * Put on the wsadmin classpath below the common components home; for example, a home of "/cc"
	 * with a "/" separator gives "/cc/modules/oracle.wsm.cli_11.1.1/wsm-agent-cli.jar".
	 */
	private static final String		WSM_CLI_PATH							= FILE_SEPERATOR + "modules" + FILE_SEPERATOR
																					+ "oracle.wsm.cli_11.1.1" + FILE_SEPERATOR
																					+ "wsm-agent-cli.jar";
	private static final String		WSM_POLICY_CORE_PATH					= FILE_SEPERATOR + "modules" + FILE_SEPERATOR
																					+ "oracle.wsm.common_11.1.1"
																					+ FILE_SEPERATOR
																					+ "wsm-policy-core.jar";
	/**
	 * Script passed to wsadmin with -f, also resolved below the common components home.
	 */
	private static final String		PROVISION_SCRIPT_PATH					= FILE_SEPERATOR + "owsm"
																					+ FILE_SEPERATOR + "config"
																					+ FILE_SEPERATOR + "was"
																					+ FILE_SEPERATOR
																					+ "provision-tpa-was.py";

	@Override
	public void provision(Properties properties) throws PlatformSupportException {
		// Only how getUserInputs collects the settings differs from the no-argument overload; both
		// then run the same provisioning.
		getUserInputs("WAS", properties);
		provisionWAS();
	}

	@Override
	public void provision() throws PlatformSupportException {
		getUserInputs("WAS");
		provisionWAS();
	}
	/**
	 * Provisions Agent on WebSphere by calling wsadmin script.
	 * @throws PlatformSupportException
	 */
	private void provisionWAS() throws PlatformSupportException {
		try {
			Runtime r = Runtime.getRuntime();
			String[] execCommand;
			// A missing (config file without SERVER_NAME), blank or whitespace-only server name
			// provisions at cell scope, so server_name is left out of the system properties passed
			// to the script.
			if (this.getServerName() == null || this.getServerName().trim().length() == 0) {
				LogSystemOut.printMessage("PROVISIONING_SERVER_NOT_PROVIDED");
				LogSystemOut.print("");
				LogSystemOut.printMessage("PROVISIONING_STATUS_MESSAGE", " The Cell");
				// Cell-scope command: identical to the server branch except that it has no
				// -Dserver_name option.
				execCommand = new String[] { "sh", this.getServerHome() + WSADMIN_PATH,
						"-conntype", "NONE", "-lang", "jython",
						"-javaoption", "-Dcommon_components_home=" + this.getCommonComponentsHome(),
                        "-javaoption", "-DPM_URL=" + this.getPmURL(),
                        "-javaoption", "-DPM_CSF_KEY=" + this.getPmCsfKey(),
						"-wsadmin_classpath", this.getCommonComponentsHome() + WSM_CLI_PATH,
						"-f", this.getCommonComponentsHome() + PROVISION_SCRIPT_PATH };
			} else {
				LogSystemOut.printMessage("PROVISIONING_STATUS_MESSAGE", "Server : " + this.getServerName());
				LogSystemOut.print("");
				execCommand = new String[] { "sh", this.getServerHome() + WSADMIN_PATH,
						"-conntype", "NONE", "-lang", "jython",
						"-javaoption", "-Dserver_name=" + this.getServerName(),
						"-javaoption", "-Dcommon_components_home=" + this.getCommonComponentsHome(),
                        "-javaoption", "-DPM_URL=" + this.getPmURL(),
                        "-javaoption", "-DPM_CSF_KEY=" + this.getPmCsfKey(),
						"-wsadmin_classpath", this.getCommonComponentsHome() + WSM_CLI_PATH,
						"-f", this.getCommonComponentsHome() + PROVISION_SCRIPT_PATH };
			}
			// Each array element reaches the process as one argument, so paths containing spaces
			// are not split; "sh" runs the wsadmin script at the server home.
			Process p = r.exec(execCommand);
			// Closing stdin gives the script end-of-input at once if it tries to read.
			p.getOutputStream().close();
			// Both pipes are read while wsadmin runs, stderr on its own thread, so it never blocks
			// on a full pipe; stdout is kept until the exit code is known.
			final InputStream err = p.getErrorStream();
			Thread errReader = new Thread() {
				public void run() {
					// Error output is drained and discarded, never shown to the user.
					byte[] skipped = new byte[1024];
					try {
						while (err.read(skipped) != -1) {
						}
						err.close();
					} catch (IOException e) {
					}
				}
			};
			errReader.start();
			List<String> lines = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				String line = "";
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				br.close();
			}
			// stdout has already reached end-of-stream here; join makes sure the stderr thread has
			// finished before the exit code is checked.
			p.waitFor();
			errReader.join();
			// On a nonzero exit the collected output is dropped and only the generic error message
			// is printed.
			if (p.exitValue() == 0) {
				for (String line : lines) {
					LogSystemOut.print(line);
				}
			} else {
				LogSystemOut.printMessage("PROVISIONING_ERROR");
			}
		} catch (IOException e) {
			// Both failure kinds carry the same message code, and the exception is logged before
			// it is thrown.
			throw new PlatformSupportException("WSM-17017", e).log();
		} catch (InterruptedException e) {
			throw new PlatformSupportException("WSM-17017", e).log();
		}
	}
}
