package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.ResultSetRowWalker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the schema and records of a data item as SAX, in the Ketura namespace.
 */
public class XMLSAXAddData
{
	public static final String NAMESPACE_URI = "http://www.vendor.example/2000/Ketura";
	public static final String NAMESPACE_PREFIX = "kt";

	private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

	public static void startSchemaElement(ContentHandler contentHandler) throws SAXException
	{
		startElement(contentHandler, "schema", NO_ATTRIBUTES);
	}

	/**
	 * Adds an item to the schema: its name and the number of characters needed to show it.
	 */
	public static void addSchemaItem(ContentHandler contentHandler, String name, int displaySize) throws SAXException
	{
		final AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "name", "name", "CDATA", name);
		attributes.addAttribute("", "displaySize", "displaySize", "CDATA", String.valueOf(displaySize));
		startElement(contentHandler, "item", attributes);
		endElement(contentHandler, "item");
	}

	public static void endSchemaElement(ContentHandler contentHandler) throws SAXException
	{
		endElement(contentHandler, "schema");
	}

	/**
	 * Executes the procedure and writes its rows, at most maxRecords of them, as records of one
	 * recordset element. The element tells how many records a page shows and whether rows were
	 * left out. The procedure is closed.
	 */
	public static void addRecordsFromProcedure(ContentHandler contentHandler, IXMLSAXFormatter formatter, IDatabase database,
		Connection connection, Procedure procedure, Object[] parameters, int maxRecords, int maxRecordsInPage)
		throws SQLException, ApplicationException, SAXException
	{
		try
		{
			database.execute(connection, procedure, parameters);
			final String[] columnNames = database.getColumnNames(procedure.getResultSet());
			final ResultSetRowWalker walker = procedure.getResultSetRowWalker(database);
			int recordCount = 0;
			boolean moreRecords = false;

			// The rows are read before the recordset element is started, since its attributes
			// tell whether rows were left out.
			final List<Object[]> rows = new ArrayList<Object[]>();
			while (walker.next())
			{
				if (recordCount == maxRecords)
				{
					moreRecords = true;
					break;
				}
				rows.add(walker.getRow());
				recordCount++;
			}

			final AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("", "maxRecordsInPage", "maxRecordsInPage", "CDATA", String.valueOf(maxRecordsInPage));
			attributes.addAttribute("", "moreRecords", "moreRecords", "CDATA", String.valueOf(moreRecords));
			formatter.addRecordsetAttributes(attributes);
			startElement(contentHandler, "recordset", attributes);
			for (Object[] row : rows)
			{
				formatter.addRecord(contentHandler, columnNames, row);
			}
			endElement(contentHandler, "recordset");
		}
		finally
		{
			procedure.close();
		}
	}

	/**
	 * Executes the procedure and writes its first row, if any, as a record. The procedure is
	 * closed.
	 */
	public static void addRecordFromProcedure(ContentHandler contentHandler, IXMLSAXFormatter formatter, IDatabase database,
		Connection connection, Procedure procedure, Object[] parameters) throws SQLException, ApplicationException, SAXException
	{
		try
		{
			database.execute(connection, procedure, parameters);
			final String[] columnNames = database.getColumnNames(procedure.getResultSet());
			final ResultSetRowWalker walker = procedure.getResultSetRowWalker(database);
			if (walker.next())
			{
				formatter.addRecord(contentHandler, columnNames, walker.getRow());
			}
		}
		finally
		{
			procedure.close();
		}
	}

	/**
	 * Starts an element of the Ketura namespace.
	 */
	public static void startElement(ContentHandler contentHandler, String localName, AttributesImpl attributes)
		throws SAXException
	{
		contentHandler.startElement(NAMESPACE_URI, localName, NAMESPACE_PREFIX + ":" + localName, attributes);
	}

	public static void endElement(ContentHandler contentHandler, String localName) throws SAXException
	{
		contentHandler.endElement(NAMESPACE_URI, localName, NAMESPACE_PREFIX + ":" + localName);
	}
}
