// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.GLSLShader, a vertex and
// fragment shader pair with named uniforms. Nothing is compiled; the sources and uniform values
// are kept.
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class GLSLShader {

	private final String vertexSource;
	private final String fragmentSource;
	private final Map<String, Object> uniforms = new HashMap<String, Object>();

	public GLSLShader(String vertexShaderSource, String fragmentShaderSource) {
		this.vertexSource = vertexShaderSource;
		this.fragmentSource = fragmentShaderSource;
	}

	public void setUniform(String name, float value) {
		uniforms.put(name, value);
	}

	public void setUniform(String name, int value) {
		uniforms.put(name, value);
	}

	public void setUniform(String name, float[] values) {
		uniforms.put(name, values.clone());
	}

	public void setUniform(String name, SimpleVector value) {
		uniforms.put(name, new SimpleVector(value));
	}

	/** The value last set for the uniform, or null. */
	public Object getUniform(String name) {
		return uniforms.get(name);
	}
}
