#!/bin/sh
# Builds the JNI stand-in for the file geodatabase library (fgdb.c) on GDAL (Debian: libgdal-dev).
# Usage: build.sh [output directory, default target/native]; run the JVM with
# -Dfgdb.library.path=<that directory>.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" $(gdal-config --cflags) \
  "$here/fgdb.c" -o "$out/libfgdb.so" $(gdal-config --libs)
