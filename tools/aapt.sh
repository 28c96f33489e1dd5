#!/bin/bash
# Unpacks the AAR dependencies (classes into the class output, res for aapt) and makes R and the binary
# resources that Robolectric loads. Called by Maven in generate-sources with the build folder.
set -e
B=$1
for f in "$B"/aar/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        S="$S -S $d/res"
        P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S --extra-packages "${P#:}" \
    -A src/main/assets -J "$B/generated-sources/r" -F "$B/resources.ap_"
