package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An adapter URL names a configuration and a data file, joined by the last '!':
 * <code>WinIni:encoding=utf-8!/data/app.ini</code> or, with a configuration document,
 * <code>file:/conf/flat.xml!/data/in.txt</code>. The configuration part is a configuration
 * document when it is a URI whose scheme is followed by '/', else a configuration name. Without
 * '!' the whole URL is the configuration part and there is no file part.
 */
public class AdapterUrl
{
    private final String m_config;
    private final String m_tail;
    private final ConfigUrl m_configUrl;

    public AdapterUrl(String url) throws ConverterArgumentException
    {
        if (url == null || url.length() == 0)
            throw new ConverterArgumentException(Translate.format("convImpl.Unknown", String.valueOf(url)));
        int bang = url.lastIndexOf('!');
        m_config = bang < 0 ? url : url.substring(0, bang);
        m_tail = bang < 0 || bang == url.length() - 1 ? null : url.substring(bang + 1);
        if (m_config.matches("[A-Za-z][A-Za-z0-9+.-]+:/.*"))
        {
            try
            {
                m_configUrl = new ConfigUrl(new URI(m_config).normalize().toString());
            }
            catch (URISyntaxException e)
            {
                throw new ConverterArgumentException(e.getMessage());
            }
        }
        else
            m_configUrl = null;
    }

    /**
     * @return the data file, or null if none
     */
    public String getTailPart()
    {
        return m_tail;
    }

    public String getConfigPart()
    {
        return m_config;
    }

    public boolean hasConfigUrl()
    {
        return m_configUrl != null;
    }

    public ConfigUrl getConfigUrl()
    {
        return m_configUrl;
    }

    /**
     * The URL of a configuration document.
     */
    public static class ConfigUrl
    {
        private final String m_canonical;

        ConfigUrl(String canonical)
        {
            m_canonical = canonical;
        }

        /**
         * @return the normalised URL, usable as a system id
         */
        public String getCanonical()
        {
            return m_canonical;
        }
    }
}
