#!/bin/sh
# Run by exec-maven-plugin (generate-sources) from the project root.
# Input : target/aar/main/*.aar and target/aar/test/*.aar (maven-dependency-plugin copy-dependencies)
# Output: AAR classes unpacked into target/classes (main) / target/test-classes (test-only),
#         R.java (app + extra + library packages) in target/generated-sources/r,
#         compiled resources + binary manifest in target/resources.ap_ (read by Robolectric).
set -eu
T="$(pwd)/target"
FW=/usr/share/android-framework-res/framework-res.apk
EXTRA_PACKAGES="kg.onlinetaxi.ultraosh"

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# unpack <aar> <classes-dest>
unpack() {
  d="$T/aar/x/$(basename "$1" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}

res=""
pkgs="$EXTRA_PACKAGES"
for aar in "$T"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  d="$T/aar/x/$(basename "$aar" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/> (lifecycle, savedstate)
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  # library classes refer to <their package>.R -> generate R there too (only libs that have resources)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs:$pkg"
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes"
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FW" \
  -S src/main/res $res \
  -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" \
  -F "$T/resources.ap_"
