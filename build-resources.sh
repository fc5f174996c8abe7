#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the AndroidX and Cordova libraries onto the
# class path, compiles the app's, Capacitor's and the libraries' resources with Debian's aapt, and
# writes the libraries' R classes and the config with which Robolectric loads those resources.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for f in $t/deps/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/deps/test/*.aar; do unzip -qo "$f" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/test-classes; done
for f in $t/deps/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # Android 10's aapt wants <item type="id"> for <id>, and knows no android:lStar (put back below).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay --non-constant-id --extra-packages "$pkgs" -F $t/resources.ap_
rm $t/generated-sources/r/com/lorlevio/app/R.java
# Puts android:lStar (0x01010647) back into core's ColorStateListItem, which ColorStateListInflaterCompat reads.
perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_(alpha|lStar) = )(\d+)/$1.($3 + 1)/ge;
  s/^([ \t]*)(public static int ColorStateListItem_alpha )/$1public static int ColorStateListItem_android_lStar = 2;\n$1$2/m' \
  $(grep -rl 'ColorStateListItem = {' $t/generated-sources/r)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorlevio.app
PROPS
