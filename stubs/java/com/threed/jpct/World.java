// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.World, the objects of a scene,
// its camera and its ambient light. renderScene/draw draw nothing; picking is real
// (calcMinDistanceAndObject3D, over the objects whose collision mode includes
// Object3D.COLLISION_CHECK_OTHERS).
package com.threed.jpct;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class World {

	private final List<Object3D> objects = new ArrayList<Object3D>();
	private Camera camera = new Camera();
	private final int[] ambient = { 100, 100, 100 };
	private float nearPlane = 1f;
	private float farPlane = 1000f;

	public synchronized int addObject(Object3D obj) {
		if (!objects.contains(obj)) {
			objects.add(obj);
		}
		obj.world = this;
		return obj.getID();
	}

	public void addObjects(Object3D[] objs) {
		for (Object3D o : objs) {
			addObject(o);
		}
	}

	public synchronized void removeObject(Object3D obj) {
		objects.remove(obj);
		if (obj.world == this) {
			obj.world = null;
		}
	}

	public synchronized void removeAllObjects() {
		for (Object3D o : objects) {
			o.world = null;
		}
		objects.clear();
	}

	public synchronized Object3D getObjectByName(String name) {
		for (Object3D o : objects) {
			if (o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}

	public synchronized Enumeration<Object3D> getObjects() {
		return new Vector<Object3D>(objects).elements();
	}

	public Camera getCamera() {
		return camera;
	}

	public Camera newCamera() {
		camera = new Camera();
		return camera;
	}

	public void setAmbientLight(int r, int g, int b) {
		ambient[0] = r;
		ambient[1] = g;
		ambient[2] = b;
	}

	public int[] getAmbientLight() {
		return ambient.clone();
	}

	public void setClippingPlanes(float near, float far) {
		nearPlane = near;
		farPlane = far;
	}

	public void renderScene(FrameBuffer buffer) {
	}

	public void draw(FrameBuffer buffer) {
	}

	/** Removes every object; the world stays usable. */
	public void dispose() {
		removeAllObjects();
	}

	/**
	 * The nearest object hit by the ray from orig along dir within ignoreIfLarger (measured along
	 * the normalised direction): {Float distance, Object3D}, or {Object3D.COLLISION_NONE, null}.
	 */
	public Object[] calcMinDistanceAndObject3D(SimpleVector orig, SimpleVector dir, float ignoreIfLarger) {
		float best = Object3D.COLLISION_NONE;
		Object3D hit = null;
		List<Object3D> copy;
		synchronized (this) {
			copy = new ArrayList<Object3D>(objects);
		}
		for (Object3D o : copy) {
			if (o.isCollisionChecked()) {
				float d = o.calcMinDistance(orig, dir, ignoreIfLarger);
				if (d < best) {
					best = d;
					hit = o;
				}
			}
		}
		return new Object[] { best, hit };
	}

	public float calcMinDistance(SimpleVector orig, SimpleVector dir, float ignoreIfLarger) {
		return (Float) calcMinDistanceAndObject3D(orig, dir, ignoreIfLarger)[0];
	}
}
