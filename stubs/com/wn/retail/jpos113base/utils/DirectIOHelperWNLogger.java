// Stand-in for the maker's directIO helper: checks the data and object parameters of
// directIO calls and reports violations through a WNLogger.
package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Parameter checks for directIO commands.
 */
public final class DirectIOHelperWNLogger
{
    private DirectIOHelperWNLogger()
    {
    }

    /** data must be non-null with at least expectedLength elements. */
    public static void checkDirectIODataParameter(int command, int[] data, int expectedLength, WNLogger logger)
            throws JposException
    {
        if (data == null || data.length < expectedLength)
        {
            fail(command, "data must be int[" + expectedLength + "] or longer, got "
                    + (data == null ? "null" : "int[" + data.length + "]"), logger);
        }
    }

    /**
     * object must match expectedShape, a comma-separated list of TYPE[n] with TYPE int or
     * String. One item: object is such an array of length >= n. Several items: object is an
     * Object[] with at least as many elements, each non-null element matching its item.
     */
    public static void checkDirectIOObjectParameter(int command, Object object, String expectedShape, WNLogger logger)
            throws JposException
    {
        String[] items = expectedShape.split(",");
        String problem = null;
        if (items.length == 1)
        {
            problem = checkItem(object, items[0].trim(), false);
        }
        else if (!(object instanceof Object[]) || ((Object[]) object).length < items.length)
        {
            problem = "object must be Object[" + items.length + "] or longer";
        }
        else
        {
            Object[] elements = (Object[]) object;
            for (int i = 0; i < items.length && problem == null; i++)
            {
                problem = checkItem(elements[i], items[i].trim(), true);
                if (problem != null)
                {
                    problem = "element " + i + ": " + problem;
                }
            }
        }
        if (problem != null)
        {
            fail(command, problem + " (expected " + expectedShape + ", got " + describe(object) + ")", logger);
        }
    }

    /** Returns null when value matches item "TYPE[n]", else a description of the problem. */
    private static String checkItem(Object value, String item, boolean nullAllowed)
    {
        int open = item.indexOf('[');
        int close = item.indexOf(']');
        if (open < 0 || close < open)
        {
            return "bad shape " + item;
        }
        String type = item.substring(0, open).trim();
        int n;
        try
        {
            n = Integer.parseInt(item.substring(open + 1, close).trim());
        }
        catch (NumberFormatException e)
        {
            return "bad shape " + item;
        }
        if (value == null)
        {
            return nullAllowed ? null : "must be " + item + " or longer";
        }
        int length;
        if ("int".equals(type) && value instanceof int[])
        {
            length = ((int[]) value).length;
        }
        else if ("String".equals(type) && value instanceof String[])
        {
            length = ((String[]) value).length;
        }
        else
        {
            return "must be " + item + " or longer";
        }
        return (length >= n) ? null : "must be " + item + " or longer";
    }

    private static String describe(Object object)
    {
        if (object == null)
        {
            return "null";
        }
        if (object instanceof int[])
        {
            return "int[" + ((int[]) object).length + "]";
        }
        if (object instanceof Object[])
        {
            return object.getClass().getComponentType().getSimpleName() + "[" + ((Object[]) object).length + "]";
        }
        return object.getClass().getSimpleName();
    }

    private static void fail(int command, String text, WNLogger logger) throws JposException
    {
        String msg = "directIO command " + command + ": " + text;
        logger.error("%s", msg);
        throw new JposException(JposConst.JPOS_E_ILLEGAL, msg);
    }
}
