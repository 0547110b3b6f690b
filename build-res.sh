#!/bin/bash
# Run by Maven (generate-sources, see pom.xml) after maven-dependency-plugin has copied the AARs to
# target/aar/<scope>/ and unpacked the framework resource table to target/fw/. Needs aapt and unzip
# (Debian: apt-get install -y aapt unzip).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (or target/test-classes for test-scoped AARs),
#     so that kotlinc, javac and surefire see them.
#  2. aapt (v1) compiles app res + every AAR's res into target/resources.ap_ (read by Robolectric) and
#     writes an R.java for every library package to target/generated-sources/r. The app's own R is the
#     checked-in src/main/java/.../R.java: the generated one is only compared with it, then deleted.
set -euo pipefail
cd "$(dirname "$0")/target"
PKG=com.teldabex.teacher
rm -rf aars generated-sources/r && mkdir -p aars classes test-classes generated-sources/r

for aar in aar/*/*.aar; do
  d=aars/$(basename "$aar" .aar); out=classes
  [[ $aar == aar/test/* ]] && out=test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done
rm -rf aar   # copied afresh by the next build, so that no stale AAR survives a version change

# aapt v1 does not know aapt2's <id name="x"/> shorthand found in newer AARs.
find aars -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# Robolectric's android-all jar is a zip64 archive (aapt cannot open it); API 35's table is too new for aapt v1.
(cd fw && jar --create --no-manifest --file ../framework.apk resources.arsc AndroidManifest.xml)
sed -e "s/\${applicationId}/$PKG/g" -e "s/<manifest /<manifest package=\"$PKG\" /" ../AndroidManifest.xml > AndroidManifest.xml

# An R class for each library that has resources (non-empty R.txt); each gets every id of the merged table.
LIBS=$(for d in aars/*; do [ ! -s $d/R.txt ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M AndroidManifest.xml -I framework.apk \
  -S ../res $(for r in aars/*/res; do printf -- '-S %s ' "$r"; done) \
  --min-sdk-version 24 --target-sdk-version 35 -F resources.ap_ -m -J generated-sources/r --extra-packages "$LIBS"

# The checked-in R.java must agree with the compiled table (ids are pinned by res/values/public.xml):
# every resource that res/ defines keeps the id R.java names.
ids() { awk '/class [a-z]+ /{t=$5} match($0,/int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/){s=substr($0,RSTART+4,RLENGTH-4); split(s,a,/ *= */); print t"."a[1], a[2]}' "$1" |
        while read -r n v; do echo "$n $((v))"; done | sort; }
GEN=generated-sources/r/${PKG//.//}/R.java
BAD=$(join <(ids ../src/main/java/${PKG//.//}/R.java) <(ids $GEN) | awk '$2 != $3')
[ -z "$BAD" ] || { echo "R.java ids that the compiled resource table gives other values:"; echo "$BAD"; exit 1; }
rm "$GEN"
