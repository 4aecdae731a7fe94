/* Stand-in for the native_photolib library (not served): CyriLia.PaintSession, one global paint
 * session. It keeps the original photo and a paint mask built from scribbles (disks along the
 * polyline, whole predefined-mask regions, or a flood fill), with undo/redo, and paints the
 * masked area with a colour or a wallpaper image, with opacity and brightness. */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "photolib.h"

#define HISTORY 20

static struct {
	int ready, w, h;
	int *orig, *fill, *regions, *wallpaper;
	int color, brightness;
	float opacity;
	unsigned char *mask;
	unsigned char *undo[HISTORY], *redo[HISTORY];
	int nundo, nredo;
} ps;

static void clear_stack(unsigned char **stack, int *n) {
	while (*n > 0) free(stack[--*n]);
}

static void paint_reset(void) {
	free(ps.orig); free(ps.fill); free(ps.regions); free(ps.wallpaper); free(ps.mask);
	clear_stack(ps.undo, &ps.nundo);
	clear_stack(ps.redo, &ps.nredo);
	memset(&ps, 0, sizeof(ps));
}

static int paint_init(int *px, int w, int h) {
	paint_reset();
	if (px == NULL) return 0;
	ps.orig = px;
	ps.w = w;
	ps.h = h;
	ps.mask = calloc((size_t) w * h, 1);
	ps.color = 0xffffff;
	ps.opacity = 1.0f;
	ps.ready = 1;
	return 1;
}

/* Called before a scribble changes the mask: the current mask goes onto the undo stack. */
static void push_history(void) {
	if (ps.nundo == HISTORY) {
		free(ps.undo[0]);
		memmove(ps.undo, ps.undo + 1, sizeof(ps.undo[0]) * (HISTORY - 1));
		ps.nundo--;
	}
	unsigned char *copy = malloc((size_t) ps.w * ps.h);
	memcpy(copy, ps.mask, (size_t) ps.w * ps.h);
	ps.undo[ps.nundo++] = copy;
	clear_stack(ps.redo, &ps.nredo);
}

static int swap_history(unsigned char **from, int *nfrom, unsigned char **to, int *nto) {
	if (!ps.ready || *nfrom == 0) return 0;
	to[(*nto)++] = ps.mask;
	ps.mask = from[--*nfrom];
	return 1;
}

static int in_image(int x, int y) {
	return x >= 0 && y >= 0 && x < ps.w && y < ps.h;
}

/* Marks every pixel within radius of the segment (x0,y0)-(x1,y1). */
static void stamp_segment(int x0, int y0, int x1, int y1, int r, unsigned char v) {
	int minx = (x0 < x1 ? x0 : x1) - r, maxx = (x0 > x1 ? x0 : x1) + r;
	int miny = (y0 < y1 ? y0 : y1) - r, maxy = (y0 > y1 ? y0 : y1) + r;
	double dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
	for (int y = miny < 0 ? 0 : miny; y <= maxy && y < ps.h; y++) {
		for (int x = minx < 0 ? 0 : minx; x <= maxx && x < ps.w; x++) {
			double t = len2 > 0 ? ((x - x0) * dx + (y - y0) * dy) / len2 : 0;
			if (t < 0) t = 0; else if (t > 1) t = 1;
			double ex = x0 + t * dx - x, ey = y0 + t * dy - y;
			if (ex * ex + ey * ey <= (double) r * r) ps.mask[y * ps.w + x] = v;
		}
	}
}

static int max_channel_diff(int a, int b) {
	int d = abs(CH_R(a) - CH_R(b)), t = abs(CH_G(a) - CH_G(b));
	if (t > d) d = t;
	t = abs(CH_B(a) - CH_B(b));
	return t > d ? t : d;
}

/* 4-connected flood fill on the auto-fill image from (sx,sy), within tolerance of the seed. */
static void flood(int sx, int sy, int tolerance, unsigned char v, unsigned char *seen) {
	const int *img = ps.fill ? ps.fill : ps.orig;
	int seed = img[sy * ps.w + sx];
	int *stack = malloc(sizeof(int) * ps.w * ps.h), n = 0;
	stack[n++] = sy * ps.w + sx;
	seen[sy * ps.w + sx] = 1;
	while (n > 0) {
		int i = stack[--n], x = i % ps.w, y = i / ps.w;
		ps.mask[i] = v;
		int next[4][2] = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
		for (int k = 0; k < 4; k++) {
			int nx = next[k][0], ny = next[k][1];
			if (!in_image(nx, ny)) continue;
			int j = ny * ps.w + nx;
			if (!seen[j] && max_channel_diff(img[j], seed) <= tolerance) {
				seen[j] = 1;
				stack[n++] = j;
			}
		}
	}
	free(stack);
}

