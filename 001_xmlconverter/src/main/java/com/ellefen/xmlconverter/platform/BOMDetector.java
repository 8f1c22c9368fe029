package com.ellefen.xmlconverter.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Enables a reader to recognize Byte-Order-Mark's
 */
public class BOMDetector
{
    /**
     * Static helpers only; never instantiated.
     */
    private BOMDetector() {}
    /**
	* Return a Reader configured for a possibly BOM-prefixed stream.
	* @param in The underlying InputStream.
	* @param defaultEncoding The encoding used when no BOM is detected, or null.
	* @return A Reader configured for this BOM-prefixed stream.
	*/
    public static Reader getReader(InputStream in, String defaultEncoding) throws IOException
    {
        DetectorStream ds = new DetectorStream(in);
        // A BOM-detected encoding takes precedence over defaultEncoding.
        String encoding = ds.getEncoding();
        if(encoding == null && defaultEncoding!= null)
            encoding = defaultEncoding;
        // With neither, InputStreamReader falls back to the platform default charset.
        if(encoding == null)
            return new InputStreamReader(ds);
        else
            return new InputStreamReader(ds, encoding);
    }

    /**
     * Test mode is a single static flag shared by every caller in this JVM.
     */
    static boolean getTestMode()
    {
        return m_debug;
    }

    static void setTestMode( boolean enabled )
    {
        m_debug = enabled;
    }

    /**
	 * Stores current test mode state. True indicates that the BOMDetector
	 * is in test mode.
	 */
    static private boolean m_debug = false;    
}
