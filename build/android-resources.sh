#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the compiled resources with Debian's aapt.
# Run by Maven in generate-sources from the project folder; $1 is framework-res.apk.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
target=target
own_packages=com.vellalix.common:com.vellalix.commonbusiness:com.mirito.component.developmodel

unpack() { # $1 = aar, $2 = where its classes go
  local dir=$target/aar-unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
  fi
  mkdir -p "$2"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || true
  done
}

res_args=()
extra=$own_packages
for aar in $target/aar/*.aar; do
  unpack "$aar" $target/classes
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && extra=$extra:$pkg
  fi
done
for aar in $target/aar-test/*.aar; do
  [ -f "$target/aar/$(basename "$aar")" ] && continue
  unpack "$aar" $target/test-classes
done

mkdir -p $target/generated-sources/r $target/aapt
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J $target/generated-sources/r -F $target/aapt/resources.ap_
