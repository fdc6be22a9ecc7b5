#!/bin/sh
# Explode the AARs that maven-dependency-plugin copied, put their classes on the class path, and run
# Debian's aapt (Android 10) to make the R.java files and the resources apk that Robolectric loads.
# usage: aar-aapt.sh <project.build.directory> <project.basedir> <extra R packages, ':'-separated> [<AARs to jetify> [<AARs to downlevel>]]
#   AARs to jetify: ':'-separated artifactIds of pre-AndroidX AARs whose classes get android.support -> androidx (tools/Jetify.java)
#   AARs to downlevel: ':'-separated artifactIds of AARs compiled for Java > 17 whose class-file version is lowered to 61
set -eu
T=$1; B=$2; EXTRA=$3; JETIFY=${4:-}; DOWNLEVEL=${5:-}
JAVA_ASM="java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED --add-exports java.base/jdk.internal.org.objectweb.asm.commons=ALL-UNNAMED"
AAPT=${AAPT:-aapt}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

x() { # unzip $1 into dir $2 (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# target/aar-files is refilled by dependency:copy-dependencies on every build; drop it afterwards so that
# an AAR left over from a previous version pin is never picked up again (copy-dependencies never deletes).
trap 'rm -rf "$T/aar-files"' EXIT
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
resargs=""; pkgs="$EXTRA"
for scope in main test; do
  dest=classes; [ "$scope" = test ] && dest=test-classes
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    x "$f" "$d"
    # classes.jar (+ libs/*.jar) -> target/classes, or target/test-classes for test-only AARs.
    # Pre-AndroidX AARs named in $JETIFY are rewritten to androidx first (tools/Jetify.java). Not automatic: androidx.core
    # itself legitimately contains android.support.v4.* classes (AIDL stubs, ResultReceiver).
    # AARs named in $DOWNLEVEL get their class-file version lowered to Java 17's.
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      a=$(basename "$f" .aar | sed 's/-[0-9][^-]*$//')   # artifactId (file name minus -version)
      case ":$JETIFY:" in *":$a:"*) $JAVA_ASM "$B/tools/Jetify.java" "$j" "$j.jetified"; j="$j.jetified" ;; esac
      case ":$DOWNLEVEL:" in *":$a:"*) $JAVA_ASM "$B/tools/Jetify.java" --downlevel "$j" "$j.java17"; j="$j.java17" ;; esac
      x "$j" "$T/$dest"
    done
    [ "$scope" = main ] || continue
    # AAR values.xml are written for aapt2; make them digestible for aapt (v1):
    #   <id name="x"/>                                -> <item type="id" name="x"/>
    #   <attr format="float" name="android:alpha"/>   -> <attr name="android:alpha"/>  (else "already defined")
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] || continue
      sed -i -e 's/<id name="/<item type="id" name="/g' \
             -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$v"
    done
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
      # aapt (v1) rejects a forward reference "@id/x" before "@+id/x": declare every id of R.txt up front
      mkdir -p "$d/res/values"
      { echo '<resources>'
        sed -n 's/^int id \([^ ]*\) .*/  <item type="id" name="\1"\/>/p' "$d/R.txt"
        echo '</resources>'; } > "$d/res/values/aapt1-ids.xml"
    fi
    if [ -d "$d/res" ]; then resargs="$resargs -S $d/res"; fi
    # a library with a non-empty R.txt has code that reads <its manifest package>.R: generate that R too
    if [ -s "$d/R.txt" ]; then
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done

assets=""; [ -d "$B/src/main/assets" ] && assets="-A $B/src/main/assets"
# app res first: the first -S wins on conflicts; the AARs' res are overlays (--auto-add-overlay).
# Word splitting of $resargs/$assets is intended: paths must not contain spaces.
# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FW" \
  -S "$B/src/main/res" $resargs $assets \
  --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
