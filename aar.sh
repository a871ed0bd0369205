#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs in target/aar on the class path and
# builds the R classes of this library and of every AAR with Debian's aapt.
set -e
cd target
rm -rf aars r && mkdir -p aars r classes
packages=""
resources=""
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name=".."/> nor android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
            -e 's/android:lStar/android_lStar/g' \
            -e 's/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        resources="$resources -S $dir/res"
    fi
done
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ../src/main/AndroidManifest.xml)
sed "s/\${applicationId}/$package/g" ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages "${packages#:}"
javac --release 17 -nowarn -d classes $(find r -name R.java)
