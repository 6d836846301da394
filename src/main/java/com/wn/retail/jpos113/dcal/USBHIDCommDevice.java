/*
 * Drives one USB HID device for a service, using either the real driver or a simulator class
 * created by name. claim opens the device with instanceNo, usage and usagePage, and release closes
 * it. Input arrives in one of two ways. The service can pull it through read, which splits a long
 * report over several calls by means of the pending buffer. Or a reader thread, started at claim
 * when asyncThread is set, hands each report to the listeners while the device is enabled. release
 * stops that thread by clearing the reader field before it closes the device. close followed by
 * claim opens the same object again.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;

/**
 * A USB HID device through HIDUSBUsbDriverAccess; with the key "simulatorHostname" (HOST:PORT)
 * through the HID simulator, loaded by name. The claim opens the device. With "asyncThread" = true
 * a reader thread hands each input report to the listeners while the device is enabled;
 * otherwise the service reads the reports. The claim reports JPOS_SUE_POWER_ONLINE to the
 * listeners, a lost device JPOS_SUE_POWER_OFF_OFFLINE.
 * Keys of the entry: simulatorHostname, instanceNo, usage, usagepage, readTimeout, asyncThread.
 */
public class USBHIDCommDevice extends IRetailDevice implements Runnable
{
    /**
     * Loaded only when simulatorHostname is set; it must extend HIDUSBUsbDriverAccess and have a
     * public constructor that takes a String.
     */
    private static final String SIMULATOR_CLASS = "com.wn.retail.jpos113base.usb.HIDUSBSimulator";

    private final OSServiceConfiguration configuration;
    private final String usesName;
    private final String simulatorHostname;
    private final int    instanceNo;
    private final int    usage;
    private final int    usagePage;
    private final int    readTimeout;
    private final boolean asyncThread;
    /**
     * A copy-on-write list lets the reader thread iterate over it while the service adds or
     * removes listeners, with no lock.
     */
    private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();

    /**
     * Created anew at each claim; set back to null when open fails.
     */
    private HIDUSBUsbDriverAccess hid;
    /** What a read left of the last input report, for the next read. */
    private byte[] pending = new byte[0];
    /**
     * Volatile because release clears it from another thread, and run checks "reader == me" on
     * each pass in order to stop.
     */
    private volatile Thread reader;
    private boolean opened = true;
    private boolean claimed;
    /**
     * Volatile because the reader thread reads it without taking the lock.
     */
    private volatile boolean enabled;

