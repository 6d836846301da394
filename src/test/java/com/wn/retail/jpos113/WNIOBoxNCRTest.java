/*
 * Drives the IOBox service through jpos.ToneIndicator with a HidPeer playing the box. start opens,
 * claims and enables the control and checks that enabling sends the feature report 07 00, so each
 * test begins with that report consumed and device.next() returning later ones in order. The
 * directIO helper passes a fresh one-element data array and whatever object the command needs;
 * DirectIO, status and output-complete events share one queue read by nextEvent.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.ToneIndicator;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The IOBox WNIOBoxNCR through jpos.ToneIndicator, the test jpos.xml (USBHIDCommDevice over the
 * HID simulator) and a HidPeer as the IOBox, which gets feature reports and sends input reports.
 * MEI_COIN_ACCEPTOR (alias COININ) is MEI 3, MEI_NOTE_ACCEPTOR (alias BIM) MEI 1.
 */
public class WNIOBoxNCRTest
{
    private final ToneIndicator iobox = new ToneIndicator();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private HidPeer device;

    private void start( String logicalName) throws Exception
    {
        device = new HidPeer().pointAt( logicalName);
        iobox.addDirectIOListener( events::add);
        iobox.addStatusUpdateListener( events::add);
        iobox.addOutputCompleteListener( events::add);
        iobox.open( logicalName);
        iobox.claim( 1000);
        iobox.setDeviceEnabled( true);
        assertEquals( "F 07 00", device.next());
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( iobox.getState() != JposConst.JPOS_S_CLOSED)
            {
                iobox.close();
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

    private JposEvent nextEvent() throws InterruptedException
    {
        JposEvent event = events.poll( 2, TimeUnit.SECONDS);
        // Fails with "no event" after two seconds instead of returning null, so a missing event is
        // reported here rather than as a NullPointerException at the caller's cast and getter.
        assertTrue( "no event", null != event);
        return event;
    }

    private void directIO( int command, Object object) throws jpos.JposException
    {
        // The int[] data argument is never read back, so these tests check only the object
        // argument, the reports and the events.
        iobox.directIO( command, new int[1], object);
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception
    {
        start( "IOBox");
        iobox.setDeviceEnabled( false);
        // Disabling sends the same 07 00 report as enabling.
        assertEquals( "F 07 00", device.next());
        iobox.release();
        iobox.close();
        assertEquals( JposConst.JPOS_S_CLOSED, iobox.getState());
    }

    @Test
    public void poleLightWithStatusUpdateEvents() throws Exception
    {
        start( "IOBox");
        // Six commands go out before any check; each sends one 07 feature report and fires a
        // StatusUpdateEvent with status 2, and the loop pairs them in issue order: 30 gives 02, 34
        // gives 04, 32 gives 08, 44 gives 01, 45 gives 00 and 9 with "1" gives 04.
        directIO( 30, null);
        directIO( 34, null);
        directIO( 32, null);
        directIO( 44, null);
        directIO( 45, null);
        directIO( 9, "1");
        for( String report : new String[] { "F 07 02", "F 07 04", "F 07 08", "F 07 01", "F 07 00", "F 07 04" })
        {
            assertEquals( report, device.next());
            assertEquals( 2, ((StatusUpdateEvent) nextEvent()).getStatus());
        }
    }

    @Test
    public void poleLightAndCouponWithSensorEvents() throws Exception
    {
        // IOBoxSensor turns light commands into DirectIOEvents: 30 fires event 96 with data 1 and
        // 31 the same event with data 0.
        start( "IOBoxSensor");
        directIO( 30, null);
        DirectIOEvent red = (DirectIOEvent) nextEvent();
        assertEquals( 96, red.getEventNumber());
        assertEquals( 1, red.getData());
        directIO( 31, null);
        assertEquals( 0, ((DirectIOEvent) nextEvent()).getData());

        // Input report 0x24 fires event 91 with data 1, and directIO 20 then shows 0x10 in status
        // byte 0; after input 0x20 the event carries 0 and directIO 21 shows 0 there. The one
        // 48-byte buffer serves both reads.
        device.input( 0x24);
        DirectIOEvent coupon = (DirectIOEvent) nextEvent();
        assertEquals( 91, coupon.getEventNumber());
        assertEquals( 1, coupon.getData());
        byte[] status = new byte[48];
        directIO( 20, status);
        assertEquals( 0x10, status[0]);
        device.input( 0x20);
        assertEquals( 0, ((DirectIOEvent) nextEvent()).getData());
        directIO( 21, status);
        assertEquals( 0, status[0]);
    }

    @Test
    public void meiLamps() throws Exception
    {
        start( "IOBox");
        // Each MEI command sends one 09 feature report with seven more bytes. COININ is MEI 3 per
        // the class comment, and its report starts 03; directIO 11 with the single field "4" is
        // refused with JPOS_E_ILLEGAL.
        directIO( 11, "4,3");
        assertEquals( "F 09 0b e8 03 90 01 64 00", device.next());
        directIO( 11, "COININ,A");
        assertEquals( "F 09 03 00 00 00 00 00 00", device.next());
        directIO( 70, null);
        assertEquals( "F 09 09 e8 03 e8 03 00 00", device.next());
        directIO( 51, null);
        assertEquals( "F 09 01 00 00 00 00 00 00", device.next());
        directIO( 36, "1");
        assertEquals( "F 09 09 e8 03 40 06 90 01", device.next());
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> directIO( 11, "4"));
    }

    @Test
    public void commandList() throws Exception
    {
        start( "IOBox");
        Object[] list = { new int[100], new String[100] };
        // directIO 999 fills list[0] with command numbers, the first being 999 itself.
        directIO( 999, list);
        assertEquals( 999, ((int[]) list[0])[0]);
    }

    @Test
    public void tonesSyncAsyncAndImmediate() throws Exception
    {
        start( "IOBox");
        // Tone 2 lasts 0 ms, so only tone 1's 200 ms counts, and the synchronous sound(1, 0) must
        // block at least that long.
        iobox.setTone1Duration( 200);
        iobox.setTone2Duration( 0);
        long start = System.currentTimeMillis();
        iobox.sound( 1, 0);
        assertTrue( System.currentTimeMillis() - start >= 200);

        // In async mode the OutputCompleteEvent carries the ID that getOutputID gives right after
        // sound. A JPOS_FOREVER sound gives no event within a second, and soundImmediate is then
        // called with it outstanding.
        iobox.setAsyncMode( true);
        iobox.sound( 1, 0);
        int id = iobox.getOutputID();
        assertEquals( id, ((OutputCompleteEvent) nextEvent()).getOutputID());
        iobox.sound( JposConst.JPOS_FOREVER, 0);
        assertNull( events.poll( 1, TimeUnit.SECONDS));
        iobox.soundImmediate();
    }

    @Test
    public void dmiInfoReachesTheCimAdapter() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            // start has already enabled the control, so the entries are expected to hold the
            // enabled message as well as the open name.
            start( "IOBoxDMI");
            iobox.close();
            assertTrue( cim.toString(), cim.toString().contains( "CONF_OPENNAME=IOBoxDMI"));
            assertTrue( cim.toString(), cim.toString().contains( "ToneIndicator is enabled"));
        }
    }
}
