/* Stand-in for the native_photolib library (not served): shared helpers of the JNI functions that
 * CyriLia/PaintSession, ConcealSession, HotspotsGenerator and HotspotsDeconverter declare. */
#ifndef PHOTOLIB_H
#define PHOTOLIB_H

#include <jni.h>
#include <pthread.h>

/* One lock for every entry point: the Java side calls from several threads. */
extern pthread_mutex_t photolib_lock;
#define LOCK() pthread_mutex_lock(&photolib_lock)
#define UNLOCK() pthread_mutex_unlock(&photolib_lock)

/* Reads a Bitmap's ARGB pixels through Bitmap.getPixels; returns a malloc'ed buffer or NULL. */
int *bitmap_read(JNIEnv *env, jobject bmp, int *w, int *h);
/* Writes w*h ARGB pixels through Bitmap.setPixels; the bitmap must have that size. */
int bitmap_write(JNIEnv *env, jobject bmp, const int *px, int w, int h);
/* Decodes an image file with BitmapFactory.decodeFile and reads its pixels. */
int *bitmap_read_file(JNIEnv *env, jstring path, int *w, int *h);
/* Nearest-neighbour resize of an ARGB buffer; returns a new malloc'ed buffer. */
int *pixels_resize(const int *px, int w, int h, int nw, int nh);

#define CH_R(c) (((c) >> 16) & 0xff)
#define CH_G(c) (((c) >> 8) & 0xff)
#define CH_B(c) ((c) & 0xff)
#define ARGB(a, r, g, b) ((int) (((unsigned) (a) << 24) | ((r) << 16) | ((g) << 8) | (b)))

#endif
