#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied out: their classes join the
# app's (the test AARs' the tests'), and Debian's aapt compiles their resources with the app's into
# the R classes of the app and of every library package, and into the resource package that
# Robolectric loads (named by test_config.properties on the test class path).
set -euo pipefail
target=$1
res=(-S src/main/res)
packages=()
for aar in "$target"/aar-files/main/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-files/test/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$target/test-classes.jar"
    unzip -q -o "$target/test-classes.jar" -d "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.callanor.harvest
PROPERTIES
