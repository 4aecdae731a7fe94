// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Mesh, the triangles of an
// Object3D in object space (vertices by index, three indices a triangle).
package com.threed.jpct;

import java.io.Serializable;

public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	float[] vertices = new float[0]; // x, y, z per vertex
	int vertexCount;
	int[] triangles = new int[0]; // three vertex indices per triangle
	int triangleCount;

	Mesh() {
	}

	Mesh(Mesh m) {
		vertices = m.vertices.clone();
		vertexCount = m.vertexCount;
		triangles = m.triangles.clone();
		triangleCount = m.triangleCount;
	}

	int addVertex(float x, float y, float z) {
		if (vertices.length < (vertexCount + 1) * 3) {
			vertices = java.util.Arrays.copyOf(vertices, Math.max(24, vertices.length * 2));
		}
		vertices[vertexCount * 3] = x;
		vertices[vertexCount * 3 + 1] = y;
		vertices[vertexCount * 3 + 2] = z;
		return vertexCount++;
	}

	int addTriangle(int a, int b, int c) {
		if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount) {
			throw new IllegalArgumentException("vertex index out of range");
		}
		if (triangles.length < (triangleCount + 1) * 3) {
			triangles = java.util.Arrays.copyOf(triangles, Math.max(24, triangles.length * 2));
		}
		triangles[triangleCount * 3] = a;
		triangles[triangleCount * 3 + 1] = b;
		triangles[triangleCount * 3 + 2] = c;
		return triangleCount++;
	}

	SimpleVector vertex(int i) {
		return new SimpleVector(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]);
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getTriangleCount() {
		return triangleCount;
	}

	/**
	 * A new array {minX, maxX, minY, maxY, minZ, maxZ} of the vertices in object space; all zero
	 * for an empty mesh.
	 */
	public float[] getBoundingBox() {
		if (vertexCount == 0) {
			return new float[6];
		}
		float[] bb = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE };
		for (int i = 0; i < vertexCount; i++) {
			for (int axis = 0; axis < 3; axis++) {
				float v = vertices[i * 3 + axis];
				bb[axis * 2] = Math.min(bb[axis * 2], v);
				bb[axis * 2 + 1] = Math.max(bb[axis * 2 + 1], v);
			}
		}
		return bb;
	}
}
