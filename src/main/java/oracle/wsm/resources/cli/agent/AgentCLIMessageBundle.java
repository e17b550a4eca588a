/*
 * Supplies the agent CLI's message texts, keyed by WSM codes, to the WsmMessageBundle base class
 * through getContents.
 */
package oracle.wsm.resources.cli.agent;

import oracle.wsm.common.logging.WsmMessageBundle;

/**
 * Defines the resource bundle for Agent CLI messages.
 */
public class AgentCLIMessageBundle extends WsmMessageBundle implements AgentCLIMessageID {

	@Override
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row pairs a message code with its English text, and the listed order has no effect on
	 * lookup by code.
	 */
	static final Object[][] contents = { 
			{ "WSM-16002", "The application archive passed as input is either null or does not exist." },
			{ "WSM-16001", "An internal error occurred during the Agent injection." },
			{ "WSM-16003", 
				"The application passed as input is not a valie JAX-WS webservice/client application." },
			{ "WSM-16004", "The application archive is not provided as input." },
			{ "WSM-16005", "The platform name provided is unsupported." }
		};
}
