#!/bin/sh
# Starts the installer: builds the classes and their classpath once, points
# INSTALLER_WORKING_DIR at the installer folder and runs the command-line handler.
ROOT="$(cd "$(dirname "$0")" && pwd)"
if [ ! -f "$ROOT/target/classpath.txt" ] || [ ! -d "$ROOT/target/classes" ]; then
    (cd "$ROOT" && mvn -B -q compile) || exit 1
fi
export INSTALLER_WORKING_DIR="$ROOT/installer"
exec java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" de.hybris.installer.CmdHandler "$@"
