/*
 * Turns a character stream into calls on a jiXMLDocHandler. It runs the JDK SAX parser with an
 * anonymous DefaultHandler that forwards each document, element and text callback. Attributes are
 * copied into a Hashtable keyed by their written names before startElement is called. Any
 * exception the handler throws is wrapped in a SAXException so it can pass through the SAX
 * callback, and parse unwraps it again, so callers see the handler's own exception.
 */
package ji.xml;

import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document and reports it to a {@link jiXMLDocHandler}, through the JDK's SAX
 * parser. Names are reported as written (no namespace processing).
 */
public class jiParser
{
	public static void parse(final jiXMLDocHandler handler, Reader in) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// No DTDs or external entities are fetched.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		try
		{
			parser.parse(new InputSource(in), new DefaultHandler()
			{
				public void startDocument() throws SAXException
				{
					try
					{
						handler.startDocument();
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}

				public void endDocument() throws SAXException
				{
					try
					{
						handler.endDocument();
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}

				public void startElement(String uri, String localName, String qName, Attributes atts)
						throws SAXException
				{
					// A fresh table for each element; with namespace processing off, getQName
					// gives each attribute name as written, prefix included.
					Hashtable table = new Hashtable();
					for (int i = 0; i < atts.getLength(); i++)
						table.put(atts.getQName(i), atts.getValue(i));
					try
					{
						handler.startElement(qName, table);
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}

				public void endElement(String uri, String localName, String qName) throws SAXException
				{
					try
					{
						handler.endElement(qName);
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}

				public void characters(char[] ch, int start, int length) throws SAXException
				{
					try
					{
						// SAX may split one run of character data over several characters calls,
						// so the handler can receive one text node in pieces and must join them
						// itself.
						handler.text(new String(ch, start, length));
					}
					catch (Exception e)
					{
						throw wrap(e);
					}
				}
			});
		}
		catch (SAXException e)
		{
			// The handler's own exceptions come out as they were thrown.
			if (e.getException() != null)
				throw e.getException();
			throw e;
		}
	}

	/**
	 * A SAXException passes through unchanged, so parse rethrows it as it is, or its embedded
	 * exception if it carries one.
	 */
	private static SAXException wrap(Exception e)
	{
		return e instanceof SAXException ? (SAXException) e : new SAXException(e);
	}
}
