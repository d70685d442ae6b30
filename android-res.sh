#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path and has
# Debian's aapt make R and the resources .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aars/*.aar; do
    d=${f%.aar}
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
# AAR classes (and their bundled jars) go into target/classes, which is on every class path.
for d in $T/aars/*/; do
    [ "$d" = $T/aars/androidx.test.monitor/ ] && continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
        if [ -f "$j" ]; then unzip -qqo "$j" -x "META-INF/*" -d $T/classes || [ $? = 11 ]; fi
    done
done
# Resources of the UI libraries the app's layouts and themes use.
args=() pkgs=()
cd $T/aars
libs=(com.android.support.*/ uk.co.chrisjenx.calligraphy/ com.github.f0ris.sweetalert.library/
      com.pnikosis.materialish-progress/ com.github.paolorotolo.appintro/ com.facebook.android.*/)
cd ../..
for a in "${libs[@]}"; do
    d=$T/aars/${a%/}
    [ -d $d/res ] && args+=(-S $d/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --custom-package com.dratara.base --extra-packages "$extra" \
    -F $T/resources.ap_
