package src.psis.utils;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Helpers for the content of elements whose children are not fixed by the
 * schemas, such as the SOAP Body or the DSS AnyType.
 */
public class AnyTypeHelper {

	/**
	 * Returns the child elements of an element.
	 * 
	 * @param x
	 *            element whose children are wanted.
	 * @return the child elements of x, typed by the schemas.
	 */
	public static XmlObject[] getChildren(XmlObject x) {
		return x.selectChildren(QNameSet.ALL);
	}

	/**
	 * Copies an element into a document of its own.
	 * 
	 * @param x
	 *            element to be copied.
	 * @return the copy of x, typed by the schemas, as the root element of a
	 *         new document.
	 * @throws XmlException
	 *             if the copy cannot be read back.
	 */
	public static XmlObject detach(XmlObject x) throws XmlException {
		XmlObject document = XmlObject.Factory.newInstance();
		XmlCursor target = document.newCursor();
		target.toNextToken();
		XmlCursor source = x.newCursor();
		source.copyXml(target);
		source.dispose();
		target.dispose();
		return getChildren(XmlObject.Factory.parse(document.xmlText(saveOptions())))[0];
	}

	/**
	 * Rebuilds an element from its saved text, so that its DOM reads as the
	 * element is saved, with a prefix bound to every namespace it uses.
	 * 
	 * @param x
	 *            element to be rebuilt in place.
	 * @throws XmlException
	 *             if the saved text cannot be read back.
	 */
	public static void flush(XmlObject x) throws XmlException {
		x.set(getChildren(XmlObject.Factory.parse(x.xmlText(saveOptions().setSaveOuter())))[0]);
	}

	private static XmlOptions saveOptions() {
		return new XmlOptions().setSaveSuggestedPrefixes(NamespaceMappings.getMappings());
	}

}
