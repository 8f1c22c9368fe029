package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Tab-separated values to and from XML; CommaSepValue changes its defaults. Each record becomes a
 * row element under the root element (options root and row, default &lt;table&gt;&lt;row&gt;),
 * each field a child of the row, named by the first record when the option first is set, else
 * &lt;field&gt;. A field may be quoted by one of the quote characters; inside quotes separators
 * and line ends are data, and a doubled quote stands for one when double is set. The escape
 * character makes the next character data, inside quotes or not. With collapse, adjacent
 * separators count as one. Empty lines are skipped. Back to text, a field is quoted when it needs
 * it, or, with number, whenever it is not a number.
 */
public class TabSepValue extends AdapterBase
{
  protected String m_separators = "\t";
  protected boolean m_first = true;
  protected boolean m_collapse = true;
  protected String m_escape = "\\";
  protected String m_quotes = "\"'";
  protected boolean m_number = false;
  protected boolean m_double = false;
  protected String m_root = "table";
  protected String m_row = "row";

  public TabSepValue()
  {
  }

  public String getUrlName()
  {
    return "TSV";
  }

  public String getDescription()
  {
    return "Tab-Separated Values";
  }

  public String getExtensions()
  {
    return "tsv";
  }

  public String getNativeEncodingString()
  {
    return "ISO-8859-1";
  }

  /**
   * As CommaSepValue.getParametersList(), with the tab-separated defaults.
   */
  public static String getParametersList()
  {
    String s = AdapterBase.getParametersList("ISO-8859-1");
    if (s.length() > 0)
    {
      s = s + "\n";
    }
    return s + "sep|character|" + Translate.format("csv.sep") + "|\t\n"
      + "first|boolean|" + Translate.format("csv.first") + "|yes\n"
      + "escape|character|" + Translate.format("csv.escape") + "|\\\n"
      + "quotes|character|" + Translate.format("csv.quotes") + "|\"'\n"
      + "number|boolean|" + Translate.format("csv.number") + "|no\n"
      + "collapse|boolean|" + Translate.format("csv.collapse") + "|yes\n"
      + "double|boolean|" + Translate.format("csv.double") + "|no\n"
      + "root|name|" + Translate.format("csv.root") + "|table\n"
      + "row|name|" + Translate.format("csv.row") + "|row";
  }

  public void setOption(String name, String value) throws ConverterArgumentException
  {
    if (name.equals("sep"))
      m_separators = value;
    else if (name.equals("first"))
      m_first = Flat.isYes(value);
    else if (name.equals("escape"))
      m_escape = value;
    else if (name.equals("quotes"))
      m_quotes = value;
    else if (name.equals("number"))
      m_number = Flat.isYes(value);
    else if (name.equals("collapse"))
      m_collapse = Flat.isYes(value);
    else if (name.equals("double"))
      m_double = Flat.isYes(value);
    else if (name.equals("root"))
      m_root = value;
    else if (name.equals("row"))
      m_row = value;
    super.setOption(name, value);
  }

  private boolean isSeparator(int c)
  {
    return c >= 0 && m_separators.indexOf(c) >= 0;
  }

  private boolean isEscape(int c)
  {
    return m_escape.length() > 0 && c == m_escape.charAt(0);
  }

  // To XML

  private XWriter m_xw;
  private BufferedReader m_in;
  private String[] m_names;
  private String m_name_field;

  /**
   * m_state: 0 nothing written, 1 root open, 3 finished.
   */
  private int m_state;

  protected void initToXml(XWriter xw)
  {
    m_xw = xw;
    m_state = 0;
    m_names = new String[0];
    m_name_field = getNameTable().Add("field");
  }

  /**
   * Writes one row per call: the first call opens the root (and reads the names with first), the
   * call at the end of input closes it.
   */
  public boolean next() throws Exception
  {
    if (m_state == 3)
      return false;
    if (m_state == 0)
    {
      m_in = getSourceAsCharacterStream();
      m_xw.startElement(getNameTable().Add(m_root));
      m_state = 1;
      if (m_first)
      {
        List<String> header = readRow();
        if (header != null)
        {
          m_names = new String[header.size()];
          for (int i = 0; i < m_names.length; i++)
            m_names[i] = toName(header.get(i));
        }
      }
    }
    List<String> fields = readRow();
    if (fields == null)
    {
      m_xw.endElement();
      m_state = 3;
      return true;
    }
    m_xw.startElement(getNameTable().Add(m_row));
    for (int i = 0; i < fields.size(); i++)
    {
      m_xw.startElement(i < m_names.length ? m_names[i] : m_name_field);
      if (fields.get(i).length() > 0)
        m_xw.characters(fields.get(i));
      m_xw.endElement();
    }
    m_xw.endElement();
    return true;
  }

