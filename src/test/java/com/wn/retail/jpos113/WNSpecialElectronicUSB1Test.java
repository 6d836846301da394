/*
 * Tests the WNSpecialElectronicUSB1 board service through jpos.ToneIndicator, with a HidPeer
 * playing the board. The peer answers a request whose first byte is 1 with a 48-byte state frame
 * built by state(); every other request gets no answer. Tests call directIO or the tone methods
 * and compare the output report the peer received, with trailing zero padding removed. Input
 * reports pushed through the peer must come back as status updates, DirectIO events or error
 * events in one queue. tearDown closes the board and then the peer.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.ToneIndicator;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The special electronics board WNSpecialElectronicUSB1 through jpos.ToneIndicator, the test
 * jpos.xml (the service loads the HID simulator itself) and a HidPeer as the board: 16-byte
 * output reports, 48-byte input reports. The ports drive the pole light (ECO red, LOGO yellow,
 * CRT green, RESOUT3 white), DOOR1 is the front door sensor, LIGHT1/LIGHT2 are BIM/COININ.
 */
public class WNSpecialElectronicUSB1Test
{
    /**
     * The ToneIndicator device is the route to all the board's functions; most of them are reached
     * through directIO command numbers.
     */
    private final ToneIndicator board = new ToneIndicator();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private HidPeer device;

    /** The board's state frame: no error (byte 26 0xFF), byte 10 marks it. */
    static byte[] state( int byte0)
    {
        // 48 bytes matches the first value of device.lengths, "48,16".
        byte[] frame = new byte[48];
        frame[0] = (byte) byte0;
        // Tests recognise a frame that came back from the board by reading 0x42 at index 10.
        frame[10] = 0x42;
        frame[26] = (byte) 0xff;
        return frame;
    }

    private void open( String logicalName) throws Exception
    {
        device = new HidPeer().pointAt( logicalName);
        // 48 matches the input frames built by state() and 16 the output reports in the class
        // description.
        device.lengths = "48,16";
        device.strings.put( 1, "maker");
        device.strings.put( 2, "board");
        // The string at 0x80 is the one watchdogAtEnableAndCancelAtDisable expects among the CIM
        // entries.
        device.strings.put( 0x80, "FW-1.2");
        device.strings.put( 0x81, "BL-3.4");
        // Only requests starting with byte 1 get an answer: directIO 21 sends "O 01" and receives
        // this frame.
        device.answer = request -> ( request[0] == 1) ? new byte[][] { state( 0) } : new byte[0][];
        board.addDirectIOListener( events::add);
        board.addStatusUpdateListener( events::add);
        board.open( logicalName);
        board.claim( 1000);
    }

