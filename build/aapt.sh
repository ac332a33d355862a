#!/usr/bin/env bash
# Unpacks the AARs that the initialize phase copied to target/aar, then runs Debian's aapt over the app's res and theirs:
# R.java for the app and each library package, and the resources apk that Robolectric reads
# (named in com/android/tools/test_config.properties on the test class path).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
aar=$out/aar
for a in "$aar"/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$OLDPWD/$a" classes.jar res AndroidManifest.xml)
done
# aapt1 rejects <id name="x"/> in values (lifecycle, savedstate): write it as <item type="id" name="x"/>.
for v in "$aar"/*/res/values/values.xml; do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
done
res=(-S src/main/res)
packages=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R.java is part of the sources.
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && packages+=("$p")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p $out/generated-sources/r $out/test-classes/com/android/tools
# Packaged already and no resource changed since: nothing to do.
[ -f $out/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $([ -d src/main/assets ] && echo src/main/assets) -newer $out/resources.ap_ | head -n 1)" ] ||
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r --extra-packages "$extra" \
  -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welranor.myneoapp
PROPS
# Maven puts no AAR on a class path: their classes go to target/classes, on every class path.
if [ ! -f $out/classes/.aar-classes ]; then
  mkdir -p $out/classes
  for j in "$aar"/*/classes.jar; do (cd $out/classes && jar xf "../../$j"); done
  rm -rf $out/classes/META-INF && touch $out/classes/.aar-classes
fi
