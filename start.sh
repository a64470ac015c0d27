#!/usr/bin/env bash
# Starts the app: builds the MIDlet suite if needed, starts the portal stand-in (stubs/PortalStub.java)
# on 127.0.0.1 and opens the suite in MicroEmulator, whose HTTP goes to the stand-in through the
# JVM's proxy setting. Closing the emulator stops the stand-in. PORTAL_PORT sets its port (8080).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORTAL_PORT:-8080}"
jar=target/mobile-portal-1.0.0.jar

if [ ! -f "$jar" ] || [ -n "$(find src pom.xml -newer "$jar" -print -quit)" ]; then
  mvn -q -B package -DskipTests
fi
mvn -q -B dependency:build-classpath -DincludeArtifactIds=microemulator \
  -Dmdep.outputFile=target/emulator.path
emulator=$(cat target/emulator.path)

java stubs/PortalStub.java "$port" > target/portal-stub.log 2>&1 &
stub=$!
trap 'kill "$stub" 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  grep -q "listening" target/portal-stub.log && break
  kill -0 "$stub" 2>/dev/null || { cat target/portal-stub.log; exit 1; }
  sleep 0.2
done

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -jar "$emulator" "$jar"
