package com.valdalor.appserver.http;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Test support: HttpUnit requests to the application's forms and XML pages.
 */
public class HttpUnitUtilities
{
	/**
	 * The pages are XML, not HTML with scripts.
	 */
	public static void setHttpUnitOptions() throws Exception
	{
		HttpUnitOptions.setScriptingEnabled(false);
	}

	public static WebRequest createPostRequest(String url)
	{
		return new PostMethodWebRequest(url);
	}

	/**
	 * Makes the request send the form as if the named button had been pressed.
	 */
	public static void setFormAction(WebRequest request, String buttonName)
	{
		request.setParameter(buttonName, buttonName);
	}

	/**
	 * Sends the request, following redirects, and returns the answer as an XML document.
	 */
	public static Document getResponseAsXMLDOM(WebRequest request, WebConversation webConversation)
		throws IOException, SAXException, ParserConfigurationException
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(webConversation.getResponse(request).getText())));
	}
}
