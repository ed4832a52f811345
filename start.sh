#!/usr/bin/env bash
# Starts BlueCove's emulator server, the WBT-201 stand-in with a points file (the sample when none
# is given) and MicroEmulator's window with the MIDlet; stops the first two when the window closes.
set -e
cd "$(dirname "$0")"
[ -f target/getwbt.jar ] || mvn -B -q package -DskipTests
CP="$(cat target/classpath.txt):target/getwbt.jar"
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
POINTS=${1:+$(realpath "$1")}
mkdir -p ~/.microemulator/filesystem/e:
java -cp "$CP" com.intel.bluetooth.emu.EmuServer > target/emuserver.log 2>&1 &
SERVER=$!
trap 'kill $STANDIN $SERVER 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; do sleep 0.2; done
java $BT -cp "$CP" standin.WBT201StandIn $POINTS > target/standin.log 2>&1 &
STANDIN=$!
until grep -q "stand-in at" target/standin.log; do kill -0 $STANDIN; sleep 0.2; done
grep "stand-in at" target/standin.log
java $BT -javaagent:target/getwbt.jar -cp "$CP" org.microemu.app.Main \
    --quit --impl org.microemu.cldc.file.OverwritingFileSystem --appclasspath target/getwbt.jar com.quanedex.GetWBT
