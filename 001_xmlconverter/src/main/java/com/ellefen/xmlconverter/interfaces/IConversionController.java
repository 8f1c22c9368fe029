package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;

/**
 * Implemented by the class that keeps the notified adapters aware and manages the current conversion state.
 */
public interface IConversionController
{
    /**
     * Tell the controller that the output buffer is closed
     * 
     * @param notifier -
     *            the caller
     * @throws ConverterException
     */
  void bosClosed(IConversionControllerNotifier notifier) throws ConverterException;

    /**
     * Tell the controller the conversion has finished
     * 
     * @param notifier
     *            The caller instance
     * @throws IOException
     */

  void conversionFinished(IConversionControllerNotifier notifier) throws IOException;

    /**
     * Notify the action that an exception occured during the conversion
     * 
     * @param notifier
     *            The caller instance
     * @param e
     *            The exception
     */
  void conversionException(IConversionControllerNotifier notifier, Exception e);

}
