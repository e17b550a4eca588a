/*
 * Declares an empty interface with no members.
 */
package oracle.wsm.agent.tpa.cli.injection.utils;

public interface IAnnotation {
}
