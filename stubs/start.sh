#!/usr/bin/env bash
# Starts the stand-in game server (not the real server) with the plugin jar, and the PlayerDB
# stand-in beside it on 127.0.0.1; console lines are read from standard input, in run/.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
jar=target/FenmenexArmorStand-13.0.0.jar
if [ ! -f "$jar" ] || [ ! -f target/classpath.txt ]; then
  mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
cp="$root/$jar:$root/target/classes:$(cat target/classpath.txt)"
port="${PLAYERDB_PORT:-18930}"
java -cp "$cp" playerdb.PlayerDbServer "$port" stubs/playerdb/players.json >&2 &
playerdb=$!
trap 'kill $playerdb 2>/dev/null || true' EXIT
mkdir -p run
cd run
java -Dfenmenex.playerdb.url="http://127.0.0.1:$port/api/player/hytale/" -cp "$cp" \
  com.hypixel.hytale.server.core.HytaleServer "$root/$jar" "$root/stubs/assets"
