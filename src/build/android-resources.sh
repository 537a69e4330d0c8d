#!/usr/bin/env bash
# Unpacks the AARs and @capacitor/android, links every resource with Debian's aapt into R classes
# and the resource apk Robolectric reads, and makes the localhost certificate the tests trust.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)

if [ ! -d "$target/capacitor/package" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack --silent @capacitor/android@3.9.0 >/dev/null && tar xzf capacitor-android-3.9.0.tgz)
fi
capacitor=$target/capacitor/package/capacitor/src/main

unpack() { # aar folder, class output
  mkdir -p "$2"
  for aar in "$target/aars/$1"/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -o -q "$aar" -d "$dir" && rm -rf "$dir/jni" "$dir/prefab"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -o -q "$jar" -d "$2"; fi
    done
    # aapt v1 does not read the <id name=.../> form.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for dir in "$target"/aar/*; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages=$packages:$package
done

rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/assets" \
  -J "$target/generated-sources/aapt" --custom-package com.dratania --extra-packages "$packages" \
  -F "$target/resources.ap_"

rm -f "$target/localhost.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/localhost.p12" \
  -storepass changeit -keypass changeit 2>/dev/null
