// Stand-in for the maker's manifest helper: reads the device service version of a jar.
package com.wn.retail.jpos113base.utils;

/**
 * Reads the Implementation-Version of the jar holding a class.
 */
public final class WNManifestReader
{
    private WNManifestReader()
    {
    }

    /**
     * Version "major.minor.micro" as major*1000000 + minor*1000 + micro; 0 when there is
     * none or it does not parse.
     */
    public static int getDeviceServiceVersion(Class<?> c)
    {
        Package p = (c == null) ? null : c.getPackage();
        String v = (p == null) ? null : p.getImplementationVersion();
        if (v == null)
        {
            return 0;
        }
        String[] parts = v.trim().split("\\.");
        if (parts.length != 3)
        {
            return 0;
        }
        try
        {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int micro = Integer.parseInt(parts[2]);
            return major * 1000000 + minor * 1000 + micro;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
