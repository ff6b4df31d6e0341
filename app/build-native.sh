#!/usr/bin/env bash
# Compile the LED strip's serial library (src/main/c) with gcc for the machine the build runs on.
#   $1 = project root, $2 = its target dir, $3 = the JDK that runs Maven (${java.home}), for jni.h
# Writes: target/native/libhealthcall_led_serial.so (tests load it through -Djava.library.path).
set -euo pipefail
base=$(cd "$1" && pwd); out="$2/native"
jdk="${3:-${JAVA_HOME:-}}"
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$jdk/include/jni.h" ] || { echo "jni.h not found (set JAVA_HOME to a JDK)" >&2; exit 1; }
command -v gcc >/dev/null || { echo "gcc missing: apt-get install -y gcc" >&2; exit 1; }
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libhealthcall_led_serial.so" "$base"/src/main/c/*.c
echo "build-native: $out/libhealthcall_led_serial.so ($(uname -m))"
