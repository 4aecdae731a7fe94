/* Stand-in for the native_photolib library (not served): CyriLia.ConcealSession, one global
 * patch-clone session. Two patches of one side length, SOURCE (0) and TARGET (1), are squares in
 * 2D mode; in 3D mode they are squares lying on the floor, seen in perspective through the camera
 * given to init3D. conceal() fills the target quad from the source quad: a plain copy, a copy
 * shifted to the target's border colour (seamless), or that copy feathered into the target
 * (mixture). */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "photolib.h"

#define SNAP 8.0f

enum { SOURCE, TARGET, NO_PATCH };
enum { COPY, SEAMLESS, MIXTURE };

typedef struct { double x, y; } pt;

static struct {
	int ready, w, h, *img;
	float cx[2], cy[2], grabx, graby;
	int side, selected, mode, transfer, shape;
	int has3d;
	float rot[9], fov;
	int snapdist, snapped;
} cs;

static float clampf(float v, float lo, float hi) {
	return v < lo ? lo : v > hi ? hi : v;
}

/* Puts a patch centre at (x,y), keeping the patch inside the image and snapping its edges to
 * the snap lines when they come within SNAP pixels. */
static void place(int which, float x, float y) {
	float half = cs.side / 2.0f, d = (float) cs.snapdist;
	x = clampf(x, half, cs.w - half);
	y = clampf(y, half, cs.h - half);
	cs.snapped = 0;
	if (d > 0) {
		if (fabsf(x - half - d) < SNAP) { x = d + half; cs.snapped = 1; }
		if (fabsf(x + half - (cs.w - d)) < SNAP) { x = cs.w - d - half; cs.snapped = 1; }
		if (fabsf(y - half - d) < SNAP) { y = d + half; cs.snapped = 1; }
		if (fabsf(y + half - (cs.h - d)) < SNAP) { y = cs.h - d - half; cs.snapped = 1; }
	}
	cs.cx[which] = x;
	cs.cy[which] = y;
}

/* Corners tl, tr, br, bl of a patch, shrunk by inset pixels. */
static void quad(int which, float inset, pt q[4]) {
	double cx = cs.cx[which], cy = cs.cy[which], s = cs.side - 2 * inset;
	if (cs.mode == 1 && cs.has3d) {
		/* a floor square: its width shrinks linearly towards the horizon */
		double f = cs.h / 2.0 / tan(cs.fov * M_PI / 360.0);
		if (f < s) f = s;
		double pitch = asin(fmin(fabs(cs.rot[7]), 0.95));
		double horizon = cs.h / 2.0 - f * tan(pitch);
		double dc = fmax(cy - horizon, s);
		double top = horizon + f * dc / (f + s / 2), bottom = horizon + f * dc / (f - s / 2);
		double wt = s * (top - horizon) / dc, wb = s * (bottom - horizon) / dc;
		q[0] = (pt) {cx - wt / 2, top};
		q[1] = (pt) {cx + wt / 2, top};
		q[2] = (pt) {cx + wb / 2, bottom};
		q[3] = (pt) {cx - wb / 2, bottom};
	} else {
		q[0] = (pt) {cx - s / 2, cy - s / 2};
		q[1] = (pt) {cx + s / 2, cy - s / 2};
		q[2] = (pt) {cx + s / 2, cy + s / 2};
		q[3] = (pt) {cx - s / 2, cy + s / 2};
	}
}

static int inside(const pt q[4], double x, double y) {
	int pos = 0, neg = 0;
	for (int i = 0; i < 4; i++) {
		const pt a = q[i], b = q[(i + 1) % 4];
		double c = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
		if (c > 0) pos++;
		if (c < 0) neg++;
	}
	return !(pos && neg);
}

/* Homography of the unit square onto the quad: (u,v) -> (x,y). */
static void square_to_quad(const pt q[4], double m[9]) {
	double dx1 = q[1].x - q[2].x, dx2 = q[3].x - q[2].x, dx3 = q[0].x - q[1].x + q[2].x - q[3].x;
	double dy1 = q[1].y - q[2].y, dy2 = q[3].y - q[2].y, dy3 = q[0].y - q[1].y + q[2].y - q[3].y;
	double g = 0, h = 0, den = dx1 * dy2 - dx2 * dy1;
	if ((fabs(dx3) > 1e-9 || fabs(dy3) > 1e-9) && fabs(den) > 1e-12) {
		g = (dx3 * dy2 - dx2 * dy3) / den;
		h = (dx1 * dy3 - dx3 * dy1) / den;
	}
	double r[9] = {q[1].x - q[0].x + g * q[1].x, q[3].x - q[0].x + h * q[3].x, q[0].x,
			q[1].y - q[0].y + g * q[1].y, q[3].y - q[0].y + h * q[3].y, q[0].y, g, h, 1};
	memcpy(m, r, sizeof(r));
}

