#!/bin/bash
# usage: android-res.sh <project basedir> <unpacked aar dir> <out dir> <generated R dir>
# Links the app's res/ plus every AAR's res/ with Debian's aapt (framework-res API 29) into one
# resource APK for Robolectric, and writes R.java for the app and for every library package.
set -euo pipefail
BASE=$1; AAR=$2; OUT=$3; GEN=$4
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT/libres" "$GEN"; mkdir -p "$OUT/libres" "$GEN"
SARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AAR"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/libres/$n"
    SARGS+=(-S "$OUT/libres/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 knows <item type="id" name=.../> but not the newer <id name=.../> shorthand
grep -rl '<id name=' "$OUT/libres" | xargs -r sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g'
# framework attributes newer than API 29 (e.g. android:lStar, API 31) are unknown to framework-res 29
if [ -n "${STRIP_ATTRS:-android:lStar}" ]; then
  for a in ${STRIP_ATTRS:-android:lStar}; do
    grep -rl "$a" "$OUT/libres" | xargs -r sed -i "/<attr name=\"$a\"\/>/d; /<item name=\"$a\">/d; s/ $a=\"[^\"]*\"//g"
  done
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${SARGS[@]}" \
  -A "$BASE/src/main/assets" -I "$FW" -F "$OUT/resources.ap_" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
rm -rf "$OUT/assets"; cp -r "$BASE/src/main/assets" "$OUT/assets"
# a committed app R.java (fixed ids, pinned by res/values/public.xml) wins over aapt's copy
if [ -f "$BASE/src/main/java/com/galvitra/R.java" ]; then rm -f "$GEN/com/galvitra/R.java"; fi
