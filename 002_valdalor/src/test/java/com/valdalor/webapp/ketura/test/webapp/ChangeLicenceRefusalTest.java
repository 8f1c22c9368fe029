/*
 * Logs on as admin over HttpUnit, uploads licence XML through the change licence form, and reads
 * the stored licence straight from the global properties table to see whether each upload took
 * effect.
 */
package com.valdalor.webapp.ketura.test.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meterware.httpunit.HttpException;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.UploadFileSpec;
import com.meterware.httpunit.WebConversation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Licences that fail the check are refused through the change licence form, and the stored licence
 * stays as it was.
 */
class ChangeLicenceRefusalTest
{
	@Test
	void refusesALicenceForAnotherHostOrOneNamingNoHostThatIsNoEvaluationLicence() throws Exception
	{
		final WebConversation conversation = new WebConversation();
		assertTrue(Utils.logOn(conversation, "admin", "admin"));
		// A snapshot of the stored licence, compared again after the three refused uploads.
		final String stored = storedLicence();

		// A full licence for another host, a full licence naming no host, and XML with no licence
		// type must each answer 400.
		assertEquals(400, post(conversation, "<Licence><LicenceType>Full</LicenceType><HostName>other.invalid</HostName></Licence>"));
		assertEquals(400, post(conversation, "<Licence><LicenceType>Full</LicenceType></Licence>"));
		assertEquals(400, post(conversation, "<Licensee>Anyone</Licensee>"));
		assertEquals(stored, storedLicence());

		// the same upload of an evaluation licence is taken
		final String evaluationLicence = "<Licence><LicenceType>Evaluation</LicenceType></Licence>";
		assertEquals(200, post(conversation, evaluationLicence));
		// The accepted licence is stored as the exact uploaded text.
		assertEquals(evaluationLicence, storedLicence());
	}

	private static int post(WebConversation conversation, String licence) throws Exception
	{
		final PostMethodWebRequest request = new PostMethodWebRequest(Utils.getURL("/Admin/ChangeLicenceFR.srv"));
		// Mime encoding sends the form as multipart, which the file upload needs; the button
		// parameter makes the post an Apply submission.
		request.setMimeEncoded(true);
		request.setParameter("ktButtonApply", "ktButtonApply");
		request.setParameter("FileName", new UploadFileSpec[] {new UploadFileSpec("Licence.xml",
			new ByteArrayInputStream(licence.getBytes(StandardCharsets.UTF_8)), "text/xml")});
		try
		{
			// For an error status HttpUnit throws HttpException instead of returning a response,
			// so the code is taken from the exception.
			return conversation.getResponse(request).getResponseCode();
		}
		catch (HttpException exception)
		{
			return exception.getResponseCode();
		}
	}

	private static String storedLicence() throws Exception
	{
		try (Connection connection = DriverManager.getConnection(System.getProperty("ketura.jdbc.url"),
			System.getProperty("ketura.jdbc.user"), System.getProperty("ketura.jdbc.password"));
			ResultSet resultSet = connection.createStatement().executeQuery("SELECT Value FROM tblGlobalProperties WHERE Name = 'Licence'"))
		{
			// null when no Licence property is stored.
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}
}
