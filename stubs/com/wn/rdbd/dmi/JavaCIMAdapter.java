// Stand-in for the maker's management (CIM/DMI) agent adapter: keeps inventory and
// monitoring entries and writes them to java.util.logging instead of a management agent.
package com.wn.rdbd.dmi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records the inventory and monitoring entries of one device at INFO level.
 */
public class JavaCIMAdapter
{
    private static final Logger LOG = Logger.getLogger("com.wn.rdbd.dmi.JavaCIMAdapter");

    private final String deviceClass;
    private final String logicalName;
    private final Map<String, String> inventory = new LinkedHashMap<>();

    public JavaCIMAdapter(String deviceClass, String logicalName)
    {
        this.deviceClass = deviceClass;
        this.logicalName = logicalName;
    }

    /** The adapter is always enabled. */
    public boolean getEnabled()
    {
        return true;
    }

    /** Stores an inventory entry; it is written on the next updateInventoryEntries(). */
    public synchronized void setInventoryEntry(String key, String value)
    {
        inventory.put(key, value);
    }

    /** Writes the current inventory entries as one record. */
    public synchronized void updateInventoryEntries()
    {
        write("inventory " + inventory);
    }

    /** Writes one monitoring entry as one record. */
    public void addMonitoringEntry(int type, int code, int subCode, String text, String detail)
    {
        write("monitoring type=" + type + " code=" + code + " subCode=" + subCode
                + " text=" + text + " detail=" + detail);
    }

    /** Writes that the adapter is disposed and clears the inventory. */
    public synchronized void dispose()
    {
        write("disposed");
        inventory.clear();
    }

    private void write(String entry)
    {
        LOG.log(Level.INFO, deviceClass + "/" + logicalName + " " + entry);
    }
}
