#!/usr/bin/env bash
# Unpacks the AARs, then Debian's aapt makes R (for the app and every library package) and the
# resource apk that Robolectric reads; last, the test config that points Robolectric at them.
set -euo pipefail
B=$(mkdir -p "$1" && cd "$1" && pwd); FRAMEWORK=$2; APP=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$B/aar" "$B/gen" "$B/test-config/com/android/tools"
res=(); pkgs=()
for a in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # aapt v1 wants <item type="id"> where aapt2 takes <id>, and knows no android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$APP/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" -S "$APP/src/main/res" "${res[@]}" -A "$APP/src/main/assets" \
  -J "$B/gen" -F "$B/resources.ap_" --extra-packages "$extra"
cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=food.togo.mecora
PROPS
