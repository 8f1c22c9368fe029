/*
 * Parses a message definition "name=..." into a tree of UseSegment and Group nodes and writes that
 * tree as XML. The constructor reads the text after '=' one character at a time. '[...]' adds a
 * segment to the current parent, '{' adds a group and makes it the current parent, '}' returns to
 * that group's parent, and '^' starts a new table. '+', '-' and '@' set position steps and
 * ordinals. generate walks the tree depth first and emits a comment whenever the table number
 * changes.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class Message implements Parent
{
	String m_name;
	private ArrayList m_children = new ArrayList();
	public void add(Child newChild)
	{
		m_children.add(newChild);
	}
	public Iterator iterator()
    {
		return(m_children.iterator());
	}
    public String getName() 
	{
		return m_name;
	}
	Message(String message, String styleUsed, boolean useOS)
    throws SEFParserException, IOException
	{
		StrBuilder name = new StrBuilder();
		Parent parent=this;
		
		int currentOrdinal = 1;
		int segmentTag = 0;
		int tableTag = 0;
		int positionIncrement = 10; // amount the position is bumped by for each segment or group
		int segmentPosition = 0;
		
		// The default requirement applies to any segment whose text has no M, O, F or C after its
		// first comma.
		int defaultRequired = 67; // 'C'
		if (styleUsed.equals("X") || styleUsed.equals("T"))
		{
			defaultRequired = 79; // 'O'
		}
		// Reset to the default after each segment and at each '{'.
		int required = defaultRequired;
		
		int mark = message.indexOf('=');
		if (mark == -1)
		{
			throw new SEFParserException(Translate.format("sef.msg.name", message));
		}
		m_name=message.substring(0, mark).trim();
		
		int iflags = 0; // set once a segment or group has been seen in the current table
		
		reader:
		{
			StringReaderBackup stream = new StringReaderBackup(message);
			int iread;
			// Starts parsing just past the '=', so the name is never read as content; characters
			// that match no case are ignored.
			stream.skip(mark+1);
			
			while ((iread=stream.read()) != -1)
			{
				// ignore whitespace
				switch (iread)
				{
					case 43: // '+'
					case 45: // '-'
						// Only with useOS: "+5" makes each later segment or group step the
						// position by 5, and "-5" by -5.
						if (useOS)
							positionIncrement = adjustOffset(stream, (char)iread, positionIncrement);
						break;
					// "@3" gives the next segment ordinal 3 and the one after it 4; digits end at
					// the first non-digit, which backup hands back to the loop.
					case 64: // '@'
						// explicit segment ordinal
						if (useOS == false)
						{
							throw new SEFParserException(Translate.format("sef.msg.ord"));
						}
						iread = stream.read();
						currentOrdinal = 0;
						while (iread >= 48 && iread <= 57)
						{
							currentOrdinal = (currentOrdinal * 10) + (iread - 48);
							iread = stream.read();
						}
						stream.backup();
						break;
					case 91: // '['
						// SegmentName
						iflags = 1;
						char marked = ' ';
						iread = stream.read();
						// A leading '.', '!', '$', '-' or '&' is kept as the segment's mark and is
						// not part of the name.
						if (iread == 46 || iread == 33 || iread == 36 || iread == 45 || iread == 38)
						{
							marked = (char) iread;
							iread = stream.read();
						}
						int itype;
						segmentParse:
						{
							// The name ends at ',', '@', '*', ']' or the end of input.
							while (iread != 44 && iread != 64 && iread != 42 && iread != 93 && iread != -1)
							{
								name.append((char)iread);
								iread = stream.read();
							}
							// SOE len[*] = anyLength
							if (iread == 42)
							{
								// "[N1*2]" gives the name "N1-2".
								name.append('-');
								iread = stream.read();
								while (iread != 44 && iread != 64 && iread != 93 && iread != -1)
								{
									name.append((char)iread);
									iread = stream.read();
								}
							}
							// OSI len@segmentOrdinal
							if (iread == 64)
							{
								iread = stream.read();
								currentOrdinal = 0;
								while (iread >= 48 && iread <= 57)
								{
									currentOrdinal = (currentOrdinal * 10) + (iread - 48);
									iread = stream.read();
								}
							}
							// Skips any leftover characters up to the comma or the closing
							// bracket.
							while (iread != 44 && iread != 93 && iread != -1)
							{
								iread = stream.read();
							}
							// required
							itype = required;
							required = defaultRequired; // now back to default
							if (iread != 44)
								break segmentParse;
							iread = stream.read();
							if (iread==77 || iread==79 || iread==70 || iread==67)
							{
								itype = iread;
								iread = stream.read();
							}
						}
						// count
						int icount = 1;
						// The count follows the second comma. ">1" gives 0, which generate writes
						// as "*". Digits give that count, and 0 or no digits give 1. For example
						// "[N1,M,5]" yields required 'M' and count 5.
						if (iread==44)
						{
							icount = 0;
							iread = stream.read();
							if (iread == 62)
							{
								iread = stream.read();
								if (iread != 49)
								{
									throw new SEFParserException(Translate.format("sef.msg.great", Character.toString((char)iread), Integer.toHexString(iread),message));
								}
								iread = stream.read();
							}
							else
							{
								while (iread >= 48 && iread <= 57)
								{
									icount = (icount * 10) + (iread - 48);
									iread = stream.read();
								}
								if (icount == 0)
								{
									icount = 1;
								}
							}
						}
						// segmentTag is set by '{' and cleared below, so the first segment
						// straight after a group opens always has count 1.
						if (segmentTag == 1)
						{
							icount = 1;
						}
						// ]
						if (iread != 93)
						{
							throw new SEFParserException(Translate.format("sef.msg.brack", Character.toString((char)iread), Integer.toHexString(iread), message));
						}
						// complete segment
						segmentPosition = segmentPosition + positionIncrement;
						parent.add(new UseSegment(parent, name.toString(), icount, (char)itype, currentOrdinal++, segmentPosition, tableTag, marked));
						name.delete(0, name.length());
						segmentTag = 0;
						break;
						
						
					case 123: // '{'
						iflags = 1;
						required = defaultRequired; // reset default required
						segmentTag = 1;
						
						// Group name
						iread = stream.read();
						groupParse:
						{
							// The group name ends at ':', '[', '+', '-', '=' or the end of input.
							while (iread != 58 && iread != 91 && iread != 43 && iread != 45 && iread != 61 && iread != -1)
							{
								name.append((char) iread);
								iread = stream.read();
							}
							
							int cnt = 1;
							
							// repeat count
							if (iread == 58)
							{
								cnt = 0;
								iread = stream.read();
								if (iread == 62)
								{
									iread = stream.read();
									if (iread != 49)
									{
										throw new SEFParserException(Translate.format("sef.cont.number", Character.toString((char)iread)));
									}
									iread = stream.read();
								}
								else
								{
									while (iread >= 48 && iread <= 57)
									{
										cnt = (cnt * 10) + (iread - 48);
										iread = stream.read();
									}
									if (cnt == 0)
									{
										cnt = 1;
									}
								}
							}
							
							// Offset
							if (iread == 43 || iread == 45)
							{
								positionIncrement = adjustOffset(stream, (char)iread, positionIncrement);
							}
							segmentPosition = segmentPosition + positionIncrement;
						    // With useOS the group takes its own ordinal and position. Without it,
						    // its position is 0 and it shares the current ordinal with the first
						    // segment inside it, although segmentPosition has still advanced.
						    Group group = new Group(parent, name.toString(), cnt, currentOrdinal, useOS ? segmentPosition : 0, tableTag);
							if (useOS) 
								++currentOrdinal;
							
							parent.add(group);
							parent = group;
	
							name.delete(0, name.length());
							
							// The character that ended the name or count, such as '[', is returned
							// to the loop so it starts the group's first child.
							if (iread != -1)
								stream.backup();
						}
						break;
				  
					case 125: // '}'
						// Each '}' must close an earlier '{'; at the top level the parent is the
						// Message and the cast throws ClassCastException.
						parent = ((Group) parent).getParent();
						break;
					
					case 94: // '^'
						// The table number only advances if a segment or group appeared since the
						// last '^', so "^^" counts once; without useOS, positions restart at 0 in
						// each table.
						if (iflags != 0)
							++tableTag;
						iflags = 0;
						if (useOS == false)
						{
							segmentPosition = 0;
						}
						break;
					
				}
			}
		}
	}

	/**
	 * Reads the digits after the sign and returns n for '+' or '=' and -n for '-'; any other
	 * operator returns position unchanged. The character after the digits is handed back to the
	 * caller's loop.
	 */
	private int adjustOffset(StringReaderBackup stream, char iop, int position)
	throws IOException
	{
		int iread = stream.read();
		int number=0;
		while (iread >= 48 && iread <= 57)
		{
			number = (number * 10) + iread - 48;
			iread = stream.read();
		}
		switch (iop)
		{
			case '+':
				position = number;
			    break;
			case '-':
				position = -number; 
				break;
			case '=':
				position = number;
				break;
		}
		stream.backup();
		return position;
	}
	
	void generate(XWriter writer, Names names)
	throws Exception
	{
		writer.startElement(names.MESSAGE);
		writer.attribute(names.NAME, this.getName());
		expand(writer, names, this, 0);
		writer.endElement();
	}
	/**
	 * table is passed by value, so a table change seen inside a group does not update the caller's
	 * value, and the next sibling may emit the Table comment again.
	 */
	private void expand(XWriter writer, Names names, Parent parent, int table)
	throws Exception
	{
		for (Iterator child=parent.iterator(); child.hasNext() ;)
		{
			Child node = (Child) child.next();
			if (node.getTable() != table)
			{
				writer.comment("Table="+node.getTable());
				table=node.getTable();
			}
			if (node instanceof UseSegment)
			{
				UseSegment segment = (UseSegment) node;
				writer.startElement(names.USE_SEGMENT);
				writer.attribute(names.NAME, segment.getName());
				// Only 'M' is written as mandatory.
				writer.attribute(names.MANDATORY, segment.getRequire() == 'M' ? "true" : "false");
				if (segment.getCount() == 0)
				{
					writer.attribute(names.COUNT, "*");
				}
				else
				{
					writer.attribute(names.COUNT, Integer.toString(segment.getCount()));
				}
				if (segment.getMarked() != ' ')
					writer.comment("Marked="+segment.getMarked());
				writer.comment("Required="+segment.getRequire());
				writer.comment("Ordinal="+segment.getOrdinal());
				writer.comment("Position="+segment.getPosition());
			
				writer.endElement();
			}
			else
			{
			   Group group = (Group) node;
			   writer.startElement(names.GROUP);
			   if (group.getCount() == 0)
			   {
				   writer.attribute(names.COUNT, "*");
			   }
			   else
			   {
				   writer.attribute(names.COUNT, Integer.toString(group.getCount()));
			   }
			   if (group.getName().length() > 0)
			      writer.comment("Name="+group.getName());
			   writer.comment("Ordinal="+group.getOrdinal());
			   writer.comment("Position="+group.getPosition());
			   // Throws for a group with no children, because its requirement comes from its first
			   // child.
			   writer.comment("Required="+group.getRequire());
			   expand(writer, names, group, table);
			   writer.endElement();
			}
		}
	}
}
