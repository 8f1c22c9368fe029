package com.ellefen.xmlconverter.interfaces;

/**
 * Use to allow cancel an object
 */
public interface ICancellable {
	/**
	 * cancel an object
	 * 
	 * @param reason
	 *            the exception that caused the object to be canceled
	 */
	public void cancel(Throwable reason);
}
