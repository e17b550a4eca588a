package oracle.wsm.common.logging;

import java.util.ListResourceBundle;

/**
 * Base of the tool's message bundles: each subclass supplies its message table.
 */
public abstract class WsmMessageBundle extends ListResourceBundle {
}
