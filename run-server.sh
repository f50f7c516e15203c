#!/usr/bin/env bash
# Builds the webapp and starts it in the App Engine development server 1.9.98 on Java 17.
# Usage: bash run-server.sh [PORT]   (default 8080)
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8080}"
[ -n "${SKIP_BUILD:-}" ] || mvn -B -q -Pdevserver -DskipTests package
flags=()
for opening in java.base/java.net java.base/java.lang java.base/java.util java.base/java.io \
    java.base/sun.net.www.protocol.http java.base/sun.net.www.protocol.https java.base/java.lang.reflect \
    java.base/java.util.concurrent java.base/java.nio.charset java.base/jdk.internal.loader \
    java.base/java.security java.base/javax.net.ssl java.logging/java.util.logging \
    java.base/sun.security.ssl java.base/java.util.jar; do
  flags+=("--jvm_flag=--add-opens=${opening}=ALL-UNNAMED")
done
exec bash 002_server/target/appengine-java-sdk-1.9.98/bin/dev_appserver.sh "${flags[@]}" \
  --disable_update_check --port="$port" 002_server/target/appcore-server-1.0-SNAPSHOT
