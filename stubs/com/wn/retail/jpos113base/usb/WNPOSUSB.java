/*
 * Stand-in for the maker's generic USB access library (jpos113base.usb), as the FTDI serial
 * adapter uses it. This machine has no such chip: the serial line behind the chip is a TCP link
 * to the device stand-in at the address of the system property WNPOSUSB.address (HOST:PORT).
 * read() puts the chip's two status bytes (modem status, line status 0x60) in front of the
 * data; the chip's control requests are recorded and traced. String descriptor n is the system
 * property WNPOSUSB.string.n.
 */
package com.wn.retail.jpos113base.usb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

public class WNPOSUSB
{
    private static final Logger LOG = Logger.getLogger( WNPOSUSB.class.getName());
    private static final int ERR_DISCONNECTED = -10;

    private int vendorId = -1;
    private int productId = -1;
    private int interfaceNo;
    private int instanceNo;
    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;

    public WNPOSUSB()
    {
    }

    /** Selects the device by its type and instance number. */
    public void setDeviceParams( int type, int instanceNo)
    {
        this.instanceNo = instanceNo;
    }

    /** Selects the device by vendor id, product id, interface and instance number. */
    public void setDeviceParams2( int vendorId, int productId, int interfaceNo, int instanceNo)
    {
        this.vendorId = vendorId;
        this.productId = productId;
        this.interfaceNo = interfaceNo;
        this.instanceNo = instanceNo;
    }

    /** @return 0: not claimed, 1: claimed by this object */
    public int isClaimed()
    {
        return isOpened() ? 1 : 0;
    }

    /** @return 0, or -10 when the device is not connected */
    public int open()
    {
        String address = System.getProperty( "WNPOSUSB.address", "");
        int colon = address.lastIndexOf( ':');
        try
        {
            Socket s = new Socket();
            s.connect( new InetSocketAddress( address.substring( 0, Math.max( colon, 0)), Integer.parseInt( address.substring( colon + 1))), 1000);
            s.setTcpNoDelay( true);
            in = s.getInputStream();
            out = s.getOutputStream();
            socket = s;
            LOG.fine( "WNPOSUSB: opened " + address + " (instance " + instanceNo + ", interface " + interfaceNo + ")");
            return 0;
        }
        catch( IOException | RuntimeException e)
        {
            return ERR_DISCONNECTED;
        }
    }

    public boolean isOpened()
    {
        return null != socket;
    }

    public void close()
    {
        Socket s = socket;
        socket = null;
        if( null != s)
        {
            try { s.close(); } catch( IOException e) { /* gone anyway */ }
        }
    }

    /**
     * @return the two status bytes and the data that came within timeout, 2 when none came,
     *         -10 when the device went away
     */
    public int read( byte[] buf, int maxLen, int timeout)
    {
        Socket s = socket;
        if( null == s)
        {
            return ERR_DISCONNECTED;
        }
        buf[0] = 0x01;
        buf[1] = 0x60;
        try
        {
            s.setSoTimeout( Math.max( timeout, 1));
            int count = in.read( buf, 2, maxLen - 2);
            if( count < 0)
            {
                close();
                return ERR_DISCONNECTED;
            }
            return 2 + count;
        }
        catch( SocketTimeoutException e)
        {
            return 2;
        }
        catch( IOException e)
        {
            close();
            return ERR_DISCONNECTED;
        }
    }

    /** @return len, or -10 when the device is not connected */
    public int write( byte[] buf, int len, int timeout)
    {
        Socket s = socket;
        if( null == s)
        {
            return ERR_DISCONNECTED;
        }
        try
        {
            out.write( buf, 0, len);
            out.flush();
            return len;
        }
        catch( IOException e)
        {
            close();
            return ERR_DISCONNECTED;
        }
    }

    /** A control request to the chip: recorded and traced. @return 0, or -10 when not connected */
    public int usbGenericSendRequest( int requestType, int request, int value, int index, int length, int timeout, byte[] data)
    {
        LOG.fine( "WNPOSUSB: request type=" + requestType + " request=" + request + " value=" + value + " index=" + index);
        return isOpened() ? 0 : ERR_DISCONNECTED;
    }

    /** @return the string descriptor, null when there is none */
    public String getStringDescriptor( int index, int langId)
    {
        return System.getProperty( "WNPOSUSB.string." + index);
    }

    /** @return "x&lt;vendor id&gt;:&lt;product id&gt;" in hex */
    public String getVendorProductId()
    {
        return String.format( "x%04x:%04x", vendorId & 0xffff, productId & 0xffff);
    }

    /** @return the hex number of up to four digits at pos of s, 0 when there is none */
    public static int string2Int( String s, int pos)
    {
        int value = 0;
        for( int i = pos; i < Math.min( s.length(), pos + 4) && Character.digit( s.charAt( i), 16) >= 0; i++)
        {
            value = value * 16 + Character.digit( s.charAt( i), 16);
        }
        return value;
    }
}
