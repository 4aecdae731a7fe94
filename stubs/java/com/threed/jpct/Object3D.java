// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Object3D, a mesh with its
// placement. Nothing is drawn; the render settings (texture, shader, colour, transparency...) are
// kept for the callers. The world transformation is scale * rotation * translation (row vectors,
// see Matrix), followed by the first parent's world transformation; the rotation pivot is the
// object's origin. Picking (World.calcMinDistanceAndObject3D) tests the transformed triangles.
package com.threed.jpct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Object3D implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int COLLISION_CHECK_NONE = 0;
	public static final int COLLISION_CHECK_OTHERS = 1;
	public static final int COLLISION_CHECK_SELF = 2;
	public static final float COLLISION_NONE = 1.0E12f;
	public static final int TRANSPARENCY_MODE_DEFAULT = 0;
	public static final int TRANSPARENCY_MODE_ADD = 1;
	public static final int LIGHTING_ALL_ENABLED = 0;
	public static final int LIGHTING_NO_LIGHTS = 1;
	public static final boolean CULLING_ENABLED = true;
	public static final boolean CULLING_DISABLED = false;

	private static int nextId = 0;

	private final int id;
	private String name;
	private Mesh mesh;
	private float scale = 1f;
	private Matrix rotation = new Matrix();
	private Matrix translation = new Matrix();
	private final List<Object3D> parents = new ArrayList<Object3D>();
	private final List<Object3D> children = new ArrayList<Object3D>();
	transient World world;

	private String texture;
	private boolean culling = CULLING_ENABLED;
	private boolean visible = true;
	private int transparency = -1;
	private int transparencyMode = TRANSPARENCY_MODE_DEFAULT;
	private int lighting = LIGHTING_ALL_ENABLED;
	private int collisionMode = COLLISION_CHECK_NONE;
	private float sortOffset;
	private RGBColor additionalColor = RGBColor.BLACK;
	private transient GLSLShader shader;

	/**
	 * The maxTriangles argument is ignored and the mesh grows as triangles are added. A jPCT
	 * Object3D made this way holds at most maxTriangles triangles.
	 */
	public Object3D(int maxTriangles) {
		synchronized (Object3D.class) {
			id = nextId++;
		}
		name = "object" + id;
		mesh = new Mesh();
	}

	/** A new object with a copy of obj's mesh and render settings, without transformations or hierarchy. */
	public Object3D(Object3D obj) {
		this(0);
		mesh = new Mesh(obj.mesh);
		copySettings(obj);
	}

	private void copySettings(Object3D obj) {
		texture = obj.texture;
		culling = obj.culling;
		visible = obj.visible;
		transparency = obj.transparency;
		transparencyMode = obj.transparencyMode;
		lighting = obj.lighting;
		collisionMode = obj.collisionMode;
		sortOffset = obj.sortOffset;
		additionalColor = obj.additionalColor;
		shader = obj.shader;
	}

	/** A copy that shares this object's mesh and has its transformations and render settings. */
	public Object3D cloneObject() {
		Object3D o = new Object3D(0);
		o.mesh = mesh;
		o.copySettings(this);
		o.name = name;
		o.scale = scale;
		o.rotation = new Matrix(rotation);
		o.translation = new Matrix(translation);
		return o;
	}

	/** Compiled GL data is what the engine shares here; the stand-in has none, the mesh is shared already by cloneObject. */
	public void shareCompiledData(Object3D withObj) {
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Mesh getMesh() {
		return mesh;
	}

	public int addTriangle(SimpleVector a, SimpleVector b, SimpleVector c) {
		return mesh.addTriangle(mesh.addVertex(a.x, a.y, a.z), mesh.addVertex(b.x, b.y, b.z),
				mesh.addVertex(c.x, c.y, c.z));
	}

	/** Nothing to prepare for drawing; the bounding box is always worked out from the mesh. */
	public void build() {
	}

	public void calcBoundingBox() {
	}

	/** Keeps the mesh: picking still needs it, and the stand-in holds no render-only data. */
	public void strip() {
	}

	public void setTexture(String name) {
		texture = name;
	}

	public void setCulling(boolean mode) {
		culling = mode;
	}

	public void setVisibility(boolean mode) {
		visible = mode;
	}

	public boolean getVisibility() {
		return visible;
	}

	public void setTransparency(int trans) {
		transparency = trans;
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparencyMode(int mode) {
		transparencyMode = mode;
	}

	public void setLighting(int mode) {
		lighting = mode;
	}

	public void setCollisionMode(int mode) {
		collisionMode = mode;
	}

	public void setSortOffset(float offset) {
		sortOffset = offset;
	}

	public void setAdditionalColor(RGBColor color) {
		additionalColor = color;
	}

	public RGBColor getAdditionalColor() {
		return additionalColor;
	}

	public void setShader(GLSLShader shader) {
		this.shader = shader;
	}

	public GLSLShader getShader() {
		return shader;
	}

	// ---- hierarchy

	public void addChild(Object3D child) {
		if (!children.contains(child)) {
			children.add(child);
			child.parents.add(this);
		}
	}

	public void removeChild(Object3D child) {
		children.remove(child);
		child.parents.remove(this);
	}

	public boolean hasChild(Object3D child) {
		return children.contains(child);
	}

	public Object3D[] getParents() {
		return parents.toArray(new Object3D[0]);
	}

	// ---- transformations

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public void scale(float factor) {
		scale *= factor;
	}

	public void rotateX(float angle) {
		rotation.rotateX(angle);
	}

	public void rotateY(float angle) {
		rotation.rotateY(angle);
	}

	public void rotateZ(float angle) {
		rotation.rotateZ(angle);
	}

	public void rotateAxis(SimpleVector axis, float angle) {
		rotation.rotateAxis(axis, angle);
	}

	public void clearRotation() {
		rotation.setIdentity();
	}

	public Matrix getRotationMatrix() {
		return rotation;
	}

	public void setRotationMatrix(Matrix mat) {
		rotation = new Matrix(mat);
	}

	public void translate(float x, float y, float z) {
		translation.translate(x, y, z);
	}

	public void translate(SimpleVector v) {
		translation.translate(v);
	}

	public void clearTranslation() {
		translation.setIdentity();
	}

	/** The object's own translation (without its parents'). */
	public SimpleVector getTranslation() {
		return translation.getTranslation();
	}

	public Matrix getTranslationMatrix() {
		return translation;
	}

	public void setTranslationMatrix(Matrix mat) {
		translation = new Matrix(mat);
	}

	/**
	 * Scale, then the rotation matrix' 3x3 part with each row made unit length (the object's
	 * scale is the only scale: one multiplied into a rotation matrix is taken out again), then the
	 * translation row of the translation matrix, then the first parent's world transformation.
	 */
	public Matrix getWorldTransformation() {
		Matrix m = new Matrix();
		for (int row = 0; row < 3; row++) {
			float x = rotation.get(row, 0), y = rotation.get(row, 1), z = rotation.get(row, 2);
			float l = (float) Math.sqrt(x * x + y * y + z * z);
			l = l == 0 ? 0 : scale / l;
			m.set(row, 0, x * l);
			m.set(row, 1, y * l);
			m.set(row, 2, z * l);
		}
		m.translate(translation.getTranslation());
		if (!parents.isEmpty() && parents.get(0) != this) {
			m.matMul(parents.get(0).getWorldTransformation());
		}
		return m;
	}

	/** The centre of the mesh's bounding box in object space. */
	public SimpleVector getCenter() {
		float[] bb = mesh.getBoundingBox();
		return new SimpleVector((bb[0] + bb[1]) / 2f, (bb[2] + bb[3]) / 2f, (bb[4] + bb[5]) / 2f);
	}

	public SimpleVector getTransformedCenter() {
		SimpleVector c = getCenter();
		c.matMul(getWorldTransformation());
		return c;
	}

	/**
	 * Distance along the normalised direction from orig to the nearest transformed triangle, or
	 * COLLISION_NONE when the ray misses.
	 */
	public float calcMinDistance(SimpleVector orig, SimpleVector dir, float ignoreIfLarger) {
		SimpleVector d = dir.normalize();
		Matrix world = getWorldTransformation();
		float best = COLLISION_NONE;
		for (int t = 0; t < mesh.triangleCount; t++) {
			SimpleVector v0 = mesh.vertex(mesh.triangles[t * 3]);
			SimpleVector v1 = mesh.vertex(mesh.triangles[t * 3 + 1]);
			SimpleVector v2 = mesh.vertex(mesh.triangles[t * 3 + 2]);
			v0.matMul(world);
			v1.matMul(world);
			v2.matMul(world);
			float dist = intersect(orig, d, v0, v1, v2);
			if (dist >= 0 && dist < best && dist <= ignoreIfLarger) {
				best = dist;
			}
		}
		return best;
	}

	// Moeller-Trumbore ray/triangle test, both faces; -1 on a miss.
	private static float intersect(SimpleVector orig, SimpleVector dir, SimpleVector v0, SimpleVector v1,
			SimpleVector v2) {
		SimpleVector e1 = v1.calcSub(v0);
		SimpleVector e2 = v2.calcSub(v0);
		SimpleVector p = dir.calcCross(e2);
		float det = e1.calcDot(p);
		if (Math.abs(det) < 1e-9f) {
			return -1;
		}
		float inv = 1f / det;
		SimpleVector s = orig.calcSub(v0);
		float u = s.calcDot(p) * inv;
		if (u < 0 || u > 1) {
			return -1;
		}
		SimpleVector q = s.calcCross(e1);
		float v = dir.calcDot(q) * inv;
		if (v < 0 || u + v > 1) {
			return -1;
		}
		return e2.calcDot(q) * inv;
	}

	boolean isCollisionChecked() {
		return visible && (collisionMode & COLLISION_CHECK_OTHERS) != 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
