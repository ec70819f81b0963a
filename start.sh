#!/bin/sh
# Starts the program after the build (mvn -B verify): the host stand-in (stubs/) runs the Eclipse
# workbench under Equinox with the Percentile plug-in.
# usage: ./start.sh [family-name first-name sex(m|w) birth-date(dd.MM.yyyy)]
# The database lives in $RUN/workspace (default run/workspace) and stays from one start to the next;
# -Delexis.db.url=<jdbc url> in JAVA_OPTS points elsewhere. Without a display: xvfb-run -a ./start.sh ...
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
B=$HERE/plugin/target/bundles
RUN=${RUN:-$HERE/run}
mkdir -p "$RUN/configuration"

bundles=""
for j in "$B"/*.jar "$HERE"/plugin/target/net.braterel.percentile.v2-*.jar; do
  case $(basename "$j") in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-[0-9]*) continue ;;  # framework and launcher
    org.apache.felix.scr-[0-9]*|org.eclipse.equinox.common-[0-9]*|org.eclipse.equinox.event-[0-9]*) s='@2:start' ;;
    org.eclipse.core.runtime-[0-9]*) s='@start' ;;
    *) s='' ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$s"
done
cat > "$RUN/configuration/config.ini" <<CONF
osgi.bundles=$bundles
eclipse.application=host.standin.application
osgi.clean=true
CONF

export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java ${JAVA_OPTS:-} -Dosgi.framework="file:$(ls "$B"/org.eclipse.osgi-[0-9]*.jar)" \
  -jar "$(ls "$B"/org.eclipse.equinox.launcher-[0-9]*.jar)" -install "$RUN" \
  -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog -clearPersistedState "$@"
