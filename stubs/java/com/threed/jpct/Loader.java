// Stand-in for the jPCT-AE 3D engine (not served): com.threed.jpct.Loader.
//
// loadSerializedObjectArray reads the stand-in's own object-array format (the engine's binary
// serialized format is not available; the server stand-in writes model files in this one).
// UTF-8 text, one item per line, items separated by blanks; empty lines and lines starting with
// '#' are skipped:
//
//   jpct-objects 1          header: format name and version, first line
//   object <name>           starts an object; the name is the rest of the line (may hold blanks)
//   v <x> <y> <z>           a vertex of the current object (object space, floats)
//   f <a> <b> <c>           a triangle of the current object: 0-based indices of its vertices
//   end                     ends the current object
//
// Objects come back in file order, each built, with scale 1 and no transformation. Example, one
// triangle named "chair":
//   jpct-objects 1
//   object chair
//   v 0 0 0
//   v 1 0 0
//   v 0 1 0
//   f 0 1 2
//   end
// A malformed file throws a RuntimeException naming the line.
package com.threed.jpct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Loader {

	public static final String FORMAT = "jpct-objects";

	private Loader() {
	}

	public static Object3D[] loadSerializedObjectArray(InputStream is) {
		List<Object3D> result = new ArrayList<Object3D>();
		BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		int lineNo = 0;
		try {
			String line;
			boolean header = false;
			Object3D current = null;
			while ((line = in.readLine()) != null) {
				lineNo++;
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#")) {
					continue;
				}
				String[] p = t.split("\\s+");
				if (!header) {
					if (!p[0].equals(FORMAT) || p.length < 2 || !p[1].equals("1")) {
						throw new RuntimeException("not a " + FORMAT + " 1 file");
					}
					header = true;
				} else if (p[0].equals("object") && current == null) {
					current = new Object3D(0);
					current.setName(t.length() > 6 ? t.substring(6).trim() : "");
				} else if (p[0].equals("v") && current != null && p.length == 4) {
					current.getMesh().addVertex(Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
				} else if (p[0].equals("f") && current != null && p.length == 4) {
					current.getMesh().addTriangle(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
				} else if (p[0].equals("end") && current != null) {
					current.build();
					result.add(current);
					current = null;
				} else {
					throw new RuntimeException("unexpected '" + t + "'");
				}
			}
			if (!header || current != null) {
				throw new RuntimeException(header ? "missing 'end'" : "empty file");
			}
		} catch (IOException e) {
			throw new RuntimeException("read error: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new RuntimeException("Loader: line " + lineNo + ": " + e.getMessage(), e);
		}
		return result.toArray(new Object3D[0]);
	}

	/** The engine caches loaded files here; the stand-in keeps no cache, so there is nothing to clear. */
	public static void clearCache() {
	}
}
