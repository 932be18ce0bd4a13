#!/usr/bin/env bash
# Stand-in for an installed NetClient app: lays out DIR/NetClient.app with the
# compiled stubs/StandInClient as its client, empty stand-in SWT jars, a native/
# folder and stubs/netclient-config.properties in lib/bootstrap/NetClientConfig.jar.
# Usage: stubs/install.sh DIR
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
lib="$1/NetClient.app/Contents/Resources/Java/lib"
mkdir -p "$lib/bootstrap" "$lib/../native"
classes=$(mktemp -d)
for swt in swt-cocoa swt-win32; do
  jar cf "$lib/$swt.jar" -C "$classes" .
done
javac -d "$classes" "$stubs/StandInClient.java"
jar cf "$lib/netclient.jar" -C "$classes" .
rm -r "$classes"
jar cf "$lib/bootstrap/NetClientConfig.jar" -C "$stubs" netclient-config.properties
