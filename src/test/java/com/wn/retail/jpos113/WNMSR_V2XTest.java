/*
 * Tests the motorised WNMSR_V2X reader service end to end through jpos.MSR, and in two tests
 * through the service object itself. A HidPeer answers as V2xReader, which records each command it
 * receives in a queue; sent() drains that queue, so tests compare the exact command sequences
 * caused by enable, disable, card reading and directIO calls. Cards are read by waiting until the
 * reader has been armed and then changing its status. Failure cases replace device.answer with
 * lambdas that give no reply or a refusal to chosen commands. Data, error, DirectIO and status
 * events all go into one queue that nextEvent polls.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The motorised magnetic stripe reader WNMSR_V2X through jpos.MSR, the test jpos.xml
 * (USBHIDCommDevice over the HID simulator) and a HidPeer answering as the reader (V2xReader).
 */
public class WNMSR_V2XTest
{
    /**
     * 44 characters, shorter than the ICM330 test's track 1.
     */
    private static final String TRACK1 = "B4111111111111111^DOE/JOHN Q.MR^2512101DISC1";
    private static final String TRACK2 = "4111111111111111=2512101DISC2";

    private final MSR msr = new MSR();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    private final V2xReader reader = new V2xReader();
    private HidPeer device;

    /**
     * Stops after claim so tests can set PowerNotify or break enabling before setDeviceEnabled;
     * start adds the enable.
     */
    private void open( String logicalName) throws Exception
    {
        device = new HidPeer().pointAt( logicalName);
        device.strings.put( 0x80, "SN4711");
        device.answer = reader;
        msr.addDataListener( events::add);
        msr.addErrorListener( events::add);
        msr.addDirectIOListener( events::add);
        // Status updates are queued as well; countersReachTheCimAdapterAndPowerIsReported expects
        // a power event first.
        msr.addStatusUpdateListener( events::add);
        msr.open( logicalName);
        msr.claim( 1000);
    }

