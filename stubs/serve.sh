#!/usr/bin/env bash
# Stand-in for the update server and the asset server: builds the stand-in game client (www/GameClient.jar)
# and the sample cache (www/cache.zip) from the sources beside this script, then serves the folder www over
# plain HTTP on 127.0.0.1 with python3's static file server.
# Usage: stubs/serve.sh PORT
set -e
port=${1:?usage: stubs/serve.sh PORT}
cd "$(dirname "$0")"
build=$(mktemp -d)
javac -d "$build" game/GameClientStandIn.java
rm -f www/GameClient.jar www/cache.zip
jar --create --file www/GameClient.jar --main-class GameClientStandIn -C "$build" .
rm -rf "$build"
jar --create --no-manifest --file www/cache.zip -C cache .
exec python3 -m http.server --bind 127.0.0.1 --directory www "$port"
