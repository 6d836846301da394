/*
 * Implements a JavaPOS ToneIndicator service for a HID USB controller that also drives lights,
 * media entry indicators (MEIs), ports, motors and a watchdog through directIO. open reads the
 * service configuration with getConfigurationStrings and creates hidDev, either the native driver
 * or a simulator loaded by reflection. claim opens the device, and setDeviceEnabled(true) starts
 * the inner read thread and, if configured, the watchdog thread. sound and soundImmediate build
 * small beep frames, directIO builds one command frame per commandType, and every frame goes out
 * through the synchronized writeUSB. The read thread stores input reports in inputReportBuffer,
 * compares each 48-byte frame with stateBytes, fires sensor, status and error events, and clears
 * deviceIsBusy, which directIO waits on through the commandIsBusy monitor.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * Device state lives in instance fields shared by caller threads, the inner read thread and the
 * watchdog thread. Coordination between them rests on the deviceIsBusy flag, the two commandIsBusy
 * monitors and the volatile stop flags of the inner threads.
 */
public class WNSpecialElectronicUSB1 extends ADSBase0113dToneIndicator implements ToneIndicatorService113 {

    /**
     * Parsed by StringHelper.getVersionFromSVNRevision in getDeviceServiceDescription, so the
     * revision number appears in the service description text.
     */
    public final static String SVN_REVISION = "$Revision: 21065 $";

    /**
     * Parsed by StringHelper.getDateFromSVNDate for the "from" part of the service description;
     * the text between the markers must keep the form that helper expects.
     */
    public final static String SVN_DATE = "$LastChangedDate:: 2015-03-23 13:13:29#$";

    // intern debugging
    static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_Intern");
    /**
     * Read once, when the class loads, from a JVM system property. When set, it prints the
     * directIO wait/notify handshake and the read-thread loop steps to the console.
     */
    static boolean debugInternThread = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_InternThread");
    /**
     * Also read from a system property once per JVM. It enables hex dumps of input reports and of
     * stateBytes on the console, in addition to the logger trace.
     */
    static boolean debugInternData = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_InternData");
    protected static final String traceModule = "DS-WNSpecialElectronicUSB";

    /**
     * Created in open only when getDMIInfo is "on", the adapter class is on the classpath and it
     * reports itself enabled. Otherwise it stays null, and every use first checks getCIMData and
     * non-null.
     */
    protected JavaCIMAdapter jcim = null;
    /**
     * Set from the getDMIInfo configuration key. open resets it to false when the adapter cannot
     * be created or is globally disabled, so later code only has to test this flag together with
     * jcim.
     */
    protected boolean getCIMData = false;

    // Device Parameters
    protected int instanceNo;
    /**
     * HID usage and usage page that, with instanceNo, are handed to hidDev.setDeviceParams in open
     * to pick the device. Each defaults to 0 when its key is absent; decimal and "0x" hex values
     * are accepted.
     */
    protected int usage;
    protected int usagePage;

    /**
     * Timeout passed to every writeUSB call: beeps, directIO frames and watchdog frames. The
     * writeTimeout key is clamped to 50..60000; a value that does not parse keeps the default 2000
     * before clamping.
     */
    private int confWriteTimeout = 2000;

    /**
     * A non-null value makes open build the simulator class with this string instead of the native
     * HID driver. initializeMembers does not reset it.
     */
    protected String conf_Hostname = null;

    // HID device
    protected HIDUSBUsbDriverAccess hidDev;
    /**
     * Holds the key/value configuration for "service.ToneIndicator.<logical name>". Read by
     * getConfigurationStrings and again in open for the productDescription inventory entry.
     */
    protected OSServiceConfiguration serviceConfiguration;
    /**
     * Created and started by setDeviceEnabled(true). It is stopped, joined and set to null by
     * setDeviceEnabled(false), clearInput and release. sound and soundImmediate reach it for job
     * queueing and clearing.
     */
    protected WNSpecialElectronicUSBReadThread asyncReadThread;

    // watchdog stuff
    protected WNSpecialElectronicWatchdogThread watchdogThread;
    private boolean watchdogEnabled = false;
    /**
     * Configured value clamped to 10..100000. The watchdog frame carries it divided by 10, and the
     * thread waits watchdogDelayTime * 200 ms between frames. With the default 120 the frame field
     * is 12 and the pause 24000 ms.
     */
    private int watchdogDelayTime = 120;
    /**
     * Clamped to 10..655340 so that the value divided by 10 still fits the two frame bytes: 655340
     * / 10 = 65534. With the default 10 the frame field is 1.
     */
    private int watchdogRebootTime = 10;
    // devicestate
    protected boolean deviceIsConnected;
    /**
     * Set true by the read thread when the firmware reports error code 1, and by directIO just
     * before a GET_CONFIG write. The read thread clears it after processing a frame, and directIO
     * waits on commandIsBusy until it is false.
     */
    protected boolean deviceIsBusy;
    /**
     * Counts StatusUpdateEvents put during one fill of inputReportBuffer. It is used only in trace
     * output and reset to 0 when the buffer is emptied.
     */
    private long eventCount;
    /**
     * Counts calls to inputAvailable for trace output. Reset when the read thread finds every
     * stored byte processed.
     */
    private long inputFrameCount;
    /**
     * Allocated with 480 bytes, room for ten 48-byte frames, on every enable. inputAvailable
     * appends at the current position. checkState reads frames by absolute index from
     * outputFramePos.
     */
    private ByteBuffer inputReportBuffer;
    /**
     * Write position of inputReportBuffer saved by the read thread, so that the buffer position
     * can be moved to the read position for checkState and restored afterwards.
     */
    private int inputFramePos = 0;
    /**
     * Index of the first byte not yet compared by checkState. It advances by 48 per processed
     * frame and is reset to 0 together with inputFramePos when the two meet or the buffer
     * overflows.
     */
    private int outputFramePos = 0;
    /**
     * Set by soundImmediate and clearOutput and reset by sound. performSound checks it between
     * each beep and sleep, so a synchronous sound on another thread stops at its next step.
     */
    protected boolean clearRunningJob;
    protected static int readError;

    /**
     * Monitor used for wait/notify between directIO, which waits up to 10 s while deviceIsBusy,
     * and the read thread, which notifies after clearing the flag.
     */
    Object commandIsBusy = new Object();
    /**
     * Lock taken around most writes of deviceIsBusy. It is separate from commandIsBusy, so setting
     * the flag never contends with a directIO call that holds commandIsBusy while waiting.
     */
    Object commandIsBusy1 = new Object();

    /**
     * Last accepted state frame. directIO GET_STATE and GET_CONFIG copy its first 48 bytes to the
     * caller. It is allocated lazily with statusBufferLength, which must then be at least 48 for
     * those copies.
     */
    protected byte[] stateBytes = null;

    /**
     * Set by checkState when any byte other than indices 1, 26 and 27 differs from stateBytes.
     * Without sensor events configured, it triggers a StatusUpdateEvent.
     */
    private boolean stateChanged;
    /**
     * True for a frame whose byte 1 changed and has bit 0x20 set. Such frames do not replace
     * stateBytes and fire neither sensor nor status events.
     */
    private boolean receiveACK;
    /**
     * Mirrors bit 0x08 of stateBytes[28], refreshed only when a frame is marked changed and is not
     * an ACK.
     */
    private boolean integratedControlUnit_OperatorPanel;
    @SuppressWarnings("unused")
    private int statusBufferLength, commandBufferLength;
    @SuppressWarnings("unused")
    private int[] meiMask = {0,0,0};
    /**
     * Byte 26 of the latest frame, recorded by checkState only when that byte changed. The read
     * thread treats -1 and 0 as no error, 1 as busy and 2 or 3 as errors, and resets it to -1
     * after an error event.
     */
    private byte errorCode = -1;

    // current hardware connection
    private boolean fireSensorEvents;

    private int articlereverseSensorState = -1;
    private int weighttakenSensorState = -1;
    private int baggingareaSensorState = -1;
    private int scharcolifeSignalState = -1;
    private int flapSensorState = -1;
    private int motor1State = -1;
    private int motor2State = -1;
    private int motor1directionState = -1;

    // current table of connected devices
    String dTb[][] = { { "POLE_GN", "-1", "98", "Polelight green set to off", "Polelight green set to on", "" },
            { "COUPON", "-1", "91", "No coupon detected", "Coupon detected", "" },
            { "PROXY", "-1", "92", "No approximation detected", "Approximation detected", "" },
            { "FRONTTOP", "-1", "93", "Front door is open", "Front door is closed", "" },
            { "POLE_RD", "-1", "96", "Polelight red set to off", "Polelight red set to on", "" },
            { "TAGS", "-1", "95", "No tag detected", "Tag detected", "" },
            { "POLE_YE", "-1", "97", "Polelight yellow set to off", "Polelight yellow set to on", "" },
            { "FRONTDOWN", "-1", "94", "Cover (cash) door is open", "Cover (cash) door is closed", "" },
			{"WHITE_LIGHT", "-1", "99", "White polelight set to off", "White polelight set to on", "" },
			{"BIM", ""},
			{"COININ", ""},
			{"COINOUT", ""},
			{"BON", ""},
			{"PIN", ""},
			{"TICKETIN", ""},
			{"AZM", ""} };

    // updated current table of connected devices
    private int crtsupplyonoffIndex = -1;
    /**
     * Row in dTb that a configuration port key named, or -1 when the port is not configured.
     * fireSELDirectIOEvents only handles ports with an index of 0 or more.
     */
    private int door1Index = -1;
    private int door2Index = -1;
    private int door4Index = -1;
    private int ecosupplyonoffIndex = -1;
    private int idkgrejectIndex = -1;
    private int lcdinIndex = -1;
    private int logosupplyonoffIndex = -1;
    private int resin6Index = -1;
    private int resout3Index = -1;
	/**
	 * Indices of the LIGHTnONOFF ports. Configuring one writes an MEI number from 3 to 9 into
	 * column 1 of the named dTb row. MEI directIO commands later read that number back.
	 */
	private int light1onoffIndex = -1;
	private int light2onoffIndex = -1;
	private int light3onoffIndex = -1;
	private int light4onoffIndex = -1;
	private int light5onoffIndex = -1;
	private int light6onoffIndex = -1;
	private int light7onoffIndex = -1;

    // ToneIndicator properties
    protected boolean asyncMode;
    /**
     * When true, tone pitches come from tone1Pitch and tone2Pitch. Otherwise performSound uses 440
     * and soundImmediate uses DEFAULT_FREQUENCY. initializeMembers sets it true and no shown code
     * changes it.
     */
    protected boolean capPitch;
    protected boolean capVolume;
    /**
     * Pause between tone 1 and tone 2, passed to Thread.sleep. sound and soundImmediate reject
     * negative values because Thread.sleep would throw IllegalArgumentException.
     */
    protected int interToneWait;
    /**
     * Stored unchecked by its setter. beep packs it into two bytes and soundImmediate rejects
     * values above 65535. Example: 300 becomes 0x01, 0x2C.
     */
    protected int tone1Duration;
    /**
     * beep sends only the low byte of this value. For example, 880 (0x370) reaches the device as
     * 0x70.
     */
    protected int tone1Pitch;
    protected int tone1Volume;
    protected int tone2Duration;
    protected int tone2Pitch;
    protected int tone2Volume;
    /**
     * Static, so it is shared by every instance, and each initializeMembers call sets it to 880
     * again.
     */
    private static int DEFAULT_FREQUENCY;

    // JavaPOS class constants
    private static final int BYTE_LEN = 0xff;

    // Main Methods ****************************************************************************************************
    public WNSpecialElectronicUSB1() {

        // Trace module name for the base class. The logger variant below takes an existing logger
        // instead; both then reset every field through initializeMembers.
        super("DS-WNSpecialElectronicUSB", true);
        initializeMembers();
    }

    public WNSpecialElectronicUSB1(WNLogger logger) {

        super(logger, true);
        initializeMembers();
    }

    // /reset all members to "not connected/not initialized"
    protected void initializeMembers() {

        // Runs from both constructors and at the end of close, so a closed instance starts like a
        // new one. Light port indices, dTb contents, watchdog settings and conf_Hostname are not
        // reset here; they keep their values until getConfigurationStrings runs in the next open.
        eventCount = 0;
        inputFrameCount = 0;
        capPowerReporting = JposConst.JPOS_PR_STANDARD;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        // Closed state makes claim, setDeviceEnabled, checkHealth, directIO and release reject
        // calls until open sets JPOS_S_IDLE.
        state = JposConst.JPOS_S_CLOSED;
        autoDisable = false;
        receiveACK = false;
        dataCount = 0;
        dataEventEnabled = false;
        callbacks = null;
        hidDev = null;
        claimed = false;
        deviceIsConnected = false;
        deviceIsBusy = false;
        usage = 0;
        usagePage = 0;
        stateChanged = false;
        statusBufferLength = 0;
        commandBufferLength = 0;
        integratedControlUnit_OperatorPanel = false;

        // Properties
        asyncMode = false;
        capPitch = true;
        capVolume = true;
        interToneWait = 0;
        tone1Duration = 0;
        tone1Pitch = 0;
        tone1Volume = 0;
        tone2Duration = 0;
        tone2Pitch = 0;
        tone2Volume = 0;
        // Static field set again per instance; every instance ends up with the same value.
        DEFAULT_FREQUENCY = 880;
        clearRunningJob = false;
        //
        fireSensorEvents = false;
        articlereverseSensorState = -1;
        weighttakenSensorState = -1;
        baggingareaSensorState = -1;
        scharcolifeSignalState = -1;
        flapSensorState = -1;
        motor1State = -1;
        motor2State = -1;
        motor1directionState = -1;
        //
        crtsupplyonoffIndex = -1;
        door1Index = -1;
        door2Index = -1;
        door4Index = -1;
        ecosupplyonoffIndex = -1;
        idkgrejectIndex = -1;
        lcdinIndex = -1;
        logosupplyonoffIndex = -1;
        resin6Index = -1;
        resout3Index = -1;
    }

    // common methods with read thread *********************************************************************************
    protected static String transformFromByteBuffer(ByteBuffer buffer, int offset, int len) {

        // Hex dump with absolute get(i), so the buffer position is left untouched. It throws
        // IndexOutOfBoundsException if offset + len passes the buffer limit. Each byte becomes two
        // lowercase hex digits and a space, for example -1 gives "ff ".
        StringBuffer sb = new StringBuffer();
        if (buffer == null) {
            return "<null>";
        }
        for (int i = offset;
                 i < offset + len;
                 i++) {
            // Masking with 0xff maps the signed byte to 0..255. For example, (byte) 0x80 = -128
            // becomes 128 and prints as "80".
            int val = (int) buffer.get(i) & 0xff;
            String s = Integer.toHexString(val);
            // Single-digit hex values get a leading zero, so 10 prints as "0a" and every byte
            // takes three characters.
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
            sb.append(" ");
        }
        return sb.toString();
    }

    // Methods of ToneIndicatorService1.13 ****************************************************************************
    // sound
    public void sound(int numberOfCycles, int interSoundWait) throws JposException {

        logger.debug("sound(numberOfCycles = %d, interSoundWait = %d)", numberOfCycles, interSoundWait);

        // Enablement is checked before the arguments, so a disabled device reports JPOS_E_DISABLED
        // even for invalid arguments.
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
        }

