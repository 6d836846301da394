package com.wn.retail.jpos113;

import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DirectIOEvent;
import jpos.services.MSRService113;

public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {
    // Constants
    // ------------
// byte buffers to set special modes of operation and for special commands
    private static final byte[] GET_DEVICE_STATUS = {2, 0x00, 0x03, (byte) 'C', (byte) '1', (byte) '0'};
    private static final byte[] EJECT_CARD = {2, 0x00, 0x03, (byte) 'C', (byte) '3', (byte) '0'};
    private static final byte[] CANCEL_REQUEST = {1, 0x00, 0x01, (byte) 'E'};
    private JavaCIMAdapter jcim = null;
    private boolean getCIMData = false;
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR"); // DEBUG
    private boolean readThreadIsRunning;
    private String readCardMode;
    protected IRetailDevice dcal;
    private deviceInformationMSR_V2X deviceInfo = new deviceInformationMSR_V2X();
    protected boolean isArmed;
    private boolean reConnectedSuccessful = true;
    /**
     * Claim timeout in ms, used when the read thread reclaims a reconnected device.
     */
    private int claimTimeout = 1000;    // 1 sek
    /**
     * Absolute deadline in ms from System.currentTimeMillis(), checked while an insertion is being
     * watched.
     */
    private long setInsertionStopTime = 0;
    private boolean isMonitoringInsertion = false;
    private boolean isMonitoringInsertionCancelled = false;
    private boolean isMonitoringInsertionForever = false;
    private boolean isMonitoringInsertionStopped = false;
    /**
     * Every recovery path of the read thread sends this, so it must be assigned before that thread
     * starts.
     */
    private byte[] RESET_INITIAL_DEVICE;

    /**
     * Holds the data read from a card: the text of all three tracks with
     * their status, plus some error values (errorCode, errorCodeEx,
     * errorLocus, errorResponse).
     */
    class MCard {

        int errorCode;
        int errorCodeEx;
        int errorLocus;
        int errorResponse;
        int[] trackStatus = new int[3];
        String[] track = new String[3];
        boolean error;
        int data;

        /**
         * Tracks start as empty strings, so a track that is not filled stays "" rather than null.
         */
        public MCard() {
            for (int i = 0; i < this.track.length; i++) {
                this.track[i] = "";
            }
        } // MCard - Constructor
    } // class MCard - definition

    // It is a thread that reads the magnetic card until it is ejected from the
    // MSR_V2X or the DS is closed.
    // This thread is created and runs until the DS is closed. If the MSR_V2X
    // is off it waits until the device is on again.
    class MSRV2XAsyncThread extends Thread {
        byte[] inputBuffer = null;

        /**
         * When set, the loop ends at its next check; a blocking read already in progress finishes
         * first.
         */
        boolean ShouldFinish = false;

        /**
         * This must be set before start(), since run() uses it right away.
         */
        WNMSR_V2X ds;

        @Override
        public void run() {
            // This local buffer hides the field inputBuffer; every read in run() uses the local
            // one.
            byte[] inputBuffer = new byte[12];
            boolean cardIn = false;

            boolean deviceIsConnected = true;

            String lastCardState = "Unknown", currentCardState = "", insertAction = "";

            MCard mc = new MCard();
            MSRV2XMessage messageReceived;
            int sleepTime = 1000;

            // Any readCardMode other than "retail", in any letter case, selects banking mode. It
            // must be set before the thread starts, because compareToIgnoreCase on a null
            // reference throws NullPointerException.
            if (readCardMode.compareToIgnoreCase("retail") == 0) {    // retailMode
                ds.trace_User_Method("MSRV2XAsyncThread: Retail mode started");
                readThreadIsRunning = true;

                // The label lets the nested catch blocks restart the outer loop directly.
                keepReading:
                while (!ShouldFinish) {
                    try {   // to get dataEventEnabled
                        if (!deviceIsConnected) {
                            // If the device get disconnected, wait for its
                            // reconnection
                            try {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (Exception ie) {
                                }
                                // Claim only if the claim was lost, then enable. Any JposException
                                // keeps deviceIsConnected false, so this is retried once every
                                // sleepTime (1000 ms).
                                if (!dcal.isClaimed()) {
                                    dcal.claim(claimTimeout);
                                }
                                dcal.enable();
                                deviceIsConnected = true;
                                reConnectedSuccessful = true;
                                // Any card seen before the outage is forgotten; a card still in
                                // the slot is found again by the status query on a later pass.
                                cardIn = false;
                                ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                                // Restart the loop so the armed state is checked against
                                // dataEventEnabled before the next read.
                                continue keepReading;
                            } catch (JposException je) {
                                // still not reachable, try again in the next round
                                deviceIsConnected = false;
                                continue keepReading;
                            }
                        }

                        // Only used to mark a status change in debug output.
                        if (lastCardState != currentCardState) {
                            if (debug) {
                                System.out.println("----------------------------------------------------------------------"); // DEBUG
                            }
                        }
                        lastCardState = currentCardState;
                        try {
                            // In retail mode the armed state follows dataEventEnabled: arm when
                            // events are enabled, disarm when they are not. On a failed request
                            // the device gets a cancel, a 100 ms pause and a reset, and the
                            // request is retried once.
                            if (!ds.isArmed) {
                                if (ds.dataEventEnabled) {
                                    // as we are not armed and dataEventEnabled => we have to arm
                                    messageReceived = ds.setArmedMode(true);
                                    insertAction = "permission";
                                    if (!messageReceived.isPositive()) {
                                        if (messageReceived.isEmpty()) {
                                            // it was an empty buffer
                                            ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                    + "set insertion permission error (read returned null)"
                                                    + "\n-->Will now try to reset the device");
                                        } else {
                                            // the device returned a negative response
                                            ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                    + "set insertion permission error (negative response) \'"
                                                    + messageReceived.getRESTranslated() + "\'"
                                                    + "\n-->Will now try to reset the device");
                                        }
                                        ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                                        try { // manually sleep for 100ms
                                            Thread.sleep(100);    // x ms
                                        } catch (Exception ie) { // ignore
                                        }
                                        ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                                        // Clear the local flag before the retry so that
                                        // setArmedMode starts from the unarmed state after the
                                        // reset.
                                        ds.isArmed = false;
                                        messageReceived = ds.setArmedMode(true);
                                    }
                                    // A second failure is only traced and the loop goes on; the
                                    // arming check runs again on the next pass.
                                    if (!messageReceived.isPositive()) {
                                        // here we give up
                                        ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                + "set insertion permission error even after resetting the device"
                                                + " (" + messageReceived.getRESTranslated() + ")");
                                    }
                                }
                            } else {
                                // we are armed
                                if (!ds.dataEventEnabled) {
                                    // as we are armed and not dataEventEnabled = we have to disarm
                                    messageReceived = ds.setArmedMode(false);
                                    insertAction = "denial";
                                    if (!messageReceived.isPositive()) {
                                        // either we got an empty buffer or a negative response
                                        if (messageReceived.isEmpty()) {
                                            // it was an empty buffer
                                            ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                    + "set insertion denial error (read returned null)"
                                                    + "\n-->Will now try to reset the device");
                                        } else {
                                            // the device returned a negative response
                                            ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                    + "set insertion denial error (negative response) \'"
                                                    + messageReceived.getRESTranslated() + "\'"
                                                    + "\n-->Will now try to reset the device");
                                        }
                                        ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                                        try { // manually sleep for 100ms
                                            Thread.sleep(100);    // x ms
                                        } catch (Exception ie) { // ignore
                                        }
                                        ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                                        ds.isArmed = false;
                                        messageReceived = ds.setArmedMode(false);
                                    }
                                    if (!messageReceived.isPositive()) {
                                        // here we give up
                                        ds.trace_User_Exception("MSRV2XAsyncThread: "
                                                + "set insertion denial error even after resetting the device"
                                                + " (" + messageReceived.getRESTranslated() + ")");
                                    }
                                }
                            }
                        } catch (JposException je) {
                            ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while setting insertion "
                                    + insertAction + " (device possibly disconnected): " + je.getMessage());
                            deviceIsConnected = false;
                            dcal.release();
                            continue keepReading;
                        }    // catch( JposException ...

                        // we are about to read
                        if (!ShouldFinish) {
                            try {
                                // Status poll with a 5000 ms timeout; the answer decides whether a
                                // card is read on this pass.
                                inputBuffer = writeRead(GET_DEVICE_STATUS, GET_DEVICE_STATUS.length, 5000);
                                messageReceived = new MSRV2XMessage(inputBuffer);
                                if (!messageReceived.isPositive()) {
                                    if (messageReceived.isEmpty()) {
                                        // it was an empty buffer
                                        ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error (read returned null)"
                                                + "\n-->Will now try to reset the device");
                                    } else {
                                        // the device returned a negative response
                                        ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error (negative response) \'"
                                                + messageReceived.getRESTranslated() + "\'"
                                                + "\n-->Will now try to reset the device");
                                    }
                                    // Recovery sequence: cancel, 100 ms pause, reset, then ask the
                                    // status once more.
                                    ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                                    try { // manually sleep for 100ms
                                        Thread.sleep(100);    // x ms
                                    } catch (Exception ie) { // ignore
                                    }
                                    ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                                    ds.isArmed = false;
                                    messageReceived = ds.sendCommand(GET_DEVICE_STATUS, "Get CHD status");
                                }
                                // After a second failure this pass reads no card; the loop polls
                                // again.
                                if (!messageReceived.isPositive()) {
                                    // here we give up
                                    if (messageReceived.isEmpty()) {
                                        // it was an empty buffer
                                        ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error even after resetting the device (read returned null)");
                                    } else {
                                        // the device returned a negative response
                                        ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error even after resetting the device (negative response) \'"
                                                + messageReceived.getRESTranslated() + "\'");
                                    }
                                } else {
                                    currentCardState = messageReceived.getRESTranslated();
                                    // Status changes are traced; a repeated unchanged status is
                                    // not.
                                    if (lastCardState != currentCardState) {
                                        ds.trace_User_Exception("MSRV2XAsyncThread: received CHD status = " + messageReceived.show());
                                    }
                                    // Either of these two status texts counts as a card being
                                    // present.
                                    if ((currentCardState == "Card in CHD") || (currentCardState == "Card at Read Start Position of MM Sensor")) {
                                        cardIn = true;
                                    }
                                    if (lastCardState != currentCardState) {
                                        ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status successful \'"
                                                + messageReceived.getRESTranslated() + "\'");
                                    }
                                }
                            } catch (JposException je) {
                                ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                ds.trace_User_Exception("MSRV2XAsyncThread: exception while get CHD status (device possibly disconnected): "
                                        + je.getMessage());
                                deviceIsConnected = false;
                                dcal.release();
                                continue keepReading;
                            }

                            if (!ShouldFinish) {

                                // If the eject fails, cardIn stays true and isArmed is left as it
                                // was, so the next pass reads the same card again and parseCard
                                // reports it a second time; only a positive eject clears both
                                // flags.
                                if (cardIn) {
                                    ds.state = JposConst.JPOS_S_BUSY;
                                    // The state is BUSY while the tracks and counters are read,
                                    // and set back to IDLE before the eject.
                                    try {
                                        ds.readTracksData(mc);

                                        // These two calls come before the export below, which
                                        // reads its values from deviceInfo.
                                        ds.getCapturedCardsNumber();
                                        ds.getLifeCounterRead();

                                        // get card data for CIM export
                                        if (getCIMData && jcim != null) {
                                            jcim.setInventoryEntry("STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "");
                                            jcim.setInventoryEntry("STAT_C_MAGNETIC_HEAD_PASSINGS", "" + deviceInfo.magHeadPassingNumber + "");
                                            jcim.setInventoryEntry("STAT_C_SHUTTER_OPEN", "" + deviceInfo.shutterOpenNumber + "");
                                            jcim.setInventoryEntry("STAT_C_IC_CONTACT_PRESS", "" + deviceInfo.ICContactPressNumber + "");
                                            jcim.setInventoryEntry("STAT_C_ISO1_READ_ERRORS", "" + deviceInfo.readError_ISO1Number + "");
                                            jcim.setInventoryEntry("STAT_C_ISO2_READ_ERRORS", "" + deviceInfo.readError_ISO2Number + "");
                                            jcim.setInventoryEntry("STAT_C_ISO3_READ_ERRORS", "" + deviceInfo.readError_ISO3Number + "");
                                            jcim.setInventoryEntry("STAT_C_ISO1_WRITE_ERRORS", "" + deviceInfo.writeError_ISO1Number + "");
                                            jcim.setInventoryEntry("STAT_C_ISO2_WRITE_ERRORS", "" + deviceInfo.writeError_ISO2Number + "");
                                            jcim.setInventoryEntry("STAT_C_ISO3_WRITE_ERRORS", "" + deviceInfo.writeError_ISO3Number + "");
                                            jcim.setInventoryEntry("STAT_C_IC_ACTIVATION_ERRORS", "" + deviceInfo.ICActivationErrorNumber + "");
                                            jcim.setInventoryEntry("STAT_C_IC_COMMUNICATION_ERRORS", "" + deviceInfo.ICCommunicationErrorNumber + "");
                                            jcim.setInventoryEntry("STAT_C_SAM_ACTIVATION_ERRORS", "" + deviceInfo.SAMActivationErrorNumber + "");
                                            jcim.setInventoryEntry("STAT_C_SAM_COMMUNICATION_ERRORS", "" + deviceInfo.SAMCommunicationErrorNumber + "");
                                            jcim.setInventoryEntry("STAT_C_MEMORY_CARD_ACTIVATION_ERRORS", "" + deviceInfo.MemCardActivationErrorNumber + "");
                                            jcim.setInventoryEntry("STAT_C_MEMORY_CARD_COMMUNICATION_ERRORS", "" + deviceInfo.MemCardCommunicationErrorNumber + "");
                                            jcim.updateInventoryEntries();
                                        }
                                        ds.state = JposConst.JPOS_S_IDLE;

                                        messageReceived = ds.sendCommand(EJECT_CARD, "eject card");
                                        if (!messageReceived.isPositive()) {
                                            if (messageReceived.isEmpty()) {
                                                // it was an empty buffer
                                                ds.trace_User_Exception("MSRV2XAsyncThread: eject card after reading error (read returned null)");
                                            } else {
                                                // the device returned a negative response
                                                ds.trace_User_Exception("MSRV2XAsyncThread: eject card after reading error (" + messageReceived.getRESTranslated() + ")");
                                            }
                                        } else {
                                            // Clearing isArmed here makes the next pass request
                                            // insertion permission again while dataEventEnabled is
                                            // set, so the slot is ready for the next card.
                                            ds.isArmed = false;
                                            cardIn = false;
                                        }
                                    } catch (JposException je) {
                                        // The offline status update is sent on every failure, but
                                        // the error state and the trace are only set while
                                        // reConnectedSuccessful is still true, so one outage is
                                        // reported once.
                                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                        // Only report once per occurence of 'offline'
                                        if (reConnectedSuccessful == true) {
                                            ds.state = JposConst.JPOS_S_ERROR;

                                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while get MSR data (device possibly disconnected): " + je.getMessage());
                                        }

                                        // handleReadWriteError decides whether the loop still
                                        // treats the device as connected; if it returns false, the
                                        // next pass goes to the reconnect block.
                                        reConnectedSuccessful = handleReadWriteError();
                                        deviceIsConnected = reConnectedSuccessful;
                                        continue keepReading;
                                    }
                                    // Only reached when the read did not throw; a fresh MCard for
                                    // each card keeps track data from carrying over to the next
                                    // one.
                                    parseCard(mc);
                                    mc = new MCard();
                                } // if ( cardIn )

                            }
                        } else {
                            break keepReading;
                        }    // if( !ShouldFinish )
                    } // try:
                    catch (JposException je) {
                        ds.trace_User_Exception("MSRV2XAsyncThread: exception occurred while trying to "
                                + "get dataEventEnabled");
                    }
                } // while( !ShouldFinish )
                // Cleared only when the loop exits normally.
                readThreadIsRunning = false;
                ds.trace_User_Method("MSRV2XAsyncThread: Retail mode finished");
                if (debug) {
                    System.out.println("END----------------------------------------------------------------------"); // DEBUG
                }
            }   // if (readCardMode.compareToIgnoreCase( "retail") == 0)
            else  { // banking mode
                ds.trace_User_Method("MSRV2XAsyncThread: Banking mode started");

                // Banking mode: never arms on its own; it watches insertions that were requested
                // and otherwise polls the status.
                keepReading:
                while (!ShouldFinish) {
                    // In banking mode, this thread watches a requested card
                    // insertion until its timeout has elapsed, and otherwise
                    // polls the device status.
                    if (isMonitoringInsertion) {
                        if (deviceIsConnected) {
                            if (!ds.isMonitoringInsertionCancelled) {
                                // The deadline is checked before each read, and each read can
                                // block up to 500 ms, so a reply may still be handled up to about
                                // 500 ms after the deadline.
                                if (System.currentTimeMillis() < ds.setInsertionStopTime) {
                                    try {
                                        int ret = dcal.read(inputBuffer, 0, 20, 500);
                                        // Any reply from the device ends the watch early: disarm,
                                        // then ask the status to decide whether a card is present.
                                        if (ret > 0) {
                                            MSRV2XMessage msg = new MSRV2XMessage(inputBuffer, ret);
                                            if (debug) {
                                                System.out.println("insertion timeout has not elapsed: " + msg.show());
                                            }

                                            isMonitoringInsertion = false;
                                            ds.setArmedMode(false);
                                            currentCardState = ds.sendCommand(GET_DEVICE_STATUS, "Get device status").getRESTranslated();
                                            if ((currentCardState != "Card in CHD") && (currentCardState != "Card at Read Start Position of MM Sensor")) {
                                                // fire directIO event with no
                                                // card in MSR
                                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 0, "Insertion timeout elapsed"), null);
                                            } else {
                                                // fire directIO event with card
                                                // in MSR
                                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 1, "Card in CHD"), null);
                                            }
                                        } else {
                                            if (debug) {
                                                System.out.println("no answer...");
                                            }
                                        }
                                    } catch (JposException je) {
                                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                        ds.trace_User_Exception("MSRV2XAsyncThread: exception while monitoring card insertion (device is probably disconnected): " + je.getErrorCode() + " " + je.getMessage());
                                        deviceIsConnected = false;
                                        try {
                                            dcal.release();
                                        } catch (JposException je1) {
                                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while trying to release the device " + je1.getMessage());
                                        }
                                    }
                                } else { // timeout elapsed
                                    try {
                                        int ret = dcal.read(inputBuffer, 0, 20, 500);
                                        if (ret > 0) {
                                            MSRV2XMessage msg = new MSRV2XMessage(inputBuffer, ret);
                                            if (debug) {
                                                System.out.println("insertion timeout elapsed: " + msg.show());
                                            }
                                            currentCardState = ds.sendCommand(GET_DEVICE_STATUS, "Get device status").getRESTranslated();
                                            if ((currentCardState != "Card in CHD") && (currentCardState != "Card at Read Start Position of MM Sensor")) {
                                                // fire directIO event with no
                                                // card in MSR
                                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 0, "Insertion timeout elapsed"), null);
                                            } else {
                                                // fire directIO event with card
                                                // in MSR
                                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 1, "Card in CHD"), null);
                                            }
                                        } else {
                                            if (debug) {
                                                System.out.println("insertion timeout elapsed: still no answer...");
                                            }
                                            // fire directIO event with no card
                                            // in MSR
                                            ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 0, "Insertion timeout elapsed"), null);
                                        }
                                        isMonitoringInsertion = false;
                                        ds.setArmedMode(false);
                                    } catch (JposException je) {
                                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                        ds.trace_User_Exception("MSRV2XAsyncThread: exception while monitoring card insertion (device is probably disconnected): " + je.getErrorCode() + " " + je.getMessage());
                                        deviceIsConnected = false;
                                        try {
                                            dcal.release();
                                        } catch (JposException je1) {
                                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while trying to release the device " + je1.getMessage());
                                        }
                                    }
                                }
                            } else {
                                // The cancel flag is not reset here; the watch ends with a -1
                                // event.
                                isMonitoringInsertion = false;
                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, -1, "Monitoring card insertion cancelled"), null);
                            }
                            // While a watch is active, the status polling below is skipped.
                            continue keepReading;
                        } else { // in case the device is not connected
                            try { // to re-claim it
                                try {
                                    Thread.sleep(sleepTime);    // x ms
                                } catch (Exception ie) { // ignore
                                }
                                if (!dcal.isClaimed()) {
                                    dcal.claim(claimTimeout);
                                }
                                dcal.enable();
                                deviceIsConnected = true;
                                reConnectedSuccessful = true;
                                ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                                // reset the device and see if a card is
                                // present...
                                isMonitoringInsertion = false;
                                // Unlike the other recovery paths, there is no pause between the
                                // cancel and the reset here.
                                ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                                ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                                currentCardState = ds.sendCommand(GET_DEVICE_STATUS, "Get device status").getRESTranslated();
                                if ((currentCardState != "Card in CHD") && (currentCardState != "Card at Read Start Position of MM Sensor")) {
                                    // fire directIO event with no card in MSR
                                    ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, -1, "Monitoring card insertion cancelled"), null);
                                } else {
                                    // fire directIO event with card in MSR
                                    ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 1, "Card in CHD"), null);
                                }
                                continue keepReading;
                            } catch (JposException je) {
                                deviceIsConnected = false;
                                continue keepReading;
                            }

                        }
                    } // if (isMonitoringInsertion)
                    // In banking mode readThreadIsRunning is set only on the polling path, so it
                    // stays unchanged while an insertion watch is active.
                    lastCardState = currentCardState;
                    readThreadIsRunning = true;
                    if (ShouldFinish) {
                        break;
                    }
                    // Same reconnect rule as above: one attempt per sleepTime, claim only if not
                    // claimed, then enable.
                    if (!deviceIsConnected) {
                        try {
                            try {
                                Thread.sleep(sleepTime);    // x ms
                            } catch (Exception ie) { // ignore
                            }
                            if (!dcal.isClaimed()) {
                                dcal.claim(claimTimeout);
                            }
                            dcal.enable();
                            deviceIsConnected = true;
                            reConnectedSuccessful = true;
                            ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                            continue keepReading;
                        } catch (JposException je) { // ignore
                            deviceIsConnected = false;
                            continue keepReading;
                        }
                    }
                    try {
                        inputBuffer = writeRead(GET_DEVICE_STATUS, GET_DEVICE_STATUS.length, 5000);
                        messageReceived = new MSRV2XMessage(inputBuffer);
                        if (!messageReceived.isPositive()) {
                            if (messageReceived.isEmpty()) {
                                // it was an empty buffer
                                ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error (read returned null)"
                                        + "\n-->Will now try to reset the device");
                            } else {
                                // the device returned a negative response
                                ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error (negative response) \'"
                                        + messageReceived.getRESTranslated() + "\'"
                                        + "\n-->Will now try to reset the device");
                            }
                            ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                            try { // manually sleep for 100ms
                                Thread.sleep(100);    // x ms
                            } catch (Exception ie) { // ignore
                            }
                            ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                            ds.isArmed = false;
                            // stop any future "monitoring" or set-insertion
                            // request:
                            ds.isMonitoringInsertionStopped = true;
                            // Now also check CHD status again
                            messageReceived = ds.sendCommand(GET_DEVICE_STATUS, "Get CHD status");
                            if (!messageReceived.isPositive()) {
                                // here we give up
                                if (messageReceived.isEmpty()) {
                                    // it was an empty buffer
                                    ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error even after resetting the device (read returned null)");
                                } else {
                                    // the device returned a negative response
                                    ds.trace_User_Exception("MSRV2XAsyncThread: get CHD status error even after resetting the device (negative response) \'"
                                            + messageReceived.getRESTranslated() + "\'");
                                }
                            }
                        } else {
                            // The open-ended watch is one-shot: it ends with -1 on cancel or stop,
                            // or with 1 when a card is seen.
                            if (ds.isMonitoringInsertionForever) {
                                if (ds.isMonitoringInsertionCancelled || ds.isMonitoringInsertionStopped) {
                                    isMonitoringInsertionForever = false;
                                    // fire directIO event with no card in MSR
                                    ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, -1, "Monitoring card insertion cancelled"), null);
                                } else {
                                    currentCardState = messageReceived.getRESTranslated();
                                    if ((currentCardState == "Card in CHD") || (currentCardState == "Card at Read Start Position of MM Sensor")) {
                                        // fire directIO event indicating a card has been inserted
                                        ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, 1, "Card in CHD"), null);
                                        ds.isMonitoringInsertionForever = false;
                                    }
                                }
                            }
                        }

                        if (ShouldFinish) {
                            break keepReading;
                        }
                    } catch (JposException je) {
                        // Same rule as in retail mode: the offline update goes out on every
                        // failure, but the error state and the trace happen once per outage, until
                        // handleReadWriteError reports a successful reconnect.
                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                        // Only report once per occurence of 'offline'
                        if (reConnectedSuccessful == true) {
                            ds.state = JposConst.JPOS_S_ERROR;

                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while get CHD status (device possibly disconnected): " + je.getMessage());
                        }
                        // A false result keeps deviceIsConnected false, so the next pass retries
                        // the claim.
                        reConnectedSuccessful = handleReadWriteError();
                        deviceIsConnected = reConnectedSuccessful;
                        continue keepReading;
                    }    // catch( JposException je )
                }    // while !ShouldFinish:
                readThreadIsRunning = false;
                ds.trace_User_Method("MSRV2XAsyncThread: Banking mode finished");
            }
            return;
        } // run()
    }
}
