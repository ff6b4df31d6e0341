#!/usr/bin/env bash
# Unzip each AAR copied by maven-dependency-plugin into target/aars/<name>/ and
# merge the classes of all of them into target/classes (this module's jar).
set -euo pipefail
target="$1"
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$target/classes"
  done
done
echo "unpack-aars: $(ls "$target/aars" | wc -l) AARs, $(find "$target/classes" -name '*.class' | wc -l) classes"
