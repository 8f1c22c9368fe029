/*
 * Starts the web application once, writes fixed work entries for 2001 straight into its database
 * over JDBC, and then asks for the work journal page over HTTP as different users.
 * insertWorkEntries fills the static user ids that the tests use later. Each test logs on in its
 * own WebConversation, so the session state of one test does not reach another. The page is parsed
 * as namespace-aware XML, and values picks out schema names, recordset items or total records from
 * it by position.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meterware.httpunit.HttpException;
import com.meterware.httpunit.WebConversation;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.test.webapp.Utils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The work journal page as a browser asks for it, with work entries in 2001 inserted as input:
 * admin holds every permission, the clerk only that to view the own journal.
 */
class WorkJournalPageTest
{
	private static final String KT = "http://www.vendor.example/2000/Ketura";
	/**
	 * The millisecond suffix gives the clerk's user, group and component a name that earlier runs
	 * against the same database have not already used.
	 */
	private static final String CLERK = "clerk" + (System.currentTimeMillis() % 100000000L);
	/**
	 * The range covers 5 and 6 March 2001, so the admin entry of 7 March lies outside it.
	 */
	private static final String RANGE = "ktDateRange=custom&ktDateRangeFrom=2001-03-05&ktDateRangeTo=2001-03-06";

	private static int s_adminId;
	private static int s_clerkId;

	@BeforeAll
	static void insertWorkEntries() throws Exception
	{
		// Starting the application creates the schema.
		Utils.getURL("/");
		try (Connection connection = DriverManager.getConnection(System.getProperty("ketura.jdbc.url"),
			System.getProperty("ketura.jdbc.user"), System.getProperty("ketura.jdbc.password")))
		{
			s_adminId = query(connection, "SELECT UserId FROM tblUsers WHERE UserName = 'admin'");
			// Every statement, even the UPDATE, ends in RETURNING so that query can read a single
			// int back. The group is named like the clerk and holds only the permission to view
			// and modify one's own journal.
			final int groupId = query(connection, "INSERT INTO tblGroups (Name) VALUES (?) RETURNING GroupId", CLERK);
			query(connection, "INSERT INTO tblGroupPermissions (GroupId, PermissionId) VALUES (?, ?) RETURNING GroupId", groupId,
				Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL.getPermissionId());
			s_clerkId = query(connection, "INSERT INTO tblUsers (UserName, PasswordHash, GroupId, HourlyCost, Active)"
				+ " VALUES (?, ?, ?, 3, 1) RETURNING UserId", CLERK, User.getMessageHash("secret"), groupId);
			final int componentId = query(connection, "INSERT INTO tblComponents (Name) VALUES (?) RETURNING ComponentId", CLERK);
			// MIN over tblIssueTypes and the nested MINs pick any existing type, state and
			// severity. Because it is an aggregate, the SELECT yields exactly one row even when
			// tblIssueTypes is empty.
			final int issueId = query(connection, "INSERT INTO tblIssues (Summary, ComponentId, IssueType, State, Severity,"
				+ " CreatedDateTime) SELECT 'Journal', ?, MIN(Id), (SELECT MIN(State) FROM tblIssueStateTypes),"
				+ " (SELECT MIN(Id) FROM tblIssueSeverityTypes), now() FROM tblIssueTypes RETURNING IssueId", componentId);
			final int taskId = query(connection, "INSERT INTO tblTasks (IssueId, Summary) VALUES (?, 'Write') RETURNING TaskId", issueId);
			// An hourly cost of 2 makes the costs in the first test easy to check: 3600 s gives
			// 7200, and 5400 s gives 10800.
			query(connection, "UPDATE tblUsers SET HourlyCost = 2 WHERE UserId = ? RETURNING UserId", s_adminId);
			// Entries from earlier runs are removed, so the range holds only the four rows
			// inserted below.
			connection.createStatement().execute("DELETE FROM tblWorkEntries WHERE StartDateTime < '2002-01-01'");
			final String insert = "INSERT INTO tblWorkEntries (UserId, TaskId, StartDateTime, EndDateTime, Duration)"
				+ " VALUES (?, ?, CAST(? AS TIMESTAMP), CAST(? AS TIMESTAMP), ?) RETURNING WorkEntryId";
			query(connection, insert, s_adminId, taskId, "2001-03-05 09:00", "2001-03-05 10:00", 3600);
			query(connection, insert, s_adminId, taskId, "2001-03-06 14:00", "2001-03-06 15:30", 5400);
			query(connection, insert, s_adminId, taskId, "2001-03-07 09:00", "2001-03-07 10:00", 3600);
			query(connection, insert, s_clerkId, taskId, "2001-03-05 11:00", "2001-03-05 11:30", 1800);
		}
	}

