#!/usr/bin/env bash
# Starts the stand-ins for the outside services on this machine (see the README).
# Usage: bash stubs/run.sh [PORT [KEY SECRET]]   (default 9000, and web.xml's Pusher app)
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q -pl stubs/services compile exec:java -Dexec.args="${*:-9000}"
