#!/usr/bin/env bash
# Called by Maven (generate-sources): opens the AARs that maven-dependency-plugin copied, puts their
# classes on the class paths and links every resource with aapt into target/resources.ap_ and the
# libraries' R classes. The app keeps its committed R.java: res/values/public.xml pins its ids.
# Arguments: the target folder and Capacitor's src/main folder.
set -euo pipefail
destino=$1
capacitor=$2

abrir() { # abrir <folder of AARs> <classes folder>
    for aar in "$1"/*.aar; do
        carpeta=${aar%.aar}
        rm -rf "$carpeta"
        unzip -q -o "$aar" -d "$carpeta"
        for jar in "$carpeta"/classes.jar "$carpeta"/libs/*.jar; do
            [ ! -f "$jar" ] || unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
    done
}
mkdir -p "$destino/classes" "$destino/test-classes"
abrir "$destino/aar/main" "$destino/classes"
abrir "$destino/aar/test" "$destino/test-classes"

recursos=()
paquetes=com.getcapacitor.android
for carpeta in "$destino"/aar/main/*/; do
    [ -d "$carpeta/res" ] || continue
    # aapt v1 doesn't know the <id name="x"/> shorthand.
    find "$carpeta/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$carpeta/res")
    paquetes+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$carpeta/AndroidManifest.xml" | head -n 1)
done

generadas="$destino/generated-sources/aapt"
rm -rf "$generadas" && mkdir -p "$generadas"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$destino/aar/android-all-14.jar" \
    -S src/main/res -S "$capacitor/res" "${recursos[@]}" -A src/main/assets -A "$capacitor/assets" \
    --extra-packages "$paquetes" -J "$generadas" -F "$destino/resources.ap_"
rm "$generadas/app/privolia/vendedor/R.java"
