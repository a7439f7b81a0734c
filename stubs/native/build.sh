#!/bin/sh
# The plain stand-in for the game's native engine: builds libcodec, libfmodex and libopenssl
# (empty) and libjason (engine.c).
# usage: sh stubs/native/build.sh <java.home> <outdir>
set -e
JAVA_HOME_DIR="$1"
OUT="$2"
SRC=$(dirname "$0")
if [ -z "$JAVA_HOME_DIR" ] || [ -z "$OUT" ]; then
	echo "usage: sh $0 <java.home> <outdir>" >&2
	exit 2
fi
mkdir -p "$OUT"
INC="-I$JAVA_HOME_DIR/include -I$JAVA_HOME_DIR/include/linux"
for lib in codec fmodex openssl; do
	gcc -shared -fPIC $INC -o "$OUT/lib$lib.so" "$SRC/empty.c"
done
gcc -shared -fPIC $INC -o "$OUT/libjason.so" "$SRC/engine.c"
