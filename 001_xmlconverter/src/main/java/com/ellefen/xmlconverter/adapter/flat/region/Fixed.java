package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
   Region with rows in fixed widths.
*/
public class Fixed extends Region
{
    /*
       Store information about the region.
       A buffer to hold the parsed data (null if none).
       A staring flag indicating if region start has been written out.
       An output first row flag, used for field names.
       A string version of the stop delimiter.
       An empty row number (-1 if none, -2 to be set)
       A byte offset into the location of the current row.
    */

    private char[] buffer;
    private boolean bStarted;
    private boolean bFirst;
    private String eos;
    /**
     * -2 means the row list has not yet been scanned for an empty-pattern row; -1 means there is
     * none.
     */
    private int emptyRow;
    private long offset;
    
    /**
       Create a fixed region object.
       @param flat - the parent flat file adapter
    */
    public Fixed(Flat flat)
	{init(flat);}

    /**
       Look to see if a pattern match is in text.
       @param text - the text to search
       @param pattern - the pattern to look for
       @return the end of the pattern in text
    */
    private int match(char[] text, char[] pattern)
    {
	// Returns the index just past the first occurrence of pattern, or -1 when it is absent.
	if (pattern.length > text.length)
	    return -1;

	for (int i = 0; i < text.length - pattern.length + 1; ++i)
	    if (match(text, pattern, i) == true)
		return i + pattern.length;

	return -1;
    }

    /**
       Look to see if a pattern match starts at offset.
       @param text - the text to search
       @param pattern - the pattern to look for
       @param offset - the offset into text to search
       @return true if a match, otherwise false
    */
    private boolean match(char[] text, char[] pattern, int offset)
    {
	if (offset + pattern.length > text.length)
	    return false;

	for (int i = pattern.length - 1; i >= 0; --i)
	    if (pattern[i] != text[i + offset])
		return false;

	return true;
    }

