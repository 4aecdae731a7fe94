#!/bin/bash
# Build step run by Maven (generate-sources):
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes.jar goes into
#     target/classes (androidx.test AARs, Robolectric's own, into target/test-classes);
#  2. links src/main/res with every AAR's res using Debian's aapt: R.java (final ids) for the app
#     and each AAR package, and target/resources.ap_ for Robolectric;
#  3. builds the native library stand-in (stubs/native) and links Debian's OpenCV JNI library, both
#     into target/native (java.library.path of the tests and the run command).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  case "$name" in androidx.test.*) dest="$T/test-classes" ;; esac
  # an empty classes.jar (support-v4 only gathers others) makes unzip exit 11
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$name" != androidx.test.* ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# native libraries
if ls stubs/native/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$T/native/libnative_photolib.so" stubs/native/*.c -lm -lpthread
fi
opencv=$(ls /usr/lib/jni/libopencv_java*.so 2>/dev/null | head -n 1 || true)
[ -n "$opencv" ] && ln -sf "$opencv" "$T/native/libopencv_java.so"
exit 0
