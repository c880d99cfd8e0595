#!/usr/bin/env bash
# Runs at generate-sources. Copies src/main/java into target/src-main, less what build-excludes.txt lists
# (the two feature R.java files that aapt makes), then, after maven-dependency-plugin copied the AARs into target/aar (app) and
# target/aar-test (test-only, from Robolectric). Unpacks their classes into target/classes and
# target/test-classes, makes their resources digestible for aapt v1, compiles everything into
# target/resources.ap_ plus R classes for every package, and tells Robolectric where they are.
set -euo pipefail
x=target/aar-x gen=target/generated-res r=target/generated-sources/r
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $x $gen $r target/src-main; mkdir -p $x $gen/values $r target/classes target/test-classes/com/android/tools
cp -r src/main/java target/src-main
sed 's/#.*//' build-excludes.txt | while read -r f; do [ -z "$f" ] || rm -rf "target/src-main/$f"; done

# unpack AAR $1, then its classes.jar into a directory of its own; 6 at a time, as a JVM per jar is slow
unpack() {
  local d=$x/$(basename "$1" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$1")
  if [ -f "$d/classes.jar" ]; then mkdir -p "$d/classes" && (cd "$d/classes" && jar xf "$OLDPWD/$d/classes.jar"); fi
}
for a in target/aar/*.aar target/aar-test/*.aar; do
  while [ "$(jobs -rp | wc -l)" -ge 6 ]; do wait -n; done
  unpack "$a" &
done
wait
# then into target/classes (target/test-classes: Robolectric's test AARs), one after another: jars share packages
for a in target/aar/*.aar target/aar-test/*.aar; do
  [[ $a == *-test/* ]] && to=target/test-classes || to=target/classes
  d=$x/$(basename "$a" .aar)/classes; [ ! -d "$d" ] || cp -a "$d/." $to/
done

res=() pkgs=()
for d in $x/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 knows neither <id name=".."/> nor a format= on a redeclared android: attribute
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
done
# aapt v1 rejects forward @id/x references (material's layouts): declare every id a layout names
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' $x/*/res/layout* src/main/res | sed 's/.*id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > $gen/values/ids.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res -S $gen "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $r -F target/resources.ap_

# One resource table, so every library's R holds the app's ids: rather than 100 copies of a 2 MB
# R.java, each library gets an R whose nested classes extend the app's (library bytecode reads
# R fields with getstatic, which the JVM resolves through the superclass).
R=$r/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
types=$(sed -n 's/^    public static class \([A-Za-z_]*\) {$/\1/p' "$R")
own="com.fenraria.common com.fenraria.profile_feature com.fenraria.receipts_feature"
for p in $(printf '%s\n' "${pkgs[@]}" $own | grep -vx "$app" | sort -u); do
  mkdir -p "$r/${p//.//}"
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"; } > "$r/${p//.//}/R.java"
done

cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app
P
