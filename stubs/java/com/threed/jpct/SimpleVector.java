// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.SimpleVector, a 3D vector.
// Conventions of this stand-in: x right, y down, z into the screen; vectors are rows, so
// v.matMul(M) is v * M (translation in the matrix' last row). The rotations turn by the given
// angle in radians, matching Matrix.rotateX/Y/Z.
package com.threed.jpct;

import java.io.Serializable;

public class SimpleVector implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x, y, z;

	public SimpleVector() {
	}

	public SimpleVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SimpleVector(double x, double y, double z) {
		this((float) x, (float) y, (float) z);
	}

	public SimpleVector(SimpleVector v) {
		this(v.x, v.y, v.z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(SimpleVector v) {
		set(v.x, v.y, v.z);
	}

	public void add(SimpleVector v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void sub(SimpleVector v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public SimpleVector calcAdd(SimpleVector v) {
		return new SimpleVector(x + v.x, y + v.y, z + v.z);
	}

	public SimpleVector calcSub(SimpleVector v) {
		return new SimpleVector(x - v.x, y - v.y, z - v.z);
	}

	public void scalarMul(float f) {
		x *= f;
		y *= f;
		z *= f;
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public float distance(SimpleVector v) {
		return calcSub(v).length();
	}

	/** A new vector of length 1 in the same direction; a zero vector is returned as a copy. */
	public SimpleVector normalize() {
		float l = length();
		return l == 0 ? new SimpleVector(this) : new SimpleVector(x / l, y / l, z / l);
	}

	public float calcDot(SimpleVector v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public SimpleVector calcCross(SimpleVector v) {
		return new SimpleVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/** The angle between the two vectors in radians (0..pi). */
	public float calcAngle(SimpleVector v) {
		float l = length() * v.length();
		if (l == 0) {
			return 0;
		}
		return (float) Math.acos(Math.max(-1f, Math.min(1f, calcDot(v) / l)));
	}

	public void rotateX(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		float ny = y * c - z * s;
		z = y * s + z * c;
		y = ny;
	}

	public void rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		float nx = x * c + z * s;
		z = -x * s + z * c;
		x = nx;
	}

	public void rotateZ(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		float nx = x * c - y * s;
		y = x * s + y * c;
		x = nx;
	}

	public void rotateAxis(SimpleVector axis, float angle) {
		matMul(Matrix.axisRotation(axis, angle));
	}

	/** this = this * m, with the translation of m. */
	public void matMul(Matrix m) {
		float[] d = m.mat;
		float nx = x * d[0] + y * d[4] + z * d[8] + d[12];
		float ny = x * d[1] + y * d[5] + z * d[9] + d[13];
		float nz = x * d[2] + y * d[6] + z * d[10] + d[14];
		set(nx, ny, nz);
	}

	/** this = this * m, rotation (upper 3x3) only. */
	public void rotate(Matrix m) {
		float[] d = m.mat;
		float nx = x * d[0] + y * d[4] + z * d[8];
		float ny = x * d[1] + y * d[5] + z * d[9];
		float nz = x * d[2] + y * d[6] + z * d[10];
		set(nx, ny, nz);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleVector)) {
			return false;
		}
		SimpleVector v = (SimpleVector) o;
		return v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 31 * 31 + Float.floatToIntBits(y) * 31 + Float.floatToIntBits(z);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
