#!/usr/bin/env bash
# Prepares AndroidX AARs and app resources for a Maven build (no Android SDK, no Gradle).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#  2. puts each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#     so kotlinc, javac and surefire see them (Maven puts no AAR on a class path)
#  3. runs Debian's aapt (v1) over the app's res/ and every AAR's res/, writing R.java for the app
#     and for each library package (--extra-packages) and the binary resource APK for Robolectric
#  4. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes
# Usage: android-prep.sh <target dir> <AndroidManifest.xml> <res dir> <framework-res.apk> [<java src dir>]
#  If <java src dir> already holds the app's R.java (hand-written, ids pinned by res/values/public.xml),
#  the R.java that aapt writes for the app package is dropped so the two don't clash.
set -euo pipefail
T=$(realpath "$1"); MANIFEST=$(realpath "$2"); RES=$(realpath "$3"); FW=$4; JAVA_SRC=${5:-}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

res_args=()
pkgs=()
for scope in main test; do
  case $scope in main) out="$T/classes" ;; test) out="$T/test-classes" ;; esac
  mkdir -p "$out"
  [ -d "$T/aar-files/$scope" ] || continue
  while IFS= read -r aar; do
    name=$(basename "$aar" .aar)
    d="$T/aars/$scope/$name"
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      # aapt v1 predates the <id name="x"/> shorthand that aapt2-built AARs contain
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      fi
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    rm -f "$out/module-info.class"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done < <(find "$T/aar-files/$scope" -name '*.aar' | sort)
done

# Debian's framework-res.apk is Android 10 (API 29). androidx.core's res names android:lStar
# (API 31), so build a tiny extra "android" package (id 0x01) that declares it with its real id
# (android.R.attr.lStar in android-all 15 = 0x01010647) and pass it as a second -I.
# accessibilityFlags is declared again there with the API 33 flag flagInputMethodEditor, which the
# accessibility service config needs; that package comes first, so its flags are the ones read.
fwx="$T/framework-extra"
mkdir -p "$fwx/res/values"
cat > "$fwx/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$fwx/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="accessibilityFlags">
        <flag name="flagReportViewIds" value="0x10" />
        <flag name="flagRetrieveInteractiveWindows" value="0x40" />
        <flag name="flagInputMethodEditor" value="0x8000" />
    </attr>
    <public type="attr" name="accessibilityFlags" id="0x01010284" />
</resources>
XML
aapt package -f -x -M "$fwx/AndroidManifest.xml" -S "$fwx/res" -F "$fwx/framework-extra.apk"

rdir="$T/generated-sources/r"
rm -rf "$rdir"; mkdir -p "$rdir"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt_cmd=(aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" -I "$fwx/framework-extra.apk" -I "$FW"
  -J "$rdir" -F "$T/resources.ap_" --extra-packages "$extra")
echo "${aapt_cmd[*]}" > "$T/aapt-command.txt"
# aapt warns once per lookup that the extra package's attr table is longer than framework-res's
if ! "${aapt_cmd[@]}" > "$T/aapt.log" 2>&1; then
  grep -v 'ResTable_typeSpec entry count inconsistent\|is beyond type entryCount' "$T/aapt.log" >&2
  echo "aapt failed; command in $T/aapt-command.txt" >&2
  exit 1
fi
grep -v 'ResTable_typeSpec entry count inconsistent\|is beyond type entryCount' "$T/aapt.log" >&2 || true

app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
app_r="$(echo "$app_pkg" | tr . /)/R.java"
if [ -n "$JAVA_SRC" ] && [ -f "$JAVA_SRC/$app_r" ]; then
  rm -f "$rdir/$app_r"
fi

mkdir -p "$T/test-classes/com/android/tools" "$T/merged-assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=$app_pkg
PROPS