    public USBHIDCommDevice( final String logicalDeviceName, final OSServiceConfiguration configuration) throws JposException
    {
        this.configuration = configuration;
        this.usesName = logicalDeviceName;
        this.simulatorHostname = configuration.getValue( "simulatorHostname");
        try
        {
            // Integer.decode also accepts hex and octal, e.g. "0x10" gives 16 and "010" gives 8.
            instanceNo  = Integer.decode( value( "instanceNo", "0"));
            usage       = Integer.decode( value( "usage", "0"));
            usagePage   = Integer.decode( value( "usagepage", "0"));
            readTimeout = Integer.decode( value( "readTimeout", "100"));
        }
        catch( NumberFormatException nfe)
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "USBHIDCommDevice: illegal number in the entry '" + logicalDeviceName + "': " + nfe.getMessage());
        }
        // Any value other than "true" (in any case) counts as false.
        asyncThread = Boolean.parseBoolean( value( "asyncThread", "false"));
    }

    private String value( final String name, final String def)
    {
        String value = configuration.getValue( name);
        return ( null == value) ? def : value.trim();
    }

    public void addEventListener( DCALEventListener listener) throws JposException
    {
        if( !listeners.contains( listener))
        {
            listeners.add( listener);
        }
    }

    public void removeEventListener( DCALEventListener listener)
    {
        listeners.remove( listener);
    }

    public void claim() throws JposException
    {
        claim( 0);
    }

    /**
     * Opens the HID device and, with asyncThread, starts the reader. A closed device can be
     * claimed again: USBHIDCommDeviceEKC keeps one device object per physical device.
     */
    public synchronized void claim( int timeout) throws JposException
    {
        // Setting opened here is what lets a closed object be claimed again.
        opened = true;
        if( claimed)
        {
            return;
        }
        try
        {
            hid = ( null == simulatorHostname) ? new HIDUSBUsbDriverAccess()
                : (HIDUSBUsbDriverAccess) Class.forName( SIMULATOR_CLASS).getConstructor( String.class).newInstance( simulatorHostname);
        }
        catch( ReflectiveOperationException | ClassCastException e)
        {
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "USBHIDCommDevice: can't create " + SIMULATOR_CLASS + ": " + e);
        }
        // The selection must be set before open(), which picks the device by it.
        hid.setDeviceParams( instanceNo, usage, usagePage);
        int ret = hid.open();
        // A negative return is an error: ERR_DISCONNECTED maps to JPOS_E_NOHARDWARE and any other
        // value to JPOS_E_FAILURE, with ret as the extended code.
        if( ret < 0)
        {
            hid = null;
            throw new JposException(( HIDUSBUsbDriverAccess.ERR_DISCONNECTED == ret) ? JposConst.JPOS_E_NOHARDWARE : JposConst.JPOS_E_FAILURE, ret,
                                    "USBHIDCommDevice: can't open the HID device of '" + usesName + "' (" + ret + ")");
        }
        claimed = true;
        // Sent while the lock is still held and before the reader starts, so only the listeners
        // added so far receive it.
        fireStatusUpdateOccurred( JposConst.JPOS_SUE_POWER_ONLINE);
        if( asyncThread)
        {
            // The thread starts after claimed is set and idles until enable.
            reader = new Thread( this, "USBHIDCommDevice-" + usesName);
            reader.setDaemon( true);
            reader.start();
        }
    }

    /** Stops the reader and closes the HID device. */
    public void release() throws JposException
    {
        Thread thread;
        synchronized( this)
        {
            // Holding the lock while closing keeps a concurrent claim from reopening the device
            // halfway through.
            checkClaimed();
            enabled = false;
            claimed = false;
            thread = reader;
            // Clearing reader before hid.close() means that a read failing because of the close
            // finds "reader != me", so no offline status is sent.
            reader = null;
            hid.close();
        }
        // The join is skipped when release runs on the reader thread itself, e.g. from a listener.
        // It waits at most 2000 ms, because the thread leaves only after its current read (up to
        // readTimeout) returns.
        if(( null != thread) && ( thread != Thread.currentThread()))
        {
            try { thread.join( 2000); } catch( InterruptedException ie) { /* ignore */ }
        }
    }

    public void close() throws JposException
    {
        checkOpened();
        if( claimed)
        {
            release();
        }
        opened = false;
    }

    public void enable() throws JposException
    {
        checkClaimed();
        // Only the flag changes; a running reader polls it at least once per readTimeout.
        enabled = true;
    }

    public void disable() throws JposException
    {
        checkClaimed();
        enabled = false;
    }

    /** Drops the input reports that wait to be read. */
    public void flush( int timeout) throws JposException
    {
        checkClaimed();
        // Buffered bytes are dropped in both modes; while a reader thread runs, the reports
        // waiting in the driver are left to it.
        pending = new byte[0];
        if( null == reader)
        {
            byte[] report = new byte[256];
            while( hid.read( report, report.length, 0) > 0)
            {
                // drop it
            }
        }
    }

    /**
     * @param idx 0: the entry, the HID selection and the device's string descriptors; 1: an id
     *            of the physical device; 111111: its signature
     *            "usagePage:usage:product;serial;manufacturer" (string descriptors 2, 0x80, 1)
     */
    public String getDescription( int idx)
    {
        // A local copy keeps every descriptor call on the same object even if a claim replaces hid
        // in the meantime.
        HIDUSBUsbDriverAccess device = hid;
        if( 0 == idx)
        {
            StringBuffer text = new StringBuffer( "entry '" + usesName + "', USB HID (" + getDescription( 1));
            if(( null != device) && device.isOpened())
            {
                text.append( ",1=" + device.getStringDescriptor( 1, 0));
                text.append( ",2=" + device.getStringDescriptor( 2, 0));
                text.append( ",x80=" + device.getStringDescriptor( 0x80, 0));
                text.append( ",x81=" + device.getStringDescriptor( 0x81, 0));
                text.append( ",vpid=" + device.getVendorProductId());
            }
            return text.append( ")").toString();
        }
        if( 1 == idx)
        {
            // For usagePage 0xFF00, usage 1 and instance 0 without a simulator this gives
            // "usagePage=0xff00, usage=0x1, instance=0".
            return (( null == simulatorHostname) ? "" : "simulator " + simulatorHostname + ", ")
                   + "usagePage=0x" + Integer.toHexString( usagePage) + ", usage=0x" + Integer.toHexString( usage) + ", instance=" + instanceNo;
        }
        if(( 111111 == idx) && ( null != device) && device.isOpened())
        {
            // Unlike idx 1, this uses decimal numbers, e.g. "65280:1:..."; a device that is not
            // open gives "".
            return usagePage + ":" + usage + ":" + device.getStringDescriptor( 2, 0) + ";" + device.getStringDescriptor( 0x80, 0) + ";" + device.getStringDescriptor( 1, 0);
        }
        return "";
    }

    public OSServiceConfiguration getOSServiceConfiguration()
    {
        return configuration;
    }

    public boolean isOpened()
    {
        return opened;
    }

    public boolean isClaimed()
    {
        return claimed;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Reads one input report, 0 bytes when none came within timeout. With len shorter than the
     * report, the next reads give the rest of it.
     */
    public int read( byte[] b, int off, int len, int timeout) throws JposException
    {
        checkClaimed();
        if( null != reader)
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "USBHIDCommDevice: read() of '" + usesName + "' while its reader thread runs");
        }
        // A new report is read only after the previous one has been used up.
        if( 0 == pending.length)
        {
            byte[] report = new byte[4096];
            int count = hid.read( report, report.length, timeout);
            if( count < 0)
            {
                throw failed( "read", count);
            }
            // A count of 0 (no report within timeout) leaves pending empty, so 0 is returned.
            pending = Arrays.copyOf( report, count);
        }
        // For a 10-byte report and len 4 this returns 4 and keeps 6 bytes; a next read with len 8
        // returns those 6 without touching the device.
        int count = Math.min( len, pending.length);
        System.arraycopy( pending, 0, b, off, count);
        pending = Arrays.copyOfRange( pending, count, pending.length);
        return count;
    }

    /** Writes b[off..off+len) as one output report. */
    public boolean write( byte[] b, int off, int len, int timeout) throws JposException
    {
        checkClaimed();
        // The slice is copied so the driver gets a report that starts at index 0; true only when
        // all len bytes went out.
        int count = hid.write( Arrays.copyOfRange( b, off, off + len), len, timeout);
        if( count < 0)
        {
            throw failed( "write", count);
        }
        return count == len;
    }

    public int writeRead( byte[] w, int wOff, int wLen, byte[] r, int rOff, int rLen, int timeout) throws JposException
    {
        if( !write( w, wOff, wLen, timeout))
        {
            throw new JposException( JposConst.JPOS_E_FAILURE, "USBHIDCommDevice: writeRead() can't write to '" + usesName + "'");
        }
        return read( r, rOff, rLen, timeout);
    }

    /** "setFeatureReport": sends data as a feature report. */
    public void ioControl( String command, byte[] data) throws JposException
    {
        if( !"setFeatureReport".equals( command))
        {
            super.ioControl( command, data);
        }
        checkClaimed();
        // Unlike read, this does not check for a reader thread, so feature reports can be sent
        // while it runs.
        int count = hid.setFeatureReport( data, data.length);
        if( count < 0)
        {
            throw failed( "setFeatureReport", count);
        }
    }

    /** The reader thread: hands each input report to the listeners while the device is enabled. */
    public void run()
    {
        Thread me = Thread.currentThread();
        byte[] report = new byte[256];
        while( reader == me)
        {
            // While disabled, the thread sleeps readTimeout ms and checks again, so enable takes
            // effect within about one readTimeout.
            if( !enabled)
            {
                try { Thread.sleep( readTimeout); } catch( InterruptedException ie) { break; }
                continue;
            }
            int count = hid.read( report, report.length, readTimeout);
            if( count > 0)
            {
                // Each listener gets its own copy, so it can keep or change the array without
                // affecting the other listeners.
                for( DCALEventListener l : listeners) l.inputAvailable( Arrays.copyOf( report, count), count);
            }
            else if(( count < 0) && ( reader == me))
            {
                // A negative count ends the thread; after it, input is delivered again only after
                // a new claim.
                fireStatusUpdateOccurred( JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                break;
            }
        }
    }

    private void fireStatusUpdateOccurred( int status)
    {
        for( DCALEventListener l : listeners) l.statusUpdateOccurred( status);
    }

    private JposException failed( final String what, final int ret)
    {
        // Here ERR_DISCONNECTED maps to JPOS_E_OFFLINE, while in claim it maps to
        // JPOS_E_NOHARDWARE.
        return new JposException(( HIDUSBUsbDriverAccess.ERR_DISCONNECTED == ret) ? JposConst.JPOS_E_OFFLINE : JposConst.JPOS_E_FAILURE, ret,
                                 "USBHIDCommDevice: " + what + " on '" + usesName + "' failed (" + ret + ")");
    }

    private void checkOpened() throws JposException
    {
        if( !opened)
        {
            throw new JposException( JposConst.JPOS_E_CLOSED, "USBHIDCommDevice: '" + usesName + "' is closed");
        }
    }

    private void checkClaimed() throws JposException
    {
        // Closed comes first, so a closed device reports JPOS_E_CLOSED rather than
        // JPOS_E_NOTCLAIMED.
        checkOpened();
        if( !claimed)
        {
            throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "USBHIDCommDevice: '" + usesName + "' is not claimed");
        }
    }
}
