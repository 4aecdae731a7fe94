package com.evrinex.homestyler.room3d;

import android.content.Context;

import com.threed.jpct.GLSLShader;

/**
 * Shader that paints a model in one flat colour, the uniform "iColor" (r, g, b, a in 0..1): the
 * brand label frame draws each brand's models in its own grey level, and texels below half alpha
 * are left out so only the model's visible shape is labelled.
 */
public class ColorTintShader extends GLSLShader {

	private static final String VERTEX = "uniform mat4 modelViewProjectionMatrix;\n"
			+ "attribute vec4 position;\n"
			+ "attribute vec2 texture0;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  texCoord = texture0;\n"
			+ "  gl_Position = modelViewProjectionMatrix * position;\n"
			+ "}\n";

	/**
	 * Discarded fragments write neither colour nor depth, so transparent texels show what lies
	 * behind them. The texture is read only for this alpha test.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D textureUnit0;\n"
			+ "uniform vec4 iColor;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  if (texture2D(textureUnit0, texCoord).a < 0.5) discard;\n"
			+ "  gl_FragColor = iColor;\n"
			+ "}\n";

	public ColorTintShader(Context context) {
		// The iColor uniform must be set on the shader before drawing.
		super(VERTEX, FRAGMENT);
	}
}
