#!/bin/sh
# Builds the JNI libraries for the JVM that runs Robolectric: libfmod (the FMOD stand-in of
# stubs/fmod) and libfmod_helper (the app's own native code), into target/native. libmp3lame is
# Debian's real LAME.
set -e
java_home=$1
out=target/native
mkdir -p $out
jni="-I$java_home/include -I$java_home/include/linux"
gcc -shared -fPIC -O2 -Wall -Istubs/fmod stubs/fmod/fmod.c -o $out/libfmod.so -lsndfile -lm
gcc -shared -fPIC -O2 -Wall $jni -Istubs/fmod src/main/cpp/fmod_helper.c -o $out/libfmod_helper.so \
    -L$out -lfmod -lmp3lame -lpthread -Wl,-rpath,'$ORIGIN'
