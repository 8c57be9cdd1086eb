#!/bin/bash
# Unpacks the AARs copied to target/aars, puts their classes on the class path,
# and runs aapt to make R.java and the resource table that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
mkdir -p src/main/assets "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test.monitor|androidx.test.espresso.espresso-idling-resource) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -0 wav -0 mp3 \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" "${extra[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
EOF