        // Cycles must be positive or -1. Values 0 and -2 and below are rejected here.
        if ((numberOfCycles <= 0) && (numberOfCycles != -1)) { // -1 = JPOS_FOREVER
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "sound: illegal value " + numberOfCycles + " of numberOfCycles"));
        }

        // setAsyncMode always throws and initializeMembers sets asyncMode false. Unless a subclass
        // changes the field, -1 is therefore always rejected and the asynchronous branch below is
        // not taken.
        if (!asyncMode && (numberOfCycles == -1)) { // -1 = JPOS_FOREVER
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));
        }

        // interToneWait is also checked here because performSound sleeps on it and a negative
        // sleep would throw inside the sound loop.
        if ((interSoundWait < 0) || (interToneWait < 0)) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "sound: illegal value of a tone waiting parameter"));
        }

        // Clears a stop request left by an earlier soundImmediate or clearOutput, so this new
        // sound is not stopped before its first beep.
        clearRunningJob = false;

        if (!asyncMode) {
            // performSound returns at most 0 on a write failure and also when it was stopped
            // early. The failure is thrown only if no stop was requested. For example, a
            // clearOutput during playback ends with a normal return.
            if ((performSound(numberOfCycles, interSoundWait) <= 0) && !clearRunningJob) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "sound: performSound failed"));
            }
        } else {
            // Queues a job and returns its ID as outputID; the job IDs start at 1 for every new
            // read thread.
            outputID = asyncReadThread.putJob(numberOfCycles, interSoundWait);
        }

        logger.debug("sound() returns.");
    }

    public void soundImmediate() throws JposException {

        logger.debug("soundImmediate()");
        // check if the device is enabled
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
        }

        if (interToneWait < 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: illegal value of interToneWait"));
        }

        // Requests an immediate stop of any synchronous performSound, empties queued jobs and
        // discards pending events before the two tones play.
        clearRunningJob = true;
        if (asyncReadThread != null) {
            asyncReadThread.clearAll();
        }
        clearAllEvents();

        // Starts from DEFAULT_FREQUENCY; with capPitch true it is replaced by the tone's own pitch
        // before each beep.
        int frequency = DEFAULT_FREQUENCY;
        int ret = 0;
        
        /* perform sound tone 1 */
        if (capPitch) {
            frequency = tone1Pitch;
        }
        
        // A tone with pitch 0 or less is skipped entirely, duration check included. Durations
        // above 65535 do not fit the two duration bytes of the beep frame.
        if (tone1Pitch > 0) {
            if (tone1Duration > 65535) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: " + tone1Duration));
            }

            // beep returns 1 after a successful write and writeUSB's non-positive result
            // otherwise.
            ret = beep(tone1Duration, frequency, tone1Volume);
            // The failure is traced and logged to CIM, then passed on to the caller.
            if (ret <= 0) {
                try {
                    // The catch prints the stack trace and rethrows the same exception, so the
                    // caller still receives JPOS_E_FAILURE and tone 2 is not played.
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed"));
                } catch (JposException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        
        /* perform sound tone 2 */
        try {
            // The inter-tone pause happens even when tone 1 was skipped because its pitch was 0.
            Thread.sleep(interToneWait);
        } catch (InterruptedException e) {
        }
       
        if (capPitch) {
            frequency = tone2Pitch;
        }
        
        // Tone 2 follows the same rules as tone 1: skipped for non-positive pitch, rejected above
        // 65535.
        if (tone2Pitch > 0) {
            if (tone2Duration > 65535) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: " + tone2Duration));
            }

            ret = beep(tone2Duration, frequency, tone2Volume);
            if (ret <= 0) {
            	try {
            		traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed"));
				} catch (JposException e) {
					e.printStackTrace();
					throw e;
				}
            }
        }

        logger.debug("soundImmediate() returns.");
    }

    void soundInternal() throws JposException {

        // Always rejects with JPOS_E_ILLEGAL.
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundInternal() not supported"));
    }

    // properties
    public boolean getCapPitch() throws JposException {

        return returnGetBooleanProperties("getCapPitch()", capPitch);
    }

    public boolean getCapVolume() throws JposException {

        return returnGetBooleanProperties("getCapVolume()", capVolume);
    }

    public boolean getAsyncMode() throws JposException {

        return returnGetBooleanProperties("getAsyncMode()", asyncMode);
    }

    public void setAsyncMode(boolean value) throws JposException {

        // Always rejects the call, whatever the value, so asyncMode keeps the value set by
        // initializeMembers.
        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported by this device service"));
    }

    public int getInterToneWait() throws JposException {

        return returnGetIntProperties("getInterToneWait()", interToneWait);
    }

    public void setInterToneWait(int interToneWait) throws JposException {

        logger.debug("setInterToneWait(%d)", interToneWait);
        // No validation here; a negative value is rejected only when sound or soundImmediate runs.
        this.interToneWait = interToneWait;
    }

    public int getTone1Duration() throws JposException {

        return returnGetIntProperties("getTone1Duration()", tone1Duration);
    }

    public void setTone1Duration(int tone1Duration) throws JposException {

        logger.debug("setTone1Duration(%d)", tone1Duration);
        // Stored unchecked. performSound does not range-check it, and beep keeps only the low 16
        // bits. Example: 70000 (0x11170) goes out as 0x11, 0x70.
        this.tone1Duration = tone1Duration;
    }

    public int getTone1Pitch() throws JposException {

        return returnGetIntProperties("getTone1Pitch()", tone1Pitch);
    }

    public void setTone1Pitch(int tone1Pitch) throws JposException {

        logger.debug("setTone1Pitch(%d)", tone1Pitch);
        // Stored unchecked; only the low byte reaches the device.
        this.tone1Pitch = tone1Pitch;
    }

    public int getTone1Volume() throws JposException {

        return returnGetIntProperties("getTone1Volume()", tone1Volume);
    }

    public void setTone1Volume(int tone1Volume) throws JposException {

        logger.debug("setTone1Volume(%d)", tone1Volume);
        // Stored unchecked; beep sends only the low byte as the volume byte.
        this.tone1Volume = tone1Volume;
    }

    public int getTone2Duration() throws JposException {

        return returnGetIntProperties("getTone2Duration()", tone2Duration);
    }

    public void setTone2Duration(int tone2Duration) throws JposException {

        logger.debug("setTone2Duration(%d)", tone2Duration);
        this.tone2Duration = tone2Duration;
    }

    public int getTone2Pitch() throws JposException {

        return returnGetIntProperties("getTone2Pitch()", tone2Pitch);
    }

    public void setTone2Pitch(int tone2Pitch) throws JposException {

        logger.debug("setTone2Pitch(%d)", tone2Pitch);
        this.tone2Pitch = tone2Pitch;
    }

    public int getTone2Volume() throws JposException {

        return returnGetIntProperties("getTone2Volume()", tone2Volume);
    }

    public void setTone2Volume(int tone2Volume) throws JposException {

        logger.debug("setTone2Volume(%d)", tone2Volume);
        this.tone2Volume = tone2Volume;
    }

    // Methods of BaseService1.5 ********************************************************************************************

    // claim
    public void claim(int timeout) throws JposException {

        writeTraceInformation("claim(timeout=" + timeout + ")");

        // claim requires a successful open; a closed device throws JPOS_E_CLOSED.
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "claim: device closed"));
        }
        // A second claim returns at once, without reopening the device or reading report lengths
        // again.
        if (claimed) {
            return;
        }
        claimed = false;
        int ret;
        long startTime = System.currentTimeMillis();
        long endTime = 0;
        // Retries hidDev.open every 200 ms until it succeeds, NOMEM is reported or the timeout has
        // passed; a negative timeout retries forever. With timeout 0 the loop makes exactly one
        // attempt, because endTime is never below startTime.
        do {
            ret = hidDev.open();
            if (ret >= 0) {
                // The returned placeholder string is ignored.
                setupPhysicalNames();
                break;
            }
            // A native out-of-memory result aborts at once instead of retrying.
            if (ret == -3) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, 0, "no more memory for native code"));
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            endTime = System.currentTimeMillis();
            if (WNSpecialElectronicUSB1.debugIntern) {
                System.out.println("claim(): startTime= " + startTime + "; endTime= " + endTime);
            }
        } while (endTime < (startTime + timeout) || timeout < 0);
        // After the loop ret holds the last open result. A non-positive value is named in the
        // trace and thrown as JPOS_E_ILLEGAL with ret as the extended code.
        if (ret <= 0) {
            writeTraceInformation("can't claim.");
            switch (ret) {
                case -1: // HID_USB_TIMEOUT
                    writeTraceInformation("hidDev.open() error='TIMEOUT'");
                    break;
                case -2: // HID_USB_ERR_RW
                    writeTraceInformation("hidDev.open() error='ERR_RW'");
                    break;
                case -3: // HID_USB_NOMEM
                    writeTraceInformation("hidDev.open() error='NOMEM'");
                    break;
                case -10: // HID_USB_DISCONNECTED
                    writeTraceInformation("hidDev.open() error='DISCONNECTED'");
                    break;
                default:
                    writeTraceInformation("hidDev.open() error=unknown");
                    break;
            }
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, ret, "cannot claim USB device; native error: " + ret));
        } else {
            if (WNSpecialElectronicUSB1.debugIntern) {
                System.out.println("hidDev.open() handle= " + ret);
            }
            // Drops events queued before this claim, so the new session starts with an empty event
            // queue.
            clearAllEvents();
            claimed = true;
            deviceIsConnected = true;
            statusBufferLength = hidDev.getInputLength();
            // A 64-byte input report is handled as 48 bytes, the frame size used by checkState,
            // the read thread and the GET_STATE copy.
            if (statusBufferLength == 64) {
                statusBufferLength = 48;
                writeTraceInformation("changed statusBufferLength from 64 to 48 ...");
            }
            commandBufferLength = hidDev.getOutputLength();
            writeTraceInformation("inputReportLen= " + statusBufferLength + " / outputReportLen= " + commandBufferLength);
        }
        // Inventory data goes to CIM only when the adapter was created in open.
        if (getCIMData && jcim != null) {
            String help1 = "";
            String help2 = "";
            int tmp_i = 0;

            // jpos config
            help1 = hidDev.getProductName();
            
            // strip hid path from fullProductName
            tmp_i = help1.indexOf(":0:");
            if (tmp_i >= 0 && ((tmp_i + 3) <= help1.length())) {
                help1 = help1.substring(tmp_i + 3);
            }
            jcim.setInventoryEntry("CONF_CONNECTION", "USB(hid):instanceNo=" + instanceNo + ",usage=" + usage + ",usagePage=" + usagePage + ",product=" + help1);
            
            // firmware version
            try {
                // getDeclaredMethod finds only methods declared on the runtime class itself, not
                // inherited ones. If the method is not there, or anything else fails, the catch
                // below silently skips the firmware entry.
                Class cl = hidDev.getClass();
                Class[] alrgsCl = { int.class, int.class };
                Method m = cl.getDeclaredMethod("getStringDescriptor", alrgsCl);
                Object[] args = { new Integer(0x80), new Integer(0) };
                // Two string descriptors are read with the same reflective method; only the index
                // argument changes between the calls.
                help1 = (String) m.invoke(hidDev, args);
                args[0] = new Integer(0x81);
                help2 = (String) m.invoke(hidDev, args);
                tmp_i = 0;
                tmp_i = help1.indexOf(":0:");
                if (tmp_i >= 0 && ((tmp_i + 3) <= help1.length())) {
                    help1 = help1.substring(tmp_i + 3);
                }
                tmp_i = help2.indexOf(":0:");
                if (tmp_i >= 0 && ((tmp_i + 3) <= help2.length())) {
                    help2 = help2.substring(tmp_i + 3);
                }
                jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION", "modheader=\"" + help1 + "\", \"" + help2 + "\"");
            } catch (Throwable t) {
            }
            // Sends the collected inventory entries to CIM in one update.
            jcim.updateInventoryEntries();
        }//

        writeTraceInformation("claim() returns");
    }

    // clearInput
    public void clearInput() throws JposException {

        writeTraceInformation("clearInput()");
        // Besides discarding input events, this stops and joins the read thread. The device stays
        // enabled, so no reads happen until setDeviceEnabled goes to false and back to true; an
        // unchanged enable request returns early.
        dataCount = 0;
        clearInputEvents();
        if (asyncReadThread != null) {
            // The read thread checks this volatile flag once per loop, after a read with a 1000 ms
            // timeout, so join can block about a second.
            asyncReadThread.threadShouldFinish = true;
            try {
                asyncReadThread.join();
            } catch (InterruptedException e) {
            }
            asyncReadThread = null;
        }
        writeTraceInformation("clearInput() returns");
    }

    // clearOutput
    public void clearOutput() throws JposException {

        writeTraceInformation("clearOutput()");
        // Output clearing is synchronous: it stops a running synchronous sound at its next check
        // and empties the job queue, which also sets the state back to IDLE.
        clearOutputEvents();
        clearRunningJob = true;
        if (asyncReadThread != null) {
            asyncReadThread.clearAll();
        }
        // clear is implemented as synchronous
        writeTraceInformation("clearOutput() returns");
    }

    /**
     * Converts a frequency character and an MEI number into {frequency code, bit mask}. "A" gives
     * code 10 and a digit gives codes 1 to 9; any code outside 1..10, for example "0", returns
     * {0,0}. The mask depends on the number range handled below.
     */
    private int[] generateMEIBits(String frequence, Integer no, boolean state) {
        int[] meiValue = {0,0};
        int frequency = 0;
        // "A" is the only non-digit accepted. A different non-digit makes the Integer constructor
        // below throw NumberFormatException.
        if (frequence.equals("A")){
            frequency = 10;
        } else {
            // Only the first character counts, so "25" gives frequency code 2.
            frequency = new Integer(frequence.substring(0, 1)).intValue();
        }
        if ((frequency < 1)||(frequency > 10)){
            return meiValue;
        } else {
            meiValue[0] = frequency;
        }
        int x = no.intValue();
        // MEIs 1 and 2 use the persistent mask and the on/off flag. The higher numbers get a
        // single bit each and ignore the flag.
        if (x < 3) {
            meiValue[1] = toggleMEIbit(x, 0, state);
        } else if (x > 2 && x < 11) {
            x -= 2;
            meiValue[1] = 1 << (x-1);
        } else if (x > 10 && x < 19) {
            // Numbers 11 to 18 map to bit (x - 11). For example, 18 becomes x = 8 and a mask of 1
            // << 7 = 128, which is -128 once cast to a byte.
            x -= 2*5;
            meiValue[1] = 1 << (x-1);
        }
        return meiValue;
    }

    /**
     * Sets or clears bit (number - 1) in meiMask[controlPanel] and returns the whole mask, so
     * earlier bits stay. Starting from 0: MEI 2 on gives 2, MEI 1 on gives 3, then MEI 2 off gives
     * 1.
     */
    private int toggleMEIbit (int number, int controlPanel, boolean onOff) {
        int bitNumber = 1 << (number -1);
        if (onOff) {
            meiMask[controlPanel] |= bitNumber;
        } else {
            // OR then XOR clears the bit whether or not it was set before, so switching an MEI off
            // twice is harmless.
            meiMask[controlPanel] |= bitNumber;
            meiMask[controlPanel] ^= bitNumber;
        }
        return meiMask[controlPanel];
    }

    @SuppressWarnings("unused")
    private String generateFrequenceText(int no) {
        String answer = "Media Entry Indicator off";
        if (no > 9) return answer;
        switch (no) {
        case 1: {
            answer = "blinking frequency 0,5 Hz synchron";
            break;
        }
        case 2: {
            answer = "blinking frequency 1,0 Hz synchron";
            break;
        }
        case 3: {
            answer = "blinking frequency 2,0 Hz synchron";
            break;
        }
        case 4: {
            answer = "blinking frequency 4,0 Hz synchron";
            break;
        }
        case 5: {
            answer = "blinking frequency 0,5 Hz asynchron";
            break;
        }
        case 6: {
            answer = "blinking frequency 1,0 Hz asynchron";
            break;
        }
        case 7: {
            answer = "blinking frequency 2,0 Hz asynchron";
            break;
        }
        case 8: {
            answer = "blinking frequency 4,0 Hz asynchron";
            break;
        }
        case 9: {
            answer = "Media Entry Indicator on";
            break;
        }
        }
        return answer;
    }
    
    @SuppressWarnings("unused")
    private static String[] objectArray2StringArray(Object[] obj) {

        String[] res = new String[obj.length];

        for (int i = 0; i < obj.length; i++) {
            res[i] = (String) obj[i];
        }

        return res;
    }

    /**
     * Returns a fixed placeholder and touches no state. Subclasses may override it, since claim,
     * the read thread and getConfigurationStrings call it.
     */
    protected String setupPhysicalNames() {

        String s = "vendor=-, product=-, serial=-";
        return s;
    }

    /**
     * Reads the configuration keys in a fixed order. It returns null on success, or an error text
     * at the first bad value, and fields set before that point keep their new values. open turns a
     * non-null result into JPOS_E_ILLEGAL.
     */
    protected String getConfigurationStrings() {

        String err = null;
        String s = null;

        // write timeout
        s = serviceConfiguration.getValue("writeTimeout");
        if (s != null) {
            // A value that does not parse leaves the previous timeout, 2000 on a fresh instance,
            // and clamping still applies. For example, "10" becomes 50 and "abc" stays 2000.
            try {
                confWriteTimeout = Integer.parseInt(s, 10);
            } catch (Exception e) {
            }
            ;
            if (confWriteTimeout < 50) {
                confWriteTimeout = 50;
            }
            if (confWriteTimeout > 60000) {
                confWriteTimeout = 60000;
            }
        }
        // s can be null here, in which case the trace prints "null" next to the effective timeout.
        writeTraceInformation("writeTimeout is set to " + s + " >> this.confWriteTimeout=" + confWriteTimeout);

        // instance number
        s = serviceConfiguration.getValue("instanceNo");
        if (s == null) {
            writeTraceInformation("instanceNo not set ; set to 0");
            instanceNo = 0;
        } else {
            // -2 is the parse-failure value of string2Int, so a literal "-2" is also reported as
            // illegal. "0x10" is accepted as 16.
            instanceNo = string2Int(s, -2);
            if (instanceNo == -2) {
                writeTraceInformation("illegal instanceNo '" + s + "' specified.");
                return "illegal config value for 'instanceNo'";
            }
        }
        
        // watchdog
        s = serviceConfiguration.getValue("watchdog");
        // Only the exact, case-sensitive text "enabled" turns the watchdog on; other values and a
        // missing key disable it.
        if (s != null && s.equals("enabled")) {
            writeTraceInformation("watchdog enabled");
            watchdogEnabled = true;
            s = serviceConfiguration.getValue("watchdogDelayTime");
            if (s != null) {
                try {
                    // Out-of-range delays are clamped, not rejected. For example, "5" becomes 10
                    // and "200000" becomes 100000.
                    watchdogDelayTime = Integer.parseInt(s, 10);
                    if (watchdogDelayTime < 10)
                        watchdogDelayTime = 10;
                    if (watchdogDelayTime > 100000)
                        watchdogDelayTime = 100000;
                } catch (Exception e) {
                    writeTraceInformation("illegal watchdogDelayTime '" + s + "' specified.");
                    return "illegal config value for '" + watchdogDelayTime + "'";
                }
            }
            s = serviceConfiguration.getValue("watchdogRebootTime");
            if (s != null) {
                try {
                    // Reboot times are clamped to 10..655340 so the value divided by 10 in the
                    // watchdog frame fits two bytes.
                    watchdogRebootTime = Integer.parseInt(s, 10);
                    if (watchdogRebootTime < 10)
                        watchdogRebootTime = 10;
                    if (watchdogRebootTime > (65534 * 10))
                        watchdogRebootTime = 655340;
                } catch (Exception e) {
                    writeTraceInformation("illegal watchdogRebootTime '" + s + "' specified.");
                    return "illegal config value for '" + watchdogRebootTime + "'";
                }
            }
        } else {
            writeTraceInformation("watchdog disabled");
            watchdogEnabled = false;
        }

        // usage
        s = serviceConfiguration.getValue("usage");
        // A missing usage key means 0; a value that does not parse aborts open.
        if (s == null) {
            writeTraceInformation("usage not set ; set to 0");
            usage = 0;
        } else {
            usage = string2Int(s, -2);
            if (usage == -2) {
                writeTraceInformation("illegal usage '" + s + "' specified.");
                return "illegal config value for 'usage'";
            }
        }

        // usagepage
        s = serviceConfiguration.getValue("usagepage");
        // Same rule as usage: absent means 0, unparsable aborts open.
        if (s == null) {
            writeTraceInformation("usagepage not set ; set to 0");
            usagePage = 0;
        } else {
            usagePage = string2Int(s, -2);
            if (usagePage == -2) {
                writeTraceInformation("illegal usagePage '" + s + "' specified.");
                return "illegal config value for 'usagepage'";
            }
        }

        // hostname for simulator
        s = serviceConfiguration.getValue("simulatorHostname");
        // When set, this makes open load the simulator class instead of the native HID driver.
        if (s != null) {
            conf_Hostname = s;
            writeTraceInformation("hostname entry found! using simulation at '" + conf_Hostname + "'");
        }
        
        setupPhysicalNames();
        // A missing productDescription key leaves the text "null" in the device description.
        physicalDeviceDescription = "CSE-USB, connected at USB, " + serviceConfiguration.getValue("productDescription");
        physicalDeviceName = "Example Vendor JavaPOS 'Special Electronic-USB'(driver WNSpecialElectronicUSB1)";

        // CIM support
        s = serviceConfiguration.getValue("getDMIInfo");
        if (s != null) {
            if (s.equalsIgnoreCase("on")) {
                getCIMData = true;
            } else if (s.equalsIgnoreCase("off")) {
                getCIMData = false;
            } else {
                err = "open-getConfigurationStrings(): illegal value for getDMIInfo";
                return err;
            }
        } else {
            getCIMData = false;
        }
        logger.trace("getCIMData = %b", getCIMData);
        
        // fire sensor events
        s = serviceConfiguration.getValue("sensorEvents");
        // sensorEvents accepts "enabled" or "disabled" in any case; any other value aborts open,
        // and a missing key disables sensor events.
        if (s != null) {
            if (s.equalsIgnoreCase("enabled")) {
                fireSensorEvents = true;
                if (WNSpecialElectronicUSB1.debugIntern) System.out.println("getConfigurationStrings(): fireSensorEvents=true");
            } else if (s.equalsIgnoreCase("disabled")) {
                fireSensorEvents = false;
                if (WNSpecialElectronicUSB1.debugIntern) System.out.println("getConfigurationStrings(): fireSensorEvents=false");
            } else {
                err = "open-getConfigurationStrings(): illegal value for sensorEvents";
                return err;
            }
        } else {
            fireSensorEvents = false;
        }
        logger.trace("fireSensorEvents = %b", fireSensorEvents);

        // fire directIO events with EventNumber
        // parse port states for get sensor implement
        s = serviceConfiguration.getValue("CRTSUPPLYONOFF");
        // Each port key names a dTb row by its column 0, for example DOOR1=FRONTTOP. An unknown
        // name aborts open; a missing or empty value leaves the port at -1.
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            crtsupplyonoffIndex = finddTbIndex(s);
            if (crtsupplyonoffIndex < 0) {
                writeTraceInformation("Unknown device " + s + " (port CRTSUPPLYONOFF)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port CRTSUPPLYONOFF";
                return err;
            }
            writeTraceInformation("CRTSUPPLYONOFF=" + s);
            // Besides mapping the port, this stores command number 14 in column 5 of the named
            // row, which directIO uses to switch that output. Example: CRTSUPPLYONOFF=POLE_RD
            // makes command 30 send the frame 14, 0xFF.
            dTb[crtsupplyonoffIndex][5] = new Integer(14).toString();
        } else {
            crtsupplyonoffIndex = -1;
            writeTraceInformation("Port not connected: CRTSUPPLYONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("DOOR1");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            // Door and input ports only map a row; they add no output command to column 5.
            door1Index = finddTbIndex(s);
            if (door1Index < 0) {
                writeTraceInformation("Unknown device " + s + " (port DOOR1)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port DOOR1";
                return err;
            }
            writeTraceInformation("DOOR1=" + s);
        } else {
            door1Index = -1;
            writeTraceInformation("Port not connected: DOOR1=\"\"");
        }
        s = serviceConfiguration.getValue("DOOR2");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            door2Index = finddTbIndex(s);
            if (door2Index < 0) {
                writeTraceInformation("Unknown device " + s + " (port DOOR2)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port DOOR2";
                return err;
            }
            writeTraceInformation("DOOR2=" + s);
        } else {
            door2Index = -1;
            writeTraceInformation("Port not connected: DOOR2=\"\"");
        }
        s = serviceConfiguration.getValue("DOOR4");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            door4Index = finddTbIndex(s);
            if (door4Index < 0) {
                writeTraceInformation("Unknown device " + s + " (port DOOR4)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port DOOR4";
                return err;
            }
            writeTraceInformation("DOOR4=" + s);
        } else {
            door4Index = -1;
            writeTraceInformation("Port not connected: DOOR4=\"\"");
        }
        s = serviceConfiguration.getValue("ECOSUPPLYONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            ecosupplyonoffIndex = finddTbIndex(s);
            if (ecosupplyonoffIndex < 0) {
                writeTraceInformation("Unknown device " + s + " (port ECOSUPPLYONOFF)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port ECOSUPPLYONOFF";
                return err;
            }
            writeTraceInformation("ECOSUPPLYONOFF=" + s);
            // Command number 12 becomes the output command of the named row, used by the light and
            // output directIO cases.
            dTb[ecosupplyonoffIndex][5] = new Integer(12).toString();
        } else {
            ecosupplyonoffIndex = -1;
            writeTraceInformation("Port not connected: ECOSUPPLYONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("IDKGREJECT");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            idkgrejectIndex = finddTbIndex(s);
            if (idkgrejectIndex < 0) {
                writeTraceInformation("Unknown device " + s + " (port IDKGREJECT)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port IDKGREJECT";
                return err;
            }
            writeTraceInformation("IDKGREJECT=" + s);
        } else {
            idkgrejectIndex = -1;
            writeTraceInformation("Port not connected: IDKGREJECT=\"\"");
        }
        s = serviceConfiguration.getValue("LCDIN");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            lcdinIndex = finddTbIndex(s);
            if (lcdinIndex < 0) {
                writeTraceInformation("Unknown device " + s + " (port LCDIN)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port LCDIN";
                return err;
            }
            writeTraceInformation("LCDIN=" + s);
        } else {
            lcdinIndex = -1;
            writeTraceInformation("Port not connected: LCDIN=\"\"");
        }
        s = serviceConfiguration.getValue("LOGOSUPPLYONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            logosupplyonoffIndex = finddTbIndex(s);
            if (logosupplyonoffIndex < 0) {
                writeTraceInformation("Unknown device " + s + " (port LOGOSUPPLYONOFF)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port LOGOSUPPLYONOFF";
                return err;
            }
            writeTraceInformation("LOGOSUPPLYONOFF=" + s);
            // Command number 13 is stored in column 5 of the named row.
            dTb[logosupplyonoffIndex][5] = new Integer(13).toString();
        } else {
            logosupplyonoffIndex = -1;
            writeTraceInformation("Port not connected: LOGOSUPPLYONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("RESIN6");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            resin6Index = finddTbIndex(s);
            if (resin6Index < 0) {
                writeTraceInformation("Unknown device " + s + " (port RESIN6)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port RESIN6";
                return err;
            }
            writeTraceInformation("RESIN6=" + s);
        } else {
            resin6Index = -1;
            writeTraceInformation("Port not connected: RESIN6=\"\"");
        }
        s = serviceConfiguration.getValue("RESOUT3");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
            resout3Index = finddTbIndex(s);
            if (resout3Index < 0) {
                writeTraceInformation("Unknown device " + s + " (port RESOUT3)");
                err = "open-getConfigurationStrings(): unknown device/sensor value for port RESOUT3";
                return err;
            }
            writeTraceInformation("RESOUT3=" + s);
            // Command number 17 is stored in column 5 of the named row.
            dTb[resout3Index][5] = new Integer(17).toString();
        } else {
            resout3Index = -1;
            writeTraceInformation("Port not connected: RESOUT3=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT1ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light1onoffIndex = finddTbIndex(s);
        	if (light1onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT1ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT1ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT1ONOFF=" + s);
        	// Writes MEI number 3 into column 1 of the named row. Example: LIGHT1ONOFF=BIM sets
        	// dTb BIM column 1 to "3", so the BIM switch and flash commands address MEI 3.
        	dTb[light1onoffIndex][1] = "3";
        } else {
        	light1onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT1ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT2ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light2onoffIndex = finddTbIndex(s);
        	if (light2onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT2ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT2ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT2ONOFF=" + s);
        	// MEI number 4 for the row named by LIGHT2ONOFF.
        	dTb[light2onoffIndex][1] = "4";
        } else {
        	light2onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT2ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT3ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light3onoffIndex = finddTbIndex(s);
        	if (light3onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT3ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT3ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT3ONOFF=" + s);
        	// MEI number 5 for the row named by LIGHT3ONOFF.
        	dTb[light3onoffIndex][1] = "5";
        } else {
        	light3onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT3ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT4ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light4onoffIndex = finddTbIndex(s);
        	if (light4onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT4ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT4ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT4ONOFF=" + s);
        	// MEI number 6 for the row named by LIGHT4ONOFF.
        	dTb[light4onoffIndex][1] = "6";
        } else {
        	light4onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT4ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT5ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light5onoffIndex = finddTbIndex(s);
        	if (light5onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT5ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT5ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT5ONOFF=" + s);
        	// MEI number 7 for the row named by LIGHT5ONOFF.
        	dTb[light5onoffIndex][1] = "7";
        } else {
        	light5onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT5ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT6ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light6onoffIndex = finddTbIndex(s);
        	if (light6onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT6ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT6ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT6ONOFF=" + s);
        	// MEI number 8 for the row named by LIGHT6ONOFF.
        	dTb[light6onoffIndex][1] = "8";
        } else {
        	light6onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT6ONOFF=\"\"");
        }
        s = serviceConfiguration.getValue("LIGHT7ONOFF");
        if ((s != null) && (!s.equalsIgnoreCase(""))) {
        	light7onoffIndex = finddTbIndex(s);
        	if (light7onoffIndex < 0) {
        		writeTraceInformation("Unknown device " + s + " (port LIGHT7ONOFF)");
        		err = "open-getConfigurationStrings(): unknown device/sensor value for port LIGHT7ONOFF";
        		return err;
        	}
        	writeTraceInformation("LIGHT7ONOFF=" + s);
        	// MEI number 9 for the row named by LIGHT7ONOFF.
        	dTb[light7onoffIndex][1] = "9";
        } else {
        	light7onoffIndex = -1;
        	writeTraceInformation("Port not connected: LIGHT7ONOFF=\"\"");
        }
        
        // null tells open that every key was valid.
        return null;
    }

    /**
     * Linear, case-sensitive search on column 0 that returns the first matching row or -1. If two
     * ports name the same row, both get the same index and the later column write wins.
     */
    private int finddTbIndex(String s) {

        int i = 0;
        boolean found = false;
        for (; i < dTb.length; i++) {
            if (dTb[i][0].equals(s)) {
                found = true;
                break;
            }
        }
        if (found) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * "0x" selects hexadecimal, anything else decimal; null or unparsable text returns
     * defaultValue. For example, "0x1F" gives 31, while "0X1F" falls back to the default because
     * only the lowercase prefix is recognized.
     */
    private static int string2Int(String s, int defaultValue) {

        int val = defaultValue;
        if (s == null) {
            return val;
        }
        try {
            if (s.startsWith("0x")) {
                val = Integer.parseInt(s.substring(2), 16);
            } else {
                val = Integer.parseInt(s, 10);
            }
        } catch (NumberFormatException e) {
        }
        return val;
    }

    /**
     * Plays nOCycles cycles of tone1, interToneWait, tone2, and the wait iSWait after each cycle
     * except the last. clearRunningJob is checked between steps, and the method returns early
     * without replay. The pitches come from the properties only when capPitch is set, else 440. A
     * failed beep is traced and logged to CIM but not thrown; its result is returned at once.
     * Otherwise the result of the last beep is returned.
     */
    protected int performSound(int nOCycles, int iSWait) {
        // Tone parameters are copied once at the start, so property changes during playback affect
        // only the next sound, except the volumes, which are read at each beep.
        int my_interToneWait = 0;
        int my_tone1Pitch = 440;
        int my_tone1Duration = 0;
        int my_tone2Pitch = 440;
        int my_tone2Duration = 0;
        int ret = 0;
        String err = "";

        logger.debug("performSound()");

        // Returning 0 here does not make sound throw, because sound tests clearRunningJob before
        // reporting a failure.
        if (clearRunningJob)
            return ret; // Aussteigen ohne Wiederanlauf!

        my_interToneWait = interToneWait;
        if (capPitch) {
            my_tone1Pitch = tone1Pitch;
            my_tone2Pitch = tone2Pitch;
        }
        my_tone1Duration = tone1Duration;
        my_tone2Duration = tone2Duration;

        // The post-decrement test runs nOCycles - 1 full cycles, each with the iSWait pause, and
        // the last cycle follows after the loop. For nOCycles = 3 the test sees 3, 2 and 1, so two
        // loop cycles run; for 1 only the final cycle plays.
        while (nOCycles-- > 1) { // Wir wollen das 1. immer nur am Ende der [inter] Wiederholungen.
            ret = beep(my_tone1Duration, my_tone1Pitch, tone1Volume);
            if (ret <= 0) {
                // The native code is turned into text only for the trace message.
                if (ret == -2) err = "USB read/write error";
                else if (ret == -10) err = "USB disconnected"; 
                else if (ret == -3) err = "USB no memory";
                else if (ret == -1) err = "USB timeout";
                // The exception is caught here, so a failure is only traced and logged to CIM, and
                // the negative code reaches the caller as the return value.
                try {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "+err));	
                } catch (JposException e) {
                }  
                return ret;
            }
            if (clearRunningJob)
                return ret; // Aussteigen ohne Wiederanlauf!
            try {
                Thread.sleep(my_interToneWait);
            } catch (InterruptedException e) {
            }
            if (clearRunningJob)
                return ret; // Aussteigen ohne Wiederanlauf!
            ret = beep(my_tone2Duration, my_tone2Pitch, tone2Volume);
            if (ret <= 0) {
                if (ret == -2) err = "USB read/write error";
                else if (ret == -10) err = "USB disconnected"; 
                else if (ret == -3) err = "USB no memory";
                else if (ret == -1) err = "USB timeout";
                try {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "+err));	
                } catch (JposException e) {
                }  
                return ret;
            }
            try {
                // iSWait separates cycles; it is not applied after the final cycle.
                Thread.sleep(iSWait);
            } catch (InterruptedException e) {
            }
            if (clearRunningJob)
                return ret; // Aussteigen ohne Wiederanlauf!
        }
        //letzter Ton ohne Warten
        ret = beep(my_tone1Duration, my_tone1Pitch, tone1Volume);
        if (ret <= 0) {
            if (ret == -2) err = "USB read/write error";
            else if (ret == -10) err = "USB disconnected"; 
            else if (ret == -3) err = "USB no memory";
            else if (ret == -1) err = "USB timeout";
            try {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "+err));	
            } catch (JposException e) {
            } 
            return ret;
        }
        if (clearRunningJob)
            return ret; // Aussteigen ohne Wiederanlauf!
        try {
            Thread.sleep(my_interToneWait);
        } catch (InterruptedException e) {
        }
        if (clearRunningJob)
            return ret; // Aussteigen ohne Wiederanlauf!
        // The result of this last tone-2 beep is returned whether it succeeded or not.
        ret = beep(my_tone2Duration, my_tone2Pitch, tone2Volume);
        if (ret <= 0) {
            if (ret == -2) err = "USB read/write error";
            else if (ret == -10) err = "USB disconnected"; 
            else if (ret == -3) err = "USB no memory";
            else if (ret == -1) err = "USB timeout";
            try {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "+err));	
            } catch (JposException e) {
            }  
        }
        return ret;
    }// end performSound


    /**
     * Builds a beep frame: command 2 in byte 0, pitch and volume in bytes 1 and 2, duration
     * big-endian in bytes 3 and 4. writeUSB always copies 16 bytes, so commandBufferLength must be
     * at least 16. The result is 1 on success or writeUSB's non-positive code.
     */
    private int beep(int toneDuration, int tonePitch, int toneVolume) {
        // beep in USB frame and write it
        byte[] sendBuffer = new byte[commandBufferLength];
        sendBuffer[0] = (byte) 2;
        // pitch
        sendBuffer[1] = (byte) tonePitch;
        // volume
        sendBuffer[2] = (byte) toneVolume;
        // duration
        if (toneDuration > 255) {
            int i = toneDuration & 0xFF00;
            int j = i >>> 8;
            sendBuffer[3] = (byte) j;
            sendBuffer[4] = (byte) (toneDuration & 0xff);
        } else {
            sendBuffer[3] = 0;
            sendBuffer[4] = (byte) toneDuration;
        }
        int ret = writeUSB(sendBuffer, 16, confWriteTimeout);
        if (ret <= 0) {
            return ret;
        } else {
            return 1;
        }
    }

    // setState
    public void setPowerNotify(int powerNotify) throws JposException {

        // PowerNotify may only change while disabled. With JPOS_PR_NONE only JPOS_PN_DISABLED is
        // accepted, but initializeMembers sets JPOS_PR_STANDARD.
        if (deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "device is enabled"));
        }
        if ((capPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify != JposConst.JPOS_PN_DISABLED)) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify"));
        }
        writeTraceInformation("setPowerNotify(" + powerNotify + ")");
        this.powerNotify = powerNotify;
    }

    // setDeviceEnabled
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

        writeTraceInformation("setDeviceEnabled: ", deviceEnabled);

        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed"));
        }
        // An unchanged value returns early, so a repeated enable never starts a second read thread
        // or watchdog.
        if (this.deviceEnabled == deviceEnabled) {
            return;
        }
        if (deviceEnabled) {
            this.deviceEnabled = deviceEnabled;
            deviceIsConnected = true;
            // A fresh buffer on every enable discards partial frames from an earlier session.
            inputReportBuffer = ByteBuffer.allocate(480);
            // start ReadThread
            asyncReadThread = new WNSpecialElectronicUSBReadThread(this, hidDev.getInputLength());
            asyncReadThread.start();

            checkEvents();

            writeTraceInformation("startEventThread");
            startEventThread("WNSpecialElectronicUSB1");
            // The ONLINE status event is queued only when power notification is enabled and the
            // state was not already online.
            if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (powerState != JposConst.JPOS_PS_ONLINE)) {
                powerState = JposConst.JPOS_PS_ONLINE;
                putEvent(new StatusUpdateEvent(callbacks.getEventSource(), powerState), null);
            }
            // start watchdog thread
            if (watchdogEnabled) {
                // The watchdog buffer is sized by the output report length, since writeUSB copies
                // 16 bytes from it.
                watchdogThread = new WNSpecialElectronicWatchdogThread(this, hidDev.getOutputLength());
                watchdogThread.setName("WNSpecialElectronicWatchdogThread");
                writeTraceInformation("*** startWatchdogThread");
                watchdogThread.start();
            }
            // CIM monitoring records the enable and, when power reporting is on, an online entry.
            if (getCIMData && (jcim != null)) {
                jcim.addMonitoringEntry(1, 0, 3, "ToneIndicator is enabled", "");
                if (capPowerReporting != JposConst.JPOS_PR_NONE)
                    jcim.addMonitoringEntry(2, 0, 5, "ToneIndicator is online", "");
            }
        } else if (!deviceEnabled) {
            // remove watchdog thread
            if (watchdogEnabled && watchdogThread != null) {
                // The flag is set and notify called under the watchdog's own monitor. Its wait
                // therefore ends now instead of after watchdogDelayTime * 200 ms, and its cancel
                // frame goes out before the read thread stops.
                synchronized (watchdogThread) {
                    watchdogThread.finishWatchdogThread = true;
                    watchdogThread.notify();
                }
                try {
                    watchdogThread.join();
                } catch (InterruptedException e) {
                }
                watchdogThread = null;
            }
            // remove read thread
            if (asyncReadThread != null) {
                asyncReadThread.threadShouldFinish = true;
                try {
                    asyncReadThread.join();
                } catch (InterruptedException e) {
                }
                asyncReadThread = null;
            }
            // The enabled flag is cleared only after both threads have ended.
            this.deviceEnabled = false;
            powerState = JposConst.JPOS_PS_UNKNOWN;
            dataEventEnabled = false;
            if (getCIMData && (jcim != null)) {
                jcim.addMonitoringEntry(1, 0, 4, "ToneIndicator is disabled", "");
            }
            logger.info("device disabled");
        }
        writeTraceInformation("setDeviceEnabled() returns.");
    }

    public String getDeviceServiceDescription() throws JposException {

        logger.debug("getDeviceServiceDescription()");
        String S = "Example Vendor JavaPOS 'Special Electronic-USB', ";
        // The minor part is the version minus 1013000. For example, a manifest version of 1013005
        // gives "1.13.5".
        S += "version 1.13." + (getDeviceServiceVersion() - 1013000) + " (SVN rev="
                + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
        S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
        S += ", " + "\u00a9 Example Vendor 1998-2009";
        logger.debug("returns deviceServiceDescription = \"%s\"", S);
        return S;
    }

    public int getDeviceServiceVersion() throws JposException {

        logger.debug("getDeviceServiceVersion()");
        // A manifest without a version yields 0, which falls back to 1013000 and prints as
        // "1.13.0".
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        if (dsVersion == 0) {
            // fallback to a default version
            dsVersion = 1013000;
        }
        logger.debug("returns deviceServiceVersion = %d", dsVersion);
        return dsVersion;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {

        logger.debug("setFreezeEvents(%b)", freezeEvents);
        this.freezeEvents = freezeEvents;
        // Unfreezing calls checkEvents so events queued while frozen can be delivered.
        if (!freezeEvents) {
            checkEvents();
        }
    }

    // close
    public void close() throws JposException {

        writeTraceInformation("close()");

        // close disables, releases and then closes the HID handle if still open. hidDev must be
        // non-null here, which holds only after a successful open.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        if (claimed) {
            release();
        }
        if (hidDev.isOpened()) {
            hidDev.close();
        }
        hidDev = null;
        if (getCIMData && (jcim != null)) {
            jcim.addMonitoringEntry(1, 0, 2, "ToneIndicator is closed...", "");
            jcim.dispose();
            jcim = null;
        }
        // Resets every field to the never-opened state; the state assignment that follows repeats
        // the CLOSED value.
        initializeMembers();
        state = JposConst.JPOS_S_CLOSED;
    }

    // checkHealth
    public void checkHealth(int level) throws JposException {

        // check parameter and device state
        writeTraceInformation("checkHealth(level = ", level);

        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "checkHealth: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "checkHealth: device disabled"));
        }

        // Every level, known or unknown, ends in JPOS_E_ILLEGAL once the device is open, claimed
        // and enabled.
        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
            case JposConst.JPOS_CH_EXTERNAL:
            case JposConst.JPOS_CH_INTERACTIVE:
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: not supported"));
                break;
            default:
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
                break;
        }
    }

    // directIO
    /*
     * non-javadoc: direct command access for special commands: MEIs, polelights, motors, power switches, state queries
     * (commandType 20/21), USB string descriptors (commandType 900-902) and the command list (commandType 999).
     */
    public void directIO(int commandType, int[] data, Object object) throws JposException {
        String additionalCommand = null;
        String frequence = null;
        int[] meiToSet = {0,0};
        int i = 0;
        int len = 0;
        int ret = 0;
        Integer no = new Integer(0);

        writeTraceInformation("directIO; command = ", commandType);
        // Command 0 is rejected before the closed check, so it fails even on a closed device.
        if (commandType == 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
            return;
        }
        
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "directIO: device closed"));
        }
        
        try // guard against missing classes
        {
            // The list query works on any open device, claimed or not. object must be an Object[]
            // whose element 0 is an int[] and element 1 a String[]; matching indexes are filled
            // with a command number and its description.
            if (commandType == 999) {
                final String sCommands[] = { "get directIO commandType list", 
                							 "get USB serial number",
                							 "get USB product string", 
                							 "get USB vendor name", 
                							 "get device state",
                							 "get device state from firmware",

                							 "MEI switch",
                							 "MEI 3 (iScan 1) flash",
                							 "MEI 4 (iScan 2) flash",
                							 "MEI 5 (iScan 3) flash",
                							 "MEI 6 (iScan 4) flash",
                							 "MEI 7 (iScan 5) flash",
                							 "MEI 8 (iScan 6) flash",
                							 "MEI 9 (iScan 7) flash",
                	                         "MEI 10 (iScan 8) flash",
                	                         "Switch MEI 1 on (iScan)",
                	                         "Switch MEI 1 off (iScan)",
                	                         "Switch MEI 2 on (iScan)",
                	                         "Switch MEI 2 off (iScan)",
                	                         "Switch MEI 3 on (iScan)",
                	                         "Switch MEI 3 off (iScan)",
                	                         "Switch MEI 4 on (iScan)",
                	                         "Switch MEI 4 off (iScan)",
                	                         "Switch MEI 5 on (iScan)",
                	                         "Switch MEI 5 off (iScan)",
                	                         "Switch MEI 6 on (iScan)",
                	                         "Switch MEI 6 off (iScan)",
                	                         "Switch MEI 7 on (iScan)",
                	                         "Switch MEI 7 off (iScan)",
                	                         "Switch MEI 8 on (iScan)",
                	                         "Switch MEI 8 off (iScan)",
                	                         "Switch MEI BIM on",
                	                         "Switch MEI BIM off",
                	                         "Switch MEI BIM flash",
                	                         "Switch MEI COININ on",
                	                         "Switch MEI COININ off",
                	                         "Switch MEI COININ flash",
                	                         "Switch MEI COINOUT on",
                	                         "Switch MEI COINOUT off",
                	                         "Switch MEI COINOUT flash",
                	                         "Switch MEI BON on",
                	                         "Switch MEI BON off",
                	                         "Switch MEI BON flash",
                	                         "Switch MEI PIN on",
                	                         "Switch MEI PIN off",
                	                         "Switch MEI PIN flash",
                	                         "Switch MEI TICKETIN on",
                	                         "Switch MEI TICKETIN off",
                	                         "Switch MEI TICKETIN flash",
                	                         "Switch MEI AZM on",
                	                         "Switch MEI AZM off",
                	                         "Switch MEI AZM flash",
                	                         
                	                         "Special Output Port 1 switch",
                	                         "Special Output Port 2 switch",
                	                         "Special Output Port 3 switch",
                	                         "Switch red polelight on",
                	                         "Switch red polelight off",
                	                         "Switch green polelight on",
                	                         "Switch green polelight off",
                	                         "Switch yellow polelight on",
                	                         "Switch yellow polelight off",
                	                         "Switch white light on",
                	                         "Switch white light off",
                	                         "Switch power amplifier 1",
                	                         "Switch power amplifier 2",
                	                         "Switch power amplifier 3",
                	                         "Switch motor 1 autostop",
                	                         "Switch motor 1",
                	                         "Switch motor 1 direction",
                	                         "Switch reserve port 1",
                	                         "Switch reserve port 2",
                	                         "Switch reserve port 3",
                	                         "Switch motor 2",
                                			 "Increment articel counter",
                	                         "Reset articel counter",
                	                         "Switch power supply",
                	                         "Auto stop delay",
                                			 "Cold reboot",
                                			              
                	                         "Uncorrect commandType" };
                // Parallel to sCommands by index. For example, index 6 holds 11, paired with "MEI
                // switch". The copy loop below stops at the shorter array, so the two lists must
                // stay in the same order.
                final int iCommands[] = { 999, 900, 901, 902, 20, 21,
                						   
                						  11,
                						  36,
                						  37,
                						  38,
                						  39,
                						  40,
                						  41,
                						  42,
                						  43,
                						  50,
                						  51,
                						  52,
                						  53,
                						  54,
                						  55,
                						  56,
                						  57,
                						  58,
                						  59,
                						  60,
                						  61,
                						  62,
                						  63,
                						  64,
                						  65,
                						  70,
                						  71,
                						  84,
                						  72,
                						  73,
                						  85,
                						  74,
                						  75,
                						  86,
                						  76,
                						  77,
                						  87,
                						  78,
                						  79,
                						  88,
                						  80,
                						  81,
                						  89,
                						  82,
                						  83,
                						  90, 
                						  
                						  8,
                						  9,
                						  10,
                						  30,
                						  31,
                						  32,
                						  33,
                						  34,
                						  35,
                						  44,
                						  45,
                						  4,
                						  5,
                						  6,
                						  15,
                						  12,
                						  14,
                						  1,
                						  2,
                						  3,
                						  13,
                						  16,
                						  17,
                						  18,
                						  22,
                						  23,
                						  24};
                DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "int[" + iCommands.length + "], String[" + sCommands.length + "]", logger);
                final int vals[] = (int[]) (((Object[]) object)[0]);
                final String desc[] = (String[]) ((Object[]) object)[1];
                // Writes into the caller's arrays; caller arrays shorter than the lists throw
                // ArrayIndexOutOfBoundsException.
                for (int ii = 0; (ii < iCommands.length) && (ii < sCommands.length); ii++) {
                    vals[ii] = iCommands[ii];
                    desc[ii] = sCommands[ii];
                }
                logger.debug("directIO(commandType = %d, ...) returns.", commandType);
                return;
            }
            // Descriptor queries need a claimed device but not an enabled one; object must be a
            // String[] of length 1.
            if (commandType == 900 || commandType == 901 || commandType == 902)
            {
                if (!claimed) {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "directIO(commandType=" + commandType + ", ...): device is not claimed "));
                }
                DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
                final String[] sRet = (String[]) object;
                int idx = 0;
                // For 900 no descriptor is read, and the caller's own sRet[0] is only trimmed
                // below. 901 and 902 read string descriptor indexes 2 and 1.
                if (commandType != 900) {
                    switch (commandType) {
                        case 900:
                            idx = 0x80;
                            break;
                        case 901:
                            idx = 0x2;
                            break;
                        case 902:
                            idx = 0x1;
                            break;
                    }
                    sRet[0] = hidDev.getStringDescriptor(idx, 1033);
                }
                if (sRet[0] == null) {
                    sRet[0] = "";
                }
                // Cuts up to two colon-separated prefixes. For example, "a:b:Name" becomes
                // "b:Name" and then "Name"; a colon at index 0 or at the last position stops the
                // cut.
                for (int ii = 1; ii <= 2; ii++) {
                    final int h = sRet[0].indexOf(":");
                    if (h > 0 && (h + 1) < sRet[0].length()) {
                        sRet[0] = sRet[0].substring(h + 1);
                    }
                }
                logger.debug("directIO returns , object=String[0]=\"%s\"", sRet[0]);
                return;
            }
        } catch (final NoClassDefFoundError ncdfe) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "cannot call directIO() because of a missing class:" + ncdfe.getMessage()));
        }
        
        // Every command beyond the list and descriptor queries requires an enabled device.
        if (!deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "directIO: device disabled"));
        }
        // The command parameter is object.toString(), so String "1" and Integer 1 are read the
        // same way.
        if (object != null) {
            additionalCommand = object.toString();
        } else {
            additionalCommand = "";
        }
        if (object instanceof String) {
            writeTraceInformation("directIO; object = '" + (String) object + "' (String)");
        }

        // stateBytes may not exist yet when directIO runs before the first report arrives;
        // GET_STATE then returns zeros.
        if (stateBytes == null) {
            stateBytes = new byte[statusBufferLength];
        }
        // prepare default cmd byte array
		byte[] sendBuffer = new byte[commandBufferLength];

        // Each case fills sendBuffer, with the command in byte 0 and its parameters after it, or
        // rejects the parameter. The common code after the switch waits for a busy device, then
        // writes the frame or copies state.
        switch (commandType) {
// *******************************************
	        case 1:
                // Reserve port 1 needs exactly one character, "0" or "1", and sends command 15
                // with 0x00 or 0xFF.
                try {
                    // parse command (0=off/1=on)
                    if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT1 SWITCH command: " + additionalCommand));
                    }
                    i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT1 SWITCH on/off flag: "
                                + additionalCommand));
                    }
                    sendBuffer[0] = (byte) 15;
                    if (i == 0) // on/off
                    {
                        sendBuffer[1] = (byte) 0x00;
                    } else {
                        sendBuffer[1] = (byte) 0xFF;
                    }
                    
                    try {
                        // Each switching case adds a 200 ms pause before its frame is written.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                } // end RESERVE PORT SWITCH
                finally
                {    
                }
                break;
	           
        // Commands 2 and 16 both send command 16. Command 16 skips parsing and always sends 0xFF.
        case 2:
        case 16:
                try {
                    switch (commandType) {
                        case 2:
                            // Reserve Port2
                            // parse command (0=off/1=on)
                            if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT2 SWITCH command: " + additionalCommand));
                            }
                            i = new Integer(additionalCommand.substring(0, 1)).intValue();
                            if (i < 0 || i > 1) {
                                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT2 SWITCH on/off flag: "
                                        + additionalCommand));
                            }
                            sendBuffer[0] = (byte) 16;
                            if (i == 0) // on/off
                            {
                                sendBuffer[1] = (byte) 0x00;
                            } else {
                                sendBuffer[1] = (byte) 0xFF;
                            }
                            sendBuffer[0] = (byte) 16;
                            
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            break;
                        case 16:
                            sendBuffer[0] = (byte) 16;
                            sendBuffer[1] = (byte) 0xFF;
                            break;
                    }
                }
                finally
                {    
                }
                break;
