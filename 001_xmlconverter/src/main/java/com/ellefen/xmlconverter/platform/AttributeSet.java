package com.ellefen.xmlconverter.platform;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Mutable SAX Attributes list that can be refilled between elements through reset(). Every type
 * query answers "CDATA", because no declared types are kept.
 */
public class AttributeSet
   implements Attributes
{
   /**
    * Well-known namespaces, applied by addAttribute when a known prefix arrives without a URI.
    */
   private static final String
		 XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema",
		 XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance",
		 XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace",
		 XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

   /**
    * pre and uri are the defaults for attributes added without a prefix or a URI; a null or empty
    * uri is stored as "".
    */
   public AttributeSet(  String               pre,
                         String               uri   )
   {
      m_uri = ( uri == null || uri.length() == 0 ) ? "" : uri;
      m_pre = ( m_uri == null || pre == null || pre.length() == 0 ) ? "" : pre;
   }

   /**
    * Defaults fixed at construction; reset() keeps them.
    */
   private String
		 m_pre,
		 m_uri;

   /**
    * Parallel lists: each addAttribute appends exactly one entry to all five, so index i names the
    * same attribute in each. Size checks use m_qname alone.
    */
   private ArrayList
		 m_local  = new ArrayList( 10 ),
		 m_qname  = new ArrayList( 10 ),
		 m_value  = new ArrayList( 10 ),
		 m_ns     = new ArrayList( 10 ),   // must match resp. entries in m_qname
		 m_prefix = new ArrayList( 10 );

   public void addAttribute(  String qname,
                              String value   )
   {
      // An empty uri stands for no URI given: an unprefixed name then stores "" as its namespace,
      // while a prefixed one falls back to the well-known or default namespace.
      addAttribute( qname, value, "" );
   }

   /**
    * qname must be non-null. Duplicates are not checked; lookups by name return the first match.
    */
   public void addAttribute(  String    qname,
                              String    value,
                              String    uri   )
   {
      // Without a colon, colon is -1 and substring(0) keeps the whole name. For example "xsi:type"
      // gives local "type" and prefix "xsi".
      int colon = qname.indexOf(':');

      m_local.add( qname.substring( colon + 1 ) );
      m_value.add( value );

      // An unprefixed name takes the default prefix. With pre "a", "id" is stored as qname "a:id",
      // prefix "a", local "id".
      if ( colon == -1 )
      {
		 if ( m_pre.length() == 0 )
			m_qname.add( qname );
		 else
			m_qname.add( m_pre + ':' + qname );

		 m_prefix.add( m_pre );
      }
      else
      {
		 m_qname.add( qname );
		 String pre = qname.substring( 0, colon );
		 m_prefix.add( pre );

		 // The "xml" prefix always maps to the XML namespace, even over an explicitly passed uri.
		 if ( pre.equals( "xml" ) )
			uri = XML_NAMESPACE;
		 else
		 if ( uri == null || uri.length() == 0 )
		 {
			// null marks no URI found yet; a prefix not listed here falls back to the default
			// namespace below.
			uri = null;
			if ( pre.equals( "xs" ) || pre.equals( "xsd" ) )
			   uri = XSD_NAMESPACE;
			else
			if ( pre.equals( "xsi" ) )
			   uri = XSI_NAMESPACE;
			else
			if ( pre.equals( "xmlns" ) )
			   uri = XMLNS_NAMESPACE;
		 }
      }

      // A null uri means the set's default namespace. m_uri is never null, so m_ns never holds
      // null.
      m_ns.add( uri == null ? m_uri : uri );
   }

   /**
    * Clears the entries only, so one instance can be reused for the next element with the same
    * defaults.
    */
   public void reset()
   {
      m_qname.clear();
      m_value.clear();
      m_prefix.clear();
      m_local.clear();
      m_ns.clear();
   }

   //-- Implements 'org.xml.sax.Attributes' :

   /**
	* Return the number of attributes in the list.
	* 
	* <p>Once you know the number of attributes, you can iterate through the
	* list.</p>
	* 
	* @return The number of attributes in the list.
	* @see #getURI(int)
	* @see #getLocalName(int)
	* @see #getQName(int)
	* @see #getType(int)
	* @see #getValue(int)
	*/
   public int getLength()
   {
      return m_qname.size();
   }

   /**
	* Look up an attribute's Namespace URI by index.
	* 
	* @param index
	*            The attribute's index (zero-based).
	* @return The Namespace URI, or the empty string if none is available, or
	*         null if the index is out of range.
	* @see #getLength
	*/
   public String getURI( int index )
   {
      // Out-of-range indexes, including negative ones, return null rather than throwing.
      return index < 0 || index >= m_qname.size() ? null : (String) m_ns.get(index);
   }

   /**
	* Look up an attribute's local name by index.
	* 
	* @param index
	*            The attribute's index (zero-based).
	* @return The local name, or the empty string if Namespace processing is
	*         not being performed, or null if the index is out of range.
	* @see #getLength
	*/
   public String getLocalName( int index )
   {
      return index < 0 || index >= m_qname.size() ? null : (String) m_local.get(index);
   }

   /**
	* Look up an attribute's XML 1.0 qualified name by index.
	* 
	* @param index
	*            The attribute's index (zero-based).
	* @return The XML qualified name, or the empty string if none is available,
	*         or null if the index is out of range.
	* @see #getLength
	*/
   public String getQName( int index )
   {
      return index < 0 || index >= m_qname.size() ? null : (String) m_qname.get(index);
   }

   /**
	* Look up an attribute's type by index.
	* 
	* The attribute type is one of the strings "CDATA", "ID", "IDREF", "IDREFS",
	* "NMTOKEN", "NMTOKENS", "ENTITY", "ENTITIES", or "NOTATION" (always in upper
	* case).
	* 
	* If the parser has not read a declaration for the attribute, or if the
	* parser does not report attribute types, then it must return the value
	* "CDATA" as stated in the XML 1.0 Recommendation (clause 3.3.3, "Attribute-Value
	* Normalization").
	* 
	* For an enumerated attribute that is not a notation, the parser will report
	* the type as "NMTOKEN".
	* 
	* @param index
	*           The attribute's index (zero-based).
	* @return The attribute's type as a string, or null if the index is out of
	*         range.
	* @see #getLength
	*/
   public String getType( int index )
   {
      // Always "CDATA" for any valid index, since attribute types are never recorded.
      return index < 0 || index >= m_qname.size() ? null : "CDATA";
   }

   /**
	* Look up an attribute's value by index.
	* 
	* If the attribute value is a list of tokens (IDREFS, ENTITIES, or NMTOKENS),
	* the tokens will be concatenated into a single string with each token
	* separated by a single space.
	* 
	* @param index
	*            The attribute's index (zero-based).
	* @return The attribute's value as a string, or null if the index is out of
	*         range.
	* @see #getLength
	*/
   public String getValue( int index )
   {
      return index < 0 || index >= m_qname.size() ? null : (String) m_value.get(index);
   }

   /**
	* Look up the index of an attribute by Namespace name.
	* 
	* @param uri
	*            The Namespace URI, or the empty string if the name has no
	*            Namespace URI.
	* @param localName
	*            The attribute's local name.
	* @return The index of the attribute, or -1 if it does not appear in the list.
	*/
   public int getIndex( String uri, String localName )
   {
      // Linear scan; the first match wins. A null uri or localName never matches, because stored
      // entries are non-null.
      for ( int i = 0; i < m_qname.size(); i++ )
		 if ( m_local.get(i).equals( localName ) && m_ns.get(i).equals( uri ) )
			return i;

      return -1;
   }

   /**
	* Look up the index of an attribute by XML 1.0 qualified name.
	* 
	* @param qname
	*            The qualified (prefixed) name.
	* @return The index of the attribute, or -1 if it does not appear
	*         in the list.
	*/
   public int getIndex( String qname )
   {
      // Exact string match on the stored qname, which for unprefixed names already includes the
      // default prefix.
      for ( int i = 0; i < m_qname.size(); i++ )
		 if ( m_qname.get(i).equals( qname ) )
			return i;

      return -1;
   }

   /**
	* Look up an attribute's type by Namespace name.
	* 
	* See getType(int) for a description of the possible types.
	* 
	* @param uri
	*            The Namespace URI, or the empty String if the name has no
	*            Namespace URI.
	* @param localName
	*            The local name of the attribute.
	* @return The attribute type as a string, or null if the attribute is not in
	*         the list or if Namespace processing is not being performed.
	*/
   public String getType( String uri, String localName )
   {
      return getIndex( uri, localName ) == -1 ? null : "CDATA";
   }

   /**
	* Look up an attribute's type by XML 1.0 qualified name.
	* 
	* See getType(int) for a description of the possible types.
	* 
	* @param qname
	*            The XML 1.0 qualified name.
	* @return The attribute type as a string, or null if the attribute is not in
	*         the list or if qualified names are not available.
	*/
   public String getType( String qname )
   {
      return getIndex( qname ) == -1 ? null : "CDATA";
   }

   /**
	* Look up an attribute's value by Namespace name.
	* 
	* See getValue(int) for a description of the possible values.
	* 
	* @param uri
	*            The Namespace URI, or the empty String if the name has no
	*            Namespace URI.
	* @param localName
	*            The local name of the attribute.
	* @return The attribute value as a string, or null if the attribute is not
	*         in the list.
	*/
   public String getValue( String uri, String localName )
   {
      int index = getIndex( uri, localName );
      return index == -1 ? null : (String) m_value.get(index);
   }

   /**
	* Look up an attribute's value by XML 1.0 qualified name.
	* 
	* See getValue(int) for a description of the possible values.
	* 
	* @param qname
	*            The XML 1.0 qualified name.
	* @return The attribute value as a string, or null if the attribute is not
	*         in the list or if qualified names are not available.
	*/
   public String getValue( String qname )
   {
      int index = getIndex( qname );
      return index == -1 ? null : (String) m_value.get(index);
   }
}
