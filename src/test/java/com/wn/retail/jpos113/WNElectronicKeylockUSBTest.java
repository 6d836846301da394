/*
 * Drives the USB electronic keylock service through jpos.Keylock, with a HidPeer playing the
 * keylock and one of two answer functions chosen by logical name. Each test calls open, which sets
 * the peer's answer, HID strings and vpid before opening the control, so these are in place before
 * the service first talks to the device; tearDown then closes the control and the peer. The shared
 * field key is what either answer function reports, so a test changes the key the keylock holds by
 * reassigning it before an enable. Events from both listeners land in one queue, which
 * nextDirectIOEvent reads in order.
 */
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

import javax.management.ObjectName;

import jpos.JposConst;
import jpos.Keylock;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The USB keylock WNElectronicKeylockUSB through jpos.Keylock, the test jpos.xml and a HidPeer
 * as the keylock: an EKC keyboard keylock (USBHIDCommDeviceEKC) and an ICS-USB keylock
 * (USBHIDCommDevice). Both are asked for the key with an output report and answer with it.
 */
public class WNElectronicKeylockUSBTest
{
    /**
     * Signed Java bytes held as ints: -112 is (byte) 0x90, so the events' int[] objects compare
     * equal to this array while getElectronicKeyValue is checked against a byte array holding
     * (byte) 0x90.
     */
    private static final int[] KEY = { 0x12, 0x34, 0x56, 0x78, -112, 0x0a };

    private final Keylock keylock = new Keylock();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private HidPeer device;
    /**
     * Read by ekcKey and icsKey on whatever thread the peer calls them from, and reassigned by
     * tests between enables; volatile makes each reassignment visible to those reads. An all-zero
     * array is answered with a key event whose data is 0.
     */
    private volatile int[] key = KEY;

    /** EKC report: [0B, x, x, x, K5 .. K0, x] */
    private byte[][] ekcKey( byte[] request)
    {
        byte[] report = new byte[11];
        report[0] = 0x0b;
        // Stores the key reversed, so report[4] gets key[5] (0x0a) and report[9] gets key[0]
        // (0x12).
        for( int i = 0; i < 6; i++) report[4 + i] = (byte) key[5 - i];
        // Only a request whose first byte is 0x13 gets the report; the 11 00 01 output report that
        // enable sends first gets nothing back.
        return ( request[0] == 0x13) ? new byte[][] { report } : new byte[0][];
    }

    /** ICS-USB frame: 01 01 16 41 57 K0 .. K5 */
    private byte[][] icsKey( byte[] request)
    {
        byte[] frame = { 1, 1, 0x16, 0x41, 0x57, 0, 0, 0, 0, 0, 0 };
        // Copies the key in order after the five header bytes, so frame[5] is 0x12 and frame[10]
        // is 0x0a.
        for( int i = 0; i < 6; i++) frame[5 + i] = (byte) key[i];
        // Answers only a request starting with 05, which is what an ICS-USB enable sends; any
        // other request gets no report.
        return ( request[0] == 0x05) ? new byte[][] { frame } : new byte[0][];
    }

    private void open( String logicalName) throws Exception
    {
        device = new HidPeer().pointAt( logicalName);
        // Only the name KeylockEKC gets the EKC answer; every other name, KeylockICSUdm included,
        // gets the ICS-USB frame.
        device.answer = logicalName.equals( "KeylockEKC") ? this::ekcKey : this::icsKey;
        // String indices 2 and 0x80 and the vpid's third field turn up in
        // dmiInventoryHoldsModelSerialAndFirmware as model EKC-2, serial SN4711 and firmware 0105.
        device.strings.put( 2, "EKC-2");
        device.strings.put( 0x80, "SN4711");
        device.strings.put( 1, "maker");
        device.vpid = "x0aa7:0300:0105:00";
        keylock.addDirectIOListener( events::add);
        keylock.addStatusUpdateListener( events::add);
        keylock.open( logicalName);
    }

