#!/usr/bin/env bash
# Builds the SDK and opens the engine console (README.md): one command a line on stdin; arguments
# (e.g. -Dcombo.cashier=false) go to the JVM.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile >&2
exec java "$@" -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Drobolectric.logging=stderr \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore console.EngineConsole
