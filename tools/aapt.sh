#!/usr/bin/env bash
# Resources for the Maven build (run by exec-maven-plugin in generate-sources).
# Debian's aapt (v1) packages the app's res plus every AAR's res (extracted by tools/aar_overlay.py) into
# target/res.ap_ (binary resources + compiled manifest), writes R.java for the app package and for every
# AAR package, and writes com/android/tools/test_config.properties that points Robolectric at all of it.
set -euo pipefail
FRAMEWORK_RES="${1:-/usr/share/android-framework-res/framework-res.apk}"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
INDEX="$T/aar-res/index.tsv"
[ -f "$INDEX" ] || { echo "aapt.sh: $INDEX missing: run tools/aar_overlay.py first" >&2; exit 1; }
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
S_ARGS=(-S "$BASE/src/main/res")          # the app first: left-most wins
PKGS=()
while IFS=$'\t' read -r pkg res gav; do
  [ -n "$pkg" ] || continue
  [ "$pkg" = "$APP_PKG" ] || PKGS+=("$pkg")
  [ "$res" != "-" ] && S_ARGS+=(-S "$res")
done < "$INDEX"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/assets" "$T/aapt-manifest" "$T/generated-test-config/com/android/tools"
# aapt's framework-res (API 29) does not know the API 30 service types camera and microphone: it gets a copy of the
# manifest without foregroundServiceType; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -0 ttf -0 otf \
  -M "$T/aapt-manifest/AndroidManifest.xml" "${S_ARGS[@]}" -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" -F "$T/res.ap_" --extra-packages "$EXTRA"
cat > "$T/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: $T/res.ap_ and R.java for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
