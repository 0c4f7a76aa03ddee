#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources, from the project root):
# unpacks every AAR listed in target/aars.txt, puts its classes into target/classes,
# and runs Debian's aapt over the app's res and assets, then each AAR's res, giving
# R for the app and each library, and target/app-resources.ap_ for Robolectric.
set -euo pipefail
T=${AAPT_TARGET:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.garsano.reader_scanner
command -v aapt >/dev/null && [[ -f $FRAMEWORK ]] || {
  echo "aapt: install Debian's aapt and android-framework-res first" >&2; exit 1; }

stamp=$( { cat "$T/aars.txt"; echo; cat "$0" src/main/AndroidManifest.xml;
           find src/main/res src/main/assets -type f -print0 2>/dev/null | sort -z | xargs -0 cat || true; } | md5sum | cut -d' ' -f1)
if [[ -f $T/aapt.stamp && $(cat "$T/aapt.stamp") == "$stamp" && -f $T/app-resources.ap_ ]]; then
  echo "aapt: resources up to date"; exit 0
fi

rm -rf "$T/aar" "$T/generated-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-res/values" "$T/generated-sources/aapt"
res_dirs=() lib_pkgs=()
while IFS= read -r aar; do
  [[ -z $aar ]] && continue
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  for j in "$dir"/libs/*.jar; do [[ -f $j ]] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt v1 wants <item type="id"> for <id>, and no format on android: attrs inside styleables
    find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -pi -e \
      's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g'
    res_dirs+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    [[ -n $pkg && $pkg != "$APP_PKG" ]] && lib_pkgs+=("$pkg")
  fi
done < <(tr ':' '\n' < "$T/aars.txt"; echo)

# ids that layouts use as @id/x before the @+id/x that makes them
{ echo '<resources>'
  grep -rhoP '@\+id/\K[A-Za-z0-9_.]+' src/main/res "$T"/aar/*/res 2>/dev/null | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/generated-res/values/ids.xml"

printf '%s\n' "${res_dirs[@]}" > "$T/resdirs.txt"
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" -S "$T/generated-res" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/app-resources.ap_"

# R for each library: subclasses of the app's R classes, which the JVM resolves through
app_r=$T/generated-sources/aapt/${APP_PKG//.//}/R.java
perl -pi -e 's/public static final class (\w+)/public static class $1/' "$app_r"
kinds=$(perl -ne 'print "$1\n" if /public static class (\w+)/' "$app_r")
for pkg in $(printf '%s\n' "${lib_pkgs[@]}" | sort -u); do
  d=$T/generated-sources/aapt/${pkg//.//}; mkdir -p "$d"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $APP_PKG.R.$k {}"; done
    echo "}"; } > "$d/R.java"
done
echo "$stamp" > "$T/aapt.stamp"
echo "aapt: R for $APP_PKG and ${#lib_pkgs[@]} libraries"
