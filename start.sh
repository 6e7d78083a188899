#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric in a plain java process, driven by lines on
# standard input (show, tap TEXT, type HINT=VALUE, enter, check TEXT, scan CODE, back, wait [SECONDS], gps LAT,LNG, shot FILE.png).
# ./start.sh [SERVER_URL]: without a URL the shop's server stand-in is started on a free port.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
if [ $# -eq 0 ]; then
  coproc SERVER { exec node stubs/webshop-server.js --port 0; }
  trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT
  read -r line <&"${SERVER[0]}"
  echo "server stand-in: ${line#listening }"
  exec 3<&"${SERVER[0]}"; cat <&3 >/dev/null & # bash closes coproc descriptors in background jobs, so a copy is drained
else
  echo "server: $1"
fi
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.calrenor.warehouse.picking.AppStart
