#!/usr/bin/env bash
# Builds the stand-in librosreborngns (stubs/native) into the folder given as $1.
set -e
out=${1:-target/native}
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/librosreborngns.so" "$(dirname "$0")/rosreborngns.c" -lpthread