    @After
    public void tearDown() throws Exception
    {
        // Closing the control sits in try so the peer is still closed in finally when close
        // throws; a test that already closed the control skips the second close.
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
        // Waits three seconds, which leaves room for noAnswerWithinASecondIsNoKey, where the event
        // comes only after the peer stays silent. Each key event must be followed by a
        // StatusUpdateEvent, which is taken off the queue here so the next call starts at the next
        // key event.
        JposEvent event = events.poll( 3, TimeUnit.SECONDS);
        assertTrue( String.valueOf( event), event instanceof DirectIOEvent);
        assertTrue( events.poll( 2, TimeUnit.SECONDS) instanceof StatusUpdateEvent);
        return (DirectIOEvent) event;
    }

    @Test
    public void openWithoutDcalClassFails()
    {
        // No peer is created here, so tearDown has no device to close.
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> keylock.open( "KeylockNoDcal"));
    }

    @Test
    public void ekcEnableReadsTheKeyAndDisable() throws Exception
    {
        open( "KeylockEKC");
        keylock.setDeviceEnabled( true);
        // Enable sends two output reports in this order; only the second, 13 00 00, makes ekcKey
        // answer, so the key event follows it.
        assertEquals( "O 11 00 01", device.next());
        assertEquals( "O 13 00 00", device.next());
        DirectIOEvent event = nextDirectIOEvent();
        assertEquals( 1, event.getData());
        assertArrayEquals( KEY, (int[]) event.getObject());
        assertArrayEquals( new byte[] { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x0a }, keylock.getElectronicKeyValue());
        keylock.setDeviceEnabled( false);
        assertEquals( "O 12 00 00", device.next());
        keylock.close();
    }

    @Test
    public void icsEnableReadsTheKey() throws Exception
    {
        open( "KeylockICS");
        keylock.setDeviceEnabled( true);
        assertEquals( "O 05", device.next());
        assertArrayEquals( KEY, (int[]) nextDirectIOEvent().getObject());
    }

    @Test
    public void noAnswerWithinASecondIsNoKey() throws Exception
    {
        open( "KeylockICS");
        // Replaced after open but before enable, so the enable's request goes unanswered; an event
        // still comes, with data 0 and an all-zero key.
        device.answer = request -> new byte[0][];
        keylock.setDeviceEnabled( true);
        DirectIOEvent event = nextDirectIOEvent();
        assertEquals( 0, event.getData());
        assertArrayEquals( new int[6], (int[]) event.getObject());
    }

    @Test
    public void keyRemovedAndTheSameKeyTwice() throws Exception
    {
        open( "KeylockEKC");
        keylock.setDeviceEnabled( true);
        nextDirectIOEvent();
        // The same key again, as an EKC input report in reversed order, gives no event within 500
        // ms because it matches the key already held.
        device.input( 0x0b, 0, 0, 0, 0x0a, 0x90, 0x78, 0x56, 0x34, 0x12, 0);
        assertNull( events.poll( 500, TimeUnit.MILLISECONDS));

        // This 05 input report makes the service report the key as removed: data 0, and all-zero
        // int[] and byte[] values.
        device.input( 0x05, 0, 0, 0, 0x21);
        DirectIOEvent removed = nextDirectIOEvent();
        assertEquals( 0, removed.getData());
        assertArrayEquals( new int[6], (int[]) removed.getObject());
        assertArrayEquals( new byte[6], keylock.getElectronicKeyValue());
    }

    /** The first report after an enable is handled even when it is "no key". */
    @Test
    public void noKeyAtEnableAndKeyTakenOutWhileDisabled() throws Exception
    {
        ObjectName name = new ObjectName( "com.wn.retail.jpos113:type=WNElectronicKeylock,name=\"KeylockICS\"");
        // Starting with no key makes the first answer after enable all zeros; the test checks that
        // this still yields an event and that DeviceState then reads 2200.
        key = new int[6];
        open( "KeylockICS");
        keylock.setDeviceEnabled( true);
        assertEquals( 0, nextDirectIOEvent().getData());
        assertEquals( 2200, ManagementFactory.getPlatformMBeanServer().getAttribute( name, "DeviceState"));

        // Each disable and enable makes the keylock be asked again, so the event data follows key
        // at the time of the enable: 1 after KEY is set, 0 after it is cleared while disabled.
        key = KEY;
        keylock.setDeviceEnabled( false);
        keylock.setDeviceEnabled( true);
        assertEquals( 1, nextDirectIOEvent().getData());
        keylock.setDeviceEnabled( false);
        key = new int[6];
        keylock.setDeviceEnabled( true);
        assertEquals( 0, nextDirectIOEvent().getData());
        assertArrayEquals( new byte[6], keylock.getElectronicKeyValue());
        assertEquals( 2200, ManagementFactory.getPlatformMBeanServer().getAttribute( name, "DeviceState"));
    }

    @Test
    public void udmCompatibleGivesTheKeyAsAString() throws Exception
    {
        open( "KeylockICSUdm");
        keylock.setDeviceEnabled( true);
        Object key = nextDirectIOEvent().getObject();
        assertTrue( String.valueOf( key), key instanceof String && ((String) key).contains( ","));
    }

    @Test
    public void waitForKeylockChangeAndDirectIO() throws Exception
    {
        open( "KeylockEKC");
        keylock.setDeviceEnabled( true);
        nextDirectIOEvent();
        // Nothing changes during the 300 ms wait, so it times out; the thread below then sends the
        // removal report 300 ms later, inside the 3000 ms wait.
        assertFails( JposConst.JPOS_E_TIMEOUT, -1, () -> keylock.waitForKeylockChange( 0, 300));
        new Thread( () -> {
            // An exception in this thread is swallowed, so a failed send shows only as the 3000 ms
            // wait timing out.
            try { Thread.sleep( 300); device.input( 0x05, 0, 0, 0, 0x21); } catch( Exception e) { }
        }).start();
        keylock.waitForKeylockChange( 0, 3000);

        int[] number = new int[6];
        // directIO 1 fills the int[6] with the current key, all zeros after the removal.
        keylock.directIO( 1, number, null);
        assertArrayEquals( new int[6], number);
        Object[] list = new Object[2];
        keylock.directIO( 999, null, list);
        assertEquals( 999, ((int[]) list[0])[0]);
    }

    @Test
    public void powerNotifyReportsOnline() throws Exception
    {
        open( "KeylockICS");
        // Power notify is set before enable, so the first event queued must be the POWER_ONLINE
        // status update; a DirectIOEvent arriving first would fail the cast.
        keylock.setPowerNotify( JposConst.JPOS_PN_ENABLED);
        keylock.setDeviceEnabled( true);
        JposEvent event = events.poll( 2, TimeUnit.SECONDS);
        assertEquals( JposConst.JPOS_SUE_POWER_ONLINE, ((StatusUpdateEvent) event).getStatus());
    }

    @Test
    public void dmiInventoryHoldsModelSerialAndFirmware() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            open( "KeylockEKC");
            keylock.setDeviceEnabled( true);
            // The control is closed inside the block, before the CIM entries are read.
            keylock.close();
            assertTrue( cim.toString(), cim.toString().contains( "DEVICE_MODEL_NUMBER=EKC-2"));
            assertTrue( cim.toString(), cim.toString().contains( "DEVICE_SERIAL_NUMBER=SN4711"));
            assertTrue( cim.toString(), cim.toString().contains( "DEVICE_FIRMWARE_VERSION=0105"));
        }
    }

    @Test
    public void theMBeanIsRegisteredWhileOpen() throws Exception
    {
        ObjectName name = new ObjectName( "com.wn.retail.jpos113:type=WNElectronicKeylock,name=\"KeylockICS\"");
        open( "KeylockICS");
        assertTrue( ManagementFactory.getPlatformMBeanServer().isRegistered( name));
        keylock.close();
        assertFalse( ManagementFactory.getPlatformMBeanServer().isRegistered( name));
    }
}
