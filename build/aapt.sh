#!/bin/bash
# Unpacks the AARs' classes onto the class path and runs Debian's aapt over the app's and the
# AARs' resources: R for every package that uses one, the packaged resources, and the
# test_config.properties through which Robolectric loads them.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/test-config/com/android/tools"

res=(-S "$base/src/main/res")
packages="com.cyrelor.base:android.support.v4"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}/"
  if [ ! -f "$dir/AndroidManifest.xml" ] || [ ! -d "$target/classes/android" ]; then
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.tsunamituna.reader --extra-packages "$packages" \
  -J "$gen" -F "$target/resources.ap_"
# Android lists an asset folder's subfolders from the file paths; Robolectric only from folder
# entries, which aapt does not write. Add them.
(cd "$base/src/main" && find assets -mindepth 1 -type d | sed 's|$|/|' | xargs -r zip -q "$target/resources.ap_")

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.tsunamituna.reader
PROPS
