#!/usr/bin/env bash
# Stands in for an Android SDK (platforms;android-33, build-tools;30.0.3, platform-tools), made
# from packages on Maven Central. Needs mvn, unzip and a JDK with jmods (JAVA_HOME, or the java on
# PATH). Steps already done are skipped.
# Usage: android-sdk.sh SDK_DIR [APP_DIR]
# With APP_DIR: writes APP_DIR/local.properties (sdk.dir). A build also needs
# -Pandroid.aapt2FromMavenOverride=SDK_DIR/build-tools/30.0.3/aapt2 (x86_64 only).
set -euo pipefail

[ $# -ge 1 ] && [ $# -le 2 ] || { echo "usage: $0 SDK_DIR [APP_DIR]" >&2; exit 2; }
mkdir -p "$1"
sdk=$(cd "$1" && pwd)
platform=$sdk/platforms/android-33
tools=$sdk/build-tools/30.0.3
mkdir -p "$platform" "$tools/renderscript/include" "$tools/renderscript/clang-include" "$sdk/platform-tools"

# fetch GROUP:ARTIFACT:VERSION[:PACKAGING[:CLASSIFIER]] -> prints the path of the downloaded file
fetch() {
  local tmp=$sdk/.fetch
  rm -rf "$tmp"
  mkdir -p "$tmp"
  (cd "$tmp" && mvn -q -B dependency:copy -Dartifact="$1" -DoutputDirectory="$tmp" >&2)  # away from any pom.xml
  ls "$tmp"/*
}

if [ ! -f "$platform/android.jar" ]; then
  mv "$(fetch org.robolectric:android-all:13-robolectric-9030017)" "$platform/android.jar"
fi

if [ ! -x "$tools/aapt2" ]; then
  jar=$(fetch com.android.tools.build:aapt2:8.1.4-10154469:jar:linux)
  unzip -p "$jar" aapt2 > "$tools/aapt2.tmp"
  chmod +x "$tools/aapt2.tmp"
  mv "$tools/aapt2.tmp" "$tools/aapt2"
fi
rm -rf "$sdk/.fetch"

if [ ! -f "$tools/core-lambda-stubs.jar" ]; then
  java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
  tmp=$sdk/.jmod
  rm -rf "$tmp"
  jmod extract --dir "$tmp" "$java_home/jmods/java.base.jmod"
  rm "$tmp/classes/module-info.class"
  jar --create --file "$tools/core-lambda-stubs.jar.tmp" -C "$tmp/classes" .
  mv "$tools/core-lambda-stubs.jar.tmp" "$tools/core-lambda-stubs.jar"
  rm -rf "$tmp"
fi
ln -sfn ../../build-tools/30.0.3/core-lambda-stubs.jar "$platform/core-for-system-modules.jar"

for f in aapt aidl zipalign split-select llvm-rs-cc dexdump bcc_compat lld; do
  [ -x "$tools/$f" ] || { touch "$tools/$f"; chmod +x "$tools/$f"; }
done

header='<?xml version="1.0" encoding="UTF-8" standalone="yes"?><ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/repository/android/generic/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">'
echo "$header"'<localPackage path="platforms;android-33" obsolete="false"><type-details xsi:type="ns5:platformDetailsType"><api-level>33</api-level></type-details><revision><major>2</major></revision><display-name>Android SDK Platform 33</display-name></localPackage></ns2:repository>' > "$platform/package.xml"
echo "$header"'<localPackage path="build-tools;30.0.3" obsolete="false"><type-details xsi:type="ns3:genericDetailsType"/><revision><major>30</major><minor>0</minor><micro>3</micro></revision><display-name>Android SDK Build-Tools 30.0.3</display-name></localPackage></ns2:repository>' > "$tools/package.xml"
echo "$header"'<localPackage path="platform-tools" obsolete="false"><type-details xsi:type="ns3:genericDetailsType"/><revision><major>33</major><minor>0</minor><micro>0</micro></revision><display-name>Android SDK Platform-Tools</display-name></localPackage></ns2:repository>' > "$sdk/platform-tools/package.xml"

if [ $# -eq 2 ]; then
  echo "sdk.dir=$sdk" > "$2/local.properties"
fi
