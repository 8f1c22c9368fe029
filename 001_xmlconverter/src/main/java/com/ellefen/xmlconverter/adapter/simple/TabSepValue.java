package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * Tab-separated values to and from XML; CommaSepValue changes its defaults. Placeholder: the
 * conversions are filled in with the CSV/TSV adapter.
 */
public class TabSepValue extends AdapterBase
{
  protected String m_separators = "\t";
  protected boolean m_first = true;
  protected boolean m_collapse = true;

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

  public boolean next() throws Exception
  {
    return false;
  }
}
