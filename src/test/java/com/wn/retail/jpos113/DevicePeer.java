package com.wn.retail.jpos113;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Function;

/**
 * Plays a device in the tests: listens on a free loopback port, takes one connection at a time,
 * sends greeting (if any) to each new connection, greetingDelay ms after it, records what it receives and answers each
 * received byte with what answer gives (null: nothing); send writes to the connection at once.
 * pointAt sets the "port" of a jpos.xml entry to it.
 */
class DevicePeer implements AutoCloseable
{
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile Function<Byte, byte[]> answer;
    volatile byte[] greeting;
    volatile int greetingDelay;
    private volatile Socket connection;

    DevicePeer( Function<Byte, byte[]> answer) throws IOException
    {
        this.answer = answer;
        server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread( this::serve, "DevicePeer");
        thread.setDaemon( true);
        thread.start();
    }

    private void serve()
    {
        while( !server.isClosed())
        {
            try( Socket socket = server.accept())
            {
                connection = socket;
                InputStream in = socket.getInputStream();
                if( null != greeting)
                {
                    byte[] message = greeting;
                    new Thread( () -> {
                        try { Thread.sleep( greetingDelay); send( message); } catch( Exception e) { }
                    }).start();
                }
                for( int b; ( b = in.read()) >= 0; )
                {
                    synchronized( received) { received.write( b); }
                    byte[] reply = answer.apply( (byte) b);
                    if( null != reply)
                    {
                        send( reply);
                    }
                }
            }
            catch( IOException e)
            {
                // closed, or the service went away: wait for the next connection
            }
        }
    }

    synchronized void send( byte[] bytes) throws IOException
    {
        OutputStream out = connection.getOutputStream();
        out.write( bytes);
        out.flush();
    }

    /** Drops the connection, as a device that goes away; the next one is taken again. */
    void disconnect() throws IOException
    {
        connection.close();
    }

    /** @return "127.0.0.1:PORT" of this peer */
    String address()
    {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** Points the "port" of the logical name's entry at this peer. */
    DevicePeer pointAt( String logicalName)
    {
        jpos.loader.JposServiceLoader.getManager().getEntryRegistry().getJposEntry( logicalName)
            .modifyPropertyValue( "port", "socket://" + address());
        return this;
    }

    /** @return what was received, once it has at least count bytes or after 2 s */
    String received( int count) throws InterruptedException
    {
        for( int i = 0; i < 200 && received().length() < count; i++)
        {
            Thread.sleep( 10);
        }
        return received();
    }

    String received()
    {
        synchronized( received) { return received.toString( java.nio.charset.StandardCharsets.ISO_8859_1); }
    }

    public void close() throws IOException
    {
        server.close();
        if( null != connection)
        {
            connection.close();
        }
    }
}
