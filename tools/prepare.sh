#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs Capacitor from npm, puts the AARs' classes on
# the class path, links the app's, Capacitor's and the AARs' resources with Debian's aapt, writes the
# libraries' R classes (the app keeps its own R.java), merges the assets and tells Robolectric where.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
R=$T/generated-sources/r
rm -rf "$R" "$T/assets"
mkdir -p "$T/classes" "$R" "$T/assets" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res") pkgs=com.getcapacitor.android
for f in "$T"/aar/*.aar; do
  a=${f%.aar}
  rm -rf "$a" && mkdir "$a" && (cd "$a" && jar xf "$f")
  [ -f "$a/classes.jar" ] && (cd "$T/classes" && jar xf "$a/classes.jar")
  [ -d "$a/res" ] || continue
  # aapt 1 knows no <id name="..."/> tag
  sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$a"/res/values/values.xml 2>/dev/null || true
  res+=(-S "$a/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J "$R" -F "$T/app.ap_"
rm "$R/com/tordevan/cyci/R.java"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/app.ap_
PROPS
