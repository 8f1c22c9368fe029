package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
   Region with lines of free-form values.
*/
public class Lines extends Region
{
    /*
       Store information about the region.
       An input buffer to hold parsed data.
       A version of the EOL string.
       An end-of-file flag.
       The last row used for convertion.
       A starting flag indicating if region start has been written out.
       An output first row flag, used for field names.
       A string version of the stop delimiter.
       An empty row number (-1 if none, -2 to be set)
       A byte offset into the location of the current row.
       The size of the last record returned
    */

    private String in, eol;
    private boolean eof;
    private Row row;
    private boolean bStarted;
    private boolean bFirst;
    private String eos;
    /**
     * -2 means the row list has not yet been scanned for an empty-pattern row; -1 means there is
     * none.
     */
    private int emptyRow;
    private long offset, recsiz;

    /**
       Create a lines region object.
       @param flat - the parent flat file adapter
    */
    public Lines(Flat flat)
	{init(flat);}

    /**
       Find some character that indicates equality.
       @param in - an array of input characters
       @param start - the starting position of in
       @param end - the ending position of in
       @return the scope location of the equality
    */
    public int findEqual(char[] in, int start, int end)
    {
	for (int i = start; i < end; ++i)
	    if (isEqualChar(in[i]))
		return i;
	return -1;
    }

    /**
       Initialize for region processing.
       @throws IOException on write error
    */
    public void startRegion() throws IOException
    {
	in = new String();
	eol = new String(m_eol);
	eof = false;
	row = null;
	bStarted = false;
	bFirst = m_nameMode == 'F';

	eos = String.copyValueOf(m_stop);
	emptyRow = -2;

	offset = getStart();
	recsiz = 0;
    }

    /**
       Finish with region processing.
       @throws Exception an error processing the data
    */
    public void endRegion() throws Exception
    {
	if (bStarted)
	    m_document.writeRegionEnd(this);
    }

