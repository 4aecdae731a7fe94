// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Matrix, a 4x4 float matrix.
// Row-major dump (getDump/setDump: 16 floats, element [row*4+col]); vectors are rows, so the
// translation is in the last row (dump indices 12, 13, 14). rotateX/Y/Z(a) and matMul(m) multiply
// from the right: this = this * R, so the new rotation acts after the ones already held.
package com.threed.jpct;

import java.io.Serializable;

public class Matrix implements Serializable {
	private static final long serialVersionUID = 1L;

	final float[] mat = new float[16];

	public Matrix() {
		setIdentity();
	}

	public Matrix(Matrix m) {
		setTo(m);
	}

	public void setIdentity() {
		java.util.Arrays.fill(mat, 0f);
		mat[0] = mat[5] = mat[10] = mat[15] = 1f;
	}

	public void setTo(Matrix m) {
		System.arraycopy(m.mat, 0, mat, 0, 16);
	}

	public Matrix cloneMatrix() {
		return new Matrix(this);
	}

	public float get(int row, int col) {
		return mat[row * 4 + col];
	}

	public void set(int row, int col, float value) {
		mat[row * 4 + col] = value;
	}

	public float[] getDump() {
		return mat.clone();
	}

	public void setDump(float[] dump) {
		System.arraycopy(dump, 0, mat, 0, 16);
	}

	/** this = this * m */
	public void matMul(Matrix m) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += mat[i * 4 + k] * m.mat[k * 4 + j];
				}
				r[i * 4 + j] = s;
			}
		}
		System.arraycopy(r, 0, mat, 0, 16);
	}

	/** Multiplies every element by f. */
	public void scalarMul(float f) {
		for (int i = 0; i < 16; i++) {
			mat[i] *= f;
		}
	}

	public void rotateX(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Matrix r = new Matrix();
		r.mat[5] = c;
		r.mat[6] = s;
		r.mat[9] = -s;
		r.mat[10] = c;
		matMul(r);
	}

	public void rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Matrix r = new Matrix();
		r.mat[0] = c;
		r.mat[2] = -s;
		r.mat[8] = s;
		r.mat[10] = c;
		matMul(r);
	}

	public void rotateZ(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Matrix r = new Matrix();
		r.mat[0] = c;
		r.mat[1] = s;
		r.mat[4] = -s;
		r.mat[5] = c;
		matMul(r);
	}

	public void rotateAxis(SimpleVector axis, float angle) {
		matMul(axisRotation(axis, angle));
	}

	/** The row-vector rotation by angle about axis (right-hand rule, like rotateX/Y/Z). */
	static Matrix axisRotation(SimpleVector axis, float angle) {
		SimpleVector a = axis.normalize();
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		Matrix r = new Matrix();
		// column-vector form R[i][j]; rows of the row-vector matrix are its columns
		float[][] m = {
				{ t * a.x * a.x + c, t * a.x * a.y - s * a.z, t * a.x * a.z + s * a.y },
				{ t * a.x * a.y + s * a.z, t * a.y * a.y + c, t * a.y * a.z - s * a.x },
				{ t * a.x * a.z - s * a.y, t * a.y * a.z + s * a.x, t * a.z * a.z + c } };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				r.mat[j * 4 + i] = m[i][j];
			}
		}
		return r;
	}

	public void translate(float x, float y, float z) {
		mat[12] += x;
		mat[13] += y;
		mat[14] += z;
	}

	public void translate(SimpleVector v) {
		translate(v.x, v.y, v.z);
	}

	public SimpleVector getTranslation() {
		return new SimpleVector(mat[12], mat[13], mat[14]);
	}

	/**
	 * Sets the rotation part to the world-to-local rotation of a frame looking along dir with up
	 * as its up vector: its columns are the frame's x, y and z axes, y pointing opposite to up (y is
	 * down on the screen). The translation is cleared.
	 */
	public void setOrientation(SimpleVector dir, SimpleVector up) {
		SimpleVector zAxis = dir.normalize();
		SimpleVector down = new SimpleVector(-up.x, -up.y, -up.z);
		SimpleVector proj = new SimpleVector(zAxis);
		proj.scalarMul(down.calcDot(zAxis));
		down.sub(proj);
		SimpleVector yAxis = down.normalize();
		SimpleVector xAxis = yAxis.calcCross(zAxis).normalize();
		setIdentity();
		SimpleVector[] axes = { xAxis, yAxis, zAxis };
		for (int col = 0; col < 3; col++) {
			mat[col] = axes[col].x;
			mat[4 + col] = axes[col].y;
			mat[8 + col] = axes[col].z;
		}
	}

	/** Full 4x4 inverse in a new matrix (this one is left as it is); a singular matrix gives identity. */
	public Matrix invert() {
		float[] m = mat;
		float[] inv = new float[16];
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		Matrix r = new Matrix();
		if (det != 0) {
			for (int i = 0; i < 16; i++) {
				r.mat[i] = inv[i] / det;
			}
		}
		return r;
	}

	/** Inverse of the upper 3x3 (rotation) part in a new matrix without translation. */
	public Matrix invert3x3() {
		Matrix r = new Matrix(this);
		r.mat[3] = r.mat[7] = r.mat[11] = r.mat[12] = r.mat[13] = r.mat[14] = 0;
		r.mat[15] = 1;
		return r.invert();
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(mat);
	}
}
