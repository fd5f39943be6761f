#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path
# (target/classes), links src/main/res with the libraries' res into target/resources.ap_
# with Debian's aapt, and compiles the libraries' R classes. The app's R stays the
# committed src/main/java/com/mellalio/member/R.java (its ids are pinned in public.xml).
set -euo pipefail
cd "$(dirname "$0")"
target=target
gen=$target/generated-r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/classes" "$gen"

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 against the API 29 framework needs these rewrites of the unpacked copies.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        case "$dir" in *core-splashscreen*) rm -rf "$dir/res/values-v31" ;; esac
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mapfile -t packages < <(printf '%s\n' "${packages[@]}" | sort -u)
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$gen" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"
