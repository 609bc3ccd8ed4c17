#!/usr/bin/env bash
# Puts the AARs' classes where kotlinc, javac and surefire look (target/classes, test-only ones in
# target/test-classes) and makes R and the resource package with aapt. Argument: the target folder.
set -euo pipefail
target=$1
base=$(dirname "$target")
unpack() { # aar-list classes-folder
    { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        artifact=$(basename "$(dirname "$(dirname "$aar")")")
        group=$(dirname "$(dirname "$(dirname "$aar")")")
        dir="$target/aar/$(basename "$group")-$artifact"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" "$2"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
            done
        fi
        echo "$dir"
    done
}
mapfile -t main < <(unpack "$target/aars-main.txt" "$target/classes")
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null
res=(-S "$base/src/main/res")
packages=()
for dir in "${main[@]}"; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
