#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied
# the AARs to target/aar/{main,test}/*.aar.
#  1. unpack each AAR to target/aar/{main,test}/<name>/ and its classes.jar (+ libs/*.jar)
#     into target/classes (main) or target/test-classes (test-only AARs)
#  2. aapt: compile src/main/res together with every AAR's res/ ->
#       R.java for the app and for every AAR package that has resources (same ids)
#         -> target/generated-sources/r   (added as a source root by the pom)
#       resource apk for Robolectric -> target/resources.ap_
# Usage: build-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
basedir=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/r

unpack() { # <dir with *.aar> <class output dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res_args=(-S "$basedir/src/main/res")   # first -S wins: app resources override libraries
pkgs=()
for dir in "$target"/aar/main/*/; do
  if [ -n "$(ls -A "${dir}res" 2>/dev/null)" ]; then res_args+=(-S "${dir}res"); fi
  [ -s "${dir}R.txt" ] || continue        # AAR without resources -> no R class needed
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)
  case " ${pkgs[*]-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
done

rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/resources.ap_"
