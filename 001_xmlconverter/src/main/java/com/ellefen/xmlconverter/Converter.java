package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts a source into a result.
 */
public interface Converter
{
	void convert (Source source, Result result) throws ConverterException;
}
