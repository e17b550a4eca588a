# Run configuration of a JBoss server provisioned with the agent. Provisioning writes this
# file to JBOSS_HOME/bin; startJBoss.sh names it in RUN_CONF, with COMMON_COMPONENTS_HOME and
# SERVER_DIRECTORY from tpa.properties. The server's own run.conf is read first.
if [ -r "$JBOSS_HOME/bin/run.conf" ]; then
  . "$JBOSS_HOME/bin/run.conf"
fi
# common.components.home is the codebase of the agent's classpath entry in jboss-service.xml.
JAVA_OPTS="$JAVA_OPTS -Dcommon.components.home=$COMMON_COMPONENTS_HOME"
JAVA_OPTS="$JAVA_OPTS -Djava.security.policy=$SERVER_DIRECTORY/conf/fmwconfig/domain_config/java.policy"
