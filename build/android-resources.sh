#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test} and compiles the app's resources
# with Debian's aapt (aapt1) together with every AAR's res/:
#   target/aar/libs/*.jar          each main AAR's classes.jar (and its libs/*.jar): javac -extdirs
#   target/aar/classes/            all AAR classes, main and test, merged: the test class path
#   target/generated-sources/r/    R.java of the app's packages and of each AAR package
#   target/resources.ap_           the resource APK that Robolectric loads
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and $framework are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$aar/unpacked" "$aar/libs" "$aar/classes" "$aar/extra-res" "$target/generated-sources/r"
mkdir -p "$aar/unpacked" "$aar/libs" "$aar/classes" "$aar/extra-res/values" "$target/generated-sources/r"

# The first -S wins where two define the same resource: the app first, then the libraries,
# those that build on others before the ones they build on.
rank() {
  case $1 in
    com.google.android.material*|com.mikepenz*|com.google.android.exoplayer*) echo 1 ;;
    androidx.mediarouter*|com.google.android.gms*|com.google.firebase*) echo 2 ;;
    androidx.appcompat.appcompat-resources*) echo 5 ;;
    androidx.appcompat*) echo 4 ;;
    androidx.fragment*|androidx.activity*) echo 6 ;;
    androidx.core*) echo 8 ;;
    androidx.*) echo 7 ;;
    *) echo 3 ;;
  esac
}

res_args=() packages=()
for f in "$aar"/main/*.aar "$aar"/test/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  dir=$aar/unpacked/$name
  unzip -q -o "$f" -d "$dir"
  jars=()
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  [ -d "$dir/libs" ] && for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  for j in "${jars[@]}"; do
    unzip -q -o "$j" -d "$aar/classes"
    [[ $f == "$aar"/main/* ]] && cp "$j" "$aar/libs/$name-$(basename "$j")"
  done
  [[ $f == "$aar"/main/* ]] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    echo "$(rank "$name") $dir/res $pkg"
  fi
done | sort -n -k1,1 -s > "$aar/res-order.txt"

# aapt1 refuses a format on android: attributes inside a styleable (constraintlayout 2.x).
for v in "$aar"/unpacked/constraintlayout-*/res/values/values.xml; do
  [ -f "$v" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$v"
done
# aboutlibraries 7.x refers forward to an id it never declares.
echo '<resources><item type="id" name="libraryCreator"/></resources>' > "$aar/extra-res/values/ids.xml"

while read -r _ dir pkg; do
  res_args+=(-S "$dir"); packages+=("$pkg")
done < "$aar/res-order.txt"
res_args+=(-S "$aar/extra-res")

# The app's other R packages (classes outside ch.srf.android.newsapp that read their own R).
packages+=(ch.srf.android ch.srg.srgmediaplayer.fragment ch.srg.analytics)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

echo "aapt: R classes generated:"
(cd "$target/generated-sources/r" && find . -name R.java | sed 's|^\./||; s|/R\.java$||; s|/|.|g' | sort | sed 's/^/  /; s/$/.R/')
