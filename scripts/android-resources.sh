#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aars, puts their classes on the
# class path folders, rewrites the few aapt2-era resource forms that aapt v1 cannot read, and
# links the app's resources with theirs and the stand-ins' (stubs/res) into R classes and
# target/resources.ap_.
set -euo pipefail
pkg="$1"; framework="$2"
t=target
rm -rf "$t/aar-classes" "$t/aar-test-classes" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-classes" "$t/aar-test-classes" "$t/aar-res" "$t/generated-sources/r"

unpack() { # aar, classes folder, res folder (or empty)
  local aar="$1" classes="$2" res="$3" tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -qq -o "$tmp/classes.jar" -d "$classes"
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  if [ -n "$res" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    local name; name=$(basename "$aar" .aar)
    mkdir -p "$res/$name"
    cp -r "$tmp/res" "$res/$name/res"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$res/$name/package"
  fi
  rm -rf "$tmp"
}

for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/aar-classes" "$t/aar-res"; done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/aar-test-classes" ""
done
# androidx.test's Kotlin 2 module metadata crashes the 1.7 compiler.
rm -f "$t"/aar-test-classes/META-INF/*.kotlin_module

# aapt v1 reads only the older resource forms.
find "$t/aar-res" -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -prune -exec rm -rf {} +
find "$t/aar-res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
  s{<attr\s+format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;
  s{<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;
  s{\s*android:lStar="[^"]*"}{}g;
  s{<attr name="android:lStar"\s*/>}{}g;'
find "$t/aar-res" -name '*.xml' ! -path '*/values*' -print0 |
  xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g; s{\s*android:lStar="[^"]*"}{}g'

sources=(-S src/main/res -S stubs/res)
extra="com.solmenix.onlineaccount:com.stripe.android"
for lib in $(ls -d "$t"/aar-res/material-* 2>/dev/null) $(ls -d "$t"/aar-res/* | grep -v '/material-'); do
  sources+=(-S "$lib/res")
  p=$(cat "$lib/package"); [ -n "$p" ] && extra="$extra:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --custom-package "$pkg" --extra-packages "$extra" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$pkg
PROPS
