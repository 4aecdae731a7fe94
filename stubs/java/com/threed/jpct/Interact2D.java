// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Interact2D, between screen
// pixels and 3D space through a Camera (see Camera for the conventions). Screen x goes right and
// y down from the top left corner; the centre of the FrameBuffer is the camera's axis.
package com.threed.jpct;

public final class Interact2D {

	private Interact2D() {
	}

	/**
	 * Screen position of a world-space point: (x, y, z) with z the distance in front of the
	 * camera; null when the point is not in front of the camera.
	 */
	public static SimpleVector project3D2D(Camera camera, FrameBuffer buffer, SimpleVector vertex) {
		SimpleVector p = camera.toCamera(vertex);
		if (p.z <= 0) {
			return null;
		}
		return new SimpleVector(buffer.getWidth() / 2f + p.x / p.z * camera.scaleX(buffer),
				buffer.getHeight() / 2f + p.y / p.z * camera.scaleY(buffer), p.z);
	}

	/** The screen position of the object's transformed centre, seen by the camera of its world. */
	public static SimpleVector projectCenter3D2D(FrameBuffer buffer, Object3D obj) {
		World w = obj.world;
		return w == null ? null : projectCenter3D2D(w.getCamera(), buffer, obj);
	}

	public static SimpleVector projectCenter3D2D(Camera camera, FrameBuffer buffer, Object3D obj) {
		return project3D2D(camera, buffer, obj.getTransformedCenter());
	}

	/** The camera-space direction through the pixel, with z = 1. */
	public static SimpleVector reproject2D3D(Camera camera, FrameBuffer buffer, int x, int y) {
		return new SimpleVector((x - buffer.getWidth() / 2f) / camera.scaleX(buffer),
				(y - buffer.getHeight() / 2f) / camera.scaleY(buffer), 1f);
	}

	/** The camera-space point through the pixel at depth z. */
	public static SimpleVector reproject2D3D(Camera camera, FrameBuffer buffer, int x, int y, float z) {
		SimpleVector v = reproject2D3D(camera, buffer, x, y);
		v.scalarMul(z);
		return v;
	}

	/** The world-space direction through the pixel (not normalised; its camera-space z is 1). */
	public static SimpleVector reproject2D3DWS(Camera camera, FrameBuffer buffer, int x, int y) {
		return camera.toWorldDirection(reproject2D3D(camera, buffer, x, y));
	}

	/** The world-space point through the pixel at camera-space depth z. */
	public static SimpleVector reproject2D3DWS(Camera camera, FrameBuffer buffer, int x, int y, float z) {
		SimpleVector v = camera.toWorldDirection(reproject2D3D(camera, buffer, x, y, z));
		v.add(camera.getPosition());
		return v;
	}
}
