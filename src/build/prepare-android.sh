#!/usr/bin/env bash
# Called by exec-maven-plugin at generate-sources.
# Usage: prepare-android.sh TARGET_DIR FRAMEWORK_RES_APK ANDROID_ALL_JAR MANIFEST RES_DIR
#  1. every TARGET/aar/*.aar (put there by maven-dependency-plugin:copy-dependencies):
#     classes.jar (+ libs/*.jar) is unzipped into TARGET/classes, res/ is kept for aapt
#  2. TARGET/android-extra.apk: android attrs newer than Debian's framework-res (API 29),
#     e.g. android:lStar used by androidx.core, with their real ids taken from android-all
#  3. aapt (v1): R.java for the app package and for every AAR package that has an R.txt,
#     into TARGET/generated-sources/r, and TARGET/resources.ap_ (binary manifest + resources)
set -euo pipefail
target=$1; framework=$2; android_all=$3; manifest=$4; res=$5

work=$target/aar-unpacked
gen=$target/generated-sources/r
extra=$target/android-extra
rm -rf "$work" "$gen" "$extra"
mkdir -p "$work" "$gen" "$extra/res/values" "$target/classes"

# --- 1. AARs -------------------------------------------------------------
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  # Material is compiled against only: its resources need appcompat's, so they stay out of aapt
  case $(basename "$aar") in com.google.android.material.*) continue ;; esac
  if [ -d "$dir/res" ]; then
    # aapt v1 does not understand aapt2's <id name="x"/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# --- 2. android attrs missing from the API 29 framework-res ----------------
last=$(aapt dump resources "$framework" 2>/dev/null \
  | sed -n 's/.*spec resource 0x\(0101[0-9a-f]\{4\}\) android:attr\/.*/\1/p' | sort | tail -n 1)
{
  echo '<resources>'
  javap -cp "$android_all" -constants 'android.R$attr' \
    | sed -n 's/.* static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
    | while read -r name id; do
        hex=$(printf '%08x' "$id")
        if [[ $hex == 0101* && $((16#$hex)) -gt $((16#$last)) ]]; then
          echo "  <attr name=\"$name\"/><public type=\"attr\" name=\"$name\" id=\"0x$hex\"/>"
        fi
      done
  echo '</resources>'
} > "$extra/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$extra/AndroidManifest.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$target/android-extra.apk"

# --- 3. R.java + resources.ap_ ------------------------------------------------
extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -S "$res" "${res_args[@]}" \
  -I "$framework" -I "$target/android-extra.apk" \
  -J "$gen" \
  ${extra_packages:+--extra-packages "$extra_packages"} \
  -F "$target/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)
echo "prepare-android: $(ls "$target"/aar/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) res dirs," \
     "$(grep -c '<public' "$extra/res/values/attrs.xml") extra android attrs, $(find "$gen" -name R.java | wc -l) R.java files"
