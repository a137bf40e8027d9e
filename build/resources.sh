#!/usr/bin/env bash
# Resource step: unpacks every AAR, puts its classes on the class path, links all
# resources with Debian's aapt (R classes and a resource APK for Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
# Cordova's Android framework (compiled as a second source root, see pom.xml)
[ -d node_modules/cordova-android/framework/src ] || npm install --no-audit --no-fund --loglevel=error
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
# cordova.js for the Cordova start page (www/cordova.html), from the same package
mkdir -p "$target/cordova-assets/www"
cp node_modules/cordova-android/bin/templates/project/assets/www/cordova.js "$target/cordova-assets/www/"

res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt 1 does not read the <id name="x"/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done

packages=org.syvarel.hybridx:com.talsaza.femas.common:com.talsaza.femas.deep
packages+=:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment
packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
packages+=:pub.devrel.easypermissions:com.bumptech.glide

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets -A "$target/cordova-assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
