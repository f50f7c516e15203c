#!/usr/bin/env bash
# Starts the stand-ins for the outside services on this machine (see the README).
# Usage: bash stubs/run.sh [PORT]   (default 9000)
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q -pl stubs/services compile exec:java -Dexec.args="${1:-9000}"
