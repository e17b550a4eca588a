package oracle.wsm.resources.cli.agent;

/**
 * Marks the Agent CLI message bundle.
 */
public interface AgentCLIMessageID {
}
