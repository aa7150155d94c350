#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the classes of the AAR dependencies on the
# class path, packages the manifest and all resources with aapt (Debian's, against its
# framework-res.apk), writes the R classes of the AARs' packages, and tells Robolectric where
# the packaged resources are. Called by pom.xml in generate-sources with the target folder.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# Unpack each AAR; classes of main-scope ones into target/classes, test-only ones into
# target/test-classes, and the <application> entries of test-only ones into test-entries.xml.
rm -rf "$aars/unpacked"
mkdir -p "$aars/unpacked" "$target/classes" "$target/test-classes"
: > "$aars/test-entries.xml"
for aar in "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  scope_dir=$target/test-classes
  [ -f "$aars/main/$name.aar" ] && scope_dir=$target/classes
  unzip -qo "$aar" -d "$aars/unpacked/$name"
  for jar in "$aars/unpacked/$name"/classes.jar "$aars/unpacked/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$scope_dir"
  done
  if [ "$scope_dir" = "$target/test-classes" ]; then
    sed -n '/<application>/,/<\/application>/{/<\/\?application>/d;p}' "$aars/unpacked/$name/AndroidManifest.xml" >> "$aars/test-entries.xml"
  fi
done

# Resources: each AAR's res, less the attributes that the API 29 framework-res.apk lacks.
rm -rf "$target/aar-res" "$target/generated-r"
mkdir -p "$target/aar-res" "$target/generated-r"
res_args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/unpacked/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# The tree holds the R classes of these packages itself.
extra=$(printf '%s\n' "${packages[@]}" | grep -vx -e androidx.viewpager -e coil3.core | sort -u | paste -sd: -)

# The packaged manifest is only what the tests run with: the app's with the test-only AARs' entries
# added, as a test build merges them (ui-test-manifest declares the ComponentActivity that the
# compose test rule launches).
mkdir -p "$target/test-manifest"
awk -v entries="$aars/test-entries.xml" '/<\/application>/ { while ((getline line < entries) > 0) print line } { print }' \
  "$root/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
# This aapt knows the API 29 manifest attributes: later ones are left out of its copy only.
mkdir -p "$target/aapt-manifest"
sed -e '/android:dataExtractionRules=/d' -e 's/android:foregroundServiceType="[^"]*\(camera\|microphone\)[^"]*"//' \
  "$target/test-manifest/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$target/aapt-manifest/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-r" --extra-packages "$extra" -F "$target/resources.ap_"
rm -f "$target/generated-r/com/meldenor/stream/R.java"
cp -r "$target/generated-r/." "$target/compile-src/"

# Robolectric reads the packaged resources and the manifest from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.meldenor.stream
PROPS
