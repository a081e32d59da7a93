#!/usr/bin/env bash
# Android build steps Maven can't do itself (run by exec-maven-plugin in generate-sources):
#  1. unpack each AAR copied by maven-dependency-plugin to target/aar/{main,all}/;
#     its classes.jar (+ libs/*.jar) are unzipped straight into target/classes (main AARs) or
#     target/test-classes (test-only AARs), which are on kotlinc's and surefire's class paths anyway;
#  2. aapt: compile src/main/res + every AAR's res/ into target/app-resources.apk (read by Robolectric through
#     test_config.properties) and generate R.java for the app and for every AAR package (--extra-packages);
#  3. javac the R classes into target/classes, before kotlinc runs;
#  4. aidl: src/main/aidl/**/*.aidl (if any) -> Java in target/generated-sources/aidl (compiled with the module's
#     sources: kotlinc reads it, javac compiles it).
# OWN_R (colon-separated packages) names apps whose R classes are their own sources (fixed ids, pinned for aapt by
# res/values/public.xml): aapt's R for those packages is left out of the javac step, so no two R classes clash.
# usage: prepare-android.sh BASEDIR BUILDDIR JAVA_HOME AAPT FRAMEWORK_RES_APK [AIDL [OWN_R]]
set -euo pipefail
BASE=$1; OUT=$2; JHOME=$3; AAPT=${4:-aapt}; FRAMEWORK_RES=${5:-/usr/share/android-framework-res/framework-res.apk}
AIDL=${6:-aidl}; OWN_R=${7:-}
EX=$OUT/aar/x; GEN=$OUT/generated-sources/r
command -v "$AAPT" >/dev/null || { echo "prepare-android: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "prepare-android: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$EX" "$GEN"; mkdir -p "$EX" "$GEN" "$OUT/classes" "$OUT/test-classes"

unz() { unzip -qq -o "$@"; }

res_args=(); lib_res=(); pkgs=()
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); d=$EX/$name
  mkdir -p "$d"
  unz "$aar" -d "$d"
  if [ -f "$OUT/aar/main/$name.aar" ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unz "$j" -d "$dest"; fi
  done
  if [ -s "$d/R.txt" ]; then   # the library has resources, so its code may use <its package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg")
    if [ -d "$d/res" ]; then
      # aapt (v1) predates the <id name=".."/> shorthand newer AARs use
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res"); lib_res+=("$d/res")
    fi
  fi
done

# Debian's framework-res.apk is API 29: drop references to android: attributes it lacks (e.g. android:lStar, API 31)
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -nE 's#.*spec resource 0x[0-9a-f]+ android:attr/([^:]+):.*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z_]+"|android:[A-Za-z_]+=)' "${lib_res[@]}" \
  | sed -E 's#^name="android:([A-Za-z_]+)"$#\1#; s#^android:([A-Za-z_]+)=$#\1#' | sort -u \
  | comm -23 - "$OUT/framework-attrs.txt" > "$OUT/dropped-android-attrs.txt"
while read -r a; do
  echo "prepare-android: dropping android:$a (not in $FRAMEWORK_RES)"
  grep -rlE "android:$a\b" "${lib_res[@]}" | xargs -r sed -i -E \
    "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; s/[[:space:]]android:$a=\"[^\"]*\"//g"
done < "$OUT/dropped-android-attrs.txt"

# test-only overrides (plain jars, e.g. androidx.sqlite:sqlite-bundled-jvm): unzipped last into target/test-classes
for j in "$OUT"/aar/test-overrides/*.jar; do
  if [ -f "$j" ]; then unz "$j" -d "$OUT/test-classes"; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
# the app's assets go into the APK too: Robolectric serves AssetManager from it
asset_args=(); if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/app-resources.apk"

find "$GEN" -name R.java > "$OUT/r-sources.txt"
for p in ${OWN_R//:/ }; do
  grep -vxF "$GEN/${p//.//}/R.java" "$OUT/r-sources.txt" > "$OUT/r-sources.tmp" || true; mv "$OUT/r-sources.tmp" "$OUT/r-sources.txt"
done
"$JHOME/bin/javac" -nowarn -Xlint:-options -encoding UTF-8 --release 8 -d "$OUT/classes" @"$OUT/r-sources.txt"
# aidl interfaces; the framework parcelables they name are declared in a preprocessed file (Debian's aidl has none)
mapfile -t aidls < <(find "$BASE/src/main/aidl" -name '*.aidl' 2>/dev/null | sort)
if ((${#aidls[@]})); then
  command -v "$AIDL" >/dev/null || { echo "prepare-android: '$AIDL' not found: apt-get install aidl" >&2; exit 1; }
  rm -rf "$OUT/generated-sources/aidl"; mkdir -p "$OUT/generated-sources/aidl"
  printf 'parcelable android.os.ParcelFileDescriptor;\nparcelable android.os.Bundle;\n' > "$OUT/framework.aidl"
  for f in "${aidls[@]}"; do
    "$AIDL" -I"$BASE/src/main/aidl" -p"$OUT/framework.aidl" -o"$OUT/generated-sources/aidl" "$f"
  done
fi

echo "prepare-android: $(ls "$OUT"/aar/all/*.aar | wc -l) AARs unpacked; R classes for the app + ${#pkgs[@]} library packages"
