#!/usr/bin/env bash
# Makes R.java and the binary resources (target/resources.ap_) with Debian's aapt, from the app's res and the AARs' res,
# unpacks the AARs' classes onto the classpath, and tells Robolectric where the resources are.
# Usage: bash tools/aapt.sh <project dir>
set -euo pipefail
base=${1:-.}
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=() pkgs=()
explode() { # $1 aar file, $2 classes dir
  local aar=$1 dir=$t/aar/$(basename "$1" .aar)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    touch "$dir/.done"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  echo "$dir"
}
for aar in "$t"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  dir=$(explode "$aar" "$t/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aar-files/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$t/aar-files/main/$(basename "$aar")" ] && explode "$aar" "$t/test-classes" >/dev/null
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"}
abs=$(cd "$base" && pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_resource_apk=$abs/target/resources.ap_
android_custom_package=com.dorsalio.app.one
P
