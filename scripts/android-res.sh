#!/usr/bin/env bash
# Called by Maven in generate-sources (see pom.xml), after maven-dependency-plugin
# copied the AAR dependencies to target/aar-files/main (compile+runtime scope)
# and target/aar-files/all (every scope).
#  1. installs Debian's aapt + android-framework-res (+ unzip) when missing (needs root)
#  2. unpacks each AAR to target/aar/<groupId.artifactId-version>/ and its classes.jar
#     (+ libs/*.jar) into target/classes; test-only AARs to target/aar-test/ and
#     target/test-classes (Maven puts no AAR on a class path; these two are on it)
#  3. runs aapt over src/main/res + every AAR's res/: R.java for the app package and
#     every library package -> target/generated-sources/r, resources -> target/resources.ap_
set -euo pipefail

basedir=$(cd "${1:-$(dirname "$0")/..}" && pwd)
target=$basedir/target
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  if [ "$(id -u)" != 0 ]; then
    echo "android-res.sh: needs 'apt-get install -y aapt android-framework-res unzip' (as root)" >&2
    exit 1
  fi
  echo "android-res.sh: installing aapt android-framework-res unzip" >&2
  apt-get update -qq >&2
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >&2
fi

# main AARs (compile/runtime scope) -> target/aar/<name>/, test-only AARs -> target/aar-test/<name>/
rm -rf "$target/aar" "$target/aar-test"
mkdir -p "$target/aar" "$target/aar-test" "$target/classes" "$target/test-classes"
for aar in "$target"/aar-files/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  if [ -e "$target/aar-files/main/$name.aar" ]; then dir=$target/aar/$name; classes=$target/classes
  else dir=$target/aar-test/$name; classes=$target/test-classes; fi
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # keep META-INF/*.kotlin_module (Kotlin finds top-level functions through it);
    # unzip exits 11 when the jar has no MANIFEST.MF to exclude
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$classes" -x META-INF/MANIFEST.MF || [ $? -eq 11 ]
  done
done

res_args=(-S "$basedir/src/main/res")
packages=()
for lib in "$target"/aar/*/; do
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  # a library's classes read <its package>.R whenever its R.txt lists symbols
  if [ -d "$lib/res" ] || [ -s "$lib/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case " ${packages[*]} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
done
# the image selector in src/main/java reads its own R, made from the app's res
packages+=(me.nereo.multi_image_selector)
extra=()
[ ${#packages[@]} -eq 0 ] || extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -A "$basedir/src/main/assets" \
  "${res_args[@]}" "${extra[@]}" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
