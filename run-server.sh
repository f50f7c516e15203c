#!/usr/bin/env bash
# Builds the webapp and starts it in the App Engine development server 1.9.98 on Java 17.
# Usage: bash run-server.sh [PORT]   (default 8080)
# With STUBS=http://localhost:9000 the outside services' settings point at the stand-ins that
# bash stubs/run.sh 9000 starts; SKIP_BUILD=1 starts the last build.
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8080}"
war=002_server/target/appcore-server-1.0-SNAPSHOT
[ -n "${SKIP_BUILD:-}" ] || mvn -B -q -Pdevserver -DskipTests package
if [ -n "${STUBS:-}" ]; then
  host="${STUBS#*://}"
  for setting in authUrl="$STUBS/o/oauth2/auth" tokenUrl="$STUBS/token" userInfoUrl="$STUBS/userinfo" \
      marketUrl="$STUBS/market" gmailRootUrl="$STUBS/" directoryRootUrl="$STUBS/" procurementRootUrl="$STUBS/" \
      serviceControlRootUrl="$STUBS/" ultradocUrl="$STUBS/runAsync/" usageLogUrl="$STUBS/run/usage-log" \
      pusherHost="$host" pusherWsHost="${host%:*}:$((${host##*:} + 1))"; do
    name="${setting%%=*}"
    sed -i "s#<param-name>${name}</param-name><param-value>[^<]*</param-value>#<param-name>${name}</param-name><param-value>${setting#*=}</param-value>#" \
      "$war/WEB-INF/web.xml"
  done
fi
flags=()
for opening in java.base/java.net java.base/java.lang java.base/java.util java.base/java.io \
    java.base/sun.net.www.protocol.http java.base/sun.net.www.protocol.https java.base/java.lang.reflect \
    java.base/java.util.concurrent java.base/java.nio.charset java.base/jdk.internal.loader \
    java.base/java.security java.base/javax.net.ssl java.logging/java.util.logging \
    java.base/sun.security.ssl java.base/java.util.jar; do
  flags+=("--jvm_flag=--add-opens=${opening}=ALL-UNNAMED")
done
# Java 17 has no javax.activation: the server's own mail handlers find the webapp's on the boot class path
flags+=("--jvm_flag=-Xbootclasspath/a:$(ls "$PWD/$war"/WEB-INF/lib/activation-*.jar)")
exec bash 002_server/target/appengine-java-sdk-1.9.98/bin/dev_appserver.sh "${flags[@]}" \
  --disable_update_check --port="$port" "$war"