    private void start( String logicalName) throws Exception
    {
        open( logicalName);
        board.setDeviceEnabled( true);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( board.getState() != JposConst.JPOS_S_CLOSED)
            {
                board.close();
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

    /** Runs directIO and returns the output report it sent, e.g. "O 0c ff". */
    private String sent( int command, Object object) throws Exception
    {
        // Each call expects exactly one output report; device.next returns the next one the peer
        // received.
        board.directIO( command, new int[1], object);
        String report = device.next();
        // The regex removes every trailing " 00" pair, so a padded "O 0c ff 00 00 …" becomes "O 0c
        // ff". Genuine zero bytes at the end are removed too.
        return report.replaceAll( "( 00)+$", "");
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception
    {
        open( "SpecialElectronics");
        // PowerNotify is set between claim and enable, so open is used here instead of start.
        board.setPowerNotify( JposConst.JPOS_PN_ENABLED);
        board.setDeviceEnabled( true);
        assertEquals( JposConst.JPOS_SUE_POWER_ONLINE, ((StatusUpdateEvent) events.poll( 3, TimeUnit.SECONDS)).getStatus());
        board.setDeviceEnabled( false);
        board.release();
        board.close();
        assertEquals( JposConst.JPOS_S_CLOSED, board.getState());
    }

    @Test
    public void tonesSendOneFramePerTone() throws Exception
    {
        start( "SpecialElectronics");
        board.setTone1Pitch( 440);
        board.setTone1Volume( 50);
        board.setTone1Duration( 100);
        board.setTone2Pitch( 880);
        board.setTone2Volume( 60);
        board.setTone2Duration( 200);
        board.sound( 1, 0);
        // One frame per tone: the volumes and durations set above appear as 0x32 = 50, 0x00 0x64 =
        // 100 and 0x3c = 60, 0x00 0xc8 = 200.
        assertEquals( "O 02 b8 32 00 64", device.next().replaceAll( "( 00)+$", ""));
        assertEquals( "O 02 70 3c 00 c8", device.next().replaceAll( "( 00)+$", ""));
        // soundImmediate sends only the first tone's frame.
        board.soundImmediate();
        assertEquals( "O 02 b8 32 00 64", device.next().replaceAll( "( 00)+$", ""));
        // sound with a count of 0 must be rejected with JPOS_E_ILLEGAL.
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> board.sound( 0, 0));
    }

    @Test
    public void outputsAndPoleLight() throws Exception
    {
        start( "SpecialElectronics");
        assertEquals( "O 0f ff", sent( 1, "1"));
        assertEquals( "O 10", sent( 2, "0"));
        assertEquals( "O 04 01 ff", sent( 4, "1"));
        assertEquals( "O 0c ff", sent( 30, null));
        assertEquals( "O 0e", sent( 33, null));
        assertEquals( "O 0d ff", sent( 34, null));
        // Command 9 with "1" gives the same report as command 34 with a null object.
        assertEquals( "O 0d ff", sent( 9, "1"));
        assertEquals( "O 11 ff", sent( 44, null));
        assertEquals( "O 14 ff", sent( 18, "1"));
    }

    @Test
    public void meiLamps() throws Exception
    {
        start( "SpecialElectronics");
        // The second item of the comma-separated argument is sent as a byte (9 → 09, 3 → 03); the
        // first item selects which report is sent.
        assertEquals( "O 05 09 01", sent( 11, "1,9"));
        assertEquals( "O 07 03 02", sent( 11, "12,3"));
        assertEquals( "O 06 09 01", sent( 11, "BIM,9"));
        // Command 70 with no argument gives the same report as "BIM,9" above.
        assertEquals( "O 06 09 01", sent( 70, null));
        assertEquals( "O 06 03 02", sent( 85, "3"));
    }

    @Test
    public void motorsCounterAutostopAndReboot() throws Exception
    {
        start( "SpecialElectronics");
        assertEquals( "O 09 02 ff", sent( 12, "1"));
        assertEquals( "O 10 ff", sent( 16, null));
        assertEquals( "O 1a", sent( 17, null));
        // The value "5" is sent as the byte 05.
        assertEquals( "O 1d 05", sent( 22, "5"));
        assertEquals( "O 03 00 01", sent( 23, null));
    }

    @Test
    public void getConfigWaitsForTheAnswerAndGetStateCopiesIt() throws Exception
    {
        start( "SpecialElectronics");
        byte[] config = new byte[48];
        long start = System.currentTimeMillis();
        // directIO 21 blocks until the state frame comes back; the assertion below allows it at
        // most 5 seconds.
        board.directIO( 21, new int[1], config);
        assertTrue( System.currentTimeMillis() - start < 5000);
        assertEquals( "O 01", device.next().replaceAll( "( 00)+$", ""));
        assertEquals( 0x42, config[10]);
        byte[] state = new byte[48];
        // directIO 20 fills the array from the state the board last sent, so index 10 holds 0x42
        // again.
        board.directIO( 20, new int[1], state);
        assertEquals( 0x42, state[10]);
    }

    @Test
    public void productVendorStringsAndCommandList() throws Exception
    {
        start( "SpecialElectronics");
        String[] text = new String[1];
        // Command 901 returns the string at index 2 and command 902 the one at index 1.
        board.directIO( 901, new int[1], text);
        assertEquals( "board", text[0]);
        board.directIO( 902, new int[1], text);
        assertEquals( "maker", text[0]);
        Object[] list = { new int[100], new String[100] };
        board.directIO( 999, new int[1], list);
        assertEquals( 999, ((int[]) list[0])[0]);
    }

    @Test
    public void aChangedInputReportIsAStatusUpdate() throws Exception
    {
        start( "SpecialElectronics");
        // This first report repeats the state the board already answered with; only the change of
        // byte 0 to 0x02 must produce the StatusUpdateEvent with status 2.
        device.input( state( 0));
        device.input( state( 0x02));
        JposEvent event = events.poll( 3, TimeUnit.SECONDS);
        assertEquals( 2, ((StatusUpdateEvent) event).getStatus());
    }

    @Test
    public void aDeviceErrorIsAnErrorEventAndTheBoardAnswersOn() throws Exception
    {
        start( "SpecialElectronics");
        board.addErrorListener( events::add);
        byte[] error = state( 0);
        // Index 26 holds the error byte; a value other than 0xFF must come back as an ErrorEvent
        // whose extended code is 2.
        error[26] = 2;
        device.input( error);
        JposEvent event;
        do
        {
            // Other events, such as status updates for the new frame, are skipped until an
            // ErrorEvent arrives or a 3-second poll returns null.
            event = events.poll( 3, TimeUnit.SECONDS);
        }
        while( null != event && !( event instanceof ErrorEvent));
        assertTrue( "no ErrorEvent", event instanceof ErrorEvent);
        assertEquals( 2, ((ErrorEvent) event).getErrorCodeExtended());
        byte[] config = new byte[48];
        // After the error the board must still answer directIO 21 with its frame.
        board.directIO( 21, new int[1], config);
        assertEquals( 0x42, config[10]);
    }

    @Test
    public void sensorEventsForTheFrontDoor() throws Exception
    {
        start( "SpecialElectronicsSensor");
        device.input( state( 0x10));
        DirectIOEvent door;
        do
        {
            // Every queued event is cast to DirectIOEvent and skipped until event number 93
            // arrives.
            door = (DirectIOEvent) events.poll( 3, TimeUnit.SECONDS);
        }
        while( door.getEventNumber() != 93);
        assertEquals( 1, door.getData());
    }

    @Test
    public void watchdogAtEnableAndCancelAtDisable() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            start( "SpecialElectronicsWatchdog");
            // The first report after enabling must begin with these bytes, and the first report
            // after disabling with the bytes checked below.
            assertTrue( device.next().startsWith( "O 03 00 01 00 0c"));
            board.setDeviceEnabled( false);
            assertTrue( device.next().startsWith( "O 03 00 01 ff ff"));
            assertTrue( cim.toString(), cim.toString().contains( "FW-1.2"));
        }
    }
}
