/*
 * Gathers the settings needed to provision a WAS or JBoss server, either from a Properties object
 * or by prompting on the console, and checks the given paths against the file system. Subclasses
 * call one of the getUserInputs variants first and then read the stored fields through the
 * getters. The Properties path throws a logged PlatformSupportException with a message code on the
 * first missing or invalid value. The console path re-prompts until it gets acceptable input. Both
 * paths fill the same private fields, so whichever ran last determines what the getters return.
 */
package oracle.wsm.agent.tpa.cli.provision;

import java.io.File;
import java.util.Properties;
import java.util.Scanner;

import oracle.wsm.agent.tpa.LogSystemOut;
import oracle.wsm.common.platformsupport.PlatformSupportException;

/**
 * Base class for provisioning platforms like WAS and JBoss
 * 
 *
 */
public abstract class ProvisionPlatform {

	/**
	 * Taken from the running JVM, so on Unix-like systems WSADMIN_PATH becomes "/bin/wsadmin.sh"
	 * and SERVER_DIR becomes "/server".
	 */
	protected static final String FILE_SEPERATOR = System
	.getProperty("file.separator");
	/**
	 * These fields stay null until a getUserInputs call or its helpers assign them; the console
	 * helpers write them directly as side effects.
	 */
	private String serverHome = null;
	private String serverName = null;
	private String commonComponentsHome = null;
	private String profileName = null;
	private String serverDirectory = null;
	private String pmURL = null;
	private String pmCsfKey = null;

	public static final String WAS_PLATFORM = "WAS";
	public static final String JBOSS_PLATFORM = "JBOSS";
	private static final String WAS_HOME = "WAS_HOME";
	private static final String JBOSS_HOME = "JBOSS_HOME";
	private static final String SERVER_NAME = "SERVER_NAME";
	private static final String COMMON_COMPONENTS_HOME = "COMMON_COMPONENTS_HOME";
	private static final String WAS_PROFILE_NAME = "WAS_PROFILE_NAME";
	private static final String JBOSS_SERVER_DIRECTORY = "JBOSS_SERVER_DIRECTORY";
	/**
	 * Appended to a WAS home to test validity, for example "/opt/was" gives
	 * "/opt/was/bin/wsadmin.sh", which must exist.
	 */
	protected static final String WSADMIN_PATH = FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "wsadmin.sh";
	/**
	 * The default JBoss server directory is home + SERVER_DIR + separator + server name, for
	 * example "/opt/jboss/server/default".
	 */
	protected static final String SERVER_DIR = FILE_SEPERATOR + "server";
	public ProvisionPlatform() {
	}

	/**
	 * Abstract method to be implemented by the sub classes to provision the
	 * platform
	 * 
	 * @throws PlatformSupportException
	 */
	public abstract void provision() throws PlatformSupportException;

	public abstract void provision(Properties props)
			throws PlatformSupportException;

