#!/bin/bash
# Build step run by Maven in generate-sources: unpacks every AAR dependency (its classes.jar and
# libs/*.jar into target/classes, its res for aapt), then runs Debian's aapt once to make R.java
# for the app and for every library package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r"
IFS=: read -ra aars < "$T/aars.txt" || true
# material's resources go first: aapt keeps the first -S, and a library must come before the
# libraries it builds on.
mapfile -t aars < <(printf '%s\n' "${aars[@]}" | grep '/material/'; printf '%s\n' "${aars[@]}" | grep -v '/material/')
res=(-S src/main/res)
pkgs=()
for aar in "${aars[@]}"; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/bonanzaclientes.ap_"

# The server stand-in's TLS key (for the HTTPS hosts the app calls) and the trust store that runs
# and tests point javax.net.ssl.trustStore at.
if [ ! -f "$T/standin-trust.p12" ]; then
  rm -f "$T/standin-key.p12" "$T/standin.crt"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:maps.googleapis.com,dns:fcm.googleapis.com,dns:router.project-osrm.org \
    -keystore "$T/standin-key.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore "$T/standin-key.p12" -storetype PKCS12 \
    -storepass changeit -file "$T/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$T/standin.crt" \
    -keystore "$T/standin-trust.p12" -storetype PKCS12 -storepass changeit
fi
