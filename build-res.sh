#!/usr/bin/env bash
# Called by the build (pom.xml) with every AAR file: unpacks each one, puts its classes into
# target/classes, then makes R for the app and each library with Debian's aapt, and the resource apk
# that Robolectric reads.
set -euo pipefail
res=() pkgs=()
mkdir -p target/classes target/generated-sources/r
for aar in "$@"; do
    dir=target/aar/$(echo "$aar" | tr '/:\\' '___')
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf target/generated-sources/r/*
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_
javac -nowarn --release 8 -d target/classes $(find target/generated-sources/r -name R.java)
