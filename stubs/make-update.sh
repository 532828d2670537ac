#!/bin/bash
# Makes an update folder for the update server stand-in (UpdateServer.java): a real APK, built by
# aapt from a manifest and signed by apksigner with the key the build made for this machine's phone
# (target/stubs/signer.p12), and its android-release.json.
# Usage: bash stubs/make-update.sh FOLDER VERSION_CODE [VERSION_NAME] [PACKAGE] [KEYSTORE]
set -euo pipefail
folder=$1 code=$2 name=${3:-1.$2} package=${4:-de.talroto.kreativcenter}
keystore=${5:-$(dirname "$0")/../target/stubs/signer.p12}
file=RAC-Kreativcenter-Android-$name.apk
work=$(mktemp -d)
mkdir -p "$folder"
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="34" />
    <application android:label="RAC Kreativcenter" />
</manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/raw.apk"
zipalign -f 4 "$work/raw.apk" "$work/aligned.apk"
apksigner sign --v4-signing-enabled false --ks "$keystore" --ks-pass pass:changeit --out "$folder/$file" "$work/aligned.apk"
rm -rf "$work"
cat > "$folder/android-release.json" <<JSON
{"packageName": "$package", "version": "$name", "versionCode": $code, "file": "$file",
 "sha256": "$(sha256sum "$folder/$file" | cut -d' ' -f1)", "bytes": $(stat -c %s "$folder/$file")}
JSON
