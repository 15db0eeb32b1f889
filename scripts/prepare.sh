#!/usr/bin/env bash
# Prepares what Maven cannot do itself, before it starts:
#  - Debian's aapt and framework-res (R and the resource apk are made from them at generate-sources);
#  - the AAR dependencies' classes merged into plain jars (.aar/main-classes.jar for the main class path,
#    .aar/test-classes.jar for surefire), and their res folders and packages listed for scripts/aapt.sh.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

A=.aar
stamp=$(sha1sum pom.xml scripts/prepare.sh | sha1sum | cut -c1-40)
if [ -f $A/stamp ] && [ "$(cat $A/stamp)" = "$stamp" ] && [ -f $A/main-classes.jar ]; then
    exit 0
fi
rm -rf $A && mkdir -p $A/empty
# the system-scope jar must exist before Maven resolves anything
jar cf $A/main-classes.jar -C $A/empty .

mvn -q -B dependency:list -DincludeTypes=aar -DoutputAbsoluteArtifactFilename=true -DoutputFile=$A/aars.txt
: > $A/res-dirs.txt
: > $A/packages.txt
for scope in main test; do
    mkdir -p $A/$scope-classes
done
grep -E '\.aar' $A/aars.txt | sed -e 's/ -- .*//' -e 's/^ *//' | while IFS= read -r line; do
    path=${line##*:}
    rest=${line%:*}
    scope=${rest##*:}
    name=$(basename "$path" .aar)
    dir=$A/unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$path" -d "$dir"
    target=main
    [ "$scope" = test ] && target=test
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd $A/$target-classes && unzip -qq -o "$OLDPWD/$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 2>/dev/null || true)
    done
    if [ "$target" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
        echo "$dir/res" >> $A/res-dirs.txt
        sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> $A/packages.txt
    fi
done
for scope in main test; do
    rm -f $A/$scope-classes.jar
    jar cf $A/$scope-classes.jar -C $A/$scope-classes .
done
echo "$stamp" > $A/stamp
