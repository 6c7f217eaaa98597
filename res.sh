#!/bin/bash
# Run by Maven: unpacks the AARs, builds resources and library R classes with aapt for Robolectric.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res) pk=
for a in target/aar/*.aar; do
    d=${a%.aar}; unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    find $d/res -path '*/values*.xml' -exec sed -i -E \
        's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    res+=(-S $d/res)
    [ -s $d/R.txt ] && pk+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/gen target/assets target/classes/com/android/tools
cp -r src/main/assets/. $C/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S $C/res -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk \
    --custom-package com.getcapacitor.android --extra-packages ${pk#:}
printf 'android_%s\n' resource_apk=$PWD/target/app.apk merged_manifest=$PWD/src/main/AndroidManifest.xml \
    > target/classes/com/android/tools/test_config.properties