    /**
       Initialize for region processing.
       @throws IOException on write error
    */
    public void startRegion() throws IOException
    {
	buffer = null;
	bStarted = false;
	// With name mode 'F', the first matched record supplies field names instead of output.
	bFirst = m_nameMode == 'F';

	eos = new String(m_stop);
	emptyRow = -2;

	offset = getStart();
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
       Convert a region row.
       @return true if conversion should continue
       @throws Exception an error reading or writing the data
    */
    public boolean convertRow()
	throws Exception
    {
	/* Handle rows to be ignored */

	if (m_split > 0)
	    --m_split;
	else if (m_split == 0)
	{
	    // A split count of zero ends this region, and read-ahead characters are pushed back for
	    // the next region. Negative counts never stop.
	    if (buffer != null)
		m_document.unread(buffer, 0, buffer.length);
	    return false;
	}

	/* Read in the record */

	char[] record = null;

	// Without an EOL, each record is exactly what one m_width read returns.
	if (m_eol.length != 0)
	{
	    // Chunks are joined until the EOL appears. The record keeps its EOL, and characters after
	    // it are held in buffer for the next call.
	    char[] start = buffer == null ||
		buffer.length == 0 ? m_document.read(8192) : buffer;

	    buffer = null;

	    for (record = start; record != null; start = record)
	    {						
		int off = match(record, m_eol);
		if (off == record.length)
		    break; // All of it

		if (off != -1)
		{ // Some of it
		    buffer = new char[record.length - off];

		    System.arraycopy(record, off, buffer, 0, 
				     record.length - off);

		    record = new char[off];

		    System.arraycopy(start, 0, record, 0, off);
		    break;
		}

		buffer = m_document.read(8192);

		// An empty read ends the search just like a null one.
		if (buffer != null && buffer.length == 0)
		    buffer = null;

		if (buffer == null)
		    break;

		record = new char[start.length + buffer.length];

		System.arraycopy(start, 0, record, 0, start.length);
		System.arraycopy(buffer, 0, record, start.length, 
				 buffer.length);
		buffer = null;
	    }
	}
	else
	    record = m_document.read(m_width);

	if (record == null)
	    return false;

	// recsiz is the length before stop truncation, so offset advances by everything consumed.
	int recsiz = record.length;

	// A stop string truncates the record there, and the read-ahead and the rest of the input are
	// dropped.
	if (m_stop.length != 0)
	{
	    int stopp = new String(record).indexOf(eos);

	    if (stopp != -1)
	    {
		char[] recopy = record;

		record = new char[stopp];
		for (int i = 0; i < stopp; ++i)
		    record[i] = recopy[i];

		buffer = null;
		while (true)
		{
		    char[] rest = m_document.read(8192);
		    if (rest == null || rest.length <= 0)
			break;
		}
	    }
	}

	/* Ignore any records with no size */

	if (record.length == 0)
	    return false;

	/* Ignore rows that we should ignore */

	if (m_omit || m_ignore)
	{
	    // Skipped rows still advance offset, so later rows report their true position.
	    offset += recsiz;
	    return true;
	}

	if (m_skip > 0)
	{
	    --m_skip;
	    offset += recsiz;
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
	{
	    offset += recsiz;
	    return true;
	}

	/* Find the matching row definition */

	Row row = null;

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
	{
	    offset += recsiz;
	    return true;
	}

	/* Fill in field offset data */

	int[] fStart = new int[row.getFieldCount()];
	int[] fEnd   = new int[row.getFieldCount()];

	int cnt = row.getFieldCount();
	for (int i = 0; i < cnt; ++i)
	{
	    fStart[i] = row.getField(i).getOffset();
	    // Each field runs to the next field's offset, and the last runs to the end of the record.
	    fEnd[i] = i == cnt - 1 ? record.length : row.getField(i + 1).getOffset();
	}

	/* Adjust last buffer for EOL (watch for unhoused EOL's) */

	if (m_eol.length > 0 && 
	    record.length >= m_eol.length && 
	    fEnd[cnt - 1] - fStart[cnt - 1] >= m_eol.length)
	{
	    // The EOL is stripped from the last field only when the record really ends with it, since
	    // a final record may have none.
	    boolean match = true;
	    int sOff = record.length - m_eol.length;

	    for (int i = m_eol.length - 1; i >= 0 && match == true; --i)
		match = m_eol[i] == record[i + sOff];

	    if (match == true)
		fEnd[cnt - 1] -= m_eol.length;
	}

	/* Do deferred writeRegionStart */

	if (bStarted == false)
	{
	    // Region start is written lazily, so a region with no matched rows writes neither start
	    // nor end.
	    m_document.writeRegionStart(this);
	    bStarted = true;
	}

	/* Fix up truncated fixed data in records */

	cnt = row.getFieldCount();
	int last = row.getField(cnt - 1).getOffset();
	int size = record.length;

	if (size >= m_eol.length && match(record, m_eol, size - m_eol.length))
	    size -= m_eol.length;

	// For short records, ranges are clipped to the record length without its EOL and cnt drops to
	// the last non-empty field. Offsets 0, 5, 10 with 7 chars give [0,5), [5,7) and cnt 2.
	if (size <= last) // Truncation will occur
	{
	    last = 0;
	    int num = 0;

	    for (int i = 1; i <= cnt; ++i)
	    {
		int stop = i == cnt ? 
		    size : row.getField(i).getOffset();
		int s = Math.min(stop, size);

		fStart[i - 1] = num;
		fEnd[i - 1] = s;
		if (num != s)
		    last = i;
		num = s;
	    }

	    cnt = last;
	}

	/* Convert the row */

	if (isHeader)
	    for (int i = 0; i < cnt; ++i)
		row.getField(i).setFieldName(new String(record, 
							fStart[i], 
							fEnd[i] - fStart[i]));
	else
	    m_document.writeRow(this, row, offset, record, fStart, fEnd, cnt);

	if (m_document.isAborted())
	    return false;

	offset += recsiz;
	return true;
    }
}
