#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aars/{main,test}/*.aar.
#  1. AAR classes (classes.jar + libs/*.jar) -> target/classes (main) / target/test-classes (test)
#  2. Debian aapt: R.java for every library package + target/resources.ap_ for Robolectric
#  3. gcc: target/native/lib<name>.so for JNA
set -euo pipefail
BASE=$1; TARGET=$2; APP_PKG=$3; FRAMEWORK_RES=$4
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/aapt

# ---- 1. classes ---------------------------------------------------------------------------
# the test copy also holds the main AARs: keep only the test-only ones there
for a in "$AARS"/test/*.aar; do [ ! -e "$AARS/main/$(basename "$a")" ] || rm "$a"; done
for a in "$AARS"/*/*.aar; do           # explode each AAR next to itself (aars/<scope>/<name>/)
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
done
unpack_classes() {   # $1 = aars/<scope>, $2 = destination dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # refuse silent clobbering of Kotlin module files (two AARs with one module name would lose top-level functions)
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        if [ -e "$2/$km" ] && ! unzip -p "$j" "$km" | cmp -s - "$2/$km"; then echo "clash: $km ($j)" >&2; exit 1; fi
      done
      unzip -qo "$j" -d "$2"
    done
  done
  rm -rf "$2/module-info.class" "$2/META-INF/MANIFEST.MF" "$2/META-INF/versions"
}
unpack_classes "$AARS/main" "$TARGET/classes"
unpack_classes "$AARS/test" "$TARGET/test-classes"

# ---- 2. resources ---------------------------------------------------------------------------
RES=$TARGET/aar-res          # patched copies of the AARs' res/ folders
rm -rf "$RES" "$GEN"; mkdir -p "$RES" "$GEN"
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a package needs an R class when its AAR declares resources (R.txt not empty)
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$name"
    S_ARGS+=(-S "$RES/$name")
  fi
done
# aapt 10 links against the API 29 framework-res.apk: it does not know attributes added later
# (android:lStar is API 31). Drop those references from the copies.
grep -rl 'android:lStar' "$RES" | xargs -r sed -i '/android:lStar/d'
# aapt2 shorthand that aapt 1 rejects ("Found tag id where item is expected")
grep -rl '<id ' "$RES" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# Manifest for Robolectric: binary-resources mode parses the one compiled into resources.ap_ (and
# test_config.properties names the text copy). It is the app's own plus what the test libraries'
# manifests would have merged in (ui-test-manifest: androidx.activity.ComponentActivity for createComposeRule()).
mkdir -p "$TARGET/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$TARGET/test-manifest/AndroidManifest.xml"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TARGET/test-manifest/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$EXTRA"

# The app package keeps its hand-written R.java (src/main/java); check the fixed ids agree, then drop ours.
APP_R="$GEN/${APP_PKG//.//}/R.java"
for want in "ic_launcher=0x7f0c0000" "ic_launcher_round=0x7f0c0001" "app_name=0x7f0d001c" \
            "Theme_LanreZa=0x7f0e010f" "network_security_config=0x7f100000"; do
  grep -q "int ${want};" "$APP_R" || { echo "aapt did not assign $want" >&2; grep -n "${want%%=*}=" "$APP_R" >&2; exit 1; }
done
rm "$APP_R"

# ---- 3. native library: the stand-in for the core (stubs/lanreza_ffi), where JNA looks ------------
mkdir -p "$TARGET/native"
gcc -shared -fPIC -O2 -Wall -o "$TARGET/native/liblanreza_ffi.so" "$BASE/stubs/lanreza_ffi/lanreza_ffi.c" -lpthread
echo "android-prepare: ${#PKGS[@]} R packages, $(( ${#S_ARGS[@]} / 2 )) res dirs"
