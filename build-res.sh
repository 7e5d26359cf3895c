#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs, puts their classes on the class path and compiles the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_ and the androidx R classes.
# Arguments: the AAR folder (main/ and test/ in it), the generated R source folder, target/.
set -euo pipefail
aars=$1 rdir=$2 target=$3
res=(-S src/main/res)
packages=()
for kind in main test; do
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ "$kind" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt1 takes no <id name=".."/> shorthand.
      { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      res+=(-S "$dir/res")
    fi
  done
done
rm -rf "$rdir" && mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$rdir" -F "$target/resources.ap_"
# The committed R.java stays the app's R.
rm -f "$rdir/com/cyvalor/h3/R.java"
