/*
 * Tests the WNMSR_ICM330 card reader service end to end, mostly through jpos.MSR. Each test points
 * a HidPeer at a logical name, and the Icm330Reader answers its command reports. The MSR is
 * opened, claimed and enabled with data and error listeners that feed one event queue. A swipe is
 * simulated by changing the reader's status for a moment; the test then takes the resulting event
 * from the queue and checks the MSR properties. Some tests drive the service object from
 * JoinedService directly and call its DCAL error callback to inject a device error, and fault
 * cases swap device.answer for a lambda that withholds replies to chosen commands.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.JposAssert.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The magnetic stripe reader WNMSR_ICM330 through jpos.MSR, the test jpos.xml
 * (USBHIDCommDevice over the HID simulator) and a HidPeer answering as the reader
 * (Icm330Reader).
 */
public class WNMSR_ICM330Test
{
    /** 57 characters: its answer (LEN 62) needs a second report */
    private static final String TRACK1 = "B4111111111111111^DOE/JOHN Q.MR^2512101DISC1234567890ABCD";
    /**
     * 29 characters long; the data tests check its length in the high byte of the DataEvent
     * status.
     */
    private static final String TRACK2 = "4111111111111111=2512101DISC2";

    private final MSR msr = new MSR();
    /**
     * Unbounded, so adding an event from the event thread never fails for capacity; tests take
     * events with timed poll calls and treat null as "no event".
     */
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    /**
     * Kept across a test so its tracks, track errors and status can be changed while the device is
     * running; the peer forwards commands to it.
     */
    private final Icm330Reader reader = new Icm330Reader();
    /**
     * Set by start or service and closed in tearDown; null if a test never created one.
     */
    private HidPeer device;

