package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks a licence of Ketura, given as its XML: a root element Licence holding LicenceType and,
 * for a licence bound to a host, HostName. A host name must be that of this host
 * (InetAddrInfo.getHostNameForLicenceCheck()); a licence naming no host must be an evaluation
 * licence.
 */
public class Licence
{
	public static final String LICENCE_TYPE_EVALUATION = "Evaluation";

	/**
	 * Checks the licence.
	 * 
	 * @throws ApplicationException if it is not a licence or not one for this host
	 */
	public static void checkLicence(byte[] licence) throws ApplicationException
	{
		final Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(licence))
				.getDocumentElement();
		}
		catch (Exception exception)
		{
			throw new ApplicationException(-10000, "The licence is not readable XML.", exception);
		}
		if (!root.getTagName().equals("Licence"))
		{
			throw new ApplicationException(-10000, "The file is not a licence.");
		}

		final NodeList hostNames = root.getElementsByTagName("HostName");
		if (hostNames.getLength() == 0)
		{
			final NodeList licenceTypes = root.getElementsByTagName("LicenceType");
			if (licenceTypes.getLength() == 0 || !licenceTypes.item(0).getTextContent().trim().equals(LICENCE_TYPE_EVALUATION))
			{
				throw new ApplicationException(-10000, "The licence names no host, and it is not an evaluation licence.");
			}
		}
		for (int i = 0; i < hostNames.getLength(); i++)
		{
			final String hostName = hostNames.item(i).getTextContent().trim();
			if (!hostName.equals(InetAddrInfo.getHostNameForLicenceCheck()))
			{
				throw new ApplicationException(-10000, "The licence is for the host " + hostName + ", not for this host ("
					+ InetAddrInfo.getHostNameForLicenceCheck() + ").");
			}
		}
	}
}
