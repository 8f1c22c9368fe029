/*
 * Runs one HttpUnit check that the licence-change servlet accepts an uploaded licence file and
 * then returns the system administration page. suite() logs on as admin through the shared web
 * conversation before any test runs, so testChangeLicence relies on that session. setUp applies
 * the HttpUnit options before each test.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.meterware.httpunit.PostMethodWebRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.xml.sax.SAXException;

public class ChangeLicenceTest extends TestCase 
{
	public static Test suite () throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, 
										SAXException, ParserConfigurationException, TransformerException
	{
		// A failed logon stops suite construction, so no test runs without a session.
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"))																														
			Assert.fail("Unable to log onto web application.");

		TestSuite suite = new TestSuite (" Change Licence Test");

		suite.addTest(new TestSuite (ChangeLicenceTest.class));

		return suite;
	}
	
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
	
		HttpUnitUtilities.setHttpUnitOptions();
	}

	public void testChangeLicence () throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, 
												TransformerException
	{
		PostMethodWebRequest request = createWebRequestToChangeLicenceFRServlet();
		
		// The licence file path is built from the directory named by a system property; the
		// property must be set.
		request.selectFile("FileName", new File (System.getProperty("PerforceDirClientRoot") + File.separator + "Ketura" + File.separator + 
													"Conf" + File.separator + "EvaluationLicence.xml"));

		Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "/Admin/SystemAdminF.xml");
	}
	
	private PostMethodWebRequest createWebRequestToChangeLicenceFRServlet()
	{
		PostMethodWebRequest request;
		
		request = (PostMethodWebRequest) HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/ChangeLicenceFR.srv"));
		
		// MIME encoding is needed for the request to carry the selected file.
		request.setMimeEncoded(true);
				
		// Marks the request as submitted with the apply button.
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		
		request.setParameter("ktFormId", "Ignore");
		
		return request;
	}
}