  /**
   * A column name as an XML name: characters a name cannot hold become '_', and a name that
   * cannot start with its first character gets a leading '_'.
   */
  private String toName(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0 && !Character.isLetter(c) && c != '_')
        b.append('_');
      b.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
    }
    return b.length() == 0 ? m_name_field : getNameTable().Add(b.toString());
  }

  /**
   * Reads one record, or null at the end of input.
   */
  private List<String> readRow() throws IOException
  {
    int c = m_in.read();
    while (c == '\r' || c == '\n')
      c = m_in.read();
    if (c < 0)
      return null;
    List<String> fields = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    while (c >= 0 && c != '\r' && c != '\n')
    {
      if (isEscape(c))
      {
        c = m_in.read();
        if (c < 0)
          break;
        field.append((char) c);
      }
      else if (field.length() == 0 && !quoted && m_quotes.indexOf(c) >= 0)
      {
        quoted = true;
        readQuoted(c, field);
      }
      else if (isSeparator(c))
      {
        fields.add(field.toString());
        field.setLength(0);
        quoted = false;
        if (m_collapse)
        {
          m_in.mark(1);
          while (isSeparator(c = m_in.read()))
            m_in.mark(1);
          m_in.reset();
        }
      }
      else
        field.append((char) c);
      c = m_in.read();
    }
    if (c == '\r')
    {
      m_in.mark(1);
      if (m_in.read() != '\n')
        m_in.reset();
    }
    fields.add(field.toString());
    return fields;
  }

  /**
   * Reads a quoted field after its opening quote q, up to the closing quote or the end of input.
   */
  private void readQuoted(int q, StringBuilder field) throws IOException
  {
    int c;
    while ((c = m_in.read()) >= 0)
    {
      if (isEscape(c))
      {
        c = m_in.read();
        if (c < 0)
          break;
      }
      else if (c == q)
      {
        if (!m_double)
          break;
        m_in.mark(1);
        if (m_in.read() != q)
        {
          m_in.reset();
          break;
        }
      }
      field.append((char) c);
    }
  }

  // From XML

  protected XHandler getXHandlerImpl()
  {
    return new TsvHandler();
  }

  /**
   * Writes the rows back as text: depth 1 is the root, 2 a row, 3 a field, whose text (also that
   * of elements inside it) is the value.
   */
  private class TsvHandler extends XHandlerBase
  {
    private Writer m_out;
    private int m_depth = 0;
    private boolean m_bof = true;
    private boolean m_eof = false;
    private boolean m_header = !m_first;
    private List<String> m_rowNames = new ArrayList<String>();
    private List<String> m_rowValues = new ArrayList<String>();
    private StringBuilder m_value = new StringBuilder();

    public void startDocument() throws Exception
    {
      if (!m_bof)
        return;
      super.startDocument();
      m_bof = false;
      m_out = getResultAsCharacterStream();
    }

    public void startElement(String uri, String localName, String qname, Attributes atts) throws Exception
    {
      if (m_depth == 0)
        startDocument();
      m_depth++;
      if (m_depth == 2)
      {
        m_rowNames.clear();
        m_rowValues.clear();
      }
      else if (m_depth == 3)
      {
        m_rowNames.add(qname);
        m_value.setLength(0);
      }
    }

    public void characters(char ch[], int start, int length)
    {
      if (m_depth >= 3)
        m_value.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qname) throws Exception
    {
      if (m_depth == 3)
        m_rowValues.add(m_value.toString());
      else if (m_depth == 2)
      {
        if (!m_header)
        {
          writeRow(m_rowNames);
          m_header = true;
        }
        writeRow(m_rowValues);
      }
      m_depth--;
      if (m_depth == 0)
        endDocument();
    }

    public void endDocument() throws IOException
    {
      if (m_eof)
        return;
      m_eof = true;
      try
      {
        if (m_out != null)
          m_out.flush();
      }
      finally
      {
        OnInputFinished();
      }
    }

    private void writeRow(List<String> values) throws IOException
    {
      for (int i = 0; i < values.size(); i++)
      {
        if (i > 0 && m_separators.length() > 0)
          m_out.write(m_separators.charAt(0));
        writeField(values.get(i), values.size());
      }
      m_out.write(getEndOfLine());
    }

    /**
     * Quotes a field that holds a separator, quote, escape or line end, or that would be lost
     * empty; with number, every field that is not a number. Without quote characters, such
     * characters are escaped.
     */
    private void writeField(String v, int count) throws IOException
    {
      boolean quote;
      if (m_number)
        quote = !v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
      else
      {
        quote = v.length() == 0 && (m_collapse || count == 1);
        for (int i = 0; i < v.length() && !quote; i++)
          quote = isSpecial(v.charAt(i));
      }
      if (quote && m_quotes.length() > 0)
      {
        char q = m_quotes.charAt(0);
        m_out.write(q);
        for (int i = 0; i < v.length(); i++)
        {
          char c = v.charAt(i);
          if (c == q)
            m_out.write(m_double || m_escape.length() == 0 ? q : m_escape.charAt(0));
          else if (isEscape(c))
            m_out.write(c);
          m_out.write(c);
        }
        m_out.write(q);
      }
      else
      {
        for (int i = 0; i < v.length(); i++)
        {
          char c = v.charAt(i);
          if (m_escape.length() > 0 && isSpecial(c))
            m_out.write(m_escape.charAt(0));
          m_out.write(c);
        }
      }
    }

    private boolean isSpecial(char c)
    {
      return isSeparator(c) || isEscape(c) || m_quotes.indexOf(c) >= 0 || c == '\r' || c == '\n';
    }
  }
}
