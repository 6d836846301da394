// Stand-in for the maker's byte helper: formats bytes as hex text.
package com.wn.retail.jpos113base.utils;

/**
 * Hex formatting of byte arrays.
 */
public final class ByteHelper
{
    private ByteHelper()
    {
    }

    /** Bytes as "0a ff 01"; null gives "null". */
    public static String toHex(byte[] data)
    {
        if (data == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
