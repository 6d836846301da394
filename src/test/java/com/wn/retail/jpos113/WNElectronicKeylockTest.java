package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jpos.JposConst;
import jpos.Keylock;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The serial keylock WNElectronicKeylock through jpos.Keylock, the test jpos.xml and a DevicePeer
 * that sends the keylock's 44-byte message (01 01 16 41 57, six key bytes, 33 more bytes) on
 * each connection and when a key changes.
 */
public class WNElectronicKeylockTest
{
    private static final byte[] KEY = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x0a };
    private static final byte[] NO_KEY = new byte[6];

    private final Keylock keylock = new Keylock();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private DevicePeer device;

    static byte[] message( byte[] key)
    {
        byte[] message = new byte[44];
        System.arraycopy( new byte[] { 0x01, 0x01, 0x16, 0x41, 0x57 }, 0, message, 0, 5);
        System.arraycopy( key, 0, message, 5, 6);
        return message;
    }

    private void open( String logicalName, byte[] greeting) throws Exception
    {
        device = new DevicePeer( b -> ( b == 0x05) ? message( KEY) : null).pointAt( logicalName);
        device.greeting = greeting;
        keylock.addDirectIOListener( events::add);
        keylock.addStatusUpdateListener( events::add);
        keylock.open( logicalName);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( keylock.getState() != JposConst.JPOS_S_CLOSED)
            {
                keylock.close();
            }
        }
        finally
        {
            if( null != device)
            {
                device.close();
            }
        }
    }

    private DirectIOEvent nextDirectIOEvent() throws InterruptedException
    {
        JposEvent event = events.poll( 2, TimeUnit.SECONDS);
        assertTrue( String.valueOf( event), event instanceof DirectIOEvent);
        assertTrue( events.poll( 2, TimeUnit.SECONDS) instanceof jpos.events.StatusUpdateEvent);
        return (DirectIOEvent) event;
    }

    @Test
    public void openEnableClaimClose() throws Exception
    {
        open( "KeylockSer", message( KEY));
        keylock.setDeviceEnabled( true);
        assertTrue( keylock.getDeviceEnabled());
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> keylock.claim( 1000));
        keylock.close();
        assertEquals( JposConst.JPOS_S_CLOSED, keylock.getState());
    }

    @Test
    public void enableWaitsForTheKeylocksMessageEachTime() throws Exception
    {
        open( "KeylockSer", message( KEY));
        keylock.setDeviceEnabled( true);
        keylock.setDeviceEnabled( false);
        device.greeting = null;
        assertFails( JposConst.JPOS_E_TIMEOUT, -1, () -> keylock.setDeviceEnabled( true));
        assertFalse( keylock.getDeviceEnabled());
    }

    @Test
    public void keyInsertedChangedAndRemoved() throws Exception
    {
        open( "KeylockSer", message( NO_KEY));
        keylock.setDeviceEnabled( true);
        assertEquals( 0, nextDirectIOEvent().getData());

        device.send( message( KEY));
        DirectIOEvent inserted = nextDirectIOEvent();
        assertEquals( 0, inserted.getEventNumber());
        assertEquals( 1, inserted.getData());
        assertArrayEquals( new int[] { 0x12, 0x34, 0x56, 0x78, -112, 0x0a }, (int[]) inserted.getObject());
        assertArrayEquals( KEY, keylock.getElectronicKeyValue());

        device.send( message( KEY));
        assertNull( events.poll( 500, TimeUnit.MILLISECONDS));

        device.send( message( NO_KEY));
        assertEquals( 0, nextDirectIOEvent().getData());
        assertArrayEquals( NO_KEY, keylock.getElectronicKeyValue());
    }

    @Test
    public void waitForKeylockChangeReturnsOnAChangeAndTimesOut() throws Exception
    {
        open( "KeylockSer", message( NO_KEY));
        keylock.setDeviceEnabled( true);
        assertFails( JposConst.JPOS_E_TIMEOUT, -1, () -> keylock.waitForKeylockChange( 0, 300));
        new Thread( () -> {
            try { Thread.sleep( 300); device.send( message( KEY)); } catch( Exception e) { }
        }).start();
        keylock.waitForKeylockChange( 0, 3000);
        assertArrayEquals( KEY, keylock.getElectronicKeyValue());
    }

    @Test
    public void aMessageWithoutTheHeaderIsAnErrorEvent() throws Exception
    {
        // jpos.Keylock drops ErrorEvents, so the test takes the service's events itself.
        device = new DevicePeer( b -> null).pointAt( "KeylockSer");
        device.greeting = message( NO_KEY);
        jpos.services.KeylockService113 service = (jpos.services.KeylockService113) JoinedService.connect( "KeylockSer");
        service.open( "KeylockSer", JoinedService.collecting( events, keylock));
        try
        {
            service.setDeviceEnabled( true);
            nextDirectIOEvent();
            device.send( new byte[20]);
            JposEvent event = events.poll( 2, TimeUnit.SECONDS);
            assertTrue( String.valueOf( event), event instanceof jpos.events.ErrorEvent);
        }
        finally
        {
            service.close();
        }
    }

    @Test
    public void aGoodMessageAfterAGarbledOneIsRead() throws Exception
    {
        open( "KeylockSer", message( NO_KEY));
        keylock.setDeviceEnabled( true);
        nextDirectIOEvent();
        device.send( new byte[44]);
        Thread.sleep( 300);
        device.send( message( KEY));
        assertEquals( 1, nextDirectIOEvent().getData());
    }

    @Test
    public void aMessageWhoseHeaderEndsAFullBufferIsRead() throws Exception
    {
        open( "KeylockSer", message( NO_KEY));
        keylock.setDeviceEnabled( true);
        nextDirectIOEvent();
        byte[] noiseAndHeader = new byte[44];
        System.arraycopy( message( KEY), 0, noiseAndHeader, 34, 10);
        device.send( noiseAndHeader);
        Thread.sleep( 300);
        device.send( java.util.Arrays.copyOfRange( message( KEY), 10, 44));
        assertEquals( 1, nextDirectIOEvent().getData());
    }

    @Test
    public void directIOCommands() throws Exception
    {
        open( "KeylockSer", message( KEY));
        keylock.setDeviceEnabled( true);
        Object[] list = new Object[2];
        keylock.directIO( 999, null, list);
        assertArrayEquals( new int[] { 999, 1, 2 }, (int[]) list[0]);

        int[] key = new int[6];
        keylock.directIO( 1, key, null);
        assertArrayEquals( new int[] { 0x12, 0x34, 0x56, 0x78, -112, 0x0a }, key);

        keylock.directIO( 2, key, null);
        assertEquals( "\u0005", device.received( 1));
    }

    @Test
    public void dmiInfoReachesTheCimAdapter() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            open( "KeylockSerDMI", message( KEY));
            keylock.setDeviceEnabled( true);
            keylock.close();
            assertTrue( cim.toString(), cim.toString().contains( "CONF_OPENNAME=KeylockSerDMI"));
            assertTrue( cim.toString(), cim.toString().contains( "ElectronicKeylock is online"));
            assertTrue( cim.toString(), cim.toString().contains( "ElectronicKeylock is closed"));
        }
    }

    @Test
    public void theMBeanShowsTheKeyAndGoesWithClose() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName( "com.wn.retail.jpos113:type=WNElectronicKeylock,name=\"KeylockSer\"");
        open( "KeylockSer", message( KEY));
        assertTrue( server.isRegistered( name));
        keylock.setDeviceEnabled( true);
        nextDirectIOEvent();
        assertEquals( 2100, server.getAttribute( name, "DeviceState"));
        keylock.close();
        assertFalse( server.isRegistered( name));
        keylock.open( "KeylockSer");
        assertTrue( server.isRegistered( name));
    }
}
