/*
 * Sets up Jersey's WADL generation to add application documentation read from an XML resource on
 * the classpath.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.sun.jersey.api.wadl.config.WadlGeneratorConfig;
import com.sun.jersey.api.wadl.config.WadlGeneratorDescription;
import com.sun.jersey.server.wadl.generators.WadlGeneratorApplicationDoc;

import java.util.List;

/**
 * Configures the generation of the WADL (Web Application Description Language)
 * document.
 */
public class WadlGeneratorConfigImpl extends WadlGeneratorConfig
{
	/**
	 * Returns one generator description: WadlGeneratorApplicationDoc with its applicationDocsFile
	 * property set.
	 */
	public List<WadlGeneratorDescription> configure()
	{
		return generator(WadlGeneratorApplicationDoc.class).
			prop("applicationDocsFile",
				"classpath:/com/valdalor/webapp/ketura/rest/resources/application-doc.xml").
			descriptions();
	}
}