static void invert3(const double a[9], double r[9]) {
	double c[9] = {a[4] * a[8] - a[5] * a[7], a[2] * a[7] - a[1] * a[8], a[1] * a[5] - a[2] * a[4],
			a[5] * a[6] - a[3] * a[8], a[0] * a[8] - a[2] * a[6], a[2] * a[3] - a[0] * a[5],
			a[3] * a[7] - a[4] * a[6], a[1] * a[6] - a[0] * a[7], a[0] * a[4] - a[1] * a[3]};
	double det = a[0] * c[0] + a[1] * c[3] + a[2] * c[6];
	for (int i = 0; i < 9; i++) r[i] = c[i] / det;
}

static pt apply(const double m[9], double x, double y) {
	double w = m[6] * x + m[7] * y + m[8];
	return (pt) {(m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w};
}

/* Bilinear sample of one channel set, clamped to the image. */
static void sample(const int *img, double x, double y, double rgb[3]) {
	x = fmin(fmax(x - 0.5, 0), cs.w - 1.001);
	y = fmin(fmax(y - 0.5, 0), cs.h - 1.001);
	int x0 = (int) x, y0 = (int) y;
	double fx = x - x0, fy = y - y0;
	int p[4] = {img[y0 * cs.w + x0], img[y0 * cs.w + x0 + 1], img[(y0 + 1) * cs.w + x0],
			img[(y0 + 1) * cs.w + x0 + 1]};
	for (int k = 0; k < 3; k++) {
		int sh = 16 - 8 * k;
		double top = ((p[0] >> sh) & 0xff) * (1 - fx) + ((p[1] >> sh) & 0xff) * fx;
		double bot = ((p[2] >> sh) & 0xff) * (1 - fx) + ((p[3] >> sh) & 0xff) * fx;
		rgb[k] = top * (1 - fy) + bot * fy;
	}
}

/* Mean colour along a quad's border. */
static void border_mean(const int *img, const double m[9], double rgb[3]) {
	double acc[3] = {0, 0, 0}, s[3];
	const int n = 64;
	for (int i = 0; i < n; i++) {
		double t = (double) i / n;
		double uv[4][2] = {{t, 0}, {1, t}, {1 - t, 1}, {0, 1 - t}};
		for (int e = 0; e < 4; e++) {
			pt p = apply(m, uv[e][0], uv[e][1]);
			sample(img, p.x, p.y, s);
			for (int k = 0; k < 3; k++) acc[k] += s[k];
		}
	}
	for (int k = 0; k < 3; k++) rgb[k] = acc[k] / (4 * n);
}

static void conceal_into(const int *src, int *out) {
	pt qs[4], qt[4];
	double hs[9], ht[9], inv[9], offset[3] = {0, 0, 0}, rgb[3];
	quad(SOURCE, 0, qs);
	quad(TARGET, 0, qt);
	square_to_quad(qs, hs);
	square_to_quad(qt, ht);
	invert3(ht, inv);
	if (cs.transfer != COPY) {
		double bs[3], bt[3];
		border_mean(src, hs, bs);
		border_mean(src, ht, bt);
		for (int k = 0; k < 3; k++) offset[k] = bt[k] - bs[k];
	}
	double minx = cs.w, miny = cs.h, maxx = 0, maxy = 0;
	for (int i = 0; i < 4; i++) {
		minx = fmin(minx, qt[i].x); maxx = fmax(maxx, qt[i].x);
		miny = fmin(miny, qt[i].y); maxy = fmax(maxy, qt[i].y);
	}
	for (int y = (int) fmax(miny, 0); y < (int) ceil(fmin(maxy, cs.h)); y++) {
		for (int x = (int) fmax(minx, 0); x < (int) ceil(fmin(maxx, cs.w)); x++) {
			pt uv = apply(inv, x + 0.5, y + 0.5);
			if (uv.x < 0 || uv.x > 1 || uv.y < 0 || uv.y > 1) continue;
			double du = uv.x - 0.5, dv = uv.y - 0.5;
			if (cs.shape == 1 && du * du + dv * dv > 0.25) continue;
			pt s = apply(hs, uv.x, uv.y);
			sample(src, s.x, s.y, rgb);
			/* mixture: full weight inside, fading to the target at the border */
			double edge = fmin(fmin(uv.x, 1 - uv.x), fmin(uv.y, 1 - uv.y));
			double wgt = cs.transfer == MIXTURE ? fmin(1, edge * 6) : 1;
			int t = src[y * cs.w + x], c[3];
			for (int k = 0; k < 3; k++) {
				double v = (rgb[k] + offset[k]) * wgt + ((t >> (16 - 8 * k)) & 0xff) * (1 - wgt);
				c[k] = (int) fmin(fmax(lround(v), 0), 255);
			}
			out[y * cs.w + x] = ARGB((unsigned) t >> 24, c[0], c[1], c[2]);
		}
	}
}

static jfloatArray corners_array(JNIEnv *env, int which, float inset) {
	float f[8] = {0};
	pt q[4];
	if (cs.ready && (which == SOURCE || which == TARGET)) {
		quad(which, inset, q);
		for (int i = 0; i < 4; i++) {
			f[2 * i] = (float) q[i].x;
			f[2 * i + 1] = (float) q[i].y;
		}
	}
	jfloatArray arr = (*env)->NewFloatArray(env, 8);
	(*env)->SetFloatArrayRegion(env, arr, 0, 8, f);
	return arr;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getVersion(JNIEnv *env, jclass cls) {
	return 1;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_reset(JNIEnv *env, jclass cls) {
	LOCK();
	free(cs.img);
	memset(&cs, 0, sizeof(cs));
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_init(JNIEnv *env, jclass cls, jobject bmp,
		jint side) {
	int w, h;
	int *px = bitmap_read(env, bmp, &w, &h);
	if (px == NULL) return JNI_FALSE;
	LOCK();
	free(cs.img);
	cs.img = px;
	cs.w = w;
	cs.h = h;
	cs.side = side < 1 ? 1 : side > (w < h ? w : h) ? (w < h ? w : h) : side;
	cs.selected = NO_PATCH;
	cs.mode = 0;
	cs.ready = 1;
	/* the target in the middle, the source beside it */
	place(TARGET, w / 2.0f, h / 2.0f);
	place(SOURCE, w / 2.0f - cs.side * 1.5f, h / 2.0f);
	UNLOCK();
	return JNI_TRUE;
}

static jboolean set_3d(JNIEnv *env, jfloatArray rot, jfloat fov, jfloatArray corners) {
	LOCK();
	cs.has3d = rot != NULL && corners != NULL && (*env)->GetArrayLength(env, rot) >= 9
			&& (*env)->GetArrayLength(env, corners) >= 12 && fov > 0 && fov < 180;
	if (cs.has3d) {
		(*env)->GetFloatArrayRegion(env, rot, 0, 9, cs.rot);
		cs.fov = fov;
	}
	UNLOCK();
	return cs.has3d;
}

/* The caller passes the camera rotation (3x3), the vertical field of view in degrees and the
 * room corners; the rotation's pitch and the field of view shape the 3D patches. */
JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_init3D(JNIEnv *env, jclass cls,
		jfloatArray rot, jfloat fov, jfloatArray corners) {
	return set_3d(env, rot, fov, corners);
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_init3DWithScale(JNIEnv *env, jclass cls,
		jfloatArray rot, jfloat fov, jfloatArray corners, jfloat scale) {
	return set_3d(env, rot, fov, corners);
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_isReady(JNIEnv *env, jclass cls) {
	return cs.ready;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getPatchMode(JNIEnv *env, jclass cls) {
	return cs.mode;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_setPatchMode(JNIEnv *env, jclass cls,
		jint mode) {
	LOCK();
	int ok = mode == 0 || (mode == 1 && cs.has3d);
	if (ok) cs.mode = mode;
	UNLOCK();
	return ok;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getPatchTransferMode(JNIEnv *env, jclass cls) {
	return cs.transfer;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_setPatchTransferMode(JNIEnv *env, jclass cls,
		jint mode) {
	if (mode < COPY || mode > MIXTURE) return JNI_FALSE;
	cs.transfer = mode;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getPatchShape(JNIEnv *env, jclass cls) {
	return cs.shape;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_setPatchShape(JNIEnv *env, jclass cls,
		jint shape) {
	if (shape < 0 || shape > 1) return JNI_FALSE;
	cs.shape = shape;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_selectPatchWithPoint(JNIEnv *env, jclass cls,
		jfloat x, jfloat y) {
	pt q[4];
	LOCK();
	cs.selected = NO_PATCH;
	for (int which = SOURCE; cs.ready && which <= TARGET; which++) {
		quad(which, 0, q);
		if (inside(q, x, y)) {
			cs.selected = which;
			cs.grabx = cs.cx[which] - x;
			cs.graby = cs.cy[which] - y;
			break;
		}
	}
	UNLOCK();
	return cs.selected;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_selectPatch(JNIEnv *env, jclass cls,
		jint which) {
	if (which < SOURCE || which > NO_PATCH) return JNI_FALSE;
	LOCK();
	cs.selected = which;
	cs.grabx = cs.graby = 0;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getSelectedPatch(JNIEnv *env, jclass cls) {
	return cs.ready ? cs.selected : NO_PATCH;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_moveSelectedPatchTo(JNIEnv *env, jclass cls,
		jfloat x, jfloat y) {
	LOCK();
	int ok = cs.ready && cs.selected != NO_PATCH;
	if (ok) place(cs.selected, x + cs.grabx, y + cs.graby);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_nudgeSelectedPatch(JNIEnv *env, jclass cls,
		jint dx, jint dy) {
	LOCK();
	int ok = cs.ready && cs.selected != NO_PATCH;
	if (ok) place(cs.selected, cs.cx[cs.selected] + dx, cs.cy[cs.selected] + dy);
	UNLOCK();
	return ok;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_didSnap(JNIEnv *env, jclass cls) {
	return cs.snapped;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_setSnapLineDistance(JNIEnv *env, jclass cls,
		jint d) {
	cs.snapdist = d < 0 ? 0 : d;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_setPatchSideSize(JNIEnv *env, jclass cls,
		jint size) {
	LOCK();
	int changed = 0;
	if (cs.ready) {
		int max = cs.w < cs.h ? cs.w : cs.h;
		size = size < 1 ? 1 : size > max ? max : size;
		changed = size != cs.side;
		cs.side = size;
		place(SOURCE, cs.cx[SOURCE], cs.cy[SOURCE]);
		place(TARGET, cs.cx[TARGET], cs.cy[TARGET]);
	}
	UNLOCK();
	return changed;
}

JNIEXPORT jint JNICALL Java_CyriLia_ConcealSession_getPatchSideSize(JNIEnv *env, jclass cls) {
	return cs.side;
}

JNIEXPORT jfloatArray JNICALL Java_CyriLia_ConcealSession_getPatchCorners(JNIEnv *env, jclass cls,
		jint which) {
	LOCK();
	jfloatArray arr = corners_array(env, which, 0);
	UNLOCK();
	return arr;
}

JNIEXPORT jfloatArray JNICALL Java_CyriLia_ConcealSession_getShrunkenPatchCorners(JNIEnv *env,
		jclass cls, jint which, jint pixels) {
	LOCK();
	jfloatArray arr = corners_array(env, which, (float) pixels);
	UNLOCK();
	return arr;
}

JNIEXPORT jfloatArray JNICALL Java_CyriLia_ConcealSession_getPatchCenterPoint(JNIEnv *env,
		jclass cls, jint which) {
	float c[2] = {0, 0};
	if (which == SOURCE || which == TARGET) {
		c[0] = cs.cx[which];
		c[1] = cs.cy[which];
	}
	jfloatArray arr = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, arr, 0, 2, c);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_updateSrcImg(JNIEnv *env, jclass cls,
		jobject bmp) {
	int w, h;
	int *px = bitmap_read(env, bmp, &w, &h);
	if (px == NULL) return JNI_FALSE;
	LOCK();
	free(cs.img);
	cs.img = px;
	cs.w = w;
	cs.h = h;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_CyriLia_ConcealSession_conceal(JNIEnv *env, jclass cls,
		jobject src, jobject out) {
	int w, h, ok = 0;
	int *px = bitmap_read(env, src, &w, &h);
	if (px == NULL) return JNI_FALSE;
	LOCK();
	if (cs.ready && w == cs.w && h == cs.h) {
		int *result = malloc(sizeof(int) * w * h);
		memcpy(result, px, sizeof(int) * w * h);
		conceal_into(px, result);
		ok = 1;
		UNLOCK();
		ok = bitmap_write(env, out, result, w, h);
		free(result);
	} else {
		UNLOCK();
	}
	free(px);
	return ok;
}
