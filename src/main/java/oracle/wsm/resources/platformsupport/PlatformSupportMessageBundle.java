/*
 * Supplies the default English texts of the console prompts, the provisioning status lines and the
 * WSM-17xxx provisioning errors as a list resource bundle. ResourceManager finds it by class name
 * for the "platformsupport" type, and PlatformSupportException logs its codes against it.
 */
package oracle.wsm.resources.platformsupport;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * Defines the resource bundle for the console and provisioning messages.
 */
public class PlatformSupportMessageBundle extends WsmMessageBundle {

	/**
	 * ListResourceBundle calls this when it first needs a key and copies the pairs into its own
	 * lookup map, so the static table is the only source of keys and a duplicated id would
	 * override the earlier one.
	 */
	@Override
	protected Object[][] getContents() {
		// A {0} or {1} in a text is filled by MessageFormat only when arguments are given. For
		// example, PROVISION_APP_SERVER with "[WAS/JBOSS]" becomes "Enter the application server
		// type [WAS/JBOSS]:", which is what the injector test counts. WSM-17024 with a path and a
		// key name fills both slots in order.
		return contents;
	}

	/**
	 * Message IDs map to default English text. Texts that take arguments go through
	 * MessageFormat, so they hold no quotes.
	 */
	static final Object[][] contents = {
			{ "PROVISION_APP_SERVER", "Enter the application server type {0}:" },
			{ "PROVISION_USER_INPUT", "Enter the {0}:" },
			{ "PROVISION_USER_INPUT_REENTER", "No value was entered for {0}. Enter it again." },
			{ "PROVISIONING_DIR_NOT_EXISTS", "The path entered for {0} does not exist. Enter it again." },
			{ "PROVISION_ENVIRONMENT", "Provisioning the agent on {0}" },
			{ "PROVISION_WAS_SERVER_NAME",
				"Enter the WAS server name (leave it blank to provision the whole cell):" },
			{ "PROVISION_JBOSS_SERVER_DIRECTORY",
				"Enter the JBoss server directory (leave it blank for JBOSS_HOME/server/SERVER_NAME):" },
			{ "INVALID_JBOSS_SERVER_DIRECTORY", "The JBoss server directory entered is not a directory." },
			{ "JBOSS_SERVER_DIRECTORY_PATH", "Using the JBoss server directory {0}" },
			{ "PROVISIONING_SERVER_NOT_PROVIDED", "No server name was given: the whole cell is provisioned." },
			{ "PROVISIONING_STATUS_MESSAGE", "Provisioning the agent in {0}" },
			{ "PROVISIONING_ERROR", "The WAS provisioning script failed." },
			{ "PROVISIONING_SUCCESSFUL", "The agent was provisioned on the server {0}." },
			{ "PROVISIONING_JBOSS_ALREADY_EXISTS", "The JBoss server {0} is already provisioned with the agent." },
			{ "INJECT_AGENT_INPUT", "Enter the path of the application archive (EAR or WAR):" },
			{ "INJECT_AGENT_INPUT_REENTER", "The archive path is blank or does not exist. Enter it again." },
			{ "ERROR_IN_PROVISIONING_MESSAGE", "The agent could not be configured. See the error above." },
			{ "ERROR_IN_INJECTING_MESSAGE",
				"The agent could not be injected into the application. See the error above." },
			{ "PLATFORM_NOT_SUPPORTED", "The platform given in PLATFORM_NAME is not supported: use WAS or JBOSS." },
			{ "WSM-17017", "An internal error occurred during the provisioning." },
			{ "WSM-17018", "The server name (SERVER_NAME) is not provided." },
			{ "WSM-17019", "The required property {0} is not provided." },
			{ "WSM-17020", "The common components home (COMMON_COMPONENTS_HOME) is not provided." },
			{ "WSM-17021", "The policy manager URL (WSM_PM_URL) is not provided." },
			{ "WSM-17022", "The CSF key of the policy manager user (WSM_PM_CSFKEY) is not provided." },
			{ "WSM-17023", "The JBoss server directory (JBOSS_SERVER_DIRECTORY) is not provided." },
			{ "WSM-17024", "The path {0} given for {1} does not exist." },
			{ "WSM-17025", "The policy manager settings could not be written to wsm-config.xml." },
			{ "WSM-17026", "The agent policies could not be added to java.policy." },
			{ "WSM-17027", "A server configuration file could not be read or written." },
			{ "WSM-17028", "The WAS home given has no bin/wsadmin.sh." },
			{ "WSM-17029", "The configuration file named by CONFIG_FILE does not exist." }
		};
}
