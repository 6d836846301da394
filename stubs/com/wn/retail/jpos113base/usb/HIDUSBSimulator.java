/*
 * Stand-in for the maker's HID device simulator access (jpos113base.usb). The HID reports travel
 * over TCP to the device stand-in ("HOST:PORT") as frames: kind byte, payload length as 2 bytes
 * big-endian, payload. Kinds: 'O' output report, 'F' feature report, 'S' string descriptor request
 * (index byte, langId 2 bytes big-endian), 'V' vendor/product id request, 'L' report length
 * request (host to device); 'I' input report, 'S', 'V' and 'L' ("input,output", e.g. "48,16")
 * answers as UTF-8 text, empty = none (device to host).
 */
package com.wn.retail.jpos113base.usb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HIDUSBSimulator extends HIDUSBUsbDriverAccess
{
    private static final int ANSWER_TIMEOUT = 1000;
    private static final byte[] GONE = new byte[0];

    private final String hostAndPort;
    private final Object requestLock = new Object();

    private volatile Socket socket;
    private volatile BlockingQueue<byte[]> inputReports = new LinkedBlockingQueue<>();
    private volatile BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private volatile OutputStream out;

    /**
     * @param hostAndPort where the device stand-in listens, e.g. "127.0.0.1:4715"
     */
    public HIDUSBSimulator( String hostAndPort)
    {
        this.hostAndPort = hostAndPort;
    }

    /**
     * Connects to the device stand-in and starts the reader thread.
     * @return 1, or ERR_DISCONNECTED when the connection fails
     */
    @Override
    public synchronized int open()
    {
        if( isOpened())
        {
            return 1;
        }
        int colon = hostAndPort == null ? -1 : hostAndPort.lastIndexOf( ':');
        Socket s = new Socket();
        try
        {
            if( colon <= 0)
            {
                throw new IOException( "no HOST:PORT");
            }
            s.connect( new InetSocketAddress( hostAndPort.substring( 0, colon),
                                              Integer.parseInt( hostAndPort.substring( colon + 1))), 1000);
            s.setTcpNoDelay( true);
            out = s.getOutputStream();
            DataInputStream in = new DataInputStream( s.getInputStream());
            BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
            BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
            inputReports = reports;
            answers = replies;
            socket = s;
            Thread reader = new Thread( () -> readFrames( in, reports, replies), "HIDUSBSimulator " + hostAndPort);
            reader.setDaemon( true);
            reader.start();
            return 1;
        }
        catch( IOException | IllegalArgumentException e)
        {
            try
            {
                s.close();
            }
            catch( IOException ignored)
            {
            }
            return ERR_DISCONNECTED;
        }
    }

    @Override
    public boolean isOpened()
    {
        return socket != null;
    }

    /**
     * Closes the connection; the reader ends and pending reads return.
     */
    @Override
    public synchronized void close()
    {
        Socket s = socket;
        socket = null;
        if( s != null)
        {
            try
            {
                s.close();
            }
            catch( IOException ignored)
            {
            }
        }
    }

    /**
     * Takes one queued input report; timeout <= 0 means don't wait.
     * @return the bytes copied, 0 on timeout, ERR_DISCONNECTED when not open or gone and nothing queued
     */
    @Override
    public int read( byte[] buf, int len, int timeout)
    {
        if( !isOpened())
        {
            return ERR_DISCONNECTED;
        }
        BlockingQueue<byte[]> reports = inputReports;
        byte[] report;
        try
        {
            report = timeout <= 0 ? reports.poll() : reports.poll( timeout, TimeUnit.MILLISECONDS);
        }
        catch( InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return 0;
        }
        if( report == null)
        {
            return 0;
        }
        if( report == GONE)
        {
            reports.offer( GONE);
            return ERR_DISCONNECTED;
        }
        int count = Math.min( len, report.length);
        System.arraycopy( report, 0, buf, 0, count);
        return count;
    }

    @Override
    public int write( byte[] buf, int len, int timeout)
    {
        return send( 'O', buf, len) ? len : ERR_DISCONNECTED;
    }

    @Override
    public int setFeatureReport( byte[] buf, int len)
    {
        return send( 'F', buf, len) ? len : ERR_DISCONNECTED;
    }

    /**
     * Asks the device stand-in for a string descriptor, waiting up to 1000 ms.
     * @return the text, null when not open, no answer or none
     */
    @Override
    public String getStringDescriptor( int index, int langId)
    {
        byte[] request = { (byte) index, (byte) (langId >> 8), (byte) langId };
        return request( 'S', request);
    }

    @Override
    public String getProductName()
    {
        return getStringDescriptor( 2, 0x0409);
    }

    @Override
    public String getVendorProductId()
    {
        return request( 'V', new byte[0]);
    }

    @Override
    public int getInputLength()
    {
        return reportLength( 0);
    }

    @Override
    public int getOutputLength()
    {
        return reportLength( 1);
    }

    /** Asks the device stand-in for its report lengths, "input,output"; 0 when unknown. */
    private int reportLength( int which)
    {
        try
        {
            return Integer.parseInt( request( 'L', new byte[0]).split( ",")[which].trim());
        }
        catch( RuntimeException e)
        {
            return 0;
        }
    }

    /** Sends a request frame and waits for the answer of the same kind. */
    private String request( char kind, byte[] payload)
    {
        synchronized( requestLock)
        {
            BlockingQueue<byte[]> replies = answers;
            replies.clear();
            if( !send( kind, payload, payload.length))
            {
                return null;
            }
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
            try
            {
                long left;
                while( (left = end - System.currentTimeMillis()) > 0)
                {
                    byte[] answer = replies.poll( left, TimeUnit.MILLISECONDS);
                    if( answer == null || answer == GONE)
                    {
                        return null;
                    }
                    if( answer[0] == kind)
                    {
                        return answer.length > 1 ? new String( answer, 1, answer.length - 1, StandardCharsets.UTF_8) : null;
                    }
                }
            }
            catch( InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /** Writes one frame: kind, payload length (2 bytes big-endian), buf[0..len). */
    private boolean send( char kind, byte[] buf, int len)
    {
        if( !isOpened())
        {
            return false;
        }
        byte[] frame = new byte[3 + len];
        frame[0] = (byte) kind;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        System.arraycopy( buf, 0, frame, 3, len);
        OutputStream o = out;
        try
        {
            synchronized( o)
            {
                o.write( frame);
                o.flush();
            }
            return true;
        }
        catch( IOException e)
        {
            return false;
        }
    }

    /** Reader thread of one connection: queues input reports, hands 'S'/'V'/'L' answers to the waiting request. */
    private void readFrames( DataInputStream in, BlockingQueue<byte[]> reports, BlockingQueue<byte[]> replies)
    {
        try
        {
            while( true)
            {
                int kind = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully( payload);
                if( kind == 'I')
                {
                    reports.offer( payload);
                }
                else if( kind == 'S' || kind == 'V' || kind == 'L')
                {
                    byte[] answer = new byte[payload.length + 1];
                    answer[0] = (byte) kind;
                    System.arraycopy( payload, 0, answer, 1, payload.length);
                    replies.offer( answer);
                }
            }
        }
        catch( IOException e)
        {
            reports.offer( GONE);
            replies.offer( GONE);
        }
    }
}
