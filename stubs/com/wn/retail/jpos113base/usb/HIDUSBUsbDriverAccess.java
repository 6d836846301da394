/*
 * Stand-in for the maker's native HID access library (jpos113base.usb). This machine has no HID
 * driver: the device parameters are recorded, open() fails with ERR_DISCONNECTED and every
 * transfer does too. HIDUSBSimulator carries the reports over TCP to the device stand-in instead.
 */
package com.wn.retail.jpos113base.usb;

public class HIDUSBUsbDriverAccess
{
    public static final int ERR_TIMEOUT = -1;
    public static final int ERR_RW = -2;
    public static final int ERR_NOMEM = -3;
    public static final int ERR_DISCONNECTED = -10;

    protected int instanceNo;
    protected int usage;
    protected int usagePage;

    public HIDUSBUsbDriverAccess()
    {
    }

    /**
     * Selects the device that open() looks for.
     */
    public void setDeviceParams( int instanceNo, int usage, int usagePage)
    {
        this.instanceNo = instanceNo;
        this.usage = usage;
        this.usagePage = usagePage;
    }

    /**
     * @return a handle > 0 on success, else a negative ERR_ code (here always ERR_DISCONNECTED)
     */
    public int open()
    {
        return ERR_DISCONNECTED;
    }

    public boolean isOpened()
    {
        return false;
    }

    public void close()
    {
    }

    /**
     * Reads one whole input report into buf (at most len bytes), waiting up to timeout ms.
     * @return its length, 0 when none came within timeout, negative on error
     */
    public int read( byte[] buf, int len, int timeout)
    {
        return ERR_DISCONNECTED;
    }

    /**
     * Sends buf[0..len) as an output report.
     * @return len, negative on error
     */
    public int write( byte[] buf, int len, int timeout)
    {
        return ERR_DISCONNECTED;
    }

    /**
     * Sends buf[0..len) as a feature report.
     * @return len, negative on error
     */
    public int setFeatureReport( byte[] buf, int len)
    {
        return ERR_DISCONNECTED;
    }

    /**
     * @return the string descriptor, null when there is none
     */
    public String getStringDescriptor( int index, int langId)
    {
        return null;
    }

    public String getProductName()
    {
        return null;
    }

    public String getVendorProductId()
    {
        return null;
    }

    /** @return the length of an input report, 0 when unknown */
    public int getInputLength()
    {
        return 0;
    }

    /** @return the length of an output report, 0 when unknown */
    public int getOutputLength()
    {
        return 0;
    }
}
