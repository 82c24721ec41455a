#!/usr/bin/env bash
# Starts the launcher against the stand-ins: builds the stub game client, serves stubs/web on
# localhost (Python's http.server) and runs target/launcher.jar with --home stubs/home.
# Run from anywhere after `mvn -B package`; extra arguments go to the launcher.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
port=8765

build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
javac -d "$build" "$stubs/client/StubClient.java"
jar --create --file "$stubs/home/stub-client.jar" --main-class StubClient -C "$build" .
cp "$stubs/home/stub-client.jar" "$stubs/web/stub-client.jar"

python3 -m http.server "$port" --bind 127.0.0.1 --directory "$stubs/web" >/dev/null 2>&1 &
web=$!
trap 'kill "$web" 2>/dev/null; rm -rf "$build"' EXIT
# Waits until the web stand-in answers, for at most 5 s.
for _ in $(seq 50); do
  python3 -c "import urllib.request; urllib.request.urlopen('http://localhost:$port/players.json')" 2>/dev/null && break
  sleep 0.1
done

java -jar "$root/target/launcher.jar" --home "$stubs/home" "$@"
