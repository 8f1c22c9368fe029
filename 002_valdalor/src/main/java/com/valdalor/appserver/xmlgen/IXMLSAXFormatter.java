package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the rows of a procedure's result set as records.
 */
public interface IXMLSAXFormatter
{
	/**
	 * Adds the formatter's attributes to the element that holds the records.
	 */
	public void addRecordsetAttributes(AttributesImpl attributes);

	/**
	 * Writes one row as a record.
	 * 
	 * @param columnNames the result set's column names
	 * @param row the row's values, in the order of columnNames
	 */
	public void addRecord(ContentHandler contentHandler, String[] columnNames, Object[] row)
		throws SQLException, ApplicationException, SAXException;
}
