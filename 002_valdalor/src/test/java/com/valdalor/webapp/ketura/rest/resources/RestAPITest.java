/*
 * Drives the REST API over HTTP with java.net.http, and checks results both in the responses and
 * directly in the database over plain JDBC. Setup starts the application, inserts a topic with a
 * version and a project plan with a milestone, then posts one issue whose URL every test reuses
 * for comments, attachments and tasks. Each request carries a Basic authorization header built
 * from a user name and password, and the form helpers URL-encode each field.
 */
package com.valdalor.webapp.ketura.rest.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.test.webapp.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The REST API as a client uses it: HTTP Basic as admin, against the application started
 * in-process, with an issue topic, its version and a milestone inserted as input.
 */
class RestAPITest
{
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * The millisecond suffix makes topic, project, user and comment names unique per run, so rows
	 * left by earlier runs in the same database do not match the counting queries.
	 */
	private static final String SUFFIX = Long.toString(System.currentTimeMillis());
	private static final String TOPIC = "Topic " + SUFFIX;
	private static final String PROJECT = "Project " + SUFFIX;

	/**
	 * Set once in setup to the absolute Location of the posted issue; every test depends on it.
	 */
	private static String s_issueURL;

	@BeforeAll
	static void insertInputAndPostIssue() throws Exception
	{
		// Starting the application creates the schema.
		Utils.getURL("/");
		// A JDBC connection auto-commits by default, so the inserted rows are visible to the
		// application before the issue is posted.
		try (Connection connection = openConnection())
		{
			final int componentId = queryInt(connection, "INSERT INTO tblComponents (Name) VALUES (?) RETURNING ComponentId", TOPIC);
			// RETURNING is needed even though the id is unused, because queryInt runs executeQuery
			// and reads one row.
			queryInt(connection, "INSERT INTO tblComponentVersions (ComponentId, Name) VALUES (?, ?) RETURNING ComponentVersionId", componentId, "1.0");
			final int projectPlanId = queryInt(connection, "INSERT INTO tblProjectPlans (Name) VALUES (?) RETURNING ProjectPlanId", PROJECT);
			queryInt(connection, "INSERT INTO tblMilestones (ProjectPlanId, MilestoneOrder, Name) VALUES (?, 1, ?) RETURNING MilestoneId", projectPlanId, "Beta");
		}
		// The third argument is the password; this overload always sends user admin.
		final HttpResponse<String> response = postForm("/rest/Issues", "admin", issueForm("Crash on start"));
		assertEquals(201, response.statusCode(), response.body());
		s_issueURL = response.headers().firstValue("Location").orElseThrow();
		assertTrue(s_issueURL.matches(".*/ketura/rest/Issues/[0-9]+"), s_issueURL);
	}

