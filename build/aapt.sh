#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs, puts their classes
# in target/classes, and has Debian's aapt make the resource table and the AndroidX R classes.
# The app's own R.java stays the first commit's; res/values/public.xml keeps its numbers.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/com/elleto/queueticket/R.java
# Robolectric finds the resources through this file on the test class path.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elleto.queueticket\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
