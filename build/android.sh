#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs, makes the R classes with
# Debian's aapt, builds the JNI stand-ins in stubs/native and writes Robolectric's test config.
# Arguments: target directory, framework-res.apk, extra R packages (colon separated).
set -euo pipefail
target=$1; framework=$2; extra=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/aar"

res_args=(); packages=$extra
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    # aapt (not aapt2) does not know <id name="x"/> in values files
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages="$packages:$pkg"
done

assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I "$framework" -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" --extra-packages "${packages#:}"

# the example host's hot-fix patch: examples/patch as the download leaves it, each package folder's
# patched.apk being the app's package with that folder's assets (the patch's config data)
rm -rf "$target/patch" && cp -r "$root/examples/patch" "$target/patch"
for dir in "$target"/patch/*/assets; do
  cp "$target/resources.ap_" "$dir/../patched.apk"
  (cd "$dir/.." && aapt remove patched.apk assets/_ntcfg_.data && aapt add patched.apk assets/_ntcfg_.data) >/dev/null
done

# JNI stand-ins: stubs/native/<name>.c becomes lib<name>.so
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$root"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" "$c"
done

# the skin package of the skin tests and runs, and an asset package that holds it
if [ -d "$root/src/test/skin" ]; then
  mkdir -p "$target/test-skin-assets"
  aapt package -f -M "$root/src/test/skin/AndroidManifest.xml" -S "$root/src/test/skin/res" -I "$framework" \
    -F "$target/test-skin.apk"
  cp "$target/test-skin.apk" "$target/test-skin-assets/demo_skin.apk"
  # a copy signed with the example signer's key, for the host's skin checks
  jarsigner -keystore "$root/examples/skin/signer.jks" -storepass android -signedjar "$target/test-skin-signed.apk" \
    "$target/test-skin.apk" skin >/dev/null
  aapt package -f -0 apk -M "$root/src/test/skin/AndroidManifest.xml" -A "$target/test-skin-assets" -I "$framework" \
    -F "$target/test-skin-assets.ap_"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.netease.ylhmt
PROPS