	@Test
	void answersSchemaEntriesInTheRangeSortedBothWaysAndTotals() throws Exception
	{
		final WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, "admin", "admin"));

		Document page = getPage(conversation, "/WorkJournalF.xml?" + RANGE + "&ktSort=StartDateTime,EndDateTime");
		Utils.assertThatDocumentIsPageAtURI(page, "/WorkJournalF.xml");
		// With a null name, values returns the name attribute of each schema item, which here
		// gives the column order.
		assertEquals("[UserId, UserName, TaskId, ComponentId, StartDateTime, EndDateTime, WorkEntryDurationCost, WorkEntryId,"
			+ " IssueId, IssueSummary, Duration]", values(page, "schema", 0, "item", null).toString());
		assertEquals("[2001-03-05 09:00:00.000, 2001-03-06 14:00:00.000]", values(page, "recordset", 0, "item", "StartDateTime").toString());
		assertEquals("[7200, 10800]", values(page, "recordset", 0, "item", "WorkEntryDurationCost").toString());
		// The totals sit in the second dataItem. 3600 + 5400 = 9000 seconds of work, and 7200 +
		// 10800 = 18000 of cost. The entry of 7 March is excluded.
		assertEquals("[9000]", values(page, "record", 1, "item", "TotalWorkDone").toString());
		assertEquals("[18000]", values(page, "record", 1, "item", "TotalCost").toString());

		// The date range is kept for the page; only the sort is given.
		page = getPage(conversation, "/WorkJournalF.xml?ktSort=-StartDateTime,EndDateTime");
		assertEquals("[2001-03-06 14:00:00.000, 2001-03-05 09:00:00.000]", values(page, "recordset", 0, "item", "StartDateTime").toString());

		// admin may view the clerk's journal
		page = getPage(conversation, "/WorkJournalF.xml?UserId=" + s_clerkId);
		// Only the clerk's single entry appears. The request carries no range of its own.
		assertEquals("[" + CLERK + "]", values(page, "recordset", 0, "item", "UserName").toString());
	}

	@Test
	void showsNoCostWithoutItsPermissionAndNoOtherJournalWithoutTheAnyPermission() throws Exception
	{
		final WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, CLERK, "secret"));

		final Document page = getPage(conversation, "/WorkJournalF.xml?" + RANGE);
		// The clerk's group lacks the cost permission, so the duration is shown while the cost
		// items and TotalCost are absent entirely.
		assertEquals("[1800]", values(page, "recordset", 0, "item", "Duration").toString());
		assertEquals("[]", values(page, "recordset", 0, "item", "WorkEntryDurationCost").toString());
		assertEquals("[1800]", values(page, "record", 1, "item", "TotalWorkDone").toString());
		assertEquals("[]", values(page, "record", 1, "item", "TotalCost").toString());

		// Asking for another user's journal without the permission for any journal is answered
		// with 403.
		assertEquals(403, statusOf(conversation, "/WorkJournalF.xml?UserId=" + s_adminId));
	}

	@Test
	void refusesAWrongPasswordAndPagesWithoutLogon() throws Exception
	{
		final WebConversation conversation = new WebConversation();
		assertFalse(Utils.logOn(conversation, CLERK, "wrong"));
		// After a refused logon the conversation has no session, so the page is answered with 401.
		assertEquals(401, statusOf(conversation, "/WorkJournalF.xml"));
	}

	private static Document getPage(WebConversation conversation, String path) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: without it, getElementsByTagNameNS in values finds
		// nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
			conversation.getResponse(Utils.getURL(path)).getText())));
	}

	private static int statusOf(WebConversation conversation, String path) throws Exception
	{
		try
		{
			return conversation.getResponse(Utils.getURL(path)).getResponseCode();
		}
		catch (HttpException exception)
		{
			// By default HttpUnit throws on an error status, so the code is taken from the
			// exception.
			return exception.getResponseCode();
		}
	}

	/**
	 * Returns, within the n-th kt:dataItem's elements of the kind, the text of its items of the
	 * name (all names: their names).
	 */
	private static List<String> values(Document page, String kind, int dataItem, String item, String name)
	{
		final List<String> values = new ArrayList<String>();
		// dataItem is a zero-based index into every kt:dataItem of the page. Index 0 holds the
		// schema and recordset, index 1 the total records.
		final Element within = (Element) page.getElementsByTagNameNS(KT, "dataItem").item(dataItem);
		final NodeList kinds = within.getElementsByTagNameNS(KT, kind);
		for (int k = 0; k < kinds.getLength(); k++)
		{
			final NodeList items = ((Element) kinds.item(k)).getElementsByTagNameNS(KT, item);
			for (int i = 0; i < items.getLength(); i++)
			{
				final Element element = (Element) items.item(i);
				if (name == null)
				{
					values.add(element.getAttribute("name"));
				}
				else if (name.equals(element.getAttribute("name")))
				{
					values.add(element.getTextContent());
				}
			}
		}
		return values;
	}

	private static int query(Connection connection, String sql, Object... parameters) throws Exception
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < parameters.length; i++)
			{
				statement.setObject(i + 1, parameters[i]);
			}
			try (ResultSet resultSet = statement.executeQuery())
			{
				// next is not checked, so a statement that returns no row fails inside getInt.
				resultSet.next();
				return resultSet.getInt(1);
			}
		}
	}
}
