/*
 * Puts UTF-8 character streams on top of one SmartByteBuffer, so text written through getWriter
 * can be read back through getReader without temporary files. Each read steps the byte buffer's
 * runner until enough bytes arrive. The getters build their stream on first call and then keep
 * returning it. Cancel and controller calls pass straight to that one delegate.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

//This class provides the same blocking Reader and Writer front ends on a single SmartByteBuffer
public class SmartCharBuffer implements ICancellable, IConversionControllerNotifier{

	SmartCharBuffer(IDispatchable runner){
		m_delegate = new SmartByteBuffer(runner);
	}
	
	
	public void cancel(Throwable e){
		m_delegate.cancel(e);
	}
	Writer getWriter()throws UnsupportedEncodingException  {
		if(null== m_writer)
			m_writer = new OutputStreamWriter(m_delegate.getOutputStream(),"UTF-8");
		return m_writer;
	}
	Reader getReader()throws UnsupportedEncodingException{
		if(null== m_reader)
			m_reader = new InputStreamReader(m_delegate.getInputStream(),"UTF-8");
		return m_reader;
	}


	 
	public void setConversionController(IConversionController controller) {
		m_delegate.setConversionController(controller);
		//for both out and in...
	}
	SmartByteBuffer m_delegate;
	Writer m_writer;
	Reader m_reader;

	
}
