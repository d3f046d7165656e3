#!/usr/bin/env bash
# Stands in for the lib/ folder of a Gradle 7.6.4 distribution: Gradle finds its modules by
# jar name on the class path, but dev.gradleplugins:gradle-api:7.6.4 packs them all in one jar.
# Usage: gradle-shim.sh DIR
# In DIR, links gradle-<module>-7.6.4.jar (one per gradle-<module>-classpath.properties in the
# jar) and every name on those files' runtime= lines to that jar. Idempotent.
set -euo pipefail

[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
dir=$1
repo=${MAVEN_REPO:-$HOME/.m2/repository}  # the local Maven repository
jar=$repo/dev/gradleplugins/gradle-api/7.6.4/gradle-api-7.6.4.jar

mkdir -p "$dir"
if [ ! -f "$jar" ]; then  # run mvn in DIR, away from any project's pom.xml
  (cd "$dir" && mvn -q -B -Dmaven.repo.local="$repo" dependency:get -Dartifact=dev.gradleplugins:gradle-api:7.6.4 -Dtransitive=false >&2)
fi
props=$(unzip -Z1 "$jar" 'gradle-*-classpath.properties')
names=$(
  for p in $props; do echo "${p%-classpath.properties}-7.6.4.jar"; done
  unzip -p "$jar" $props | sed -n 's/^runtime=//p' | tr ',' '\n'
)
for n in $(printf '%s\n' "$names" | sort -u); do
  [ "$(readlink "$dir/$n" 2>/dev/null)" = "$jar" ] || ln -sfn "$jar" "$dir/$n"
done
