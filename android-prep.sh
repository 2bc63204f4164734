#!/usr/bin/env bash
# android-prep.sh - the Android steps Maven has no plugin for. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR to target/aars/<scope>/.
#  1. puts the classes of every AAR on Maven's class paths: classes.jar (and libs/*.jar) are
#     unpacked into target/classes (test-scoped AARs: target/test-classes);
#  2. compiles src/main/res plus the AARs' res with Debian's aapt into target/android/resources.ap_
#     and generates R.java for the app and for every library package that has resources
#     (an R.java that already exists under src/main/java is left alone);
#  3. copies src/main/assets and src/main/resources/composeResources into target/android/assets
#     (Compose resources' Font() reads them through the AssetManager);
#  4. writes com/android/tools/test_config.properties, which tells Robolectric where the
#     manifest, the compiled resources and the assets are.
# Needs: aapt, android-framework-res (apt-get install aapt android-framework-res), unzip.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
A=$T/android
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$PWD/src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
mkdir -p "$A/aar" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

resdirs=()
pkgs=()
shopt -s nullglob
for scopedir in "$T"/aars/*/; do
  scope=$(basename "$scopedir")
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$scopedir"*.aar; do
    d=$A/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      # make the library resources digestible for aapt v1 and the API 29 framework-res:
      # drop -v30+ folders, the android:lStar attr (API 31), and rewrite aapt2's <id name=".."/>
      rm -rf "$d"/res/*-v3[0-9]*
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      touch "$d"
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$scope" != test ] && [ -s "$d/R.txt" ]; then
      [ -d "$d/res" ] && resdirs+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done

[ -f "$MANIFEST" ] || { echo "android-prep: no $MANIFEST, skipping aapt"; exit 0; }

rm -rf "$A/assets"; mkdir -p "$A/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$A/assets/"
[ -d src/main/resources/composeResources ] && cp -r src/main/resources/composeResources "$A/assets/"

rm -rf "$A/r"; mkdir -p "$A/r"
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S src/main/res "${resdirs[@]}" -A "$A/assets" \
  -I "$FW" -J "$A/r" ${extra:+--extra-packages "$extra"} \
  -F "$A/resources.ap_"

# keep hand-written R.java files, add the generated ones
(cd "$A/r" && find . -name R.java) | while read -r f; do
  if [ ! -f "src/main/java/$f" ]; then mkdir -p "$GEN/$(dirname "$f")"; cp "$A/r/$f" "$GEN/$f"; fi
done

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_merged_assets=$A/assets
android_custom_package=$pkg
EOF
echo "android-prep: $(ls "$T"/aars/*/*.aar | wc -l) AARs unpacked, ${#pkgs[@]} library R classes, resources in $A/resources.ap_"
