package com.ellefen.xmlconverter.interfaces;

import java.io.IOException;

/**
 *	This interface should be implemented by objects that need to be notified when a run finishes
 */
public interface IFinishable 
{

	/** 
	 * An object that implements this method is notified when the caller XBase object finish to run and notifies XBase
	 */
	void finished() throws IOException;

}
