package com.evrinex.homestyler.room3d;

import android.content.Context;

import com.threed.jpct.GLSLShader;

/**
 * Shader for the selected model: its texture brightened by the object's additional colour, so the
 * selection stands out from the photo.
 */
public class HighlightShader extends GLSLShader {

	private static final String VERTEX = "uniform mat4 modelViewProjectionMatrix;\n"
			+ "attribute vec4 position;\n"
			+ "attribute vec2 texture0;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  texCoord = texture0;\n"
			+ "  gl_Position = modelViewProjectionMatrix * position;\n"
			+ "}\n";

	/**
	 * min caps each channel at 1, so 0.8 plus 0.3 becomes 1.0 rather than overflowing. Alpha stays
	 * the texture's, so transparency is unchanged.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D textureUnit0;\n"
			+ "uniform vec4 additionalColor;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  vec4 color = texture2D(textureUnit0, texCoord);\n"
			+ "  gl_FragColor = vec4(min(color.rgb + additionalColor.rgb, 1.0), color.a);\n"
			+ "}\n";

	public HighlightShader(Context context) {
		super(VERTEX, FRAGMENT);
	}
}
