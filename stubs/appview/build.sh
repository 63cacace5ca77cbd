#!/usr/bin/env bash
# Stand-in for the renderer's native libraries: builds appview_jni.c and empty.c (see their tops)
# into OUTDIR, which surefire hands to the JVM through -Djava.library.path.
set -euo pipefail
out="${1:?usage: build.sh OUTDIR}"
here="$(cd "$(dirname "$0")" && pwd)"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
for lib in srtp AtuPal AppViewSDK; do
    gcc -shared -fPIC -O2 -DSTANDIN_SYM="standin_$lib" -o "$out/lib$lib.so" "$here/empty.c"
done
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/libAppViewSDKJNI.so" \
    "$here/appview_jni.c" -lpthread
