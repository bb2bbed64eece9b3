#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin at generate-sources).
# Unpacks each aar library: its classes into target/classes, its res for aapt. Then Debian's aapt
# makes com.yw.acsh2.R, com.baidu.R and the libraries' R classes, and target/resources.ap_, the
# resource table that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
for dir in stubs/*/res; do
  [ -d "$dir" ] && res+=(-S "$dir")
done
packages=com.baidu
for aar in "$t"/aar-files/*.aar; do
  [ -f "$aar" ] || continue
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Debian's aapt rejects <id name="x"/> inside values; <item type="id"/> is the same resource.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$packages" -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_"
