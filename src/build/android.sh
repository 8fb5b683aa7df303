#!/bin/sh
# Puts the AndroidX AARs on Maven's class paths and makes their R classes and resource table.
# Maven copies the AARs to $1/aar/main and $1/aar/test; their classes go to $1/classes (test-only
# ones to $1/test-classes), and one aapt run over every main AAR's res/ writes the R sources to
# $1/generated-sources/r and the table that Robolectric reads to $1/resources.ap_.
set -e
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/assets"
packages=""
resources=""
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes="$T/classes"
    case "$aar" in
        */aar/test/*) [ -e "$T/aar/main/$name.aar" ] && continue; classes="$T/test-classes" ;;
    esac
    x="$T/aar/x/$name"
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    [ "$classes" = "$T/classes" ] || continue
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"
    if [ -d "$x/res" ]; then
        # aapt v1 reads <item type="id"> only, and the Android 10 framework lacks android:lStar.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"[^/]*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        resources="$resources -S $x/res"
    fi
done
packages=$(echo "$packages" | tr ':' '\n' | sed '/^$/d' | sort -u | paste -sd: -)
# Robolectric reads the manifest compiled into the table: the test manifest adds to the main one the
# activity that compose tests host their content in.
manifest=src/main/AndroidManifest.xml
[ -f src/test/AndroidManifest.xml ] && manifest=src/test/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$FRAMEWORK" $resources \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
