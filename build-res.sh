#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AAR dependencies' classes on the class
# path, makes R with Debian's aapt from the app's and the AARs' resources, and tells Robolectric
# where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/android" "$T/aar/assets"

main_aars=$(tr ':' '\n' < "$T/aar-main.txt")
test_aars=$(tr ':' '\n' < "$T/aar-test.txt")
res_args=()
packages=()
n=0
for aar in $test_aars; do
  n=$((n + 1))
  dir="$T/aar/$n"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/test-classes"
  if grep -qxF "$aar" <<< "$main_aars"; then
    dest="$T/classes"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/aar/assets/"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
done
find "$T/classes" "$T/test-classes" -name module-info.class -delete
rm -rf "$T/classes/META-INF/versions" "$T/test-classes/META-INF/versions"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.pritarel.batterywidget$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/aar/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.pritarel.batterywidget
EOF
