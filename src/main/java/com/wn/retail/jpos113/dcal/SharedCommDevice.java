package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.CommException;
import com.wn.retail.jpos113base.comm.IComm;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;

/**
 * A device on a serial port (jpos113base.comm). The port is shared: all SharedCommDevice objects
 * with the same "port" use one line, which is opened by the first claim and closed by the last
 * release, and whose listeners get the input. With "asyncThread" = true a reader thread delivers
 * the input to the listeners while the device is enabled; otherwise the service reads it.
 * Keys of the entry: port (mandatory), baudRate, dataBits, stopBits, parity, protocol,
 * readTimeout, asyncThread, shared. A subclass for a USB serial adapter passes its name with
 * ", forUSB": then port is only the sharing key (default: the entry's name) and the adapter is
 * selected by vendorID, productID (negative: not configured), interfaceNo and instanceNo.
 */
public class SharedCommDevice extends IRetailDevice implements Runnable
{
    protected static boolean debug = Boolean.getBoolean( "debugSharedCommDevice");

    /** The ports in use, by port name. */
    private static final HashMap<String, Port> ports = new HashMap<String, Port>();

    /** What the devices on one port share. */
    private static class Port
    {
        IComm  comm;
        int    openRef;
        int    claimRef;
        int    enableRef;
        Thread reader;
        final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();
    }

    /** true: the port is shared by several services ("shared" = true) */
    protected boolean isShared;
    /** what the reader has to share; 0: nothing */
    protected int sharedFlag;

    private final OSServiceConfiguration configuration;
    private final String usesName;
    private final String portName;
    private final Port   port;
    private final int    readTimeout;
    private final boolean asyncThread;
    private final int[]  serialPortParams;
    private final int[]  usbParams;
    private boolean opened;
    private int     claimRef;
    private boolean enabled;

