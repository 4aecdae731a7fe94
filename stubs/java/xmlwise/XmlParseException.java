// Stand-in for xmlwise (XML property lists; not served): the exception Plist.fromXml throws.
package xmlwise;

public class XmlParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
