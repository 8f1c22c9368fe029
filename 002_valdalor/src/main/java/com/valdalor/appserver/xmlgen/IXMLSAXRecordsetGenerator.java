package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A page's data item that writes a schema and a set of records as SAX.
 */
public interface IXMLSAXRecordsetGenerator
{
	/**
	 * Returns the permissions the logged-on user must hold before generateSAX is called for the
	 * data item.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem)
		throws ApplicationException;

	/**
	 * Writes the schema and, unless schemaOnly is true, at most maxRecords records, which are shown
	 * maxRecordsInPage to a page.
	 */
	public void generateSAX(IDatabase database, Connection connection, KtDataItem dataItem, ContentHandler contentHandler,
		ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int maxRecords,
		int maxRecordsInPage, boolean schemaOnly) throws ApplicationException, SQLException, SAXException;
}
