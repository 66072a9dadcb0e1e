#!/usr/bin/env bash
# Android resource step of the Maven build (pom.xml runs it at generate-sources).
# Puts the classes of the unpacked AARs on the class paths, makes R and the resource apk with
# Debian's aapt, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-config/com/android/tools" "$target/generated-sources/r" "$target/res"

# Debian's framework-res.apk (Android 10) lacks android:lStar, which androidx.core 1.9 declares:
# link against its manifest with the resource table of android-all 14.
fw="$target/framework"
if [ ! -f "$fw/framework.apk" ]; then
  (cd "$fw" && unzip -o -q /usr/share/android-framework-res/framework-res.apk AndroidManifest.xml \
    && zip -q -0 framework.apk AndroidManifest.xml resources.arsc)
fi

args=()
packages=()
for file in "$target"/aars/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$target/aars/$name"
  rm -rf "$aar" && mkdir -p "$aar" && unzip -o -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -o -q "$aar/classes.jar" -x 'META-INF/*')
  [ -d "$aar/res" ] || continue
  # aapt 1 reads an id only in its long form <item type="id" name="x"/>
  rm -rf "$target/res/$name" && cp -r "$aar/res" "$target/res/$name"
  { grep -rl '<id name=' "$target/res/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  args+=(-S "$target/res/$name")
  packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
for file in "$target"/test-aars/*.aar; do
  unzip -o -q "$file" classes.jar -d "$target/test-aars/tmp"
  (cd "$target/test-config" && unzip -o -q "$target/test-aars/tmp/classes.jar" -x 'META-INF/*')
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$fw/framework.apk" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.telbevex.as62x0
PROPS
