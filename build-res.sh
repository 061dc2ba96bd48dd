#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes or target/test-classes), then packages
# src/main/res with the libraries' res into target/resources.ap_ with Debian's aapt (v1)
# and writes the libraries' R classes to target/generated-sources/r. Run by Maven (antrun).
set -euo pipefail
T=target; rm -rf $T/aars $T/r-raw $T/generated-sources/r; mkdir -p $T/classes $T/test-classes $T/generated-sources/r
resdirs=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  { tr ':' '\n' < $T/aars-$kind.txt; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    d=$T/aars/$kind/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    true
  done
done
for d in $T/aars/main/*; do
  [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
  grep -rl 'name="android:lStar"' "$d/res" | xargs -r sed -i 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' || true
  resdirs+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/r-raw
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r-raw \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is hand-written in src/main/java; keep only the libraries' R classes.
(cd $T/r-raw && find . -name R.java ! -path ./ro/alrezo/portofeldigital/R.java -exec cp --parents {} ../generated-sources/r/ \;)
