package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.IXMLSAXFormatter;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes each row as a kt:record holding one kt:item per column, leaving out the columns it was
 * told not to output. Dates are written as "yyyy-MM-dd HH:mm:ss.SSS" (23 characters), other
 * values as their text, null values as empty items.
 */
public class KeturaSAXFormatterImpl implements IXMLSAXFormatter
{
	/**
	 * Every column is output.
	 */
	public static final String[] COLUMNS_NOT_TO_BE_OUTPUT_NONE = {};

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private final String[] m_asColumnsNotToOutput;

	/**
	 * The text written depends on neither the database, the connection nor the locale.
	 */
	public KeturaSAXFormatterImpl(IDatabase database, Connection connection, Locale locale, String[] columnsNotToOutput)
	{
		m_asColumnsNotToOutput = columnsNotToOutput;
	}

	/**
	 * Returns the names of the items as the schema spells them. The database may return column
	 * names in another case (PostgreSQL lower-cases them), so a column whose name matches one of
	 * these, ignoring case, is output under this name. Null: columns keep their names.
	 */
	protected String[] getItemNames()
	{
		return null;
	}

	public void addRecordsetAttributes(AttributesImpl attributes)
	{
	}

	public void addRecord(ContentHandler contentHandler, String[] columnNames, Object[] row)
		throws SQLException, ApplicationException, SAXException
	{
		XMLSAXAddData.startElement(contentHandler, "record", new AttributesImpl());
		for (int i = 0; i < columnNames.length; i++)
		{
			if (isColumnNotToBeOutput(columnNames[i]))
			{
				continue;
			}
			final AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("", "name", "name", "CDATA", getItemName(columnNames[i]));
			XMLSAXAddData.startElement(contentHandler, "item", attributes);
			final String text = formatValue(columnNames[i], row[i]);
			if (text != null)
			{
				contentHandler.characters(text.toCharArray(), 0, text.length());
			}
			XMLSAXAddData.endElement(contentHandler, "item");
		}
		XMLSAXAddData.endElement(contentHandler, "record");
	}

	/**
	 * Returns the text of a value, or null to write an empty item.
	 */
	protected String formatValue(String columnName, Object value) throws SQLException, ApplicationException
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof java.util.Date)
		{
			return new SimpleDateFormat(DATE_TIME_FORMAT).format((java.util.Date) value);
		}
		return value.toString();
	}

	private boolean isColumnNotToBeOutput(String columnName)
	{
		for (String columnNotToOutput : m_asColumnsNotToOutput)
		{
			if (columnNotToOutput.equalsIgnoreCase(columnName))
			{
				return true;
			}
		}
		return false;
	}

	private String getItemName(String columnName)
	{
		final String[] itemNames = getItemNames();
		if (itemNames != null)
		{
			for (String itemName : itemNames)
			{
				if (itemName.equalsIgnoreCase(columnName))
				{
					return itemName;
				}
			}
		}
		return columnName;
	}
}
