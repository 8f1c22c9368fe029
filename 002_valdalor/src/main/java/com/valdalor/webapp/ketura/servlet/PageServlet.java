/*
 * Builds each XML page in two passes over its data items. The first pass instantiates every
 * generator and checks all of their required permissions before any output exists. The second pass
 * streams each generator's SAX events into an in-memory buffer. The database and the request's
 * connection are put into request attributes so that generators can reach them. The buffer is
 * written to the response only after the commit, so a failure during generation sends an error
 * instead of a partial page, and the finally block rolls back whatever was left.
 */
package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.xml.KtDataItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serves the XML pages (*.xml). A page is defined by the file of the same path under
 * PAGE_DEFINITIONS_FOLDER: a ktPage element listing ktDataItem elements, each naming its
 * generator class (attribute "generator") and the item's attributes. The logged-on user must hold
 * every permission the generators require; the page is then one kt:page document, its attribute
 * "uri" being the page's URI within the application, holding a kt:dataItem with each generator's
 * output. What the generators keep (user properties) is committed.
 */
public class PageServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * A servlet path is appended as it stands, so /Admin/SystemAdminF.xml is read from
	 * /WEB-INF/pages/Admin/SystemAdminF.xml.
	 */
	public static final String PAGE_DEFINITIONS_FOLDER = "/WEB-INF/pages";

	private static final String GENERATOR_ATTRIBUTE_NAME = "generator";

	/**
	 * Used when a data item gives no attributes "maxRecords" and "maxRecordsInPage".
	 */
	private static final int DEFAULT_MAX_RECORDS = 1000;
	private static final int DEFAULT_MAX_RECORDS_IN_PAGE = 50;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final Integer userId;
		try
		{
			userId = User.getLoggedOnUserId(request);
		}
		catch (ApplicationException exception)
		{
			// Without a logged-on user the request gets a 401 before any definition is read or any
			// connection is opened.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, exception.getMessage());
			return;
		}

		final String uri = request.getServletPath();
		// getResourceAsStream returns null for a path with no definition file, and that becomes a
		// 404.
		final InputStream definition = getServletContext().getResourceAsStream(PAGE_DEFINITIONS_FOLDER + uri);
		if (definition == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, uri);
			return;
		}

		final IDatabase database = (IDatabase) getServletContext().getAttribute(DatabaseContextListener.DATABASE_ATTRIBUTE_NAME);
		Connection connection = null;
		try
		{
			// The definition is parsed before the connection is opened, so a malformed definition
			// fails while connection is still null.
			final List<KtDataItem> dataItems = readDataItems(definition);
			connection = database.getConnection(this);
			// These are stored under RestAPIServlet's attribute names, so generators find the
			// database and connection the same way REST resources do.
			request.setAttribute(RestAPIServlet.DATABASE_ATTRIBUTE_NAME, database);
			request.setAttribute(RestAPIServlet.CONNECTION_ATTRIBUTE_NAME, connection);

			final List<Object> generators = new ArrayList<Object>();
			for (KtDataItem dataItem : dataItems)
			{
				// Each generator is built through its no-argument constructor. An object that is
				// not a recordset generator is cast to a record generator, and if that cast fails
				// the error becomes a ServletException.
				final Object generator = Class.forName(dataItem.getGeneratorClassName()).getDeclaredConstructor().newInstance();
				final PermissionBase[] permissions = (generator instanceof IXMLSAXRecordsetGenerator)
					? ((IXMLSAXRecordsetGenerator) generator).getRequiredPermissions(getServletContext(), request, dataItem)
					: ((IXMLSAXRecordGenerator) generator).getRequiredPermissions(getServletContext(), request, dataItem);
				// The first permission the user lacks ends the request with a 403. Because no
				// output has been produced yet, the client gets a clean error.
				for (PermissionBase permission : permissions)
				{
					if (!User.hasPermission(database, connection, userId, permission.getPermissionId()))
					{
						response.sendError(HttpServletResponse.SC_FORBIDDEN, "The page " + uri + " needs a permission you do not hold.");
						return;
					}
				}
				// generators is kept parallel to dataItems, so index i in the output loop pairs
				// each item with its own generator.
				generators.add(generator);
			}

			// The page is buffered rather than streamed, so an exception raised during generation
			// can still be answered with sendError.
			final StringWriter page = new StringWriter();
			final TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			handler.setResult(new StreamResult(page));
			handler.startDocument();
			handler.startPrefixMapping(XMLSAXAddData.NAMESPACE_PREFIX, XMLSAXAddData.NAMESPACE_URI);
			final AttributesImpl pageAttributes = new AttributesImpl();
			pageAttributes.addAttribute("", "uri", "uri", "CDATA", uri);
			XMLSAXAddData.startElement(handler, "page", pageAttributes);
			for (int i = 0; i < dataItems.size(); i++)
			{
				final KtDataItem dataItem = dataItems.get(i);
				final Object generator = generators.get(i);
				// parseBoolean yields true only for the text "true" in any letter case. An absent
				// or other value gives false.
				final boolean schemaOnly = Boolean.parseBoolean(dataItem.getAttribute("schemaOnly"));
				final AttributesImpl dataItemAttributes = new AttributesImpl();
				dataItemAttributes.addAttribute("", GENERATOR_ATTRIBUTE_NAME, GENERATOR_ATTRIBUTE_NAME, "CDATA",
					dataItem.getGeneratorClassName());
				XMLSAXAddData.startElement(handler, "dataItem", dataItemAttributes);
				if (generator instanceof IXMLSAXRecordsetGenerator)
				{
					((IXMLSAXRecordsetGenerator) generator).generateSAX(database, connection, dataItem, handler, getServletContext(),
						request, response, getIntegerAttribute(dataItem, "maxRecords", DEFAULT_MAX_RECORDS),
						getIntegerAttribute(dataItem, "maxRecordsInPage", DEFAULT_MAX_RECORDS_IN_PAGE), schemaOnly);
				}
				else
				{
					((IXMLSAXRecordGenerator) generator).generateSAX(database, connection, dataItem, handler, getServletContext(),
						request, response, schemaOnly);
				}
				XMLSAXAddData.endElement(handler, "dataItem");
			}
			XMLSAXAddData.endElement(handler, "page");
			handler.endPrefixMapping(XMLSAXAddData.NAMESPACE_PREFIX);
			handler.endDocument();
			// The commit comes after the whole page has been generated, keeping what the
			// generators stored, such as sort keys saved as user properties.
			database.commit(connection);

			response.setContentType("text/xml; charset=UTF-8");
			// The page reaches the client only once the commit has succeeded.
			response.getWriter().write(page.toString());
		}
		catch (ApplicationException exception)
		{
			// ApplicationException, for example a sort key that is not permitted, becomes a 400;
			// every other exception is wrapped as a ServletException.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
		}
		catch (Exception exception)
		{
			throw new ServletException(exception);
		}
		finally
		{
			// connection is null when the definition could not be read or getConnection threw.
			if (connection != null)
			{
				RestAPIServlet.rollbackAndClose(database, connection);
			}
		}
	}

	/**
	 * Reads the data items of a page definition.
	 */
	private static List<KtDataItem> readDataItems(InputStream definition) throws Exception
	{
		final List<KtDataItem> dataItems = new ArrayList<KtDataItem>();
		try
		{
			// getElementsByTagName finds ktDataItem elements at any depth in document order, and
			// that order is the order of the kt:dataItem elements in the page.
			final NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definition)
				.getDocumentElement().getElementsByTagName("ktDataItem");
			for (int i = 0; i < elements.getLength(); i++)
			{
				final Element element = (Element) elements.item(i);
				final NamedNodeMap attributeNodes = element.getAttributes();
				final Map<String, String> attributes = new HashMap<String, String>();
				for (int j = 0; j < attributeNodes.getLength(); j++)
				{
					// Every attribute is copied, including the generator attribute, so generators
					// can read any extra attribute the definition gives.
					attributes.put(attributeNodes.item(j).getNodeName(), attributeNodes.item(j).getNodeValue());
				}
				dataItems.add(new KtDataItem(element.getAttribute(GENERATOR_ATTRIBUTE_NAME), attributes));
			}
		}
		finally
		{
			// The stream is closed even when parsing fails.
			definition.close();
		}
		return dataItems;
	}

	private static int getIntegerAttribute(KtDataItem dataItem, String name, int defaultValue)
	{
		final String value = dataItem.getAttribute(name);
		// For example, maxRecordsInPage="20" gives 20 and an absent attribute gives 50. A value
		// that is not a number throws NumberFormatException, which the page turns into a
		// ServletException rather than a 400.
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}
}