    public SharedCommDevice( final String logicalDeviceName, final OSServiceConfiguration configuration) throws JposException
    {
        this.configuration = configuration;
        boolean forUSB = logicalDeviceName.endsWith( ", forUSB");
        this.usesName = forUSB ? logicalDeviceName.substring( 0, logicalDeviceName.length() - ", forUSB".length()) : logicalDeviceName;
        this.portName = forUSB ? value( "port", usesName) : configuration.getValue( "port");
        if( null == portName)
        {
            throw new JposException( JposConst.JPOS_E_NOEXIST, "SharedCommDevice: key 'port' missing for '" + logicalDeviceName + "'");
        }
        try
        {
            readTimeout = Integer.parseInt( value( "readTimeout", "100"));
            serialPortParams = new int[] { Integer.parseInt( value( "baudRate", "9600")), Integer.parseInt( value( "dataBits", "8")),
                                           Integer.parseInt( value( "stopBits", "1")), Integer.parseInt( value( "parity", "1")),
                                           Integer.parseInt( value( "protocol", "0")) };
            usbParams = new int[] { Integer.decode( value( "vendorID", "-1")), Integer.decode( value( "productID", "-1")),
                                    Integer.decode( value( "interfaceNo", "0")), Integer.decode( value( "instanceNo", "0")) };
        }
        catch( NumberFormatException nfe)
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "SharedCommDevice: illegal number in the entry '" + logicalDeviceName + "': " + nfe.getMessage());
        }
        asyncThread = Boolean.parseBoolean( value( "asyncThread", "false"));
        isShared = Boolean.parseBoolean( value( "shared", "false"));
        synchronized( ports)
        {
            Port p = ports.get( portName);
            if( null == p)
            {
                p = new Port();
                ports.put( portName, p);
            }
            p.openRef++;
            port = p;
        }
        opened = true;
        if( debug) System.out.println( "SharedCommDevice(" + usesName + ") on " + portName + ", openRef=" + getOpenRef());
    }

    private String value( final String name, final String def)
    {
        String value = configuration.getValue( name);
        return ( null == value) ? def : value.trim();
    }

    public void addEventListener( DCALEventListener listener) throws JposException
    {
        if( !port.listeners.contains( listener))
        {
            port.listeners.add( listener);
        }
    }

    public void removeEventListener( DCALEventListener listener)
    {
        port.listeners.remove( listener);
    }

    public void claim() throws JposException
    {
        claim( 0);
    }

    /** The first claim on the port opens the line and, with asyncThread, starts the reader. */
    public void claim( int timeout) throws JposException
    {
        checkOpened();
        if( isClaimed())
        {
            return;
        }
        synchronized( port)
        {
            if( 0 == port.claimRef)
            {
                try
                {
                    port.comm = new Comm( portName, Math.max( timeout, 1000), usesName);
                    port.comm.setSerialPortParams( serialPortParams[0], serialPortParams[1], serialPortParams[2], serialPortParams[3], serialPortParams[4]);
                }
                catch( CommException ce)
                {
                    closeComm();
                    throw new JposException( JposConst.JPOS_E_NOHARDWARE, ce.getErrorCode(), "SharedCommDevice: can't open port " + portName + ": " + ce.getMessage(), ce);
                }
                if( getAsyncThread())
                {
                    port.reader = new Thread( this, "SharedCommDevice-" + portName);
                    port.reader.setDaemon( true);
                    port.reader.start();
                }
            }
            incrementClaimRef();
        }
    }

    /** The last release on the port stops the reader and closes the line. */
    public void release() throws JposException
    {
        checkOpened();
        if( !isClaimed())
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "SharedCommDevice: port " + portName + " is not claimed");
        }
        if( enabled)
        {
            disable();
        }
        Thread reader = null;
        synchronized( port)
        {
            decrementClaimRef();
            if( 0 == port.claimRef)
            {
                reader = port.reader;
                port.reader = null;
                closeComm();
            }
        }
        if(( null != reader) && ( reader != Thread.currentThread()))
        {
            try { reader.join( 2000); } catch( InterruptedException ie) { /* ignore */ }
        }
    }

    public void close() throws JposException
    {
        checkOpened();
        if( isClaimed())
        {
            release();
        }
        removeRef();
    }

    public void enable() throws JposException
    {
        checkClaimed();
        if( !enabled)
        {
            enabled = true;
            synchronized( port) { port.enableRef++; port.notifyAll(); }
        }
    }

    public void disable() throws JposException
    {
        checkClaimed();
        if( enabled)
        {
            enabled = false;
            synchronized( port) { port.enableRef--; }
        }
    }

    /** Reads and drops what the device sent until it stays silent for a moment; while the port's reader thread runs, the input is left to it. */
    public void flush( int timeout) throws JposException
    {
        checkClaimed();
        if( null != port.reader)
        {
            return;
        }
        byte[] buffer = new byte[256];
        long stopTime = System.currentTimeMillis() + timeout;
        try
        {
            while(( port.comm.read( buffer, 0, buffer.length, 10) > 0) && ( System.currentTimeMillis() < stopTime))
            {
                // drop it
            }
        }
        catch( CommException ce)
        {
            throw commFailed( "flush", ce);
        }
    }

    public String getDescription( int idx)
    {
        if( 0 == idx) return "entry '" + getUsesName() + "', serial port (" + getPortNameCOM() + ")";
        if( 1 == idx) return getPortNameCOM();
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
        return claimRef > 0;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int read( byte[] b, int off, int len, int timeout) throws JposException
    {
        checkClaimed();
        if( null != port.reader)
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "SharedCommDevice: read() on port " + portName + " while its reader thread runs");
        }
        try
        {
            return port.comm.read( b, off, len, timeout);
        }
        catch( CommException ce)
        {
            throw commFailed( "read", ce);
        }
    }

    public boolean write( byte[] b, int off, int len, int timeout) throws JposException
    {
        checkClaimed();
        try
        {
            return port.comm.write( b, off, len, timeout) == len;
        }
        catch( CommException ce)
        {
            throw commFailed( "write", ce);
        }
    }

    public int writeRead( byte[] w, int wOff, int wLen, byte[] r, int rOff, int rLen, int timeout) throws JposException
    {
        if( !write( w, wOff, wLen, timeout))
        {
            throw new JposException( JposConst.JPOS_E_FAILURE, "SharedCommDevice: writeRead() can't write to port " + portName);
        }
        return read( r, rOff, rLen, timeout);
    }

    /** The reader thread: hands what the device sends to the listeners while the port is enabled. */
    public void run()
    {
        Thread me = Thread.currentThread();
        byte[] buffer = new byte[256];
        while( port.reader == me)
        {
            try
            {
                // While no device on the port is enabled, the input stays unread in the line.
                synchronized( port)
                {
                    if( 0 == port.enableRef)
                    {
                        port.wait( getReadTimeout());
                        continue;
                    }
                }
                IComm comm = port.comm;
                int count = ( null == comm) ? 0 : comm.read( buffer, 0, buffer.length, getReadTimeout());
                if( count > 0)
                {
                    fireInputAvailable( java.util.Arrays.copyOf( buffer, count), count);
                }
            }
            catch( InterruptedException ie)
            {
                break;
            }
            catch( CommException ce)
            {
                if( port.reader == me)
                {
                    fireErrorOccurred( JposConst.JPOS_E_FAILURE, ce.getErrorCode(), ce.getMessage());
                    fireStatusUpdateOccurred( JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                }
                break;
            }
        }
    }

    protected void fireInputAvailable( byte[] data, int length)
    {
        for( DCALEventListener l : port.listeners) l.inputAvailable( data, length);
    }

    protected void fireErrorOccurred( int errorCode, int errorCodeExtended, String text)
    {
        for( DCALEventListener l : port.listeners) l.errorOccurred( errorCode, errorCodeExtended, text);
    }

    protected void fireStatusUpdateOccurred( int status)
    {
        for( DCALEventListener l : port.listeners) l.statusUpdateOccurred( status);
    }

    /** @return true: the port has a reader thread that delivers input to the listeners */
    protected boolean getAsyncThread()
    {
        return asyncThread;
    }

    protected int getReadTimeout()
    {
        return readTimeout;
    }

    protected int getUSBVendorID()
    {
        return usbParams[0];
    }

    protected int getUSBProductID()
    {
        return usbParams[1];
    }

    protected int getUSBInterfaceNo()
    {
        return usbParams[2];
    }

    protected int getUSBInstanceNo()
    {
        return usbParams[3];
    }

    protected String getPortNameCOM()
    {
        return portName;
    }

    protected String getUsesName()
    {
        return usesName;
    }

    /** @return how many devices have the port open */
    protected int getOpenRef()
    {
        return port.openRef;
    }

    /** @return how many devices have the port claimed */
    protected int getClaimRef()
    {
        return port.claimRef;
    }

    protected void incrementClaimRef()
    {
        synchronized( port) { port.claimRef++; claimRef++; }
    }

    protected void decrementClaimRef()
    {
        synchronized( port) { port.claimRef--; claimRef--; }
    }

    /** Drops this device's open reference; the last one frees the port. */
    protected void removeRef()
    {
        opened = false;
        synchronized( ports)
        {
            if( 0 == --port.openRef)
            {
                ports.remove( portName);
            }
        }
    }

    private void closeComm()
    {
        if( null != port.comm)
        {
            try { port.comm.close(); } catch( CommException ce) { /* the line is gone anyway */ }
            port.comm = null;
        }
    }

    private JposException commFailed( final String what, final CommException ce)
    {
        return new JposException( JposConst.JPOS_E_FAILURE, ce.getErrorCode(), "SharedCommDevice: " + what + " on port " + portName + " failed: " + ce.getMessage(), ce);
    }

    private void checkOpened() throws JposException
    {
        if( !opened)
        {
            throw new JposException( JposConst.JPOS_E_CLOSED, "SharedCommDevice: port " + portName + " is closed");
        }
    }

    private void checkClaimed() throws JposException
    {
        checkOpened();
        if( !isClaimed())
        {
            throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "SharedCommDevice: port " + portName + " is not claimed");
        }
    }
}
