#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs, puts their classes on the class
# paths, compiles all resources with Debian's aapt into target/resources.apk, writes the library R
# classes and Robolectric's test_config.properties, and makes the host settings and keys that the
# stand-ins in stubs/ need. Usage: bash resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aars $t/assets $t/generated-sources/r
mkdir -p $t/aars $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools $t/stubs
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # androidx.test (monitor, espresso) comes with Robolectric and belongs on the test class path only.
    case "$aar" in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/> inside values.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# androidx.core declares android:lStar (API 31), which Debian's Android 10 framework lacks.
mkdir -p $t/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $framework -F $t/lstar.apk
cp -r "$cap/assets/." $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $t/assets -I $framework -I $t/lstar.apk -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$extra" -F $t/resources.apk 2>&1 \
    | { grep -v 'ResourceType W' || true; }
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=de.talroto.kreativcenter
PROPS
# Host settings: the servers' names point at this machine, where stubs/ serves them.
printf '127.0.0.1 localhost updates.example\n127.0.0.2 www.license-service.example\n' > $t/hosts
s=$t/stubs
if [ ! -f $s/server.p12 ]; then
    keytool -genkeypair -keystore $s/server.p12 -storepass changeit -alias server -keyalg RSA \
        -dname CN=updates.example -ext SAN=dns:updates.example,dns:www.license-service.example -validity 3650 2>/dev/null
    keytool -exportcert -keystore $s/server.p12 -storepass changeit -alias server -file $s/server.cer 2>/dev/null
    keytool -importcert -noprompt -keystore $s/trust.p12 -storepass changeit -alias server -file $s/server.cer 2>/dev/null
fi
# The key that signs the installed app and its updates on this machine's phone.
[ -f $s/signer.p12 ] || keytool -genkeypair -keystore $s/signer.p12 -storepass changeit -alias app \
    -keyalg RSA -dname CN=Kreativcenter -validity 3650 2>/dev/null
