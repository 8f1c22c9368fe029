package com.ellefen.xmlconverter.adapter.platform;

import java.util.HashMap;

/**
 * Keeps one canonical String instance per name, so names can be compared by identity.
 */
public class NameTable
{
    private final HashMap<String, String> m_names = new HashMap<String, String>();

    public NameTable()
    {
    }

    /**
     * @return the canonical instance of name, added on first use
     */
    public synchronized String Add(String name)
    {
        if (name == null)
            return null;
        String s = m_names.get(name);
        if (s == null)
        {
            s = name;
            m_names.put(s, s);
        }
        return s;
    }
}