    private void start( String logicalName) throws Exception
    {
        device = new HidPeer().pointAt( logicalName);
        // The same report-length pair is used by service(), so both setups look alike to the
        // service.
        device.lengths = "64,64";
        // Serial string at index 0x80; checkHealthAndDmiInfo expects "SN0815" to reach the CIM
        // entries.
        device.strings.put( 0x80, "SN0815");
        device.answer = reader;
        // events::add makes the queue itself the listener, so data and error events arrive in the
        // order they were delivered.
        msr.addDataListener( events::add);
        msr.addErrorListener( events::add);
        msr.open( logicalName);
        // Claim must come before enabling; 1000 is the claim timeout in milliseconds.
        msr.claim( 1000);
        msr.setDeviceEnabled( true);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            // Tests such as openClaimEnableDisableReleaseClose have already closed the MSR, and
            // closing it a second time would throw.
            if( msr.getState() != JposConst.JPOS_S_CLOSED)
            {
                msr.close();
            }
        }
        finally
        {
            // The finally block closes the peer even when msr.close throws.
            if( null != device)
            {
                device.close();
            }
        }
    }

    /** A card goes in and out; returns the event that follows. */
    private JposEvent swipe() throws Exception
    {
        // Re-enabled on every call because a JavaPOS device clears DataEventEnabled once it
        // delivers a data event, so a second swipe would otherwise queue nothing.
        msr.setDataEventEnabled( true);
        // The card-in status is held for 300 ms before the card-out status is set; the 10-second
        // poll then waits for the service's answer.
        reader.status = "37";
        Thread.sleep( 300);
        reader.status = "00";
        JposEvent event = events.poll( 10, TimeUnit.SECONDS);
        assertTrue( "no event", null != event);
        return event;
    }

    @Test
    public void openClaimEnableDisableReleaseClose() throws Exception
    {
        start( "MsrIcm");
        assertTrue( msr.getDeviceEnabled());
        msr.setDeviceEnabled( false);
        msr.release();
        msr.close();
        assertEquals( JposConst.JPOS_S_CLOSED, msr.getState());
    }

    /** The service itself, with the reader behind it (JoinedService). */
    private jpos.services.MSRService113 service() throws Exception
    {
        device = new HidPeer().pointAt( "MsrIcm");
        device.lengths = "64,64";
        device.answer = reader;
        // The peer must point at "MsrIcm" before connecting, because the service reaches the
        // reader through it.
        return (jpos.services.MSRService113) JoinedService.connect( "MsrIcm");
    }

    /**
     * Passed to service.open in place of jpos.MSR's own callbacks; tests that use it poll the same
     * events queue.
     */
    private final jpos.services.EventCallbacks callbacks = JoinedService.collecting( events, msr);

    @Test
    public void openStillWorksAfterAHarmlessMistake() throws Exception
    {
        jpos.services.MSRService113 service = service();
        // Claiming before open must fail with JPOS_E_CLOSED, and the open that follows must still
        // succeed.
        assertFails( JposConst.JPOS_E_CLOSED, -1, () -> service.claim( 1000));
        service.open( "MsrIcm", callbacks);
        service.close();
    }

    @Test
    public void aDeviceErrorLeavesTheNextCardAlone() throws Exception
    {
        reader.tracks[1] = TRACK2;
        jpos.services.MSRService113 service = service();
        service.open( "MsrIcm", callbacks);
        try
        {
            service.claim( 1000);
            service.setDeviceEnabled( true);
            service.setDataEventEnabled( true);
            ((com.wn.retail.jpos113.dcal.DCALEventListener) service).errorOccurred( JposConst.JPOS_E_FAILURE, 0xFF, "auto disable failed");
            // The error injected through errorOccurred must come out as the first event, within 2
            // seconds.
            assertTrue( events.poll( 2, TimeUnit.SECONDS) instanceof ErrorEvent);
            // Waits at most 50 × 20 ms = 1 s for the state to return to idle before asserting it.
            for( int i = 0; i < 50 && service.getState() != JposConst.JPOS_S_IDLE; i++) Thread.sleep( 20); // postErrorEvent follows
            assertEquals( JposConst.JPOS_S_IDLE, service.getState());
            // A swipe done by hand, without swipe(), because data events were enabled on the
            // service above.
            reader.status = "37";
            Thread.sleep( 300);
            reader.status = "00";
            assertTrue( events.poll( 5, TimeUnit.SECONDS) instanceof DataEvent);
        }
        finally
        {
            service.close();
        }
    }

    @Test
    public void aFailedAutoDisableGivesAnErrorEventAndTheStateFromBefore() throws Exception
    {
        reader.tracks[1] = TRACK2;
        start( "MsrIcm");
        msr.setAutoDisable( true);
        int[] asked = { 0 };
        // The counter is only checked and incremented for commands with 'f' at index 4, so the
        // first such command after this swap is still answered by the reader. The second and later
        // ones get an empty array of reports.
        device.answer = command -> ( command[4] == 'f' && ++asked[0] > 1) ? new byte[0][] : reader.apply( command); // the disable's Cf0 and on
        assertTrue( swipe() instanceof DataEvent);
        msr.setDataEventEnabled( true);   // the input ErrorEvent waits for it
        ErrorEvent error = (ErrorEvent) events.poll( 10, TimeUnit.SECONDS);
        // 255 is the extended code expected for the unanswered disable command.
        assertEquals( 255, error.getErrorCodeExtended());
        for( int i = 0; i < 50 && msr.getState() != JposConst.JPOS_S_IDLE; i++) Thread.sleep( 20); // postErrorEvent follows
        assertEquals( JposConst.JPOS_S_IDLE, msr.getState());
    }

    @Test
    public void aCardGivesItsTracksAndFields() throws Exception
    {
        reader.tracks[0] = TRACK1;
        reader.tracks[1] = TRACK2;
        start( "MsrIcm");
        msr.setTracksToRead( jpos.MSRConst.MSR_TR_1_2);
        msr.setDecodeData( true);
        msr.setParseDecodeData( true);
        DataEvent data = (DataEvent) swipe();
        // The low byte holds the track 1 length and the high byte the track 2 length: 57 | 29 << 8
        // = 57 + 7424 = 7481.
        assertEquals( TRACK1.length() | TRACK2.length() << 8, data.getStatus());
        assertEquals( TRACK1, new String( msr.getTrack1Data()));
        assertEquals( TRACK2, new String( msr.getTrack2Data()));
        // The parsed fields come from TRACK1, e.g. "DOE/JOHN Q.MR" is split into surname, first
        // name, middle initial and title.
        assertEquals( "4111111111111111", msr.getAccountNumber());
        assertEquals( "DOE", msr.getSurname());
        assertEquals( "JOHN", msr.getFirstName());
        assertEquals( "Q", msr.getMiddleInitial());
        assertEquals( "MR", msr.getTitle());
        assertEquals( "2512", msr.getExpirationDate());
        assertEquals( "101", msr.getServiceCode());
        assertEquals( "DISC1234567890ABCD", new String( msr.getTrack1DiscretionaryData()));
        assertEquals( "DISC2", new String( msr.getTrack2DiscretionaryData()));
    }

    @Test
    public void aTrackErrorGivesAnErrorEventAndTheNextCardComes() throws Exception
    {
        reader.tracks[0] = TRACK1;
        // A track error for track 1 only; clearing it to null below lets the next swipe read
        // normally.
        reader.trackErrors[0] = "21";
        start( "MsrIcm");
        msr.setTracksToRead( jpos.MSRConst.MSR_TR_1);
        assertTrue( swipe() instanceof ErrorEvent);
        reader.trackErrors[0] = null;
        assertTrue( swipe() instanceof DataEvent);
    }

    @Test
    public void directIOCommands() throws Exception
    {
        start( "MsrIcm");
        // Room for up to 20 command numbers and 20 texts; the test only needs 108 somewhere in the
        // returned int array.
        Object[] list = { new int[20], new String[20] };
        msr.directIO( 999, new int[1], list);
        assertTrue( java.util.Arrays.stream( (int[]) list[0]).anyMatch( c -> c == 108));
        Object[] position = new Object[2];
        msr.directIO( 101, new int[1], position);
        assertEquals( 0, position[1]);
        // Clears earlier reports so the loop below looks only at what follows directIO 103.
        device.reports.clear();
        msr.directIO( 103, new int[1], new Object[] { null, 0 });
        String sent;
        do
        {
            // Reports with the first prefix are skipped; the first report of any other form must
            // be the one expected from directIO 103.
            sent = device.next();
        }
        while( sent.startsWith( "O 02 00 03 43 31 30"));
        assertTrue( sent, sent.startsWith( "O 02 00 04 43 33 31"));
        Object[] approval = new Object[2];
        msr.directIO( 106, new int[1], approval);
        assertEquals( "REV-0001", approval[1]);
    }

    @Test
    public void aRefusedDirectIOWithoutAnObjectLeavesCardReadingOn() throws Exception
    {
        reader.tracks[1] = TRACK2;
        start( "MsrIcm");
        msr.setTracksToRead( jpos.MSRConst.MSR_TR_2);
        // A null object makes directIO 102 fail with JPOS_E_ILLEGAL, yet the swipe after it must
        // still give a DataEvent.
        assertFails( JposConst.JPOS_E_ILLEGAL, -1, () -> msr.directIO( 102, new int[1], null));
        assertTrue( swipe() instanceof DataEvent);
    }

    @Test
    public void aCardBeepsWhenConfigured() throws Exception
    {
        StringBuffer beeps = new StringBuffer();
        java.util.logging.Logger beeper = java.util.logging.Logger.getLogger( "com.wn.retail.jpos113.beeper.Beeper");
        java.util.logging.Handler handler = new java.util.logging.Handler()
        {
            public void publish( java.util.logging.LogRecord r) { beeps.append( r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // FINER lets the beeper's detailed messages reach the handler, which collects them into
        // beeps.
        beeper.setLevel( java.util.logging.Level.FINER);
        beeper.addHandler( handler);
        try
        {
            reader.tracks[1] = TRACK2;
            start( "MsrIcmDMI");
            assertTrue( swipe() instanceof DataEvent);
            assertTrue( beeps.toString(), beeps.toString().contains( "duration = 50, frequency = 1000"));
        }
        finally
        {
            // Logger.getLogger returns a shared named logger, so the handler is removed here or it
            // would stay attached for the following tests.
            beeper.removeHandler( handler);
        }
    }

    @Test
    public void checkHealthAndDmiInfo() throws Exception
    {
        // try-with-resources closes the CimEntries when the block ends, including after a failed
        // assertion.
        try( CimEntries cim = new CimEntries())
        {
            // "MsrIcmDMI" is the configuration that reports to the CIM side; the serial comes from
            // the string set in start.
            start( "MsrIcmDMI");
            msr.checkHealth( JposConst.JPOS_CH_INTERNAL);
            assertTrue( cim.toString(), cim.toString().contains( "SN0815"));
            assertTrue( cim.toString(), cim.toString().contains( "2012-03-01"));
            assertTrue( cim.toString(), cim.toString().contains( "STAT_C_MAGNETIC_HEAD_PASSINGS=384"));
        }
    }
}
