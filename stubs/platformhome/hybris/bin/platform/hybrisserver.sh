#!/bin/sh
# Stand-in for the platform's server script: "start" starts a small background process and writes
# its pid to hybris/log/hybrisserver.pid, "stop" ends it; no argument or "debug" runs in the
# foreground and returns at once.
LOG="$(cd "$(dirname "$0")/../.." && pwd)/log"
mkdir -p "$LOG"
case "$1" in
    start) nohup sleep 100000 >/dev/null 2>&1 & echo $! > "$LOG/hybrisserver.pid"; echo "server started, pid $(cat "$LOG/hybrisserver.pid")" ;;
    stop) kill "$(cat "$LOG/hybrisserver.pid")" && rm "$LOG/hybrisserver.pid"; echo "server stopped" ;;
    *) echo "server ran in the foreground $1" ;;
esac
echo "hybrisserver $1" >> "$LOG/ant.log"
