#!/usr/bin/env bash
# Stand-in of the maker's native libraries (see README): builds libWCSPApi.so from gen.py's C
# layer, the plain device stand-ins libscmsdk.so and libhsmapi.so, and takes JNA's
# libjnidispatch.so from the JNA jar, all into the SDK's class-path library folder.
# Arguments: target folder, JNA jar, java.home, os.arch (the build passes them).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1 jnajar=$2 javahome=$3 arch=$4
out="$target/classes/cn/com/brineza/wcspsdk/impl/jniLibs/linux-$arch"
mkdir -p "$out" "$target/stub"
python3 "$here/gen.py" "$target/jni-headers" > "$target/stub/WCSPApi.c"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$out/libWCSPApi.so" "$target/stub/WCSPApi.c"
for device in scmsdk hsmapi; do
    gcc -shared -fPIC -o "$out/lib$device.so" "$here/device.c"
done
case "$arch" in
    amd64|x86_64) jnaarch=x86-64 ;;
    *) jnaarch=$arch ;;
esac
(cd "$target/stub" && "$javahome/bin/jar" xf "$jnajar" "com/sun/jna/linux-$jnaarch/libjnidispatch.so")
cp "$target/stub/com/sun/jna/linux-$jnaarch/libjnidispatch.so" "$out/"
