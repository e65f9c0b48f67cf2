#!/usr/bin/env bash
# Puts the AndroidX/Material/Volley AARs on the class path and makes R with Debian's aapt.
# Run by Maven in generate-sources from the project folder: the AARs were copied to target/aars.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/generated-sources/r
rm -rf target/aar "$gen"
mkdir -p target/aar target/classes "$gen"

res_args=()
packages=(com.belratro.core)
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # the library's classes (and any jars it ships) go straight onto the class path
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 rejects three forms that these AARs use
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
            -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ -d "$dir/res" ] && packages+=("$package")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F target/resources.ap_

# The app's R with open nested classes, and for each library package an R whose nested classes
# extend them: the libraries' bytecode reads their own R, static fields are inherited.
app_r=$gen/com/belratro/inbound/R.java
sed -i -e 's/^public final class R/public class R/' -e 's/public static final class/public static class/' "$app_r"
kinds=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$app_r")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$package" = com.belratro.inbound ] && continue
    dir=$gen/${package//.//}
    mkdir -p "$dir"
    {
        echo "package $package;"
        echo "public final class R {"
        for kind in $kinds; do echo "    public static final class $kind extends com.belratro.inbound.R.$kind {}"; done
        echo "}"
    } > "$dir/R.java"
done
