package ji.xml;

import java.util.Hashtable;

/**
 * Receives the parts of an XML document from {@link jiParser}, in document order.
 */
public interface jiXMLDocHandler
{
	void startDocument() throws Exception;

	/**
	 * @param element the element's name
	 * @param attributes its attributes, name to value
	 */
	void startElement(String element, Hashtable attributes) throws Exception;

	void endElement(String element) throws Exception;

	/** Character data between tags (white space included). */
	void text(String text) throws Exception;

	void endDocument() throws Exception;
}
