#!/bin/sh
# Stand-in for Tomcat's catalina script, which can't be had here: runs no server, records the call
# with its instance and options in the instance's logs/catalina.out and prints it.
mkdir -p "$CATALINA_BASE/logs"
echo "catalina $1 CATALINA_BASE=$CATALINA_BASE CATALINA_OPTS=$CATALINA_OPTS" | tee -a "$CATALINA_BASE/logs/catalina.out"
