package com.wn.retail.jpos113;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.MSRService113;

/**
 * JavaPOS Magnetic Stripe Reader Service (MSR).
 * <p>
 * Debug mode can be switched on with System property WNJavaPOS.debug.ds.MSR
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements 
    MSRService113, MSRConst, JposConst,
    DCALEventListener {
    
    protected int errorReportingType;

    protected boolean parseDecodeData;

    protected String accountNumber;
    protected String expirationDate;
    protected String firstName;
    protected String middleInitial;
    protected String serviceCode;
    protected String suffix;
    protected String surname;
    protected String title;

    protected byte[] track1Data, track2Data, track3Data, track4Data,
        track1DiscretionaryData, track2DiscretionaryData;
    protected int tracksToRead;

    private JavaCIMAdapter jcim = null;
    private boolean getCIMData = false;
    
    /**
     * Read once, when the class is loaded.
     */
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");

    private int trackPriority;
    private boolean track1ExtendedCheck;
    private int duration;
    private int frequency;
    private boolean beepEnabled;

    protected int track1Len;
    protected int track2Len;
    protected int track3Len;
    protected int track4Len;
    protected int track1DiscretionaryLen;
    protected int track2DiscretionaryLen;
    protected int lastState;

    /**
     * One swipe: status and text for tracks 1 to 3. Status 0 means the track read correctly; any
     * other value is a read error code. The texts start as "" so their lengths can be taken for
     * unread tracks.
     */
    class MCard {
        int trackStatus[] = new int[3];
        String track[] = new String[3];
        int data;
        boolean error;
        int errorCode, errorCodeEx, errorLocus, errorResponse;

        public MCard() {
            for (int i = 0; i < track.length; i++)
                track[i] = "";
        }
    }

    /**
     * Turns one swipe into events: a DataEvent alone when every requested track read correctly,
     * otherwise an ErrorEvent followed by a DataEvent. tracksToRead bits 1, 2 and 4 select tracks
     * 1, 2 and 3; an unrequested track reports length 0 and no error.
     */
    protected void parseCard(MCard mc) {
        mc.error = false;
        mc.errorCodeEx = 0;
        mc.data = 0;
        String tracksdata = "TracksData: (";

        if ((tracksToRead & 0x00000001) > 0) {
            if (mc.trackStatus[0] == 0) {
                // mc.data packs the good track lengths one byte per track: track 1 in bits 0-7,
                // track 2 in bits 8-15, track 3 in bits 16-23. Lengths 76 and 37 with no track 3
                // give 76 | (37 << 8) = 9548. A length above 255 keeps only its low byte, so 300
                // reports 44.
                mc.data |= (mc.track[0].length() & 0xff);
                tracksdata = tracksdata + mc.track[0].length() + ",";
            } else {
                switch (mc.trackStatus[0]) {
                    case 111: tracksdata = tracksdata + "Not a read error,"; break;
                    case 201: tracksdata = tracksdata + "Start,";           break;   
                    case 202: tracksdata = tracksdata + "End,";             break;
                    case 203: tracksdata = tracksdata + "Parity,";          break;
                    case 204: tracksdata = tracksdata + "LRC,";             break;
                     default:
                         // An unknown status is rewritten to 111, so errorCodeEx only carries the
                         // known codes.
                         trace_User_Exception("Internal Error: mc.trackStatus[0] corrected !!!");
                         mc.trackStatus[0] = 111;
                         tracksdata = tracksdata + "Internal unknown error,";
                }
                mc.error = true;
                mc.errorCode = JposConst.JPOS_E_FAILURE;
                // With errorReportingType 0 each failing track overwrites errorCodeEx, so the last
                // failing track wins. Otherwise each status goes into its own byte: LRC on track 1
                // and Parity on track 3 give 204 | (203 << 16).
                if (errorReportingType == 0) {
                    mc.errorCodeEx = mc.trackStatus[0];
                } else {
                    mc.errorCodeEx |= mc.trackStatus[0];
                }
            }
        } else {
            mc.data &= ~0x000000ff;
            tracksdata = tracksdata + ",";
        }
        if ((tracksToRead & 0x00000002) > 0) {
            if (mc.trackStatus[1] == 0) {
                mc.data |= ((mc.track[1].length() & 0xff) << 8);
                tracksdata = tracksdata + mc.track[1].length() + ",";
            } else {
                switch (mc.trackStatus[1]) {
                    case 111: tracksdata = tracksdata + "Not a read error,"; break;
                    case 201: tracksdata = tracksdata + "Start,";           break;   
                    case 202: tracksdata = tracksdata + "End,";             break;
                    case 203: tracksdata = tracksdata + "Parity,";          break;
                    case 204: tracksdata = tracksdata + "LRC,";             break;
                     default:
                         trace_User_Exception("Internal Error: mc.trackStatus[1] corrected !!!");
                         mc.trackStatus[1] = 111;
                         tracksdata = tracksdata + "Internal unknown error,";
                }
                mc.error = true;
                mc.errorCode = JposConst.JPOS_E_FAILURE;
                if (errorReportingType == 0) {
                    mc.errorCodeEx = mc.trackStatus[1];
                } else {
                    mc.errorCodeEx |= (mc.trackStatus[1] << 8);
                }
            }
        } else {
            mc.data &= ~0x0000ff00;
            tracksdata = tracksdata + ",";
        }
        if ((tracksToRead & 0x00000004) > 0) {
            if (mc.trackStatus[2] == 0) {
                mc.data |= ((mc.track[2].length() & 0xff) << 16);
                tracksdata = tracksdata + mc.track[2].length() + ")";
            } else {
                switch (mc.trackStatus[2]) {
                    case 111: tracksdata = tracksdata + "Failure)";            break;
                    case 201: tracksdata = tracksdata + "Start)";               break;   
                    case 202: tracksdata = tracksdata + "End)";                 break;
                    case 203: tracksdata = tracksdata + "Parity)";              break;
                    case 204: tracksdata = tracksdata + "LRC)";                 break;
                     default:
                         trace_User_Exception("Internal Error: mc.trackStatus[2] corrected !!!");
                         mc.trackStatus[2] = 111;
                         tracksdata = tracksdata + "Internal unknown error)";
                }
                mc.error = true;
                mc.errorCode = JposConst.JPOS_E_FAILURE;
                if (errorReportingType == 0) {
                    mc.errorCodeEx = mc.trackStatus[2];
                } else {
                    mc.errorCodeEx |= (mc.trackStatus[2] << 16);
                }
            }
        } else {
            mc.data &= ~0x00ff0000;
            tracksdata = tracksdata + ")";
        }

        if (mc.error) {
            // Any good track leaves data non-zero, so the application may continue with the
            // partial data. With no good track at all, the input is to be cleared.
            if (mc.data != 0) {
                mc.errorLocus = JPOS_EL_INPUT_DATA;
                mc.errorResponse = JPOS_ER_CONTINUEINPUT;
            } else {
                mc.errorLocus = JPOS_EL_INPUT;
                mc.errorResponse = JPOS_ER_CLEAR;
            }
            if (debug) System.out.println("WNMSR_V2X parseCard(): "
                    + "put error + data event ");
            // The ErrorEvent and its DataEvent share the same MCard. dataCount is not raised here;
            // postErrorEvent raises it only when the DataEvent will be delivered.
            putEvent(new ErrorEvent(callbacks
                    .getEventSource(), mc.errorCode, mc.errorCodeEx,
                    mc.errorLocus, mc.errorResponse), mc);
            putEvent(new DataEvent(callbacks
                    .getEventSource(), mc.data), mc);
        } else {
            if (debug) System.out.println("WNMSR_V2X parseCard(): "
                    + "put data event ");
            dataCount++;
            putEvent(new DataEvent(callbacks
                    .getEventSource(), mc.data), mc);
        }
        // The tracksdata summary is sent only when monitoring is on and an adapter exists.
        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(
                    1, 0,
                    6,
                    tracksdata, "");
        }
    }

    private volatile boolean fireAdditionalDataEvent = true;

    protected boolean preErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("before error event: "
                + "errorLocus = " + e.getErrorLocus()
                + ", errorResponse = " + e.getErrorResponse());
        if (additionalData != null) {
            MCard mc = (MCard) additionalData;
            if (mc.data > 0 || mc.error) {
                if (mc.error) {
                    // Keep the state from before the first error so postErrorEvent can restore it.
                    // Without this check a second error would save JPOS_S_ERROR and the service
                    // would stay in it.
                    if (state != JPOS_S_ERROR) {
                        lastState = state;
                    }
                    state = JPOS_S_ERROR;
                    // With errorReportingType 1 the track properties are filled before the
                    // ErrorEvent reaches the application, so it can read them while handling the
                    // error.
                    if (errorReportingType == 1) {
                        createTrackData(mc);
                    }
                }
            }
        }
        return true;
    }

    protected void postErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("after error event: "
                + "errorLocus = " + e.getErrorLocus()
                + ", errorResponse = " + e.getErrorResponse());
        if (additionalData != null) {
            MCard mc = (MCard) additionalData;
            int data = mc.data;
            if (e.getErrorResponse() == JPOS_ER_CONTINUEINPUT
                    && errorReportingType == 0
                    && data > 0) {
                createTrackData(mc);
                fireAdditionalDataEvent = true;
                dataCount++;
            } else {
                fireAdditionalDataEvent = false;
            }
        }
        // Restored after every error event, whatever the application answered.
        state = lastState;
    }

    protected boolean preDataEvent(Object additionalData, DataEvent e) {
        if (debug) {System.out.println("before data event: ");}
        MCard mc = (MCard) additionalData;
        // An error path queues its DataEvent right behind its ErrorEvent. postErrorEvent clears
        // this flag unless the application answered CONTINUEINPUT, so the paired DataEvent is
        // dropped here once and the flag is set again for the next card.
        if (!fireAdditionalDataEvent) {
            fireAdditionalDataEvent = true;
            return false;
        }
        // Track properties are filled just before delivery, so they match the card of the event
        // being fired even when several swipes are queued.
        createTrackData(mc);
        if (autoDisable) {
            try {
                trace_User_Method("preDataEvent(): auto disabling");
                setDeviceEnabled(false);
            } catch (JposException je) {
                trace_User_Exception("preDataEvent(): auto disabling failed" + je.getMessage());
                errorOccurred(JPOS_E_FAILURE, 255, "auto disabling failed");
            }
        }
        // Pairs with the dataCount increment in parseCard or postErrorEvent.
        dataCount--;
        // JavaPOS turns data events off after each delivered DataEvent; the application must
        // enable them again for the next card.
        dataEventEnabled = false;

        if (beepEnabled) {
            Beeper.beep(duration, frequency);
        }
        return true;
    }

    protected void postDataEvent(Object additionalData, DataEvent e) {
    }

    /**
     * Clears all track properties, then copies the good requested tracks. With parseDecodeData it
     * also decodes track 1 and track 2.
     */
    protected void createTrackData(MCard mc) {
        int i;
        boolean track1Parsed = false;
        /*
         * The following clear statement will delete all old data and take the new.
         */
        accountNumber = "";
        expirationDate = "";
        firstName = "";
        middleInitial = "";
        serviceCode = "";
        suffix = "";
        surname = "";
        title = "";

        // All buffers are zeroed, track 4 included. No branch below fills track 4, so track4Len
        // stays 0.
        for (i = 0; i < track1Data.length; i++)
            {track1Data[i] = 0;}
        for (i = 0; i < track2Data.length; i++)
            {track2Data[i] = 0;}
        for (i = 0; i < track3Data.length; i++)
            {track3Data[i] = 0;}
        for (i = 0; i < track4Data.length; i++)
            {track4Data[i] = 0;}
        for (i = 0; i < track1DiscretionaryData.length; i++)
            {track1DiscretionaryData[i] = 0;}
        for (i = 0; i < track2DiscretionaryData.length; i++)
            {track2DiscretionaryData[i] = 0;}
        track1Len = 0;
        track2Len = 0;
        track3Len = 0;
        track4Len = 0;
        track1DiscretionaryLen = 0;
        track2DiscretionaryLen = 0;

        if ((tracksToRead & 0x00000001) > 0
                && mc.trackStatus[0] == 0 && mc.track[0].length() > 0) {
            // Track data longer than the buffer is cut to the buffer length, and each char keeps
            // only its low 8 bits.
            int n = Math.min(mc.track[0].length(), track1Data.length);
            for (i = 0; i < n; i++) {
                track1Data[i] = (byte) mc.track[0].charAt(i);
            }
            track1Len = n;
        }
        if ((tracksToRead & 0x00000002) > 0
                && mc.trackStatus[1] == 0 && mc.track[1].length() > 0) {
            int n = Math.min(mc.track[1].length(), track2Data.length);
            for (i = 0; i < n; i++) {
                track2Data[i] = (byte) mc.track[1].charAt(i);
            }
            track2Len = n;
        }
        if ((tracksToRead & 0x00000004) > 0
                && mc.trackStatus[2] == 0 && mc.track[2].length() > 0) {
            int n = Math.min(mc.track[2].length(), track3Data.length);
            for (i = 0; i < n; i++) {
                track3Data[i] = (byte) mc.track[2].charAt(i);
            }
            track3Len = n;
        }

        if (debug) {
            System.out.println("track1Data = "+new String(track1Data));
            System.out.println("track2Data = "+new String(track2Data));
            System.out.println("track3Data = "+new String(track3Data));
        }
        
        if (parseDecodeData) {
            if (track1Len > 0) {
                int len = 0;
                boolean check = false;
                int j;
                i = 0;
                /*
                 * Track 1 is taken as ISO format when it starts with the format
                 * code 'B' or with '9' (National Numbering System) and holds
                 * exactly two '^' separators.
                 */
                if (((track1Data[0] == 'B') ||
                     (track1Data[0] == '9')   )) {
                    // The '^' count runs over the whole buffer, including the zero bytes after the
                    // track data.
                    for (j = 1; j < track1Data.length; j++) {
                        if (track1Data[j] == '^') {
                            i++;
                        }
                    }
                    if (i == 2) {
                        check = true;
                    }
                }
                if (check && (tracksToRead & 0x00000001) > 0) {
                    // nameState 1 is the surname, 2 the first name after '/', 3 the middle initial
                    // after a space, 4 the title after '.'. "DOE/JANE Q.MS" gives surname DOE,
                    // first name JANE, middle initial Q and title MS. A space in the surname is
                    // kept; later spaces are dropped.
                    int nameState = 1;
                    if (track1Data[0] == 'B') {
                         trace_User_Method("createTrackData(): ISO track 1 format B detected");
                     } else {
                         trace_User_Method("createTrackData(): ISO track 1 National Numbering System detected");
                     }
                     if (track1Data[0] == 'B') {
                        /* Skip the format code */
                        len++;
                    }
                    while (len < track1Data.length && track1Data[len] != '^') {
                        accountNumber = accountNumber + (char) track1Data[len++];
                    }
                    len++; /* do not consider the separator */
                    // An account number starting with "59" has three more characters skipped after
                    // the separator.
                    if (accountNumber.length() >= 2) {
                        if (accountNumber.charAt(0) == '5' && 
                            accountNumber.charAt(1) == '9'   ) {
                            len = len + 3; /* NNS special case */
                        }
                    }
                    while (len < track1Data.length && track1Data[len] != '^') {
                        switch ((char) track1Data[len]) {
                            case '/':
                                nameState = 2;
                                break;
                            case ' ':
                                if (nameState == 1) {
                                    surname = surname + (char) track1Data[len];
                                } else if (nameState == 2) {
                                    nameState = 3;
                                }
                                break;
                            case '.':
                                nameState = 4;
                                break;
                            default:
                                switch (nameState) {
                                    case 1:
                                        surname = surname + (char) track1Data[len];
                                        break;
                                    case 2:
                                        firstName = firstName + (char) track1Data[len];
                                        break;
                                    case 3:
                                        middleInitial = middleInitial + (char) track1Data[len];
                                        break;
                                    case 4:
                                        title = title + (char) track1Data[len];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                        len++;
                    }
                    len++; /* do not consider the separator */
                    // Expiry date and service code are taken only when that many bytes remain; the
                    // count uses the buffer length, not track1Len.
                    if (((track1Data.length - len) >= 4)) {
                        for (i = 0; i < 4; i++) {
                            expirationDate = expirationDate + (char) track1Data[len++];
                        }
                    }
                    if (((track1Data.length - len) >= 3)) {
                        for (i = 0; i < 3; i++) {
                            serviceCode = serviceCode + (char) track1Data[len++];
                        }
                    }
                    /* Proprietary data */
                    j = 0;
                    // The copy runs to the end of the buffer or of track1DiscretionaryData, not to
                    // track1Len.
                    while (len < track1Data.length && j < track1DiscretionaryData.length) {
                        track1DiscretionaryData[j++] = (byte) track1Data[len++];
                    }
                    track1DiscretionaryLen = j;
                    track1Parsed = true;
                } else if ((tracksToRead & 0x00000001) > 0) {
                    trace_User_Method("createTrackData(): Unknown Track 1 structure");
                    if (debug) {System.out.println("createTrackData(): Unknown Track 1 structure");}
                }
            }
            if (track2Len > 0) {
                int len = 0;
                int j;
                boolean track2Standard;
                // Returning ends createTrackData; the track 1 results stay as parsed.
                if (track2Data[len] == 0) {
                    return;
                }
                if ((tracksToRead & 0x00000002) > 0) {
                    track2Standard = false;
                    // Any '=' in the buffer marks track 2 as standard. Without one the method ends
                    // and the track 2 discretionary data stays cleared.
                    for (i = 0; i < track2Data.length; i++)
                        if ((char) track2Data[i] == '=')
                            track2Standard = true;
                    if (!track2Standard) {
                        trace_User_Method("createTrackData(): Unknown Track 2 structure");
                        return;
                    } else {
                        trace_User_Method("createTrackData(): ISO Track 2 standard structure");
                    }
                    // The account number from track 2 replaces the one taken from track 1.
                    accountNumber = "";
                    /* Account Number */
                    len = 0;
                    while (len < track2Data.length && (char) track2Data[len] != '=') {
                        accountNumber = accountNumber + (char) track2Data[len++];
                    }
                    len++; /* do not consider the separator */
                    if (accountNumber.length() >= 2) {
                        if (accountNumber.charAt(0) == '5' && 
                            accountNumber.charAt(1) == '9'   ) {
                            len = len + 3; /* NNS special case */
                        }
                    }
                    // Track 1 expiry date and service code are kept unless trackPriority is 2, or
                    // track1ExtendedCheck is on and the track 1 expiry starts with "0000". When
                    // they are kept, the 4 + 3 = 7 track 2 characters for them are skipped.
                    if (track1Parsed && trackPriority != 2
                            && (!track1ExtendedCheck || !expirationDate.startsWith("0000"))) {
                        len = len + 7;
                    } else {
                        expirationDate = "";
                        serviceCode = "";
                        /* Expiration Date */
                        if (((track2Data.length - len) >= 4)) {
                            for (i = 0; i < 4; i++) {
                                expirationDate = expirationDate + (char) track2Data[len++];
                            }
                        }
                        /* Service Code */
                        if (((track2Data.length - len) >= 3)) {
                            for (i = 0; i < 3; i++) {
                                serviceCode = serviceCode + (char) track2Data[len++];
                            }
                        }
                    }
                    /* Proprietary data */
                    j = 0;
                    while (len < track2Data.length && j < track2DiscretionaryData.length) {
                        track2DiscretionaryData[j++] = (byte) track2Data[len++];
                    }
                    track2DiscretionaryLen = j;
                }
            }
        }
    }
}
