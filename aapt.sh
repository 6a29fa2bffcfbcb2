# Called by Maven before compiling: puts the AARs' classes on the classpath and packages the resources with aapt.
set -e
cd target; mkdir -p ex r classes test-classes
for d in aar/*; do
  out=classes; [ $d = aar/test ] && out=test-classes
  for a in $d/*.aar; do
    x=ex/$(basename $a .aar); unzip -qo $a -d $x; [ ! -f $x/classes.jar ] || unzip -qo $x/classes.jar -d $out
    [ $out = classes -a -d $x/res ] && res="$res -S $x/res"
  done
done
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' ex/*/res/values/values.xml
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -m -J r \
  --extra-packages androidx.activity:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
javac -d classes $(find r -name R.java ! -path '*/david/*')
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.david.hydroflux\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