	/**
	 * Gets the user inputs as paraemters passed
	 * 
	 * @param platform
	 * 			the platform 		
	 * @throws PlatformSupportException
	 */
	public void getUserInputs(String platform, Properties props)
			throws PlatformSupportException {
		LogSystemOut.print("");
		LogSystemOut.print("**************************************************************************************************");
		LogSystemOut.printMessage("PROVISION_ENVIRONMENT", platform);
		LogSystemOut.print("**************************************************************************************************");
		LogSystemOut.print("");
		// The platform match ignores case. A platform other than WAS or JBOSS skips the home
		// lookup entirely and still goes through the remaining checks.
		if (platform.equalsIgnoreCase(WAS_PLATFORM)) {
			serverHome = props.getProperty(WAS_HOME);
			// A missing home key stops provisioning here, before any path check. A present but
			// wrong path is caught by validateInput instead, and a home without bin/wsadmin.sh by
			// checkWASHomeFromFile.
			if (serverHome == null) {
				throw new PlatformSupportException("WSM-17019",
						new String[] { WAS_HOME }).log();
			}
			validateInput(serverHome, WAS_HOME);
			checkWASHomeFromFile(serverHome);
		} else if (platform.equalsIgnoreCase(JBOSS_PLATFORM)) {
			serverHome = props.getProperty(JBOSS_HOME);
			if (serverHome == null) {
				throw new PlatformSupportException("WSM-17019",
						new String[] { JBOSS_HOME }).log();
			}
			validateInput(serverHome, JBOSS_HOME);
		}
		// SERVER_NAME is optional for WAS, but JBoss rejects a missing or whitespace-only name
		// with WSM-17018.
		serverName = props.getProperty(SERVER_NAME);
		if (platform.equalsIgnoreCase(JBOSS_PLATFORM)
				&& (serverName == null || serverName.trim().length() == 0)) {
			throw new PlatformSupportException("WSM-17018").log();
		}
		commonComponentsHome = props.getProperty(COMMON_COMPONENTS_HOME);
		// Every remaining value is read and stored only when COMMON_COMPONENTS_HOME is present;
		// otherwise WSM-17020 is thrown and nothing is stored. Within this branch the checks run
		// in order: common home path, JBoss directory, PM URL, CSF key.
		if(commonComponentsHome != null){
		validateInput(commonComponentsHome, COMMON_COMPONENTS_HOME);
		if (platform.equalsIgnoreCase(WAS_PLATFORM)) {
			// The profile name is not checked and may stay null.
			profileName = props.getProperty(WAS_PROFILE_NAME);
		}
		if (platform.equalsIgnoreCase(JBOSS_PLATFORM)) {
			serverDirectory = props.getProperty(JBOSS_SERVER_DIRECTORY);
			if (serverDirectory == null) {
				throw new PlatformSupportException("WSM-17023").log();
			}
			validateInput(serverDirectory, JBOSS_SERVER_DIRECTORY);
		}
		// The PM URL and CSF key are only checked for presence, so an empty value passes.
		pmURL = props.getProperty("WSM_PM_URL");
		if (pmURL == null) {
			throw new PlatformSupportException("WSM-17021").log();
		}
		pmCsfKey = props.getProperty("WSM_PM_CSFKEY");
		if (pmCsfKey == null) {
			throw new PlatformSupportException("WSM-17022").log();
		}
		setPmURL(pmURL);
		setPmCsfKey(pmCsfKey);
		setServerHome(serverHome);
		setServerName(serverName);
		setCommonComponentsHome(commonComponentsHome);
		setProfileName(profileName);
		setServerDirectory(serverDirectory);
		}else{
			throw new PlatformSupportException("WSM-17020").log();
		}
	}
	/**
	 * Gets the user inputs from console if parameters are not passed.
	 * 
	 * @param platform
	 * @throws PlatformSupportException
	 */
	public void getUserInputs(String platform) throws PlatformSupportException {

		LogSystemOut.print("");
		LogSystemOut.print("**************************************************************************************************");
		LogSystemOut.printMessage("PROVISION_ENVIRONMENT", platform);
		LogSystemOut.print("**************************************************************************************************");
		LogSystemOut.print("");
		// The shared console Scanner is never closed, so later prompts can still read stdin.
		Scanner scan = LogSystemOut.console();
		// On the console, WAS asks only for a home containing bin/wsadmin.sh, while JBoss asks for
		// home, server name and server directory in turn.
		if (platform.equalsIgnoreCase(WAS_PLATFORM)) {

			serverHome = checkWASHome(scan);

		} else if (platform.equalsIgnoreCase(JBOSS_PLATFORM)) {

			serverDirectory = checkJBossHome(scan);
		}
		LogSystemOut.print("");
		if (platform.equalsIgnoreCase(WAS_PLATFORM)) {
			LogSystemOut.printMessage("PROVISION_WAS_SERVER_NAME");
			// Unlike the other prompts, the WAS server name is taken as typed, even when blank.
			serverName = scan.nextLine();
		}
		
		LogSystemOut.print("");
		// Common components home comes from a JVM system property rather than a prompt, and it is
		// neither required nor validated here.
		commonComponentsHome = System.getProperty("COMMON_COMPONENTS_HOME");
		LogSystemOut.print("");
		getPMProperties();
		setServerHome(serverHome);
		setServerName(serverName);
		setCommonComponentsHome(commonComponentsHome);
		setProfileName(profileName);
		setServerDirectory(serverDirectory);

	}

	/**
	 * Sets serverHome and serverName as side effects and returns the chosen server directory. The
	 * default built from those two values is always non-empty, so the loop runs at least once. An
	 * existing directory or a blank line ends the loop; any other entry prints a warning and
	 * prompts again.
	 */
	private String checkJBossHome(Scanner scan) throws PlatformSupportException {
		serverHome = validateUserInput(JBOSS_HOME, scan, true);
		LogSystemOut.print("");
		serverName = validateUserInput(SERVER_NAME, scan, false);
		LogSystemOut.print("");
		String defaultJBossServerDir = serverHome + SERVER_DIR
				+ FILE_SEPERATOR + serverName;
		serverDirectory = defaultJBossServerDir;
		boolean validDir = false;
		String userServerDirectory = "";
		while (!(serverDirectory == null || serverDirectory.trim().length() <= 0)
				&& !validDir) {
			LogSystemOut.print("");
			LogSystemOut.printMessage("PROVISION_JBOSS_SERVER_DIRECTORY");
			userServerDirectory = scan.nextLine();
			File dir = new File(userServerDirectory);
			validDir = dir.isDirectory();
			if (!(userServerDirectory == null
					|| userServerDirectory.trim().length() == 0)
					&& !validDir) {
				LogSystemOut.print("");
				LogSystemOut.printMessage("INVALID_JBOSS_SERVER_DIRECTORY");
			}
			serverDirectory = userServerDirectory;
		}
		// A blank entry selects the default. For example, home "/opt/jboss" and name "default"
		// give "/opt/jboss/server/default", which must exist or WSM-17024 is thrown.
		if ((serverDirectory != null && serverDirectory.trim().length() == 0)) {
			serverDirectory = defaultJBossServerDir;
			LogSystemOut.printMessage("JBOSS_SERVER_DIRECTORY_PATH",
					new String[] { defaultJBossServerDir });
			validateInput(serverDirectory, JBOSS_SERVER_DIRECTORY);
		}
		return serverDirectory;
	}

