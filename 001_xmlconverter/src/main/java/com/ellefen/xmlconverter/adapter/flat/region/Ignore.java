package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
   Region with rows to ignore.
*/
public class Ignore extends Region
{
    /**
       Create an ignore region object.
       @param flat - the parent flat file adapter
    */
    public Ignore(Flat flat)
        {init(flat);}

    /**
       Initialize for region processing.
       @throws IOException on write error
    */
    public void startRegion() throws IOException
    {
    }

    /**
       Finish with region processing.
       @throws IOException on write error
    */
    public void endRegion() throws IOException
    {
    }

    /**
       Convert a region row.
       @return true if conversion should continue
       @throws IOException on read error
    */
    public boolean convertRow() throws IOException
    {
        /* Discard the rest of the input */

        while (true)
	   {
		  char[] buffer;
        // Reads and discards all remaining input, then returns false so no later row or region
        // sees any of it.
        buffer = m_document.read(8192);

        if (buffer == null || buffer.length <= 0)
           break;
      }
      return false;
    }

    /**
       Fast check on whether region has output rows or not.
       @return true if may output rows, otherwise false
    */
    public boolean hasAnyOutputFields()
        {return false;}
}
