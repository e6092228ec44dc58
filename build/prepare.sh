#!/bin/bash
# Build steps that Maven has no plugin for, run by pom.xml before compiling:
# the AARs' classes onto the class path, R and the resource package by Debian's aapt,
# the libdatas_lib stand-in by gcc, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=$2
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/native" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqn "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqn "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/libdatas_lib/datas_lib.c -o "$t/native/libdatas_lib.so"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=tw.com.privaza.taiwanradio
END
# Stand-in server (stubs/server): a self-signed certificate for localhost, the trust store that
# lets the app's JVM trust it (javax.net.ssl.trustStore), the looped live MP3 stream and the
# notice clip; each made once. Audio needs sox, lame and espeak-ng; without them the build goes on
# and the server answers its streams with 503.
keytool="$java_home/bin/keytool"
if [ ! -f "$t/server.p12" ]; then
  rm -f "$t/server-trust.p12"
  "$keytool" -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$t/server.p12" -storepass changeit
fi
if [ ! -f "$t/server-trust.p12" ]; then
  "$keytool" -exportcert -rfc -alias localhost -keystore "$t/server.p12" -storepass changeit -file "$t/server.crt"
  "$keytool" -importcert -noprompt -alias localhost -file "$t/server.crt" -storetype PKCS12 \
    -keystore "$t/server-trust.p12" -storepass changeit
fi
if [ ! -f "$t/stream.mp3" ] || [ ! -f "$t/notice.mp3" ]; then
  bash stubs/server/make-audio.sh "$t" || echo "prepare.sh: no stand-in server audio (needs sox, lame, espeak-ng)" >&2
fi