    private void start( String logicalName) throws Exception
    {
        open( logicalName);
        msr.setDeviceEnabled( true);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( msr.getState() != JposConst.JPOS_S_CLOSED)
            {
                msr.close();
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

    /** The commands sent since the last call. */
    private List<String> sent()
    {
        List<String> commands = new ArrayList<String>();
        // drainTo empties the queue, so each call returns only what came in since the previous
        // call; tests also call it just to throw away earlier commands.
        reader.commands.drainTo( commands);
        return commands;
    }

    private JposEvent nextEvent() throws InterruptedException
    {
        // Waits at most 5 seconds; a null result fails the test with "no event".
        JposEvent event = events.poll( 5, TimeUnit.SECONDS);
        assertTrue( "no event", null != event);
        return event;
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception
    {
        start( "MsrV2X");
        // the read thread may have polled (C10) already
        assertTrue( sent().toString().startsWith( "[C000B, CN2111, C10, C11, CL0, CV0, CV1, CV2, CN0, Cu0031, Cu11, Cu12, CQ0, CM0"));
        msr.setDeviceEnabled( false);
        // The disable's own commands must close the list.
        assertTrue( sent().toString().endsWith( "C30, CQ0, CM0]"));
        msr.release();
        msr.close();
        assertEquals( JposConst.JPOS_S_CLOSED, msr.getState());
    }

    @Test
    public void openStillWorksAfterAHarmlessMistake() throws Exception
    {
        device = new HidPeer().pointAt( "MsrV2X");
        device.answer = reader;
        jpos.services.MSRService113 service = (jpos.services.MSRService113) JoinedService.connect( "MsrV2X");
        assertFails( JposConst.JPOS_E_CLOSED, -1, () -> service.claim( 1000));
        // Opened with null callbacks, since this test only checks that open still works after the
        // refused claim.
        service.open( "MsrV2X", null);
        service.close();
    }

    @Test
    public void retailModeReadsACardAndEjectsIt() throws Exception
    {
        reader.tracks[0] = TRACK1;
        reader.tracks[1] = TRACK2;
        start( "MsrV2X");
        msr.setDecodeData( true);
        msr.setParseDecodeData( true);
        // Discards the enable's commands so the list read later starts with the data event arming.
        sent();
        msr.setDataEventEnabled( true);
        // Waits at most 100 × 20 ms = 2 s for "C:5101" to be sent before changing the status.
        for( int i = 0; i < 100 && !reader.commands.contains( "C:5101"); i++) Thread.sleep( 20); // armed
        // Once the reader is armed, this status change leads to the DataEvent polled next.
        reader.status = "02";
        DataEvent data = (DataEvent) nextEvent();
        // Low byte is the track 1 length, high byte the track 2 length: 44 | 29 << 8 = 44 + 7424 =
        // 7468.
        assertEquals( TRACK1.length() | TRACK2.length() << 8, data.getStatus());
        List<String> commands = sent();
        assertTrue( commands.toString(), commands.contains( "C:5101"));
        // The test only checks order: "C6p7" must come before "C30" in the command list.
        assertTrue( commands.toString(), commands.indexOf( "C6p7") < commands.indexOf( "C30"));
        assertEquals( TRACK1, new String( msr.getTrack1Data()));
        assertEquals( TRACK2, new String( msr.getTrack2Data()));
        assertEquals( "4111111111111111", msr.getAccountNumber());
        assertEquals( "DOE", msr.getSurname());
        assertEquals( "JOHN", msr.getFirstName());
        assertEquals( "2512", msr.getExpirationDate());
        assertEquals( "101", msr.getServiceCode());
        assertEquals( "DISC1", new String( msr.getTrack1DiscretionaryData()));
        assertEquals( "DISC2", new String( msr.getTrack2DiscretionaryData()));
    }

    @Test
    public void aFailedAutoDisableGivesAnErrorEventAndTheStateFromBefore() throws Exception
    {
        reader.tracks[1] = TRACK2;
        start( "MsrV2X");
        msr.setAutoDisable( true);
        int[] asked = { 0 };
        // The counter only counts commands with 'Q' at index 4, so the first one after the swap is
        // answered. The second and later ones get an empty array of reports.
        device.answer = command -> ( command[4] == 'Q' && ++asked[0] > 1) ? new byte[0][] : reader.apply( command); // the disable's CQ0 and on
        msr.setDataEventEnabled( true);
        for( int i = 0; i < 100 && !reader.commands.contains( "C:5101"); i++) Thread.sleep( 20); // armed
        reader.status = "02";
        assertTrue( nextEvent() instanceof DataEvent);
        msr.setDataEventEnabled( true);   // the input ErrorEvent waits for it
        ErrorEvent error = (ErrorEvent) events.poll( 10, TimeUnit.SECONDS);
        // 255 is the extended code expected when the disable command goes unanswered.
        assertEquals( 255, error.getErrorCodeExtended());
        for( int i = 0; i < 50 && msr.getState() != JposConst.JPOS_S_IDLE; i++) Thread.sleep( 20); // postErrorEvent follows
        assertEquals( JposConst.JPOS_S_IDLE, msr.getState());
    }

    /**
     * A 60-second limit turns a hanging enable into a failed test.
     */
    @Test( timeout = 60000)
    public void anEnableAfterAFailedOneSetsTheReaderUpAgain() throws Exception
    {
        open( "MsrV2X");
        // Commands with '1' then '0' at indexes 4 and 5 get no reply, so this first enable must
        // fail and leave the device disabled.
        device.answer = command -> ( command[4] == '1' && command[5] == '0') ? new byte[0][] : reader.apply( command); // no status answer
        assertFails( JposConst.JPOS_E_FAILURE, -1, () -> msr.setDeviceEnabled( true));
        assertFalse( msr.getDeviceEnabled());
        // This time every reset command is answered with an 'N' reply built by V2xReader.reply,
        // and the second enable must fail too.
        device.answer = command -> ( command[3] == 'C' && command[4] == '0' && command[5] == '0') ? new byte[][] { V2xReader.reply( 'N', "00", "10", "") } : reader.apply( command); // every reset refused
        assertFails( JposConst.JPOS_E_FAILURE, -1, () -> msr.setDeviceEnabled( true));
        assertFalse( msr.getDeviceEnabled());
        device.answer = reader;
        // Drops the commands from the two failed attempts.
        sent();
        msr.setDeviceEnabled( true);
        // With the normal answers back, the enable must start the full setup again from "C000B"
        // rather than treat the reader as set up.
        assertTrue( sent().toString().startsWith( "[C000B"));
    }

    @Test
    public void bankingModeWatchesForAnInsertedCard() throws Exception
    {
        start( "MsrV2XBanking");
        sent();
        // "MsrV2XBanking" is the configuration used; directIO 101 with 3000 in object[1] must end
        // the commands with "C:5101, C91004".
        msr.directIO( 101, new int[1], new Object[] { null, 3000 });
        Thread.sleep( 300);
        assertTrue( sent().toString().endsWith( "C:5101, C91004]"));
        reader.status = "02";
        // An unsolicited input report from the peer, which the service must turn into
        // DirectIOEvent 101 with data 1.
        device.input( V2xReader.reply( 'P', "91", "00", ""));
        DirectIOEvent inserted = (DirectIOEvent) nextEvent();
        assertEquals( 101, inserted.getEventNumber());
        assertEquals( 1, inserted.getData());
        msr.directIO( 102, new int[1], new Object[2]);
        // contains rather than an exact list, since other commands may be sent too.
        assertTrue( sent().contains( "C:1"));
        Object[] list = new Object[2];
        msr.directIO( 999, new int[1], list);
        // The first entry of the command list returned by directIO 999 must be 101.
        assertEquals( 101, ((int[]) list[0])[0]);
    }

    @Test
    public void directIOCommands() throws Exception
    {
        start( "MsrV2X");
        sent();
        // Each command is sent with an empty two-element object, and only the set of resulting
        // commands is checked, not their order.
        int[] commands = { 103, 104, 106, 107, 108, 109, 113, 114 };
        for( int command : commands)
        {
            msr.directIO( command, new int[1], new Object[2]);
        }
        List<String> text = sent();
        assertTrue( text.toString(), text.containsAll( java.util.Arrays.asList( "C30", "C31", "CM0", "CQ0", "CQ1", "C000B", "C10", "C41")));
        msr.directIO( 110, new int[1], new Object[2]);
        assertTrue( sent().contains( "E"));
        // The raw frame in object[0] is sent as given; the reader records it as the command "C11".
        msr.directIO( 111, new int[1], new Object[] { new byte[] { 0x02, 0x00, 0x03, 'C', '1', '1' }, null });
        assertTrue( sent().contains( "C11"));
    }

    @Test
    public void checkHealthGivesTheReleaseDate() throws Exception
    {
        start( "MsrV2X");
        msr.checkHealth( JposConst.JPOS_CH_INTERNAL);
        // The health text is also the message shown if the assertion fails.
        assertTrue( msr.getCheckHealthText(), msr.getCheckHealthText().contains( "release date : 2010-02-20"));
    }

    @Test
    public void aDeviceErrorLeavesTheNextCardAlone() throws Exception
    {
        reader.tracks[1] = TRACK2;
        device = new HidPeer().pointAt( "MsrV2X");
        device.answer = reader;
        jpos.services.MSRService113 service = (jpos.services.MSRService113) JoinedService.connect( "MsrV2X");
        // Events from the service go into the same events queue through JoinedService.collecting.
        service.open( "MsrV2X", JoinedService.collecting( events, msr));
        try
        {
            service.claim( 1000);
            service.setDeviceEnabled( true);
            service.setDataEventEnabled( true);
            ((com.wn.retail.jpos113.dcal.DCALEventListener) service).errorOccurred( JposConst.JPOS_E_FAILURE, 0xFF, "auto disable failed");
            assertTrue( nextEvent() instanceof ErrorEvent);
            for( int i = 0; i < 50 && service.getState() != JposConst.JPOS_S_IDLE; i++) Thread.sleep( 20); // postErrorEvent follows
            assertEquals( JposConst.JPOS_S_IDLE, service.getState());
            // The device error must not stop the next card, whose status change must still give a
            // DataEvent.
            reader.status = "02";
            assertTrue( nextEvent() instanceof DataEvent);
        }
        finally
        {
            service.close();
        }
    }

    @Test
    public void countersReachTheCimAdapterAndPowerIsReported() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            open( "MsrV2XDMI");
            // JavaPOS only accepts PowerNotify while the device is disabled, which is why this
            // test uses open and enables afterwards.
            msr.setPowerNotify( JposConst.JPOS_PN_ENABLED);
            msr.setDeviceEnabled( true);
            assertEquals( JposConst.JPOS_SUE_POWER_ONLINE, ((StatusUpdateEvent) nextEvent()).getStatus());
            assertTrue( cim.toString(), cim.toString().contains( "STAT_C_MAGNETIC_HEAD_PASSINGS=384"));
        }
    }
}
