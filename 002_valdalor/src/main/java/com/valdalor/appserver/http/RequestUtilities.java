package com.valdalor.appserver.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for reading HTTP requests.
 */
public class RequestUtilities
{
	/**
	 * Returns the location of the requested page: its URI with the context path, lower-cased
	 * (for example "/ketura/admin/audittrailf.xml"). User properties kept per page are stored
	 * under this location.
	 */
	public static String getLocation(HttpServletRequest request)
	{
		return request.getRequestURI().toLowerCase();
	}
}