	/**
	 * Loops with no limit: validateUserInput already guarantees the path exists, and this loop
	 * further requires bin/wsadmin.sh beneath it.
	 */
	private String checkWASHome(Scanner scan) {
		String wasHome = "";
		boolean valid = false;
		while(!valid){
		wasHome = validateUserInput(WAS_HOME, scan, true);
		File wsadminPath = new File(wasHome +WSADMIN_PATH);
		if(wsadminPath.exists()){
			valid = true;
		}else{
			LogSystemOut.print("");
			LogSystemOut.printMessage("WSM-17028");
		}
		}
		return wasHome;
	}
	
	/**
	 * Both a home that is not a directory and a directory without bin/wsadmin.sh report the same
	 * code, WSM-17028.
	 */
	private void checkWASHomeFromFile(String wasHome) throws PlatformSupportException{
		boolean valid = false;
		File dir = new File(wasHome);
		if(dir.isDirectory())
		{
		File wsadminPath = new File(wasHome +WSADMIN_PATH);
		if(wsadminPath.exists()){
			valid = true;
		}
		if(!valid){
			throw new PlatformSupportException("WSM-17028").log();
		}
		}else{
			throw new PlatformSupportException("WSM-17028").log();
		}
		
	}

	/**
	 * Prompts until the line is non-blank and, when isDir is set, names an existing path; a
	 * regular file also satisfies exists(). The value is returned untrimmed.
	 */
	private static String validateUserInput(String valueName, Scanner scan,
			boolean isDir) {
		boolean flag = false;
		String valueProvided = "";
		while (!flag) {
			LogSystemOut.printMessage("PROVISION_USER_INPUT", valueName);
			valueProvided = scan.nextLine();
			if (valueProvided == null || valueProvided.trim().length() <= 0) {
				LogSystemOut.printMessage("PROVISION_USER_INPUT_REENTER",
						valueName);
				LogSystemOut.print("");
			} else {
				if (isDir) {
					File dir = new File(valueProvided);
					if (!dir.exists()) {
						LogSystemOut.printMessage(
								"PROVISIONING_DIR_NOT_EXISTS", valueName);
						LogSystemOut.print("");
						// Skips setting the flag, so the same value name is asked for again.
						continue;
					}
				}
				flag = true;
			}
		}
		return valueProvided;
	}

	/**
	 * validates the user inputs by checking for the file existence
	 * @param valueProived
	 * 			value provided by the user
	 * @param valueName
	 * 			name of the value 
	 * @throws PlatformSupportException
	 */
	private static void validateInput(String valueProived, String valueName)
			throws PlatformSupportException {
		// Only existence is tested, so either a file or a directory is accepted.
		File file = new File(valueProived);
		if (!file.exists()) {
			throw new PlatformSupportException("WSM-17024", new String[] {
					valueProived, valueName }).log();
		}
	}

	/**
	 * gets the PM URL and PM CSF key
	 */
	public void getPMProperties() {
		LogSystemOut.print("");
		// The same console Scanner as getUserInputs, so lines it has already buffered are read here.
		Scanner scan = LogSystemOut.console();
		// Both values need only be non-blank, and neither is checked against the file system.
		String url = validateUserInput("WSM Policy Manager URL", scan, false);
		String pmCSFKey = validateUserInput(
				"CSF Key containing the user to access WSM PM", scan, false);
		setPmURL(url);
		setPmCsfKey(pmCSFKey);
	}

	public String getServerHome() {
		return serverHome;
	}

	public void setServerHome(String serverHome) {
		this.serverHome = serverHome;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getCommonComponentsHome() {
		return commonComponentsHome;
	}

	public void setCommonComponentsHome(String commonComponentsHome) {
		this.commonComponentsHome = commonComponentsHome;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getServerDirectory() {
		return serverDirectory;
	}

	public void setServerDirectory(String serverDirectory) {
		this.serverDirectory = serverDirectory;
	}

	public String getPmURL() {
		return pmURL;
	}

	public void setPmURL(String pmURL) {
		this.pmURL = pmURL;
	}

	public String getPmCsfKey() {
		return pmCsfKey;
	}

	public void setPmCsfKey(String pmCsfKey) {
		this.pmCsfKey = pmCsfKey;
	}

}
