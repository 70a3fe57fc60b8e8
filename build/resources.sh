#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the build folder: unzips each AAR that
# maven-dependency-plugin copied out, puts its classes on the class path, and has aapt make R for
# the app and every library (same ids) and the resource apk that Robolectric loads.
set -euo pipefail
out=$1
for pair in aars:classes test-aars:test-classes; do
  classes=$out/${pair#*:}
  mkdir -p "$classes"
  for aar in "$out/${pair%:*}"/*.aar; do
    lib=${aar%.aar}
    rm -rf "$lib"
    unzip -qo "$aar" -d "$lib"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
  done
done
res=()
for lib in "$out"/aars/*/; do
  if [ -d "$lib/res" ]; then res+=(-S "$lib/res"); fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out"/aars/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/callblocker.apk"
