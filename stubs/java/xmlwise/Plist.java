// Stand-in for xmlwise (XML property lists; not served): Plist.fromXml, handing on to dd-plist
// (com.googlecode.plist:dd-plist), which parses the plist.
package xmlwise;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Plist {

	private Plist() {
	}

	/**
	 * The plist's root dictionary as a map; values as Java objects (String, Integer, Boolean,
	 * nested Map and List...).
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromXml(String xml) throws XmlParseException {
		NSObject root;
		try {
			root = PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new XmlParseException("Invalid plist: " + e.getMessage(), e);
		}
		if (!(root instanceof NSDictionary)) {
			throw new XmlParseException("The plist's root is not a dictionary");
		}
		return (Map<String, Object>) root.toJavaObject();
	}
}
