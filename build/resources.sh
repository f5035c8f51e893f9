#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt2 (run by Maven in generate-sources,
# after Maven copies the AARs into target/aars). Writes target/resources.apk, R for the library
# packages, the AARs' classes into target/classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; G=$T/generated-sources/r; W=$T/res-work
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$G" "$W"; mkdir -p "$G" "$W/lstar/res/values" "$W/zips" "$T/classes" "$T/test-classes/com/android/tools"

# framework-res.apk (API 29) lacks android:attr/lStar (API 31), which androidx.core names.
cat > "$W/lstar/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$W/lstar/res/values/attrs.xml" <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -I "$FRAMEWORK" -F "$W/lstar.apk"

# The first commit's two R.java files keep their ids: pin every field of them.
for r in src/main/java/cc/welbetix/xpclock/R.java src/main/java/androidx/fragment/R.java; do
  awk '/class [a-z]+ \{/ { type = $5 } type != "styleable" && /public static int/ {
         gsub(/;/, ""); name = $4; v = $6; if (type == "style") gsub(/_/, ".", name)
         if (v !~ /^0x/) v = sprintf("0x%08x", v)
         print "cc.welbetix.xpclock:" type "/" name " = " v }' "$r"
done > "$W/ids.txt"

packages=(); zips=()
for file in "$T"/aars/*.aar; do
  aar=$W/aars/$(basename "$file" .aar); mkdir -p "$aar"; unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ]; then
    name=$(basename "$aar")
    aapt2 compile --dir "$aar/res" -o "$W/zips/$name.zip"
    zips+=(-R "$W/zips/$name.zip")
    [ "$package" != androidx.fragment ] && packages+=("$package")
  fi
done
aapt2 compile --dir src/main/res -o "$W/app.zip"
aapt2 link -o "$T/resources.apk" -I "$FRAMEWORK" -I "$W/lstar.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${zips[@]}" -R "$W/app.zip" \
  -A src/main/assets --java "$G" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --stable-ids "$W/ids.txt"
# The project's own R classes stay.
rm -f "$G/cc/welbetix/xpclock/R.java" "$G/androidx/fragment/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cc.welbetix.xpclock
X
