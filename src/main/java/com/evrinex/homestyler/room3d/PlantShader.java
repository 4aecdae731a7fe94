package com.evrinex.homestyler.room3d;

import android.content.Context;

import com.threed.jpct.GLSLShader;

/**
 * Shader for plant models: leaves come from the texture's alpha, so texels below half alpha are
 * cut out instead of blended, and the rest is lit by the object's additional colour.
 */
public class PlantShader extends GLSLShader {

	private static final String VERTEX = "uniform mat4 modelViewProjectionMatrix;\n"
			+ "attribute vec4 position;\n"
			+ "attribute vec2 texture0;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  texCoord = texture0;\n"
			+ "  gl_Position = modelViewProjectionMatrix * position;\n"
			+ "}\n";

	/**
	 * Kept texels are written fully opaque, so leaves need no blending or depth sorting; the
	 * additional colour is added and capped at 1.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D textureUnit0;\n"
			+ "uniform vec4 additionalColor;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  vec4 color = texture2D(textureUnit0, texCoord);\n"
			+ "  if (color.a < 0.5) discard;\n"
			+ "  gl_FragColor = vec4(min(color.rgb + additionalColor.rgb, 1.0), 1.0);\n"
			+ "}\n";

	public PlantShader(Context context) {
		super(VERTEX, FRAGMENT);
	}
}
