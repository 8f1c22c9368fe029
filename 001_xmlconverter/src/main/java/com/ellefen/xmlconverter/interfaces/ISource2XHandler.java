package com.ellefen.xmlconverter.interfaces;

/**
 * Must be implemented by XBase sub-classes that
 * are managed by the Source2XHandlerStarter class.
 */
public interface ISource2XHandler
{
  /** Bind this engine to an XML stream handler,
	* i.e. a user implementation of SAX2reader. */
  void setXHandler( XHandler xh );
}
