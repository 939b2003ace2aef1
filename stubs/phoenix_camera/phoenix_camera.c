/*
 * Stand-in for libphoenix_camera, the device camera library that the applets' Java runtime loads
 * on the phone. It lists fixed cameras and computes each frame from the camera and the pixel's
 * position: red grows left to right, green top to bottom, blue tells the camera, and the top-left
 * corner is white, so a turn or a mirror shows in the picture.
 */
#include <jni.h>
#include <limits.h>
#include <string.h>

static const char *const CAMERAS[][3] = {
    {"0", "Phoenix Stand-in Back", "BACK"},
    {"1", "Phoenix Stand-in Front", "FRONT"},
};

#define CAMERA_COUNT ((int) (sizeof(CAMERAS) / sizeof(CAMERAS[0])))

JNIEXPORT jobjectArray JNICALL
Java_cl_mc3d_phoenix_android_webcam_PhoenixNativeCamera_nativeListCameras0(JNIEnv *env, jclass cls)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result;
    char line[128];
    int i;

    if (stringClass == NULL) {
        return NULL;
    }
    result = (*env)->NewObjectArray(env, CAMERA_COUNT, stringClass, NULL);
    if (result == NULL) {
        return NULL;
    }
    for (i = 0; i < CAMERA_COUNT; i++) {
        jstring value;

        strcpy(line, CAMERAS[i][0]);
        strcat(line, "|");
        strcat(line, CAMERAS[i][1]);
        strcat(line, "|");
        strcat(line, CAMERAS[i][2]);
        value = (*env)->NewStringUTF(env, line);
        if (value == NULL) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, result, i, value);
        (*env)->DeleteLocalRef(env, value);
    }
    return result;
}

JNIEXPORT jintArray JNICALL
Java_cl_mc3d_phoenix_android_webcam_PhoenixNativeCamera_nativeGetFrameARGB0(
        JNIEnv *env, jclass cls, jstring cameraId, jint width, jint height)
{
    const char *id;
    int camera = -1;
    int i, x, y;
    jint *pixels;
    jintArray result;

    if (cameraId == NULL || width <= 0 || height <= 0 || (long long) width * height > INT_MAX) {
        return NULL;
    }
    id = (*env)->GetStringUTFChars(env, cameraId, NULL);
    if (id == NULL) {
        return NULL;
    }
    for (i = 0; i < CAMERA_COUNT; i++) {
        if (strcmp(id, CAMERAS[i][0]) == 0) {
            camera = i;
        }
    }
    (*env)->ReleaseStringUTFChars(env, cameraId, id);
    if (camera < 0) {
        return NULL;
    }

    result = (*env)->NewIntArray(env, width * height);
    if (result == NULL) {
        return NULL;
    }
    pixels = (*env)->GetIntArrayElements(env, result, NULL);
    if (pixels == NULL) {
        return NULL;
    }
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            unsigned int r = width > 1 ? (unsigned int) (x * 255LL / (width - 1)) : 0;
            unsigned int g = height > 1 ? (unsigned int) (y * 255LL / (height - 1)) : 0;
            unsigned int b = camera == 0 ? 0x40 : 0xC0;

            if (x < (width + 7) / 8 && y < (height + 7) / 8) {
                r = g = b = 0xFF;
            }
            pixels[y * width + x] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, result, pixels, 0);
    return result;
}
