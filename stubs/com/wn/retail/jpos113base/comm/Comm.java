/*
 * Stand-in for the maker's serial port library (jpos113base.comm). This machine has no serial
 * port: a port named "socket://HOST:PORT" is a serial line carried over TCP to the device
 * stand-in, bytes pass unchanged both ways. Serial parameters and the modem lines DTR and RTS
 * have no wire there; they are recorded and traced. Other port names fail with CommException.
 */
package com.wn.retail.jpos113base.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

/**
 * Opens a TCP connection to the port's host and port and passes bytes through it unchanged; read
 * returns 0 when its timeout runs out and throws ERROR_IO when the peer ends the stream, while
 * write ignores its timeout and clearError does nothing.
 */
public class Comm implements IComm
{
    private static final String PREFIX = "socket://";
    private static final Logger LOG = Logger.getLogger( Comm.class.getName());

    private final String portName;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    private boolean dtr;
    private boolean rts;
    private String serialPortParams = "";

    public Comm( String portName) throws CommException
    {
        this( portName, 1000, "");
    }

    /**
     * @param timeout how long to wait for the line, in milliseconds
     * @param ownerName who opens the port, for the trace
     */
    public Comm( String portName, int timeout, String ownerName) throws CommException
    {
        this.portName = portName;
        if( null == portName || !portName.startsWith( PREFIX) || portName.lastIndexOf( ':') <= PREFIX.length())
        {
            throw new CommException( CommException.ERROR_OPEN, 0, "Comm: no such port '" + portName + "' (only socket://HOST:PORT)");
        }
        int colon = portName.lastIndexOf( ':');
        try
        {
            socket = new Socket();
            socket.connect( new InetSocketAddress( portName.substring( PREFIX.length(), colon),
                                                   Integer.parseInt( portName.substring( colon + 1))), Math.max( timeout, 1));
            socket.setTcpNoDelay( true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        catch( IOException | IllegalArgumentException e)
        {
            throw new CommException( CommException.ERROR_OPEN, 0, "Comm: can't open '" + portName + "': " + e.getMessage());
        }
        LOG.fine( "Comm: " + portName + " opened by " + ownerName);
    }

    public void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity, int protocol) throws CommException
    {
        serialPortParams = baudRate + "," + dataBits + "," + stopBits + "," + parity + "," + protocol;
        LOG.fine( "Comm: " + portName + " serial port params " + serialPortParams);
    }

    public void setDTR( boolean on) throws CommException
    {
        dtr = on;
        LOG.fine( "Comm: " + portName + " DTR " + on);
    }

    public void setRTS( boolean on) throws CommException
    {
        rts = on;
        LOG.fine( "Comm: " + portName + " RTS " + on);
    }

    public int write( byte[] buf, int off, int len, int timeout) throws CommException
    {
        try
        {
            out.write( buf, off, len);
            out.flush();
            return len;
        }
        catch( IOException e)
        {
            throw new CommException( CommException.ERROR_IO, 0, "Comm: write to '" + portName + "' failed: " + e.getMessage());
        }
    }

    public int read( byte[] buf, int off, int len, int timeout) throws CommException
    {
        try
        {
            socket.setSoTimeout( Math.max( timeout, 1));
            int count = in.read( buf, off, len);
            if( count < 0)
            {
                throw new CommException( CommException.ERROR_IO, 0, "Comm: '" + portName + "' was closed by the device");
            }
            return count;
        }
        catch( SocketTimeoutException e)
        {
            return 0;
        }
        catch( IOException e)
        {
            throw new CommException( CommException.ERROR_IO, 0, "Comm: read from '" + portName + "' failed: " + e.getMessage());
        }
    }

    public void clearError() throws CommException
    {
    }

    public void close() throws CommException
    {
        try
        {
            socket.close();
        }
        catch( IOException e)
        {
            throw new CommException( CommException.ERROR_IO, 0, "Comm: close of '" + portName + "' failed: " + e.getMessage());
        }
    }
}
