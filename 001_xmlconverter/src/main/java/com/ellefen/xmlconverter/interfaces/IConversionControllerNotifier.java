package com.ellefen.xmlconverter.interfaces;

/**
 * Must be implemented by all objects calling the ConversionController object.
 */
public interface IConversionControllerNotifier {
    /**
     * Set the conversionController instance.
     * 
     * @param controller
     *            the conversion controller instance
     */
    void setConversionController(IConversionController controller);

}