// *******************************************
        case 3:
        case 15:
                try {
                    // parse on command 
                    if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT3 SWITCH command: " + additionalCommand));
                    }
                    i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT3 SWITCH on/off flag: "
                                + additionalCommand));
                    }
                    
                    if (i == 0) // on/off
                    {
                        sendBuffer[1] = (byte) 0x00;
                    } else {
                        sendBuffer[1] = (byte) 0xFF;
                    }

                    switch (commandType) {
                        case 3:
                            // Reserve Port3
						    if (dTb[finddTbIndex("WHITE_LIGHT")][5] == "") {
						      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(RESERVE_PORT3_SWITCH): " + 
						                                                   "No configuration for white light found!"));
						    }
						    // The configured number becomes the command byte; for example, "13"
						    // from LOGOSUPPLYONOFF sends 13.
						    sendBuffer[0] = (byte) Integer.valueOf(dTb[finddTbIndex("WHITE_LIGHT")][5]).intValue();
						    try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
						    break;                            
                        case 15:
                            sendBuffer[0] = (byte) 15;
                            break;
                    }
                } // end RESERVE PORT SWITCH
                finally
                {    
                }
                break;
        case 4:
        case 5:
        case 6:
                // Amplifier commands put the channel 1 to 3 in byte 1 and the on/off flag in byte
                // 2, behind the command from COMMAND_24V_POWER_DEVICE.
                try {
                    // parse command (0=off/1=on)
                    if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER AMPLIFIER SWITCH command: " + additionalCommand));
                    }
                    i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER AMPLIFIER SWITCH on/off flag: " + i));
                    }
                    if (i == 0) // on/off
                    {
                        sendBuffer[2] = (byte) 0x00;
                    } else {
                        sendBuffer[2] = (byte) 0xFF;
                    }
                    switch (commandType) {
                        
                        case 4:
                            // POWER AMPLIFIER 1
                            sendBuffer[0] = (byte) IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
                            sendBuffer[1] = (byte) 0x01;
                            break;
                        case 5:
                            // POWER AMPLIFIER 2
                            sendBuffer[0] = (byte) IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
                            sendBuffer[1] = (byte) 0x02;
                            break;
                        case 6:
                            // POWER AMPLIFIER 3
                            sendBuffer[0] = (byte) IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
                            sendBuffer[1] = (byte) 0x03;
                            break;
                    }
                } // end POWER AMPLIFIER 
                finally
                {    
                }
                break;
