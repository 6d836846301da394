// Stand-in for the maker's string helper: extracts values from SVN keyword strings.
package com.wn.retail.jpos113base.utils;

/**
 * Helpers for SVN keyword strings.
 */
public final class StringHelper
{
    private StringHelper()
    {
    }

    /** "$Revision: 4144 $" gives "4144"; other text comes back trimmed. */
    public static String getVersionFromSVNRevision(String s)
    {
        if (s == null)
        {
            return null;
        }
        String t = s.trim();
        String prefix = "$Revision:";
        if (t.startsWith(prefix) && t.endsWith("$") && t.length() > prefix.length())
        {
            return t.substring(prefix.length(), t.length() - 1).trim();
        }
        return t;
    }

    /** "$LastChangedDate:: 2010-10-29 16:27:07#$" gives "2010-10-29"; other text comes back trimmed. */
    public static String getDateFromSVNDate(String s)
    {
        if (s == null)
        {
            return null;
        }
        String t = s.trim();
        String prefix = "$LastChangedDate::";
        if (t.startsWith(prefix) && t.endsWith("$") && t.length() > prefix.length())
        {
            String value = t.substring(prefix.length(), t.length() - 1).trim();
            int space = value.indexOf(' ');
            return (space < 0) ? value : value.substring(0, space);
        }
        return t;
    }
}
