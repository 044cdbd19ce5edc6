#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, for Maven's generate-sources phase: unpacks the AARs
# that Maven copied to target/aar, puts their classes beside the app's, writes the libraries' R classes
# and target/app.ap_, the resource APK that Robolectric reads (src/test/resources/com/android/tools).
# The app's own R is src/main/java/com/calveto/play/R.java; res/values/public.xml keeps its ids.
set -euo pipefail
t=target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    d="$t/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/MANIFEST.MF'
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done

# aapt v1 knows no <id> element, only <item type="id">.
sed -i 's/<id name=/<item type="id" name=/' "$t"/aars/*/res/values/values.xml
# Debian's framework-res (API 29) has no android:lStar (API 31): drop it from androidx.core's
# ColorStateListItem, and keep its R field, pointing at the library's own lStar attribute.
sed -i '/"android:lStar"/d' "$t"/aars/*/res/values/values.xml

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/app.ap_"

rm "$t/generated-sources/r/com/calveto/play/R.java"
find "$t/generated-sources/r" -name R.java -exec sed -i \
    's/\(int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
