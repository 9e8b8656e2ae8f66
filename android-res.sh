#!/bin/bash
# Called by exec-maven-plugin in generate-sources:  android-res.sh <build dir> <src/main dir>
# 1. unzips the AARs that maven-dependency-plugin copied into <build>/aar/{main,test};
#    main AAR classes.jar (+ libs/*.jar) -> <build>/classes, test-only AARs -> <build>/test-classes
# 2. runs Debian's aapt (v1): R.java for the app and every library package, and <build>/resources.ap_
# 3. writes Robolectric's com/android/tools/test_config.properties under <build>/robolectric
set -euo pipefail
B=$(cd "$1" && pwd); M=$(cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/robolectric/com/android/tools"
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
res=(); pkgs=()
for aar in "$B"/aar/main/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand (lifecycle, savedstate)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(manifest_pkg "$d/AndroidManifest.xml"); if [ -n "$p" ]; then pkgs+=("$p"); fi
done
for aar in "$B"/aar/test/*.aar; do       # test-scope-only AARs, e.g. androidx.test:monitor
  if [ -f "$B/aar/main/${aar##*/}" ]; then continue; fi
  unzip -p "$aar" classes.jar > "${aar%.aar}-classes.jar"
  unzip -qo "${aar%.aar}-classes.jar" -d "$B/test-classes"
done
assets=(); if [ -d "$M/assets" ]; then assets=(-A "$M/assets"); fi
aapt package -f -m --auto-add-overlay -I "$FW" -M "$M/AndroidManifest.xml" -S "$M/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
printf '%s\n' "android_merged_manifest=$M/AndroidManifest.xml" "android_resource_apk=$B/resources.ap_" \
  "android_custom_package=$(manifest_pkg "$M/AndroidManifest.xml")" > "$B/robolectric/com/android/tools/test_config.properties"
