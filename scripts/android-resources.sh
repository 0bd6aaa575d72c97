#!/bin/bash
# Unpacks the support-library AARs (their classes onto the compile path, their res for aapt)
# and runs Debian's aapt to make R and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
RES=""
for aar in $T/aar/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    out=$T/classes
    case "$aar" in */test/*) out=$T/test-aar-classes;; esac
    rm -rf "$dir" && mkdir -p "$dir" "$out"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && [ "$out" = "$T/classes" ] && RES="$RES -S $dir/res"
done
# The app's assets plus the AARs' own (the number picker's fonts), as an Android build merges them.
rm -rf $T/assets && mkdir -p $T/assets && cp -r src/main/assets/. $T/assets/
for d in $T/aar/*/assets; do [ -d "$d" ] && cp -rn "$d"/. $T/assets/; done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $RES \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages android.support.v7.appcompat:com.doomonafireball.betterpickers
find $T/generated-sources/r -name Manifest.java -delete
