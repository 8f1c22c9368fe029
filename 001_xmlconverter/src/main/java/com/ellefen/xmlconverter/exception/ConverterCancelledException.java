package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.utilities.Translate;

/**
 * The <code>ConverterCancelledException</code> is thrown when a conversion is cancelled.
 */
public class  ConverterCancelledException extends ConverterException
{
	/**
	 * Construct an instance with a detailed error message.
	 */
    public ConverterCancelledException()
    {
        // The message is looked up by key, so every cancellation reports the same wording.
        super(Translate.format("convImpl.Cancelled"));
    }
}
