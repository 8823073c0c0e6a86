#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes and
# links every resource (the app's, the libraries' and Capacitor's) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/aar $T/generated-sources/r
res=(-S src/main/res); pkgs=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
    # aapt v1 reads no <id> tag, and Debian's framework-res has no android:lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=\("[^"]*"\)[^/]*\/>/<item type="id" name=\1\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -S $CAP/res -A src/main/assets -A $CAP/assets \
  --extra-packages "$pkgs" -F $T/resources.apk -J $T/generated-sources/r
# R.java stays as written in src/main/java.
rm $T/generated-sources/r/dev/elrorio/workspace/R.java
sed -i 's/\(public static int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \2;/' \
  $T/generated-sources/r/androidx/core/R.java