// *******************************************        
        case 8:
        case 9:
        case 10:
        
                // Special outputs 1 to 3 are the red, yellow and green pole lights. Each uses the
                // command number configuration stored in that row's column 5.
                try {
                    // Special Output Port ON/OFF
                    // parse on command 
                    if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH command: "
                                + additionalCommand));
                    }
                    // A non-digit flag is turned into JPOS_E_ILLEGAL instead of an unchecked
                    // NumberFormatException.
                    try {
                    i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    } catch (NumberFormatException e) {
                    	writeTraceInformation("NumberFormatException; additionalCommand="+ additionalCommand.substring(0, 1));
                    	traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " + additionalCommand));
                    }
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " + i));
                    }
                    if (i == 0) // on/off
                    {
                        sendBuffer[1] = (byte) 0x00;

                        
                    } else {
                        sendBuffer[1] = (byte) 0xFF;
                    }
                    if (commandType == 8) {
                      if (dTb[finddTbIndex("POLE_RD")][5] == "") {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(SPECIAL_OUTPUT_1_SWITCH): " + 
                                                                                               "No configuration for red polelight found!"));
                      }
                      sendBuffer[0] = (byte) Integer.valueOf(dTb[finddTbIndex("POLE_RD")][5]).intValue();
                    } else if (commandType == 9) {
                        if (dTb[finddTbIndex("POLE_YE")][5] == "") {
                          traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(SPECIAL_OUTPUT_2_SWITCH): " +
                                                                                                 "No configuration for yellow polelight found!"));
                        }
                        sendBuffer[0] = (byte) Integer.valueOf(dTb[finddTbIndex("POLE_YE")][5]).intValue();
                    } else if (commandType == 10) {
                        if (dTb[finddTbIndex("POLE_GN")][5] == "") {
                          traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(SPECIAL_OUTPUT_3_SWITCH): " +
                                                                                                 "No configuration for green polelight found!"));
                        }
                        sendBuffer[0] = (byte) Integer.valueOf(dTb[finddTbIndex("POLE_GN")][5]).intValue();
                    }
                    try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
                } // end SPECIAL PICO ON
                finally
                {
                  
                }
                break;
