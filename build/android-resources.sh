#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# has Debian's aapt make R for the app and for each AAR package, writes the resource package and
# the test_config.properties through which Robolectric finds the manifest, resources and assets.
set -euo pipefail
framework_res="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
main="$base/src/main"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for file in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$file" .aar)"
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  fi
done

res_dirs=()
packages=()
for aar in "$target"/aar/*/; do
  name="$(basename "$aar")"
  out="$target/classes"
  # androidx.test (monitor and the like) is Robolectric's: its classes belong to the tests alone.
  case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] || continue
    stamp="$target/aar/.$name.$(basename "$jar").unpacked"
    if [ ! -f "$stamp" ] || [ "$jar" -nt "$stamp" ]; then
      (cd "$out" && unzip -qo "$jar" -x 'META-INF/*') && touch "$stamp"
    fi
  done
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_dirs+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -I "$framework_res" \
  -S "$main/res" "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev455392.app1038549
PROPS
