#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs, compiles the resources
# with aapt into R.java and target/resources.ap_, and compiles the JNI stand-ins of stubs/ with gcc.
# Usage: tools/android-prepare.sh <target dir> <java home>
set -e
target=$1
java_home=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            # aapt v1 does not read AAPT2's short id items
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -path '*values*' -exec \
                    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            fi
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$out" && jar xf "$jar")
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

log=$target/aapt.log
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_" > "$log" 2>&1; then
    cat "$log"
    exit 1
fi

inc=(-I"$java_home/include" -I"$java_home/include/linux")
gcc -shared -fPIC -O2 "${inc[@]}" -o "$target/native/libhdminetsdk.so" stubs/hdminetsdk/hdminetsdk.c
gcc -shared -fPIC -O2 "${inc[@]}" -o "$target/native/libAac_Decode_Sdk.so" stubs/aacdecode/aac_decode.c -lfaad
