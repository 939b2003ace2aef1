#!/usr/bin/env bash
# Links the app's resources with the AndroidX libraries' ones through Debian's aapt (v1), writes
# the R classes, puts each AAR's classes.jar on the class path and tells Robolectric where the
# resources are. Called by the Maven build: link-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=$2
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S "$here/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
    if [ -f "$aar/classes.jar" ]; then
        # androidx.test is only needed by Robolectric, so it goes to the test class path.
        case "$(basename "$aar")" in
            monitor*|espresso*) dest="$target/test-classes" ;;
            *) dest="$target/classes" ;;
        esac
        unzip -qo "$aar/classes.jar" -d "$dest"
    fi
    [ -f "$aar/AndroidManifest.xml" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt v1 refuses <id name="x"/> in values files.
        find "$aar/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_dirs+=(-S "$aar/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$here/src/main/AndroidManifest.xml" \
    "${res_dirs[@]}" \
    -I "$framework" \
    --custom-package net.telvira.pojavlaunch \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=net.telvira.pojavlaunch
PROPS
