#!/usr/bin/env bash
# Stands in for a Gradle 7.6.4 distribution on this machine (there is none): runs Gradle from
# dev.gradleplugins:gradle-api:7.6.4 with groovy-all 3.0.13, kotlin-stdlib 1.7.10 and kotlin-reflect
# 1.7.10 (AGP's manifest tasks need it; a real distribution ships it) from Maven Central.
# Usage: gradle.sh PROJECT_DIR [gradle args...]     (extra JVM options: JAVA_OPTS="...")
# Jars and links are kept in ${XDG_CACHE_HOME:-$HOME/.cache}/gradle-7.6.4-standin.
set -euo pipefail

[ $# -ge 1 ] || { echo "usage: $0 PROJECT_DIR [gradle args...]" >&2; exit 2; }
project=$1; shift
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
cache=${XDG_CACHE_HOME:-$HOME/.cache}/gradle-7.6.4-standin

pom='<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.standin</groupId>
  <artifactId>gradle-runtime</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
    <dependency><groupId>dev.gradleplugins</groupId><artifactId>gradle-api</artifactId><version>7.6.4</version></dependency>
    <dependency><groupId>org.codehaus.groovy</groupId><artifactId>groovy-all</artifactId><version>3.0.13</version><type>pom</type></dependency>
    <dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-stdlib</artifactId><version>1.7.10</version></dependency>
    <dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-reflect</artifactId><version>1.7.10</version></dependency>
  </dependencies>
</project>'

# Resolve the jars once (again if the pom or the flags change). gradle-api itself is not copied:
# it is on the class path through the shim's links, and a second copy gives SLF4J two bindings.
flags="-DexcludeTypes=pom -DincludeScope=runtime -DexcludeArtifactIds=gradle-api"
if [ "$(cat "$cache/lib/.done" 2>/dev/null)" != "$flags" ] || [ "$(cat "$cache/pom.xml" 2>/dev/null)" != "$pom" ]; then
  mkdir -p "$cache"
  rm -rf "$cache/lib"
  echo "$pom" > "$cache/pom.xml"
  # shellcheck disable=SC2086
  mvn -q -B -f "$cache/pom.xml" dependency:copy-dependencies -DoutputDirectory="$cache/lib" $flags >&2
  echo "$flags" > "$cache/lib/.done"
fi

"$here/gradle-shim.sh" "$cache/shim"

# Real jars first: the shim also has links named like some of them (kotlin-*, groovy-*), and
# Gradle takes the first jar of a given name on the class path.
cp=$(printf '%s:' "$cache"/lib/*.jar "$cache"/shim/*.jar)
# shellcheck disable=SC2086  # JAVA_OPTS is a list of options
exec java --add-opens=java.base/java.lang=ALL-UNNAMED ${JAVA_OPTS:-} -cp "${cp%:}" \
  org.gradle.launcher.Main --no-daemon -p "$project" "$@"
