/*
 * Checks that the pole light sets each colour only through the DTR and RTS modem lines. The test
 * captures the FINE records of the Comm logger while the light talks to a loopback socket.
 */
package com.wn.retail.dal.ledpolelight.fwapi;

import static org.junit.Assert.assertEquals;

import com.wn.log.liblogger.WNLibLoggerFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The pole light library: each colour is a setting of the modem lines DTR (green) and RTS (red),
 * read from the Comm stand-in's record of them.
 */
public class FwApiImplTest
{
    @Test
    public void coloursAreSetThroughDtrAndRts() throws Exception
    {
        StringBuffer lines = new StringBuffer();
        Logger comm = Logger.getLogger( "com.wn.retail.jpos113base.comm.Comm");
        Handler record = new Handler()
        {
            public void publish( LogRecord r)
            {
                // Only records that end in a line name and a boolean are kept; the replace keeps
                // those two words, e.g. "... DTR true" becomes "DTR true;".
                if( r.getMessage().matches( ".* (DTR|RTS) (true|false)"))
                {
                    lines.append( r.getMessage().replaceAll( ".* (\\w+ \\w+)$", "$1;"));
                }
            }
            public void flush() { }
            public void close() { }
        };
        // Lowers the logger's level so that records down to FINE reach the handler.
        comm.setLevel( Level.FINE);
        comm.addHandler( record);
        // A listening loopback port is enough as the device; port 0 picks a free port.
        try( ServerSocket device = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress()))
        {
            FwApiImpl light = new FwApiImpl( Collections.singletonMap( "port", "socket://127.0.0.1:" + device.getLocalPort()),
                                             WNLibLoggerFactory.getLogger( "FwApiImplTest"));
            light.open();
            light.setLedColor( FwApiImpl.LED_GREEN);
            light.setLedColor( FwApiImpl.LED_RED);
            light.setLedColor( FwApiImpl.LED_YELLOW);
            light.setLedColor( FwApiImpl.LED_OFF);
            light.close();
        }
        finally
        {
            // Removed in finally so that the handler doesn't stay on the shared logger for later
            // tests.
            comm.removeHandler( record);
        }
        // Each colour gives two records, DTR first: green is DTR on and RTS off, red the reverse,
        // yellow both on, off both off.
        assertEquals( "DTR true;RTS false;DTR false;RTS true;DTR true;RTS true;DTR false;RTS false;", lines.toString());
    }
}
