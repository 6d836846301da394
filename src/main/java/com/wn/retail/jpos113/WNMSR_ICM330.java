package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.nio.charset.StandardCharsets;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * Fields such as state, claimed, deviceEnabled, autoDisable, dataCount, callbacks and logger, and
 * methods such as putEvent(), checkEvents() and startEventThread(), are not declared in this
 * class, so they come from ADSBase0113dMSR. As a DCALEventListener the service gets
 * statusUpdateOccurred() and inputAvailable() from dcal once claim() has registered it with
 * addEventListener().
 */
public class WNMSR_ICM330 extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {

    /**
     * initializeMembers() passes this keyword text to StringHelper and puts the resulting revision
     * into deviceServiceDescription, together with the date taken from SVN_DATE.
     */
    public static final String SVN_REVISION      = "$Revision: 18596 $";
    public static final String SVN_DATE          = "$LastChangedDate:: 2014-10-28 07:29:34#$";
    //========================    Beep support  ==============================================================
    // - if beep is enabled, the driver beeps after every data event
    //
    //==========================================================================

    // JavaCIMAdapter
    private JavaCIMAdapter jcim = null;
    /**
     * Set from the getDMIInfo key in getConfigurationStrings() and cleared again in open() when
     * the CIM adapter cannot be created or reports itself disabled; the monitoring and inventory
     * calls test it together with jcim != null before using the adapter.
     */
    private boolean getCIMData = false;

    protected static final String traceModule = "DS-WNMSRICM330";
    /**
     * Read once from a system property when the class loads; a service entry with debugMode "on"
     * also sets it, and since the field is static that switches console output on for every
     * instance, with nothing here turning it off again.
     */
    static boolean debug    = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");
    /**
     * Enables the detailed console trace of packet reassembly in writeRead(), of track error
     * mapping in getTrackErrorType() and of raw track data in readTracksData().
     */
    static boolean debugIntern    = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRICM330_Intern");
    /**
     * Set by MSRICM330AsyncThread.run() on entry and cleared on exit; getStaticDeviceInformation()
     * refuses to run while it is true, because its commands would interleave with the status polls
     * on the same device.
     */
    private boolean readThreadIsRunning;
    /**
     * A new thread is created on each enable and after each directIO() or checkHealth(); stopping
     * means setting ShouldFinish and joining, and the field keeps pointing at the finished thread
     * afterwards.
     */
    private MSRICM330AsyncThread readThread = null;    
    /**
     * Built in open() from the key "service.MSR." plus the logical name; getConfigurationStrings()
     * and the CONF_DESCRIPTION inventory entry read from it.
     */
    private OSServiceConfiguration serviceConfiguration;

    // most of the following fields are initialized in initializeMembers()
    protected String deviceServiceDescription;
    /**
     * The version reported through getDeviceServiceVersion(), taken from the jar manifest by
     * initializeMembers(), with 1013000 when the manifest gives 0.
     */
    protected int deviceServiceVersion;
    protected String physicalDeviceDescription;
    protected String physicalDeviceName;
    /**
     * The logical name given to open(), reused by claim() when it rebuilds
     * physicalDeviceDescription.
     */
    protected String logicalname;
    protected boolean capISO;
    protected boolean capJISOne;
    protected boolean capJISTwo;
    protected boolean capTransmitSentinels;
    /**
     * This and the other decoded card fields below are emptied and then refilled by
     * createTrackData() each time track properties are built, and stay empty unless
     * parseDecodeData is set and the track layout is recognised.
     */
    protected String accountNumber;
    protected boolean decodeData;
    protected int errorReportingType;
    protected String expirationDate;
    protected String firstName;
    protected String middleInitial;
    protected boolean parseDecodeData;
    protected String serviceCode;
    protected String suffix;
    protected String surname;
    protected String title;
    /**
     * The track buffers are 200 bytes, allocated in initializeMembers() and reused for every card;
     * createTrackData() zeroes them and the matching trackNLen field holds how many bytes are
     * valid.
     */
    protected byte[] track1Data;
    protected byte[] track1DiscretionaryData;
    protected byte[] track2Data;
    protected byte[] track2DiscretionaryData;
    protected byte[] track3Data;
    protected byte[] track4Data;
    /**
     * A bitmask of MSR_TR_* values tested with &; only the bits for tracks 1 to 3 lead to device
     * commands, so a request for track 4 alone reads nothing. open() sets it to MSR_TR_1_2_3.
     */
    protected int tracksToRead;
    protected boolean transmitSentinels;
    /**
     * 1 or 2 from the trackPriority key; with 2, createTrackData() takes the expiration date and
     * service code from track 2 even when track 1 was parsed.
     */
    private int trackPriority;
    /**
     * When on, a track 1 expiration date starting with "0000" makes createTrackData() use the
     * expiration date and service code of track 2 instead.
     */
    private boolean track1ExtendedCheck;
    /**
     * Beep length and pitch passed to Beeper.beep() in preDataEvent(); getConfigurationStrings()
     * accepts only positive values and only both keys together.
     */
    private int duration;
    private int frequency;
    private boolean beepEnabled;
    /**
     * Milliseconds writeRead() waits for the first read and for the whole reassembly of a reply;
     * default 5000, a negative configured value becomes 0 and an unparsable one leaves 5000.
     */
    private int readTimeout;
    /**
     * When true the service drives the LEDs itself: green blinking while data events are enabled,
     * off otherwise, yellow when a card sits at the gate, and green or red after a read.
     * directIO(999) then lists no LED commands.
     */
    private boolean setLEDControl;
    /**
     * True while the green blinking mode has been acknowledged by the device; the read thread
     * compares it with dataEventEnabled so it sends the blink or off command only when the two
     * disagree, not on every poll.
     */
    private boolean setLEDReady;
    /**
     * How long in milliseconds the result LED is held after a card read, during which the read
     * thread does not poll; initializeMembers() sets 5000, but open() resets it to 2000 unless the
     * LEDLightErrorDuration key gives a value of zero or more.
     */
    private int LEDLightErrorDuration;
    //--------------------------

    private static final int TIMEOUT_FOR_RECONNECT = 1000;
    /**
     * sendCommand() calls writeRead() once plus this many retries while it returns null, so the
     * default 5 allows up to 6 tries and 0 allows one; negative values are rejected at open.
     */
    private int confSendCommandRetries = 5;
    /**
     * Milliseconds the read thread sleeps before each status poll; 0 skips the sleep, negative
     * values are rejected at open.
     */
    private int confPollDelayTime = 50;

    //------------------------
    protected IRetailDevice dcal;
    /**
     * Holds the static device data, the last status bits and the statistics counters, filled by
     * getStaticDeviceInformation(), checkDeviceStatus() and getPerformanceLog() and read by
     * directIO(), checkHealth() and the CIM inventory code.
     */
    private deviceInformationMSR_ICM330 deviceInfo = new deviceInformationMSR_ICM330();
    /**
     * The result of one card read: indexes 0, 1 and 2 stand for tracks 1, 2 and 3. The read thread
     * fills it, parseCard() turns it into events and passes it along with them, and the event
     * hooks read it back to build the track properties.
     */
    class MCard {
        /**
         * Each entry is JPOS_SUCCESS or a code from getTrackErrorType(). Since JPOS_SUCCESS is 0,
         * a fresh MCard counts every track as read successfully with an empty string.
         */
        int[] trackStatus = new int[3];
        String[] track = new String[3];
        /**
         * Packs the track lengths as parseCard() computes them: track 1 in bits 0 to 7, track 2 in
         * bits 8 to 15 and track 3 in bits 16 to 23.
         */
        int data;
        boolean error;
        int errorCode;
        int errorCodeEx;
        int errorLocus;
        int errorResponse;

        /**
         * Starting every track as "" lets parseCard() and createTrackData() call length() on
         * tracks that were never read.
         */
        public MCard() {
            for (int i = 0; i < track.length; i++) track[i] = "";
        }
    }

    //------------------------
    protected int track1Len;
    protected int track2Len;
    protected int track3Len;
    protected int track4Len;
    /**
     * Set only when createTrackData() parses track 1 or track 2 data; zero otherwise.
     */
    protected int track1DiscretionaryLen;
    protected int track2DiscretionaryLen;

    //------------------------
    private boolean firstEnable;
    /**
     * The state saved before a switch to JPOS_S_ERROR; postErrorEvent() restores it after each
     * delivered error.
     */
    protected int lastState;
    /**
     * Records the previous powerState on every call of statusUpdateOccurred(), including calls
     * that change nothing.
     */
    protected int lastPowerState;

    //cmds for 330
    private final static byte[] INITIALIZE_DEVICE = {0x02, 0x00, 0x06, 0x43, 0x30, 0x40, 0x32, 0x30, 0x30};
    /**
     * Each command is a complete frame that writeRead() writes with its full length; the frames
     * are used as they stand, except that directIO() copies the LED frames and replaces their last
     * byte.
     */
    private final static byte[] GET_DEVICE_STATUS = {0x02, 0x00, 0x03, 0x43, 0x31, 0x30};
    private final static byte[] GET_MAG_ISO_T1 = {0x02, 0x00, 0x03, 0x43, 0x32, 0x31};
    private final static byte[] GET_MAG_ISO_T2 = {0x02, 0x00, 0x03, 0x43, 0x32, 0x32};
    private final static byte[] GET_MAG_ISO_T3 = {0x02, 0x00, 0x03, 0x43, 0x32, 0x33};
    private final static byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE = {0x02, 0x00, 0x03, 0x43, 0x36, 0x38};
    private final static byte[] GET_DEVICE_FIRMWARE_REVISION_SUPERVISOR = {0x02, 0x00, 0x03, 0x43, 0x41, 0x30};
    private final static byte[] GET_DEVICE_FIRMWARE_REVISION_USER = {0x02, 0x00, 0x03, 0x43, 0x41, 0x31};
    private final static byte[] GET_DEVICE_FIRMWARE_REVISION_ICC = {0x02, 0x00, 0x03, 0x43, 0x41, 0x32};
    private final static byte[] GET_DEVICE_FIRMWARE_CRC_USER = {0x02, 0x00, 0x03, 0x43, 0x41, 0x3b};
    private final static byte[] GET_DEVICE_FIRMWARE_CRC_ICC = {0x02, 0x00, 0x03, 0x43, 0x41, 0x3c};
    private final static byte[] GET_DEVICE_EMV_APPROVAL_REF_NUMBER = {0x02, 0x00, 0x03, 0x43, 0x36, 0x30};
    private final static byte[] GET_DEVICE_GIECB_APPROVAL_REF_NUMBER = {0x02, 0x00, 0x03, 0x43, 0x36, 0x31};
    private final static byte[] GET_DEVICE_PERFORMANCE_LOG = {0x02, 0x00, 0x03, 0x43, 0x66, 0x30};
    private final static byte[] SET_LED_OFF = {0x02, 0x00, 0x03, 0x43, 0x33, 0x30};

    // LED commands: the last byte is the lighting mode
    private final static byte[] SET_RED_LED_LIGHTING_MODE = {0x02, 0x00, 0x04, 0x43, 0x33, 0x31, 0x30};
    /**
     * Sent as it stands by the read thread after a successful read; directIO(104) sends a copy
     * with its own last byte.
     */
    private final static byte[] SET_GREEN_LED_LIGHTING_MODE = {0x02, 0x00, 0x04, 0x43, 0x33, 0x32, 0x30};
    private final static byte[] SET_YELLOW_LED_LIGHTING_MODE = {0x02, 0x00, 0x04, 0x43, 0x33, 0x33, 0x30};
    /**
     * The same frame as the green lighting command except for its last byte; the read thread sends
     * it while data events are enabled.
     */
    private final static byte[] SET_GREEN_LED_BLINKING_MODE = {0x02, 0x00, 0x04, 0x43, 0x33, 0x32, 0x34};

    /**
     * Becomes false when handleReadWriteError() fails to reconnect; writeRead() then fails at
     * once, and disabling skips the LED-off and statistics commands. The read thread sets it back
     * to true after it has enabled dcal again.
     */
    private boolean reConnectedSuccessful = true;
    /**
     * The timeout of the last claim() call, reused when handleReadWriteError() or the read thread
     * claim dcal again after a connection loss.
     */
    private int claimTimeout = 1000;

    // states while parsing the name field of track 1
    private final static byte SURNAME = 0x01;
    /**
     * These byte values serve only as states of the name parser in createTrackData().
     */
    private final static byte FIRSTNAME = 0x02;
    private final static byte MIDDLENAME = 0x03;
    private final static byte TITLE = 0x04;

    // Constructor
    public WNMSR_ICM330() {
        super(traceModule, true);
        // initializeMembers() leaves state at JPOS_S_CLOSED, so every method guarded by
        // throwExceptionIfNotOpened() fails until open() has run.
        initializeMembers();
    }

    public WNMSR_ICM330(WNLogger logger) {
        super(logger, true);
        initializeMembers();
    }

    //------------------------------------------------------------------------------------
    // Implementation of 'MSRService113' interface.
    //------------------------------------------------------------------------------------
    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getAutoDisable() throws JposException {
        throwExceptionIfNotOpened("getAutoDisable()");
        // The getters below only check that the service is open, trace the value and return the
        // field; none of them talks to the device.
        trace_User_Method("getAutoDisable() returns " + autoDisable);
        return (autoDisable);
    }

