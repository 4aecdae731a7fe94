/*
 * Matrix helpers for jPCT. One wraps a matrix between two X-axis reflections. The other measures
 * the signed angle between a rotation's view direction and a direction built from a 2D vector, and
 * refreshes the start and end vectors cached in AppCache.
 */
package com.evrinex.homestyler.util;

import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;

public class MatrixHelper {

	public static Matrix mirrorMatrix(Matrix matrix) {

		Matrix mirrorMatrix = new Matrix();
		// This is the identity with X scaled by -1, which is its own inverse. Mirror·M·Mirror
		// therefore flips x on both sides, and mirroring twice restores M.
		mirrorMatrix.set(0, 0, -1);

		Matrix matOut = new Matrix();
		matOut.matMul(mirrorMatrix);
		matOut.matMul(matrix);
		matOut.matMul(mirrorMatrix);

		matOut = matOut.cloneMatrix();
		return matOut;
	}


	public static float computeAlignAngle(Matrix rotationMatrix, SimpleVector alignWithVec,boolean updateVectors) {
		SimpleVector rotationMatVec = new SimpleVector(0,1,0);
		rotationMatVec.matMul(rotationMatrix);
		
		//combine the rotated vector with a vector perpendicular to alignWithVec
		SimpleVector perpVec = rotationMatVec.calcCross(new SimpleVector(alignWithVec.y, - alignWithVec.x,0)).normalize();
		// Scales perpVec by the sign of its z component.
		perpVec.scalarMul(Math.signum(perpVec.z));
		
		//computing the angle
		SimpleVector viewDir = new SimpleVector(0,0,1);
		viewDir.matMul(rotationMatrix);
		viewDir = viewDir.normalize();
		// The dot product is clamped to [-1, 1] so that rounding can't push acos into NaN.
		float angle = (float)Math.acos(Math.max(-1, Math.min(1, viewDir.calcDot(perpVec))));
		//sign of angle
		angle *= (rotationMatVec.calcDot(viewDir.calcCross(perpVec)) >= 0 ? 1 : -1);
		
		
		// A half turn about Y followed by one about X negates x and y and keeps z.
		if (updateVectors || AppCache.getStartVector() == null || AppCache.getEndVector() == null){
			AppCache.setStartVector(new SimpleVector(perpVec));
			AppCache.getStartVector().rotateY(3.1415927f);
			AppCache.getStartVector().rotateX(3.1415927f);
			
			AppCache.setEndVector(new SimpleVector(rotationMatVec));
			AppCache.getEndVector().rotateY(3.1415927f);
			AppCache.getEndVector().rotateX(3.1415927f);
		}
		
		return angle;
	}
}
