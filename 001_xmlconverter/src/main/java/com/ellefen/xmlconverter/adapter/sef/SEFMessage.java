/*
 * Parses one message definition line of the form NAME=body into named, comma-separated item lists
 * kept in a Bag. The constructor walks the body with a StringReaderBackup, which can step back one
 * character. Helper methods look ahead in m_buf, a copy of the line indexed by the reader's
 * position. Each '{' adds a reference to a new group list to the current list, pushes the current
 * list on a stack and makes the group current until its '}'. Each '[' adds one segment item to the
 * current list, and both kinds of item are written by appendItem.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Stack;

class SEFMessage
{
  String getName()
  {
    return m_name;
  }

  Bag getBag()
  {
    return m_messageMap;
  }

  SEFMessage(
    String line, String endOfLine, boolean ordinals)
    throws SEFParserException, IOException
  {
    m_line = line;

    // The trailing '\0' keeps the one-past lookups in getSegmentMark and getSegmentRequirement
    // inside the array when '[' or ',' is the last character of the line, and it matches none of
    // the characters the scanners look for.
    m_buf = (new StringBuffer()).append(m_line).append('\0').toString().toCharArray();

    StrBuilder strbMaskName = new StrBuilder();

    int pos;

    pos = m_line.indexOf('=');

    if (pos == -1)
    {
      throw new SEFParserException(Translate.format("sef.msg.name", m_line));
    }

    m_name = m_line.substring(0, pos).trim();

    // set when the next segment is the trigger segment of a loop
    boolean trigger = false;

    // Holds the enclosing lists while a group is open; strbList is the list that items are
    // currently added to.
    Stack stack = new Stack();

    StrBuilder strbList = new StrBuilder();

    int strCount = 0;

    int userStrCount = 0;

    String maskName;

    char segmentMark = 0;

    maskName = null;

    // The top-level list is stored as $S0; group lists get $S1, $S2 and so on, or $U1, $U2 for
    // user groups, in the order of their '{'.
    m_messageMap.put("$S0", strbList);

    StringReaderBackup src = new StringReaderBackup(m_line);

    // Reading starts after the '='; positions from src.seek() are used below as indexes into
    // m_buf.
    src.skip(pos + 1);

    int c = 0;

    int nextc = 0;

    while ((c = src.read()) != -1)
    {
      switch (c)
      {
      // The digits after '@' are skipped, but only when ordinals is set.
      case 64: // '@'
        if (ordinals)
        {
          ignoreNumber(src);
        }
        else
        {
          throw new SEFParserException(Translate.format("sef.msg.ord"));
        }
        nextc = 0;
        break;

      // With ordinals set the signed number is skipped; without it only the sign is consumed, and
      // the digits match no case and are passed over.
      case 43: // '+'
      case 45: // '-'
        if (ordinals)
        {
          ignoreNumber(src);
        }
        nextc = 0;
        break;

      case 123: // '{'
        char mark = 0;
        char requirement = 0;

        nextc = src.read();

        // An optional |mark requirement ...| prefix sets the group's own mark and requirement;
        // other text before the closing bar is skipped, and reaching the end first reports barPos.
        if (nextc == 124)
        {
          nextc = src.read();

          int barPos = src.seek();

          if (isMarkChar(nextc))
          {
            mark = (char)nextc;
            nextc = src.read();
          }

          if (isRequirementChar(nextc))
          {
            requirement = convertRequirementChar(nextc);
            nextc = src.read();
          }

          while (nextc != 124)
          {
            if (nextc != -1)
            {
              nextc = src.read();
            }
            else
            {
              throw missingChar('|', barPos);
            }
          }

          nextc = src.read();
        }

        // A '$' here marks a user group, which is counted separately from ordinary groups.
        if (nextc == 36)
        {
          userStrCount++;
          maskName = (new StringBuffer()).append("$U").append(userStrCount).toString();
          nextc = src.read();
        }
        else
        {
          strCount++;
          maskName = (new StringBuffer()).append("$S").append(strCount).toString();
        }

        // Skips the group's own text up to a repeat count, a sign, its first item or the end of
        // the line.
        while (nextc != 58 && nextc != 91 && nextc != 43 && nextc != 45 && nextc != 123 && nextc != -1)
        {
          nextc = src.read();
        }

        int repeatCount = 1;

        // ':>1' leaves 0, and '>' followed by anything but '1' throws; digits build the value,
        // e.g. ':12' gives 0*10+'1'-48=1, then 1*10+'2'-48=12; ':' with no digits or ':0' gives 1.
        if (nextc == 58)
        {
          repeatCount = 0;
          nextc = src.read();

          if (nextc == 62)
          {
            nextc = src.read();
            if (nextc != 49)
            {
              throw new SEFParserException(Translate.format("sef.cont.number", (new StringBuffer()).append("").append(nextc).toString()));
            }

            nextc = src.read();
          }
          else
          {
            do
            {
              if (nextc < 48 || nextc > 57)
              {
                break;
              }

              repeatCount = (repeatCount * 10 + nextc) - 48;
              nextc = src.read();
            } while (true);

            if (repeatCount == 0)
            {
              repeatCount = 1;
            }
          }
        }

        // The character that ended the count is pushed back so the main loop reads it again, which
        // matters when it is the group's first '[' or '{'; a sign goes through ignoreNumber, which
        // does its own stepping back.
        if (nextc == 43 || nextc == 45)
        {
          ignoreNumber(src);
        }
        else
        if (nextc != -1)
        {
          src.backup();
        }

        // With no explicit mark or requirement, a group whose first item is a segment takes that
        // segment's mark and requirement. trigger then forces that segment itself to be written as
        // mandatory, once, unmarked.
        if (mark == 0 && requirement == 0 && isTriggerASegment(src.seek()))
        {
          trigger = true;
          int triggerPos = getTriggerPos(src.seek());
          requirement = getSegmentRequirement(triggerPos);
          mark = getSegmentMark(triggerPos);
        }

        // The group reference goes into the enclosing list before that list is pushed; the new
        // empty list then becomes current and is registered under maskName.
        appendItem(strbList, maskName, mark, requirement, repeatCount);
        stack.push(strbList);
        strbList = new StrBuilder();
        m_messageMap.put(maskName, strbList);
        break;

      case 125: // '}'
        // An unmatched '}' throws; otherwise the enclosing list becomes current again.
        if (stack.empty())
        {
          throw new SEFParserException(Translate.format("sef.cont.unbal", m_line));
        }

        strbList = (StrBuilder)stack.pop();
        nextc = 0;
        break;

      case 91: // '['
        nextc = src.read();

        // The requirement is looked up in m_buf before the reader moves on, and an explicit
        // requirement field below may replace it.
        requirement = getSegmentRequirement(src.seek());

        if (isMarkChar(nextc))
        {
          segmentMark = (char)nextc;
          nextc = src.read();
        }
        else
        {
          // A segment without a mark character gets a space, which appendItem treats like no mark.
          segmentMark = 32;
        }

        // '*' is the whole segment name; otherwise the name runs up to ',', '@', ']' or the end of
        // the line.
        if (nextc == 42)
        {
          strbMaskName.append('*');
          nextc = src.read();
        }
        else
        {
          do
          {
            if (nextc == 44 || nextc == 64 || nextc == 93 || nextc == -1)
            {
              break;
            }

            strbMaskName.append((char)nextc);
            nextc = src.read();
          } while (true);
        }

        // Ordinal digits after '@' are skipped here whatever the ordinals flag is.
        if (nextc == 64)
        {
          do
          {
            nextc = src.read();
            if (nextc < 48 || nextc > 57)
            {
              break;
            }
          } while (true);
        }

        do
        {
          if (nextc == 44 || nextc == 93 || nextc == -1)
          {
            break;
          }

          nextc = src.read();
        } while (true);

        // The second field may hold a requirement character: 'M' maps to '!' and the other
        // requirement characters map to '?'.
        if (nextc == 44)
        {
          nextc = src.read();
          if (isRequirementChar(nextc))
          {
            requirement = nextc != 77 ? '?' : '!';
            nextc = src.read();
          }
        }

        int reps = 1;

        // The third field is the repeat count, parsed like a group's: ',>1' gives 0, digits give
        // their value, and an empty count or 0 gives 1.
        if (nextc == 44)
        {
          reps = 0;
          nextc = src.read();

          if (nextc == 62)
          {
            nextc = src.read();
            if (nextc != 49)
            {
              throw new SEFParserException(Translate.format("sef.msg.great", (new StringBuffer()).append("").append(nextc).toString(), Integer.toHexString(nextc), m_line));
            }

            nextc = src.read();
          }
          else
          {
            do
            {
              if (nextc < 48 || nextc > 57)
              {
                break;
              }

              reps = (reps * 10 + nextc) - 48;
              nextc = src.read();
            } while (true);

            if (reps == 0)
            {
              reps = 1;
            }
          }
        }

        // A trigger segment is written once, mandatory and unmarked; clearing trigger limits this
        // to the group's first segment.
        if (trigger)
        {
          reps = 1;
          requirement = 33;
          segmentMark = 0;
          trigger = false;
        }

        // Anything left in the segment after the repeat count is rejected, and the message shows
        // the character and its hex code.
        if (nextc != 93)
        {
          throw new SEFParserException(Translate.format("sef.msg.brack", (new StringBuffer()).append("").append(nextc).toString(), Integer.toHexString(nextc), m_line));
        }

        appendItem(strbList, strbMaskName.toString(), segmentMark, requirement, reps);

        strbMaskName.setLength(0);
        nextc = 0;
        break;
      }
    }

    // The line and buffer are only needed while parsing.
    m_buf = null;
    m_line = null;
  }

  /**
   * Marks space, '.' and none keep the given requirement and default it to '?'; mark '!' forces
   * '!' and any other mark forces '?'. A group marked '$' with requirement '!' is therefore
   * written with '?'. Only mark '.' is itself written, as a prefix.
   */
  private void appendItem(StrBuilder strb, String name, char mark, char required, int repeatable)
  {
    String pdsName = SEF.convertMaskNameToPdsName(name);
    if (strb.length() > 0)
    {
      strb.append(',');
    }

    if (mark == '.')
    {
      strb.append(mark);
    }

    strb.append(pdsName);

    if (mark == ' ' || mark == '.' || mark == 0)
    {
      if (required == 0)
      {
        required = 63;
      }
    }
    else
    if (mark == '!')
    {
      required = 33;
    }
    else
    {
      required = 63;
    }

    strb.append(required);
    strb.append(repeatable);
  }

  /**
   * Steps back after the digit run so the caller reads the first non-digit again.
   */
  private void ignoreNumber(StringReaderBackup src)
    throws IOException
  {
    int nChar;
    for (nChar = src.read(); nChar >= 48 && nChar <= 57; nChar = src.read()) { }

    src.backup();
  }

  /**
   * Returns true when a '[' comes before any '{' or '}', returns false when one of those comes
   * first, and throws when the line ends with none of them.
   */
  private boolean isTriggerASegment(int pos)
    throws SEFParserException
  {
    for (; pos < m_buf.length; pos++)
    {
      if (m_buf[pos] == '{')
      {
        return false;
      }

      if (m_buf[pos] == '[')
      {
        return true;
      }

      if (m_buf[pos] == '}')
      {
        return false;
      }
    }

    throw new SEFParserException(Translate.format("sef.noTrigger", m_line));
  }

  /**
   * Returns the index of the next '[' at or after pos; isTriggerASegment has already found one
   * there.
   */
  private int getTriggerPos(int pos)
    throws SEFParserException
  {
    int start = pos;
    for (; pos < m_buf.length; pos++)
    {
      if (m_buf[pos] == '[')
      {
        return pos;
      }
    }

    throw missingChar('[', start);
  }

  /**
   * Checks the character right after the '[' at pos and returns it when it is a mark character, or
   * 0 when it is not.
   */
  private char getSegmentMark(int pos)
  {
    char mark = m_buf[pos + 1];

    if (isMarkChar(mark))
    {
      return mark;
    }

    return 0;
  }

  /**
   * The first ']' gives '?'; the first ',' gives '!' if 'M' follows and '?' otherwise, so
   * '[N1,M,2]' gives '!' and '[N1,O]' gives '?'. When neither is found, the reported position is
   * the buffer's length.
   */
  private char getSegmentRequirement(int pos)
    throws SEFParserException
  {
    for (; pos < m_buf.length; pos++)
    {
      if (m_buf[pos] == ']')
      {
        return '?';
      }

      if (m_buf[pos] == ',')
      {
        if (m_buf[pos + 1] == 'M')
        {
          return '!';
        }

        return '?';
      }
    }

    throw missingChar(']', pos);
  }

  /**
   * Builds the exception without throwing it, so each caller writes its own throw.
   */
  private SEFParserException missingChar(char ch, int pos)
  {
    return new SEFParserException(Translate.format("sef.missingChar", (new StringBuffer()).append("").append(ch).toString(), (new StringBuffer()).append("").append(pos).toString(), m_line));
  }

  /**
   * Of these requirement characters, only 'M' converts to the mandatory '!'.
   */
  private boolean isRequirementChar(int ch)
  {
    return ch == 77 || ch == 79 || ch == 67 || ch == 70;
  }

  private char convertRequirementChar(int ch)
  {
    return ch != 77 ? '?' : '!';
  }

  private boolean isMarkChar(int ch)
  {
    return ch == 46 || ch == 33 || ch == 36 || ch == 45 || ch == 38;
  }

  String m_line;
  char m_buf[];
  String m_name;
  /**
   * Filled by the constructor and returned by getBag.
   */
  Bag m_messageMap = new Bag();
}
