// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Camera.
// The camera is a position and a rotation matrix ("back"): a world point p is at
// (p - position) * back in camera space, where x goes right, y down and z forward on the screen.
// The columns of back are the camera's x, y and z axes in world space; the up vector is -y.
// The FOV is jPCT's value 2*tan(angle/2) (horizontal; the vertical one is the same scale of
// pixels unless setYFOV gives its own, -1 resets it).
package com.threed.jpct;

public class Camera {

	public static final int CAMERA_MOVEIN = 1;
	public static final int CAMERA_MOVEOUT = 2;
	public static final int CAMERA_MOVEDOWN = 3;
	public static final int CAMERA_MOVEUP = 4;
	public static final int CAMERA_MOVELEFT = 5;
	public static final int CAMERA_MOVERIGHT = 6;

	private final SimpleVector position = new SimpleVector();
	private Matrix back = new Matrix();
	private float fov = 1.25f;
	private float yFov = -1f;
	private float minFov = 0.5f;
	private float maxFov = 1.5f;

	public SimpleVector getPosition() {
		return new SimpleVector(position);
	}

	public void setPosition(SimpleVector pos) {
		position.set(pos);
	}

	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
	}

	public Matrix getBack() {
		return back;
	}

	public void setBack(Matrix mat) {
		back = new Matrix(mat);
	}

	public void setOrientation(SimpleVector dir, SimpleVector up) {
		back.setOrientation(dir, up);
	}

	/** Turns the camera to look at the point, keeping its up vector as close as it goes. */
	public void lookAt(SimpleVector target) {
		setOrientation(target.calcSub(position), getUpVector());
	}

	private SimpleVector column(int col) {
		return new SimpleVector(back.get(0, col), back.get(1, col), back.get(2, col));
	}

	public SimpleVector getXAxis() {
		return column(0);
	}

	public SimpleVector getYAxis() {
		return column(1);
	}

	public SimpleVector getZAxis() {
		return column(2);
	}

	public SimpleVector getDirection() {
		return column(2);
	}

	public SimpleVector getUpVector() {
		SimpleVector up = column(1);
		up.scalarMul(-1);
		return up;
	}

	public void moveCamera(SimpleVector dir, float speed) {
		SimpleVector d = new SimpleVector(dir);
		d.scalarMul(speed);
		position.add(d);
	}

	public void moveCamera(int mode, float speed) {
		switch (mode) {
		case CAMERA_MOVEIN:
			moveCamera(getZAxis(), speed);
			break;
		case CAMERA_MOVEOUT:
			moveCamera(getZAxis(), -speed);
			break;
		case CAMERA_MOVEDOWN:
			moveCamera(getYAxis(), speed);
			break;
		case CAMERA_MOVEUP:
			moveCamera(getYAxis(), -speed);
			break;
		case CAMERA_MOVELEFT:
			moveCamera(getXAxis(), -speed);
			break;
		case CAMERA_MOVERIGHT:
			moveCamera(getXAxis(), speed);
			break;
		default:
			throw new IllegalArgumentException("unknown camera mode " + mode);
		}
	}

	/** Turns the camera about a world-space axis through its position. */
	public void rotateAxis(SimpleVector axis, float angle) {
		// the axes (columns of back) turn by R: back' = R^T * back, R^T being the rotation by -angle
		Matrix m = Matrix.axisRotation(axis, -angle);
		m.matMul(back);
		back = m;
	}

	public void rotateX(float angle) {
		rotateAxis(new SimpleVector(1, 0, 0), angle);
	}

	public void rotateY(float angle) {
		rotateAxis(new SimpleVector(0, 1, 0), angle);
	}

	public void rotateZ(float angle) {
		rotateAxis(new SimpleVector(0, 0, 1), angle);
	}

	public float convertRADAngleIntoFOV(float angle) {
		return (float) Math.tan(angle / 2.0) * 2f;
	}

	public float convertDEGAngleIntoFOV(float angle) {
		return convertRADAngleIntoFOV((float) Math.toRadians(angle));
	}

	public void setFOVLimits(float lower, float higher) {
		minFov = lower;
		maxFov = higher;
	}

	/** Clamped to the FOV limits. */
	public void setFOV(float fov) {
		this.fov = Math.max(minFov, Math.min(maxFov, fov));
	}

	public float getFOV() {
		return fov;
	}

	/** A value below 0 makes the vertical scale follow the horizontal one. */
	public void setYFOV(float yFov) {
		this.yFov = yFov < 0 ? -1f : Math.max(minFov, Math.min(maxFov, yFov));
	}

	public float getYFOV() {
		return yFov;
	}

	// ---- projection, used by Interact2D

	SimpleVector toCamera(SimpleVector world) {
		SimpleVector p = world.calcSub(position);
		p.rotate(back);
		return p;
	}

	SimpleVector toWorldDirection(SimpleVector cameraDir) {
		SimpleVector p = new SimpleVector(cameraDir);
		p.rotate(back.invert3x3());
		return p;
	}

	float scaleX(FrameBuffer fb) {
		return fb.getWidth() / fov;
	}

	float scaleY(FrameBuffer fb) {
		return yFov < 0 ? scaleX(fb) : fb.getHeight() / yFov;
	}
}
