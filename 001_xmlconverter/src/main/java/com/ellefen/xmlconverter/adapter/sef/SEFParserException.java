/*
 * Reports SEF parsing failures as a ConverterException, either with a message or with a chained
 * cause whose message, or an empty one, it takes over.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.exception.ConverterException;

class SEFParserException extends ConverterException
{
  public SEFParserException(String message)
  {
    super(message);
  }

  public SEFParserException(Exception ex)
  {
    super(ex.getMessage() != null ? ex.getMessage() : "");
    initCause(ex);
  }

  public SEFParserException(String message, Throwable cause)
  {
    super(message);
    initCause(cause);
  }
}
