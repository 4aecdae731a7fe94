package com.evrinex.homestyler.util;

import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;

public class MatrixHelper {

	/**
	 * Builds M * matrix * M with M negating the X axis, i.e. the same transform seen in a mirror.
	 */
	public static Matrix mirrorMatrix(Matrix matrix) {

		Matrix mirrorMatrix = new Matrix();
		mirrorMatrix.a(0, 0, -1);

		Matrix matOut = new Matrix();
		matOut.a(mirrorMatrix);
		matOut.a(matrix);
		matOut.a(mirrorMatrix);

		matOut = matOut.e();
		return matOut;
	}


	public static float computeAlignAngle(Matrix rotationMatrix, SimpleVector alignWithVec,boolean updateVectors) {
		SimpleVector rotationMatVec = new SimpleVector(0,1,0);
		rotationMatVec.a(rotationMatrix);
		
		//combine the rotated vector with a vector perpendicular to alignWithVec
		SimpleVector perpVec = rotationMatVec.c(new SimpleVector(alignWithVec.c, - alignWithVec.b,0)).b();
		// Scales perpVec by the sign of its d component.
		perpVec.d(Math.signum(perpVec.d));
		
		//computing the angle
		SimpleVector viewDir = new SimpleVector(0,0,1);
		viewDir.a(rotationMatrix);
		viewDir = viewDir.b();
		// Clamped to [-1, 1] so rounding errors cannot make acos return NaN.
		float angle = (float)Math.acos(Math.max(-1, Math.min(1, viewDir.d(perpVec))));
		//sign of angle
		angle *= (rotationMatVec.d(viewDir.c(perpVec)) >= 0 ? 1 : -1);
		
		
		// The cached start and end vectors are rebuilt on request or when either is missing;
		// otherwise earlier values are kept.
		if (updateVectors || AppCache.getStartVector() == null || AppCache.getEndVector() == null){
			AppCache.setStartVector(new SimpleVector(perpVec));
			AppCache.getStartVector().b(3.1415927f);
			AppCache.getStartVector().a(3.1415927f);
			
			AppCache.setEndVector(new SimpleVector(rotationMatVec));
			AppCache.getEndVector().b(3.1415927f);
			AppCache.getEndVector().a(3.1415927f);
		}
		
		return angle;
	}
}
