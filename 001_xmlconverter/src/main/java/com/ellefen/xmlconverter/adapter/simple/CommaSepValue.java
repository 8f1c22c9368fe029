/*
 * Turns the tab-separated adapter into a comma-separated one by changing its separator and two
 * flags, and lists its options for callers.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.utilities.Translate;

public class CommaSepValue extends TabSepValue
{
  /**
   * These values match the defaults that getParametersList gives for sep, first and collapse.
   */
  public CommaSepValue()
  {
    m_separators = ",";
    m_first = false;
    m_collapse = false;
  }

  public String getUrlName()
  {
    return "CSV";
  }

  public String getDescription()
  {
    return "Comma-Separated Values";
  }

  public String getExtensions()
  {
    return "csv";
  }

  /**
   * Builds one line per option in the form name|type|description|default, after the base adapter's
   * lines for encoding ISO-8859-1. A newline is added only when the base text is not empty, and
   * the last line ends without one. The escape default is a backslash, and the quotes default
   * holds both a double and a single quote.
   */
  public static String getParametersList()
  {
    String s = AdapterBase.getParametersList("ISO-8859-1");
    if (s.length() > 0)
    {
      s = (new StringBuffer()).append(s).append("\n").toString();
    }
    s = (new StringBuffer()).append(s).append("sep|character|").append(Translate.format("csv.sep")).append("|,\n").toString();
    s = (new StringBuffer()).append(s).append("first|boolean|").append(Translate.format("csv.first")).append("|no\n").toString();
    s = (new StringBuffer()).append(s).append("escape|character|").append(Translate.format("csv.escape")).append("|\\\n").toString();
    s = (new StringBuffer()).append(s).append("quotes|character|").append(Translate.format("csv.quotes")).append("|\"'\n").toString();
    s = (new StringBuffer()).append(s).append("number|boolean|").append(Translate.format("csv.number")).append("|no\n").toString();
    s = (new StringBuffer()).append(s).append("collapse|boolean|").append(Translate.format("csv.collapse")).append("|no\n").toString();
    s = (new StringBuffer()).append(s).append("double|boolean|").append(Translate.format("csv.double")).append("|no\n").toString();
    s = (new StringBuffer()).append(s).append("root|name|").append(Translate.format("csv.root")).append("|table\n").toString();
    s = (new StringBuffer()).append(s).append("row|name|").append(Translate.format("csv.row")).append("|row").toString();
    return s;
  }
}
