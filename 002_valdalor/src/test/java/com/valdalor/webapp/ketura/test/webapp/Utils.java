package com.valdalor.webapp.ketura.test.webapp;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import junit.framework.Assert;

import com.meterware.httpunit.HttpException;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Test support: on first use, starts the web application in-process (embedded Jetty on
 * 127.0.0.1, a free port, context /ketura) against the local PostgreSQL that web.xml names.
 */
public class Utils
{
	/**
	 * The conversation the tests share; it keeps the session of the user logged on by logOn.
	 */
	public static final WebConversation WEB_CONVERSATION = new WebConversation();

	private static String s_baseURL = null;

	/**
	 * Logs the user on through the logon form; returns whether the application accepted the user.
	 */
	public static boolean logOn(WebConversation webConversation, String userName, String password) throws IOException, SAXException
	{
		final PostMethodWebRequest request = new PostMethodWebRequest(getURL("/LogonFR.srv"));
		request.setParameter("UserName", userName);
		request.setParameter("Password", password);
		try
		{
			return webConversation.getResponse(request).getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (HttpException exception)
		{
			return false;
		}
	}

	/**
	 * Asserts that the document is the XML page at the URI (within the application).
	 */
	public static void assertThatDocumentIsPageAtURI(Document document, String uri) throws XPathExpressionException
	{
		Assert.assertEquals(uri, XPathFactory.newInstance().newXPath().evaluate(
			"/*[local-name() = 'page' and namespace-uri() = 'http://www.vendor.example/2000/Ketura']/@uri", document));
	}

	/**
	 * Returns the absolute URL of a path within the web application, e.g. "/rest/Issues".
	 */
	public static String getURL(String path)
	{
		return getBaseURL() + path;
	}

	private static synchronized String getBaseURL()
	{
		if (s_baseURL == null)
		{
			s_baseURL = startWebApplication();
		}
		return s_baseURL;
	}

	private static String startWebApplication()
	{
		// Surefire runs in the module's folder; from the root the module's path is needed.
		File webappDirectory = new File("src/main/webapp");
		if (!webappDirectory.isDirectory())
		{
			webappDirectory = new File("002_valdalor/src/main/webapp");
		}
		final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		final WebAppContext context = new WebAppContext(webappDirectory.getAbsolutePath(), "/ketura");
		// The application's classes and libraries are on the test class path.
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		try
		{
			server.start();
		}
		catch (Exception exception)
		{
			throw new IllegalStateException("The web application did not start.", exception);
		}
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ketura";
	}
}