	@Test
	void getAnswersThePostedIssueAsXMLAndItJoinsTheMilestone() throws Exception
	{
		final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(s_issueURL)).GET(), "admin");
		assertEquals(200, response.statusCode(), response.body());
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().
			parse(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)));
		// The kt:item elements are listed in document order, so positions 0 to 4 and 10 are
		// checked at fixed indexes.
		final NodeList items = document.getElementsByTagName("kt:item");
		final String[] values = new String[items.getLength()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = ((Element) items.item(i)).getAttribute("name") + "=" + items.item(i).getTextContent();
		}
		assertEquals("IssueId=" + issueId(), values[0]);
		assertEquals("IssueTopicName=" + TOPIC, values[1]);
		assertEquals("Summary=Crash on start", values[2]);
		assertEquals("ReportedInIssueTopicVersion=1.0", values[3]);
		assertEquals("ReportedInIssueTopicBuild=1.0.7", values[4]);
		assertEquals("Description=It stops.", values[10]);
		// ProjectName and MilestoneName in the form make the new issue a member of milestone Beta.
		assertEquals(1, count("SELECT COUNT(*) FROM tblMilestoneIssues mi INNER JOIN tblMilestones m ON m.MilestoneId = mi.MilestoneId "
			+ "WHERE mi.IssueId = ? AND m.Name = 'Beta'", issueId()));
	}

	@Test
	void missingRequiredFieldOrUnknownTopicAnswers400() throws Exception
	{
		// issueForm writes IssueTopicVersion unencoded, so removing the literal text drops the
		// field.
		assertEquals(400, postForm("/rest/Issues", "admin", issueForm("No version").replace("&IssueTopicVersion=1.0", "")).statusCode());
		// Both sides go through field, so the encoded topic text, with spaces as +, matches what
		// issueForm wrote.
		assertEquals(400, postForm("/rest/Issues", "admin", issueForm("No topic").replace(field("IssueTopicName", TOPIC), field("IssueTopicName", "None " + SUFFIX))).statusCode());
	}

	@Test
	void wrongPasswordIsChallenged() throws Exception
	{
		// User admin with a wrong password must get the Basic challenge, and the issue must not be
		// stored.
		final HttpResponse<String> response = postForm("/rest/Issues", "wrong", issueForm("Never stored"));
		assertEquals(401, response.statusCode());
		assertEquals("Basic realm=\"Ketura\"", response.headers().firstValue("WWW-Authenticate").orElse(null));
		assertEquals(0, count("SELECT COUNT(*) FROM tblIssues WHERE Summary = ?", "Never stored"));
	}

	@Test
	void postedCommentIsStored() throws Exception
	{
		// postForm takes a path, so the absolute Location is cut down to the part from /rest/
		// onwards.
		assertEquals(204, postForm(s_issueURL.substring(s_issueURL.indexOf("/rest/")) + "/Comments", "admin",
			field("CommentText", "Seen again " + SUFFIX)).statusCode());
		assertEquals(1, count("SELECT COUNT(*) FROM tblIssueComments WHERE IssueId = ? AND CommentText = ?", issueId(), "Seen again " + SUFFIX));
	}

	@Test
	void postedAttachmentIsStoredUnderItsNameWithoutPathAndAnEmptyOneAnswers400() throws Exception
	{
		final byte[] content = "line 1\nline 2\n".getBytes(StandardCharsets.US_ASCII);
		// A file name with a drive letter and backslashes; only its last part, start.log, may be
		// stored.
		final HttpResponse<String> response = postAttachment("C:\\logs\\start.log", content);
		assertEquals(204, response.statusCode(), response.body());
		try (Connection connection = openConnection();
			PreparedStatement statement = connection.prepareStatement(
				"SELECT FileName, Description, ContentType, FileSize, Content FROM tblIssueAttachments WHERE IssueId = ?"))
		{
			statement.setInt(1, issueId());
			try (ResultSet rows = statement.executeQuery())
			{
				assertTrue(rows.next());
				// The description was sent as "  The log  " and is expected trimmed; the stored
				// size is the 14 content bytes.
				assertEquals("start.log|The log|text/plain|" + content.length,
					rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3) + "|" + rows.getLong(4));
				assertArrayEquals(content, rows.getBytes(5));
			}
		}
		// An upload with no content is refused.
		assertEquals(400, postAttachment("empty.log", new byte[0]).statusCode());
	}

	@Test
	void userWithOnlyTheOwnTasksPermissionAddsTasksWithoutRemainingWorkButNoIssues() throws Exception
	{
		// The name is "own" plus the last eight digits of the suffix.
		final String userName = "own" + SUFFIX.substring(SUFFIX.length() - 8);
		try (Connection connection = openConnection())
		{
			final int groupId = queryInt(connection, "INSERT INTO tblGroups (Name) VALUES (?) RETURNING GroupId", "Own tasks " + SUFFIX);
			// RETURNING GroupId only gives queryInt a row to read.
			queryInt(connection, "INSERT INTO tblGroupPermissions (GroupId, PermissionId) VALUES (?, ?) RETURNING GroupId",
				groupId, Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId());
			queryInt(connection, "INSERT INTO tblUsers (UserName, PasswordHash, GroupId, HourlyCost, Active) VALUES (?, ?, ?, 0, 1) RETURNING UserId",
				userName, User.getMessageHash("secret"), groupId);
		}
		final HttpResponse<String> issueResponse = postForm("/rest/Issues", userName, "secret", issueForm("Not permitted"));
		// A known user without permission to add issues gets 401 but no challenge, unlike a wrong
		// password.
		assertEquals(401, issueResponse.statusCode());
		assertTrue(issueResponse.headers().firstValue("WWW-Authenticate").isEmpty());
		final HttpResponse<String> taskResponse = postForm(s_issueURL.substring(s_issueURL.indexOf("/rest/")) + "/Tasks", userName, "secret",
			field("Summary", "Own work") + "&" + field("Work", "60"));
		assertEquals(201, taskResponse.statusCode(), taskResponse.body());
		final String location = taskResponse.headers().firstValue("Location").orElseThrow();
		// Although Work is 60, the task must be stored with no remaining work and no assigned
		// user.
		assertEquals(1, count("SELECT COUNT(*) FROM tblTasks WHERE TaskId = ? AND Work = 60 AND EstimatedRemainingWork = 0 AND AssignedUserId IS NULL",
			Integer.valueOf(location.substring(location.lastIndexOf('/') + 1))));
	}

	@Test
	void postedTaskIsStoredWithGroupedWorkAndAssignedUser() throws Exception
	{
		final HttpResponse<String> response = postForm(s_issueURL.substring(s_issueURL.indexOf("/rest/")) + "/Tasks", "admin",
			field("Summary", "Fix it") + "&" + field("Work", "1,500") + "&" + field("UserId", "admin"));
		assertEquals(201, response.statusCode(), response.body());
		final String location = response.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(s_issueURL + "/Tasks/"), location);
		assertEquals(1, count("SELECT COUNT(*) FROM tblTasks t INNER JOIN tblUsers u ON u.UserId = t.AssignedUserId "
			+ "WHERE t.TaskId = ? AND t.IssueId = ? AND t.Work = 1500 AND t.EstimatedRemainingWork = 1500 AND u.UserName = 'admin'",
			Integer.valueOf(location.substring(location.lastIndexOf('/') + 1)), issueId()));
		// 3000000000 exceeds the largest int, 2147483647, and must be refused with 400.
		assertEquals(400, postForm(s_issueURL.substring(s_issueURL.indexOf("/rest/")) + "/Tasks", "admin",
			field("Summary", "Fix it") + "&" + field("Work", "3000000000")).statusCode());
	}

	@Test
	void wadlDescribesTheResourcesWithTheApplicationDocumentation() throws Exception
	{
		// Fetched without an authorization header.
		final HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(Utils.getURL("/rest/application.wadl"))).GET().build(),
			HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("title=\"Ketura REST API\""), response.body());
		assertTrue(response.body().contains("path=\"/Issues/{IssueId:[0-9]+}/Tasks\""), response.body());
	}

	/**
	 * Builds the multipart body by hand: a Description part padded with spaces, a File part with
	 * the given file name and text/plain type, CRLF separators, and a closing boundary ending in
	 * "--".
	 */
	private static HttpResponse<String> postAttachment(String fileName, byte[] content) throws Exception
	{
		final String boundary = "----boundary" + SUFFIX;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Description\"\r\n\r\n  The log  \r\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"File\"; filename=\"" + fileName + "\"\r\n"
			+ "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return send(HttpRequest.newBuilder(URI.create(s_issueURL + "/Attachments")).
			header("Content-Type", "multipart/form-data; boundary=" + boundary).
			POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), "admin");
	}

	/**
	 * IssueTopicVersion is written raw rather than through field, so a plain text replacement can
	 * remove it.
	 */
	private static String issueForm(String summary)
	{
		return field("IssueTopicName", TOPIC) + "&" + field("Summary", summary) + "&IssueTopicVersion=1.0&"
			+ field("IssueTopicBuild", "1.0.7") + "&" + field("IssueType", "Bug") + "&" + field("IssueSeverity", "Major") + "&"
			+ field("Description", "It stops.") + "&" + field("ProjectName", PROJECT) + "&" + field("MilestoneName", "Beta");
	}

	/**
	 * URLEncoder encodes the value as UTF-8 form data, turning spaces into + and commas into %2C.
	 */
	private static String field(String name, String value)
	{
		return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The overloads without a user name send user admin with the given password.
	 */
	private static HttpResponse<String> postForm(String path, String password, String form) throws Exception
	{
		return postForm(path, "admin", password, form);
	}

	private static HttpResponse<String> postForm(String path, String user, String password, String form) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(Utils.getURL(path))).
			header("Content-Type", "application/x-www-form-urlencoded").
			POST(HttpRequest.BodyPublishers.ofString(form)), user, password);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request, String password) throws Exception
	{
		return send(request, "admin", password);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request, String user, String password) throws Exception
	{
		// The header value is Basic followed by the Base64 of user:password in ASCII.
		return CLIENT.send(request.header("Authorization", "Basic "
			+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.US_ASCII))).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	private static Integer issueId()
	{
		// The id is the last path segment of the Location, for example 42 from a URL ending in
		// /Issues/42.
		return Integer.valueOf(s_issueURL.substring(s_issueURL.lastIndexOf('/') + 1));
	}

	/**
	 * Opens its own JDBC connection, outside the application, from the ketura.jdbc system
	 * properties.
	 */
	private static Connection openConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("ketura.jdbc.url"), System.getProperty("ketura.jdbc.user"),
			System.getProperty("ketura.jdbc.password"));
	}

	/**
	 * Binds the values in order to the ? markers and returns the first column of the first row, so
	 * only statements that yield rows can be run here.
	 */
	private static int queryInt(Connection connection, String sql, Object... parameters) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < parameters.length; i++)
			{
				statement.setObject(i + 1, parameters[i]);
			}
			try (ResultSet rows = statement.executeQuery())
			{
				rows.next();
				return rows.getInt(1);
			}
		}
	}

	private static int count(String sql, Object... parameters) throws SQLException
	{
		// A fresh connection per count sees everything the application has committed so far.
		try (Connection connection = openConnection())
		{
			return queryInt(connection, sql, parameters);
		}
	}
}
