#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin:copy-dependencies has copied the AAR files into target/aar-files/{main,test}.
#  1. unpack every AAR into target/aar/{main,test}/<repository layout>/
#  2. explode main AAR classes (classes.jar, libs/*.jar) into target/classes, test ones into target/test-classes
#  3. patch aapt2-only syntax in library res/, run Debian's aapt (v1): app R.java, symbol table, target/resources.ap_
#  4. write each library's R.java from its own R.txt with the app's final ids
# Usage: android-prep.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK=$3
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r

unpack_aars() {   # $1 = main|test, $2 = dir to explode classes into
  local files=$TARGET/aar-files/$1 out=$TARGET/aar/$1 aar dest jar
  rm -rf "$out"; mkdir -p "$out" "$2"
  [ -d "$files" ] || return 0
  while IFS= read -r aar; do
    dest=$out/${aar#"$files"/}; dest=${dest%.aar}
    mkdir -p "$dest"
    unzip -qqo "$aar" -d "$dest"
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$2"; fi
    done
  done < <(find "$files" -name '*.aar' | sort)
}
unpack_aars main "$TARGET/classes"
# aapt2-only syntax in library values that Debian's aapt (v1) rejects:
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format="f" name="android:x"/> -> <attr name="android:x"/>  (cannot re-declare a framework attr's format)
find "$TARGET/aar/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
#  forward references "@id/x" in layouts etc. (aapt v1 wants the id declared first) -> "@+id/x"
find "$TARGET/aar/main" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

unpack_aars test "$TARGET/test-classes"
# copy-dependencies never deletes: drop the copies so that a changed version cannot leave a stale AAR behind
rm -rf "$TARGET/aar-files"

APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
rm -rf "$GEN" "$TARGET/r-symbols"; mkdir -p "$GEN" "$TARGET/r-symbols"
res_args=(-S "$BASEDIR/src/main/res")   # app first: the left-most -S wins on duplicates
if [ -d "$BASEDIR/src/main/assets" ]; then res_args+=(-A "$BASEDIR/src/main/assets"); fi
declare -A lib_rtxt=()                  # library package -> its R.txt file(s)
while IFS= read -r m; do
  d=$(dirname "$m")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # a library gets an R class when its R.txt lists symbols (as the Android Gradle plugin does)
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then lib_rtxt[$pkg]+="$d/R.txt "; fi
  fi
done < <(find "$TARGET/aar/main" -name AndroidManifest.xml | sort)

# App R.java + the final symbol table (R.txt with the real ids) + resources.ap_ for Robolectric.
cmd=(aapt package -f -m --auto-add-overlay
     -M "$MANIFEST"
     "${res_args[@]}"
     -I "$FRAMEWORK"
     -J "$GEN"
     --output-text-symbols "$TARGET/r-symbols"
     -F "$TARGET/resources.ap_")
printf '%q ' "${cmd[@]}" > "$TARGET/aapt-command.txt"; echo >> "$TARGET/aapt-command.txt"
"${cmd[@]}"

# Library R classes: only the symbols each library's own R.txt lists, with the app's final ids
# (what AGP does; aapt --extra-packages would write the whole table into every package: ~2 MB of source each).
for pkg in "${!lib_rtxt[@]}"; do
  out=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { key = $1 " " $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[key] = v; next }
    { key = $1 " " $2 " " $3
      if (!(key in id) || (key in seen)) next
      seen[key] = 1; n[$2]++; line[$2, n[$2]] = ($1 == "int[]") ? \
        "int[] " $3 " = " id[key] ";" : "int " $3 " = " id[key] ";"
      if (!($2 in types)) { types[$2] = 1; order[++nt] = $2 } }
    END {
      print "/* generated from the library R.txt and the app symbol table */"
      print "package " pkg ";"
      print "public final class R {"
      for (t = 1; t <= nt; t++) {
        k = order[t]; print "  public static final class " k " {"
        for (i = 1; i <= n[k]; i++) print "    public static final " line[k, i]
        print "  }"
      }
      print "}"
    }' "$TARGET/r-symbols/R.txt" ${lib_rtxt[$pkg]} > "$out"
done

# Kotlin sees the Java sources through a symlink copy of src/main/java that leaves out the .kt files
# listed in $4 (files that don't compile yet; javac's own list is the pom's <excludes>).
KT_SRC=$TARGET/kt-src
rm -rf "$KT_SRC"; mkdir -p "$KT_SRC"
cp -rs "$BASEDIR/src/main/java/." "$KT_SRC/"
for f in ${4:-}; do rm -f "$KT_SRC/$f"; done
