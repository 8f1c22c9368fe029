/*
 * Status holder for a conversion job whose reads and writes all synchronize on the instance, so
 * threads see consistent values.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.ConversionStatus;

public class JobStatus extends ConversionStatus
{
    private int         m_status;
    private Throwable   m_exception;

    public JobStatus()
    {
        super();
        m_status = RUNNING;  
    }

    public Throwable getException()
    {
        synchronized (this)
        {
            return m_exception;
        }
    }

    public int getStatus()
    {
        synchronized (this)
        {
            return m_status;
        }
    }

    public void setException(Throwable thr)
    {
        synchronized (this)
        {
            // Only the first failure is kept, yet status becomes FAILED on every call; for example
            // setException(a), setException(b), setFinished() leaves exception a and status
            // FAILED.
            if (m_exception == null)
                m_exception = thr;
            m_status = FAILED;
        }
    }

    public void setFinished()
    {
        synchronized (this)
        {
            if (m_status == RUNNING)
                m_status = FINISHED;
        }
    }
}
