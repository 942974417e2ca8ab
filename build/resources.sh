#!/bin/sh
# Unpacks the AARs that Maven copied (classes into the class folders, resources for aapt) and runs
# Debian's aapt: R for the app, for the adapter library and for each AAR package, and the
# resource APK that Robolectric reads through test_config.properties.
set -e
t=target
res=""
pkgs="com.prirovex.mahads"
for scope in main test; do
    classes=$t/classes
    [ $scope = test ] && classes=$t/test-classes
    mkdir -p $classes $t/aar
    for aar in $t/aar-$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$t/aar/$name
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $classes
        done
        # The pre-AndroidX support libraries are there for their classes alone (Glide 3).
        case $name in com.android.support.*|android.arch.*) continue ;; esac
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt (v1) reads no AAPT2 <id name="x"/>.
            find "$dir/res" -name '*.xml' -path '*values*' -exec \
                sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
            res="$res -S $dir/res"
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
rm -rf $t/aar-main $t/aar-test
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$t/resources.ap_
android_custom_package=studio.solrivel.voicechanger
END