    /**
       Read a region row and convert it to a record.
       @return true if conversion should continue
       @throws Exception an error reading or writing the data
    */
    public boolean convertRow() throws Exception
    {
        /* Handle rows to be ignored */

		if (m_split > 0)
			--m_split;
		else if (m_split == 0)
		{
			// A split count of zero ends this region, and unconsumed pending text goes back for
			// the next region.
			if (in != null)
				m_document.unread(in);
			return false;
		}
		/* Read in the newline delim'd data */

		int eolp = -1;
      // Pending text grows in 8192-char reads until it holds an EOL not preceded by an escape
      // character, or input ends. With an empty EOL, all input is read.
      while (true)
	   {
		  if (eol.length() > 0)
		  {
			 eolp = in.indexOf(eol);
          if(eolp > 0) // skip EOLs preceded by an escape character
			 {
             while(eolp > 0 && isEscapeChar(in.charAt(eolp - 1)))
                 eolp = in.indexOf(eol, eolp+1);
          }
          if (eolp != -1)
              break;
		  }
		  char[] cin = m_document.read(8192);
		  eof = (cin == null);

		  if (eof)
			 break;

		  in = in + String.valueOf(cin);
	   }

		/* Deal with stop characters */

		int stopp = -1;
		if (m_stop.length != 0)
		{
			// Stop strings also respect escapes. Text from the stop string on is dropped, and the
			// input is drained.
			stopp = in.indexOf(eos);

			while(stopp > 0 && isEscapeChar(in.charAt(stopp - 1)))
				stopp = in.indexOf(eos, stopp+1);

			if (stopp != -1)
			{
				in = in.substring(0, stopp);
				// Cut before the end of its EOL, the text left is the last record.
				if (stopp < eolp + eol.length())
					eof = true;

				while (true)
					{
					char[] rest = m_document.read(8192);
					if (rest == null || rest.length <= 0)
					break;
					}
			}
		}

		/* Ignore any records with no size */

		if (in.length() == 0)
			return false;

		/* Isolate a single record */

		int last = 0, start = 0, end = eof ? in.length() : eolp;
		// The record excludes the EOL, which is also removed from the pending text. At end of
		// input, the whole remainder is one record.
		char[] record = in.substring(0, end).toCharArray();
		in = in.substring(end + (eof ? 0 : m_eol.length));

		/* Keep track of record size */

		offset += recsiz;
		// offset first moves by the previous record's size, so it holds this record's start. The
		// EOL length is counted even for a last record without one.
		recsiz = record.length + m_eol.length;

		/* Ignore rows that we should ignore */

		if (m_omit || m_ignore)
			return true;

		/* Handle skip records */

		if (m_skip > 0)
		{
			--m_skip;
			return true;
		}

		/* Check for first-row (names) processing */

		boolean isHeader = false;

		if (bFirst)
		{
			bFirst = false;
			isHeader = true;
		}

		/* Check for an ignore row pattern */

		if (isHeader == false && isIgnoreRow(record))
			return true;

		/* Find the matching row definition */

		row = null;

		// The first matching row wins. The first empty-pattern row is used only as a fallback when
		// nothing else matches.
		for (int i = 0; i < m_rows.size() && row == null; ++i)
			if (emptyRow == -2 && ((Row) m_rows.get(i)).isEmptyPattern())
				emptyRow = i;
			else if (i == emptyRow)
				continue;
			else if (((Row) m_rows.get(i)).isPattern(record))
				row = (Row) m_rows.get(i);

		if (emptyRow == -2 && row == null)
			emptyRow = -1;

		if (row == null && emptyRow >= 0)
			row = (Row) m_rows.get(emptyRow);

		if (row == null)
			return true;

		int[] fStart, fEnd;

		fStart = new int[row.getFieldCount()];
		fEnd   = new int[row.getFieldCount()];

		/* Do deferred writeRegionStart */

		if (bStarted == false)
		{
			m_document.writeRegionStart(this);
			bStarted = true;
		}

		/* With no separator the whole line is a single field */

		if (m_sep.length == 0)
		{
			// With no separator, the whole line is field 0.
			if (isHeader)
				row.getField(0).setFieldName(new String(record));
			else
			{
				fStart[0] = 0;
				fEnd[0] = record.length;
				m_document.writeRow(this, row, offset,
						record, fStart, fEnd, 1);
			}
			return true;
		}

		/* Loop over fields */

		else
			for (int j = 0; j < row.getFieldCount(); ++j)
			{
				// Leading toss characters are skipped. A left delimiter opens a span in which
				// separators are ignored until its closing delimiter. The field range includes the
				// delimiters.
				boolean fStop = false;
				int match = -1, close = -1;
				int sepLen = 0, escape = 0;

				fStart[j] = last;
				fEnd[j]   = -1;

				/* Loop thru chars */

				int i = start;

				for (; i < end; ++i)
				{
					/* Adjust escape */

					escape = escape > 0 ? escape - 1 : 0;
					char c = record[i];

					/* Consider delimiters */

					if (fStop == false && match == -1 && isLeftDelim(c))
					{
						fStop = true;
						match = c;
						close = matchDelim(c);
						// An escape of 1 keeps the opening delimiter from also counting as its own
						// close.
						escape = 1;
						fStart[j] = i;
					}
					else if (fStop == false)
					{
						fStop = !isToss(c);
						if (fStop)
							fStart[j] = i;
					}

					if (escape > 0)
						continue;

					/* Consider escape chars */

					if (isEscapeChar(c))
					{
						// An escape of 2 survives the decrement at the next character, so exactly
						// that character is taken literally.
						escape = 2;
						continue;
					}

					/* Consider doubled closing delimiters */

					if (c == match && match == close)
						if (m_twice && i + 1 < end && record[i + 1] == c)
						{
							// With m_twice, a doubled closing delimiter inside a span is literal,
							// such as "" inside quotes.
							escape = 2;
							continue;
						}

					/* Consider the closing delimiter */

					if (c == close)
						match = -2;

					/* If no open delimiter, look for field sep */

					if (match < 0 &&
							isSepString(record, i, end))
					{
						// Separators count only outside a span. After the close, match is -2, so
						// no second span opens.
						sepLen = m_sep.length;
						break;
					}
				}

				/* Do field end processing */

				fEnd[j] = i; // end of field

				// A field ends at its separator or at the record end, and fields beyond the end
				// get empty ranges. When collapsing, a run of separators acts as one.
				i += sepLen;

				/* If collapsing, skip any adjacent seps */

				if (getCollapse())
					while (isSepString(record, i, end))
						i += m_sep.length;

				/* Advance to next part of record and continue */

				start = i;
				last = i;
			}

		/* Convert the row */

		if (isHeader)
			for (int i = 0; i < row.getFieldCount(); ++i)
				row.getField(i).setFieldName(new String(record,
							fStart[i],
							fEnd[i] - fStart[i]));
		else
			m_document.writeRow(this, row, offset,
					record, fStart, fEnd, row.getFieldCount());

		if (m_document.isAborted())
			return false;

		return true;
    }
}
