#!/bin/sh
# build-res.sh: unpacks the AAR dependencies and compiles the resources with aapt into R and target/resources.ap_.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x && mkdir -p target/aar-x target/classes target/test-classes target/generated-sources/r
res="" pkgs=""
for f in target/aar/*.aar target/test-aar/*.aar; do
  [ -f "$f" ] || continue
  d=target/aar-x/$(basename "$f" .aar)
  out=target/classes
  case "$f" in target/test-aar/*) out=target/test-classes ;; esac
  mkdir -p "$d" && (cd "$d" && unzip -q -o "../../../$f")
  (cd "$out" && unzip -qq -o "../../$d/classes.jar" -x "META-INF/*" 2>/dev/null || true)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  ${pkgs:+--extra-packages ${pkgs#:}} -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
