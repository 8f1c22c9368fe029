/*
 * Serves a GET for one issue, picked by the numeric id in the path, as an XML record. It loads the
 * issue row and its component row, then turns the reported and fixed version ids and the type,
 * state and severity codes into display names. Only after that does it check view permission and
 * hand everything to writeIssueAsXML, which reads row 0 of each result set. Lookup failures of
 * type ApplicationException become a 400 response whose body is the stack trace, and SQLException
 * becomes a 500.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.constants.Permission;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The template only matches path segments made of digits, so a non-numeric id never reaches this
 * resource.
 */
@Path("/Issues/{IssueId:[0-9]+}")
@Produces("application/xml")
/**
 * Allows the client to view the details of a specific issue.
 */
public class IssueResource extends BaseResource
{
	/**
	 * Resolves every value first, then checks permission, then serializes. Each database call gets
	 * the same request's database and connection.
	 */
	@GET
	public String getIssueAsXML(@Context ServletContext servletContext,
		@Context HttpServletRequest request,
		@PathParam("IssueId") int issueId) throws XMLStreamException
	{
		// Authentication runs before any database access.
		authenticateUser(servletContext, request);
		InMemoryResultSet issueInfo;
		InMemoryResultSet componentInfo;
		String reportedInComponentVersionName;
		String fixedInComponentVersionName;
		String issueTypeName;
		String issueStateName;
		String issueSeverityName;
		try {
			// Only row 0 of the returned set is read here and in writeIssueAsXML, so the set must
			// hold at least one row.
			issueInfo = Issue.getIssueInfo(getDatabase(request), getConnection(request), issueId);
			// The issue's ComponentId column must hold an Integer for this cast.
			componentInfo = Component.getComponentInfo(getDatabase(request), getConnection(request),
				(Integer)issueInfo.getObject(0, "ComponentId"));
			final Integer reportedInComponentVersionId = (Integer)issueInfo.getObject(0, "ComponentVersionId");
			// A reported version is optional. A null id gives an empty string, so the XML item is
			// written empty and writeCharacters never gets null.
			if (reportedInComponentVersionId != null) reportedInComponentVersionName = Component.getComponentVersion(
				getDatabase(request), getConnection(request), reportedInComponentVersionId);
			else reportedInComponentVersionName = "";
			// The fixed-in version follows the same rule as the reported version: a null id gives
			// an empty name.
			final Integer fixedInComponentVersionId = (Integer)issueInfo.getObject(0, "FixedInComponentVersionId");
			if (fixedInComponentVersionId != null) fixedInComponentVersionName = Component.getComponentVersion(
				getDatabase(request), getConnection(request), fixedInComponentVersionId);
			else fixedInComponentVersionName = "";
			// The IssueType, State and Severity columns hold numeric codes, and each is resolved
			// to its name by a separate lookup. A column that isn't an Integer throws
			// ClassCastException here, and no catch below handles it.
			issueTypeName = Issue.getIssueTypeName(getDatabase(request), getConnection(request),
				(Integer)issueInfo.getObject(0, "IssueType"));
			issueStateName = Issue.getIssueStateTypeName(getDatabase(request), getConnection(request),
				(Integer)issueInfo.getObject(0, "State"));
			issueSeverityName = Issue.getIssueSeverityTypeName(getDatabase(request), getConnection(request),
				(Integer)issueInfo.getObject(0, "Severity"));
		} catch (ApplicationException exception) {
			// The full stack trace goes into the response body.
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			// An ApplicationException from any lookup above becomes 400 Bad Request.
			Response response = Response.status(Response.Status.BAD_REQUEST).entity(stringWriter.toString()).build();
			throw new WebApplicationException(exception, response);
		} catch (SQLException exception) {
			// A database failure during the lookups becomes a 500 with no body text.
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		try {
			// Unlike the lookups above, both exception types from the permission check map to 500.
			checkUserHasPermission(servletContext, request, Permission.PERMISSION_VIEW_ISSUES);
		} catch (SQLException exception) {
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (ApplicationException exception) {
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		// Construct the XML response.
		return writeIssueAsXML(issueInfo, componentInfo,
			reportedInComponentVersionName, fixedInComponentVersionName,
			issueTypeName, issueStateName, issueSeverityName);
	}
	
	/**
	 * Builds the whole document in memory and returns it as a string. It writes one item element
	 * per field, each named by its name attribute, in a fixed order under a single record root.
	 */
	private String writeIssueAsXML(InMemoryResultSet issueInfo, InMemoryResultSet componentInfo,
		String reportedInComponentVersionName, String fixedInComponentVersionName,
		String issueTypeName, String issueStateName, String issueSeverityName)
		throws FactoryConfigurationError, XMLStreamException
	{
		final XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// With repairing on, the writer adds the namespace declaration for the bound prefix by
		// itself. The element calls below pass only a namespace URI and never call writeNamespace.
		factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
		StringWriter stringWriter = new StringWriter();
		
		XMLStreamWriter writer = factory.createXMLStreamWriter(stringWriter);
		// Binds the kt prefix so that record and item elements come out prefixed.
		writer.setPrefix("kt", "http://www.vendor.example/2000/Ketura");
		writer.writeStartDocument();
		// Root element. Every writeStartElement below must be matched by a writeEndElement before
		// the root is closed.
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "record");
		// Issue ID
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "IssueId");
		// IssueId must be an Integer in the result set. It is written as its decimal text, for
		// example 42 becomes "42".
		writer.writeCharacters(((Integer)issueInfo.getObject(0, "IssueId")).toString());
		writer.writeEndElement();
		// Issue topic name
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "IssueTopicName");
		// The topic name comes from the component row, not the issue row.
		writer.writeCharacters((String)componentInfo.getObject(0, "Name"));
		writer.writeEndElement();
		// Summary
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "Summary");
		writer.writeCharacters((String)issueInfo.getObject(0, "Summary"));
		writer.writeEndElement();
		// ReportedInIssueTopicVersion
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "ReportedInIssueTopicVersion");
		writer.writeCharacters(reportedInComponentVersionName);
		writer.writeEndElement();
		// ReportedInIssueTopicBuild
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "ReportedInIssueTopicBuild");
		// The build strings are read straight from the issue row as String, with no empty-string
		// fallback as the version names have.
		writer.writeCharacters((String)issueInfo.getObject(0, "ComponentBuild"));
		writer.writeEndElement();
		// FixedInIssueTopicVersion
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "FixedInIssueTopicVersion");
		writer.writeCharacters(fixedInComponentVersionName);
		writer.writeEndElement();
		// FixedInIssueTopicBuild
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "FixedInIssueTopicBuild");
		writer.writeCharacters((String)issueInfo.getObject(0, "FixedInBuild"));
		writer.writeEndElement();
		// Issue Type
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "IssueType");
		writer.writeCharacters(issueTypeName);
		writer.writeEndElement();
		// Issue State
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "IssueState");
		writer.writeCharacters(issueStateName);
		writer.writeEndElement();
		// Issue Severity
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "IssueSeverity");
		writer.writeCharacters(issueSeverityName);
		writer.writeEndElement();
		// Description
		writer.writeStartElement("http://www.vendor.example/2000/Ketura", "item");
		writer.writeAttribute("name", "Description");
		writer.writeCharacters((String)issueInfo.getObject(0, "Description"));
		writer.writeEndElement();
		
		// Closes the record root. The items above are all closed by now.
		writer.writeEndElement();
		
		writer.writeEndDocument();
		// The document must be ended and the writer closed before the StringWriter is read, so the
		// returned text holds the full document.
		writer.close();
		
		return stringWriter.toString();
	}
}
