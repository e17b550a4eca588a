#!/bin/sh
# Starts a JBoss server provisioned with the agent. Provisioning writes this file to the
# server's bin directory, beside tpa.properties (JBOSS_HOME, SERVER_DIRECTORY, RUN_CONF,
# COMMON_COMPONENTS_HOME). JBoss's run.sh reads the run configuration named by RUN_CONF and the
# server's conf/server.properties.
BIN_DIR=`dirname "$0"`
. "$BIN_DIR/tpa.properties"
export JBOSS_HOME SERVER_DIRECTORY RUN_CONF COMMON_COMPONENTS_HOME
exec sh "$JBOSS_HOME/bin/run.sh" -P "$SERVER_DIRECTORY/conf/server.properties" "$@"
