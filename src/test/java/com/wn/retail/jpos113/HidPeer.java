package com.wn.retail.jpos113;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Plays a HID device in the tests over the HID simulator's frames (kind byte, 2-byte length,
 * payload): records output ('O') and feature ('F') reports as "O 01 02" lines, answers string
 * descriptor ('S'), vendor/product id ('V') and report length ('L') requests, answers each output report with the
 * input reports that answer gives, and sends input reports ('I') with input().
 * pointAt sets the "simulatorHostname" of a jpos.xml entry to it.
 */
class HidPeer implements AutoCloseable
{
    private final ServerSocket server;
    final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    final Map<Integer, String> strings = new HashMap<Integer, String>();
    volatile String vpid = "";
    volatile String lengths = "";
    volatile Function<byte[], byte[][]> answer = report -> new byte[0][];
    private volatile DataOutputStream out;

    HidPeer() throws IOException
    {
        server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread( this::serve, "HidPeer");
        thread.setDaemon( true);
        thread.start();
    }

    private void serve()
    {
        while( !server.isClosed())
        {
            try( Socket socket = server.accept())
            {
                DataInputStream in = new DataInputStream( socket.getInputStream());
                out = new DataOutputStream( socket.getOutputStream());
                while( true)
                {
                    int kind = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully( payload);
                    if( 'S' == kind)
                    {
                        send( 'S', strings.getOrDefault( payload[0] & 0xff, "").getBytes( StandardCharsets.UTF_8));
                    }
                    else if( 'V' == kind || 'L' == kind)
                    {
                        send( kind, ( 'V' == kind ? vpid : lengths).getBytes( StandardCharsets.UTF_8));
                    }
                    else
                    {
                        reports.add( (char) kind + " " + com.wn.retail.jpos113base.utils.ByteHelper.toHex( payload));
                        if( 'O' == kind)
                        {
                            for( byte[] reply : answer.apply( payload)) send( 'I', reply);
                        }
                    }
                }
            }
            catch( IOException e)
            {
                // the service went away: wait for the next connection
            }
        }
    }

    private synchronized void send( int kind, byte[] payload) throws IOException
    {
        out.writeByte( kind);
        out.writeShort( payload.length);
        out.write( payload);
        out.flush();
    }

    /** Sends an input report. */
    void input( byte[] report) throws IOException
    {
        send( 'I', report);
    }

    void input( int... bytes) throws IOException
    {
        byte[] report = new byte[bytes.length];
        for( int i = 0; i < bytes.length; i++) report[i] = (byte) bytes[i];
        input( report);
    }

    /** @return the next output or feature report, e.g. "F 07 00", or null after 2 s */
    String next() throws InterruptedException
    {
        return reports.poll( 2, TimeUnit.SECONDS);
    }

    HidPeer pointAt( String logicalName)
    {
        jpos.loader.JposServiceLoader.getManager().getEntryRegistry().getJposEntry( logicalName)
            .modifyPropertyValue( "simulatorHostname", "127.0.0.1:" + server.getLocalPort());
        return this;
    }

    public void close() throws IOException
    {
        server.close();
    }
}
