/* Stand-in for the native_photolib library (not served): CyriLia.HotspotsGenerator finds the
 * connected regions of one grey level (the label index the product render paints) and
 * CyriLia.HotspotsDeconverter maps stored hotspot positions into displayed-image pixels. */
#include <stdlib.h>
#include "photolib.h"

static struct {
	int w, h, white;
	unsigned char *grey;
} hg;

static int units_w, units_h;

/* colorSpace 2 reads the HSV value (the largest channel); otherwise the mean of the channels. */
JNIEXPORT jboolean JNICALL Java_CyriLia_HotspotsGenerator_init(JNIEnv *env, jclass cls,
		jobject bmp, jint colorSpace, jint whiteThreshold) {
	int w, h;
	int *px = bitmap_read(env, bmp, &w, &h);
	if (px == NULL) return JNI_FALSE;
	LOCK();
	free(hg.grey);
	hg.grey = malloc((size_t) w * h);
	for (int i = 0; i < w * h; i++) {
		int r = CH_R(px[i]), g = CH_G(px[i]), b = CH_B(px[i]);
		int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
		hg.grey[i] = (unsigned char) (colorSpace == 2 ? max : (r + g + b) / 3);
	}
	hg.w = w;
	hg.h = h;
	hg.white = whiteThreshold;
	UNLOCK();
	free(px);
	return JNI_TRUE;
}

/* Groups of four ints {label, x, y, pixelCount}: one per 4-connected region of one grey level
 * whose bounding box is at least minSide on both sides. Grey 0 (no label) and near-white
 * (within whiteThreshold of 255) are background. (x, y) is the region's centroid. */
JNIEXPORT jintArray JNICALL Java_CyriLia_HotspotsGenerator_generateHotspots(JNIEnv *env,
		jclass cls, jint minSide) {
	LOCK();
	int n = hg.w * hg.h, count = 0, cap = 64;
	int *found = malloc(sizeof(int) * cap);
	unsigned char *seen = calloc(n > 0 ? n : 1, 1);
	int *stack = malloc(sizeof(int) * (n > 0 ? n : 1));
	for (int start = 0; start < n; start++) {
		int label = hg.grey[start];
		if (seen[start] || label == 0 || label >= 255 - hg.white) continue;
		long sx = 0, sy = 0;
		int pixels = 0, top = 0, minx = hg.w, miny = hg.h, maxx = 0, maxy = 0;
		stack[top++] = start;
		seen[start] = 1;
		while (top > 0) {
			int i = stack[--top], x = i % hg.w, y = i / hg.w;
			pixels++;
			sx += x;
			sy += y;
			if (x < minx) minx = x;
			if (x > maxx) maxx = x;
			if (y < miny) miny = y;
			if (y > maxy) maxy = y;
			int next[4] = {x > 0 ? i - 1 : -1, x < hg.w - 1 ? i + 1 : -1, y > 0 ? i - hg.w : -1,
					y < hg.h - 1 ? i + hg.w : -1};
			for (int k = 0; k < 4; k++) {
				if (next[k] >= 0 && !seen[next[k]] && hg.grey[next[k]] == label) {
					seen[next[k]] = 1;
					stack[top++] = next[k];
				}
			}
		}
		if (maxx - minx + 1 < minSide || maxy - miny + 1 < minSide) continue;
		if (count + 4 > cap) found = realloc(found, sizeof(int) * (cap *= 2));
		found[count++] = label;
		found[count++] = (int) (sx / pixels);
		found[count++] = (int) (sy / pixels);
		found[count++] = pixels;
	}
	UNLOCK();
	jintArray arr = (*env)->NewIntArray(env, count);
	(*env)->SetIntArrayRegion(env, arr, 0, count, found);
	free(found);
	free(seen);
	free(stack);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_HotspotsDeconverter_init(JNIEnv *env, jclass cls,
		jint widthInUnits, jint heightInUnits) {
	units_w = widthInUnits;
	units_h = heightInUnits;
	return units_w > 0 && units_h > 0;
}

/* Each Hotspot's _x/_y, stored in the init units, becomes a position in the displayed image:
 * scaled to the image, then to its displayed size inside the padding, then offset. */
JNIEXPORT jboolean JNICALL Java_CyriLia_HotspotsDeconverter_convertHotspotResultUsingImageInfo(
		JNIEnv *env, jclass cls, jobject result, jint imgW, jint imgH, jint pixelW, jint pixelH,
		jint xOff, jint yOff, jint padding) {
	if (result == NULL || units_w <= 0 || units_h <= 0 || imgW <= 0 || imgH <= 0) return JNI_FALSE;
	jclass rcls = (*env)->GetObjectClass(env, result);
	jobject list = (*env)->GetObjectField(env, result,
			(*env)->GetFieldID(env, rcls, "_hotspots", "Ljava/util/ArrayList;"));
	jclass lcls = (*env)->GetObjectClass(env, list);
	jmethodID size = (*env)->GetMethodID(env, lcls, "size", "()I");
	jmethodID get = (*env)->GetMethodID(env, lcls, "get", "(I)Ljava/lang/Object;");
	jclass hcls = (*env)->FindClass(env, "CyriLia/Hotspot");
	jfieldID fx = (*env)->GetFieldID(env, hcls, "_x", "I"), fy = (*env)->GetFieldID(env, hcls, "_y", "I");
	int n = (*env)->CallIntMethod(env, list, size);
	for (int i = 0; i < n; i++) {
		jobject spot = (*env)->CallObjectMethod(env, list, get, i);
		double x = (*env)->GetIntField(env, spot, fx) * (double) imgW / units_w;
		double y = (*env)->GetIntField(env, spot, fy) * (double) imgH / units_h;
		(*env)->SetIntField(env, spot, fx, (jint) (xOff + padding + x * (pixelW - 2 * padding) / imgW));
		(*env)->SetIntField(env, spot, fy, (jint) (yOff + padding + y * (pixelH - 2 * padding) / imgH));
		(*env)->DeleteLocalRef(env, spot);
	}
	return JNI_TRUE;
}