// *******************************************
        case 11:
                // The parameter is "<number>,<frequency>" at up to 4 characters, or "<dTb
                // name>,<frequency>" when longer. "5,3" gives MEI 5 with code 3, and "BIM,2" takes
                // the MEI number from the BIM row. "BIM," has only 4 characters, is parsed as the
                // number "BI" and is rejected.
                try {
                    // MEI Switch ON/OFF
                    if (debugIntern) System.out.println("directIO(MEI_SWITCH) called: " + additionalCommand);
                    if (additionalCommand.indexOf(",") < 0) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(MEI_SWITCH): Wrong MEI command (missing comma):" + additionalCommand));
                    }
                    len = additionalCommand.length();
                    // With 2 characters i stays 0, the number text is empty and the call ends as
                    // illegal; with 3 or 4 characters one or two digits are parsed.
                    if (len <= 4) {
                      if (len == 4) i = 2;
                      if (len == 3) i = 1;
                    
                      try {
                          no = new Integer(additionalCommand.substring(0, i));
                          } catch (NumberFormatException e) {
                      	      writeTraceInformation("NumberFormatException; additionalCommand="+ additionalCommand.substring(0, i));
                      	      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI number: " + additionalCommand));
                          }
                    } else {
                      String s = additionalCommand.substring(0, additionalCommand.indexOf(",")).trim();
                      if (debugIntern) System.out.println("directIO(MEI_SWITCH) name: " + s);
                      if (finddTbIndex(s) < 0) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(MEI_SWITCH): " + 
                                                                                                  "No configuration for this MEI found: " + s));
                      }
                      // The name path reads the MEI number that a LIGHTnONOFF key stored in column
                      // 1, and it must lie between 1 and 18.
                      no = new Integer(dTb[finddTbIndex(s)][1]);
                      if ((no.intValue() < 1) || (no.intValue() > 18)) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI number: " + additionalCommand));
                      }
                    }
                    // The frequency is always the last character of the parameter.
                    frequence = additionalCommand.substring(len-1, len);
                    if (debugIntern) System.out.println("directIO(MEI_SWITCH) number: " + no.intValue() + " frequence: " + frequence);
                    // "A" means off for MEIs 1 and 2 and clears their mask bit; any other
                    // frequency sets it.
                    meiToSet = generateMEIBits(frequence, no, !frequence.equals("A"));
                    writeTraceInformation("directIO; MEI_SWITCH: " + no + " " + generateFrequenceText(meiToSet[0]));
                    // set Command for frame
                    if (no.intValue() < 3) {
                        sendBuffer[0] = (byte) 5;
                    } else if (no.intValue() < 11) { 
                        sendBuffer[0] = (byte) 6;
                    } else if (no.intValue() > 10) {
                    	sendBuffer[0] = (byte) 7;
                    }
                    // add MEI bits
                    sendBuffer[1] = (byte) meiToSet[0];
                    sendBuffer[2] = (byte) meiToSet[1];
                    
                    try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
                } // end MEI
                finally
                {   
                }
                break;
// *******************************************
        case 12:
        case 13:
        case 14:
                try {
                    // parse command (0=off/1=on)
                    if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MOTOR command: " + additionalCommand));
                    }
                    i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MOTOR SWITCH flag: " + additionalCommand));
                    }
                    
					// Motor frames carry 2 in byte 1 and the on/off flag in byte 2. The command
					// byte 9, 10 or 11 selects autostop, motor 1 or motor 2 per commands 12, 13
					// and 14.
					sendBuffer[1] = (byte) 0x02;
					if (i == 0) {
						sendBuffer[2] = (byte) 0x00;
                    } else {
					    sendBuffer[2] = (byte) 0xFF; 
					}
                    switch (commandType) {
                        case 12:
                            sendBuffer[0] = (byte) 0x09;
                            break;
                        case 13:
                            sendBuffer[0] = (byte) 0x0a;
                            break;
                        case 14:
                            sendBuffer[0] = (byte) 0x0b;
                            break;
                    }
                } // end MOTOR SWITCH 
                finally
                {    
                }
                break;
// *******************************************
        case 17:
                // Sends command 26 with no parameters and no parameter check.
                sendBuffer[0] = (byte) 26;
                break;                
// *******************************************
        case 18:
                try {
                    // parse command (0=off/1=on)
                    try {
                        // Unlike the other switches, only the first character is parsed and the
                        // length is not checked, so "10" is read as 1.
                        i = new Integer(additionalCommand.substring(0, 1)).intValue();
                    } catch (NumberFormatException e) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER SUPPLY SWITCH on/off flag: " + additionalCommand));
                    }
                    if (i < 0 || i > 1) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER SUPPLY SWITCH on/off flag: " + i));
                    }

                    sendBuffer[0] = (byte) 20;
                    if (i == 0) {
                        sendBuffer[1] = (byte) 0x00;
                    } else {
                        sendBuffer[1] = (byte) 0xFF;
                    }
                } // end POWER SupplY 
                finally
                {    
                }
                break;
// *******************************************
        case 20:
                // get state: object must be a byte array
                if (object != null && object instanceof byte[]) {
                    // GET_STATE writes nothing. sendBuffer stays zero and the state is copied from
                    // stateBytes after the switch; a non-byte[] object is rejected.
                    break;
                }
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong command argument parameter #3 for 'GET_STATE'"));
                break;
        case 21:
                // get config: object must be a byte array
                if (object == null || !(object instanceof byte[])) {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "directIO: wrong command argument parameter #3 for 'GET_CONFIG_COMMAND'"));
                }
                // GET_CONFIG sends command 1, and the answer is awaited after the write.
                sendBuffer[0] = (byte) 1;
                break;
        case 22:
                try {
                    
                    // set Auto-Stop-delay
                    i = new Integer(additionalCommand.substring(0, additionalCommand.length())).intValue();
                    if (i < 0 || i > 255) {
                        traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong AUTOSTOP DELAY time: " + i));
                    }
                    sendBuffer[0] = (byte) 29; // set command for autostop delay
                    sendBuffer[1] = (byte) i; // autostop delay
                    sendBuffer[2] = 0x00;
                } // end Autostop delay 
                finally
                {    
                }
                break;                
// *******************************************
        case 23:
                // Specials  
                sendBuffer[0] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[0];
                // The cold reboot frame puts the three COMMAND_COLD_REBOOT values in bytes 0, 2
                // and 4, with zeros in bytes 1 and 3.
                sendBuffer[1] = (byte) 0x00;
                sendBuffer[2] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[1];
                sendBuffer[3] = (byte) 0x00;
                sendBuffer[4] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[2];
                break;                
// *******************************************
			case 24:
				// Sends command 32 with two zero parameter bytes.
				sendBuffer[0] = (byte) 32;
				sendBuffer[1] = (byte) 0x00;
				sendBuffer[2] = (byte) 0x00;
				break;
