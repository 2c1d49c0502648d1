#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved into target/aars
# onto the class path (target/classes), then links the app's and the AARs' resources with aapt into
# R classes (target/generated-sources/r) and a resource table (target/resources.ap_) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(); pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# The app's other R packages: each module's own, and the four that the code names under host.stjin.cometin.
for m in ambientdisplay applock betterrotation caffeine darkerbrightness fliptoshhh headsup immersive \
         parallel pocketmode remapassistant shakeactions sync; do pkgs+=("host.stjin.cometin_$m"); done
pkgs+=(host.stjin.cometin.cometin_ambientdisplay host.stjin.cometin.cometin_darkerbrightness \
       host.stjin.cometin.cometin_headsup host.stjin.cometin.cometin_sync)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^host.stjin.cometin$' | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" "${assets[@]}" -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=host.stjin.cometin
PROPS
# What the Android build would generate as BuildConfig: only the fields the code reads.
cat > $T/generated-sources/r/host/stjin/cometin/BuildConfig.java <<JAVA
package host.stjin.cometin;

public final class BuildConfig {
  public static final String APPLICATION_ID = "host.stjin.cometin";
  public static final String BUILD_TYPE = "production";
}
JAVA
# The stand-in server's host names (stubs/server/hosts), pointed at a loopback address of this
# checkout's own, so that checkouts testing side by side on one machine don't share a server.
addr="127.0.0.$(( $(printf '%s' "$PWD" | cksum | cut -d' ' -f1) % 250 + 2 ))"
sed "s/^127\.0\.0\.1 /$addr /" stubs/server/hosts > $T/hosts
