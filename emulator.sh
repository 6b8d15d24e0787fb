#!/bin/sh
# Starts a MIDlet of the player in MicroEmulator's window (or headless with HEADLESS=1):
#   ./emulator.sh [MIDlet class]   (default: the player, com.lansabex.ttpod.TTPod)
# The stand-ins of stubs/ (target/player-stubs.jar) go on the JVM class path ahead of the emulator.
# Every HTTP request of the MIDlet goes to the lyric server stand-in on 127.0.0.1:${LYRIC_PORT:-8089}.
set -e
cd "$(dirname "$0")"
[ -f target/player.jar ] || mvn -q package -DskipTests
main=org.microemu.app.Main
[ -n "$HEADLESS" ] && main=org.microemu.app.Headless
exec java -cp "target/player-stubs.jar:$(cat target/classpath.txt)" $JAVA_OPTS \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=${LYRIC_PORT:-8089} $main \
  --impl org.microemu.cldc.file.FileSystem --appclasspath target/player.jar "${1:-com.lansabex.ttpod.TTPod}" \
  --propertiesjad target/player.jad