// *******************************************
        case 30:
        	  // Pole and white light commands need a configured output command in column 5.
        	  // setLightsCommand then sends it with -1, sent as 0xFF, for on or 0 for off.
        	  if (dTb[finddTbIndex("POLE_RD")][5] == "") {
        		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_RED_ON): " + 
                                                                                  "No configuration for red polelight found!"));
        	  }
        	  setLightsCommand(sendBuffer, -1, Integer.valueOf(dTb[finddTbIndex("POLE_RD")][5]));
        	  break;

        case 31:
        	  if (dTb[finddTbIndex("POLE_RD")][5] == "") {
        		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_RED_OFF): " + 
                								  						  "No configuration for red polelight found!"));
        	  }
        	  setLightsCommand(sendBuffer, 0, Integer.valueOf(dTb[finddTbIndex("POLE_RD")][5]));
        	  break;
				  
		case 32:
			if (dTb[finddTbIndex("POLE_GN")][5] == "") {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_GREEN_ON): " + 
						"No configuration for green polelight found!"));
			}
			setLightsCommand(sendBuffer, -1, Integer.valueOf(dTb[finddTbIndex("POLE_GN")][5])); 
			break;

		case 33:
			if (dTb[finddTbIndex("POLE_GN")][5] == "") {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_GREEN_OFF): " + 
						"No configuration for green polelight found!"));
			}
			setLightsCommand(sendBuffer, 0, Integer.valueOf(dTb[finddTbIndex("POLE_GN")][5]));
			break;

		case 34:
			if (dTb[finddTbIndex("POLE_YE")][5] == "") {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_YELLOW_ON): " + 
						"No configuration for yellow polelight found!"));
			}
			setLightsCommand(sendBuffer, -1, Integer.valueOf(dTb[finddTbIndex("POLE_YE")][5])); 
			break;

		case 35:
			if (dTb[finddTbIndex("POLE_YE")][5] == "") {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(POLELIGHT_YELLOW_OFF): " + 
						"No configuration for yellow polelight found!"));
			}
			setLightsCommand(sendBuffer, 0, Integer.valueOf(dTb[finddTbIndex("POLE_YE")][5]));
			break;

        case 36:
          // Commands 36 to 43 flash MEIs 3 to 10 with object as the frequency text. For example,
          // 36 with "2" yields {2, 1} and the frame 6, 2, 1; these numbers never touch meiMask.
          setMEIFlashCommand(sendBuffer, 3, additionalCommand);
          break;

        case 37:
          setMEIFlashCommand(sendBuffer, 4, additionalCommand);
          break;

        case 38:
          setMEIFlashCommand(sendBuffer, 5, additionalCommand);
          break;

        case 39:
          setMEIFlashCommand(sendBuffer, 6, additionalCommand);
          break;

        case 40:
          setMEIFlashCommand(sendBuffer, 7, additionalCommand);
          break;

        case 41:
          setMEIFlashCommand(sendBuffer, 8, additionalCommand);
          break;

        case 42:
          setMEIFlashCommand(sendBuffer, 9, additionalCommand);
          break;
              
        case 43:
          setMEIFlashCommand(sendBuffer, 10, additionalCommand);
          break;

        case 44:
        	  if (dTb[finddTbIndex("WHITE_LIGHT")][5] == "") {
        		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(WHITE_LIGHT_ON): " + 
                  "No configuration for white light found!"));
        	  }
        	  setLightsCommand(sendBuffer, -1, Integer.valueOf(dTb[finddTbIndex("WHITE_LIGHT")][5]));
        	  break;

        case 45:
        	  if (dTb[finddTbIndex("WHITE_LIGHT")][5] == "") {
        		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(WHITE_LIGHT_OFF): " + 
                  "No configuration for white light found!"));
        	  }
        	  setLightsCommand(sendBuffer, 0, Integer.valueOf(dTb[finddTbIndex("WHITE_LIGHT")][5]));
        	  break;
              
        case 50:
          // Commands 50 to 65 switch MEIs 1 to 8 with command 6, 9 for on or 10 for off in byte 1,
          // and the single bit 1 << (n - 1) in byte 2.
          writeTraceInformation("WNSELUSB directIO: MEI_1_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 1;
          break;

        case 51:
          writeTraceInformation("WNSELUSB directIO: MEI_1_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 1;
          break;

        case 52:
              writeTraceInformation("WNSELUSB directIO: MEI_2_ON ");
              sendBuffer[0] = (byte) 6;
              sendBuffer[1] = (byte) 9;
              sendBuffer[2] = (byte) 2;
              break;

        case 53:
          writeTraceInformation("WNSELUSB directIO: MEI_2_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 2;
          break;
              
        case 54:
          writeTraceInformation("WNSELUSB directIO: MEI_3_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 4;
          break;

        case 55:
          writeTraceInformation("WNSELUSB directIO: MEI_3_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 4;
          break;
              
        case 56:
          writeTraceInformation("WNSELUSB directIO: MEI_4_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 8;
          break;

        case 57:
          writeTraceInformation("WNSELUSB directIO: MEI_4_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 8;
          break;

        case 58:
          writeTraceInformation("WNSELUSB directIO: MEI_5_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 16;
          break;

        case 59:
          writeTraceInformation("WNSELUSB directIO: MEI_5_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 16;
          break;

        case 60:
          writeTraceInformation("WNSELUSB directIO: MEI_6_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 32;
          break;
            
        case 61:
          writeTraceInformation("WNSELUSB directIO: MEI_6_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 32;
          break;

        case 62:
          writeTraceInformation("WNSELUSB directIO: MEI_7_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          sendBuffer[2] = (byte) 64;
          break;

        case 63:
          writeTraceInformation("WNSELUSB directIO: MEI_7_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) 64;
          break;

        case 64:
          writeTraceInformation("WNSELUSB directIO: MEI_8_ON ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 9;
          // -128 is the byte value of bit 0x80, the mask for MEI 8.
          sendBuffer[2] = (byte) -128;
          break;

        case 65:
          writeTraceInformation("WNSELUSB directIO: MEI_8_OFF ");
          sendBuffer[0] = (byte) 6;
          sendBuffer[1] = (byte) 10;
          sendBuffer[2] = (byte) -128;
          break;
          
        case 70:
          // Logical MEIs need column 1 of their row set by a LIGHTnONOFF key.
          // setLogicalMEISwitchCommand turns that number into a bit; for example, "5" gives 1 << 2
          // = 4 and the frame 6, 9, 4.
          if (dTb[finddTbIndex("BIM")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        			          "directIO(MEI_BIM_ON): No configuration for MEI BIM found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_BIM_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9, "BIM");
              break;

        case 71:
          if (dTb[finddTbIndex("BIM")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        				          "directIO(MEI_BIM_OFF): No configuration for MEI BIM found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_BIM_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10, "BIM");
              break;
              
        case 72:
          if (dTb[finddTbIndex("COININ")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
            			"directIO(MEI_COININ_ON): No configuration for MEI COININ found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_COININ_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9,"COININ");
              break;

        case 73:
          if (dTb[finddTbIndex("COININ")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        				"directIO(MEI_COININ_OFF): No configuration for MEI COININ found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_COININ_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10,"COININ");
              break;

        case 74:
          if (dTb[finddTbIndex("COINOUT")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        				"directIO(MEI_COINOUT_ON): No configuration for MEI COINOUT found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_COINOUT_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9,"COINOUT");
              break;

        case 75:
          if (dTb[finddTbIndex("COINOUT")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        				       "directIO(MEI_COINOUT_OFF): No configuration for MEI COINOUT found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_COINOUT_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10,"COINOUT");
              break;
              
        case 76:
          if (dTb[finddTbIndex("BON")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        					          "directIO(MEI_BON_ON): No configuration for MEI BON found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_BON_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9,"BON");
              break;

        case 77:
          if (dTb[finddTbIndex("BON")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
        				       "directIO(MEI_BON_OFF): No configuration for MEI BON found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_BON_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10,"BON");
              break;

        case 78:
          if (dTb[finddTbIndex("PIN")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
					        "directIO(MEI_PIN_ON): No configuration for MEI PIN found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_PIN_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9,"PIN");
              break;

        case 79:
          if (dTb[finddTbIndex("PIN")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
					        "directIO(MEI_PIN_OFF): No configuration for MEI PIN found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_PIN_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10,"PIN");
              break;

        case 80:
          if (dTb[finddTbIndex("TICKETIN")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
				              "directIO(MEI_TICKETIN_ON): No configuration for MEI TICKETIN found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_TICKETIN_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9, "TICKETIN");
              break;

        case 81:
          if (dTb[finddTbIndex("TICKETIN")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
					          "directIO(MEI_TICKETIN_OFF): No configuration for MEI TICKETIN found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_TICKETIN_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10, "TICKETIN");
              break;

        case 82:
          if (dTb[finddTbIndex("AZM")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
                                           "directIO(MEI_AZM_ON): No configuration for MEI AZM found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_AZM_ON ");
              setLogicalMEISwitchCommand(sendBuffer, 9, "AZM");
              break;

        case 83:
          if (dTb[finddTbIndex("AZM")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                           "directIO(MEI_AZM_OFF): No configuration for MEI AZM found!"));
          	  }
              writeTraceInformation("WNSELUSB directIO: MEI_AZM_OFF ");
              setLogicalMEISwitchCommand(sendBuffer, 10, "AZM");
              break;
              
        case 84:
          if (dTb[finddTbIndex("BIM")][1] == "") {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 
            			            "directIO(MEI_BIM_FLASH): No configuration for MEI BIM found!"));
		  }
		  writeTraceInformation("WNSELUSB directIO: MEI_BIM_FLASH ");
		  // Flash variants take the MEI number from the same column 1 entry and the frequency from
		  // object, as commands 36 to 43 do.
		  setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("BIM")][1]), additionalCommand);
		  break;
		  
		case 85:
			if (dTb[finddTbIndex("COININ")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_COININ_FLASH): No configuration for MEI COININ found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_COININ_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("COININ")][1]), additionalCommand);
			break;

		case 86:
			if (dTb[finddTbIndex("COINOUT")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_COINOUT_FLASH): No configuration for MEI COINOUT found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_COINOUT_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("COINOUT")][1]), additionalCommand);
			break;

		case 87:
			if (dTb[finddTbIndex("BON")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_BON_FLASH): No configuration for MEI BON found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_BON_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("BON")][1]), additionalCommand);
			break;

		case 88:
			if (dTb[finddTbIndex("PIN")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_PIN_FLASH): No configuration for MEI PIN found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_PIN_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("PIN")][1]), additionalCommand);
			break;

		case 89:
			if (dTb[finddTbIndex("TICKETIN")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_TICKETIN_FLASH): No configuration for MEI TICKETIN found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_TICKETIN_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("TICKETIN")][1]), additionalCommand);
			break;

		case 90:
			if (dTb[finddTbIndex("AZM")][1] == "") {
				traceAndThrowJposException(new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"directIO(MEI_AZM_FLASH): No configuration for MEI AZM found!"));
			}
			writeTraceInformation("WNSELUSB directIO: MEI_AZM_FLASH ");
			setMEIFlashCommand(sendBuffer, new Integer(dTb[finddTbIndex("AZM")][1]), additionalCommand);
			break;

        default:
            // Any commandType without a case is rejected before anything is written.
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
            break;
        }
        // SIMPLE COMMANDS

        // check read thread state in case of busy device
        if (debugIntern) System.out.println("directIO; deviceIsBusy: " + deviceIsBusy);
        // If a previous command left the device busy, the call waits up to 10000 ms on
        // commandIsBusy for the read thread's notify. If still busy afterwards, it throws
        // JPOS_E_TIMEOUT without writing.
        if (deviceIsBusy) {
            if (debugInternThread) System.out.println("W A I T  before sending any command"); 
            synchronized (commandIsBusy) {
	            try {  
	                commandIsBusy.wait(10000);
	            } catch (InterruptedException e) {
					e.printStackTrace();
				}   
	            if (deviceIsBusy) {
	                // still device busy
	                traceAndThrowJposException(new JposException(JposConst.JPOS_E_TIMEOUT,  
	                		"directIO; command " + commandType + ": device still busy!"));
	            }  
            }
        }
        // GET_CONFIG marks the device busy before its write, so an answer that comes at once is
        // not missed.
        if (commandType == 21) {
            synchronized (commandIsBusy1) {
                deviceIsBusy = true;
            }
        }
        // GET_STATE copies the first 48 state bytes. A byte array shorter than 48 makes arraycopy
        // throw, which is reported as JPOS_E_CLOSED.
        if (commandType == 20) { // get state
            if (object != null) {
                if (debugInternData) System.out.println("directIO(): stateBytes=, ('" + transformFromByteArray2(stateBytes, 0, 48) + "')");
                try {
                    System.arraycopy(stateBytes, 0, object, 0, 48);
                } catch (RuntimeException e) {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "directIO 'GET_STATE': check argument parameter #3 length"));
                }
            }
        } else {
            // If no case set a command byte, nothing is written, ret stays 0 and the call ends
            // with JPOS_E_FAILURE.
            if (sendBuffer[0] != (byte) 0x00) {
                ret = writeUSB(sendBuffer, 16, confWriteTimeout);
            } else {
                if (debugInternThread) System.out.println("directIO; sendBuffer[0] == 0"); 
            }
            if (ret <= 0) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "directIO; command " + commandType + " failed "
						+ "! (writeUSB returns " + ret + ")"));
            }
        }
        // get firmware byte array after start read thread
        if (commandType == 21) { // get config
            if (debugInternThread) System.out.println("wait for deviceIsBusy == false");
            // check read thread state
            if (debugInternThread) System.out.println("W A I T (GET_CONFIG_COMMAND)"); 
            // The read thread clears deviceIsBusy and notifies after it has checked the next
            // frame; an answer that came already has cleared it. The 48 bytes then copied come
            // from stateBytes.
            synchronized (commandIsBusy) {
	            try {  
	                if (deviceIsBusy) commandIsBusy.wait(10000);
	            } catch (InterruptedException e) {
					e.printStackTrace();
				}   
	            if (deviceIsBusy) {
	                // still device busy
	                traceAndThrowJposException(new JposException(JposConst.JPOS_E_TIMEOUT,  
	                		"directIO; command " + commandType + ": device still busy!"));
	            }
	            // get firmware bytes
	            try {
	                System.arraycopy(stateBytes, 0, object, 0, 48);
	            } catch (RuntimeException e) {
	                traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "directIO 'GET_CONFIG_COMMAND': check argument parameter #3 length"));
	            } 
            }
        }
        writeTraceInformation("directIO finished");
    }// end directIO

    // open
    public void open(String openName, EventCallbacks cb) throws JposException {
        
        // Callbacks are stored first because the event source for every later event comes from
        // them.
        this.callbacks = cb;
        writeTraceInformation("DS-open(logicalName = " + openName);
        try {
            // The configuration is looked up under "service.ToneIndicator." plus the logical name;
            // a missing entry gives JPOS_E_NOEXIST.
            this.serviceConfiguration = new OSServiceConfiguration("service.ToneIndicator." + openName);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST, "open: can't create object: "
                    + "OSServiceConfiguration; logicalDeviceName '" + openName + "' not found."));
        }
        // Bad configuration aborts open before any device object exists, and the state stays
        // CLOSED.
        String err = getConfigurationStrings();
        if (err != null) {
            JposException je;
            je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
            traceAndThrowJposException(je);
        }
        if (conf_Hostname == null) {
            hidDev = new HIDUSBUsbDriverAccess();
        }

        if (conf_Hostname != null) {
            // we are using a simulator; try to load its class
            try {
				// The simulator is loaded by name, so its package is needed only when
				// simulatorHostname is configured. The loop searches for a constructor taking a
				// single String.
				Constructor[] ctors = Class.forName("com.wn.retail.jpos113base.usb.HIDUSBSimulator").getConstructors();
                
				Constructor ctor = null;
				// If no String constructor is found, ctor is left at the last constructor
				// examined; newInstance then receives a single String argument anyway.
				for (int i = 0; i < ctors.length; i++) {
					ctor = ctors[i];
					if (ctor.getParameterTypes().length == 1) {
						Class[] pTypes = ctor.getParameterTypes();
	
						if (pTypes[0] == String.class) {
							// String constructor found
							break;
						}
					}
				}
			
                Object o1[] = new Object[] {conf_Hostname};
                hidDev = (HIDUSBUsbDriverAccess) ctor.newInstance(o1);
            } catch (NoClassDefFoundError cnfe) {
                err = "open(): ERROR cannot instantiate the class HIDUSBSimulator";
                writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator");
                JposException je;
                je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
                traceAndThrowJposException(je);
                if (WNSpecialElectronicUSB1.debugIntern) {
                    cnfe.printStackTrace();
                }
            } catch (SecurityException se) {
                err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (SecurityException)";
                writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (SecurityException)");
                JposException je;
                je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
                traceAndThrowJposException(je);
                if (WNSpecialElectronicUSB1.debugIntern) {
                    se.printStackTrace();
                }
            } catch (ClassNotFoundException cnfe2) {
                err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (DevSim package does not seem to be installed)";
                writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (DevSim package does not seem to be installed)");
                JposException je;
                je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
                traceAndThrowJposException(je);
                if (WNSpecialElectronicUSB1.debugIntern) {
                    cnfe2.printStackTrace();
                }
            } catch (IllegalArgumentException iae) {
                err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalArgument for constructor)";
                writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalArgument for constructor)");
                JposException je;
                je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
                traceAndThrowJposException(je);
                if (WNSpecialElectronicUSB1.debugIntern) {
                    iae.printStackTrace();
                }
            } catch (InstantiationException ie) {
                err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (InstantiationException)";
                writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (InstantiationException)");
                JposException je;
                je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
                traceAndThrowJposException(je);
                if (WNSpecialElectronicUSB1.debugIntern) {
                    ie.printStackTrace();
                }
            } catch (IllegalAccessException iae) {
          	  err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalAccess)";
          	  writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalAccess)");
          	  JposException je;
          	  je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
          	  traceAndThrowJposException(je);
          	  if (WNSpecialElectronicUSB1.debugIntern) {
          		  iae.printStackTrace();
          	  }
            } catch (InvocationTargetException ite) {
            	  err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (InvocationTargetException)";
            	  writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (InvocationTargetException)");
          	  JposException je;
          	  je = new JposException(JposConst.JPOS_E_ILLEGAL, err);
          	  traceAndThrowJposException(je);
          	  if (WNSpecialElectronicUSB1.debugIntern) {
          		  ite.printStackTrace();
          	  }
          	}
        }

        writeTraceInformation("open(): " + ", instanceNo=0x" + Integer.toHexString(instanceNo) + ", usage=0x" + Integer.toHexString(usage));
        // Device parameters must be set before claim calls hidDev.open.
        hidDev.setDeviceParams(instanceNo, usage, usagePage);

        // get CIM data ?
        if (getCIMData && (jcim == null)) {
            try {
                jcim = new JavaCIMAdapter("JavaPOS_ToneIndicator", openName);
                try {
                    // if class is available check if the CIM instrumentation is globally disabled/enabled
                    if (!jcim.getEnabled()) {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        logger.debug("open(): CIM disabled since global disabled");
                    }
                } catch (NoSuchMethodError nsme) {
                    // in case that an older CIM adapter class is used which does not provide enabling/disabling expect CIM is disabled
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", nsme.getMessage());
                }
            } catch (NoClassDefFoundError ncdfe) {
                // in case is occurs here: cannot find class in classpath
                jcim = null;
                getCIMData = false;
                logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", ncdfe.getMessage());
            }
        }//
        
        // Open, inventory and driver data are recorded in CIM only when the adapter survived the
        // checks above.
        if (getCIMData && (jcim != null)) {
            jcim.addMonitoringEntry(1, 0, 1, "ToneIndicator is opened", "");
            jcim.setInventoryEntry("CONF_OPENNAME", openName);
            jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName());
            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_ToneIndicator");
            jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription"));
            jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription());
            jcim.updateInventoryEntries();
        }//
        // IDLE marks a successful open; claim and the other calls check for CLOSED.
        state = JposConst.JPOS_S_IDLE;
        writeTraceInformation("open() returns");
    }

    // release
    public void release() throws JposException {

        // The watchdog stops first, so its cancel frame goes out while the device is still open.
        // Events go next, then the read thread is joined, and the HID handle is closed last, so
        // the read thread cannot open it again.
        writeTraceInformation("release()");
        // release needs an open and claimed device; each missing condition throws.
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "release: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "release: device not claimed."));
        }

        // remove thread
        if (watchdogEnabled && watchdogThread != null) {
            synchronized (watchdogThread) {
                watchdogThread.finishWatchdogThread = true;
                watchdogThread.notify();
            }
            try {
                watchdogThread.join();
            } catch (InterruptedException e) {
            }
            watchdogThread = null;
        }

        // The flags are cleared directly rather than through setDeviceEnabled, so no disabled CIM
        // entry is written and powerState is left unchanged.
        deviceEnabled = false;
        claimed = false;
        // Event delivery stops and queued events are dropped before the read thread ends.
        stopEventThread();
        clearAllEvents();

        if (asyncReadThread != null) {
            asyncReadThread.threadShouldFinish = true;
            try {
                asyncReadThread.join(); // wait for thread to die before setting reference to 'null'
            } catch (InterruptedException e) {
            }
            asyncReadThread = null;
        }
        // Closing the handle after the join keeps the read thread from reopening it after a read
        // error.
        if (hidDev.isOpened()) {
            hidDev.close();
        }
        writeTraceInformation("release() end");
    }

    public void deleteInstance() throws JposException {
        // Not used
    }

    // Special handling methods ***********************************************************************************

    /**
     * inputAvailable appends a received input report to the input report buffer.
     * 
     * @param bytesRead
     */
    public void inputAvailable(byte[] theInputData, int bytesRead) {

        // Counted even when the device is disabled, because the count is only for tracing.
        inputFrameCount++;
        if (debugInternData) {
            System.out.println("*INPUT REPORT " + inputFrameCount + "* inputAvailable(): " + bytesRead + ", '" + transformFromByteArray2(theInputData, 0, 8));
            if (bytesRead > 8) {
                System.out.println(transformFromByteArray2(theInputData, 8, 20));
            }
            if (bytesRead > 28) {
                System.out.println(transformFromByteArray2(theInputData, 28, 20));
            }
            if (bytesRead > 48) {
                System.out.println(transformFromByteArray2(theInputData, 48, bytesRead - 48));
            }
            System.out.println("'");
        }
        // Reports arriving while disabled are dropped.
        if (!deviceEnabled) {

        } else {
            if (bytesRead < 1) {
                // nicht gelesen
            } else {
                // stateChanged is reset per report; checkState sets it again for the frame it
                // compares.
                stateChanged = false;
                if (stateBytes == null) {
                    stateBytes = new byte[statusBufferLength];
                }
                try {
                    // Appends at the buffer position, which the read thread has set to
                    // inputFramePos. put transfers nothing when space is short: after ten 48-byte
                    // frames an eleventh overflows, and the buffer and both positions reset to 0.
                    inputReportBuffer.put(theInputData, 0, bytesRead);
                } catch (BufferOverflowException boe) {
                    writeTraceInformation("Uups, a BufferOverflowException at byte: ", inputReportBuffer.position());
                    inputReportBuffer.clear();
                    if (debugInternThread) System.out.println("clear input report buffer");
                    outputFramePos = 0;
                    inputFramePos = 0;
                }
            }
        }
    }// end inputAvailable

    /**
     * Compares len bytes from outputFramePos with stateBytes, advancing outputFramePos once per
     * byte. The parameter named state hides the service's state field inside this method. Unless
     * the frame is an ACK, its 48 bytes then replace stateBytes.
     */
    private void checkState(ByteBuffer state, int len) {

        int startPosition = state.position();
        byte value = 0;
        // prepare state check for current event series
        stateChanged = false;
        receiveACK = false;
        for (int i = 0; i < len; i++) {
            // Absolute get from outputFramePos, independent of the buffer position that the read
            // thread just set.
            value = state.get(outputFramePos);
            if (stateBytes == null) {
                break;
            }
            try {
                // This probe ends the loop when stateBytes is shorter than len, so a short status
                // buffer compares only its own length.
                byte b = stateBytes[i];
            } catch (ArrayIndexOutOfBoundsException ex1) {
                writeTraceInformation("Uups, a ArrayIndexOutOfBoundsException at stateBytes[" + i + "]");
                break;
            } catch (IndexOutOfBoundsException ex2) {
                writeTraceInformation("Uups, a IndexOutOfBoundsException at stateBytes[" + i + "]");
                break;
            }
            if (value != stateBytes[i]) { // check if state has changed
                if (debugInternData) {
                    System.out.println("Changed state byte: " + (i+1) + " from '" + transformFromByteArray2(stateBytes, i, 1) + "' --> '"
                            + transformFromByteBuffer(state, outputFramePos, 1) + "'");
                }
                // Byte 1 marks an ACK only when it changed and has bit 0x20; a change in byte 1
                // never sets stateChanged.
                if (i == 1) {
                    if ((state.get(outputFramePos) & 0x20) > 0) {
                        // Special treatment for ACK message
                        receiveACK = true;
                    } else if ((state.get(outputFramePos) & 0x20) == 0) {
                        receiveACK = false;
                    }
                } else if (i == 26) {
                    // Byte 26 is recorded only when it differs from stateBytes. A repeated error
                    // value after an ACK frame, which leaves stateBytes unchanged, is therefore
                    // recorded once.
                    errorCode = state.get(outputFramePos);
                    if (errorCode == 1) {
                    }
                } else if (i == 27) {
                    // ignored
                } else {
                    stateChanged = true;
                }
            }
            outputFramePos++;
        }
        // ACK frames leave stateBytes as they were, so the next frame is compared with the state
        // before the ACK.
        if (!receiveACK) {
            state.position(startPosition);
            try {
                // Relative read from the frame start. The limit stays at capacity 480, so
                // underflow happens only when the frame starts beyond byte 432.
                state.get(stateBytes, 0, 48);
            } catch (BufferUnderflowException bue) {
                writeTraceInformation("Uups, a BufferUnderflowException at state position: " + state.position());
            }
        }
        if (debugInternData) System.out.println("checkStateSEL exit; ACK=" + receiveACK + "; stateChanged=" + stateChanged + "; inputFramePos=" + inputFramePos
                + "; outputFramePos=" + outputFramePos);
        // Leaves the position at the next unprocessed byte; the read thread reads it back as the
        // new outputFramePos.
        state.position(outputFramePos);
    }// end checkState

    /**
     * Tests one bit of the raw report for each configured port. Column 1 holds its last reported
     * state: -1 unknown, 0 off, 1 on. A change fires a DirectIOEvent with event number column 2,
     * the new state as data and the text of column 4 (on) or 3 (off). The first frame fires one
     * event per port, since -1 always changes.
     */
    public void fireSELDirectIOEvents(byte[] statusData, int len) {
    	if (debugInternThread) System.out.println("fireSELDirectIOEvents(...) called!");
        if (crtsupplyonoffIndex >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[crtsupplyonoffIndex][0] + "=" + dTb[crtsupplyonoffIndex][1] + " statusData[6]=" +
          transformFromByteArray2(statusData, 6, 1));
          // Bit 0x08 of byte 6. A set bit fires the on event once, while the stored state is 0 or
          // -1.
          if (((statusData[6] & 0x08) > 0) && 
             (Integer.parseInt(dTb[crtsupplyonoffIndex][1]) <= 0)) {
             dTb[crtsupplyonoffIndex][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                   dTb[crtsupplyonoffIndex][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[crtsupplyonoffIndex][2]),
                           Integer.parseInt(dTb[crtsupplyonoffIndex][1]),dTb[crtsupplyonoffIndex][4]),null);
          }
          // A cleared bit fires the off event only after an on. A still-unknown state always fires
          // it and becomes 0, which is why the first frame reports every port.
          if ((((statusData[6] & 0x08) == 0) 
               && (Integer.parseInt(dTb[crtsupplyonoffIndex][1]) == 1))
               || (Integer.parseInt(dTb[crtsupplyonoffIndex][1]) == -1)) {
                 dTb[crtsupplyonoffIndex][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[crtsupplyonoffIndex][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[crtsupplyonoffIndex][2]),
                               Integer.parseInt(dTb[crtsupplyonoffIndex][1]),dTb[crtsupplyonoffIndex][3]),null);
          }
        }
        if (door1Index >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[door1Index][0] + "=" + dTb[door1Index][1] + " statusData[0]=" +
          transformFromByteArray2(statusData, 0, 1));
          // Bit 0x10 of byte 0.
          if (((statusData[0] & 0x10) > 0) && 
             (Integer.parseInt(dTb[door1Index][1]) <= 0)) {
             dTb[door1Index][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + dTb[door1Index][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door1Index][2]),
                           Integer.parseInt(dTb[door1Index][1]),dTb[door1Index][4]),null);
          }
          if ((((statusData[0] & 0x10) == 0) 
               && (Integer.parseInt(dTb[door1Index][1]) == 1))
               || (Integer.parseInt(dTb[door1Index][1]) == -1)) {
                 dTb[door1Index][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[door1Index][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door1Index][2]),
                               Integer.parseInt(dTb[door1Index][1]),dTb[door1Index][3]),null);
          }
        }
        if (door2Index >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[door2Index][0] + "=" + dTb[door2Index][1] + " statusData[0]=" +
          transformFromByteArray2(statusData, 0, 1));
          // Bit 0x20 of byte 0.
          if (((statusData[0] & 0x20) > 0) && 
             (Integer.parseInt(dTb[door2Index][1]) <= 0)) {
             dTb[door2Index][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + dTb[door2Index][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door2Index][2]),
                           Integer.parseInt(dTb[door2Index][1]),dTb[door2Index][4]),null);
          }
          if ((((statusData[0] & 0x20) == 0) 
               && (Integer.parseInt(dTb[door2Index][1]) == 1))
               || (Integer.parseInt(dTb[door2Index][1]) == -1)) {
                 dTb[door2Index][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + dTb[door2Index][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door2Index][2]),
                               Integer.parseInt(dTb[door2Index][1]),dTb[door2Index][3]),null);
          }
        }
        if (door4Index >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[door4Index][0] + "=" + dTb[door4Index][1] + " statusData[0]=" +
          transformFromByteArray2(statusData, 0, 1));
          // Bit 0x80 of byte 0.
          if (((statusData[0] & 0x80) > 0) && 
             (Integer.parseInt(dTb[door4Index][1]) <= 0)) {
             dTb[door4Index][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + dTb[door4Index][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door4Index][2]),
                           Integer.parseInt(dTb[door4Index][1]),dTb[door4Index][4]),null);
          }
          if ((((statusData[0] & 0x80) == 0) 
               && (Integer.parseInt(dTb[door4Index][1]) == 1))
               || (Integer.parseInt(dTb[door4Index][1]) == -1)) {
                 dTb[door4Index][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + dTb[door4Index][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[door4Index][2]),
                               Integer.parseInt(dTb[door4Index][1]),dTb[door4Index][3]),null);
          }
        }
        if (ecosupplyonoffIndex >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[ecosupplyonoffIndex][0] + "=" + dTb[ecosupplyonoffIndex][1] + " statusData[6]=" +
          transformFromByteArray2(statusData, 6, 1));
          // Bit 0x02 of byte 6.
          if (((statusData[6] & 0x02) > 0) && 
             (Integer.parseInt(dTb[ecosupplyonoffIndex][1]) <= 0)) {
             dTb[ecosupplyonoffIndex][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[ecosupplyonoffIndex][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[ecosupplyonoffIndex][2]),
                           Integer.parseInt(dTb[ecosupplyonoffIndex][1]),dTb[ecosupplyonoffIndex][4]),null);
          }
          if ((((statusData[6] & 0x02) == 0) 
               && (Integer.parseInt(dTb[ecosupplyonoffIndex][1]) == 1))
               || (Integer.parseInt(dTb[ecosupplyonoffIndex][1]) == -1)) {
                 dTb[ecosupplyonoffIndex][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[ecosupplyonoffIndex][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[ecosupplyonoffIndex][2]),
                               Integer.parseInt(dTb[ecosupplyonoffIndex][1]),dTb[ecosupplyonoffIndex][3]),null);
          }
        }
        if (idkgrejectIndex >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[idkgrejectIndex][0] + "=" + dTb[idkgrejectIndex][1] + " statusData[0]=" +
          transformFromByteArray2(statusData, 0, 1));
          // Bit 0x02 of byte 0.
          if (((statusData[0] & 0x02) > 0) && 
             (Integer.parseInt(dTb[idkgrejectIndex][1]) <= 0)) {
             dTb[idkgrejectIndex][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[idkgrejectIndex][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[idkgrejectIndex][2]),
                           Integer.parseInt(dTb[idkgrejectIndex][1]),dTb[idkgrejectIndex][4]),null);
          }
          if ((((statusData[0] & 0x02) == 0) 
               && (Integer.parseInt(dTb[idkgrejectIndex][1]) == 1))
               || (Integer.parseInt(dTb[idkgrejectIndex][1]) == -1)) {
                 dTb[idkgrejectIndex][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[idkgrejectIndex][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[idkgrejectIndex][2]),
                               Integer.parseInt(dTb[idkgrejectIndex][1]),dTb[idkgrejectIndex][3]),null);
          }
        }
        if (lcdinIndex >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[lcdinIndex][0] + "=" + dTb[lcdinIndex][1] + " statusData[7]=" +
          transformFromByteArray2(statusData, 7, 1));
          // Bit 0x04 of byte 7.
          if (((statusData[7] & 0x04) > 0) && 
             (Integer.parseInt(dTb[lcdinIndex][1]) <= 0)) {
             dTb[lcdinIndex][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[lcdinIndex][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[lcdinIndex][2]),
                           Integer.parseInt(dTb[lcdinIndex][1]),dTb[lcdinIndex][4]),null);
          }
          if ((((statusData[7] & 0x04) == 0) 
               && (Integer.parseInt(dTb[lcdinIndex][1]) == 1))
               || (Integer.parseInt(dTb[lcdinIndex][1]) == -1)) {
                 dTb[lcdinIndex][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[lcdinIndex][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[lcdinIndex][2]),
                               Integer.parseInt(dTb[lcdinIndex][1]),dTb[lcdinIndex][3]),null);
          }
        }
        if (logosupplyonoffIndex >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[logosupplyonoffIndex][0] + "=" + dTb[logosupplyonoffIndex][1] + " statusData[6]=" +
          transformFromByteArray2(statusData, 6, 1));
          // Bit 0x04 of byte 6.
          if (((statusData[6] & 0x04) > 0) && 
             (Integer.parseInt(dTb[logosupplyonoffIndex][1]) <= 0)) {
             dTb[logosupplyonoffIndex][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[logosupplyonoffIndex][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[logosupplyonoffIndex][2]),
                           Integer.parseInt(dTb[logosupplyonoffIndex][1]),dTb[logosupplyonoffIndex][4]),null);
          }
          if ((((statusData[6] & 0x04) == 0) 
               && (Integer.parseInt(dTb[logosupplyonoffIndex][1]) == 1))
               || (Integer.parseInt(dTb[logosupplyonoffIndex][1]) == -1)) {
                 dTb[logosupplyonoffIndex][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[logosupplyonoffIndex][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[logosupplyonoffIndex][2]),
                               Integer.parseInt(dTb[logosupplyonoffIndex][1]),dTb[logosupplyonoffIndex][3]),null);
          }
        }
        if (resin6Index >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[resin6Index][0] + "=" + dTb[resin6Index][1] + " statusData[4]=" +
          transformFromByteArray2(statusData, 4, 1));
          // Bit 0x80 of byte 4.
          if (((statusData[4] & 0x80) > 0) && 
             (Integer.parseInt(dTb[resin6Index][1]) <= 0)) {
             dTb[resin6Index][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[resin6Index][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[resin6Index][2]),
                           Integer.parseInt(dTb[resin6Index][1]),dTb[resin6Index][4]),null);
          }
          if ((((statusData[4] & 0x80) == 0) 
               && (Integer.parseInt(dTb[resin6Index][1]) == 1))
               || (Integer.parseInt(dTb[resin6Index][1]) == -1)) {
                 dTb[resin6Index][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" + 
                                                           dTb[resin6Index][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[resin6Index][2]),
                               Integer.parseInt(dTb[resin6Index][1]),dTb[resin6Index][3]),null);
          }
        }
        if (resout3Index >= 0) {
          if (debugInternThread) System.out.println("State of " + dTb[resout3Index][0] + "=" + dTb[resout3Index][1] + " statusData[4]=" +
          transformFromByteArray2(statusData, 4, 1));
          // Bit 0x10 of byte 4.
          if (((statusData[4] & 0x10) > 0) && 
             (Integer.parseInt(dTb[resout3Index][1]) <= 0)) {
             dTb[resout3Index][1] = "1";
             if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[resout3Index][2]);
             putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[resout3Index][2]),
                           Integer.parseInt(dTb[resout3Index][1]),dTb[resout3Index][4]),null);
          }
          if ((((statusData[4] & 0x10) == 0) 
               && (Integer.parseInt(dTb[resout3Index][1]) == 1))
               || (Integer.parseInt(dTb[resout3Index][1]) == -1)) {
                 dTb[resout3Index][1] = "0";
                 if (debugInternThread) System.out.println("* WNSpecialElectronicUSBReadThread: putEvent --> 'DirectIOEvent'; EventNumber=" +
                                                       dTb[resout3Index][2]);
                 putEvent(new DirectIOEvent(callbacks.getEventSource(), Integer.parseInt(dTb[resout3Index][2]),
                               Integer.parseInt(dTb[resout3Index][1]),dTb[resout3Index][3]),null);
          }
        }
    	if (debugInternThread) System.out.println("fireSELDirectIOEvents(...) ending!");
    } // end fireSELDirectIOEvents

    // common write port to USB
    public synchronized int writeUSB(byte[] buffer, int bufferSize, int timeOut) {
        int ret = 0;
        byte[] outputReport = new byte[16];
        int bufferLen = 16;
        int i = 0;
        while (i < 16) {
			outputReport[i++] = (byte) 0;
        }
        int bufferNumber = bufferSize / bufferLen;
        for (int k = 0; k < bufferLen; k++) {
            outputReport[k] = buffer[k];
        }
        writeTraceInformation("     writeUSB ---> " + bufferSize + "/" + timeOut + "/" + 16 + "/" + bufferLen + "/" + bufferNumber + "; data='" + transformFromByteArray2(outputReport, 0, bufferLen) + "'");
        // The driver result is returned unchanged; callers treat 0 or less as failure.
        ret = hidDev.write(outputReport, bufferLen, timeOut);
        if (WNSpecialElectronicUSB1.debugIntern) System.out.println("WRITE to USB returns: " + ret);
        return ret;
    }//end writeUSB
    
    /**
     * onOff -1 becomes byte 0xFF for on. Like the other frame builders, this method adds a 200 ms
     * pause.
     */
    private void setLightsCommand(byte[] buffer, int onOff, int command) {
    	buffer[0] = (byte)command;
    	buffer[1] = (byte)onOff;
    	
        try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
    }

    /**
     * Turns the MEI number in column 1 of the named row into a byte-2 bit for numbers 3 to 10. For
     * example, "9" gives 1 << 6 = 64; other numbers leave byte 2 at 0.
     */
    private void setLogicalMEISwitchCommand(byte[] buffer, int onOff, String device) {
      buffer[0] = (byte) 6;
      buffer[1] = (byte) onOff;
      int x = new Integer(dTb[finddTbIndex(device)][1]).intValue();
      if (x > 2 && x < 11) {
		  x -= 2;
		  buffer[2] = (byte) (1 << (x-1));
      }
      try {
			Thread.sleep(200);
	  } catch (InterruptedException e) {
	  }
    }

    @SuppressWarnings("unused")
    private int setMEISwitchCommand(byte[] buffer, int no, String frequency, String additionalCommand) {
      int i = 0;
      int len = 0;
      int[] meiToSet = {0,0};
      len = additionalCommand.length();
      if (len > 4) return 1;
      if (len == 4) i = 2;
      else i = 1;
      Integer number = new Integer(no);
      meiToSet = generateMEIBits(frequency, number, !frequency.equals("A"));
      writeTraceInformation("directIO; MEI_SWITCH: " + number + " " + generateFrequenceText(meiToSet[0]));
      buffer[0] = (byte) 6;
//    add MEI bits
      buffer[1] = (byte) meiToSet[0];
      buffer[2] = (byte) meiToSet[1];
      try {
          Thread.sleep(200);
      } catch (InterruptedException e) {
      }
      return 0;
    }

    /**
     * Rejects an empty frequency. It always uses command 6, also for MEI numbers 11 to 18, which
     * case 11 sends with command 7.
     */
    private int setMEIFlashCommand(byte[] buffer, int no, String frequency) throws JposException {
      if ("".equals(frequency)) {
    	traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO flashing MEIs: object must contain frequency!"));
      }
      int[] meiToSet = {0,0};
      Integer number = new Integer(no);
      meiToSet = generateMEIBits(frequency, number, false);
      writeTraceInformation("directIO; MEI FLASH: " + number + " " + generateFrequenceText(meiToSet[0]));
      buffer[0] = (byte) 6;
//    add MEI bits
      buffer[1] = (byte) meiToSet[0];
      buffer[2] = (byte) meiToSet[1];
      try {
          Thread.sleep(200);
      } catch (InterruptedException e) {
      }
      return 0;
    }

    /**
     * Traces to the logger at debug level and, with the debugIntern property, also to the console.
     */
    private void writeTraceInformation(String text) {
        if (debugIntern) System.out.println(text);
        logger.debug(text);
    }

    private void writeTraceInformation(String text, int value) {
        if (debugIntern) System.out.println(text+value);
        logger.debug("%s%d", text, value);
    }

    private void writeTraceInformation(String text, boolean value) {
        if (debugIntern) System.out.println(text + value);
        logger.debug("%s%b", text, value);
    }
    
    @SuppressWarnings("unused")
    protected static String transformFromString(String text, int offset, int len) {

        StringBuffer sb = new StringBuffer();
        if (text == null) {
            return "<null>";
        }
        for (int i = offset;
                 i < offset + len;
                 i++) {
            int val = (int) text.charAt(i) & 0xff;
            String s = Integer.toHexString(val);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
            sb.append(" ");
        }
        return sb.toString();
    }
    
    @SuppressWarnings("unused")
    public int getCurrentTimeMilliseconds() {
        // Each call builds a new calendar for the current instant.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get(Calendar.MILLISECOND);
    }
    
    @SuppressWarnings("unused")
    public int getCurrentTimeSeconds() {
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get(Calendar.SECOND);
    }
    
    @SuppressWarnings("unused")
    public int getCurrentTimeMinutes() {
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get(Calendar.MINUTE);
    }
    
    @SuppressWarnings("unused")
    public int getCurrentTimeHoures() {
        // Calendar.HOUR is the 12-hour field, 0 to 11.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get(Calendar.HOUR);
    }
    
    public String getCurrentTime() {
    	// The four parts come from four separate calendar instants and are not zero-padded. For
    	// example, 3:07:09.045 prints as "3:7:9:45".
    	String s = Integer.toString(getCurrentTimeHoures()); 
    	s += ":" + Integer.toString(getCurrentTimeMinutes());
    	s += ":" + Integer.toString(getCurrentTimeSeconds());
    	s += ":" + Integer.toString(getCurrentTimeMilliseconds());
        return s;
    }

    /**
     * Runs on the read thread. asyncReadThread must not be null here, because the event is stored
     * in its errE field and its errResponse is used.
     */
    protected void prepareAndFireErrorEvent(int errCode, int errCodeExt) {

    	// The ErrorEvent is handed straight to callbacks, not queued. That happens only when the
    	// queue is empty, events are not frozen and the device is enabled; dataEventEnabled is
    	// then cleared, and autoDisable also disables the device.
    	// Otherwise it polls every 100 ms until it can fire or the read thread is told to finish.
    	// It runs on the read thread, so reading pauses meanwhile. asyncReadThread must not be
    	// null.
    	asyncReadThread.errE = new ErrorEvent(callbacks.getEventSource(), errCode, errCodeExt, JposConst.JPOS_EL_INPUT, asyncReadThread.errResponse);	
            // The loop condition is tested only after a failed attempt, so even a thread already
            // told to finish makes one delivery attempt.
            do {
                if (getNumberOfEvents() == 0 && !freezeEvents && deviceEnabled) {
                    dataEventEnabled = false;

                    if (autoDisable) {
                        deviceEnabled = false;
                    }
                    callbacks.fireErrorEvent(asyncReadThread.errE);
                    if (debug)
                        System.out.println("nach event: errorLocus = " + asyncReadThread.errE.getErrorLocus()
                                + ", errorResponse = " + asyncReadThread.errE.getErrorResponse());
                    return;
                } else {
                    // wait for the others to handle ErrorEvent (ErrorEvents are never frozen!)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (!asyncReadThread.threadShouldFinish);

        }//

    // inner class: ReadThread ******************************************************************************************
    class WNSpecialElectronicUSBReadThread extends Thread {

        /**
         * Back-reference to the service; the thread also reads many service fields directly as an
         * inner class.
         */
        WNSpecialElectronicUSB1 ds;
        /**
         * Volatile because other threads set it. The loop sees it after each read, which times out
         * at 1000 ms.
         */
        volatile boolean threadShouldFinish = false;
        int jobIndex = 0;
        boolean is_clearOutput = false;
        /**
         * Job IDs start at 1 again for every new read thread, since a fresh thread is created on
         * each enable.
         */
        private int CurrentOutputID = 1;
        /**
         * FIFO queue of sound jobs, guarded by the synchronized job methods.
         */
        Vector jobs = new Vector(30); // initial capacity
        ErrorEvent errE = null;
        /**
         * Error response handed to ErrorEvents built by prepareAndFireErrorEvent; JPOS_ER_CLEAR
         * unless changed.
         */
        int errResponse = JposConst.JPOS_ER_CLEAR;

        WNSpecialElectronicUSBReadThread(WNSpecialElectronicUSB1 ds, int readBufferSize) {

            this.ds = ds;
            threadShouldFinish = false;
        }

        /**
         * One queued sound request: c is the cycle count, w the wait between cycles, and ID the
         * output ID returned to the caller.
         */
        class Job {

            int ID;
            int c;
            int w;

            Job(int c, int w) {

                this.c = c;
                this.w = w;
                ID = CurrentOutputID++;
            }
        }// end Job

        /**
         * Adds the job, wakes any thread waiting on this monitor and sets the service state to
         * BUSY.
         */
        public synchronized int putJob(int c, int w) {

            Job J = new Job(c, w);
            jobs.addElement(J);
            notify();
            ds.state = JposConst.JPOS_S_BUSY;
            if (WNSpecialElectronicUSB1.debugIntern)
                System.out.println("putjob: cycles = " + c + ", waittime = " + w + ", ID = " + J.ID + ", jobs = " + jobs.size());

            return J.ID;
        }// end job

        /**
         * Removes and returns the oldest job, or null when the queue is empty.
         */
        public synchronized Job getJob() {

            if (jobs.isEmpty())
                return null;
            Job j = (Job) jobs.firstElement();
            jobs.removeElementAt(0);
            return j;
        }//

        public synchronized int getNumberOfJobs() {

            return jobs.size();
        }//

        /**
         * Empties the queue and sets the service state back to IDLE.
         */
        public synchronized void clearAll() {

            is_clearOutput = true;

            jobs.removeAllElements();
            ds.state = JposConst.JPOS_S_IDLE;
            if (WNSpecialElectronicUSB1.debugIntern) {
                System.out.println("ClearAll: is_clearOutput = " + is_clearOutput);
            }
        }// end clearAll

        public void run() {
			// initialize parameters
			byte[] usbBuffer = new byte[96];

			// The 1000 ms read timeout also bounds how long a stop request waits before the loop
			// checks threadShouldFinish.
			int timeout = 1000;
			int ret = 0;
			int err = 0;
            if (WNSpecialElectronicUSB1.debugIntern) System.out.println("WNSpecialElectronicUSB1 ReadThread starts !");
            while (threadShouldFinish == false) {
				// device disconnected
				if (!deviceIsConnected) { 
					if (ds.hidDev != null) {
						// try to connect
						if (!ds.hidDev.isOpened()) {
							ret = ds.hidDev.open();
						} else {
							ret = 0;
						}
						// connected
						if (ret >= 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							writeTraceInformation("WNSpecialElectronicUSB1 ReadThread: device connected!" + ret);
							// Reconnection posts an ONLINE status event only when power
							// notification is enabled and the state was not already online.
							if (ds.powerNotify == JposConst.JPOS_PN_ENABLED) {
								if (ds.powerState != JposConst.JPOS_PS_ONLINE) {
									ds.powerState = JposConst.JPOS_PS_ONLINE;
									ds.putEvent(new StatusUpdateEvent(
											callbacks.getEventSource(),
											ds.powerState), null);
								}
							}
							deviceIsConnected = true;
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					if (debugInternThread) System.out.println("Thread: DEVICE IS CONNNECTED! (Loop starts) ");

					// Starting from 1 means a stored, unprocessed frame is handled below even when
					// no read happens in this pass.
					ret = 1;
					receiveACK = false;
                    
					// Reads only when everything is processed or more than one frame is pending.
					// For example, out=0 and in=48 skips the read and processes the stored frame,
					// while out=0 and in=96 reads again.
					if (outputFramePos == inputFramePos || (outputFramePos + 48) != inputFramePos) {
						if (hidDev != null) {
							ret = hidDev.read(usbBuffer, statusBufferLength, timeout);
						}
						if (debugInternThread) System.out.println("Thread: hidDev.read ! ret= " + ret);
					}
					if (threadShouldFinish == true) {
						break;
					}
					if (ret < 0) {
						// check if disconnected
						if (ret == -10) {
							writeTraceInformation("WNSpecialElectronicUSB1 ReadThread: device disconnected!");
							if (ds.hidDev.isOpened()) {
								ds.hidDev.close();
							}
							if (ds.powerNotify == JposConst.JPOS_PN_ENABLED) {
								if (ds.powerState != JposConst.JPOS_PS_OFF_OFFLINE) {
									ds.powerState = JposConst.JPOS_PS_OFF_OFFLINE;
									ds.putEvent(new StatusUpdateEvent(
											callbacks.getEventSource(),
											ds.powerState), null);
								}
							}
							// set controller module state
							deviceIsConnected = false;
							// notify
							if (getCIMData && (jcim != null)) {
								if (capPowerReporting != JposConst.JPOS_PR_NONE) {
                                    jcim.addMonitoringEntry(4, 108, 0, "ToneIndicator is offline", "device disconnected");
								}
							}
						} else // try to re-open the device
						if ((ret == -3) || (ret == -2)) {
							if (ds.hidDev.isOpened()) {
								ds.hidDev.close();
							}
							ret = ds.hidDev.open();
							// init data from controller module
							if (ret >= 0) {
								setupPhysicalNames();
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
						}
					} else if (ret > 0) {
					    if (debugInternData) System.out.println("ret = " + ret + "; inputFramePos=" + inputFramePos + "; outputFramePos=" + outputFramePos);
					    // The same condition keeps a report from being appended when the pass only
					    // processes an already stored frame.
					    if (outputFramePos == inputFramePos || (outputFramePos + 48) != inputFramePos) {
				            ds.inputAvailable(usbBuffer, ret);
					    }
			            // Saves the write position, moves to the read position for checkState,
			            // stores the new read position and restores the write position, so the
			            // next report appends after stored data.
			            inputFramePos = inputReportBuffer.position();
			            inputReportBuffer.position(outputFramePos);
			            ds.checkState(inputReportBuffer, 48);
			            outputFramePos = inputReportBuffer.position();
			            inputReportBuffer.position(inputFramePos);
			            ByteBuffer bb = inputReportBuffer;
                        // The trace shows the first 48 bytes of the buffer, not necessarily the
                        // frame just processed.
                        writeTraceInformation("inputReportBuffer ---> " + transformFromByteBuffer(bb, 0, 48));
			            // fire events for sensors
			            if (fireSensorEvents && !receiveACK) {
			                ds.fireSELDirectIOEvents(usbBuffer, ret);
			            }
			            // reset busy state
			            if (deviceIsBusy) {
			                if (debugInternThread) System.out.println("N O T I F Y   response received, deviceIsBusy=" + deviceIsBusy);
			                synchronized (commandIsBusy1) {
			                	deviceIsBusy = false;
			                }
			                // wake up a directIO call waiting for the response
			                synchronized (commandIsBusy) {
				                commandIsBusy.notify();
			                }
			            }
						// Only bit 0x08 of byte 28 is kept, as the operator panel flag.
						if (stateChanged && !receiveACK) {
							// check for state changes 1-8
							if ((stateBytes[28] & 0x01) > 0) {
							}
							if ((stateBytes[28] & 0x02) > 0) {
							}
							if ((stateBytes[28] & 0x04) > 0) {
							}
							if ((stateBytes[28] & 0x08) > 0) {
								integratedControlUnit_OperatorPanel = true;
							} else {
								integratedControlUnit_OperatorPanel = false;
							}
						}
						/* errors for directIO commands*/
						err = errorCode;
						if (err > 1 && err < 4) {
							ErrorEvent errE = null;
							errE = new ErrorEvent(callbacks
									.getEventSource(),
									JposConst.JPOS_E_EXTENDED, err,
									JposConst.JPOS_EL_INPUT,
									JposConst.JPOS_ER_CLEAR);
							// Reset before firing, so the same code is not handled again on the
							// next pass.
							errorCode = -1;
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
							prepareAndFireErrorEvent(
									JposConst.JPOS_E_EXTENDED, err);
							deviceIsBusy = false;
						} else if (err == 2) {
							errE = new ErrorEvent(callbacks
									.getEventSource(),
									JposConst.JPOS_E_ILLEGAL, err,
									JposConst.JPOS_EL_INPUT,
									JposConst.JPOS_ER_CLEAR);
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: command not valid");
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
							prepareAndFireErrorEvent(
									JposConst.JPOS_E_EXTENDED, err);
							deviceIsBusy = false;
						} else if (err == 3) {
							errE = new ErrorEvent(callbacks.getEventSource(),
									JposConst.JPOS_E_ILLEGAL, err,
									JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: parameter not valid");
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
							prepareAndFireErrorEvent(
									JposConst.JPOS_E_EXTENDED, err);
							deviceIsBusy = false;
						} else if (err == 1) {
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: device is busy");
							// set busy mode for checking inputReport
							synchronized (commandIsBusy1) {
								deviceIsBusy = true;
							}
						} else if ((errorCode == -1) || (errorCode == 0)) {
							// Without sensor events, a changed non-ACK frame queues a
							// StatusUpdateEvent with status 2. dataCount is raised only around
							// putEvent.
							if (!fireSensorEvents && stateChanged && !receiveACK) {
								StatusUpdateEvent statusE = new StatusUpdateEvent(
									callbacks.getEventSource(),2);
								dataCount++;
								eventCount++;
								if (debugInternThread) System.out.println("*Frame " + eventCount
										+ "* WNSpecialElectronicUSBReadThread: putEvent --> 'StatusUpdateEvent'; dataCount=" + dataCount);
								putEvent(statusE, null);
								dataCount--;
							}
							// A frame without error ends a pending GET_CONFIG or busy wait, and
							// the waiting directIO is notified.
							if (deviceIsBusy) {
								if (debugInternThread) System.out.println("N O T I F Y   response ERROR_NO_ERROR received, deviceIsBusy=" + deviceIsBusy);
								synchronized (commandIsBusy1) {
									deviceIsBusy = false;
								}
								synchronized (commandIsBusy) {
									commandIsBusy.notify();
								}
							}
						}
						// When every stored byte is processed, the buffer, both positions and the
						// counters go back to 0, so the 480 bytes are reused from the start.
						if (inputFramePos == outputFramePos) {
							inputReportBuffer.clear();
							outputFramePos = 0;
							inputFramePos = 0;
							eventCount = 0;
							inputFrameCount = 0;
						} else if (inputFramePos > outputFramePos) {
							if (debugInternThread) System.out.println("WNSpecialElectronicUSBReadThread: inputFramePos=" + inputFramePos + "; outputFramePos=" + outputFramePos);
						}
					}
				}
			}
					// Ending the thread wakes any directIO still waiting, which would otherwise
					// wait its full 10000 ms.
					if (deviceIsBusy) {
						writeTraceInformation("ReadThread ends! N O T I T F Y  to end wait!");
						synchronized(commandIsBusy1) {deviceIsBusy = false;}
						synchronized(commandIsBusy) {commandIsBusy.notify();}
					}
        		writeTraceInformation("WNSpecialElectronicUSB1 ReadThread ending! threadShouldFinish = " + threadShouldFinish);
        }
    }

    @Override
    protected void traceAndThrowJposException(JposException je) throws JposException {

        if (getCIMData && (jcim != null)) {
            jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage());
        }
        super.traceAndThrowJposException(je);
    }//

    // inner class: WatchdogThread ***************************************************************************************
    private class WNSpecialElectronicWatchdogThread extends Thread {

        private WNSpecialElectronicUSB1 wt;
        /**
         * Volatile and set under this thread's monitor by release or disable, so the wait in run
         * checks it without missing a stop.
         */
        volatile boolean finishWatchdogThread = false;
        private byte[] sendBuffer;

        WNSpecialElectronicWatchdogThread(WNSpecialElectronicUSB1 wt, int writeBufferSize) {

            this.wt = wt;

            finishWatchdogThread = false;
            // Sized by the output report length, since writeUSB copies 16 bytes from this buffer.
            sendBuffer = new byte[writeBufferSize];
        }// constructor

        public void run() {

            // Both times are divided by 10 and masked to 16 bits. The defaults give 12 and 1, and
            // the maximum reboot time 655340 gives 65534.
            int delayTime = 0xffff & (wt.watchdogDelayTime / 10);
            int rebootTime = 0xffff & (wt.watchdogRebootTime / 10);
            // 0x03, reboot time (hi, lo), delay time (hi, lo)
			sendBuffer[0] = (byte) 0x03;
			// For example, a reboot time of 1000 becomes 100 and is sent as 0x00, 0x64.
			sendBuffer[1] = (byte) ((rebootTime >> 8) & 0xFF);
            sendBuffer[2] = (byte) ((rebootTime & 0xFF));
			sendBuffer[3] = (byte) ((delayTime >> 8) & 0xFF);
            sendBuffer[4] = (byte) (delayTime & 0xFF);

            writeTraceInformation("WatchdogThread started (" + "delayTime=" + delayTime + ", rebootTime=" + rebootTime + ")");
            while (finishWatchdogThread == false) {
                // Frames are sent only while connected, but the loop keeps waiting, so sending
                // resumes after a reconnect.
                if (wt.deviceIsConnected) {
                    writeTraceInformation("WatchdogThread send command...");
                    int ret = wt.writeUSB(sendBuffer, 16, confWriteTimeout);
                    writeTraceInformation("WatchdogThread send command returns " + ret);
                }

                // wait watchdogDelayTime * 200 ms ...
                synchronized (this) {
                    // Testing the flag inside the monitor before waiting means a stop request set
                    // under the same monitor is never missed.
                    if (!finishWatchdogThread) {
                        try {
                            // With the default delay of 120 the thread pauses 24000 ms between
                            // frames; the upper clamp of 100000 gives 20000000 ms.
                            wait(wt.watchdogDelayTime * 200);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }// while

            // send cancel command at end of thread
			sendBuffer[0] = (byte) 0x03;
            // After the loop, a frame with fixed values is sent once, even if the device is
            // disconnected; its result is only traced.
            sendBuffer[1] = (byte) 0x00;
            sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0xFF;
            sendBuffer[4] = (byte) 0xFF;

            writeTraceInformation("WatchdogThread send cancel command...");
            int ret = wt.writeUSB(sendBuffer, 16, confWriteTimeout);
            writeTraceInformation("WatchdogThread send cancel command returns " + ret);

            writeTraceInformation("WatchdogThread stopped");
        }// run
    }// WatchDogThread
}// end class WNSEL
