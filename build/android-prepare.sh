#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs aapt2 when missing, puts the AndroidX AARs'
# classes into target/classes, links the resources with aapt2 into target/resources.apk, compiles
# the R classes, and writes the config Robolectric reads to find the manifest and resources.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
work="$t/android"
rm -rf "$work" && mkdir -p "$work/aar" "$work/flat" "$work/gen" "$t/classes"
overlays=() packages=()
for aar in "$t"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$work/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$t/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        overlays+=(-R "$work/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# The Debian framework (API 29) lacks attr/lStar, which newer AAR values use.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/public.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link --manifest "$work/lstar/AndroidManifest.xml" \
    -o "$work/lstar.apk" "$work/lstar.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
extra="$(IFS=:; echo "${packages[*]}")"
aapt2 link -o "$t/resources.apk" -I "$fw" -I "$work/lstar.apk" --manifest "$base/src/main/AndroidManifest.xml" \
    --java "$work/gen" --auto-add-overlay --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 34 \
    "${overlays[@]}" -R "$work/flat/app.zip"
javac -nowarn -d "$t/classes" $(find "$work/gen" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=ru.zenrezo.mobile
PROPS
