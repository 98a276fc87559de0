#!/usr/bin/env bash
# Stands in for the phone: builds the app and its tests, then runs the launcher activity under Robolectric,
# taking lines from stdin (see com/mirito/stub/device/Phone.java). Extra arguments are JVM options, e.g.
# -Dauth.url=http://127.0.0.1:8890/auth/ (or set AUTH_URL), -Dversion.type=1 for a develop build (or set VERSION_TYPE).
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
(cd "$root" && mvn -q -B -o test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/device-classpath.txt </dev/null)
exec java -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/device-classpath.txt")" \
    -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file="$root/build/hosts" -Dfile.encoding=UTF-8 \
    ${AUTH_URL:+"-Dauth.url=$AUTH_URL"} ${VERSION_TYPE:+"-Dversion.type=$VERSION_TYPE"} "$@" com.mirito.stub.device.Phone
