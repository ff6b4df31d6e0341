#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (1) for Robolectric's binary resource mode.
#   $1 = project root (src/main), $2 = its target dir, $3 = dir with one unpacked AAR per subdir
# Writes: target/resources.ap_ (resource table + res files + binary manifest),
#         target/generated-sources/r (R.java of every library package; not the app's own, which is hand-written),
#         target/test-classes/com/android/tools/test_config.properties (read by Robolectric).
set -euo pipefail
base=$(cd "$1" && pwd); target="$2"; aars="$3"
mkdir -p "$target"; target=$(cd "$target" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)

# 0. The Kotlin sources: src/main/java less the files and folders that build-excluded.txt names
#    (paths under src/main/java, globs allowed; # starts a comment).
rm -rf "$target/main-src"; mkdir -p "$target/main-src"
cp -r "$base/src/main/java/." "$target/main-src/"
sed 's/#.*//' "$(dirname "$0")/build-excluded.txt" | while read -r p; do
  [ -n "$p" ] && (cd "$target/main-src" && rm -rf $p)
done

# 1. App resources + values/public.xml generated from the hand-written R.java files, so that
#    aapt gives every resource exactly the id those files hold.
rm -rf "$target/app-res" "$target/lib-res" "$target/generated-sources/r"
mkdir -p "$target/app-res" "$target/lib-res" "$target/generated-sources/r"
cp -r "$base/src/main/res/." "$target/app-res/"
committed_r=$(find "$base/src/main/java" "$base/src/main/kotlin" -name R.java 2>/dev/null || true)
# real names of values resources (R turns '.' into '_', e.g. style Theme.Proto -> Theme_Proto)
names=$(grep -rhoE '<(style|string|color|dimen|bool|integer|array|string-array|integer-array|plurals|attr|item|declare-styleable)[^>]* name="[^"]*"' "$target/app-res" | sed -E 's/.*name="([^"]*)"/\1/' | sort -u)
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for r in $committed_r; do
    awk '
      /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
      /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
        if (type == "styleable") next
        match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
        match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
        print type, name, id
      }' "$r"
  done | sort -u | while read -r type name id; do
    real="$name"
    for n in $names; do [ "${n//./_}" = "$name" ] && { real="$n"; break; }; done
    echo "    <public type=\"$type\" name=\"$real\" id=\"$id\" />"
  done
  echo '</resources>'
} > "$target/app-res/values/public.xml"

# 2. Library resources: a copy of every AAR's res/, adjusted for aapt 1:
#    - androidx.core declares <attr name="android:lStar"/> (API 31) in ColorStateListItem; the
#      framework-res.apk here is API 29, so that line is dropped (see the R alias below);
#    - <id name="x"/> is aapt2 syntax: written as <item name="x" type="id"/>.
libdirs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$target/lib-res/$n"
  libdirs+=(-S "$target/lib-res/$n")
done
grep -rl 'name="android:lStar"' "$target/lib-res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
grep -rlE '<id name=' "$target/lib-res" | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g'

# 3. Packages that get an R class: every AAR's package, except the app's and those whose R.java is committed.
skip=$(printf '%s\n' "$app_pkg"; for r in $committed_r; do sed -n 's/^package \([^;]*\);.*/\1/p' "$r"; done)
extra=$(grep -ho 'package="[^"]*"' "$aars"/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | grep -vxF "$skip" | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" \
  -S "$target/app-res" "${libdirs[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  --output-text-symbols "$target" \
  --min-sdk-version 24 --target-sdk-version 35 \
  -F "$target/resources.ap_"

# the app's own R.java is hand-written: drop aapt's copy
rm -f "$target/generated-sources/r/${app_pkg//.//}/R.java"
# android:lStar was filtered out above; androidx.core reads R.styleable.ColorStateListItem_android_lStar,
# so alias it to the same styleable's app-namespace lStar index (no android:lStar can occur in this table).
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
  's/^( *)public static( final)? int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static\2 int ColorStateListItem_android_lStar = \3;/'

# 4. Tell Robolectric where the binary resources are.
mkdir -p "$target/test-classes/com/android/tools" "$target/merged-assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/merged-assets
android_custom_package=$app_pkg
PROPS
echo "build-res: $(grep -c '<public ' "$target/app-res/values/public.xml") pinned ids, ${#libdirs[@]}/2 library res dirs, $(echo "$extra" | tr ':' '\n' | wc -l) library R packages"
