#!/usr/bin/env bash
# Build steps Maven has no plugin for: puts the unpacked AARs' classes on the class paths,
# makes the R classes and the resource package that Robolectric reads with Debian's aapt,
# and builds the native library makevideo-lib with gcc.
# Usage: prepare.sh <target dir> <java home>
set -euo pipefail
T=$1
JH=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

for a in "$T"/aar/*/*.aar; do
    rm -rf "${a%.aar}"
    unzip -qo "$a" -d "${a%.aar}"
done
res=()
pkgs=(com.velraria)
for d in "$T"/aar/main/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# AARs that only the tests bring (androidx.test) go on the test class path.
for d in "$T"/aar/test/*/; do
    [ -d "$T/aar/main/$(basename "$d")" ] || unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/makevideo.c -o "$T/native/libmakevideo-lib.so"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lansarix
PROPS