/* Reads the x,y pairs; returns their count (0 for a missing or empty array). */
static int *read_pairs(JNIEnv *env, jintArray arr, int *npoints) {
	*npoints = arr == NULL ? 0 : (*env)->GetArrayLength(env, arr) / 2;
	if (*npoints == 0) return NULL;
	int *xy = malloc(sizeof(int) * 2 * *npoints);
	(*env)->GetIntArrayRegion(env, arr, 0, 2 * *npoints, (jint *) xy);
	return xy;
}

static int brighten(int c, int b) {
	int v = b >= 0 ? c + (255 - c) * b / 100 : c + c * b / 100;
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT jint JNICALL Java_CyriLia_PaintSession_getVersion(JNIEnv *env, jclass cls) {
	return 1;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_init(JNIEnv *env, jclass cls, jobject bmp) {
	int w, h;
	LOCK();
	int *px = bitmap_read(env, bmp, &w, &h);
	int ok = paint_init(px, w, h);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_initFromFileName(JNIEnv *env, jclass cls,
		jstring path) {
	int w, h;
	LOCK();
	int *px = bitmap_read_file(env, path, &w, &h);
	int ok = paint_init(px, w, h);
	UNLOCK();
	return ok;
}

/* Reads an image of the session's size (resized if needed) into *slot. */
static int load_layer(int *px, int w, int h, int **slot) {
	if (px == NULL || !ps.ready) {
		free(px);
		return 0;
	}
	if (w != ps.w || h != ps.h) {
		int *scaled = pixels_resize(px, w, h, ps.w, ps.h);
		free(px);
		px = scaled;
	}
	free(*slot);
	*slot = px;
	return 1;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_setImageForAutoFill(JNIEnv *env, jclass cls,
		jobject bmp) {
	int w, h;
	LOCK();
	int *px = bitmap_read(env, bmp, &w, &h);
	int ok = load_layer(px, w, h, &ps.fill);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_loadPredefinedMasks(JNIEnv *env, jclass cls,
		jobject bmp) {
	int w, h;
	LOCK();
	int *px = bitmap_read(env, bmp, &w, &h);
	int ok = load_layer(px, w, h, &ps.regions);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_loadPredefinedMasksFromFileName(JNIEnv *env,
		jclass cls, jstring path) {
	int w, h;
	LOCK();
	int *px = bitmap_read_file(env, path, &w, &h);
	int ok = load_layer(px, w, h, &ps.regions);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_updateWallpaper(JNIEnv *env, jclass cls,
		jobject bmp) {
	int w, h;
	LOCK();
	int *px = bitmap_read(env, bmp, &w, &h);
	int ok = load_layer(px, w, h, &ps.wallpaper);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_updatePaintColor(JNIEnv *env, jclass cls,
		jint r, jint g, jint b) {
	LOCK();
	ps.color = ARGB(0, r & 0xff, g & 0xff, b & 0xff);
	free(ps.wallpaper);
	ps.wallpaper = NULL;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_addManualScribble(JNIEnv *env, jclass cls,
		jintArray pairs, jboolean fg, jint radius) {
	int n;
	LOCK();
	int *xy = ps.ready ? read_pairs(env, pairs, &n) : NULL;
	if (xy != NULL) {
		push_history();
		for (int i = 0; i < n; i++) {
			int j = i + 1 < n ? i + 1 : i;
			stamp_segment(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], radius, fg ? 1 : 0);
		}
		free(xy);
	}
	UNLOCK();
	return xy != NULL;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_addPredefinedMaskScribble(JNIEnv *env,
		jclass cls, jintArray pairs, jboolean fg) {
	int n, *xy = NULL, *picked = NULL, npicked = 0;
	LOCK();
	if (ps.ready && ps.regions != NULL) xy = read_pairs(env, pairs, &n);
	if (xy != NULL) {
		/* the region colours under the points, each once */
		picked = malloc(sizeof(int) * n);
		for (int i = 0; i < n; i++) {
			if (!in_image(xy[2 * i], xy[2 * i + 1])) continue;
			int c = ps.regions[xy[2 * i + 1] * ps.w + xy[2 * i]], k = 0;
			while (k < npicked && picked[k] != c) k++;
			if (k == npicked) picked[npicked++] = c;
		}
		if (npicked > 0) {
			push_history();
			for (int i = 0; i < ps.w * ps.h; i++)
				for (int k = 0; k < npicked; k++)
					if (ps.regions[i] == picked[k]) ps.mask[i] = fg ? 1 : 0;
		}
		free(picked);
		free(xy);
	}
	UNLOCK();
	return npicked > 0;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_addAutoFillScribble(JNIEnv *env, jclass cls,
		jintArray pairs, jboolean fg, jint threshold) {
	int n, filled = 0;
	LOCK();
	int *xy = ps.ready ? read_pairs(env, pairs, &n) : NULL;
	if (xy != NULL) {
		unsigned char *seen = calloc((size_t) ps.w * ps.h, 1);
		for (int i = 0; i < n; i++) {
			int x = xy[2 * i], y = xy[2 * i + 1];
			if (!in_image(x, y) || seen[y * ps.w + x]) continue;
			if (!filled++) push_history();
			/* threshold is in steps of 8 levels per channel */
			flood(x, y, threshold * 8, fg ? 1 : 0, seen);
		}
		free(seen);
		free(xy);
	}
	UNLOCK();
	return filled > 0;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_getPaintedImage(JNIEnv *env, jclass cls,
		jobject out) {
	int ok = 0;
	LOCK();
	if (ps.ready) {
		int n = ps.w * ps.h, *px = malloc(sizeof(int) * n);
		for (int i = 0; i < n; i++) {
			int o = ps.orig[i];
			if (!ps.mask[i]) {
				px[i] = o;
				continue;
			}
			int p = ps.wallpaper ? ps.wallpaper[i] : ps.color;
			/* a wallpaper render is transparent where it has no wall or floor */
			float a = ps.opacity * (ps.wallpaper ? ((unsigned) p >> 24) / 255.0f : 1.0f);
			int r = brighten(CH_R(p), ps.brightness), g = brighten(CH_G(p), ps.brightness),
					b = brighten(CH_B(p), ps.brightness);
			px[i] = ARGB((unsigned) o >> 24, (int) lroundf(CH_R(o) * (1 - a) + r * a),
					(int) lroundf(CH_G(o) * (1 - a) + g * a), (int) lroundf(CH_B(o) * (1 - a) + b * a));
		}
		ok = bitmap_write(env, out, px, ps.w, ps.h);
		free(px);
	}
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_isReady(JNIEnv *env, jclass cls) {
	return ps.ready;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_undo(JNIEnv *env, jclass cls) {
	LOCK();
	int ok = swap_history(ps.undo, &ps.nundo, ps.redo, &ps.nredo);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_redo(JNIEnv *env, jclass cls) {
	LOCK();
	int ok = swap_history(ps.redo, &ps.nredo, ps.undo, &ps.nundo);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_gotAnythingToUndo(JNIEnv *env, jclass cls) {
	return ps.ready && ps.nundo > 0;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_gotAnythingToRedo(JNIEnv *env, jclass cls) {
	return ps.ready && ps.nredo > 0;
}

JNIEXPORT void JNICALL Java_CyriLia_PaintSession_setOpacity(JNIEnv *env, jclass cls, jfloat v) {
	LOCK();
	ps.opacity = v < 0 ? 0 : v > 1 ? 1 : v;
	UNLOCK();
}

JNIEXPORT void JNICALL Java_CyriLia_PaintSession_setBrightness(JNIEnv *env, jclass cls, jint v) {
	LOCK();
	ps.brightness = v < -100 ? -100 : v > 100 ? 100 : v;
	UNLOCK();
}

JNIEXPORT jboolean JNICALL Java_CyriLia_PaintSession_reset(JNIEnv *env, jclass cls) {
	LOCK();
	paint_reset();
	UNLOCK();
	return JNI_TRUE;
}
