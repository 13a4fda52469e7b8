#!/bin/sh
# Called by exec-maven-plugin in generate-sources, from ${basedir}, as:
#   sh android-res.sh ${project.build.directory}
# Unpacks the support library AARs onto the class path and runs Debian's aapt over the app's
# res/ and the AARs' res/ (R.java + the resource apk Robolectric reads).
set -eu
T=$1
AAR=$T/aar
GEN=$T/generated-sources/r
APP_PKG=com.zalvania.lgukorterbru
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

for a in "$AAR"/main/*.aar "$AAR"/test/*.aar; do
  if [ -f "$a" ]; then rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; fi
done

for j in "$AAR"/main/*/classes.jar "$AAR"/main/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
done
for j in "$AAR"/test/*/classes.jar "$AAR"/test/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/test-classes"; fi
done

RES="" PKGS=""
for d in "$AAR"/main/*/; do
  d=${d%/}
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS $(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')"
  fi
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I "$FW" -J "$GEN" --extra-packages "$PKGS" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
