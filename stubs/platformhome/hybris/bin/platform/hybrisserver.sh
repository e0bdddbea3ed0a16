#!/bin/sh
# Stand-in for the platform's server script: "start" starts a small background process and writes
# its pid to hybris/log/hybrisserver.pid (hybrisserver-<instance>.pid while a role instance is
# active), "stop" ends it; no argument or "debug" runs in the foreground and returns at once.
LOG="$(cd "$(dirname "$0")/../.." && pwd)/log"
mkdir -p "$LOG"
PID="$LOG/hybrisserver.pid"
[ -f "$LOG/active.instance" ] && PID="$LOG/hybrisserver-$(cat "$LOG/active.instance").pid"
case "$1" in
    start) nohup sleep 100000 >/dev/null 2>&1 & echo $! > "$PID"; echo "server started, pid $(cat "$PID")" ;;
    stop) kill "$(cat "$PID")" && rm "$PID"; echo "server stopped" ;;
    *) echo "server ran in the foreground $1" ;;
esac
echo "hybrisserver $1" >> "$LOG/ant.log"
