#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, working directory = module basedir.
# Input : target/aar-main.txt / target/aar-test.txt (':'-separated .aar paths written by
#         maven-dependency-plugin:build-classpath, in Maven's dependency order).
# Output: - every AAR unpacked under target/aars/<artifact-version>/
#         - its classes.jar (+ libs/*.jar) extracted into target/classes (main) or
#           target/test-classes (test-only AARs), so Maven puts them on the class paths
#         - R.java for the app package and for every AAR package: target/generated-sources/r
#         - target/resources.ap_ (binary resources for Robolectric)
#         - target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# the second R package: the one the album controller imports (aapt --extra-packages)
EXTRA_PKG=$(sed -n 's/^import \(.*\)\.R;/\1/p' src/main/java/com/dordanor/Album/MiniAppAlbumController.java | grep -v "^$APP_PKG$" | head -1)

res_args=(-S src/main/res)
aar_dirs=()
fresh=()   # AARs unpacked in this run: their res/ still needs the aapt1 fix-ups
unpack_list() {   # $1 = list file, $2 = class output dir
  [ -s "$1" ] || return 0
  local aar name dir pkg
  for aar in $(tr ':' ' ' < "$1"); do
    name=$(echo "$aar" | awk -F/ '{print $(NF-3) "-" $(NF-2) "-" $(NF-1)}')   # group-artifact-version: two AARs may share a file name
    dir=$T/aars/$name
    if [ ! -f "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      fresh+=("$dir")
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    aar_dirs+=("$dir")
  done
}
mkdir -p $T/classes $T/test-classes
unpack_list $T/aar-main.txt $T/classes
unpack_list $T/aar-test.txt $T/test-classes
# aapt1 (Android 10) workarounds for each freshly unpacked AAR's res/ (aapt2 accepts these, aapt1 not)
if [ ${#fresh[@]} -gt 0 ]; then
  python3 tools/aapt1-fixup.py "$FW" "${fresh[@]}"
  for d in "${fresh[@]}"; do touch "$d/.unpacked"; done
fi
# local stand-ins for framework attrs that API 29 lacks (see tools/aapt1-fixup.py)
mkdir -p $T/aapt1-compat/res/values
{ echo '<resources>'
  cat $T/aars/*/aapt1-compat-attrs.txt 2>/dev/null | sort -u | \
    sed 's/.*/  <attr name="android_&" format="reference|string|integer|boolean|color|float|dimension|fraction"\/>/'
  echo '</resources>'; } > $T/aapt1-compat/res/values/attrs.xml
res_args+=(-S $T/aapt1-compat/res)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA_PKG" \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" \
  -J $T/generated-sources/r --output-text-symbols $T \
  -F $T/resources.ap_
# R classes for the library packages (androidx.appcompat.R, ...), from each AAR's R.txt
python3 tools/gen-lib-r.py $T/R.txt $T/generated-sources/r "${aar_dirs[@]}"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: ${#aar_dirs[@]} AARs, $(( ${#res_args[@]} / 2 )) res dirs"
