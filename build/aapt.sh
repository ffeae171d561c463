#!/usr/bin/env bash
# Unpacks the support-library aars (classes onto the classpath) and runs Debian's aapt once for R.java
# of the app and every library package, and the resource apk that Robolectric reads.
set -euo pipefail
t=target
res=() pkgs=()
for scope in compile test; do
    [ -d "$t/aars/$scope" ] || continue
    out="$t/classes"; [ "$scope" = test ] && out="$t/aar-test-classes"
    mkdir -p "$out"
    for aar in "$t/aars/$scope"/*.aar; do
        dir="$t/aars/x/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
            for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
        fi
        if [ "$scope" = compile ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
