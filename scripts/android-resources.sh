#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and runs aapt over the app's and the AARs' resources:
# R.java for com.talratia, com.mellania.android.shared and each AAR package, and the resources file
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
build=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aars" "$build/classes" "$build/test-classes" "$build/generated-sources/r"
res_args=() packages=(com.mellania.android.shared)
unpack() { # list-file target-classes-dir with-resources
  local list=$1 dest=$2 with_res=$3
  [ -s "$list" ] || return 0
  tr ':' '\n' < "$list" | while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    local dir="$build/aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$dest" && unzip -qo "$jar" -x 'META-INF/*'); fi
      done
      if [ -d "$dir/res" ]; then
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      fi
    fi
    if [ "$with_res" = yes ]; then echo "$dir"; fi
  done
}
while IFS= read -r dir; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done < <(unpack "$build/app-aars.txt" "$build/classes" yes)
unpack "$build/test-aars.txt" "$build/test-classes" no >/dev/null
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$top/src/main/res" "${res_args[@]}" "${assets[@]}" -J "$build/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$build/resources.ap_"
