package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ErrorHandler;

/**
 * Allows an object to be dumped as a SAX stream
 */
public interface ToSAX
{
   /**
	* Transform the XML source into a SAX stream.
	* @param source The XML source
	* @param out The output SAX stream.
	* @exception ConverterException if the error can't be handled.
	*/
   public void parse( Source source, SAXResult out ) throws ConverterException;

   /**
	* Set the SAX ErrorHandler.
	* @param errorHandler The SAX ErrorHandler.
	*/
   public void setErrorHandler( ErrorHandler errorHandler );

   /**
	* Get the SAX ErrorHandler.
	* @return The SAX ErrorHandler.
	*/
   public ErrorHandler getErrorHandler();
}
