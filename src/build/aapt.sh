#!/bin/bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aar and
# target/aar-test, puts their classes beside the app's, links all resources and assets with
# Debian's aapt into target/app.apk, and writes R classes and Robolectric's test_config.properties.
set -euo pipefail
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars $T/assets $T/generated-sources/r
mkdir -p $T/aars $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res); pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # aapt 10 (framework API 29) knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|' {} +
  res+=(-S "$d/res")
done
for aar in $T/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > $T/aars/test.jar && unzip -qo $T/aars/test.jar -d $T/test-classes
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
# aapt's framework has no foregroundServiceType="microphone" (API 30); Robolectric reads the source manifest.
sed 's/ android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > $T/aars/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/aars/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $T/assets -F $T/app.apk -m -J $T/generated-sources/r --extra-packages "$pkgs"
# The app's own R.java is src/main/java's.
rm $T/generated-sources/r/dev/dalvitix/noiselogger/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.dalvitix.noiselogger\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
