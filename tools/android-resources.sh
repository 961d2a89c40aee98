#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/Material AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), makes R.java and the resource APK with Debian's aapt, and tells
# Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "install aapt and android-framework-res (apt-get)" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() pkgs=(app app.convert com.telriro.offerabtest)
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    rm -rf "$d"/res/*-v3[0-9]*
    # Textual fixes for what the old aapt does not read in newer resources.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[a-z|]+" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
      -e 's#android:lStar#android_lStar#g' -e 's#\?android:attr/lStar#?attr/android_lStar#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E -e 's#"@id/#"@+id/#g' -e 's#android:lStar=#app:android_lStar=#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# android:lStar (API 31) is unknown to this aapt: the rewrite above made it an attribute of our own.
mkdir -p $T/aar/lstar/res/values
echo '<resources><attr name="android_lStar" format="float"/></resources>' > $T/aar/lstar/res/values/attrs.xml
res_args+=(-S $T/aar/lstar/res)
# This aapt predates foregroundServiceType="specialUse" (API 34): it reads a copy without it.
mkdir -p $T/aapt && sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.rallalio.equalizer
PROPS
