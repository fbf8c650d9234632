#!/bin/bash
# app/aapt.sh PKG_LIST OUT_R_DIR OUT_APK  -- run from the project root
# Links src/main/res + every AAR res/ (from deps' unpack: "<package> <dir>" lines) against Debian's framework-res
# and writes R.java for the app, the package the code imports R from, and all library packages,
# plus the resource APK for Robolectric.
set -euo pipefail
list=$1 rdir=$2 apk=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
args=(-S src/main/res) pkgs=(com.passportparking.mobile.buffaloroam)
while read -r pkg dir; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done < "$list"
rm -rf "$rdir"; mkdir -p "$rdir" "$(dirname "$apk")"
assets=$(dirname "$apk")/merged-assets; rm -rf "$assets"; mkdir -p "$assets"   # AAR assets (e.g. ThreeTenABP's TZDB.dat)
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"/
while read -r pkg dir; do [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$assets"/; done < "$list"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
exec aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${args[@]}" \
  -A "$assets" --extra-packages "$extra" -J "$rdir" -F "$apk"
