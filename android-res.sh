#!/bin/sh
# Android build steps Maven has no plugin for: puts each unpacked AAR's classes on the class path,
# links the resources with Debian's aapt (R.java for the app, the library and each AAR package) and
# tells Robolectric where the manifest, resources and assets are.
# usage: android-res.sh <AAR dir> <target dir>
set -e
aars=$1
target=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"

res="-S $base/src/main/res"
[ -d "$base/stubs/res" ] && res="$res -S $base/stubs/res"
packages=com.valtabex.android.common:com.gw.swipeback
for a in "$aars"/*.aar; do
    d=${a%.aar}
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && (cd "$target/classes" && jar xf "$d/classes.jar")
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" $res -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.valtabex.android.farmersmarket
EOF
