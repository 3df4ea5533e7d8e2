#!/usr/bin/env bash
# Maven runs this in generate-sources (see pom.xml). It puts the classes of the unpacked AARs on the
# class paths (test-only AARs on the test one) and has Debian's aapt make R for the app and for each
# library whose resources are merged, plus the resource package and the test_config.properties that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-extra/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for file in "$t"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
    case "$aar" in
        */monitor-*|*/espresso-*) classes=$t/test-extra ;;
        *) classes=$t/classes ;;
    esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
    if [ "$classes" = "$t/classes" ] && [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -I "$framework" -F "$t/resources.ap_"
cat > "$t/test-extra/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cydanix.lyricwiki
PROPERTIES
