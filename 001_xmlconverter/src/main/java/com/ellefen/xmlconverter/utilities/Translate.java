package com.ellefen.xmlconverter.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the converter's messages in the bundle com/ellefen/xmlconverter/utilities/Messages
 * and puts the arguments in place of {0}, {1}, ... It never throws, since it runs while
 * exceptions are built: an unknown key gives the key followed by the arguments.
 */
public class Translate
{
    private static final String BUNDLE = "com.ellefen.xmlconverter.utilities.Messages";

    private Translate() {}

    public static String format(String key, String... args)
    {
        String text = null;
        try
        {
            text = ResourceBundle.getBundle(BUNDLE).getString(key);
        }
        catch (MissingResourceException e)
        {
            text = null;
        }
        if (text == null)
        {
            StringBuilder sb = new StringBuilder(key);
            for (String a : args)
                sb.append(' ').append(a);
            return sb.toString();
        }
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }
}
