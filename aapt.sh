# Resources: unpacks the AARs, puts their classes on the class path, and has Debian's aapt make R and
# the resource package that Robolectric loads (run by maven-antrun-plugin in generate-sources).
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes/com/android/tools
res=""; pk=""
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] && find $d/res -name "*.xml" -path "*values*" -exec sed -i "s/<id name=/<item type=\"id\" name=/g" {} +
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk:$p"
done
# our packages whose R is not hand-written
pk="$pk:com.lanvitor.android.sdk.widget:com.lanvitor.android.sdk.fcprompt:com.lanvitor.android.sdk.prome:com.lanvitor.scs.kit"
# aapt refuses non-ASCII asset names: the JDK's jar adds those to the package after it (its entries carry the UTF-8 name flag)
assets=$t/assets-ascii; rm -rf $assets; mkdir -p $assets
for f in src/main/assets/*; do case "$(basename "$f")" in *[![:ascii:]]*) ;; *) cp "$f" $assets/;; esac; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages ${pk#:}
(cd src/main && for f in assets/*; do case "$(basename "$f")" in *[![:ascii:]]*) jar uf ../../$t/resources.ap_ "$f";; esac; done)
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$t/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.lanvitor.android.liveproducer
P
