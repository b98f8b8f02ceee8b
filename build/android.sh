#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class path, res/ for aapt), links the
# app's resources with Debian's aapt into R classes and a resource apk, and writes the files
# Robolectric and the stand-in backend's host names need.
# Usage: android.sh <build dir> <application id> <framework-res.apk>
set -euo pipefail
target=$1 app_id=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
packages=() res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -q -o "$aar" classes.jar -d "$target/aar/test" && unzip -q -o "$target/aar/test/classes.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
# The resource table takes the application id too, so getIdentifier(name, type, packageName) finds them.
mkdir -p "$target/aapt" && sed "s/package=\"framework.base\"/package=\"$app_id\"/; s/\${applicationId}/$app_id/g" \
  "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --custom-package framework.base \
  --rename-manifest-package "$app_id" --extra-packages "$extra" \
  -A "$target/assets" -F "$target/resources.ap_"
# Tests also run the screens that branch on the application id as these ids (framework.base.AppIdRunner):
# the same resources linked once more under each id, into app-ids/<id>/.
for id in com.example.vblsupercup com.example.lnvtv; do
  mkdir -p "$target/app-ids/$id"
  sed "s/package=\"framework.base\"/package=\"$id\"/; s/\${applicationId}/$id/g" \
    "$base/src/main/AndroidManifest.xml" > "$target/app-ids/$id/AndroidManifest.xml"
  aapt package -f --auto-add-overlay --no-version-vectors -M "$target/app-ids/$id/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I "$framework" -A "$target/assets" -F "$target/app-ids/$id/resources.ap_"
done
# The merged manifest as the app runs it (its package is the application id).
sed "s/package=\"framework.base\"/package=\"$app_id\"/; s/\${applicationId}/$app_id/g" \
  "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=framework.base
PROPS
# Host names that the code names outright reach the stand-in backend on this machine.
hosts=(localhost api.mediaservice.example apps.mediaservice.example http.backend.example
  api.backend.example chat.backend.example apihub.sams-server.de apps.sportsapp.example api.vimeo.com
  league-api.example www.first-league.example www.second-league.example www.league-one.example
  www.league-two.example www.league-three.example)
printf '127.0.0.1 %s\n' "${hosts[@]}" > "$target/hosts"
# The stand-in's TLS key pair for those names; surefire's argLine makes the test run trust it.
[ -f "$target/backend.p12" ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=localhost -storetype PKCS12 -keystore "$target/backend.p12" \
  -storepass stand-in -keypass stand-in -ext "SAN=$(printf 'dns:%s,' "${hosts[@]}")ip:127.0.0.1"
