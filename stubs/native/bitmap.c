/* Stand-in for the native_photolib library (not served): Bitmap access through the Java methods
 * getPixels/setPixels, so it works wherever android.graphics.Bitmap does. */
#include <stdlib.h>
#include <string.h>
#include "photolib.h"

pthread_mutex_t photolib_lock = PTHREAD_MUTEX_INITIALIZER;

int *bitmap_read(JNIEnv *env, jobject bmp, int *w, int *h) {
	if (bmp == NULL) return NULL;
	jclass cls = (*env)->GetObjectClass(env, bmp);
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
	jintArray arr = (*env)->NewIntArray(env, *w * *h);
	if (arr == NULL) return NULL;
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
			arr, 0, *w, 0, 0, *w, *h);
	int *px = NULL;
	if (!(*env)->ExceptionCheck(env)) {
		px = malloc(sizeof(int) * *w * *h);
		(*env)->GetIntArrayRegion(env, arr, 0, *w * *h, (jint *) px);
	}
	(*env)->DeleteLocalRef(env, arr);
	return px;
}

int bitmap_write(JNIEnv *env, jobject bmp, const int *px, int w, int h) {
	if (bmp == NULL) return 0;
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (arr == NULL) return 0;
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *) px);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
			arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	return !(*env)->ExceptionCheck(env);
}

int *bitmap_read_file(JNIEnv *env, jstring path, int *w, int *h) {
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	if (factory == NULL) return NULL;
	jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeFile",
			"(Ljava/lang/String;)Landroid/graphics/Bitmap;");
	jobject bmp = (*env)->CallStaticObjectMethod(env, factory, decode, path);
	if ((*env)->ExceptionCheck(env) || bmp == NULL) return NULL;
	return bitmap_read(env, bmp, w, h);
}

int *pixels_resize(const int *px, int w, int h, int nw, int nh) {
	int *out = malloc(sizeof(int) * nw * nh);
	for (int y = 0; y < nh; y++) {
		const int *row = px + (long) (y * h / nh) * w;
		for (int x = 0; x < nw; x++) out[y * nw + x] = row[x * w / nw];
	}
	return out;
}
