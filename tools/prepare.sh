#!/usr/bin/env bash
# Build step before compiling (run by Maven in generate-sources): unpacks the AARs onto the class paths,
# makes R and the resource package (target/resources.ap_) with Debian's aapt, patches the
# kotlin-android-extensions compiler plugin, and copies the sources that compile into target/src-main.
# Usage: tools/prepare.sh <app package> "<left-out files>"
set -euo pipefail
pkg=$1
leftout=${2:-}
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TOOLCP=$(ls $T/tools/*.jar | grep -v android-extensions | tr '\n' :)
mkdir -p $T/classes $T/test-classes

# AARs: classes onto the class path (test-only ones onto the test class path), resources patched for aapt v1.
if [ ! -f $T/aar/.done ]; then
    rm -rf $T/aar && mkdir -p $T/aar
    for f in $T/aars/*.aar; do
        name=$(basename "$f" .aar)
        d=$T/aar/$name
        case $name in *appintro*)
            java -cp "$TOOLCP" tools/Jetify.java "$f" "$T/aar/$name-jetified.aar"
            f=$T/aar/$name-jetified.aar;;
        esac
        unzip -q -o "$f" -d "$d"
        out=$T/classes
        case $name in androidx.test.*) out=$T/test-classes;; esac
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d $out
        done
        rm -f $out/META-INF/MANIFEST.MF $out/META-INF/*.SF $out/META-INF/*.RSA $out/META-INF/*.DSA
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
                's/<id name=/<item type="id" name=/g; s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
            find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        fi
    done
    touch $T/aar/.done
fi

resdirs=()
pkgs=()
for d in $T/aar/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    case $d in *androidx.test.*) continue;; esac
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
done

rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I $FRAMEWORK -J $T/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ --output-text-symbols $T
javac -nowarn -encoding UTF-8 --release 8 -d $T/classes $(find $T/r -name R.java)

# The android-extensions plugin, built for Gradle's shaded compiler, patched for kotlin-maven-plugin.
[ -f $T/tools/android-extensions.jar ] || java -cp "$TOOLCP" tools/PatchAndroidExtensions.java \
    $T/tools/kotlin-android-extensions-*.jar $T/tools/android-extensions.jar

# Robolectric reads the app's manifest and resource package from here.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$pkg
PROPS

# Kotlin compiles incrementally; its synthetic view properties come from the layouts, which it doesn't track.
if [ -n "$(find src/main/res/layout -newer $T/kotlin-ic 2>/dev/null | head -1)" ]; then
    rm -rf $T/kotlin-ic $T/kotlin-classes
fi

# The sources that compile: src/main/java less the left-out files.
rm -rf $T/src-main && cp -a src/main/java $T/src-main
for f in $leftout; do
    rm "$T/src-main/${pkg//.//}/$f"
done

# The backend replacement (stubs/backend) answers the host names the app calls on this machine: a hosts file
# for the JVM, and a self-signed certificate for them that the client trusts.
if [ ! -f $T/backend.p12 ] || [ stubs/backend/hosts -nt $T/backend.p12 ]; then
    sed 's/^/127.0.0.1 /' stubs/backend/hosts > $T/hosts
    rm -f $T/backend.p12 $T/truststore.p12 $T/backend.crt
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$(sed 's/^/dns:/' stubs/backend/hosts | paste -sd,)" -keystore $T/backend.p12 \
        -storetype PKCS12 -storepass backend -keypass backend 2>/dev/null
    keytool -exportcert -alias backend -keystore $T/backend.p12 -storepass backend -file $T/backend.crt 2>/dev/null
    keytool -importcert -noprompt -alias backend -file $T/backend.crt -keystore $T/truststore.p12 \
        -storetype PKCS12 -storepass backend 2>/dev/null
fi
