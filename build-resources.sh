#!/bin/sh
# Called by the pom: compiles the app's resources merged with the AARs' ones (aapt), generates
# the AAR packages' R classes and unpacks the AARs' classes where the compilers and tests see them.
set -e
cd target
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
res="" packages=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
    [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
    if [ -d "$d/res" ]; then
        # aapt v1 reads <item type="id"/> but not <id/>.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $d/res"
    fi
    [ -s "$d/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    -F resources.ap_ -J generated-sources/r --custom-package androidx.appcompat --extra-packages "${packages#:}"
