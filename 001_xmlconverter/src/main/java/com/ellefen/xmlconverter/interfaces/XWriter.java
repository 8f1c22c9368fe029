package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.platform.NameTable;

import javax.xml.transform.Result;

/**
 *	This interface is used by XBase's sub-classes to serialize the results
 */
public interface XWriter 
{

	/**
	 * Stablishes if, when needed, 'indent' original lines with 'i' more spaces.
	 * @param use True=Writer must indent lines, False=Writer doesn't indent lines at all.
	 * @param space The number of the indent space chars to use
	 * @param base Highest initial sub-indentation value.
	 * @param buf The indentation buffer (generally, blank spaces).
	 */
	void indent(boolean use, int space, char base, String buf);

	/**
	 * In general, the output stream is ended but not closed, i.e. the output
	 * stream is normally left open. Indeed, if you have called writer.setResult(drain),
	 * then the drain originally passed to setResult() is still open. This means
	 * that by default, it is presumed that you will still write out other data
	 * to this stream. If not, and you are using a subclass of OutputStream,
	 * then you should manually close the stream when you have finished.
	 * 
	 * @throws Exception
	 */
	void endStream() throws Exception;

	/**
	 * Flushes output without ending the stream, so more output can still follow; endStream is the
	 * call that ends it.
	 */
	void flush() throws Exception;

	/**
	 * Writes an XML comment; the string is the comment text only.
	 */
	void comment(String comment) throws Exception;

	/**
	 * A notation node in an XML document is an XML structure of the form
	 * &lt;!NOTATION name publicId externalId&gt;. It has a name, and
	 * optionally a public or system Id.
	 * 
	 * if no public or system identifiers are required, then either pass in null
	 * for both, or better, use the notation(name) method below. There is no
	 * check made on whether you need a publicId or systemId, since this is not
	 * checked anywhere on reading. Of course, the stream will be ill-formed
	 * XML, if the public and system identifiers are missing.
	 * 
	 * @param name
	 *            this is a QName used to identify the notation node.
	 * @param publicId
	 *            this is the public point to the notation.
	 * @param systemId
	 *            this is the system point to the notation.
	 */
	void notation(String name, String publicId, String systemId) throws Exception;

	/**
	 * Insert a name-value pair for an element attribute. The element is created
	 * by startElement() and the background methods create the matching
	 * endElement(). A Name-Value item is produced from the following sequence
	 * of events :
	 * <ol>
	 * <li>
	 * <tt>writer.attribute(String name, String value);
	 * 	  </li>
	 * <li>
	 * <tt>writer.startElement(Element.Value(name, String text))
	 * 	  </li>
	 * <li>
	 * <tt>writer.characters(String text);
	 * 	  </li>
	 * <li>
	 * <tt>writer.endElement();
	 * 	  </li>
	 * </ol>
	 */
	void attribute(String name, String val) throws Exception;

	/**
	 * Insert a DTD statement. A DTD statement has the following form : <!DOCTYPE rootname publicId
	 * systemId>.
	 * 
	 * @param root_name
	 *            is the root name.
	 * @param publicId
	 *            is the public identifier.
	 * @param systemId
	 *            is the system identifier.
	 */
	void dtd(String root_name, String publicId, String systemId) throws Exception;

	/**
	 * Opens an element with no namespace URI; it stays open, counted in size(), until endElement,
	 * pop or leave closes it.
	 */
	void startElement(String name) throws Exception;

	/**
	 * Namespace-aware form: name is the qualified name, localname the part without prefix,
	 * namespace its URI.
	 */
	void startElement(String namespace, String localname, String name) throws Exception;

	/**
	 * Closes the innermost open element opened by startElement, so size() drops by one.
	 */
	void endElement() throws Exception;

	/**
	 * Last-in element stack depth, equals to XML document axis depth.
	 * 
	 * @return MIN >=0 MAX
	 */
	int size();

	/**
	 * Erase N innerm ost (=last-in) elements from the elements stack. Another
	 * approach to the same task is to use the <tt>leave( int size() -
	 * outerness )</tt> method.
	 * 
	 * @param depth
	 *            is the number of levels to erase.
	 */
	default void pop(int depth) throws Exception
	{
		for (int i = 0; i < depth && size() > 0; i++)
			endElement();
	}

	/**
	 * Exit innerm ost (=last-in) elements from the elements stack.
	 * 
	 * @param depth
	 *            is the desired stack size.
	 */
	default void leave(int depth) throws Exception
	{
		while (size() > depth)
			endElement();
	}

	/**
	 * Insert text as content. There is no limit on the size of the text that
	 * may be input, and it can have virtually any character values, with the
	 * only constraint being the valid set of XML characters.
	 * 
	 * @param text
	 *            is the text.
	 */
	void characters(CharSequence text) throws Exception;

	/**
	 * Array form of characters(CharSequence): writes len chars of chars starting at index start.
	 */
	void characters(char[] chars, int start, int len) throws Exception;

	/**
	 * Binds prefix pre to a namespace name for the element being written.
	 */
	void namespace(String pre, String name) throws Exception;

	/**
	 * Writes a processing instruction with the given target and data.
	 */
	void processingInstruction(String target, String data) throws Exception;

	/**
	 * "Set the encoding to be sro_out by this IInformationSink:"<BR>
	 * " this is in general useful, for example to communicate the encoding";
	 * "to a re-reader if this IInformationSet is Element sutable.";
	 * "If this IInformationSink is a non character oriented OutputStream";
	 * "although the encoding is not used, it will be stored to be passed along";
	 * "if an InformationSet is produced and used as a source for";
	 * "read(InputStream), when the encoding can be used";
	 */
	void encoding(String encoding) throws Exception;

	/**
	 * "Define the XML Version supported";
	 */
	void version(String version) throws Exception;

	/**
	 * Insert (or not) a Byte-Order-Mark(BOM) into this IInformationSource,
	 * iff this IInformationSource has a characterbased encoding. A BOM is
	 * often placed at the head of texts that may be imported by oddly-built
	 * following software. In general, the hints that it is to be output as
	 * an alternative way for an XML word processor to determine the encoding,
	 * when reading a text. If there is no encoding-specific BOM code the deal is off ( whatw the BOM
	 * appended to UTF8 ? :)
	 * 
	 * @param use If true, insert a BOM byte sequence suited for the encoding in use.
	 *            If false, stay shut.
	 */
	void bom(boolean use);

	/**
	 * Supplies the NameTable the writer is to use.
	 */
	void nametable(NameTable nt);

	/**
	 * "Set the actual result container for then next element, if any. This enables all xdata";
	 * "in an XML document to be transformed, including but not limited to : elements,instructions,text ...";
	 * this is a one-shot, it is unset on the next call to element().
	 * 
	 * @param out
	 *            sink container.
	 */
	void setUserResult(Result out);

	/**
	 * Returns the result given to setUserResult; because that setting is one-shot, this may be
	 * null once the next element has started.
	 */
	Result getUserResult();

}
