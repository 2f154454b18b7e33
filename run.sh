#!/usr/bin/env bash
# Starts the app as a phone would: the monitoring service stand-in on 127.0.0.1, then the app under
# Robolectric (stubs/host/stubs/AppLauncher.java) with the preferences given as key=value arguments.
#   ./run.sh station_id=1298491919448631000 key=1300386381676550000 key_secret=6680182547e34fc8a8a94b0d3fcf1ab4
set -euo pipefail
cd "$(dirname "$0")"
port=${SERVICE_PORT:-18080}
java stubs/host/stubs/MonitoringService.java "$port" stubs/host/stubs/sample-data.properties &
service=$!
trap 'kill $service' EXIT
rm -rf target/app-run && mkdir -p target
mvn -B -q test -Dtest=stubs.AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapp.args="api_url=http://127.0.0.1:$port $*" -Dapp.out="$PWD/target/app-run" > target/app-run.log 2>&1 \
    || { cat target/app-run.log; exit 1; }
cat target/app-run/main_screen.txt
