#!/usr/bin/env bash
# Makes R (target/generated-sources/aapt) and the resource apk Robolectric reads (target/resources.ap_)
# from src/main/res and the AARs' res, listed by scripts/prepare.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/aapt
mkdir -p $out
res=()
while IFS= read -r d; do res+=(-S "$d"); done < .aar/res-dirs.txt
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    -J $out --extra-packages "$(paste -sd: .aar/packages.txt)" \
    -F target/resources.ap_
