#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the AARs that it copied into target/, puts
# their classes on the class path, links the app's and the AARs' resources with aapt into R classes
# and target/resources.ap_, and writes the test_config.properties through which Robolectric finds
# the app.
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()

for aar in target/aars/*.aar target/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        target/test-aars/*) [ -e "target/aars/$name.aar" ] && continue; classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    dir=target/aar/$name
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
        # aapt 1 does not read aapt2's <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A src/main/assets -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.aldalix
EOF
