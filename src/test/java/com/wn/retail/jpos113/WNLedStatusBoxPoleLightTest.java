/*
 * Drives the LED status box pole light service through jpos.ToneIndicator with a DevicePeer that
 * records what the service writes. start opens, claims and enables; enabling writes A\r\n, so that
 * line heads each test's expected text. Light commands go through directIO with a throw-away
 * int[1] and, where needed, a string or a status buffer; events from all three listeners share one
 * queue read by nextEvent.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertArrayEquals;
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
 * The LED status box pole light WNLedStatusBoxPoleLight through jpos.ToneIndicator, the test
 * jpos.xml and a DevicePeer as the box, which receives a line of letters for each light.
 */
public class WNLedStatusBoxPoleLightTest
{
    private final ToneIndicator light = new ToneIndicator();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private DevicePeer box;

    private void start( String logicalName) throws Exception
    {
        // The answer function returns null for every byte it gets.
        box = new DevicePeer( b -> null).pointAt( logicalName);
        light.addDirectIOListener( events::add);
        light.addStatusUpdateListener( events::add);
        light.addOutputCompleteListener( events::add);
        light.open( logicalName);
        light.claim( 1000);
        light.setDeviceEnabled( true);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( light.getState() != JposConst.JPOS_S_CLOSED)
            {
                light.close();
            }
        }
        finally
        {
            if( null != box)
            {
                box.close();
            }
        }
    }

    private JposEvent nextEvent() throws InterruptedException
    {
        JposEvent event = events.poll( 2, TimeUnit.SECONDS);
        assertTrue( "no event", null != event);
        return event;
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception
    {
        start( "LedBox");
        // received(3) gives the first three characters written, the A\r\n line that enabling
        // sends.
        assertEquals( "A\r\n", box.received( 3));
        light.setDeviceEnabled( false);
        light.release();
        light.close();
        assertEquals( JposConst.JPOS_S_CLOSED, light.getState());
    }

    @Test
    public void lightsThroughDirectIOWithStatusUpdateEvents() throws Exception
    {
        start( "LedBox");
        int[] data = new int[1];
        // Seven directIO calls are checked against six lines after the enable's line, each A
        // followed by the letters of the lit lights, and six StatusUpdateEvents with status 2 are
        // then read.
        light.directIO( 30, data, null);
        light.directIO( 32, data, null);
        light.directIO( 34, data, null);
        light.directIO( 44, data, null);
        light.directIO( 45, data, null);
        light.directIO( 8, data, "1");
        light.directIO( 3, data, "0");
        assertEquals( "A\r\nAR\r\nAG\r\nARG\r\nARGB\r\nA\r\nAR\r\n", box.received( 30));
        for( int i = 0; i < 6; i++)
        {
            assertEquals( 2, ((StatusUpdateEvent) nextEvent()).getStatus());
        }
    }

    @Test
    public void sensorEventsAndYellowAsBlue() throws Exception
    {
        // LedBoxSensor fires DirectIOEvent 97 with data 1 for directIO 34 and data 0 for 35, and
        // event 98 for directIO 10; the written lines show yellow lit as B and command 10 writing
        // G.
        start( "LedBoxSensor");
        int[] data = new int[1];
        light.directIO( 34, data, null);
        DirectIOEvent yellow = (DirectIOEvent) nextEvent();
        assertEquals( 97, yellow.getEventNumber());
        assertEquals( 1, yellow.getData());
        light.directIO( 35, data, null);
        assertEquals( 0, ((DirectIOEvent) nextEvent()).getData());
        light.directIO( 10, data, "1");
        assertEquals( 98, ((DirectIOEvent) nextEvent()).getEventNumber());
        assertEquals( "A\r\nAB\r\nA\r\nAG\r\n", box.received( 15));
    }

    @Test
    public void statusBytesShowTheLitColourAndTheCommandList() throws Exception
    {
        start( "LedBox");
        light.directIO( 30, new int[1], null);
        byte[] status = new byte[48];
        light.directIO( 20, new int[1], status);
        // Status byte 6 reads 2 while the light set by directIO 30 is on and 0 after 44; byte 4
        // then reads 16.
        assertEquals( 2, status[6]);
        light.directIO( 44, new int[1], null);
        light.directIO( 21, new int[1], status);
        assertEquals( 0, status[6]);
        assertEquals( 16, status[4]);
        // Lighting again and then disabling and re-enabling leaves byte 6 at 0, so the lit colour
        // is not kept across a re-enable.
        light.directIO( 30, new int[1], null);
        light.setDeviceEnabled( false);
        light.setDeviceEnabled( true);
        light.directIO( 20, new int[1], status);
        assertEquals( 0, status[6]);

        // directIO 999 fills list[0] with command numbers; the fourth entry is 30.
        Object[] list = { new int[15], new String[15] };
        light.directIO( 999, new int[1], list);
        assertEquals( 30, ((int[]) list[0])[3]);
    }

    @Test
    public void tonesSyncAsyncAndImmediate() throws Exception
    {
        start( "LedBox");
        // Tone 2 lasts 0 ms, so the synchronous sound(1, 0) must block at least tone 1's 200 ms.
        light.setTone1Duration( 200);
        light.setTone2Duration( 0);
        long start = System.currentTimeMillis();
        light.sound( 1, 0);
        assertTrue( System.currentTimeMillis() - start >= 200);

        light.setAsyncMode( true);
        light.sound( 1, 0);
        int id = light.getOutputID();
        OutputCompleteEvent complete = (OutputCompleteEvent) nextEvent();
        assertEquals( id, complete.getOutputID());
        // The event's source is the ToneIndicator control the test holds.
        assertEquals( light, complete.getSource());
        light.sound( JposConst.JPOS_FOREVER, 0);
        // A JPOS_FOREVER sound gives no OutputCompleteEvent within a second.
        assertNull( events.poll( 1, TimeUnit.SECONDS));

        light.soundImmediate();
        // After soundImmediate, a sound with a count of 0 is refused with JPOS_E_ILLEGAL.
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> light.sound( 0, 0));
    }
}
