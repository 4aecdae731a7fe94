// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.TextureManager, the named
// textures of the process.
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {

	private static final TextureManager INSTANCE = new TextureManager();

	private final Map<String, Texture> textures = new HashMap<String, Texture>();

	private TextureManager() {
	}

	public static TextureManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addTexture(String name, Texture texture) {
		if (textures.containsKey(name)) {
			throw new RuntimeException("A texture with the name '" + name + "' has been declared twice!");
		}
		textures.put(name, texture);
	}

	public synchronized boolean containsTexture(String name) {
		return textures.containsKey(name);
	}

	public synchronized Texture getTexture(String name) {
		return textures.get(name);
	}

	public synchronized void removeTexture(String name) {
		textures.remove(name);
	}

	/** Removes every texture. */
	public synchronized void flush() {
		textures.clear();
	}

	/** Would compress the textures' pixel data in memory; the stand-in keeps none. */
	public synchronized void compress() {
	}
}
