#!/bin/sh
# Puts the classes of the androidx AARs on the class path (target/classes, or target/test-classes
# for the test-only ones) and makes R and the resource APK with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x
mkdir -p aar/x classes test-classes generated-sources/r
res="" pkgs=""
for f in aar/main/*.aar aar/test/*.aar; do
  [ -f "$f" ] || continue
  d=aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case $f in aar/main/*) out=classes ;; *) out=test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J generated-sources/r -F resources.ap_