    /**
     *  MSR implementation
     * @param autoDisable
     * @exception JposException
     */
    @Override
    public void setAutoDisable(boolean autoDisable) throws JposException {
        trace_User_Method("setAutoDisable(" + autoDisable + ")");
        throwExceptionIfNotOpened("setAutoDisable(" + autoDisable + ")");
        // preDataEvent() reads this flag and disables the device right after a DataEvent is
        // released.
        if (this.autoDisable != autoDisable)
            this.autoDisable = autoDisable;
        trace_User_Method("setAutoDisable(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getCapPowerReporting() throws JposException {
        throwExceptionIfNotOpened("getCapPowerReporting()");
        trace_User_Method("getCapPowerReporting() returns " + getStringDescription("capPowerReporting", capPowerReporting));
        return (capPowerReporting);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getCheckHealthText() throws JposException {
        throwExceptionIfNotOpened("getCheckHealthText()");
        trace_User_Method("getCheckHealthText() returns " + checkHealthText);
        return (checkHealthText);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getClaimed() throws JposException {
        throwExceptionIfNotOpened("getClaimed()");
        trace_User_Method("getClaimed() returns " + claimed);
        return (claimed);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getDataCount() throws JposException {
        throwExceptionIfNotOpened("getDataCount()");
        trace_User_Method("getDataCount() returns " + dataCount);
        return (dataCount);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getDataEventEnabled() throws JposException {
        throwExceptionIfNotOpened("getDataEventEnabled()");
        trace_User_Method("getDataEventEnabled() returns " + dataEventEnabled);
        return (dataEventEnabled);
    }

    /**
     *  MSR implementation
     * @param dataEventEnabled
     * @exception JposException
     */
    @Override
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        trace_User_Method("setDataEventEnabled(" + dataEventEnabled + ")");
        throwExceptionIfNotOpened("setDataEventEnabled(" + dataEventEnabled + ")");
        if (this.dataEventEnabled != dataEventEnabled) {
            // preDataEvent() clears this flag again after each delivered DataEvent, so the
            // application has to set it once more for every card.
            this.dataEventEnabled = dataEventEnabled;
            if (dataEventEnabled) {
                // Turning data events on asks the base class to look at its event queue again at
                // once, so events queued while the flag was off need not wait for the next card.
                checkEvents();
            }
        }
        trace_User_Method("setDataEventEnabled(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getDeviceEnabled() throws JposException {
        throwExceptionIfNotOpened("getDeviceEnabled()");
        trace_User_Method("getDeviceEnabled() returns " + deviceEnabled);
        return (deviceEnabled);
    }

    /**
     *  MSR implementation
     * @param deviceEnabled
     * @exception JposException
     */
    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        trace_User_Method("setDeviceEnabled(" + deviceEnabled + ")");
        throwExceptionIfNotOpened("setDeviceEnabled()");
        // Enabling or disabling needs an open and claimed service, checked in that order.
        throwExceptionIfNotClaimed("setDeviceEnabled()");
        // Setting the current value again does nothing and sends no command.
        if (this.deviceEnabled != deviceEnabled) {
            this.deviceEnabled = deviceEnabled;
            if (deviceEnabled) {
                //--- enable device ---
                try {
                    // If dcal.enable() fails, a partly enabled dcal is disabled again and the flag
                    // reset before the error is thrown, so the service stays consistently
                    // disabled.
                    dcal.enable();
                } catch (JposException je) {
                    if (dcal.isEnabled()) try {
                        dcal.disable();
                    } catch (JposException je2) {
                        trace_User_Exception("setDeviceEnabled(" + deviceEnabled + "): dcal.disable has thrown exception (after dcal.enable has thrown exception)");
                    }
                    this.deviceEnabled = false;
                    traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled(): dcal.enable failed");
                }
                try {
                    // Discards input still waiting from before, so the reply to the initialize
                    // command is not mixed with stale bytes.
                    dcal.flush(1000);

                    if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(1,0,3,"MSR is enabled","");

                    // initialize the device before any other command is sent
                    MSRICM330Message messageReceived = new MSRICM330Message();
                    // The initialize command goes out before anything else; a thrown
                    // JposException, like the one thrown just below, lands in the catch further
                    // down, which disables dcal and rethrows.
                    messageReceived = sendCommand(INITIALIZE_DEVICE, "initialize the CHD");

                    // An empty reply (no buffer) is also not positive, so a reader that does not
                    // answer is reported offline as well.
                    if (!messageReceived.isPositive()) {
                        statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
                        traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "setDeviceEnabled(" + deviceEnabled + "): initialize the CHD error"));
                    } else {
                        statusUpdateOccurred(JPOS_PS_ONLINE);
                    }

                    // checkDeviceStatus() throws only when no reply arrives; a negative reply is
                    // traced and enabling goes on.
                    checkDeviceStatus();
                    if (firstEnable) {              // static information is only read on the first enable (or after a read/write error)
                        // The read thread is not running yet at this point, which
                        // getStaticDeviceInformation() requires. firstEnable is set back to true
                        // by writeRead() after a failed exchange, so the static data is read again
                        // on the next enable.
                        getStaticDeviceInformation();
                        firstEnable = false;

                        if (debug) {
                            System.out.println("DEVICE CONFIGURATION:  " + deviceInfo.getInfoString());
                        }
                        // Refreshes the statistics counters and, when CIM is active, their
                        // inventory entries.
                        getPerformanceLog();
                        if (getCIMData&&jcim!=null) {
                            jcim.setInventoryEntry("DEVICE_FIRMWARE_DATE",""+deviceInfo.releaseDate);
                            // Joins firmware name, version, revisions and CRCs into one inventory
                            // value from the data getStaticDeviceInformation() just stored.
                            jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION",deviceInfo.dataFileName+" Rev."+deviceInfo.versionNumber+"."+deviceInfo.releaseNumber+"; Supervisor FW Rev."+deviceInfo.firmwareRevision_supervisor+"; User FW Rev."+deviceInfo.firmwareRevision_user+" (CRC:"+deviceInfo.firmwareCRC_user+"); ICC FW Rev."+deviceInfo.firmwareRevision_ICC+" (CRC:"+deviceInfo.firmwareCRC_ICC+")");
                            jcim.setInventoryEntry("DEVICE_SERIAL_NUMBER",""+deviceInfo.serialNumber);
                            jcim.updateInventoryEntries();
                        }
                    }
                } catch (JposException je) {
                    // A failed setup command leaves the service disabled, so a later enable runs
                    // the whole sequence again.
                    this.deviceEnabled = false;
                    try {
                        dcal.disable();
                    } catch (JposException je2) {
                        trace_User_Exception("setDeviceEnabled(" + deviceEnabled + "): dcal.disable has thrown exception (after a setup command has failed)");
                    }
                    throw je;
                }

                // start the normal loop thread
                readThread = new MSRICM330AsyncThread(this);
                readThread.start();

                checkEvents();      // check if there are still events stored or new events occur

            } else {
                //--- disable device ---
                // disable the read thread
                if (readThread != null) {
                    // stop and wait for read thread to finish
                    readThread.ShouldFinish = true;
                    // ShouldFinish is volatile, so the loop sees it at its next check; join() then
                    // waits until run() returns, which can take as long as a command already in
                    // progress, so no poll overlaps the LED and statistics commands below.
                    synchronized (readThread) {
                        readThread.notify();
                    }
                    try {
                        readThread.join();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                //turn off LED
                if (reConnectedSuccessful) {
                    // LED-off and statistics are sent only when the last reconnect succeeded,
                    // because otherwise writeRead() would fail at once without reaching the
                    // device.
                    state = JPOS_S_IDLE;
                    if (setLEDControl) {
                        // setLEDReady is cleared so that after the next enable the read thread
                        // sends the blink command again.
                        sendCommand(SET_LED_OFF, "Turn off LED");
                        setLEDReady = false;
                    }
                    getPerformanceLog();
                }

                try {
                    dcal.disable();
                    // powerState becomes unknown only after a successful dcal.disable(); a failed
                    // disable is traced and otherwise ignored.
                    powerState = JPOS_PS_UNKNOWN;
                } catch (JposException je) {
                    trace_User_Exception("setDeviceEnabled(" + deviceEnabled + "): dcal.disable failed");
                }

                if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(1,0,4,"MSR is disabled","");
            }
        }
        trace_User_Method("setDeviceEnabled(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getFreezeEvents() throws JposException {
        throwExceptionIfNotOpened("getFreezeEvents()");
        trace_User_Method("getFreezeEvents() returns " + freezeEvents);
        return (freezeEvents);
    }

    /**
     *  MSR implementation
     * @param freezeEvents
     * @exception JposException
     */
    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
        throwExceptionIfNotOpened("setFreezeEvents()");
        if (this.freezeEvents != freezeEvents) {
            this.freezeEvents = freezeEvents;
            // Unfreezing lets the base class look at the event queue again at once.
            if (!freezeEvents) checkEvents();
        }
        trace_User_Method("setFreezeEvents(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    public int getOutputID() throws JposException {
        // throwExceptionNotSupported() always throws, so the return below is never reached.
        throwExceptionNotSupported("getOutputID()");
        return (0);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getPowerNotify() throws JposException {
        throwExceptionIfNotOpened("getPowerNotify()");
        trace_User_Method("getPowerNotify() returns " + getStringDescription("powerNotify", powerNotify));
        return (powerNotify);
    }

    /**
     *  MSR implementation
     * @param powerNotify
     * @exception JposException
     */
    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        trace_User_Method("setPowerNotify(" + powerNotify + ")");
        throwExceptionIfNotOpened("setPowerNotify()");
        // The checks run in this order: not while enabled, not enabled without power reporting
        // capability, and only the two JavaPOS values. Since open() sets capPowerReporting to
        // JPOS_PR_STANDARD, the second check does not fire with the defaults.
        if (deviceEnabled) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal while device is enabled"));
        }
        if (capPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal when capPowerReporting==JPOS_PR_NONE and powerNotify==JPOS_PN_ENABLED"));
        }
        if ((powerNotify != JPOS_PN_ENABLED) && (powerNotify != JPOS_PN_DISABLED)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal powerNotify value"));
        }
        if (this.powerNotify != powerNotify) this.powerNotify = powerNotify;
        trace_User_Method("setPowerNotify(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getPowerState() throws JposException {
        throwExceptionIfNotOpened("getPowerState()");
        trace_User_Method("getPowerState() returns " + getStringDescription("powerState", powerState));
        return (powerState);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getState() throws JposException {
        // Unlike the other getters this one has no open check, so it also works on a closed
        // service and then returns JPOS_S_CLOSED.
        trace_User_Method("getState() returns " + getStringDescription("state", state));
        return (state);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getDeviceServiceDescription() throws JposException {
        throwExceptionIfNotOpened("getDeviceServiceDescription()");
        trace_User_Method("getDeviceServiceDescription() returns " + deviceServiceDescription);
        return (deviceServiceDescription);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getDeviceServiceVersion() throws JposException {
        throwExceptionIfNotOpened("getDeviceServiceVersion()");
        trace_User_Method("getDeviceServiceVersion() returns " + deviceServiceVersion);
        return (deviceServiceVersion);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        throwExceptionIfNotOpened("getPhysicalDeviceDescription()");
        trace_User_Method("getPhysicalDeviceDescription() returns " + physicalDeviceDescription);
        return (physicalDeviceDescription);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getPhysicalDeviceName() throws JposException {
        throwExceptionIfNotOpened("getPhysicalDeviceName()");
        trace_User_Method("getPhysicalDeviceName() returns " + physicalDeviceName);
        return (physicalDeviceName);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getCapISO() throws JposException {
        throwExceptionIfNotOpened("getCapISO()");
        trace_User_Method("getCapISO() returns " + capISO);
        return (capISO);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getCapJISOne() throws JposException {
        throwExceptionIfNotOpened("getCapJISOne()");
        trace_User_Method("getCapJISOne() returns " + capJISOne);
        return (capJISOne);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getCapJISTwo() throws JposException {
        throwExceptionIfNotOpened("getCapJISTwo()");
        trace_User_Method("getCapJISTwo() returns " + capJISTwo);
        return (capJISTwo);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getCapTransmitSentinels() throws JposException {
        throwExceptionIfNotOpened("getCapTransmitSentinels()");
        trace_User_Method("getCapTransmitSentinels() returns " + capTransmitSentinels);
        return (capTransmitSentinels);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getAccountNumber() throws JposException {
        throwExceptionIfNotOpened("getAccountNumber()");
        trace_User_Method("getAccountNumber() returns " + accountNumber);
        return (accountNumber);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getDecodeData() throws JposException {
        throwExceptionIfNotOpened("getDecodeData()");
        trace_User_Method("getDecodeData() returns " + decodeData);
        return (decodeData);
    }

    /**
     *  MSR implementation
     * @param decodeData
     * @exception JposException
     */
    @Override
    public void setDecodeData(boolean decodeData) throws JposException {
        trace_User_Method("setDecodeData(" + decodeData + ")");
        throwExceptionIfNotOpened("setDecodeData()");
        if (this.decodeData != decodeData) {
            this.decodeData = decodeData;
            // Switching decoding off also switches parsing off, keeping the rule that
            // parseDecodeData implies decodeData; setParseDecodeData() keeps the same rule from
            // the other side.
            if (!decodeData) this.parseDecodeData = false;
        }
        trace_User_Method("setDecodeData(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getErrorReportingType() throws JposException {
        throwExceptionIfNotOpened("getErrorReportingType()");
        trace_User_Method("getErrorReportingType() returns " + getStringDescription("errorReportingType", errorReportingType));
        return (errorReportingType);
    }

    /**
     *  MSR implementation
     * @param errorReportingType
     * @exception JposException
     */
    @Override
    public void setErrorReportingType(int errorReportingType) throws JposException {
        trace_User_Method("setErrorReportingType(" + errorReportingType + ")");
        throwExceptionIfNotOpened("setErrorReportingType()");
        if (this.errorReportingType != errorReportingType) this.errorReportingType = errorReportingType;
        trace_User_Method("setErrorReportingType(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getExpirationDate() throws JposException {
        throwExceptionIfNotOpened("getExpirationDate()");
        trace_User_Method("getExpirationDate() returns " + expirationDate);
        return (expirationDate);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getFirstName() throws JposException {
        throwExceptionIfNotOpened("getFirstName()");
        trace_User_Method("getFirstName() returns " + firstName);
        return (firstName);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getMiddleInitial() throws JposException {
        throwExceptionIfNotOpened("getMiddleInitial()");
        trace_User_Method("getMiddleInitial() returns " + middleInitial);
        return (middleInitial);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getParseDecodeData() throws JposException {
        throwExceptionIfNotOpened("getParseDecodeData()");
        trace_User_Method("getParseDecodeData() returns " + parseDecodeData);
        return (parseDecodeData);
    }

    /**
     *  MSR implementation
     * @param parseDecodeData
     * @exception JposException
     */
    @Override
    public void setParseDecodeData(boolean parseDecodeData) throws JposException {
        trace_User_Method("setParseDecodeData(" + parseDecodeData + ")");
        throwExceptionIfNotOpened("setParseDecodeData()");
        if (this.parseDecodeData != parseDecodeData) {
            this.parseDecodeData = parseDecodeData;
            if (parseDecodeData) this.decodeData = true;
        }
        trace_User_Method("setParseDecodeData(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getServiceCode() throws JposException {
        throwExceptionIfNotOpened("getServiceCode()");
        trace_User_Method("getServiceCode() returns " + serviceCode);
        return (serviceCode);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getSuffix() throws JposException {
        throwExceptionIfNotOpened("getSuffix()");
        trace_User_Method("getSuffix() returns " + suffix);
        return (suffix);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getSurname() throws JposException {
        throwExceptionIfNotOpened("getSurname()");
        trace_User_Method("getSurname() returns " + surname);
        return (surname);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public String getTitle() throws JposException {
        throwExceptionIfNotOpened("getTitle()");
        trace_User_Method("getTitle() returns " + title);
        return (title);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack1Data() throws JposException {
        throwExceptionIfNotOpened("getTrack1Data()");
        // The track getters hand the fixed 200-byte buffer and its valid length from
        // createTrackData() to returnGetByteArrayProperties() in the base class; track 1 and the
        // other tracks pass different final values only when decodeData is false.
        return returnGetByteArrayProperties("getTrack1Data()", track1Data, track1Len, (decodeData) ? 0 : (byte) 0xE0);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack1DiscretionaryData() throws JposException {
        throwExceptionIfNotOpened("getTrack1DiscretionaryData()");
        // track1DiscretionaryLen is above zero only after createTrackData() parsed a track 1 in
        // one of the recognised layouts.
        return returnGetByteArrayProperties("getTrack1DiscretionaryData()", track1DiscretionaryData, track1DiscretionaryLen);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack2Data() throws JposException {
        throwExceptionIfNotOpened("getTrack2Data()");
        return returnGetByteArrayProperties("getTrack2Data()", track2Data, track2Len, (decodeData) ? 0 : (byte) 0xD0);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack2DiscretionaryData() throws JposException {
        throwExceptionIfNotOpened("getTrack2DiscretionaryData()");
        return returnGetByteArrayProperties("getTrack2DiscretionaryData()", track2DiscretionaryData, track2DiscretionaryLen);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack3Data() throws JposException {
        throwExceptionIfNotOpened("getTrack3Data()");
        return returnGetByteArrayProperties("getTrack3Data()", track3Data, track3Len, (decodeData) ? 0 : (byte) 0xD0);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public byte[] getTrack4Data() throws JposException {
        throwExceptionIfNotOpened("getTrack4Data()");
        // createTrackData() never fills track 4, so track4Len stays 0.
        return returnGetByteArrayProperties("getTrack4Data()", track4Data, track4Len, (decodeData) ? 0 : (byte) 0xD0);
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public int getTracksToRead() throws JposException {
        throwExceptionIfNotOpened("getTracksToRead()");
        trace_User_Method("getTracksToRead() returns " + getStringDescription("tracksToRead", tracksToRead));
        return (tracksToRead);
    }

    /**
     *  MSR implementation
     * @param track
     * @exception JposException
     */
    @Override
    public void setTracksToRead(int track) throws JposException {
        trace_User_Method("setTracksToRead(" + track + ")");
        throwExceptionIfNotOpened("setTracksToRead()");
        // Any value is accepted without a range check; only the bits for tracks 1 to 3 are acted
        // on.
        if (tracksToRead != track) tracksToRead = track;
        trace_User_Method("setTracksToRead(...) returns");
    }

    /**
     *  MSR implementation
     * @return
     * @exception JposException
     */
    @Override
    public boolean getTransmitSentinels() throws JposException {
        throwExceptionIfNotOpened("getTransmitSentinels()");
        trace_User_Method("getTransmitSentinels() returns " + transmitSentinels);
        return (transmitSentinels);
    }

    /**
     *  MSR implementation
     * @param transmitSentinels
     * @exception JposException
     */
    @Override
    public void setTransmitSentinels(boolean transmitSentinels) throws JposException {
        trace_User_Method("setTransmitSentinels(" + transmitSentinels + ")");
        throwExceptionIfNotOpened("setTransmitSentinels()");
        // Always fails, since the service reports capTransmitSentinels as false.
        throwExceptionNotSupported("setTransmitSentinels()");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void open(String logicalName, EventCallbacks cb) throws JposException {

        trace_User_Method("open(logicalName = \"" + logicalName + "\", ...) called");

        //--- check device state ----------
        if (state != JPOS_S_CLOSED) {
            // open() is only allowed from the closed state; a second open without close() fails
            // with JPOS_E_ILLEGAL.
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open(): device already open"));
        }

        // The callbacks supply the event source for every ErrorEvent, DataEvent and
        // StatusUpdateEvent this service creates.
        callbacks = cb;
        logicalname = logicalName;

        //--- check jpos.xml ----------
        try {
            // A missing service entry becomes JPOS_E_NOEXIST; state is still JPOS_S_CLOSED here,
            // so a failure in this or the next steps leaves the service closed and open() can be
            // tried again.
            serviceConfiguration = new OSServiceConfiguration("service.MSR." + logicalName);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "open(): can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName + "' not found: " + e.getMessage()));
        }

        // Must come before dcal is created, because it sets readTimeout, retries, poll delay, LED
        // and beep settings and the CIM flag used below.
        getConfigurationStrings();

        try {
            // The DCAL device is looked up under "MSR." plus the logical name and wrapped for
            // tracing with traceModule.
            dcal = TraceRetailDevice.instanciateRetailDevice("MSR." + logicalName, traceModule);
        } catch (JposException je) {
            traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
        }

        // Needs dcal for the physical description; it sets state to JPOS_S_IDLE, which is what
        // marks the service as open.
        setOpenProperty(logicalName);

        // create the CIM adapter 
        if (getCIMData&&jcim==null) {
            try {
                // The adapter is created only when getDMIInfo allows it and no adapter exists yet.
                jcim = new JavaCIMAdapter("JavaPOS_MSR",logicalName);
                try {
                    // A globally disabled adapter is disposed and CIM reporting switched off for
                    // this service.
                    if (!jcim.getEnabled()) {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        trace_User_Method("open(): CIM disabled since globaly disabled");
                    }
                } catch (NoSuchMethodError e2) {
                    // An adapter class without getEnabled() is treated like a disabled one.
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    trace_User_Method("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"+e2.getMessage());
                }
            } catch (NoClassDefFoundError e1) {
                // If the adapter class is not on the classpath the service works on without CIM
                // reporting.
                jcim = null;
                getCIMData = false;
                trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"+e1.getMessage());
            }
        }

        // add inventory entries 
        if (getCIMData&&jcim!=null) {
            // Records the open event and the configuration values as inventory entries, then sends
            // them in one update.
            jcim.addMonitoringEntry(1,0,1,"MSR is opened","");
            jcim.setInventoryEntry("CONF_OPENNAME",""+logicalName+"");
            jcim.setInventoryEntry("CONF_SERVICECLASS",""+this.getClass().getName()+"");
            jcim.setInventoryEntry("CONF_CATEGORY","JavaPOS_MSR");
            jcim.setInventoryEntry("CONF_DESCRIPTION",""+serviceConfiguration.getValue("productDescription")+"");
            jcim.setInventoryEntry("CONF_DRIVER_VERSION",""+deviceServiceVersion+"");
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION",""+deviceServiceDescription+"");
            jcim.setInventoryEntry("CONF_CONNECTION",""+dcal.getDescription(0)+"");
            jcim.setInventoryEntry("CONF_READTIMEOUT",""+readTimeout+"");
            jcim.updateInventoryEntries();
        }

        trace_User_Method("open(): device \"" + logicalName + "\" successfully opened.");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void close() throws JposException {

        trace_User_Method("close() called");

        throwExceptionIfNotOpened("close()");
        // Disabling comes before releasing, because release() requires a claimed device and
        // disabling stops the read thread.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        if (claimed) {
            release();
        }

        try {
            // If dcal.close() fails the error is thrown before members are reset, so the service
            // stays open.
            dcal.close();
        } catch (JposException je) {
            traceAndThrowExceptionFromDCAL(je, "close(): dcal.close throws exception");
        }

        // Resets the properties, sets dcal to null and state to closed; getCIMData and jcim are
        // not touched by it, so the CIM cleanup below still works.
        initializeMembers();

        // add monitoring entry and close the communication with CIM Monitoring system
        if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(1,0,2,"MSR is closed","");
        // The adapter is disposed whenever CIM reporting is on, and a later open() creates a new
        // one.
        if (getCIMData) {
            jcim.dispose();
            jcim = null;
        }

        state = JPOS_S_CLOSED;
        trace_User_Method("close(): device successfully closed.");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void claim(int timeout) throws JposException {
        // The timeout is stored before any check so that reconnects use the value of the last
        // claim() call.
        claimTimeout = timeout;
        trace_User_Method("claim(timeout = " + timeout + ") called");

        throwExceptionIfNotOpened("claim()");
        // A second claim() on a claimed service returns without claiming again.
        if (claimed) return;        // ignore multiple calls

        //--- check parameters ----------
        if ((timeout < 0) && (timeout != JPOS_FOREVER)) {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "claim: illegal timeout value " + timeout));
        }

        //--- claim device ----------
        try {
            // JPOS_FOREVER passes the check above; any other negative timeout was rejected before
            // dcal is touched.
            dcal.claim(timeout);
            // The description is rebuilt here because the connection description of dcal is only
            // complete after claiming.
            physicalDeviceDescription = "Nidec Sankyo MSR ICM330 (usb), logicalName="+logicalname+", connected at " + dcal.getDescription(0);
        } catch (JposException je) {
            // For extended code -10 the exception is passed on with an empty added text; any other
            // failure gets a hint that another application may hold the device.
            if (je.getErrorCodeExtended() == -10)
                traceAndThrowExceptionFromDCAL(je, "");
            else
                traceAndThrowExceptionFromDCAL(je, "claim(): dcal.claim failed (device is possibly claimed by another application)");
        }

        if (getCIMData&&jcim!=null) {
            jcim.setInventoryEntry("CONF_CONNECTION",""+dcal.getDescription(0)+"");
            jcim.updateInventoryEntries();
        }

        //--- add eventListener
        try {
            // Registering the listener lets dcal call statusUpdateOccurred(); if it fails, dcal is
            // released again so it is not left claimed without a listener.
            dcal.addEventListener(this);
        } catch (JposException je) {
            try {
                dcal.release();
            } catch (JposException je2) {
                trace_User_Exception("claim(): dcal.release after failed dcal.addEventListener failed");
            }
            traceAndThrowExceptionFromDCAL(je, "claim(): dcal.addEventListener failed");
        }

        //--- start eventThread
        startEventThread("WNMSRICM330-EventThread");

        // Set only after every step succeeded, so a failed claim() leaves claimed false.
        claimed = true;
        trace_User_Method("claim(): device successfully claimed.");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void release() throws JposException {
        trace_User_Method("release() called");
        throwExceptionIfNotOpened("release()");
        throwExceptionIfNotClaimed("release()");
        // Disabling first stops the read thread before dcal is released.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        try {
            dcal.release();
        } catch (JposException je) {
            traceAndThrowExceptionFromDCAL(je, "release(): dcal.release failed");
        }
        // remove eventlistener and stop eventthread
        dcal.removeEventListener(this);
        // The listener is removed only after a successful dcal.release(); a failed release throws
        // before reaching it.
        stopEventThread();

        claimed = false;
        trace_User_Method("release(): device successfully released.");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void checkHealth(int level) throws JposException {
        trace_User_Method("checkHealth(level = " + getStringDescription("checkHealth", level) + ") called");
        throwExceptionIfNotOpened("checkHealth(...)");
        throwExceptionIfNotClaimed("checkHealth(...)");
        throwExceptionIfNotEnabled("checkHealth(...)");
        // Only the internal level goes on; the other levels set checkHealthText and throw
        // JPOS_E_ILLEGAL, so the break statements after the throws are never reached.
        switch (level) {
            case JPOS_CH_INTERNAL:
                break;
            case JPOS_CH_EXTERNAL:
                checkHealthText = "External HealthCheck not supported";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth(External): not supported"));
                break;
            case JPOS_CH_INTERACTIVE:
                checkHealthText = "Interactive HealthCheck not supported";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth(Interactive): not supported"));
                break;
            default:
                checkHealthText = "Healthcheck unknown level";
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth(): unknown level"));
                break;
        }
        // Preset so that the text still says failed if the commands below throw.
        checkHealthText = "Internal HealthCheck: failed";
        // disable the read thread
        if (readThread != null) {
            // stop and wait for read thread to finish
            readThread.ShouldFinish = true;
            // The thread is stopped because getStaticDeviceInformation() refuses to run while it
            // polls, and so that the health commands do not interleave with its polls.
            synchronized (readThread) {
                readThread.notify();
            }
            try {
                readThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Holds a failure so the read thread is started again before the error reaches the caller.
        JposException tmpException = null;
        try {
            // Unlike enabling, the health check reads the static device data every time.
            getStaticDeviceInformation();
            checkDeviceStatus();
            checkHealthText = deviceInfo.getHealthCheckInfoString();
        } catch (JposException je) {
            tmpException = je; // to re-enable read thread first
        }

        // re-enable the read thread
        readThread = new MSRICM330AsyncThread(this);
        readThread.start();
        if (tmpException != null) {
            // The error is thrown again with the same codes and a "checkHealth(): " prefix on the
            // message.
            traceAndThrowJposException(new JposException(tmpException.getErrorCode(), tmpException.getErrorCodeExtended(), "checkHealth(): " + tmpException.getMessage()));
        }
        trace_User_Method("checkHealth(): returns");
    }

    /**
     *  MSR implementation
     */
    @Override
    public void clearInput() throws JposException {
        trace_User_Method("clearInput() called");
        throwExceptionIfNotOpened("clearInput()");
        throwExceptionIfNotClaimed("clearInput()");
        // Empties the queued input events in the base class; the count is reset separately because
        // parseCard() and the event hooks keep it here.
        clearInputEvents();
        dataCount = 0;
        trace_User_Method("clearInput(): returns");
    }

    /**
     *  MSR implementation
     */
    public void clearOutput() throws JposException {
        throwExceptionNotSupported("clearOutput()");
    }

    /**
     *  MSR implementation
     * @param command
     * @param data
     * @param object
     * @exception JposException
     */
    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {

        // Starts empty (no buffer), so commands that send nothing, such as 999 or an unknown code,
        // are not caught by the negative-reply check at the end.
        MSRICM330Message deviceResponse = new MSRICM330Message();
        String resultStr = "";
        Object[] resultObj = new Object[2];
        Object[] callingArguments = null;
        int[] cmdIDList;
        String[] cmdDescList;
        JposException tmpException = null;

        trace_User_Method("directIO(command = " + command + ", ...) called");

        throwExceptionIfNotOpened("directIO()");
        // Command 999 only lists commands, so it needs neither claim nor enable and leaves the
        // read thread running; every other command stops the thread for its own exchange.
        if (command != 999) {
            throwExceptionIfNotClaimed("directIO()");
            throwExceptionIfNotEnabled("directIO()");
            // disable the read thread
            if (readThread != null) {
                // stop and wait for read thread to finish
                readThread.ShouldFinish = true;
                synchronized (readThread) {
                    readThread.notify();
                }
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        // A null or non-array object is only remembered in tmpException; the switch below still
        // runs, and for commands other than 999 the remembered error is thrown at the end.
        if (object != null) {
            try {
                callingArguments = (Object[]) object;
            } catch (ClassCastException cce) {//data/object not containing valid redirection data
                tmpException = new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "): illegal object for argument object used (should be an array)");
            }
        } else {
            tmpException = new JposException(JPOS_E_ILLEGAL, "directIO() for MSR7816 is not supported by this device / device service");
        }

        try {
            // For commands 103 to 105, element 1 of the object array carries the LED value; the
            // results go back in elements 0 and 1.
            switch (command) {
                case 999:       // for displaying supported commands
                    // With LED control on, the read thread sets the LEDs itself, so the list
                    // leaves out commands 102 to 105; the switch still accepts those codes either
                    // way.
                    if (setLEDControl) {
                        cmdIDList = new int[4];
                        cmdDescList = new String[4];
                        cmdDescList[0] = "Get card position status";
                        cmdIDList[0] = 101;
                        cmdDescList[1] = "Get EMV Type Approval Reference number";
                        cmdIDList[1] = 106;
                        cmdDescList[2] = "Get GIE-CB Type Approval Reference number";
                        cmdIDList[2] = 107;
                        cmdDescList[3] = "Get statistics information";
                        cmdIDList[3] = 108;
                    } else {
                        cmdIDList = new int[8];
                        cmdDescList = new String[8];
                        cmdDescList[0] = "Get card position status";
                        cmdIDList[0] = 101;
                        cmdDescList[1] = "Turn LED off";
                        cmdIDList[1] = 102;
                        cmdDescList[2] = "Turn red LED on";
                        cmdIDList[2] = 103;
                        cmdDescList[3] = "Turn green LED on";
                        cmdIDList[3] = 104;
                        cmdDescList[4] = "Turn yellow LED on";
                        cmdIDList[4] = 105;
                        cmdDescList[5] = "Get EMV Type Approval Reference number";
                        cmdIDList[5] = 106;
                        cmdDescList[6] = "Get GIE-CB Type Approval Reference number";
                        cmdIDList[6] = 107;
                        cmdDescList[7] = "Get statistics information";
                        cmdIDList[7] = 108;
                    }
                    resultObj[0] = cmdIDList;
                    resultObj[1] = cmdDescList;
                    // Copies the two result arrays into the caller's array, which must be an
                    // Object[] with room for two elements.
                    System.arraycopy(resultObj, 0, object, 0, 2);
                    break;
                case 101:       // Get CHD status command
                    Integer resultInteger = new Integer(-1);
                    // The status reply goes back raw in element 0, and element 1 gets the first
                    // response character as a number or -1 when the reply is not positive.
                    deviceResponse = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
                    if (deviceResponse.isPositive()) {
                        // The first RES character is parsed as a decimal digit, so a RES of "37"
                        // gives 3.
                        resultInteger = new Integer(Integer.parseInt("" + deviceResponse.getRES().charAt(0)));
                    }
                    resultObj[0] = deviceResponse.messageBuffer;
                    resultObj[1] = resultInteger;
                    System.arraycopy(resultObj, 0, object, 0, 2);
                    break;
                case 102:       // Turn LED off
                    deviceResponse = sendCommand(SET_LED_OFF, "Turn off LED");
                    break;
                case 103:       // Turn red LED on
                {
                    // The new frame gets the first six bytes of the template; its last byte is
                    // filled from the caller's value below.
                    byte[] SET_RED_LED = new byte[7];
                    for (int i = 0; i < SET_RED_LED_LIGHTING_MODE.length - 1; i++) {
                        SET_RED_LED[i] = SET_RED_LED_LIGHTING_MODE[i];
                    }
                    try {
                        // The Integer is turned into decimal text and only its first character is
                        // used as the byte: 4 gives the character '4', and 12 gives '1'.
                        Integer integerLEDBlinkingFrequency = (Integer) callingArguments[1];
                        String LEDBlinkingFrequency = integerLEDBlinkingFrequency.toString();
                        byte[] SET_LED_FREQUENCY = LEDBlinkingFrequency.getBytes();
                        SET_RED_LED[6] = SET_LED_FREQUENCY[0];
                    } catch (ClassCastException cce) {
                        tmpException = new JposException(JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)");
                        // A non-Integer argument is remembered as an error, yet the frame is still
                        // sent with the character '0' as its last byte.
                        SET_RED_LED[6] = 0x30;
                    }

                    deviceResponse = sendCommand(SET_RED_LED, "Turn on red LED");
                    break;
                }
                case 104:       // Turn green LED on
                {
                    byte[] SET_GREEN_LED = new byte[7];
                    for (int i = 0; i < SET_GREEN_LED_LIGHTING_MODE.length - 1; i++) {
                        SET_GREEN_LED[i] = SET_GREEN_LED_LIGHTING_MODE[i];
                    }
                    try {
                        Integer integerLEDBlinkingFrequency = (Integer) callingArguments[1];
                        String LEDBlinkingFrequency = integerLEDBlinkingFrequency.toString();
                        byte[] SET_LED_FREQUENCY = LEDBlinkingFrequency.getBytes();
                        SET_GREEN_LED[6] = SET_LED_FREQUENCY[0];
                    } catch (ClassCastException cce) {
                        tmpException = new JposException(JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)");
                        SET_GREEN_LED[6] = 0x30;
                    }
                    deviceResponse = sendCommand(SET_GREEN_LED, "Turn on green LED");
                    break;
                }
                case 105:       // Turn yellow LED on
                {
                    byte[] SET_YELLOW_LED = new byte[7];
                    // Here all seven template bytes are copied before the last one is overwritten,
                    // which gives the same frame as copying six.
                    for (int i = 0; i < SET_YELLOW_LED_LIGHTING_MODE.length; i++) {
                        SET_YELLOW_LED[i] = SET_YELLOW_LED_LIGHTING_MODE[i];
                    }
                    try {
                        Integer integerLEDBlinkingFrequency = (Integer) callingArguments[1];
                        String LEDBlinkingFrequency = integerLEDBlinkingFrequency.toString();
                        byte[] SET_LED_FREQUENCY = LEDBlinkingFrequency.getBytes();
                        SET_YELLOW_LED[6] = SET_LED_FREQUENCY[0];
                    } catch (ClassCastException cce) {
                        tmpException = new JposException(JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)");
                        SET_YELLOW_LED[6] = 0x30;
                    }
                    deviceResponse = sendCommand(SET_YELLOW_LED, "Turn on yellow LED");
                    break;
                }
                case 106:       // Get EMV Approval Reference Number command
                    deviceResponse = sendCommand(GET_DEVICE_EMV_APPROVAL_REF_NUMBER, "Get EMV Approval Reference number");
                    if (deviceResponse.isPositive()) {
                        // The returned text is the value stored by getStaticDeviceInformation();
                        // the new reply only decides whether it is returned.
                        resultStr = deviceInfo.approvalRefNumber_EMV;
                    }
                    break;
                case 107:       // Get GIECB Approval Reference Number command
                    deviceResponse = sendCommand(GET_DEVICE_GIECB_APPROVAL_REF_NUMBER, "Get GIE-CB Approval Reference number");
                    if (deviceResponse.isPositive()) {
                        resultStr = deviceInfo.approvalRefNumber_GIECB;
                    }
                    break;
                case 108:       // Get statistics info
                    // getPerformanceLog() refreshes the counters in deviceInfo before they are
                    // turned into text.
                    deviceResponse = getPerformanceLog();
                    if (deviceResponse.isPositive()) {
                        resultStr = deviceInfo.getStatisticsInfoString();
                    }
                    break;
                default:
                    // An unknown command sends nothing, so deviceResponse stays empty and only
                    // this error is reported.
                    tmpException = new JposException(JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service");
            }

        } catch (JposException je) {
            // A failed exchange is remembered so the read thread is started again before the error
            // is thrown.
            tmpException = je;
        }

        if (command != 999) {
            // return the raw response (byte[]) and the result in the object array
            if (command != 101 && object != null) {
                // Command 101 has filled the array already; for the others element 0 gets the raw
                // reply buffer and element 1 the result text, which stays "" for the LED commands.
                resultObj[0] = deviceResponse.messageBuffer;
                resultObj[1] = resultStr;
                System.arraycopy(resultObj, 0, object, 0, 2);
            }

            // re-enable the read thread
            readThread = new MSRICM330AsyncThread(this);
            readThread.start();

            if (tmpException != null) {
                // A remembered error wins; otherwise a reply that arrived but is not positive
                // becomes JPOS_E_FAILURE with the translated text and the raw RES.
                traceAndThrowJposException(tmpException);
            } else if (!deviceResponse.isEmpty() && !deviceResponse.isPositive()) {
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO cmd(" + command + "): failed (" + deviceResponse.getRESTranslated() + "), errorCode=" + deviceResponse.getRES()));
            }
        }
        trace_User_Method("directIO(command = " + command + ", ...): finished");
    }

    //----- internal methods
    /**
     *  not 'public', since this would make it
     *  an user accessible methode (wrong according to JavaPOS spec)
     */
    private String getStringDescription(String property, int value) {
        // Turns a numeric property value into the name of its constant for the trace; each
        // property has its own switch, and a value without a match falls through to the decimal
        // text at the end.
        if (property.compareTo("capPowerReporting") == 0) {
            switch (value) {
                case JPOS_PR_NONE:
                    return ("JPOS_PR_NONE");
                case JPOS_PR_STANDARD:
                    return ("JPOS_PR_STANDARD");
                case JPOS_PR_ADVANCED:
                    return ("JPOS_PR_ADVANCED");
            }
        }

        if (property.compareTo("powerNotify") == 0) {
            switch (value) {
                case JPOS_PN_DISABLED:
                    return ("JPOS_PN_DISABLED");
                case JPOS_PN_ENABLED:
                    return ("JPOS_PN_ENABLED");
            }
        }

        if (property.compareTo("powerState") == 0) {
            switch (value) {
                case JPOS_PS_UNKNOWN:
                    return ("JPOS_PS_UNKNOWN");
                case JPOS_PS_ONLINE:
                    return ("JPOS_PS_ONLINE");
                case JPOS_PS_OFF:
                    return ("JPOS_PS_OFF");
                case JPOS_PS_OFFLINE:
                    return ("JPOS_PS_OFFLINE");
                case JPOS_PS_OFF_OFFLINE:
                    return ("JPOS_PS_OFF_OFFLINE");
            }
        }

        if (property.compareTo("state") == 0) {
            switch (value) {
                case JPOS_S_CLOSED:
                    return ("JPOS_S_CLOSED");
                case JPOS_S_IDLE:
                    return ("JPOS_S_IDLE");
                case JPOS_S_BUSY:
                    return ("JPOS_S_BUSY");
                case JPOS_S_ERROR:
                    return ("JPOS_S_ERROR");
            }
        }

        if (property.compareTo("errorReportingType") == 0) {
            switch (value) {
                case MSR_ERT_CARD:
                    return ("MSR_ERT_CARD");
                case MSR_ERT_TRACK:
                    return ("MSR_ERT_TRACK");
            }
        }

        if (property.compareTo("tracksToRead") == 0) {
            switch (value) {
                case MSR_TR_1:
                    return ("MSR_TR_1");
                case MSR_TR_2:
                    return ("MSR_TR_2");
                case MSR_TR_1_2:
                    return ("MSR_TR_1_2");
                case MSR_TR_3:
                    return ("MSR_TR_3");
                case MSR_TR_1_3:
                    return ("MSR_TR_1_3");
                case MSR_TR_2_3:
                    return ("MSR_TR_2_3");
                case MSR_TR_1_2_3:
                    return ("MSR_TR_1_2_3");
                case MSR_TR_4:
                    return ("MSR_TR_4");
                case MSR_TR_1_4:
                    return ("MSR_TR_1_4");
                case MSR_TR_2_4:
                    return ("MSR_TR_2_4");
                case MSR_TR_1_2_4:
                    return ("MSR_TR_1_2_4");
                case MSR_TR_3_4:
                    return ("MSR_TR_3_4");
                case MSR_TR_1_3_4:
                    return ("MSR_TR_1_3_4");
                case MSR_TR_2_3_4:
                    return ("MSR_TR_2_3_4");
                case MSR_TR_1_2_3_4:
                    return ("MSR_TR_1_2_3_4");
            }
        }

        if (property.compareTo("Jpos_errorCode") == 0) {
            switch (value) {
                case JPOS_SUCCESS:
                    return ("JPOS_SUCCESS");
                case JPOS_E_CLOSED:
                    return ("JPOS_E_CLOSED");
                case JPOS_E_CLAIMED:
                    return ("JPOS_E_CLAIMED");
                case JPOS_E_NOTCLAIMED:
                    return ("JPOS_E_NOTCLAIMED");
                case JPOS_E_NOSERVICE:
                    return ("JPOS_E_NOSERVICE");
                case JPOS_E_DISABLED:
                    return ("JPOS_E_DISABLED");
                case JPOS_E_ILLEGAL:
                    return ("JPOS_E_ILLEGAL");
                case JPOS_E_NOHARDWARE:
                    return ("JPOS_E_NOHARDWARE");
                case JPOS_E_OFFLINE:
                    return ("JPOS_E_OFFLINE");
                case JPOS_E_NOEXIST:
                    return ("JPOS_E_NOEXIST");
                case JPOS_E_EXISTS:
                    return ("JPOS_E_EXISTS");
                case JPOS_E_FAILURE:
                    return ("JPOS_E_FAILURE");
                case JPOS_E_TIMEOUT:
                    return ("JPOS_E_TIMEOUT");
                case JPOS_E_BUSY:
                    return ("JPOS_E_BUSY");
                case JPOS_E_EXTENDED:
                    return ("JPOS_E_EXTENDED");
                default:
                    return ("unknown error code");
            }
        }

        if (property.compareTo("checkHealth") == 0) {
            switch (value) {
                case JPOS_CH_INTERNAL:
                    return ("JPOS_CH_INTERNAL");
                case JPOS_CH_EXTERNAL:
                    return ("JPOS_CH_EXTERNAL");
                case JPOS_CH_INTERACTIVE:
                    return ("JPOS_CH_INTERACTIVE");
            }
        }
        // For example ("tracksToRead", 99) gives "99", since no constant matches.
        return ("" + value);
    }

    /**
     *  User Method - own implementation for simple trace
     */
    public void trace_User_Method(String text) {
        // Method traces go to the logger at debug level only, never to the console.
        logger.debug(text);
    }

    /**
     *  User Exception - own implementation for simple trace
     */
    public void trace_User_Exception(String text) {
        // Errors go to the logger at error level and, with debug on, also to standard output.
        logger.error(text);

        if (debug) System.out.println(text);
    }

    //------------------------------------------------------------------------------------
    // checks
    //------------------------------------------------------------------------------------
    /**
     *
     * @param origin
     * @exception JposException
     */
    public void throwExceptionNotSupported(String origin) throws JposException {
        // Every unsupported call is reported as JPOS_E_ILLEGAL with the name of the caller.
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "" + origin + " is not supported by this device / device service"));
    }

    /**
     *
     * @param origin
     * @exception JposException
     */
    public void throwExceptionIfNotOpened(String origin) throws JposException {
        // "Opened" means any state other than JPOS_S_CLOSED, so the check also passes in the error
        // and busy states.
        if (state == JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "" + origin + ": device closed"));
        }
    }

    /**
     *
     * @param origin
     * @exception JposException
     */
    public void throwExceptionIfNotClaimed(String origin) throws JposException {
        if (!claimed) {
            traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "" + origin + ": device not claimed"));
        }
    }

    /**
     *
     * @param origin
     * @exception JposException
     */
    public void throwExceptionIfNotEnabled(String origin) throws JposException {
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "" + origin + ": device not enabled"));
        }
    }

    /**
     *
     * @param je
     * @exception JposException
     */
    public void traceAndThrowJposException(JposException je) throws JposException {
        trace_User_Exception("throws JposException(errorCode = "
                + je.getErrorCode() + " = " + getStringDescription("Jpos_errorCode", je.getErrorCode())
                + ", errorCodeExtended = " + je.getErrorCodeExtended()
                + ",Msg=" + je.getMessage() + ")");
        // Every exception thrown through here leaves an open service at JPOS_S_ERROR; a closed one
        // stays closed. The state from before is kept in lastState, which postErrorEvent() puts
        // back. A successful writeRead() or a status update to online sets it back to idle.
        if (state != JPOS_S_CLOSED && state != JPOS_S_ERROR) lastState = state;
        if (state != JPOS_S_CLOSED) state = JPOS_S_ERROR;

        // set the error monitoring entry
        if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(4,je.getErrorCode(),je.getErrorCodeExtended(),"Exception",je.getMessage());

        // The method never returns normally, so callers use it like a throw statement and nothing
        // after such a call runs in the same branch.
        throw je;
    }

    /**
     *
     * @param je
     * @param addText
     * @exception JposException
     */
    protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException {
        // Keeps the error code and extended code of the DCAL exception and only prefixes the
        // message, so callers see the codes dcal reported.
        traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(),
                "DCAL error:" + addText + ":" + je.getMessage()));
    }

    //--------------------------------------------------------------------------------------
    // check return values from command sent to the MSR
    //--------------------------------------------------------------------------------------
    /**
     *  Returns a description of the two-character error code of a negative response,
     *  or null if the code is not listed.
     * @param errorCode
     */
    public static String getErrorDescription(String errorCode) {

        // RES codes are two characters: the first picks a group and the second the entry, so "23"
        // gives "No end sentinel. Too many data" and "24" gives "LRC error".
        if (errorCode.length() != 2) {
            if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): length != 2");
            return null;
        }
        // A code of any other length returns null at once, and getRESTranslated() passes that null
        // on to its callers.
        char res1 = errorCode.charAt(0);
        char res2 = errorCode.charAt(1);
        switch (res1) {
            case '0':
                switch (res2) {
                    case '1':
                        return ("Undefined command");
                    case '2':
                        return ("Command execution is impossible");
                    case '3':
                        return ("Hardware is not present");
                    case '4':
                        return ("Command data error");
                    case '6':
                        return ("ICRW does not have keys that decipher the data");
                    case '7':
                        return ("Incomplete at intake and/or withdraw (except error '08' and '09')");
                    case '8':
                        return ("Timeout at intake (completed reading at least one magnetic data)");
                    case '9':
                        return ("Timeout at intake and/or withdraw");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }
            case '1':
                switch (res2) {
                    case '0':
                        return ("Latch operation error");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }
            case '2':
                switch (res2) {
                    case '0':
                        return ("Card has not been read yet or other errors");
                    case '1':
                        return ("No start sentinel");
                    case '2':
                        return ("VRC error");
                    case '3':
                        return ("No end sentinel. Too many data");
                    case '4':
                        return ("LRC error");
                    case '5':
                        return ("No mag. stripe or no encoded card");
                    case '7':
                        return ("SS-ES-LRC card");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }
            case '3':
                switch (res2) {
                    case '0':
                        return ("Detection of power failure");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }
            case '4':
                // Groups '4' and '5' have no listed entries at all.
                if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                return null;
            case '5':
                if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                return null;
            case '6':
                switch (res2) {
                    case '0':
                        return ("Abnormal condition was found on the power-line (Vcc) or ICC (or SAM)");
                    case '1':
                        return ("The receiving error of ATR");
                    case '2':
                        return ("The specified protocol does not agree with that of numberICActivationSuccess card");
                    case '3':
                        return ("numberICActivationSuccess card (SAM) communication error (numberICActivationSuccess card does not respond)");
                    case '4':
                        return ("numberICActivationSuccess card (SAM= communication error (other than '63')");
                    case '5':
                        return ("HOST sends command for numberICActivationSuccess card communication before receiving ATR");
                    case '6':
                        return ("Tried to communicate with numberICActivationSuccess card not supported in ICRW");
                    case '9':
                        return ("numberICActivationSuccess card (SAM) returned ATR which does not match EMV2000 ver4.0");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }
            case '7':
                switch (res2) {
                    case '0':
                        return ("F-ROM write error");
                    case '1':
                        return ("CRC error of User program code area");
                    case '2':
                        return ("EEPROM operation error");
                    case '4':
                        return ("RAM error");
                    default:
                        if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                        return null;
                }

            default:
                if (debug) System.out.println("Internal Error: getErrorDescription(" + errorCode + "): unlisted errorCode");
                return null;
        }
    }

    /**
     * Returns the error code for Track.
     * @param  errorCode  Error Code
     */
    private static int getTrackErrorType(String errorCode) {

        // Maps the RES of a failed track read to the value stored in MCard.trackStatus: "21" to
        // 201, "22" to 203, "23" to 202 and "24" to 204, the MSRConst values for missing start
        // sentinel, parity, missing end sentinel and LRC errors.
        if (debugIntern) System.out.println("getTrackErrorType(" + errorCode + "): called");
        int result;
        if (errorCode.charAt(0) == '2') {
            switch (errorCode.charAt(1)) {
                case '0':   // Not a read error
                    result = JPOS_E_FAILURE;
                    if (debugIntern) System.out.println("getTrackErrorType: Magnetic data not read yet or reading data buffer is clear");
                    break;
                case '1':   // Start Sentinel not found
                    result = 201;
                    if (debugIntern) System.out.println("getTrackErrorType: SS not found");
                    break;
                case '2':   // Parity error (VRC)
                    result = 203;
                    if (debugIntern) System.out.println("getTrackErrorType: Parity error (VRC error)");
                    break;
                case '3':   // End Sentinel not found
                    result = 202;
                    if (debugIntern) System.out.println("getTrackErrorType: ES not found");
                    break;
                case '4':   // LRC error
                    result = 204;
                    if (debugIntern) System.out.println("getTrackErrorType: LRC error");
                    break;
                case '5':   // No magnetic stripe or not encoded card
                    if (debugIntern) System.out.println("getTrackErrorType: not encoded --> send JPOS_SUCCESS");
                    // A track without stripe or data, and "27", count as success, so
                    // readTracksData() stores an empty track instead of reporting an error.
                    result = JPOS_SUCCESS;
                    break;
                case '7':   // empty track
                    if (debugIntern) System.out.println("getTrackErrorType: empty track --> send JPOS_SUCCESS");
                    result = JPOS_SUCCESS;
                    break;
                default:
                    if (debugIntern) System.out.println("getTrackErrorType: other error types --> send JPOS_E_FAILURE");
                    result = JPOS_E_FAILURE;
                    break;
            }
        } else {
            // Any code outside group '2', and "20" or an unlisted code inside it, becomes
            // JPOS_E_FAILURE.
            result = JPOS_E_FAILURE;
            if (debugIntern) System.out.println("getTrackErrorType: not a read error --> send JPOS_E_FAILURE");
        }
        return (result);
    }

    /**
     *  internal access to device
     */
    private byte[] writeRead(byte[] command, int length, int writeTimeout) throws JposException {
        // One HID report is 64 bytes, so the first read fits into this buffer; longer replies get
        // a larger buffer below.
        byte[] inputBuffer = new byte[64];
        long stopTime = 0;
        int inputLength = 0;
        int dataLength = 0;
        int ret = 0;

        MSRICM330Message message = new MSRICM330Message();
        // The same configured timeout bounds the first read and the whole reassembly of a long
        // reply.
        int readTimeoutForWriteRead = readTimeout;

        try {
            // After a failed reconnect every call fails here and, through the catch below, tries
            // handleReadWriteError() again, so each command becomes a reconnect attempt of at
            // least a second.
            if (!reConnectedSuccessful) throw new JposException(JPOS_E_FAILURE, 0, "reconnect device after error failed (device may still be disconnected)");

            // write command to device
            if (command != null) {
                // A write that returns false is thrown through traceAndThrowJposException(), lands
                // in the catch below and takes the same error path as a dcal exception.
                if (!dcal.write(command, 0, length, writeTimeout)) {
                    traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "dcal.write returned false"));
                }
            }

            // read the input
            stopTime = System.currentTimeMillis() + readTimeoutForWriteRead;
            // The first chunk is parsed at once only to learn the report length from its LEN
            // bytes.
            inputLength = dcal.read(inputBuffer, 0, 512, readTimeoutForWriteRead);
            message = new MSRICM330Message(inputBuffer, inputLength);

            // Nothing read returns null without any error handling and leaves state unchanged;
            // sendCommand() then retries.
            if (inputLength < 1) {
                return null;
            }
            // A first read shorter than the report length means more 64-byte packets follow.
            if (inputLength < message.getReportLength()) {
                if (debugIntern) {
                    System.out.println("writeRead(): inputLength = " + inputLength + " (expected " + message.getReportLength() + ")");
                    System.out.println("writeRead(): inputBuffer = " + getHexStringOfBytesArray(inputBuffer, inputLength));
                }
                byte[] inputBuffer2;
                dataLength = message.getReportLength();
                // Grows the buffer to the full report length while keeping the bytes already read.
                if (dataLength > inputBuffer.length) {
                    if (debugIntern) System.out.println("writeRead(): resize the inputBuffer to " + dataLength);
                    inputBuffer2 = new byte[dataLength];
                    System.arraycopy(inputBuffer, 0, inputBuffer2, 0, inputLength);
                    inputBuffer = new byte[dataLength];
                    System.arraycopy(inputBuffer2, 0, inputBuffer, 0, inputLength);
                }

                int debugI = 0;
                // ret starts non-zero so the loop runs at least once.
                ret = 1;
                if (debugIntern) {
                    System.out.println("**************************************************************");
                    System.out.println("writeRead(): Start ret=" + ret + " inputLength=" + inputLength + " stopTime=" + stopTime + " systemCurrentMilli=" + System.currentTimeMillis());
                }
                // Keeps reading the missing bytes until the report is complete, a read returns
                // nothing or the deadline passes; for LEN 100 the report length is 128, so after a
                // first read of 64 bytes one more read asks for 64.
                while (ret != 0 && inputLength < dataLength && System.currentTimeMillis() < stopTime) {
                    if (debugIntern) System.out.println("writeRead(): iteration " + (debugI));
                    byte[] input = new byte[dataLength - inputLength];
                    // Each further read waits up to one second regardless of the remaining time to
                    // the deadline.
                    ret = dcal.read(input, 0, (dataLength - inputLength), 1000);
                    if (ret == 0) {
                        break; // nothing read, immediate force fail instead of wait for time out
                    }
                    System.arraycopy(input, 0, inputBuffer, inputLength, ret);
                    inputLength += ret;
                    debugI++;
                    if (debugIntern) {
                        System.out.println("writeRead(): ret=" + ret + " inputLength=" + inputLength);
                        System.out.println("writeRead(): inputBuffer = " + getHexStringOfBytesArray(inputBuffer, inputLength));
                    }
                }
                if (debugIntern) {
                    MSRICM330Message message2 = new MSRICM330Message(inputBuffer, inputLength);
                    System.out.println("**************************************************************");
                    System.out.println("writeRead(): entire message = " + message2.showAsHexString());
                }
                // An incomplete report is traced and returned as null, which sendCommand() treats
                // like no reply and retries.
                if (inputLength < message.getReportLength()) {
                    trace_User_Exception("writeRead(): inputLength = " + inputLength + " (expected " + message.getReportLength() + ")");
                    return null;
                }
                // additional filtering required if the HID-Report is longer than 64 byte:
                // every further 64 byte packet starts with a ReportID byte,
                // here we filter out the additional ReportID bytes of every packet
                if (message.getReportLength() > 64) {
                    // For a 128-byte report the first 64 bytes are copied unchanged, then bytes 65
                    // to 127 go to positions 64 to 126, dropping the report ID at 64 and giving
                    // the 127 bytes of messageLength; a 192-byte report also moves bytes 129 to
                    // 191 to 127 to 189.
                    inputBuffer2 = new byte[inputLength];
                    if (debugIntern) System.out.println("writeRead(): filtering required (remove additional ReportIDs): resize inputBuffer to " + message.getMessageLength());
                    System.arraycopy(inputBuffer, 0, inputBuffer2, 0, inputLength); // make the backup of received bytes
                    inputBuffer = new byte[message.getMessageLength()];
                    System.arraycopy(inputBuffer2, 0, inputBuffer, 0, 64);      // the first packet is complete
                    // One loop pass per 64-byte packet after the first.
                    for (int i = 1; i < message.getReportLength() / 64; i++) {
                        System.arraycopy(inputBuffer2, 64 * i + 1, inputBuffer, 64 * i - i + 1, 63);
                    }
                    if (debugIntern) {
                        MSRICM330Message message2 = new MSRICM330Message(inputBuffer);
                        System.out.println("writeRead(): END filtering: " + message2.showAsHexString());
                    }
                }
            }
        } catch (JposException je) {
            if (debug) System.out.println("writeRead(): exception occurred: " + je.getMessage());
            // Any failed exchange reports the reader offline, which fires a StatusUpdateEvent when
            // power notification is enabled.
            statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
            state = JPOS_S_ERROR;
            firstEnable = true;     // read the static device information again on next enable
            // Blocks for at least a second while dcal is released, claimed and enabled again; the
            // result decides whether later calls reach the device at all.
            reConnectedSuccessful = handleReadWriteError();

            // The error goes on with its codes and a "writeRead(): " prefix, after the reconnect
            // attempt has finished.
            traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "writeRead(): " + je.getMessage()));
        }
        // Every successful exchange sets the state to idle, which also ends an error state left by
        // an earlier failure.
        state = JPOS_S_IDLE;
        return inputBuffer;
    }

    /**
     *  Handles the read/write error and reconnect to device if needed
     */
    private boolean handleReadWriteError() {

        if (debug) System.out.println("handleReadWriteError(): START ------------------------------------------");
        try {
            // Waits TIMEOUT_FOR_RECONNECT milliseconds first, giving a reattached reader time
            // before the claim.
            Thread.sleep(TIMEOUT_FOR_RECONNECT);
        } catch (Exception e) {
        }
        // A failed release is only traced; the claim is attempted anyway.
        if (dcal.isClaimed()) try {
            dcal.release();
        } catch (Exception e) {                    // release failed
            trace_User_Exception("handleReadWriteError(): release failed " + e.getMessage());
        }
        try {
            // If claim or enable fails the reconnect counts as failed and writeRead() refuses
            // further commands until the read thread reconnects.
            dcal.claim(claimTimeout);
        } catch (JposException je) {                // claim failed
            trace_User_Exception("handleReadWriteError(): claim failed " + je.getMessage());
            return false;
        }
        try {
            dcal.enable();
        } catch (JposException je) {                // enable failed
            trace_User_Exception("handleReadWriteError(): enable failed " + je.getMessage());
            return false;
        }
        // The status command is the connection test: up to three attempts, each starting with a
        // flush.
        int ret = 1;
        byte[] inputBuffer = new byte[12];
        int inputLength = 0;
        for (int i = 0; i < 3; i++) {
            if (debug) System.out.println("handleReadWriteError(): get status try " + (i + 1) + "  --------------------------------------------");
            try {
                // A failed flush is ignored; it only clears leftovers before the test command.
                dcal.flush(500);
            } catch (Exception e1) {
            }
            try {
                if (!dcal.write(GET_DEVICE_STATUS, 0, GET_DEVICE_STATUS.length, 1000)) {
                    continue;
                }
            } catch (Exception e) {                    // device write failed 
                // write failed temporarily --> flush and try again up to 3 times 
                if (debug) System.out.println("handleReadWriteError(): write failed");
                e.printStackTrace();
                try {
                    dcal.flush(500);
                } catch (Exception e1) {
                }
                continue;
            }
            try {
                ret = 1;
                inputLength = 0;
                // Reads until 12 bytes have arrived or a read returns nothing.
                while (ret != 0 && inputLength < 12) {
                    ret = dcal.read(inputBuffer, inputLength, 12 - inputLength, 1000);
                    inputLength += ret;
                }
                if (debug) System.out.println("handleReadWriteError(): get status answer=" + transformFromByteArray2(inputBuffer, 0, inputLength));
                // Success needs exactly 12 bytes; their content is not examined.
                if (inputLength == 12) {
                    if (debug) System.out.println("handleReadWriteError(): END --------------------------------------------");
                    return true;
                } else {
                    continue;
                }
            } catch (Exception e) {                    // device read failed 
                // read failed --> try again up to 3 times 
                if (debug) System.out.println("handleReadWriteError(): read failed");
                continue;
            }
        }
        // Reached after three attempts without a 12-byte answer.
        return false;
    }

    /**
     *  Handles the command sending
     */
    private MSRICM330Message sendCommand(byte[] cmd, String cmdDesc) throws JposException {
        // writeRead() replaces this buffer, or sets it to null when no reply arrived.
        byte[] outputBuffer = new byte[12];
        MSRICM330Message messageSent = new MSRICM330Message(cmd, cmd.length);
        MSRICM330Message messageReceived = new MSRICM330Message();

        trace_User_Method("sendCommand(): " + cmdDesc + " (cmd=" + messageSent.show() + ") started");
        if (debug) System.out.println("sendCommand(): " + cmdDesc + " cmd = " + messageSent.show());

        // Tries confSendCommandRetries + 1 times while writeRead() returns null; an exception from
        // writeRead() is not retried and leaves sendCommand() at once.
        for (int i = 0; i <= confSendCommandRetries; i++) {
            if (i > 0 && logger.isTraceEnabled()) {
                logger.trace("Retrying command \"%s\", retryCount = %d", new Object[]{cmdDesc, Integer.valueOf(i)});
            }
            // Each try writes with a one-second timeout and reads with readTimeout.
            outputBuffer = writeRead(cmd, cmd.length, 1000);
            if (outputBuffer != null) {
                break;
            }
        }

        // After all tries return null this builds an empty message; callers use isEmpty() to tell
        // that case from a negative reply.
        messageReceived = new MSRICM330Message(outputBuffer);

        if (debug) System.out.println("sendCommand(): " + cmdDesc + " result = " + messageReceived.show());
        trace_User_Method("sendCommand(): " + cmdDesc + " finished (result=" + messageReceived.show() + ")");
        return messageReceived;
    }

    /**
     *  Get the current CHD status: check card in/out and data exist
     */
    private void checkDeviceStatus() throws JposException {
        trace_User_Method("checkDeviceStatus(): started");
        // The reply's first two data characters are the card position and track data digits
        // decoded below.
        MSRICM330Message messageReceived = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
        if (messageReceived.isEmpty()) {
            // Only a missing reply throws; a negative reply is traced and leaves the old status
            // values in place.
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get CHD status (read returned null)"));
        } else if (messageReceived.isPositive()) {
            int bitmaskISO1 = 1, bitmaskFRS = 1;
            int bitmaskISO2 = 2, bitmaskRES = 2;
            int bitmaskISO3 = 4, bitmaskLOCK = 4;
            // The position digit is read as a bitmask: "3" gives 3, so front is set (3 & 1), rear
            // is set (3 & 2) and locked is not (3 & 4 = 0); the data digit is tested the same way
            // for tracks 1 to 3.
            deviceInfo.cardIsInPosition_front = (Integer.parseInt(messageReceived.getData().substring(0, 1)) & bitmaskFRS) == 1;
            deviceInfo.cardIsInPosition_rear = (Integer.parseInt(messageReceived.getData().substring(0, 1)) & bitmaskRES) == 2;
            deviceInfo.cardIsInPosition_locked = (Integer.parseInt(messageReceived.getData().substring(0, 1)) & bitmaskLOCK) == 4;
            deviceInfo.dataExist_ISO1 = (Integer.parseInt(messageReceived.getData().substring(1, 2)) & bitmaskISO1) == 1;
            deviceInfo.dataExist_ISO2 = (Integer.parseInt(messageReceived.getData().substring(1, 2)) & bitmaskISO2) == 2;
            deviceInfo.dataExist_ISO3 = (Integer.parseInt(messageReceived.getData().substring(1, 2)) & bitmaskISO3) == 4;
        } else {
            // getRESTranslated() gives the error description for a negative reply, or null for an
            // unlisted code.
            trace_User_Exception("checkDeviceStatus(): get CHD status error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        trace_User_Method("checkDeviceStatus(): finished");
    }

    /**
     *  Get device information such as serial number, release number, version number and firmware information
     */
    private void getStaticDeviceInformation() throws JposException {
        trace_User_Method("getStaticDeviceInformation(): started");
        // The static commands would interleave with the status polls, so the caller must stop the
        // read thread first.
        if (readThreadIsRunning) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): internal error (readThread is still running)"));
        }
        // get serial number: taken from the ",x80=" entry of the dcal description
        int serialNumStart = dcal.getDescription(0).indexOf(",x80=") + 5;
        // The serial number runs from after ",x80=" to the next comma in the description; if the
        // marker is missing, indexOf() gives -1 and the start becomes 4.
        int serialNumEnd = dcal.getDescription(0).indexOf(",", serialNumStart);
        deviceInfo.serialNumber = dcal.getDescription(0).substring(serialNumStart, serialNumEnd);

        // A missing reply aborts the whole method with an exception and leaves the remaining
        // values untouched; a negative reply is only traced and the next command still runs.
        MSRICM330Message messageReceived = sendCommand(INITIALIZE_DEVICE, "Initialize device");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get type recognizing code from initialize error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // With LEN 19 the response data is 14 characters long (LEN minus 5), enough for the
            // characters 0 to 9 read here.
            if (messageReceived.getResponseLength() >= 19) {
                deviceInfo.readHeadPresent_ISO1 = messageReceived.getResponseData().charAt(0) == 0x31;
                deviceInfo.readHeadPresent_ISO2 = messageReceived.getResponseData().charAt(1) == 0x31;
                deviceInfo.readHeadPresent_ISO3 = messageReceived.getResponseData().charAt(2) == 0x31;
                // Character 4 equal to '0' gives "MCM"; any other value gives "ICM".
                deviceInfo.chipType = (messageReceived.getResponseData().charAt(4) == 0x30) ? "MCM" : "ICM";
                // Characters 5 to 9 each describe one SAM socket through getSAMInfo().
                deviceInfo.info_SAM1 = deviceInfo.getSAMInfo(messageReceived.getResponseData().charAt(5));
                deviceInfo.info_SAM2 = deviceInfo.getSAMInfo(messageReceived.getResponseData().charAt(6));
                deviceInfo.info_SAM3 = deviceInfo.getSAMInfo(messageReceived.getResponseData().charAt(7));
                deviceInfo.info_SAM4 = deviceInfo.getSAMInfo(messageReceived.getResponseData().charAt(8));
                deviceInfo.info_SAM5 = deviceInfo.getSAMInfo(messageReceived.getResponseData().charAt(9));
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: type recognizing code should be at least 34 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get type recognizing code from initialize error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        // Each following command keeps the previous value in deviceInfo when its reply is negative
        // or too short.
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE, "Get firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // LEN 34 gives 29 characters of response data, enough for index 27, the last one read
            // below.
            if (messageReceived.getResponseLength() >= 34) {
                // Characters 6 to 11 are a YYMMDD date, reformatted to YYYY-MM-DD.
                deviceInfo.releaseDate = deviceInfo.getCorrectDateFormat(messageReceived.getResponseData().substring(6, 12));
                deviceInfo.releaseNumber = messageReceived.getResponseData().substring(13, 15);
                deviceInfo.versionNumber = messageReceived.getResponseData().substring(15, 17);
                deviceInfo.dataFileName = messageReceived.getResponseData().substring(18, 28);
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: fw info should be at least 34 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_FIRMWARE_REVISION_SUPERVISOR, "Get Supervisor FW revision");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get Supervisor FW revision error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            if (messageReceived.getResponseLength() >= 13) {
                // The whole response data is stored as the revision text.
                deviceInfo.firmwareRevision_supervisor = messageReceived.getResponseData();
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: supervisor fw info should be at least 13 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get Supervisor FW revision error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_FIRMWARE_REVISION_USER, "Get User FW revision");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User FW revision error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            if (messageReceived.getResponseLength() >= 13) {
                deviceInfo.firmwareRevision_user = messageReceived.getResponseData();
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: user fw info should be at least 13 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get User FW revision error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_FIRMWARE_REVISION_ICC, "Get ICC FW revision");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get ICC FW revision error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            if (messageReceived.getResponseLength() >= 13) {
                deviceInfo.firmwareRevision_ICC = messageReceived.getResponseData();
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: ICC fw info should be at least 13 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get ICC FW revision error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_FIRMWARE_CRC_USER, "Get User FW CRC");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User FW CRC error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            if (messageReceived.getResponseLength() >= 4) {
                deviceInfo.firmwareCRC_user = messageReceived.getResponseData();
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: user fw CRC should be at least 4 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get User FW CRC error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_FIRMWARE_CRC_ICC, "Get ICC FW CRC");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get ICC FW CRC error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            if (messageReceived.getResponseLength() >= 4) {
                deviceInfo.firmwareCRC_ICC = messageReceived.getResponseData();
            } else {
                trace_User_Exception("getStaticDeviceInformation(): Oops, there's a problem here: ICC fw CRC should be at least 4 bytes long...");
            }
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get ICC FW CRC error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_EMV_APPROVAL_REF_NUMBER, "Get EMV Approval Reference number");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get EMV Reference Approval number error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // The approval numbers are stored without any length check; directIO(106) and
            // directIO(107) later return these stored values.
            deviceInfo.approvalRefNumber_EMV = messageReceived.getResponseData();
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get EMV Reference Approval number error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_GIECB_APPROVAL_REF_NUMBER, "Get GIE-CB Approval Reference number");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get GIE-CB Reference Approval number error (read returned null)"));
        } else if (messageReceived.isPositive()) {
            deviceInfo.approvalRefNumber_GIECB = messageReceived.getResponseData();
        } else {
            trace_User_Exception("getStaticDeviceInformation(): get GIE-CB Reference Approval number error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }

        trace_User_Method("getStaticDeviceInformation(): finished");
    }

    /**
     *  Get the tracks data: get only for the track which should be read and update track error status
     */
    private boolean readTracksData(MCard mc) throws JposException{
        // resultMessage is replaced by each track reply; tracks are read in the order 1, 2, 3, and
        // only those selected in tracksToRead.
        MSRICM330Message resultMessage = new MSRICM330Message();
        boolean noReadError = true;
        String RDT = "";
        trace_User_Method("readTracksData(...): started");
        // An empty reply marks the track as failed and throws at once, so the later tracks are not
        // read; the read thread then starts its reconnect handling.
        if ((tracksToRead & MSR_TR_1) > 0) {        // Get track 1 data
            resultMessage = sendCommand(GET_MAG_ISO_T1, "getTrack1");
            if (resultMessage.isEmpty()) {
                mc.trackStatus[0] = JPOS_E_FAILURE;
                noReadError = false;
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack1 error (read returned null)"));
            } else if (resultMessage.isPositive()) {
                // On a positive reply the response data after RES becomes the track text.
                RDT = resultMessage.getResponseData();
                if (debugIntern) System.out.println("readTracksData(...): getTrack1 response data = " + RDT);
                mc.trackStatus[0] = JPOS_SUCCESS;
                mc.track[0] = RDT;
            } else {
                // A negative reply is mapped by getTrackErrorType(); codes mapped to success store
                // an empty track and do not count as a read error.
                mc.trackStatus[0] = getTrackErrorType(resultMessage.getRES());
                if (mc.trackStatus[0] == JPOS_SUCCESS) mc.track[0] = "";
                else noReadError = false;
                trace_User_Exception("readTracksData(...): getTrack1 error (negative response) --> " + resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
            }
        }

        if ((tracksToRead & MSR_TR_2) > 0) {        // Get track 2 data
            resultMessage = sendCommand(GET_MAG_ISO_T2, "getTrack2");
            if (resultMessage.isEmpty()) {
                mc.trackStatus[1] = JPOS_E_FAILURE;
                noReadError = false;
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack2 error (read returned null)"));
            } else if (resultMessage.isPositive()) {
                RDT = resultMessage.getResponseData();
                if (debugIntern) System.out.println("readTracksData(...): getTrack2 response data = " + RDT);
                mc.trackStatus[1] = JPOS_SUCCESS;
                mc.track[1] = RDT;
            } else {
                mc.trackStatus[1] = getTrackErrorType(resultMessage.getRES());
                if (mc.trackStatus[1] == JPOS_SUCCESS) mc.track[1] = "";
                else noReadError = false;
                trace_User_Exception("readTracksData(...): getTrack2 error (negative response) --> " + resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
            }
        }

        if ((tracksToRead & MSR_TR_3) > 0) { // Get track 3
            resultMessage = sendCommand(GET_MAG_ISO_T3, "getTrack3");
            if (resultMessage.isEmpty()) {
                mc.trackStatus[2] = JPOS_E_FAILURE;
                noReadError = false;
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack3 error (read returned null)"));
            } else if (resultMessage.isPositive()) {
                RDT = resultMessage.getResponseData();
                if (debugIntern) System.out.println("readTracksData(...): getTrack3 response data = " + RDT);
                mc.trackStatus[2] = JPOS_SUCCESS;
                mc.track[2] = RDT;
            } else {
                mc.trackStatus[2] = getTrackErrorType(resultMessage.getRES());
                if (mc.trackStatus[2] == JPOS_SUCCESS) mc.track[2] = "";
                else noReadError = false;
                trace_User_Exception("readTracksData(...): getTrack3 error (negative response) --> " + resultMessage.getRES() + ": " + resultMessage.getRESTranslated());
            }
        }
        trace_User_Method("readTracksData(...): finished");
        // True when every selected track was read or counted as empty; the read thread then lights
        // green, otherwise red. With only track 4 selected nothing is sent and the result is true.
        return noReadError;
    }
    
    /**
     *  Get the current statistics information
     */
    private MSRICM330Message getPerformanceLog() throws JposException {
        MSRICM330Message resultMessage = new MSRICM330Message();
        trace_User_Method("getPerformanceLog(): started");

        resultMessage = sendCommand(GET_DEVICE_PERFORMANCE_LOG, "Get performance log");
        if (resultMessage.isEmpty()) {
            // A missing reply throws, which also ends a disable or a card read that called this
            // method.
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "getPerformanceLog(): error (read returned null)"));
        } else if (resultMessage.isPositive()) {
        	try{
	            // Counters are taken only from an answer of at least 133 characters; a shorter
	            // positive answer leaves deviceInfo unchanged. Fields are 4 or 2 characters, one
	            // byte per character (ISO-8859-1 keeps bytes from 0x80 on), most significant first,
	            // so characters 0x00 0x00 0x01 0x2C give 300.
	            if (resultMessage.getResponseLength() >= 133) {
	                deviceInfo.numberCardPassing = byteArrayToInt(resultMessage.getResponseData().substring(0, 4).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberMagHeadPassing = byteArrayToInt(resultMessage.getResponseData().substring(8, 12).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadSuccess_ISO1 = byteArrayToInt(resultMessage.getResponseData().substring(12, 16).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadError_ISO1 = byteArrayToInt(resultMessage.getResponseData().substring(16, 20).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadSuccess_ISO2 = byteArrayToInt(resultMessage.getResponseData().substring(28, 32).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadError_ISO2 = byteArrayToInt(resultMessage.getResponseData().substring(32, 36).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadSuccess_ISO3 = byteArrayToInt(resultMessage.getResponseData().substring(44, 48).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberReadError_ISO3 = byteArrayToInt(resultMessage.getResponseData().substring(48, 52).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberICActivationSuccess = byteArrayToInt(resultMessage.getResponseData().substring(60, 64).getBytes(StandardCharsets.ISO_8859_1), 0);
	                // Two-character fields hold values from 0 to 65535; for example the characters
	                // 0x01 0x00 give 256.
	                deviceInfo.numberICActivationError = byteArrayToInt(resultMessage.getResponseData().substring(64, 66).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberICCardsNotSupported = byteArrayToInt(resultMessage.getResponseData().substring(66, 68).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberICCommunicationError = byteArrayToInt(resultMessage.getResponseData().substring(68, 70).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationSuccess_SAM1 = byteArrayToInt(resultMessage.getResponseData().substring(70, 74).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationError_SAM1 = byteArrayToInt(resultMessage.getResponseData().substring(74, 76).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberSAMNotSupported_SAM1 = byteArrayToInt(resultMessage.getResponseData().substring(76, 78).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberCommunicationError_SAM1 = byteArrayToInt(resultMessage.getResponseData().substring(78, 80).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationSuccess_SAM2 = byteArrayToInt(resultMessage.getResponseData().substring(80, 84).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationError_SAM2 = byteArrayToInt(resultMessage.getResponseData().substring(84, 86).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberSAMNotSupported_SAM2 = byteArrayToInt(resultMessage.getResponseData().substring(86, 88).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberCommunicationError_SAM2 = byteArrayToInt(resultMessage.getResponseData().substring(88, 90).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationSuccess_SAM3 = byteArrayToInt(resultMessage.getResponseData().substring(90, 94).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationError_SAM3 = byteArrayToInt(resultMessage.getResponseData().substring(94, 96).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberSAMNotSupported_SAM3 = byteArrayToInt(resultMessage.getResponseData().substring(96, 98).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberCommunicationError_SAM3 = byteArrayToInt(resultMessage.getResponseData().substring(98, 100).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationSuccess_SAM4 = byteArrayToInt(resultMessage.getResponseData().substring(100, 104).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationError_SAM4 = byteArrayToInt(resultMessage.getResponseData().substring(104, 106).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberSAMNotSupported_SAM4 = byteArrayToInt(resultMessage.getResponseData().substring(106, 108).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberCommunicationError_SAM4 = byteArrayToInt(resultMessage.getResponseData().substring(108, 110).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationSuccess_SAM5 = byteArrayToInt(resultMessage.getResponseData().substring(110, 114).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberActivationError_SAM5 = byteArrayToInt(resultMessage.getResponseData().substring(114, 116).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberSAMNotSupported_SAM5 = byteArrayToInt(resultMessage.getResponseData().substring(116, 118).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberCommunicationError_SAM5 = byteArrayToInt(resultMessage.getResponseData().substring(118, 120).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberLatchOperation = byteArrayToInt(resultMessage.getResponseData().substring(120, 124).getBytes(StandardCharsets.ISO_8859_1), 0);
	                deviceInfo.numberLatchError = byteArrayToInt(resultMessage.getResponseData().substring(124, 128).getBytes(StandardCharsets.ISO_8859_1), 0);

	                // Write some of the numbers to CIM
	                if (getCIMData&&jcim!=null) {
	                    jcim.setInventoryEntry("STAT_C_MAGNETIC_HEAD_PASSINGS",""+deviceInfo.numberMagHeadPassing);
	                    jcim.setInventoryEntry("STAT_C_IC_CONTACT_PRESS",""+deviceInfo.numberICActivationSuccess);
	                    jcim.setInventoryEntry("STAT_C_ISO1_READ_ERRORS",""+deviceInfo.numberReadError_ISO1);
	                    jcim.setInventoryEntry("STAT_C_ISO2_READ_ERRORS",""+deviceInfo.numberReadError_ISO2);
	                    jcim.setInventoryEntry("STAT_C_ISO3_READ_ERRORS",""+deviceInfo.numberReadError_ISO3);
	                    jcim.setInventoryEntry("STAT_C_IC_ACTIVATION_ERRORS",""+deviceInfo.numberICActivationError);
	                    jcim.setInventoryEntry("STAT_C_IC_COMMUNICATION_ERRORS",""+deviceInfo.numberICCommunicationError);
	                    // The five SAM error counters are summed into one inventory value.
	                    jcim.setInventoryEntry("STAT_C_SAM_ACTIVATION_ERRORS",""+(deviceInfo.numberActivationError_SAM1+deviceInfo.numberActivationError_SAM2+deviceInfo.numberActivationError_SAM3+deviceInfo.numberActivationError_SAM4+deviceInfo.numberActivationError_SAM5));
	                    jcim.setInventoryEntry("STAT_C_SAM_COMMUNICATION_ERRORS",""+(deviceInfo.numberCommunicationError_SAM1+deviceInfo.numberCommunicationError_SAM2+deviceInfo.numberCommunicationError_SAM3+deviceInfo.numberCommunicationError_SAM4+deviceInfo.numberCommunicationError_SAM5));
	                    jcim.setInventoryEntry("STAT_C_LATCH_OPERATIONS",""+deviceInfo.numberLatchOperation);
	                    jcim.setInventoryEntry("STAT_C_LATCH_ERRORS",""+deviceInfo.numberLatchError);
	                    jcim.updateInventoryEntries();
	                }
	            }
        	}catch(NumberFormatException nfex){
        	    // The reply is still returned after such a failure, with the counters decoded
        	    // before it kept in deviceInfo.
        	    trace_User_Exception("getPerformanceLog(): Number format exception '" + resultMessage.getResponseData() + "' messageBuffer null="+(resultMessage.messageBuffer==null));
        	}
        } else {
            trace_User_Exception("getPerformanceLog(): error (negative response) '" + resultMessage.getRESTranslated() + "'");
        }
        

        trace_User_Method("getPerformanceLog(): finished");
        // directIO(108) checks isPositive() on this reply before building the statistics text.
        return resultMessage;
    }

    /**
     *  Get int value from byte array, starting at position 'offset'
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        // Reads b.length bytes starting at offset, so with any offset above 0 the last index falls
        // outside the array; every call here passes 0.
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            int shift = (b.length - 1 - i) * 8;
            // Bytes are unsigned and most significant first; four bytes all 0xFF overflow the int
            // to -1.
            value += (b[i + offset] & 0xFF) << shift;
        }
        return value;
    }

    public static String getHexStringOfBytesArray(byte[] bs, int dLength) {
        // The output starts with "0" and gives each byte as "x" plus two lower-case hex digits, so
        // 0x02 and 0xAB give "0x02xab". Adding 0x0100 always yields three hex digits, and dropping
        // the first leaves two, so the padding test below never adds a zero.
        StringBuffer ret = new StringBuffer(dLength);
        ret.append("0");
        for (int i = 0; i < dLength; i++) {
            String hex = Integer.toHexString(0x0100 + (bs[i] & 0x00FF)).substring(1);
            ret.append("x");
            ret.append((hex.length() < 2 ? "0" : "") + hex);
        }
        return ret.toString();
    }

    /**
     *  Sets all members to their initial values
     */
    protected void initializeMembers() {
        // A manifest version of 1013004 gives the text "1.13.4" in the description below.
        int dsVersion = WNManifestReader.getDeviceServiceVersion(getClass());
        if (dsVersion == 0) dsVersion = 1013000;      // version 1.13.0 if no manifest information is available

        autoDisable = false;
        capPowerReporting = JPOS_PR_STANDARD;
        checkHealthText = "";
        claimed = false;
        dataCount = 0;
        dataEventEnabled = false;
        deviceEnabled = false;
        // The minor number in the text is the version minus 1013000.
        deviceServiceDescription = "Examplesoft JavaPOS Device Service for USB MSR ICM330 (Nidec Sankyo), version 1.13."
                + (dsVersion - 1013000) + " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION)
                + ") from " + StringHelper.getDateFromSVNDate(SVN_DATE)
                + ", \u00a9 Examplesoft 1998-2009";
        deviceServiceVersion = dsVersion;
        freezeEvents = false;
        powerNotify = JPOS_PN_DISABLED;
        powerState = 0;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
        state = JPOS_S_CLOSED;

        accountNumber = "";
        capISO = false;
        capJISOne = false;
        capJISTwo = false;
        capTransmitSentinels = false;
        decodeData = false;
        errorReportingType = MSR_ERT_CARD;
        expirationDate = "";
        firstName = "";
        middleInitial = "";
        parseDecodeData = false;
        serviceCode = "";
        suffix = "";
        surname = "";
        title = "";
        // Each call allocates new 200-byte buffers, so track data from before a close does not
        // survive into the next open.
        track1Data = new byte[200];
        track1DiscretionaryData = new byte[200];
        track2Data = new byte[200];
        track2DiscretionaryData = new byte[200];
        track3Data = new byte[200];
        track4Data = new byte[200];
        tracksToRead = 0;
        transmitSentinels = false;

        track1Len = 0;
        track2Len = 0;
        track3Len = 0;
        track4Len = 0;
        track1DiscretionaryLen = 0;
        track2DiscretionaryLen = 0;

        beepEnabled = false;
        // Makes the first enable after open read the static device data.
        firstEnable = true;
        readThreadIsRunning = false;
        callbacks = null;
        serviceConfiguration = null;
        // After close() dcal is null, which is why every method that uses it checks first that the
        // service is open.
        dcal = null;
        lastState = 0;
        lastPowerState = 0;
        trackPriority = 1;
        track1ExtendedCheck = false;
        duration = 0;
        frequency = 0;
        // These defaults are overwritten on open: readTimeout from its key or 5000,
        // LEDLightErrorDuration from its key or 2000.
        readTimeout = 5000;
        LEDLightErrorDuration = 5000;
        // LED control is on unless the LEDControl key says "off".
        setLEDControl = true;
    }

    /**
     *  Sets the property values valid after open()
     */
    protected void setOpenProperty(String logicalName) throws JposException {
        // The values every JavaPOS MSR property has right after open().
        autoDisable = false;
        capPowerReporting = JPOS_PR_STANDARD;
        claimed = false;
        dataCount = 0;
        dataEventEnabled = false;
        deviceEnabled = false;
        freezeEvents = false;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;
        // dcal must already exist, which is why open() calls this after creating it.
        physicalDeviceDescription = "Nidec Sankyo MSR ICM330 (usb), logicalName=" + logicalName + ", connected at " + dcal.getDescription(0);
        physicalDeviceName = "Nidec Sankyo MSR ICM330 (usb)";
        state = JPOS_S_IDLE;

        accountNumber = "";
        capISO = true;
        capJISOne = false;
        capJISTwo = false;
        capTransmitSentinels = false;
        // Decoding and parsing start switched on, so decoded card fields are filled unless the
        // application turns them off.
        decodeData = true;
        errorReportingType = MSR_ERT_CARD;
        expirationDate = "";
        firstName = "";
        middleInitial = "";
        parseDecodeData = true;
        serviceCode = "";
        suffix = "";
        surname = "";
        title = "";
        // All three supported tracks are read by default.
        tracksToRead = MSR_TR_1_2_3;
        transmitSentinels = false;
    }

    /**
     *  Reads and checks the configuration values of the service entry
     */
    private void getConfigurationStrings() throws JposException {
        // Placeholder for a missing key; the validations below treat it as "use the default".
        final String keyNotFound = "key not found";

        logger.debug("open.getConfigurationStrings(): %s", serviceConfiguration.getJposEntry().toString());

        String key = "";
        String value = "";
        try {
            key = "sendCommandRetries";
            // The two numeric keys are parsed strictly: a value that is not a number or is
            // negative fails open() with JPOS_E_NOSERVICE naming the key and value.
            value = serviceConfiguration.getValue("sendCommandRetries");
            if (value != null) {
                // Leading and trailing blanks are removed before parsing, so " 3 " is accepted as
                // 3.
                confSendCommandRetries = Integer.parseInt(value.trim());
                if (confSendCommandRetries < 0) throw new IllegalArgumentException("'sendCommandRetries' must not be negative");
            }

            key = "pollDelayTime";
            value = serviceConfiguration.getValue("pollDelayTime");
            if (value != null) {
                confPollDelayTime = Integer.parseInt(value.trim());
                if (confPollDelayTime < 0) throw new IllegalArgumentException("'pollDelayTime' must not be negative");
            }
        } catch (Exception e) {
            // key and value hold the entry that was being read when the failure happened.
            traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open-getConfigurationStrings(): invalid configuration option \"" + key + "\" = \"" + value + "\": " + e.getMessage()));
        }
        logger.debug("open.getConfigurationStrings(): confSendCommandRetries = %d", Integer.valueOf(confSendCommandRetries));
        logger.debug("open.getConfigurationStrings(): confPollDelayTime = %d", Integer.valueOf(confPollDelayTime));

        // The remaining keys are first collected as text and validated afterwards; dcalClass and
        // readTimeout are read here only for the trace, and readTimeout is parsed further below.
        String prop_dcalClass = "";
        String prop_readTimeout = "";
        String prop_getDMIInfo = "";
        String prop_debugMode = "";
        String prop_trackPriority = "";
        String prop_track1ExtendedCheck = "";
        String prop_duration = "";
        String prop_frequency = "";
        String prop_LEDControl = "";
        String prop_LEDErrorLightDuration = "";
        try {
            value = serviceConfiguration.getValue("dcalClass");
            // Each missing key is recorded as the placeholder so the checks below can tell
            // "absent" from any real value.
            prop_dcalClass = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("readTimeout");
            prop_readTimeout = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("getDMIInfo");
            prop_getDMIInfo = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("debugMode");
            prop_debugMode = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("trackPriority");
            prop_trackPriority = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("track1ExtendedCheck");
            prop_track1ExtendedCheck = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("beepFrequency");
            prop_frequency = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("beepDuration");
            prop_duration = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("LEDControl");
            prop_LEDControl = (value != null) ? value : keyNotFound;
            value = serviceConfiguration.getValue("LEDLightErrorDuration");
            prop_LEDErrorLightDuration = (value != null) ? value : keyNotFound;
        } catch (Exception e) {
            // Any failure while reading the keys fails open() with JPOS_E_FAILURE.
            trace_User_Exception("getConfigurationStrings(): error after value=" + value);
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "open-getConfigurationStrings(): cannot get configuration strings"));
        }

        trace_User_Method("getConfigurationStrings(): dcal-keys: dcalClass=\"" + prop_dcalClass + "\", readTimeout=\"" + prop_readTimeout + "\"");
        trace_User_Method("getConfigurationStrings(): own-keys: getDMIInfo=\"" + prop_getDMIInfo + "\", debugMode=\"" + prop_debugMode
                + "\", trackPriority=\"" + prop_trackPriority + "\", track1ExtendedCheck=\"" + prop_track1ExtendedCheck
                + "\", duration=\"" + prop_duration + "\", frequency=\"" + prop_frequency + "\", LEDControl=\"" + prop_LEDControl + "\"");

        //--- getDMIInfo: "on" (default) or "off"
        if (prop_getDMIInfo.equals(keyNotFound) || prop_getDMIInfo.equalsIgnoreCase("on")) {
            // A missing getDMIInfo key turns CIM reporting on; "on" and "off" are matched ignoring
            // case, anything else fails open().
            getCIMData = true;
        } else if (prop_getDMIInfo.equalsIgnoreCase("off")) {
            getCIMData = false;
        } else {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'getDMIInfo' illegal value (\"on\", \"off\" or not present is allowed)."));
        }

        //--- debugMode
        if (prop_debugMode.equalsIgnoreCase("on")) debug = true;

        //--- trackPriority: "1" (default) or "2"
        if (prop_trackPriority.equals(keyNotFound) || prop_trackPriority.equals("1")) {
            // Only "1", "2" or a missing key are accepted.
            trackPriority = 1;
        } else if (prop_trackPriority.equals("2")) {
            trackPriority = 2;
        } else {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'trackPriority' illegal value (\"1\", \"2\" or not present is allowed)."));
        }

        //--- track1ExtendedCheck: "off" (default) or "on"
        if (prop_track1ExtendedCheck.equals(keyNotFound) || prop_track1ExtendedCheck.equalsIgnoreCase("off")) {
            track1ExtendedCheck = false;
        } else if (prop_track1ExtendedCheck.equalsIgnoreCase("on")) {
            track1ExtendedCheck = true;
        } else {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'track1ExtendedCheck' illegal value (\"on\", \"off\" or not present is allowed)."));
        }

        //--- beep: frequency and duration must be given both or none of them
        if (prop_frequency.equals(keyNotFound) && prop_duration.equals(keyNotFound)) {
            // No beep when both keys are missing; one key alone fails open().
            beepEnabled = false;
        } else if (!prop_frequency.equals(keyNotFound) && !prop_duration.equals(keyNotFound)) {
            try {
                // Integer.decode() also accepts hexadecimal and octal text: "0x3E8" gives 1000 and
                // "010" gives 8. Zero or negative values fail open().
                frequency = Integer.decode(prop_frequency);
                if (frequency <= 0) throw new Exception();
            } catch (Exception e) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'frequency' illegal value."));
            }
            try {
                duration = Integer.decode(prop_duration);
                if (duration <= 0) throw new Exception();
            } catch (Exception e) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'duration' illegal value."));
            }
            beepEnabled = true;
        } else {
            // Exactly one of the two beep keys was given.
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): keys 'duration' and 'frequency' needs either both given or both omitted"));
        }

        //--- readTimeout: invalid values are ignored
        readTimeout = 5000;
        // Unlike the other keys, an unparsable readTimeout is silently ignored and the default
        // stays.
        if (!prop_readTimeout.equals(keyNotFound)) {
            try {
                readTimeout = Integer.decode(prop_readTimeout);
                // A negative timeout is clamped to 0 instead of being rejected.
                if (readTimeout < 0) readTimeout = 0;
            } catch (Exception e) {
            }
        }

        //--- LEDControl: "on" (default) or "off"
        if (prop_LEDControl.equals(keyNotFound) || prop_LEDControl.equalsIgnoreCase("on")) {
            // A missing LEDControl key or "on" turns LED control on; "off" turns it off; anything
            // else fails open().
            setLEDControl = true;
        } else if (prop_LEDControl.equalsIgnoreCase("off")) {
            setLEDControl = false;
        } else {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'LEDControl' illegal value (\"on\", \"off\" or not present is allowed)."));
        }

        //--- LEDLightErrorDuration: invalid values are ignored
        LEDLightErrorDuration = 2000;
        if (!prop_LEDErrorLightDuration.equals(keyNotFound)) {
            try {
                // A negative or unparsable value leaves the default of 2000 ms.
                LEDLightErrorDuration = Integer.decode(prop_LEDErrorLightDuration);
                if (LEDLightErrorDuration < 0) LEDLightErrorDuration = 2000;
            } catch (Exception e) {
            }
        }

        if (debug) {
            System.out.println("getConfigurationStrings(): getCIMData=" + getCIMData + ", debugMode=" + debug
                    + ", trackPriority=" + trackPriority + ", track1ExtendedCheck=" + track1ExtendedCheck
                    + ", readTimeout=" + readTimeout + ", duration=" + duration + ", frequency=" + frequency
                    + ", LEDControl=" + setLEDControl + ", LEDLightErrorDuration=" + LEDLightErrorDuration);
        }
    }

    /**
     *  Evaluates the read result of a card and queues the error and/or data event.
     *  The data of the DataEvent holds the lengths of track 1, 2 and 3 in bytes 0, 1 and 2.
     */
    protected void parseCard(MCard mc) {
        // Fields are reset because the read thread reuses nothing else: data, error and
        // errorCodeEx must start clean for each card.
        mc.error = false;
        mc.errorCodeEx = 0;
        mc.data = 0;
        // Collects a short summary for the CIM monitoring entry, for example "TracksData:
        // (76,37,)".
        String tracksdata = "TracksData: (";

        //--- track 1
        if ((tracksToRead & MSR_TR_1) > 0) {
            if (mc.trackStatus[0] == JPOS_SUCCESS) {
                // Lengths are masked to one byte, so a 300-character track would report 44; track
                // lengths 76 and 37 give data 76 + (37 << 8) = 9548.
                mc.data |= mc.track[0].length() & 0xFF;
                tracksdata = tracksdata + mc.track[0].length() + ",";
            } else {
                // The codes 201 to 204 and JPOS_E_FAILURE are the values getTrackErrorType()
                // produces; any other status is forced to JPOS_E_FAILURE and traced as an internal
                // error.
                switch (mc.trackStatus[0]) {
                    case JPOS_E_FAILURE:
                        tracksdata = tracksdata + "Not a read error,";
                        break;
                    case 201:   // start sentinel
                        tracksdata = tracksdata + "Start,";
                        break;
                    case 202:   // end sentinel
                        tracksdata = tracksdata + "End,";
                        break;
                    case 203:   // parity
                        tracksdata = tracksdata + "Parity,";
                        break;
                    case 204:   // LRC
                        tracksdata = tracksdata + "LRC,";
                        break;
                    default:
                        trace_User_Exception("Internal Error: mc.trackStatus[0] corrected !!!");
                        mc.trackStatus[0] = JPOS_E_FAILURE;
                        tracksdata = tracksdata + "Internal unknown error,";
                        break;
                }
                mc.error = true;
                mc.errorCode = JPOS_E_EXTENDED;
                // With MSR_ERT_CARD a later failing track overwrites the code of an earlier one;
                // with MSR_ERT_TRACK each code goes into the byte of its track.
                if (errorReportingType == MSR_ERT_CARD) mc.errorCodeEx = mc.trackStatus[0];
                else mc.errorCodeEx |= mc.trackStatus[0];
            }
        } else {
            // data was reset to 0 above, so clearing the byte of an unselected track changes
            // nothing here.
            mc.data &= ~0xFF;
            tracksdata = tracksdata + ",";
        }

        //--- track 2
        if ((tracksToRead & MSR_TR_2) > 0) {
            if (mc.trackStatus[1] == JPOS_SUCCESS) {
                // Track 2's length goes into bits 8 to 15.
                mc.data |= (mc.track[1].length() & 0xFF) << 8;
                tracksdata = tracksdata + mc.track[1].length() + ",";
            } else {
                switch (mc.trackStatus[1]) {
                    case JPOS_E_FAILURE:
                        tracksdata = tracksdata + "Not a read error,";
                        break;
                    case 201:
                        tracksdata = tracksdata + "Start,";
                        break;
                    case 202:
                        tracksdata = tracksdata + "End,";
                        break;
                    case 203:
                        tracksdata = tracksdata + "Parity,";
                        break;
                    case 204:
                        tracksdata = tracksdata + "LRC,";
                        break;
                    default:
                        trace_User_Exception("Internal Error: mc.trackStatus[1] corrected !!!");
                        mc.trackStatus[1] = JPOS_E_FAILURE;
                        tracksdata = tracksdata + "Internal unknown error,";
                        break;
                }
                mc.error = true;
                mc.errorCode = JPOS_E_EXTENDED;
                if (errorReportingType == MSR_ERT_CARD) mc.errorCodeEx = mc.trackStatus[1];
                else mc.errorCodeEx |= mc.trackStatus[1] << 8;
            }
        } else {
            mc.data &= ~0xFF00;
            tracksdata = tracksdata + ",";
        }

        //--- track 3
        if ((tracksToRead & MSR_TR_3) > 0) {
            if (mc.trackStatus[2] == JPOS_SUCCESS) {
                // Track 3's length goes into bits 16 to 23.
                mc.data |= (mc.track[2].length() & 0xFF) << 16;
                tracksdata = tracksdata + mc.track[2].length() + ")";
            } else {
                switch (mc.trackStatus[2]) {
                    case JPOS_E_FAILURE:
                        tracksdata = tracksdata + "Failure)";
                        break;
                    case 201:
                        tracksdata = tracksdata + "Start)";
                        break;
                    case 202:
                        tracksdata = tracksdata + "End)";
                        break;
                    case 203:
                        tracksdata = tracksdata + "Parity)";
                        break;
                    case 204:
                        tracksdata = tracksdata + "LRC)";
                        break;
                    default:
                        trace_User_Exception("Internal Error: mc.trackStatus[2] corrected !!!");
                        mc.trackStatus[2] = JPOS_E_FAILURE;
                        tracksdata = tracksdata + "Internal unknown error)";
                        break;
                }
                mc.error = true;
                mc.errorCode = JPOS_E_EXTENDED;
                // With MSR_ERT_TRACK, track 1 failing with 201 and track 3 with 204 give 201 |
                // (204 << 16) = 13369545.
                if (errorReportingType == MSR_ERT_CARD) mc.errorCodeEx = mc.trackStatus[2];
                else mc.errorCodeEx |= mc.trackStatus[2] << 16;
            }
        } else {
            mc.data &= ~0xFF0000;
            tracksdata = tracksdata + ")";
        }

        if (mc.error) {
            // If any track has a length, the error offers continuing with the readable tracks;
            // otherwise it asks to clear the input.
            if (mc.data != 0) {     // some tracks could be read
                mc.errorLocus = JPOS_EL_INPUT_DATA;
                mc.errorResponse = JPOS_ER_CONTINUEINPUT;
            } else {
                mc.errorLocus = JPOS_EL_INPUT;
                mc.errorResponse = JPOS_ER_CLEAR;
            }
            if (debug) System.out.println("WNMSR_ICM330 parseCard(): put error + data event ");
            // The ErrorEvent and the DataEvent are queued together, both carrying the same MCard;
            // postErrorEvent() decides whether the DataEvent is delivered. dataCount grows only if
            // it is.
            putEvent(new ErrorEvent(callbacks.getEventSource(), mc.errorCode, mc.errorCodeEx, mc.errorLocus, mc.errorResponse), mc);
            putEvent(new DataEvent(callbacks.getEventSource(), mc.data), mc);
        } else {
            if (debug) System.out.println("WNMSR_ICM330 parseCard(): put data event ");
            // A card without errors counts as one pending data item; preDataEvent() counts it down
            // on delivery.
            dataCount++;
            putEvent(new DataEvent(callbacks.getEventSource(), mc.data), mc);
        }

        // The monitoring entry is written for every card, good or bad.
        if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(1,0,6,tracksdata,"");
    }

    // false if the DataEvent queued after an ErrorEvent must not be delivered
    private volatile boolean fireAdditionalDataEvent = true;

    /**
     * Runs before an ErrorEvent is delivered; for a card with errors it sets the state to error,
     * keeping the previous state in lastState.
     */
    protected boolean preErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("before error event: errorLocus = " + e.getErrorLocus() + ", errorResponse = " + e.getErrorResponse());
        if (additionalData != null) {
            MCard mc = (MCard) additionalData;
            if (mc.error) {
                if (state != JPOS_S_ERROR) lastState = state;
                state = JPOS_S_ERROR;
                // With per-track reporting the readable tracks are copied into the properties
                // before the application sees the error, so it can read them in its error handler.
                if (errorReportingType == MSR_ERT_TRACK) createTrackData(mc);
            }
        }
        // Always returns true, so no error event is held back.
        return true;
    }

    /**
     * Runs after the application has handled an ErrorEvent; its answer in the error response
     * decides the fate of the DataEvent queued behind it.
     */
    protected void postErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("after error event: errorLocus = " + e.getErrorLocus() + ", errorResponse = " + e.getErrorResponse());
        // Only the error of a card decides about the DataEvent queued after it.
        if (additionalData != null && ((MCard) additionalData).error) {
            MCard mc = (MCard) additionalData;
            // data holds the packed track lengths, so a value above 0 means at least one track was
            // read.
            int data = mc.data;
            // the application wants to continue with the readable tracks
            if (e.getErrorResponse() == JPOS_ER_CONTINUEINPUT && errorReportingType == MSR_ERT_CARD && data > 0) {
                // Continuing is honoured only with MSR_ERT_CARD; the properties are filled now and
                // the DataEvent counted as pending.
                createTrackData(mc);
                fireAdditionalDataEvent = true;
                dataCount++;
            } else {
                // Any other answer, or per-track reporting, suppresses the DataEvent queued after
                // the error.
                fireAdditionalDataEvent = false;
            }
        }
        // The state goes back to the one saved before the error for every error event, including
        // those carrying no card.
        state = lastState;
    }

    /**
     * Runs before a DataEvent is delivered; returning false drops the event.
     */
    protected boolean preDataEvent(Object additionalData, DataEvent e) {
        if (debug) System.out.println("before data event: ");
        MCard mc = (MCard) additionalData;
        // The flag suppresses exactly one DataEvent and is reset at once, so the next card is
        // delivered normally.
        if (!fireAdditionalDataEvent) {
            fireAdditionalDataEvent = true;
            return false;
        }
        // For the continue path postErrorEvent() has already done this, and doing it again gives
        // the same result.
        createTrackData(mc);
        if (autoDisable) {
            try {
                trace_User_Method("preDataEvent(): auto disabling");
                // Disabling here stops and joins the read thread before the data reaches the
                // application.
                setDeviceEnabled(false);
            } catch (JposException je) {
                trace_User_Exception("preDataEvent(): auto disabling failed" + je.getMessage());
                // A failed auto-disable becomes an ErrorEvent with extended code 0xFF, which
                // errorOccurred() pairs with an empty card.
                errorOccurred(JPOS_E_FAILURE, 0xFF, "auto disabling failed");
            }
        }
        // Balances the increment made by parseCard() or postErrorEvent() when the event was
        // queued.
        dataCount--;
        // JavaPOS switches data events off after each delivery; the application must enable them
        // again for the next card.
        dataEventEnabled = false;
        // With beeping configured, each delivered DataEvent beeps once.
        if (beepEnabled) Beeper.beep(duration, frequency);
        return true;
    }

    protected void postDataEvent(Object additionalData, DataEvent e) {
    }

    /**
     *  Fills the track data properties and, if parseDecodeData is set, the decoded card properties
     */
    protected void createTrackData(MCard mc) {
        // Builds every track and decoded property from one MCard; all earlier values are cleared
        // first, so nothing from a previous card survives.
        boolean track1Parsed = false;
        accountNumber = "";
        expirationDate = "";
        firstName = "";
        middleInitial = "";
        serviceCode = "";
        suffix = "";
        surname = "";
        title = "";

        int i;
        // The buffers are zeroed in full so that bytes after the new track length hold no data
        // from an earlier card.
        for (i = 0; i < track1Data.length; i++) track1Data[i] = 0;
        for (i = 0; i < track2Data.length; i++) track2Data[i] = 0;
        for (i = 0; i < track3Data.length; i++) track3Data[i] = 0;
        for (i = 0; i < track4Data.length; i++) track4Data[i] = 0;
        for (i = 0; i < track1DiscretionaryData.length; i++) track1DiscretionaryData[i] = 0;
        for (i = 0; i < track2DiscretionaryData.length; i++) track2DiscretionaryData[i] = 0;
        track1Len = 0;
        track2Len = 0;
        track3Len = 0;
        track4Len = 0;
        track1DiscretionaryLen = 0;
        track2DiscretionaryLen = 0;

        // A track is copied only if it was selected, read with success and is not empty.
        if ((tracksToRead & MSR_TR_1) > 0 && mc.trackStatus[0] == JPOS_SUCCESS && mc.track[0].length() > 0) {
            // Longer tracks are cut to the 200-byte buffer size.
            int n = Math.min(mc.track[0].length(), track1Data.length);
            // Each character is narrowed to a byte by the cast.
            for (i = 0; i < n; i++) track1Data[i] = (byte) mc.track[0].charAt(i);
            track1Len = n;
        }
        if ((tracksToRead & MSR_TR_2) > 0 && mc.trackStatus[1] == JPOS_SUCCESS && mc.track[1].length() > 0) {
            int n = Math.min(mc.track[1].length(), track2Data.length);
            for (i = 0; i < n; i++) track2Data[i] = (byte) mc.track[1].charAt(i);
            track2Len = n;
        }
        if ((tracksToRead & MSR_TR_3) > 0 && mc.trackStatus[2] == JPOS_SUCCESS && mc.track[2].length() > 0) {
            int n = Math.min(mc.track[2].length(), track3Data.length);
            for (i = 0; i < n; i++) track3Data[i] = (byte) mc.track[2].charAt(i);
            track3Len = n;
        }

        if (debug) {
            System.out.println("track1Data = " + new String(track1Data));
            System.out.println("track2Data = " + new String(track2Data));
            System.out.println("track3Data = " + new String(track3Data));
        }

        if (parseDecodeData) {
            //--- track 1: <format code> account ^ name ^ expiration date, service code, discretionary data
            if (track1Len > 0) {
                int len = 0;
                boolean check = false;
                int separatorCount = 0;
                // Track 1 is parsed only if it starts with 'B' or '9' and exactly two '^' follow
                // anywhere in the 200-byte buffer.
                if (track1Data[0] == 'B' || track1Data[0] == '9') {
                    for (int j = 1; j < track1Data.length; j++) {
                        if (track1Data[j] == '^') separatorCount++;
                    }
                    // With any other number of separators the track counts as an unknown structure
                    // and no field is decoded.
                    if (separatorCount == 2) check = true;
                }
                if (check && (tracksToRead & MSR_TR_1) > 0) {
                    if (track1Data[0] == 'B') {
                        trace_User_Method("createTrackData(): ISO track 1 format B detected");
                    } else {
                        trace_User_Method("createTrackData(): ISO track 1 National Numbering System detected");
                    }
                    // 'B' is dropped, but a leading '9' stays part of the account number.
                    if (track1Data[0] == 'B') len++;       // skip the format code

                    // The account number is everything up to the first '^'.
                    while (len < track1Data.length && track1Data[len] != '^') {
                        accountNumber = accountNumber + (char) track1Data[len++];
                    }
                    // Steps over the '^'.
                    len++;
                    // An account number starting with "59" makes the parser skip three more
                    // characters before the name.
                    if (accountNumber.length() >= 2 && accountNumber.charAt(0) == '5' && accountNumber.charAt(1) == '9') {
                        len += 3;
                    }

                    // name: surname/first name middle initial.title
                    byte nameState = SURNAME;
                    // Name format surname/first middle.title: "DOE/JOHN A.MR" gives surname "DOE",
                    // first name "JOHN", middle initial "A" and title "MR"; the loop stops at the
                    // second '^'.
                    for (; len < track1Data.length && track1Data[len] != '^'; len++) {
                        switch ((char) track1Data[len]) {
                            case ' ':
                                // A space inside the surname is kept; a space after the first name
                                // starts the middle initial; in the middle and title states spaces
                                // are dropped.
                                if (nameState == SURNAME) {
                                    surname = surname + (char) track1Data[len];
                                } else if (nameState == FIRSTNAME) {
                                    nameState = MIDDLENAME;
                                }
                                break;
                            case '.':
                                // A dot switches to the title from any state.
                                nameState = TITLE;
                                break;
                            case '/':
                                nameState = FIRSTNAME;
                                break;
                            default:
                                switch (nameState) {
                                    case SURNAME:
                                        surname = surname + (char) track1Data[len];
                                        break;
                                    case FIRSTNAME:
                                        firstName = firstName + (char) track1Data[len];
                                        break;
                                    case MIDDLENAME:
                                        middleInitial = middleInitial + (char) track1Data[len];
                                        break;
                                    case TITLE:
                                        title = title + (char) track1Data[len];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                    // Steps over the second '^'.
                    len++;

                    // Room is checked against the 200-byte buffer, not track1Len, so after a short
                    // track these fields can take zero bytes from the unused buffer end.
                    if (track1Data.length - len >= 4) {
                        for (int j = 0; j < 4; j++) expirationDate = expirationDate + (char) track1Data[len++];
                    }
                    if (track1Data.length - len >= 3) {
                        for (int j = 0; j < 3; j++) serviceCode = serviceCode + (char) track1Data[len++];
                    }
                    // "B1234567890123456^DOE/JOHN A.MR^2512101000000" gives expiration "2512",
                    // service code "101" and discretionary data "000000"; if the read position is
                    // already at or past track1Len, the discretionary length is 0.
                    int j = 0;
                    while (len < track1Len) {
                        track1DiscretionaryData[j++] = track1Data[len++];
                    }
                    track1DiscretionaryLen = j;
                    track1Parsed = true;
                } else if ((tracksToRead & MSR_TR_1) > 0) {
                    trace_User_Method("createTrackData(): Unknown Track 1 structure");
                    if (debug) System.out.println("createTrackData(): Unknown Track 1 structure");
                }
            }

            //--- track 2: account = expiration date, service code, discretionary data
            if (track2Len > 0) {
                int len = 0;
                // Track 2 is parsed only if it is selected and its first byte is not zero.
                if (track2Data[len] != 0 && (tracksToRead & MSR_TR_2) > 0) {
                    boolean track2Standard = false;
                    // Track 2 must contain '=' somewhere to count as the standard layout.
                    for (i = 0; i < track2Data.length; i++) {
                        if ((char) track2Data[i] == '=') track2Standard = true;
                    }
                    if (!track2Standard) {
                        trace_User_Method("createTrackData(): Unknown Track 2 structure");
                        // Returns from the whole method; track 2 is the last part parsed, so
                        // nothing else is skipped.
                        return;
                    }
                    trace_User_Method("createTrackData(): ISO Track 2 standard structure");
                    // A parsed track 2 always replaces the account number taken from track 1.
                    accountNumber = "";
                    len = 0;
                    // The account number is everything before the first '='.
                    while (len < track2Data.length && (char) track2Data[len] != '=') {
                        accountNumber = accountNumber + (char) track2Data[len++];
                    }
                    len++;
                    if (accountNumber.length() >= 2 && accountNumber.charAt(0) == '5' && accountNumber.charAt(1) == '9') {
                        len += 3;
                    }
                    // When track 1 was parsed, track 1 has priority and its expiration date passes
                    // the extended check, the expiration date and service code of track 1 are kept
                    // and their seven characters on track 2 skipped.
                    if (track1Parsed && trackPriority != 2 && (!track1ExtendedCheck || !expirationDate.startsWith("0000"))) {
                        len += 7;       // expiration date and service code are taken from track 1
                    } else {
                        // Otherwise both values come from track 2: "1234567890123456=2512101000"
                        // gives expiration "2512", service code "101" and discretionary data
                        // "000".
                        expirationDate = "";
                        serviceCode = "";
                        if (track2Data.length - len >= 4) {
                            for (int j = 0; j < 4; j++) expirationDate = expirationDate + (char) track2Data[len++];
                        }
                        if (track2Data.length - len >= 3) {
                            for (int j = 0; j < 3; j++) serviceCode = serviceCode + (char) track2Data[len++];
                        }
                    }
                    // Discretionary data is whatever follows up to track2Len.
                    int j = 0;
                    while (len < track2Len) {
                        track2DiscretionaryData[j++] = track2Data[len++];
                    }
                    track2DiscretionaryLen = j;
                }
            }
        }
    }

    //------------------------------------------------------------------------------------
    // internal class
    //------------------------------------------------------------------------------------
    class MSRICM330Message {

        // Message layout (every HID report is 64 bytes long):
        //   reportID, LEN (2 bytes), IDN ('C' command, 'P' positive or 'N' negative response), CM, PM, data
        protected String reportID = "";     // first byte of the report
        protected int reportLength = 0;      // total report size (multiple of 64 bytes)
        protected int messageLength = 0;     // total length of the message without the additional reportIDs
        protected int LEN = 0;              // 2 Bytes
        protected char IDN;                   // 'C', 'P' or 'N'
        protected String CM = "";           // Command code
        protected String PM = "";           // Parameter
        protected String data = "";         // message
        /**
         * null marks a message without reply (see isEmpty()); otherwise the array handed to the
         * constructor, not a copy of it.
         */
        protected byte[] messageBuffer;

        public MSRICM330Message() {
        }

        /**
         * Used by writeRead() on the first chunk of a reply: every byte up to len is parsed, so
         * data also takes in the padding of the 64-byte report.
         */
        public MSRICM330Message(byte[] inputBuffer, int len) {
            if (inputBuffer != null) {
                String transmissionDataLength = "";
                messageBuffer = new byte[len];
                // The array allocated above is replaced at once by the caller's array.
                messageBuffer = inputBuffer;
                for (int i = 0; i < len; i++) {
                    // The hex round trip yields the unsigned byte value, so 0xC8 gives 200 and the
                    // character with that code.
                    String number = Integer.toHexString(inputBuffer[i] & 0xff);
                    int n = Integer.parseInt(number, 16);
                    n = n & 0xff;
                    char ch = (char) n;
                    if (i < 3) {
                        if (i == 0) {
                            reportID = number;      // first byte is the reportID
                        } else {
                            transmissionDataLength += (number.length() < 2 ? "0" : "") + number;
                        }                           // 2nd and 3rd byte are the LEN
                    } else if (i == 3) {
                        IDN = ch;                   // 4th byte is the IDN
                    } else if (i == 4) {
                        CM += ch;                   // 5th byte is command code
                    } else if (i == 5) {
                        PM += ch;                   // 6th byte is parameter
                    } else {
                        data += ch;                 // data starts with the 7th byte
                    }
                }
                // Bytes 1 and 2 are joined as two-digit hex text and parsed in base 16: 0x01 and
                // 0x05 give "01" + "05" = 261. Input shorter than two bytes leaves LEN at 0.
                LEN = (transmissionDataLength.length() > 0) ? Integer.parseInt(transmissionDataLength, 16) : 0; // the length value
                // Reports are whole 64-byte packets: the first holds the report ID, the two LEN
                // bytes and 61 message bytes, each later one a repeated report ID and 63 message
                // bytes, which makes (LEN + 1) / 63 further packets. Example: LEN 100 gives
                // reportLength 2 * 64 = 128 and messageLength 128 - 1 = 127. LEN 40 gives 64 for
                // both.
                reportLength = ((LEN + 1) / 63 + 1) * 64;
                // Subtracts one report ID byte per packet after the first.
                messageLength = reportLength - (LEN + 1) / 63;
            }
        }

        /**
         * Used on complete replies: the header comes from the first six bytes and data from the
         * next LEN - 3 bytes, so the buffer must hold at least LEN + 3 bytes.
         */
        public MSRICM330Message(byte[] inputBuffer) {
            if (inputBuffer != null) {
                String transmissionDataLength = "";
                // Only the six header bytes are parsed in this loop; data follows in the next
                // loop.
                for (int i = 0; i < 6; i++) {
                    String number = Integer.toHexString(inputBuffer[i] & 0xff);
                    int n = Integer.parseInt(number, 16);
                    n = n & 0xff;
                    if (i < 3) {
                        if (i == 0) {
                            reportID = number;      // first byte is the reportID
                        } else {
                            transmissionDataLength += (number.length() < 2 ? "0" : "") + number;
                        }                           // 2nd and 3rd byte are the LEN
                    } else if (i == 3) {
                        IDN = (char) n;                   // 4th byte is the IDN
                    } else if (i == 4) {
                        CM += (char) n;                   // 5th byte is command code
                    } else {
                        PM += (char) n;                   // 6th byte is parameter
                    }
                }
                // No empty-string check is needed here, because the loop above always adds both
                // LEN bytes.
                LEN = Integer.parseInt(transmissionDataLength, 16); // the length value
                // LEN 100 gives 2 * 64 - 1 = 127 and LEN 40 gives 64; both lengths use the same
                // formula in this constructor.
                reportLength = ((LEN / 64) + 1) * 64 - (LEN / 64);
                messageLength = ((LEN / 64) + 1) * 64 - (LEN / 64);
                messageBuffer = new byte[LEN + 1];
                messageBuffer = inputBuffer;
                // Indexes 6 to LEN + 2 give LEN - 3 data characters, so LEN counts IDN, CM, PM and
                // the data.
                for (int i = 6; i < LEN + 3; i++) {
                    String number = Integer.toHexString(inputBuffer[i] & 0xff);
                    int n = Integer.parseInt(number, 16);
                    n = n & 0xff;
                    data += (char) n;         // data starts with the 7th byte
                }
            }
        }

        public String show() {
            // reportID is unpadded hex text and LEN decimal, followed by IDN, CM, PM and data in
            // quotes.
            return (reportID + "-" + LEN + "-'" + IDN + CM + PM + data + "'");
        }

        public String showAsHexString() {
            // Needs a non-empty message; the length printed is that of the whole buffer, padding
            // included.
            return ("(" + messageBuffer.length + ") " + WNMSR_ICM330.getHexStringOfBytesArray(messageBuffer, messageBuffer.length));
        }

        /**
         * Only a missing buffer counts as empty; a negative reply is not empty.
         */
        public boolean isEmpty() {
            if (messageBuffer == null) {
                return true;
            }
            return false;
        }

        /**
         * False both for an 'N' reply and for no reply, so callers test isEmpty() first to tell
         * the two apart.
         */
        public boolean isPositive() {
            boolean boolResult = false;
            if (!isEmpty() && IDN == 'P') {
                boolResult = true;
            }
            return boolResult;
        }

        /**
         * True for messages whose IDN marks a command rather than a response.
         */
        public boolean isCommand() {
            if (IDN == 'C') {
                return true;
            }
            return false;
        }

        /**
         * The value of the two LEN bytes; getResponseData() relies on it to cut the data.
         */
        public int getResponseLength() {
            return LEN;
        }

        /**
         * Set by the two-byte constructor; writeRead() uses it to know how many bytes are still
         * missing.
         */
        public int getReportLength() {
            return reportLength;
        }

        public int getMessageLength() {
            return messageLength;
        }

        /**
         * The first two data characters, or null when fewer than two arrived.
         */
        public String getRES() {
            if (data.length() >= 2) {
                return data.substring(0, 2);
            } else {
                return null;
            }
        }

        public String getData() {
            return data;
        }

        /**
         * Drops the two RES characters and ends after LEN - 3 characters, so LEN 19 gives 14
         * characters; with fewer data characters substring() throws.
         */
        public String getResponseData() {
            return (data.substring(2, getResponseLength() - 3));
        }

        public String getRESTranslated() {
            // positive response: RES1 = card position status, RES2 = card data status
            if (IDN == 'P') {
                String st0, st1;
                // A positive reply without RES is traced and answered with "".
                if (getRES() == null) {
                    trace_User_Exception("Internal Error: getRES is null");
                    return "";
                }

                // The read thread splits the result at ';' and compares the first part with these
                // literal texts, so they must stay in step with the comparisons in
                // MSRICM330AsyncThread.run().
                switch (getRES().charAt(0)) { // RES1: card position
                    case 0x30:
                        st1 = "No Card in CHD";
                        break;
                    case 0x31:
                        st1 = "Card at Gate position";
                        break;
                    case 0x32:
                        st1 = "LOCK off, RES on, FRS off";
                        break;
                    case 0x33:
                        st1 = "Card in and not locked";
                        break;
                    case 0x34:
                        st1 = "LOCK on, RES off, FRS off";
                        break;
                    case 0x35:
                        st1 = "LOCK on, RES off, FRS on";
                        break;
                    case 0x36:
                        st1 = "LOCK on, RES on, FRS off";
                        break;
                    case 0x37:
                        st1 = "Card in and locked";
                        break;
                    default:
                        trace_User_Exception("Internal Error: unknown card position status for getRESTranslated --> RES1 = " + getRES().charAt(0));
                        st1 = "Unknown card position status";
                        break;
                }

                // The second digit is a bitmask of tracks 1, 2 and 3, so '5' means tracks 1 and 3
                // have data.
                switch (getRES().charAt(1)) { // RES2: which ISO tracks contain data
                    case 0x30:
                        st0 = "No data";
                        break;
                    case 0x31:
                        st0 = "ISO#1 has data";
                        break;
                    case 0x32:
                        st0 = "ISO#2 has data";
                        break;
                    case 0x33:
                        st0 = "ISO#1 and #2 have data";
                        break;
                    case 0x34:
                        st0 = "ISO#3 has data";
                        break;
                    case 0x35:
                        st0 = "ISO#1 and #3 have data";
                        break;
                    case 0x36:
                        st0 = "ISO#2 and #3 have data";
                        break;
                    case 0x37:
                        st0 = "ISO#1, #2 and #3 have data";
                        break;
                    default:
                        trace_User_Exception("Internal Error: unknown card data status for getRESTranslated --> RES2 = " + getRES().charAt(1));
                        st0 = "Unknown card data status";
                        break;
                }

                // For RES "37" this gives "Card in and locked;ISO#1, #2 and #3 have data".
                return (st1 + ";" + st0);
            } else if (IDN == 'N') {
                // negative response: RES is the error code
                return getErrorDescription(getRES());
            } else {
                // Neither positive nor negative: either no reply or an unexpected IDN, traced and
                // answered with "".
                if (messageBuffer == null) {
                    trace_User_Exception("Internal Error: Empty messageBuffer");
                } else {
                    trace_User_Exception("Internal Error: unknown type of message called for getRESTranslated --> IDN = " + IDN);
                }
                return "";
            }
        }
    }

    /**
     *  Called on a power state change of the MSR (also by the service itself);
     *  updates powerState and fires a StatusUpdateEvent if power notification is enabled.
     */
    @Override
    public void statusUpdateOccurred(int status) {
        // Called by dcal through the listener and by this service itself whenever a command shows
        // the reader on or offline.
        trace_User_Method("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");

        // lastPowerState is updated even when nothing changes.
        lastPowerState = powerState;
        // A repeated status fires no event and sends no monitoring entry.
        if (status == powerState) {
            return;
        }
        if (debug) System.out.println("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");

        // Going online also clears any error state to idle.
        if (status == JPOS_PS_ONLINE) {
            state = JPOS_S_IDLE;
            if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(2,0,5,"MSR is online","");
        } else {
            if (getCIMData&&jcim!=null) jcim.addMonitoringEntry(4,JPOS_E_OFFLINE,0,"MSR is off, offline, or disconnected","");
        }

        // Only on an actual change, and only with power notification enabled, is a
        // StatusUpdateEvent queued, without card data.
        powerState = status;
        if (powerNotify == JPOS_PN_ENABLED) {
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
        }
        trace_User_Method("statusUpdateOccurred(...) returns");
    }

    /**
     *  Called when input is available
     */
    @Override
    public void inputAvailable(byte[] data, int len) {
        // Device input is fetched by writeRead() polling, so dcal delivering data here is only
        // traced.
        trace_User_Method("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
        if (debug) System.out.println("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
    }

    /**
     *  Inform error once
     */
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
        // Used by preDataEvent() when auto-disabling fails; the error is queued as an event rather
        // than thrown.
        trace_User_Method("errorOccurred(errorCode=" + errorCode + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
        // Errors raised this way always use JPOS_EL_INPUT with JPOS_ER_CLEAR and set state to
        // error; postErrorEvent() puts back the state from before.
        ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR);
        if (debug) System.out.println("errorOccurred(errorCode=" + errorCode + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
        // The previous state is kept only if the service was not already in error, so
        // postErrorEvent() returns to the state from before the first error.
        if (state != JPOS_S_ERROR) lastState = state;
        state = JPOS_S_ERROR;
        // Only the auto-disable error carries a card; that MCard has error false, so
        // postErrorEvent() leaves the data event flag alone.
        if (errorCodeExtended == 0xFF) { // failed auto disabling: pass an empty card
            putEvent(errE, new MCard());
        } else {
            putEvent(errE, null);
        }
        trace_User_Method("errorOccurred(...) returns");
    }

    /**
     * Mapping to JPOS deleteInstance() method (only traces the call).
     */
    public void deleteInstance() {
        // No resources are freed here; close() does the cleanup.
        trace_User_Method("deleteInstance() called");
    }

    /**
     * One instance polls the reader while the device is enabled; a thread cannot be started twice,
     * so every restart creates a new instance.
     */
    class MSRICM330AsyncThread extends Thread {

        byte[] inputBuffer = null;
        /**
         * Written by other threads and checked at the top of the loop, after the poll delay, after
         * the status handling and in the LED hold loop.
         */
        volatile boolean ShouldFinish = false;
        /**
         * The service that created the thread; calls through ds and direct calls reach the same
         * object.
         */
        WNMSR_ICM330 ds;

        //----- Normal task
        MSRICM330AsyncThread(WNMSR_ICM330 ds) {
            // The thread name only helps when debugging; a failure to set it is ignored.
            this.ds = ds;
            try {
                setName("MSR_ICM330-readThread");
            } catch (Exception e) {
                // ignore it, it is only for debugging purpose
            }
        }

        @Override
        public void run() {
            // Replaced by the buffer writeRead() returns on each poll.
            byte[] inputBuffer = new byte[12];
            // A read happens only after the card was first seen inside the reader and then
            // reported as gone.
            boolean cardIn = false;
            // Set when "No Card in CHD" follows a card-in state; cleared only after the tracks
            // were read or after a reconnect.
            boolean cardIsWithdrawn = false;
            boolean deviceIsConnected = true;
            // Starts as "Unknown" so the first real status counts as a change and is traced.
            String lastCardState = "Unknown";
            String currentCardState = "";
            // Reused across polls until a read completes, then replaced by a fresh MCard.
            MCard mc = new MCard();
            // Keeps the yellow LED command from being sent again on every poll while the card
            // stays at the gate.
            boolean inYellowLightMode = false;
            ds.trace_User_Method("MSRICM330AsyncThread started");
            // From here on getStaticDeviceInformation() refuses to run.
            readThreadIsRunning = true;
            // Each pass sleeps, polls the status once and, after a withdrawn card, reads its
            // tracks.
            for (; !ShouldFinish;) {        // poll the CHD status until the thread is asked to finish
                // After a connection loss, reconnecting is retried about once a second until it
                // works or the thread is asked to finish.
                if (!deviceIsConnected) {
                    try {
                        inYellowLightMode = false;
                        ds.setLEDReady = false;
                        try {
                            Thread.sleep(TIMEOUT_FOR_RECONNECT);
                        } catch (Exception e) {
                        }
                        // dcal may still be claimed when only the enable failed.
                        if (!dcal.isClaimed()) {
                            dcal.claim(claimTimeout);
                        }
                        // A successful enable counts as reconnected, and writeRead() accepts
                        // commands again.
                        dcal.enable();
                        deviceIsConnected = true;
                        // Card flags are reset, so a card that was in the reader during the loss
                        // is not read.
                        reConnectedSuccessful = true;
                        cardIn = false;
                        cardIsWithdrawn = false;
                        // The reader is reported online again, which also sets the service state
                        // to idle.
                        ds.statusUpdateOccurred(JPOS_PS_ONLINE);
                        continue;
                    } catch (JposException je) {
                        deviceIsConnected = false;
                        continue;
                    }
                }
                // With debug on, a separator line marks every change of the card state.
                if (!lastCardState.equalsIgnoreCase(currentCardState) && debug) {
                    System.out.println("----------------------------------------------------------------------");
                }
                lastCardState = currentCardState;

                // The delay keeps the loop from flooding the reader with status requests.
                if (confPollDelayTime > 0) {
                    try {
                        Thread.sleep(confPollDelayTime);
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets later sleeps in this thread see it.
                        Thread.currentThread().interrupt();		// restore the interrupted status
                    }
                }

                // Checked again after the sleep, so finishing does not wait for another status
                // command.
                if (ShouldFinish) break;     // if ShouldFinish is set, do not handle any exceptions, just leave the loop		
                try {
                    // The LED follows dataEventEnabled; setLEDReady records that the blink command
                    // was acknowledged, so each command is sent only when the two differ.
                    if (setLEDControl) {
                        // Blinking green means the application is ready for a card.
                        if (ds.dataEventEnabled && !setLEDReady) {
                            MSRICM330Message messageReceived = ds.sendCommand(SET_GREEN_LED_BLINKING_MODE, "Blink green LED");
                            if (messageReceived.isPositive()) {
                                ds.setLEDReady = true;
                            }
                        } else if (!ds.dataEventEnabled && setLEDReady) {
                            MSRICM330Message messageReceived = ds.sendCommand(SET_LED_OFF, "Turn off LED");
                            if (messageReceived.isPositive()) {
                                ds.setLEDReady = false;
                            }
                        }
                    }
                    // The status poll calls writeRead() directly, so it gets no sendCommand()
                    // retries; a null buffer gives an empty message below.
                    inputBuffer = writeRead(GET_DEVICE_STATUS, GET_DEVICE_STATUS.length, 5000);

                    // The single-argument constructor accepts null and then yields an empty
                    // message.
                    MSRICM330Message messageReceived = new MSRICM330Message(inputBuffer);

                    // An empty or negative status leads to one initialize command and one more
                    // status request before giving up on this pass.
                    if (!messageReceived.isPositive()) {
                        // status request failed: reinitialize the device and ask again
                        if (messageReceived.isEmpty()) {
                            ds.trace_User_Exception("MSRICM330AsyncThread: get CHD status error (read returned null)" + "\n-->Will now try to reinitialize the device");
                        } else {
                            ds.trace_User_Exception("MSRICM330AsyncThread: get CHD status error (negative response) '" + messageReceived.getRESTranslated() + "'" + "\n-->Will now try to reinitialize the device");
                        }
                        // The reply to the initialize command is not checked; only the second
                        // status request counts.
                        ds.sendCommand(INITIALIZE_DEVICE, "Initialize device");
                        messageReceived = ds.sendCommand(GET_DEVICE_STATUS, "Get CHD status");
                    }
                    // Still no valid status: the pass ends with only a trace, and the next pass
                    // polls again.
                    if (!messageReceived.isPositive()) {
                        // still no valid status after the reset
                        if (messageReceived.isEmpty()) {
                            ds.trace_User_Exception("MSRICM330AsyncThread: get CHD status error even after resetting the device (read returned null)");
                        } else {
                            ds.trace_User_Exception("MSRICM330AsyncThread: get CHD status error even after resetting the device '" + messageReceived.showAsHexString() + "' (" + messageReceived.getRESTranslated() + ")");
                        }
                    } else {
                        // The first part of the translated status is the card position text
                        // compared below.
                        String[] currentDevState = messageReceived.getRESTranslated().split(";");
                        // currentCardState keeps the position text for the change tests at the
                        // start of the next pass.
                        currentCardState = currentDevState[0];
                        if (!lastCardState.equalsIgnoreCase(currentCardState)) {
                            ds.trace_User_Exception("MSRICM330AsyncThread: received CHD status = " + messageReceived.show());
                        }
                        // card inserted
                        if (currentCardState.equalsIgnoreCase("Card in and not locked") || currentCardState.equalsIgnoreCase("Card in and locked")) {
                            // Either card-in state marks the card as inserted; the flag stays set
                            // until its tracks are read.
                            cardIn = true;
                        }

                        // card removed
                        if (cardIn) {                        // card was in position and now is in gate or not in the CHD
                            // After a card was inside, "No Card in CHD" marks it as pulled out.
                            if (currentCardState.equalsIgnoreCase("No Card in CHD")) {
                                cardIsWithdrawn = true;
                                inYellowLightMode = false;
                            } else if (ds.setLEDControl && currentCardState.equalsIgnoreCase("Card at Gate position") && !inYellowLightMode) {
                                // A card at the gate after being inside gets the yellow LED once.
                                ds.sendCommand(SET_YELLOW_LED_LIGHTING_MODE, "Turn on yellow LED");
                                inYellowLightMode = true;
                            }
                        }

                        if (!lastCardState.equalsIgnoreCase(currentCardState)) {
                            ds.trace_User_Exception("MSRICM330AsyncThread: get CHD status successful '" + messageReceived.getRESTranslated() + "'");
                        }
                    }
                } catch (JposException je) {
                    // device possibly disconnected: try to reconnect in the next loop
                    ds.statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
                    // writeRead() has already tried to reconnect; the next pass enters the
                    // reconnect branch.
                    ds.trace_User_Exception("MSRICM330AsyncThread: exception while get CHD status (device possibly disconnected): " + je.getMessage());
                    // The card flags stay as they are, but the reconnect branch clears them before
                    // polling again.
                    deviceIsConnected = false;
                    continue;
                }

                // Checked again so a finishing thread does not start a track read.
                if (ShouldFinish) break;     // if ShouldFinish is set, do not handle any exceptions, just leave the loop	
                // if card was inserted and card is now pulled, get also the tracks data
                if (cardIn && cardIsWithdrawn) {
                    // Reading, LED result and statistics run as one sequence while the state shows
                    // busy.
                    boolean resultReading = true;
                    // Set directly on the service; successful exchanges inside readTracksData()
                    // set the state back to idle.
                    ds.state = JPOS_S_BUSY;
                    try {
                        // A missing track reply throws and leads to the catch below; negative
                        // replies only make the result false.
                        resultReading = readTracksData(mc);
                        if (ds.setLEDControl) {
                            // Green after a complete read, red after a read error; setLEDReady is
                            // cleared so the next poll sends the blink command again if data
                            // events are still enabled.
                            if (resultReading) {
                                ds.sendCommand(SET_GREEN_LED_LIGHTING_MODE, "Turn on green LED");
                                ds.setLEDReady = false;
                            } else {
                                ds.sendCommand(SET_RED_LED_LIGHTING_MODE, "Turn on red LED");
                                ds.setLEDReady = false;
                            }
                        }
                        // Statistics are refreshed after every card.
                        getPerformanceLog();

                        // Reached only when all commands above succeeded.
                        ds.state = JPOS_S_IDLE;
                        // The flags are reset here and nowhere else on success, which ends the
                        // read sequence for this card.
                        cardIn = false;
                        cardIsWithdrawn = false;
                    } catch (JposException je) {
                        // The reader is reported offline; the card flags stay set, so after a
                        // successful reconnect the next status poll starts the track read again.
                        ds.statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
                        // After a failed earlier reconnect writeRead() fails at once, so the state
                        // and trace are skipped for such repeated failures.
                        if (reConnectedSuccessful) {
                            ds.state = JPOS_S_ERROR;
                            ds.trace_User_Exception("MSRICM330AsyncThread: exception while get MSR data (device possibly disconnected): " + je.getMessage());
                        }
                        // Blocks at least a second; on failure the next pass enters the reconnect
                        // branch, which drops the card.
                        reConnectedSuccessful = handleReadWriteError();
                        // A failed reconnect sends the next pass into the reconnect branch, which
                        // clears the card flags.
                        deviceIsConnected = reConnectedSuccessful;
                        continue;
                    }
                    // Queues the events for this card; they are delivered by the base class, not
                    // by this thread.
                    parseCard(mc);                      // send data or error event
                    // A fresh MCard keeps the next card from seeing this card's tracks or status.
                    mc = new MCard();                 // reset mc module: clear out track 1, 2, 3
                    // While the result LED is held, no status poll is sent.
                    if (ds.setLEDControl) {
                        // keep the result LED on for LEDLightErrorDuration
                        long stopLEDTime = System.currentTimeMillis() + LEDLightErrorDuration;
                        // Checking ShouldFinish every 100 ms lets a disable end the hold early.
                        while (System.currentTimeMillis() < stopLEDTime && !ShouldFinish) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                }
            }
            // Cleared only when the loop ends, so getStaticDeviceInformation() is allowed again
            // after a join.
            readThreadIsRunning = false;
            ds.trace_User_Method("MSRICM330AsyncThread: Retail mode finished");
            if (debug) {
                System.out.println("END----------------------------------------------------------------------");
            }
        }
    }

    /**
     * Static Information of the device
     */
    private static class deviceInformationMSR_ICM330 {

        // Device Firmware informations:
        protected String serialNumber = "";
        /**
         * The firmware values are filled by getStaticDeviceInformation() on the first enable after
         * open or after a failed exchange, and by every internal checkHealth(); they stay "" until
         * then.
         */
        protected String releaseDate = "";
        protected String releaseNumber = "";
        protected String versionNumber = "";
        protected String dataFileName = "";
        protected String firmwareRevision_supervisor = "";
        protected String firmwareRevision_user = "";
        protected String firmwareRevision_ICC = "";
        protected String firmwareCRC_user = "";
        protected String firmwareCRC_ICC = "";
        protected String approvalRefNumber_EMV = "";
        protected String approvalRefNumber_GIECB = "";

        // Device CHD Status informations:
        protected boolean cardIsInPosition_front = false;
        /**
         * Updated by each checkDeviceStatus() call from the two status digits of the reply.
         */
        protected boolean cardIsInPosition_rear = false;
        protected boolean cardIsInPosition_locked = false;
        protected boolean dataExist_ISO1 = false;
        protected boolean dataExist_ISO2 = false;
        protected boolean dataExist_ISO3 = false;
        protected boolean readHeadPresent_ISO1 = false;
        protected boolean readHeadPresent_ISO2 = false;
        protected boolean readHeadPresent_ISO3 = false;
        protected String chipType = "";
        protected String info_SAM1 = "";
        protected String info_SAM2 = "";
        protected String info_SAM3 = "";
        protected String info_SAM4 = "";
        protected String info_SAM5 = "";

        // Statistics Information of the device:
        protected int numberCardPassing = 0;
        /**
         * Decoded by getPerformanceLog() from a positive reply of at least 133 characters; earlier
         * values stay when a reply is shorter or negative.
         */
        protected int numberMagHeadPassing = 0;
        protected int numberReadSuccess_ISO1 = 0;
        protected int numberReadSuccess_ISO2 = 0;
        protected int numberReadSuccess_ISO3 = 0;
        protected int numberReadError_ISO1 = 0;
        protected int numberReadError_ISO2 = 0;
        protected int numberReadError_ISO3 = 0;
        protected int numberICActivationSuccess = 0;
        protected int numberICActivationError = 0;
        protected int numberICCardsNotSupported = 0;
        protected int numberICCommunicationError = 0;
        protected int numberActivationSuccess_SAM1 = 0;
        protected int numberActivationError_SAM1 = 0;
        protected int numberSAMNotSupported_SAM1 = 0;
        protected int numberCommunicationError_SAM1 = 0;
        protected int numberActivationSuccess_SAM2 = 0;
        protected int numberActivationError_SAM2 = 0;
        protected int numberSAMNotSupported_SAM2 = 0;
        protected int numberCommunicationError_SAM2 = 0;
        protected int numberActivationSuccess_SAM3 = 0;
        protected int numberActivationError_SAM3 = 0;
        protected int numberSAMNotSupported_SAM3 = 0;
        protected int numberCommunicationError_SAM3 = 0;
        protected int numberActivationSuccess_SAM4 = 0;
        protected int numberActivationError_SAM4 = 0;
        protected int numberSAMNotSupported_SAM4 = 0;
        protected int numberCommunicationError_SAM4 = 0;
        protected int numberActivationSuccess_SAM5 = 0;
        protected int numberActivationError_SAM5 = 0;
        protected int numberSAMNotSupported_SAM5 = 0;
        protected int numberCommunicationError_SAM5 = 0;
        protected int numberLatchOperation = 0;
        protected int numberLatchError = 0;

        /**
         * All values start empty or zero, so the text methods work before any command was
         * answered.
         */
        public deviceInformationMSR_ICM330() {
        }

        private String getCorrectDateFormat(String strDate) {
            // Converts YYMMDD to YYYY-MM-DD. A year from 00 to 69 gets the prefix 20 and any other
            // the prefix 19: "051020" gives "2005-10-20", "120301" gives "2012-03-01" and "980315"
            // gives "1998-03-15".
            String year = strDate.substring(0, 2);
            String month = strDate.substring(2, 4);
            String day = strDate.substring(4, 6);
            String yearPrefix = "";
            if (year.charAt(0) < 0x37) {
                yearPrefix = "20";
            } else {
                yearPrefix = "19";
            }
            return (yearPrefix + year + "-" + month + "-" + day);
        }

        /**
         * Maps the SAM status characters '0' to '3'; every other character gives "Unknown status".
         */
        private String getSAMInfo(char chrStatus) {
            switch (chrStatus) {
                case 0x30:
                    return ("Socket is absent");
                case 0x31:
                    return ("Socket is present");
                case 0x32:
                    return ("SAM chip is present");
                case 0x33:
                    return ("Vcc error");
                default:
                    return ("Unknown status");
            }
        }

        /**
         * Printed to the console on the first enable when debug is on.
         */
        public String getInfoString() {
            return ("\n  releaseDate='" + releaseDate + "'" + "\n  version='" + versionNumber + "." + releaseNumber + "'" + "\n  serialNumber='" + serialNumber + "'" + "\n  dataFileName='" + dataFileName + "'"
                    + "\n  firmwareRevision_supervisor='" + firmwareRevision_supervisor + "'" + "\n  firmwareRevision_user='" + firmwareRevision_user + "'" + "\n  firmwareCRC_user='" + firmwareCRC_user + "'"
                    + "\n  firmwareRevision_ICC='" + firmwareRevision_ICC + "'" + "\n  firmwareCRC_ICC='" + firmwareCRC_ICC + "'" + "\n  approvalRefNumber_EMV='" + approvalRefNumber_EMV + "'"
                    + "\n  approvalRefNumber_GIECB='" + approvalRefNumber_GIECB + "'" + "\n  readHeadPresent_ISO1='" + readHeadPresent_ISO1 + "'" + "\n  readHeadPresent_ISO2='" + readHeadPresent_ISO2 + "'"
                    + "\n  readHeadPresent_ISO3='" + readHeadPresent_ISO3 + "'" + "\n  chipType='" + chipType + "'" + "\n  info_SAM1='" + info_SAM1 + "'" + "\n  info_SAM2='" + info_SAM2 + "'" + "\n  info_SAM3='"
                    + info_SAM3 + "'" + "\n  info_SAM4='" + info_SAM4 + "'" + "\n  info_SAM5='" + info_SAM5 + "'" + "\n\n  Device Status: " + "\n  cardIsInPosition_front='" + cardIsInPosition_front + "'"
                    + "\n  cardIsInPosition_rear='" + cardIsInPosition_rear + "'" + "\n  cardIsInPosition_locked='" + cardIsInPosition_locked + "'" + "\n  dataExist_ISO1='" + dataExist_ISO1 + "'"
                    + "\n  dataExist_ISO2='" + dataExist_ISO2 + "'" + "\n  dataExist_ISO3='" + dataExist_ISO3 + "'");
        }

        /**
         * Becomes checkHealthText after a successful internal health check.
         */
        public String getHealthCheckInfoString() {
            return ("Static device information:" + "\n  release date : '" + releaseDate + "'" + "\n  version : '" + versionNumber + "." + releaseNumber + "'" + "\n  serial number : '" + serialNumber
                    + "'" + "\n  name of the data file : '" + dataFileName + "'" + "\n  Supervisor firmware revision : '" + firmwareRevision_supervisor + "'"
                    + "\n  User firmware revision : '" + firmwareRevision_user + "'" + "\n  User firmware CRC : '" + firmwareCRC_user + "'" + "\n  ICC firmware revision : '"
                    + firmwareRevision_ICC + "'" + "\n  ICC firmware CRC : '" + firmwareCRC_ICC + "'" + "\n  approvalRefNumber_EMV : '" + approvalRefNumber_EMV + "'"
                    + "\n  approvalRefNumber_GIECB : '" + approvalRefNumber_GIECB + "'" + "\n  ISO#1 Read is present : '" + readHeadPresent_ISO1 + "'" + "\n  ISO#2 Read is present : '"
                    + readHeadPresent_ISO2 + "'" + "\n  ISO#3 Read is present : '" + readHeadPresent_ISO3 + "'" + "\n  chip type : '" + chipType + "'" + "\n  SAM module information : '"
                    + info_SAM1 + "'" + "\n  SAM Option 2 information : '" + info_SAM2 + "'" + "\n  SAM Option 3 information : '" + info_SAM3
                    + "'" + "\n  SAM Option 4 information : '" + info_SAM4 + "'" + "\n  SAM Option 5 information : '" + info_SAM5 + "'" + "\nDevice Status: "
                    + "\n  card is in S1 : '" + cardIsInPosition_front + "'" + "\n  card is in S2 : '" + cardIsInPosition_rear + "'" + "\n  card is in S3 : '" + cardIsInPosition_locked + "'"
                    + "\n  ISO#1 has data : '" + dataExist_ISO1 + "'" + "\n  ISO#2 has data : '" + dataExist_ISO2 + "'" + "\n  ISO#3 has data : '" + dataExist_ISO3 + "'" + "\n");
        }

        /**
         * Returned by directIO(108); the counters of the first SAM appear without an option
         * number.
         */
        public String getStatisticsInfoString() {
            return ("Statistics information:" + "\n  number of card passings : " + numberCardPassing
                    + "\n  number of passings on magnetic head : " + numberMagHeadPassing + "\n  number of ISO #1 read successes : " + numberReadSuccess_ISO1
                    + "\n  number of ISO #1 read errors : " + numberReadError_ISO1 + "\n  number of ISO #2 read successes : " + numberReadSuccess_ISO2
                    + "\n  number of ISO #2 read errors : " + numberReadError_ISO2 + "\n  number of ISO #3 read successes : " + numberReadSuccess_ISO3
                    + "\n  number of ISO #3 read errors : " + numberReadError_ISO3 + "\n  number of IC activation successes : " + numberICActivationSuccess
                    + "\n  number of IC activation errors : " + numberICActivationError + "\n  number of IC-cards not supported : " + numberICCardsNotSupported
                    + "\n  number of IC communication errors : " + numberICCommunicationError + "\n  number of SAM activation successes : " + numberActivationSuccess_SAM1
                    + "\n  number of SAM activation errors : " + numberActivationError_SAM1 + "\n  number of unsupported SAM operations : " + numberSAMNotSupported_SAM1
                    + "\n  number of SAM communication errors : " + numberCommunicationError_SAM1 + "\n  number of SAM activation successes (option 2) : " + numberActivationSuccess_SAM2
                    + "\n  number of SAM activation errors (option 2) : " + numberActivationError_SAM2 + "\n  number of unsupported SAM operations (option 2) : " + numberSAMNotSupported_SAM2
                    + "\n  number of SAM communication errors (option 2) : " + numberCommunicationError_SAM2 + "\n  number of SAM activation successes (option 3) : " + numberActivationSuccess_SAM3
                    + "\n  number of SAM activation errors (option 3) : " + numberActivationError_SAM3 + "\n  number of unsupported SAM operations (option 3) : " + numberSAMNotSupported_SAM3
                    + "\n  number of SAM communication errors (option 3) : " + numberCommunicationError_SAM3 + "\n  number of SAM activation successes (option 4) : " + numberActivationSuccess_SAM4
                    + "\n  number of SAM activation errors (option 4) : " + numberActivationError_SAM4 + "\n  number of unsupported SAM operations (option 4) : " + numberSAMNotSupported_SAM4
                    + "\n  number of SAM communication errors (option 4) : " + numberCommunicationError_SAM4 + "\n  number of SAM activation successes (option 5) : " + numberActivationSuccess_SAM5
                    + "\n  number of SAM activation errors (option 5) : " + numberActivationError_SAM5 + "\n  number of unsupported SAM operations (option 5) : " + numberSAMNotSupported_SAM5
                    + "\n  number of SAM communication errors (option 5) : " + numberCommunicationError_SAM5 + "\n  number of latch operations : " + numberLatchOperation
                    + "\n  number of latch errors : " + numberLatchError + "\n");
        }
    }
}
