package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//This class provides a blocking API atop the non-blocking method (next) to connect 
//two sequential streams of data without temporary files

class SmartByteBuffer implements ICancellable, IConversionControllerNotifier{

  /**
   * The runner's next() advances the producer one step; a false return is taken as end of input.
   */
  SmartByteBuffer(IDispatchable runner){
    m_runner = runner;
  }
  OutputStream getOutputStream(){   
    if(null==m_outputPort)
      m_outputPort = new OutputStreamPort(this);
    return m_outputPort;
  }
  InputStream getInputStream(){   
    if(null==m_inputPort)
      m_inputPort = new InputStreamPort(this);
    return m_inputPort;
  }


  long getLength(){
    return m_overflowBuffer.getLength();
  }

  public void  CloseOutputPort()throws IOException{
    if(m_outputPort!=null){
      m_outputPort.close();
    }
  }

  /**
   * Only the first cancellation cause is kept. Every later port call rethrows it wrapped as an
   * IOException.
   */
  public void cancel(Throwable e){
    if(m_exception==null)
      m_exception = e;
  }
  public void setConversionController(IConversionController controller){
    m_controller = controller;
  }	
  private static class OutputStreamPort extends OutputStream{     
    private OutputStreamPort(SmartByteBuffer parent){
      owner = parent;
    }
    public void write(byte[] b,int off,int len)throws IOException{      
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      // Bytes go straight into the buffer of the pending read first, and only what does not fit is
      // queued in the overflow buffer. With no read pending, m_readersLen is 0 and everything is
      // queued.
      int copyableLen=Math.min(len,owner.m_readersLen);
      if(copyableLen>0){	//fill caller's bufOut first
        System.arraycopy(b,off,owner.m_readersBuffer,owner.m_readersOffset,copyableLen);
        owner.m_readersOffset+=copyableLen;
        owner.m_readersLen-=copyableLen;
        off+=copyableLen;
        len-=copyableLen;
      }
      if(len>0){
        owner.m_overflowBuffer.write(b,off,len);//if needed, later after we return to caller we'll get her bytesRead, and copy any leftover here to her buffer
      }
    }
    public void write(int b) throws IOException{
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      if(owner.m_readersLen>0){
        owner.m_readersBuffer[owner.m_readersOffset++] = (byte) b;
        owner.m_readersLen--;
      }
      else{
        owner.m_overflowBuffer.write(b);
      }
    }
    public void close() throws IOException {
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      // Marks end of data for the reader. Bytes already queued can still be read.
      owner.m_outputClosed=true;
      if(owner.m_controller!=null){
        try{
          owner.m_controller.bosClosed(owner);
        }catch(ConverterException e){
          throw ConverterException.WrapAsIOException(e);
        }
      }
    }

    private final SmartByteBuffer owner;

  }
  private static class InputStreamPort extends InputStream{
    private InputStreamPort(SmartByteBuffer parent){
      owner = parent;
    }


    public int read(byte[] b,int off,int len)throws IOException {
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      try{		
        int bytesRead;
        // Queued bytes are served before the runner is stepped again, so data keeps its write
        // order.
        if(owner.m_overflowBuffer.getLength()>0){
          bytesRead = owner.m_overflowBuffer.read(b,off,len);
        }
        else{//give runner b,off,len, let him fill it, until half full or end of input or other IO stream, so will check for available soon
          boolean endOfInput=false;
          owner.m_readersBuffer=b;
          owner.m_readersOffset = off;
          owner.m_readersLen=len;
          // Bytes filled so far are always len minus the remaining m_readersLen.
          // Steps the runner until at least half the request is filled, rounded up: len 10 needs 5
          // bytes, len 1 needs 1. With len 0 the loop never runs and 0 is returned.
          while( len -owner.m_readersLen < (len+1)>>1 ){
            if(owner.m_outputClosed){
              endOfInput=true;
              break;
            }
            endOfInput = !owner.m_runner.next();
            if(endOfInput){
              owner.m_outputClosed=true;	//force end of input
              break;
            }
          }
          // End of input gives -1 only when nothing was filled. A partial fill is returned first,
          // and the next call reports -1.
          if(endOfInput &&	len-owner.m_readersLen ==0){
            return -1;	//eof
          }
          bytesRead = len- owner.m_readersLen;
        }		
                return bytesRead;
      }catch(Exception e){
        // The controller hears of the failure before the caller does.
        if(owner.m_controller!=null)
          owner.m_controller.conversionException(owner, e);
        throw ConverterException.WrapAsIOException(e);
      }
    }
    public int read() throws IOException {
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      try{      
        byte b[] = new byte[1];
        // Masking keeps byte 0xFF as 255, so it is not mistaken for end of stream (-1).
        if(1 <= read(b,0,1) )
          return b[0]& 0xff;
      }catch(Exception e){
        throw ConverterException.WrapAsIOException(e);
      }
      return -1;
    }
    public int available() throws IOException {
      if(owner.m_exception!=null)
        throw ConverterException.WrapAsIOException(owner.m_exception);
      // Counts only queued overflow bytes, which can be read without stepping the runner.
      return (int) owner.m_overflowBuffer.getLength();
    }
    public void close() throws IOException {
      // Closing the reader ends the conversion for the controller; it does not close the output
      // port.
      if(owner.m_controller!=null)
        owner.m_controller.conversionFinished(owner);
    }


    private final SmartByteBuffer owner;
  }

  private ByteBuffer m_overflowBuffer = new ByteBuffer();
  private IConversionController m_controller;
  private IDispatchable m_runner;

  //	for streams over this object
  private byte[]m_readersBuffer;
  private int m_readersOffset;
  private int m_readersLen;
  private boolean m_outputClosed;

  private Throwable m_exception;	
  private OutputStreamPort m_outputPort;
  private InputStreamPort m_inputPort;
}
