#!/usr/bin/env bash
# Called by the pom in generate-sources: the build steps that Maven's plugins don't do.
#  - Capacitor's Android library, as source, from its npm package;
#  - the AARs' classes onto the class path (target/classes, and target/test-classes for Robolectric's);
#  - the resources, packaged by Debian's aapt into target/resources.ap_ with the libraries' R classes;
#  - the assets: Capacitor's, and the stand-in runtime (a tiny rootfs from stubs/) with its manifest.
set -euo pipefail
cap_version=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes

if [ ! -d $t/capacitor ]; then
  (cd $t && npm pack --silent "@capacitor/android@$cap_version" >/dev/null)
  mkdir $t/capacitor
  tar xzf "$t/capacitor-android-$cap_version.tgz" -C $t/capacitor --strip-components=1
fi
cap=$t/capacitor/capacitor/src/main

# AARs: classes.jar and libs/*.jar unpacked onto the class path; res made readable for aapt v1.
unpack() {
  for aar in "$1"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      if [ -f "$d/res/values/values.xml" ]; then
        sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
      fi
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF"
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

# Assets: Capacitor's bridge script and the runtime.
rm -rf $t/assets $t/rootfs
mkdir -p $t/assets/runtime $t/rootfs/bin $t/rootfs/opt/llai/www
cp -r $cap/assets/. $t/assets/
cp /bin/busybox $t/rootfs/bin/busybox
ln -s busybox $t/rootfs/bin/sh
install -m 755 stubs/rootfs/llai-daemon $t/rootfs/opt/llai/daemon
rootfs=$t/assets/runtime/rootfs.tar.xz
tar --sort=name --owner=0 --group=0 --numeric-owner --mtime=@0 -C $t/rootfs -cf - . | xz -6 > $rootfs
cat > $t/assets/runtime/manifest.json <<EOF
{
  "runtimeVersion": "standin-1",
  "rootfs": {"file": "rootfs.tar.xz", "sha256": "$(sha256sum $rootfs | cut -d' ' -f1)", "size": $(stat -c %s $rootfs)},
  "daemonPath": "/opt/llai/daemon",
  "guestEnv": {"PATH": "/usr/local/bin:/usr/bin:/bin", "HOME": "/root"}
}
EOF

# Resources: the app's first (first -S wins), then Capacitor's and the AARs'.
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for d in $t/aar/*/; do
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
gen=$t/generated-sources/aapt
rm -rf $gen && mkdir -p $gen
aapt package -f --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  --extra-packages "$packages" -m -J $gen -F $t/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar, whose attr (API 31) aapt v1 can't take.
grep -rl 'ColorStateListItem_lStar' $gen | xargs -r sed -i \
  's/^\(.*int ColorStateListItem_\)lStar\( *= *[0-9]*;\)$/&\n\1android_lStar\2/'

# The app's R.java is kept as written: aapt's ids must match it; aapt's copy is not compiled.
python3 - src/main/java/com/sellatia/agent/R.java $gen/com/sellatia/agent/R.java <<'EOF'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[kind + '.' + m.group(1)] = int(m.group(2), 16)
    return out
written, made = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f'{k}: R.java {written[k]:#x}, aapt {made[k]:#x}' for k in made if k in written and made[k] != written[k]]
if wrong: sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
EOF
rm $gen/com/sellatia/agent/R.java
