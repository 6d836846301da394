package com.wn.retail.jpos113;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.Keylock;
import jpos.Scale;

import org.junit.After;
import org.junit.Test;

/**
 * Serial services over the FTDI USB serial adapter (dcalClass SimpleCommDeviceFTDI232): the
 * scale through jpos.Scale, the keylock through jpos.Keylock. The chip is the WNPOSUSB stand-in,
 * the device behind it a DevicePeer at the address of WNPOSUSB.address.
 */
public class SimpleCommDeviceFTDI232Test
{
    private DevicePeer device;
    private final StringBuffer requests = new StringBuffer();
    private final Logger chip = Logger.getLogger( "com.wn.retail.jpos113base.usb.WNPOSUSB");
    private final Handler recorder = new Handler()
    {
        public void publish( LogRecord r) { requests.append( r.getMessage()).append( '\n'); }
        public void flush() { }
        public void close() { }
    };

    private void peer( java.util.function.Function<Byte, byte[]> answer) throws Exception
    {
        device = new DevicePeer( answer);
        System.setProperty( "WNPOSUSB.address", device.address());
        System.setProperty( "WNPOSUSB.string.2", "USB Serial");
        chip.setLevel( Level.FINE);
        chip.addHandler( recorder);
    }

    @After
    public void tearDown() throws Exception
    {
        chip.removeHandler( recorder);
        if( null != device)
        {
            device.close();
        }
    }

    @Test
    public void theScaleWorksThroughTheAdapter() throws Exception
    {
        peer( b -> ( b == 'W') ? "\u000201.234\r".getBytes() : ( b == 'Z') ? "\u0002?0\r".getBytes() : null);
        Scale scale = new Scale();
        try
        {
            scale.open( "ScaleFTDI");
            scale.claim( 1000);
            assertTrue( requests.toString(), requests.toString().contains( "request=9 value=255"));
            assertTrue( requests.toString(), requests.toString().contains( "request=3 value=16696"));
            assertTrue( requests.toString(), requests.toString().contains( "request=4 value=8"));
            scale.setDeviceEnabled( true);
            int[] weight = new int[1];
            scale.readWeight( weight, 3000);
            assertEquals( 1234, weight[0]);
            scale.zeroScale();
            scale.release();
            scale.close();
        }
        finally
        {
            if( scale.getState() != JposConst.JPOS_S_CLOSED) scale.close();
        }
        // The services show the description before their claim; the adapter's, as the scale
        // would see it after its claim:
        com.wn.retail.jpos113.dcal.IRetailDevice adapter = com.wn.retail.jpos113.dcal.TraceRetailDevice.instanciateRetailDevice( "Scale.ScaleFTDI", "test");
        adapter.claim( 1000);
        String description = adapter.getDescription( 0);
        adapter.close();
        assertTrue( description, description.contains( ",2=USB Serial,") && description.contains( ",vpid=x0403:6001"));
    }

    @Test
    public void theKeylocksMessageComesThroughTheReaderThreadAndOfflineIsReported() throws Exception
    {
        peer( b -> null);
        device.greeting = WNElectronicKeylockTest.message( new byte[] { 1, 2, 3, 4, 5, 6 });
        device.greetingDelay = 2000; // after the claim's flush, which drops what came before
        Keylock keylock = new Keylock();
        try( CimEntries cim = new CimEntries())
        {
            keylock.open( "KeylockFTDI");
            keylock.setDeviceEnabled( true);
            assertArrayEquals( new byte[] { 1, 2, 3, 4, 5, 6 }, keylock.getElectronicKeyValue());
            device.disconnect();
            for( int i = 0; i < 100 && !cim.toString().contains( "code=" + JposConst.JPOS_SUE_POWER_ONLINE); i++) Thread.sleep( 50);
            assertTrue( cim.toString(), cim.toString().contains( "code=" + JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
            assertTrue( cim.toString(), cim.toString().contains( "code=" + JposConst.JPOS_SUE_POWER_ONLINE));
        }
        finally
        {
            if( keylock.getState() != JposConst.JPOS_S_CLOSED) keylock.close();
        }
    }
}
