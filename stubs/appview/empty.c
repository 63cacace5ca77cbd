/*
 * Stand-in for the remote-app renderer and its native libraries: the renderer can't be had, so
 * build.sh compiles this file into the empty libsrtp.so, libAtuPal.so and libAppViewSDK.so that
 * AppViewLibLoader loads before libAppViewSDKJNI.so (see appview_jni.c). Nothing calls into them.
 */

#ifndef STANDIN_SYM
#define STANDIN_SYM appview_standin_library
#endif

int STANDIN_SYM = 1;
