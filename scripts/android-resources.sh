#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, jetifies the support-library ones, and runs Debian's aapt over
# the app's and the AARs' resources: R.java into BUILD/gen, the resource apk that Robolectric loads.
# Usage: android-resources.sh BUILD_DIR PROJECT_DIR
set -euo pipefail
B=$1 P=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aar" "$B/classes" "$B/gen"
for f in "$B"/support-aars/*.aar; do
    out="$B/aars/$(basename "$f" .aar)-jetified.aar"
    [ -f "$out" ] || java -cp "$B/jetifier/*" "$P/scripts/Jetify.java" "$f" "$out"
done
res=() packages=()
for f in "$B"/aars/*.aar; do
    d="$B/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$B/classes"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$B/classes"; done
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for f in "$B"/test-aars/*.aar; do
    d="$B/aar/test-$(basename "$f" .aar)"
    [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$f" -d "$d" && unzip -q -o "$d/classes.jar" -d "$B/test-classes"; }
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$B/gen" && mkdir -p "$B/gen"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors -M "$P/src/main/AndroidManifest.xml" \
    -S "$P/src/main/res" "${res[@]}" -A "$P/src/main/assets" -I "$FRAMEWORK" \
    --extra-packages "$extra" -J "$B/gen" -F "$B/resources.ap_" >"$B/aapt.log" 2>&1; then
    grep -v "nothing matches overlay file" "$B/aapt.log" >&2
    exit 1
fi
mkdir -p "$B/classes/com/android/tools"
cat > "$B/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$B/resources.ap_")
android_merged_manifest=$(realpath "$P/src/main/AndroidManifest.xml")
android_custom_package=com.evdavik.recipe
PROPS
