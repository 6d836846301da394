/*
 * Implements a JavaPOS ScaleService113 device service that reads weights from a scale and zeroes
 * it over a byte-level IRetailDevice (dcal) created in open. The lifecycle runs open, then claim,
 * then setDeviceEnabled(true), after which readWeight, zeroScale and directIO write a command and
 * collect the answer; release and close undo these steps in reverse. Answers reach the service on
 * two paths: sendCommand polls dcal.read into inBuffer and picks the text after an STX, while
 * inputAvailable, called by the DCAL, gathers bytes in receivedScaleData until a CR and, in async
 * mode, queues DataEvents. Both paths share answer, scaleState, commandIsBusy and receivedBytes,
 * and the Sync monitor orders dcalWrite, inputAvailable and the polling rounds of a synchronous
 * readWeight. Configuration read in open sets the weight unit, the maximum weight and whether the
 * JavaCIMAdapter monitoring calls are made.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService113;

/**
 * Mutable fields used here but not declared, such as logger, state, claimed, deviceEnabled,
 * callbacks and dataCount, are inherited from WNBaseServiceWNLoggerBased, because interface fields
 * could not be assigned.
 */
public class WNScalePSC extends WNBaseServiceWNLoggerBased implements ScaleService113 {
    /**
     * Subversion revision tag. <p/>
     * <code>{@value #SVN_REVISION}</code><br/>
     * <code>{@value #SVN_DATE}</code>
     */
    public static final String SVN_REVISION = "$Revision: 725 $";

    /**
     * Subversion date tag. <p/>
     * <code>{@value #SVN_DATE}</code>
     */
    public static final String SVN_DATE = "$Date: 2009-03-04 17:14:07 +0100 (Wed, 04 Mar 2009) $";

    /**
     * In this module, additional messages are sent to System.out when the
     * boolean value is true.<br/>
     * The value is read from the system property "debugScalePSC", that can be
     * configured e.g. in the Java start script
     */
    static boolean debug = (Boolean.getBoolean("debugScalePSC") == true);
    /**
     * Read once, when the class is loaded, from the system property "debugScaleInternPSC"; when
     * true, writeTraceInformation and the low-level read, parse and inputAvailable steps also
     * print to System.out.
     */
    static boolean debugIntern = (Boolean.getBoolean("debugScaleInternPSC") == true);
    static boolean specialFeature = (Boolean.getBoolean("specialScaleFeature") == true);

    /**
     * Raw text of the configuration key "weightUnit" as read by getConfigurationStrings;
     * weightUnit holds its mapped ScaleConst value.
     */
    protected String weightUnitString;
    /**
     * values for the physical device
     */
    final static String VENDOR_NAME = "MAGELLAN 8500";
    final static String DEVICE_SERVICE_DESCRIPTION = "Wincor Nixdorf JavaPOS Device Service " + VENDOR_NAME;
    /**
     * Instance field, not a constant: initializeMembers and getConfigurationStrings copy it into
     * physicalDeviceName, and setDeviceEnabled(true) later replaces that name with SCALE_NAME.
     */
    protected String PHYSICAL_DEVICE_NAME = "Wincor Nixdorf PSC Scanner Scale";
    final static String SCALE_NAME = "ScalePSC";

    /**
     * Module name passed to the base logger by the no-argument constructor and to
     * TraceRetailDevice when open builds the DCAL.
     */
    protected final static String traceModule = "DS-WNScalePSC";

    /**
     * Milliseconds the last sendCommand spent in readCommand; a synchronous readWeight subtracts
     * it from its remaining timeout after every polling round.
     */
    protected int waitTimeMS = 0;

    /**
     * Set only from the configuration key "maximumWeight" in getConfigurationStrings; 0 until open
     * has run.
     */
    protected int maximumWeight;

    /**
     * One of the ScaleConst SCAL_WU_ values, or 0 when the configured unit name matches none of
     * GRAM, KILOGRAM, OUNCE or POUND.
     */
    protected int weightUnit;

    /**
     * Both capability flags are false after initializeMembers and become true in open.
     */
    protected boolean capTareWeight;

    protected boolean capZeroScale;

    protected boolean asyncMode;

    /**
     * Only initializeMembers assigns it in this class, so getTareWeight reports 0.
     */
    protected int tareWeight;

    /**
     * Set true when readWeight or zeroScale starts a request and set false by
     * checkAndConvertWeight.
     */
    protected boolean readWeightIsBusy;

    /**
     * True while a command sent by readWeight, zeroScale or directIO waits for its answer;
     * readWeight returns at once while it is set, and inputAvailable clears it when a
     * GET_STANDSTILL_WEIGHT answer arrives or a completed weight does not parse.
     */
    protected boolean commandIsBusy;

    /**
     * True only in the synchronous branch of readWeight; the start of readWeight and zeroScale set
     * it false.
     */
    protected boolean syncReadWeight;

    protected boolean asyncThreadIsRunning; // for async mode only

    protected String errorText;

    protected String errorTextextended;

    /**
     * Holds SCALE_NOT_OK (-1), SCALE_IS_OK (0), WEIGHT_IS_OK (2) or SCALE_OUTSIDE_ZERO_RANGE (3);
     * sendCommand, checkAnswerCode, checkAndConvertWeight and inputAvailable write it, and
     * readWeight decides on it.
     */
    protected int scaleState; // keeps the internal scale state

    /**
     * Last weight parsed by checkAndConvertWeight; a failed parse leaves the previous value in
     * place.
     */
    protected int scaleWeight = 0; // weight from scale

    /**
     * Text of the weight last handled by inputAvailable; in async mode a new weight whose
     * weightPlain is a prefix of it is not queued again.
     */
    protected String lastWeight = "      g";

    protected String weightPlain;

    protected StringBuffer checkHealthTextBuffer = new StringBuffer();

    /**
     * Collects the bytes that inputAvailable receives until a CR arrives; it has room for 200
     * bytes and is emptied by dcalWrite before a write and by checkBufferComplete(int) once an
     * answer is complete.
     */
    private ByteBuffer receivedScaleData = ByteBuffer.allocate(200);

    /**
     * {@link IRetailDevice} used for sending and receiving data via the
     * device-specific DCAL.
     */
    protected IRetailDevice dcal;

    /**
     * Per-device configuration node "service.Scale.<logical name>", created in open and read by
     * getConfigurationStrings.
     */
    protected OSServiceConfiguration serviceConfiguration;

    /**
     * 50-byte receive area: readCommand reads into it from offset receivedBytes, and
     * checkBufferComplete(int) copies a finished answer from receivedScaleData into it.
     */
    protected byte[] inBuffer = new byte[50];

    /**
     * Filled only by checkBufferComplete(), which copies inBuffer into a fresh array up to the
     * first CR.
     */
    protected byte[] weightBuffer = new byte[50];

    /**
     * One-byte command buffer: readWeight and zeroScale put their command byte here before
     * sendCommand, setDeviceEnabled and release put 0 back, and inputAvailable compares it with
     * GET_STANDSTILL_WEIGHT.
     */
    protected byte[] command = new byte[1];

    /**
     * Count of valid bytes in inBuffer during sendCommand, and also a running total of bytes
     * delivered to inputAvailable; sendCommand, readWeight, directIO and setDeviceEnabled reset it
     * to 0.
     */
    private int receivedBytes = 0;
    /**
     * Latest answer text: the part after STX returned by sendCommand, the whole completed inBuffer
     * from inputAvailable, or null when inputAvailable has found no CR yet.
     */
    private String answer = null;

    /**
     * Logical name given to open; getConfigurationStrings tests it for the "WN_" prefix.
     */
    private String logicalname;
    /**
     * Prefix of the configuration node; open appends the logical name.
     */
    protected String serviceConfSubkey = "service.Scale.";

    /**
     * {@code java.lang.Object} used to synchronize access to the DCAL.
     */
    Object Sync = new Object();
    /**
     * CR ends an answer for checkBufferComplete, and an STX followed by a digit marks where
     * sendCommand starts taking the answer.
     */
    static final byte CR = 0x0D;
    static final byte STX = 0x02;

    // error code for scaleState from scale
    static final int SCALE_ERROR = -1;
    /**
     * SCALE_ERROR and SCALE_NOT_OK share the value -1.
     */
    static final int SCALE_NOT_OK = -1;
    static final int SCALE_IS_OK = 0;
    /**
     * Returned by checkAnswerCode when the second answer character is '?' and the third has bit
     * 0x08 set.
     */
    static final int SCALE_OUTSIDE_ZERO_RANGE = 3;

    // scale commands
    static final byte GET_STANDSTILL_WEIGHT = (byte)0x57; // ASCII W
    /**
     * Each command is sent as this single byte by sendCommand.
     */
    static final byte ZERO_SCALE = (byte)0x5A; // ASCII Z
    // offset values for scaleState
    static final int ZERO_SCALE_IS_NOT_PERFORMED = 1;
    static final String ZERO_SCALE_IS_NOT_PERFORMED_ERROR = "Zero setting not performed";
    /**
     * Result of checkAndConvertWeight when a weight was parsed into scaleWeight.
     */
    static final int WEIGHT_IS_OK = 2;

    /**
     * nixdorf dmi object
     */
    protected JavaCIMAdapter jcim = null;
    /**
     * Set from the configuration key "getDMIInfo" and cleared again in open when the adapter
     * cannot be created or reports itself disabled; every monitoring call tests both this flag and
     * jcim.
     */
    protected boolean useCIMAdapter = false; // this could be set by configuration

    /**
     * Builds the logger through the base class from traceModule; open later replaces logger with
     * one named after the logical device.
     */
    public WNScalePSC() {
        // initialize logging
        super(traceModule, true);
        initializeMembers();
    }

    /**
     * Uses a logger supplied by the caller instead; open still replaces it with one named after
     * the logical device.
     */
    public WNScalePSC(WNLogger loggerInstance) {
        // initialize logging
        super(loggerInstance, true);
        initializeMembers();
    }

    /**
     * Puts every property back to its closed, unclaimed, disabled default and runs from both
     * constructors and from close. It leaves logger, logicalname, serviceConfiguration,
     * useCIMAdapter and jcim as they are.
     */
    protected void initializeMembers() {
        waitTimeMS = 0;
        checkHealthText = "";
        claimed = false;
        deviceEnabled = false;
        freezeEvents = false;
        physicalDeviceDescription = PHYSICAL_DEVICE_NAME + " / "
                + VENDOR_NAME;
        physicalDeviceName = PHYSICAL_DEVICE_NAME;
        state = JposConst.JPOS_S_CLOSED;
        maximumWeight = 0;
        weightUnit = 0;
        capPowerReporting = JposConst.JPOS_PR_NONE;
        capTareWeight = false;
        capZeroScale = false;
        commandIsBusy = false;
        asyncMode = false;
        autoDisable = false;
        dataCount = 0;
        dataEventEnabled = false;
        tareWeight = 0;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = 0;
        readWeightIsBusy = false;
        asyncThreadIsRunning = false;
        callbacks = null;
        dcal = null;
        errorText = "";
        errorTextextended = "";
        scaleState = 0;
        answer = null;
    }

    /**
     * Property getters hand the getter's name and the current field value to a
     * returnGet...Properties helper of the base class and return what it gives back.
     */
    @Override
    public String getCheckHealthText() throws JposException {
        return returnGetStringProperties("getCheckHealthText()", checkHealthText);
    }

    @Override
    public boolean getClaimed() throws JposException {
        return returnGetBooleanProperties("getClaimed()", claimed);
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
    }

    /**
     * Adds a monitoring entry built from the exception's codes and message when the JavaCIMAdapter
     * is in use, then hands the exception to the base class's traceAndThrowJposException; most
     * rejections in this class go through here.
     */
    private void traceAndThrowJposExceptionInternal(JposException jex)
            throws JposException {
        if (useCIMAdapter && jcim != null) {
            jcim.
                    addMonitoringEntry(2,
                            jex.getErrorCode(),
                            jex.getErrorCodeExtended(),
                            jex.getMessage(),
                            "Exception thrown by traceAndThrowJposException");
        }
        // finally throw the JposException
        traceAndThrowJposException(jex);
    }

    /**
     * Same as traceAndThrowJposExceptionInternal, but for failures reported by the DCAL: info is
     * added to the monitoring text and passed on to traceAndThrowExceptionFromDCAL.
     */
    private void traceAndThrowExceptionFromDCALInternal(
            JposException jex, String info) throws JposException {
        if (useCIMAdapter && jcim != null) {
            jcim.
                    addMonitoringEntry(2,
                            jex.getErrorCode(),
                            jex.getErrorCodeExtended(),
                            jex.getMessage(),
                            "Exception thrown by traceAndThrowExceptionFromDCAL"
                                    + ", message = " + info + "");
        }
        // finally throw the JposException with logging
        traceAndThrowExceptionFromDCAL(jex, info);
    }

    /**
     * Requires an open and claimed service, does nothing when the requested state already holds,
     * and on enable starts the DCAL only if it is not already enabled. When either direction
     * completes, the command byte and receivedBytes are cleared so the next request starts from an
     * empty count.
     */
    @Override
    public void setDeviceEnabled(boolean deviceEn) throws JposException {
        if (debug) {
            System.out.println("setDeviceEnabled(" + deviceEn + ")");
        }
        logger.debug("setDeviceEnabled(%b)", deviceEn);
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "setDeviceEnabled: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "setDeviceEnabled: device not claimed"));
        }
        if (deviceEnabled == deviceEn) {
            return; // no op if already in the requested state
        }
        // The flag is set before dcal.enable() so inputAvailable, which drops data while
        // deviceEnabled is false, accepts input arriving right after enabling; the catch below
        // puts it back on failure.
        deviceEnabled = deviceEn;
        if (deviceEn) {
            try {
                if (debug) {
                    System.out.println("1. dcal.isEnabled: " + dcal.isEnabled());
                }
                // activate scale only if needed
                if (!dcal.isEnabled()) {
                    logger.trace("setDevEnabled(): activating scale.");
                    dcal.enable();
                    if (debug) {
                        System.out.println("2. dcal.isEnabled: " + dcal.isEnabled());
                    }
                }
                // A successful enable returns the service to JPOS_S_IDLE.
                state = JposConst.JPOS_S_IDLE;
            }
            catch (JposException je) {
                logger.error("can't call dcal methods");
                // enabling failed, disable immediately
                try {
                    if (dcal.isEnabled()) {
                        dcal.disable();
                    }
                } catch (JposException je2) {
                }
                deviceEnabled = false;
                traceAndThrowExceptionFromDCALInternal(je,
                        "can't call dcal.enable() method");
            }
            // fire queued events:
            checkEvents();
            if (useCIMAdapter && jcim != null) {
                jcim
                        .addMonitoringEntry(1,
                                0,
                                3,
                                "ItemScale is enabled",
                                "");
            }
            // A fresh enable starts with a neutral scale state and reports SCALE_NAME as the
            // physical device name until close or open set it again.
            scaleState = 0;
            physicalDeviceName = SCALE_NAME;
        } else {
            if (useCIMAdapter && jcim != null) {
                jcim
                        .addMonitoringEntry(1,
                                0,
                                4,
                                "ItemScale is disabled",
                                "");
            }
            // deviceEnabled is already false at this point, so an exception from dcal.disable()
            // reaches the caller with the service marked disabled.
            dcal.disable();
        }
        logger.debug("setDeviceEnabled() returns.");
        // With command[0] cleared, a late answer in inputAvailable no longer counts as the reply
        // to a GET_STANDSTILL_WEIGHT request.
        command[0] = 0x0; // set busy to false
        receivedBytes = 0;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {

        logger.debug("getDeviceServiceDescription()");

        // The text combines the fixed description, the minor version taken from
        // getDeviceServiceVersion, and the revision number and date that StringHelper extracts
        // from the two tag constants.
        String S = DEVICE_SERVICE_DESCRIPTION + ", ";
        // convert, for example, 1013004 to 1.13.4
        S += "version 1.13." + (getDeviceServiceVersion() - 1013000)
                + " (SVN rev="
                + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
        S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE)
                + ", \u00a9 Wincor Nixdorf 1998-2009";

        logger.debug("returns deviceServiceDescription = \"%s\"", S);

        return S;

    }

    @Override
    public int getDeviceServiceVersion() throws JposException {

        logger.debug("getDeviceServiceVersion()");

        // read version number from jar manifest
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());

        // A manifest without a version yields 0, and the service then reports 1013000, which
        // getDeviceServiceDescription prints as 1.13.0.
        if (dsVersion == 0) {
            dsVersion = 1013000;
        }

        logger.debug("returns deviceServiceVersion = %d", dsVersion);

        return dsVersion;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
    }

    /**
     * FreezeEvents cannot be changed: every call is reported as JPOS_E_ILLEGAL, so getFreezeEvents
     * keeps returning the false set by initializeMembers.
     */
    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        // ScaleService113.setFreezeEvents not yet supported
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        return returnGetStringProperties("getPhysicalDeviceDescription()",
                physicalDeviceDescription);
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return returnGetStringProperties("getPhysicalDeviceName()",
                physicalDeviceName);
    }

    @Override
    public int getState() throws JposException {
        return returnGetIntProperties("getState()", state);
    }

    /**
     * Claims the DCAL, then clears queued events and starts the event thread that delivers
     * DataEvents; a second call while claimed does nothing.
     */
    @Override
    public void claim(int timeout) throws JposException {
        logger.debug("claim(timeout = %d)", timeout);
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "claim: device closed"));
        }
        if (claimed) {
            return; // no op if already claimed
        }
        // Only 0 or more milliseconds, or JPOS_FOREVER (-1), pass; for example -5 is reported as
        // JPOS_E_ILLEGAL.
        if (timeout < 0 && timeout != JposConst.JPOS_FOREVER) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "claim: illegal timeout value "
                            + timeout));
        }
        try {
            dcal.claim(timeout);
        } catch (JposException je) {
            logger.error("can't claim. %s", je.getMessage());
            traceAndThrowExceptionFromDCALInternal(je, "can't claim");
        }
        // These steps run only after dcal.claim succeeded, so a failed claim leaves claimed false
        // and starts no event thread.
        clearAllEvents();
        claimed = true;
        startEventThread("WNScalePSC-EventThread");
        logger.debug("claim() returns.");
    }

    /**
     * Undoes open step by step: disable, release, close the DCAL, reset all properties, then
     * record the close and dispose of the monitoring adapter. It relies on open having created
     * dcal.
     */
    @Override
    public void close() throws JposException {
        logger.debug("close()");
        if (debug) {
            System.out.println("close()");
        }
        // in the case the device is enabled, disable now.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        if (claimed) {
            release();
        }
        dcal.close();
        dcal = null;
        // clear all members
        initializeMembers();
        // closing is succeeded, set state
        state = JposConst.JPOS_S_CLOSED;
        if (useCIMAdapter && jcim != null) {
            jcim
                    .addMonitoringEntry(1, 0, 2, "ItemScale is closed", "");
            jcim.dispose();
            jcim = null;
        }
    }

    /**
     * The service must be open, claimed and enabled, checked in that order, so the caller learns
     * the first unmet precondition before being told that health checks are not supported.
     */
    @Override
    public void checkHealth(int level) throws JposException {
        logger.debug("checkHealth(level = %d)", level);
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "checkHealth: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "checkHealth: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_DISABLED,
                    "checkHealth: device disabled"));
        }
        // ScaleService113.checkHealth not yet supported
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));

        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
            case JposConst.JPOS_CH_EXTERNAL:
            case JposConst.JPOS_CH_INTERACTIVE:
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "checkHealth: not supported"));
                break;
            default:
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "unknown level"));
                break;
        }
    }

    /**
     * Sends a raw command to the scale and copies the answer into data. Command 3 sends a tare
     * request, commands 0 to 2 are rejected as JPOS_E_ILLEGAL, and the device must be open,
     * claimed and enabled.
     */
    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
        byte buffer[] = new byte[12];
        int i = 0;
        int buflen = 0;
        receivedBytes = 0;
        writeTraceInformation("directIO(command = ", command);

        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "directIO: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "directIO: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_DISABLED,
                    "directIO: device disabled"));
        }

        // Starts with a non-null empty answer; inputAvailable replaces it, with null while an
        // answer is still incomplete.
        answer = new String();

        switch (command) {
            case 0:
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: Command 0 is not supported by this device service"));
                return;
            case 1:
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: Command 1 is not supported by this device service"));
                return;
            case 2:
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: Command 2 is not supported by this device service"));
                return;
            case 3:
                if (debug) {
                    System.out.println("Tare the scale");
                }
                // Three bytes go out: the letter T followed by CR and LF.
                buffer[0] = 'T';
                buffer[1] = CR;
                buffer[2] = 0x0A;
                buflen = 3;
                break;

            default:
                break;
        }

        // While this is set, any readWeight call returns at once without reading.
        commandIsBusy = true; // scale is busy now
        if (debug) {
            System.out.println("directIO; sendBuffer= " + convertByte2HexStringLength(buffer, buflen));
        }

        // dcalWrite empties receivedScaleData first and logs a write failure instead of rethrowing
        // it, so the wait below runs either way.
        dcalWrite(buffer, buflen, 2000);

        String responseString = "";

        // Slow: wait for scale answer
        while (commandIsBusy) {
            // The loop tests answer after each 3-second pause; since answer starts as an empty
            // string, one pause ends it unless inputAvailable has set answer to null meanwhile, in
            // which case it waits another 3 seconds.
            try {
                Thread.sleep(3000);
                if (debug) {
                    System.out.println("Thread.sleep; receivedBytes = " + receivedBytes);
                }
                if (answer != null) {commandIsBusy = false;}
            } catch (InterruptedException e) {
            }
        }

        // Default kept if answer cannot be encoded with the platform charset.
        byte inBuffer[] = {0, 0};
        if (answer != null) {
            try {
                inBuffer = answer.getBytes(Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException ex) {
                writeTraceInformation("UnsupportedEncodingException at directIO command ", command);
            }

            // An answer that begins with STX sets the scale state to SCALE_IS_OK.
            if ((inBuffer.length > 0) && (inBuffer[0] == STX)) {scaleState = SCALE_IS_OK;}

            if (debugIntern) {System.out.println("directIO Command; received: " + responseString);}
            // The number of characters copied is the position of the first CR minus 2: for a CR at
            // index 5, data[0] to data[2] receive the char codes of answer characters 0 to 2. A CR
            // at index 0 returns with data untouched, and an answer without CR gives -1 - 2 = -3,
            // so nothing is copied.
            buflen = answer.indexOf(CR);
            if (buflen == 0) {
                return;
            } else {
                buflen -= 2;
                // data must be non-null and hold at least that many entries; otherwise the call is
                // reported with code JPOS_E_CLOSED.
                if ((data == null) || (data.length < buflen)) {
                    traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                            "data parameter = null or length too small"));
                }

                for (i = 0; i < buflen; i++)
                {
                    data[i] = answer.charAt(i);
                }
            }

        } else {
            answer = "";
        }
        obj = answer;

        writeTraceInformation("directIO finished");
    }

    /**
     * Sets up the logger, reads the configuration, creates the DCAL and, when configured, the
     * monitoring adapter. The service must be closed; a second open is reported as JPOS_E_ILLEGAL.
     */
    @Override
    public void open(String logicalName, EventCallbacks eventCallbacks)
            throws JposException {
        /* must be the first statement to ensure that logicalname and callbacks
           are set */
        logicalname = logicalName;
        callbacks = eventCallbacks;
        /**
         * jetzt ist erst der Logger instanziiert.
         */
        String loggerBaseName = loggerBaseName(logicalName);
        logger =
                WNLibLoggerFactory.getLogger(loggerBaseName, WNScalePSC.class.getName());
        logger.debug("DS-open(logicalName = \"%s\", ...)", logicalName);
        capTareWeight = true;
        capZeroScale = true;
        if (state != JposConst.JPOS_S_CLOSED) {
            /** already open */
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "open: already open"));
        }
        try {
            if (debug) {
                System.out.println("DS-open logicalname: " + logicalname);
            }
            // Any exception while building the configuration node, such as one for an unknown
            // logical name, is reported as JPOS_E_NOTFOUND.
            serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
        } catch (Exception e) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTFOUND,
                    "open: can't create object: OSServiceConfiguration; logicalDeviceName '"
                            + logicalname + "' not found."));
        }
        // Reading the configuration must come before the monitoring setup below, because it
        // decides useCIMAdapter from the key "getDMIInfo".
        getConfigurationStrings();
        // get an IRetailDevice from TraceRetailDevice; this will construct a new instance
        dcal = TraceRetailDevice.instanciateRetailDevice("Scale." + logicalName, traceModule);
        /** open is ok */
        state = JposConst.JPOS_S_IDLE;
        /** initialize the nixdorf adapter */
        if (useCIMAdapter && jcim == null) {
            // The adapter is dropped and monitoring switched off in three cases: it reports itself
            // disabled, its class lacks getEnabled (NoSuchMethodError), or its class is absent
            // from the classpath (NoClassDefFoundError); open goes on in all three.
            try {
                jcim = new JavaCIMAdapter("JavaPOS_Scale", logicalName);
                try {
                    // an adapter without getEnabled() disables CIM instead of failing
                    if (!jcim.getEnabled()) {
                        useCIMAdapter = false;
                        jcim.dispose();
                        jcim = null;
                        writeTraceInformation("open(): CIM disabled since globaly disabled");
                    }
                } catch (NoSuchMethodError e) {
                    useCIMAdapter = false;
                    jcim.dispose();
                    jcim = null;
                    writeTraceInformation("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
                            + e.getMessage());
                }
            } catch (NoClassDefFoundError e) {
                jcim = null;
                useCIMAdapter = false;
                writeTraceInformation("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"
                        + e.getMessage());
            }
        }
        // The open and the inventory values are recorded only when the adapter survived the checks
        // above.
        if (useCIMAdapter && jcim != null) {
            jcim
                    .addMonitoringEntry(1, 0, 1, "ItemScale is opened", "");
            jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");
            jcim
                    .setInventoryEntry("CONF_SERVICECLASS", "" + this.getClass().getName() + "");
            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_Scale");
            jcim.updateInventoryEntries();
        }
    }

    /**
     * Example: logical name "POS1" gives the logger name "Scale.POS1.DS".
     */
    private String loggerBaseName(String logicalName) {
        return String.format("Scale.%s.DS", logicalName);
    }

    /**
     * Disables the DCAL if needed and releases it, stops the event thread and leaves the service
     * unclaimed and disabled with dataCount 0. Releasing an unclaimed device is reported as
     * JPOS_E_ILLEGAL.
     */
    @Override
    public void release() throws JposException {
        logger.debug("release()");
        if (debug) {
            System.out.println("release()");
        }
        // check the preconditions
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "release: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "release: device not claimed."));
        }

        try {
            if (dcal.isEnabled()) {
                dcal.disable();
            }
            dcal.release();
        } catch (JposException je) {
            logger.error("can't release");
            traceAndThrowExceptionFromDCALInternal(je, "can't release");
        }
        // Clearing deviceEnabled here makes later inputAvailable calls drop their data.
        deviceEnabled = false;
        logger.debug("release()");

        /* stop event thread in the right way */
        stopEventThread();
        dataCount = 0;
        claimed = false;
        command[0] = 0; // set busy to false
    }

    /**
     * Display and price capabilities are fixed to false, and getMaxDisplayTextChars to 0.
     */
    @Override
    public boolean getCapDisplay() throws JposException {
        return returnGetBooleanProperties("getCapDisplay()", false);
    }

    @Override
    public int getMaximumWeight() throws JposException {
        return returnGetIntProperties("getMaximumWeight()", maximumWeight);
    }

    @Override
    public int getWeightUnit() throws JposException {
        return returnGetIntProperties("getWeightUnit()", weightUnit);
    }

    /**
     * In synchronous mode it polls the scale in rounds until a weight parses, the timeout runs out
     * or the device is disabled, and stores the weight in weightData[0]; in async mode it writes
     * the command once and the weight arrives later through inputAvailable as a DataEvent.
     * weightData needs at least one element in synchronous mode.
     */
    @Override
    public void readWeight(int[] weightData, int timeout)
            throws JposException {
        // These resets come before the busy check, so even an ignored call clears receivedBytes
        // and sets scaleState to SCALE_NOT_OK.
        waitTimeMS = 0;
        receivedBytes = 0;
        scaleState = SCALE_NOT_OK;

        if (debug) {
            System.out.println("readWeight; commandIsBusy: " + commandIsBusy);
        }

        // A request already in progress makes this call return without a weight and without an
        // error, leaving weightData untouched.
        if (commandIsBusy) {
            return;
        }

        logger.debug("readWeight(weightData[] = ..., timeout = %d)", timeout);

        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "readWeight: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "readWeight: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_DISABLED,
                    "readWeight: device disabled"));
        }
        // As in claim, only 0 or more, or JPOS_FOREVER, is accepted.
        if (timeout < 0 && timeout != JposConst.JPOS_FOREVER) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "readWeight: illegal timeout value "
                            + timeout));
        }

        if (debug) {
            System.out.println("readWeight with timeout: " + timeout);
        }
        answer = new String();

        readWeightIsBusy = true;
        syncReadWeight = false;
        // inputAvailable compares this byte to recognise the reply that ends the request.
        command[0] = GET_STANDSTILL_WEIGHT;
        commandIsBusy = true; // scale is busy now

        if (asyncMode == false) {
            syncReadWeight = true;

            // Holding Sync keeps dcalWrite and inputAvailable out of each polling round; the pause
            // between two rounds gives it up.
            synchronized (Sync) {
                // Slow: wait for continued weight; on timeout, exit
                while (commandIsBusy && deviceEnabled && dcal.isEnabled()) {
                    // Each round writes 'W' and performs up to three reads; sendCommand returns
                    // the text after STX or null and sets waitTimeMS to the time the reads took.
                    answer = sendCommand(command);

                    // JPOS_FOREVER is -1 and is never decremented, so the test below (timeout <
                    // -1) never fires for it. For timeout 500 and rounds of 300 ms the remaining
                    // time goes to 200, then -100, and the second round reports JPOS_E_TIMEOUT
                    // before its answer is parsed.
                    if (timeout != JposConst.JPOS_FOREVER) {
                        timeout -= waitTimeMS;
                        if (debugIntern) {System.out.println("wait timeout = " + timeout);}
                    }

                    // The extended code of the timeout exception carries the current scaleState.
                    if ((scaleState != WEIGHT_IS_OK) && (timeout < -1)) {
                        if (debugIntern) {System.out.println("JposException: readWeight - timeout");}
                        receivedBytes = 0;
                        commandIsBusy = false;
                        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_TIMEOUT,
                                scaleState, "readWeight - timeout"));
                    }

                    // checkAndConvertWeight returns WEIGHT_IS_OK only for a parsed weight, which
                    // ends the loop with the current scaleWeight.
                    if ((answer != null) || (scaleState == WEIGHT_IS_OK)) {
                        if (debugIntern) {System.out.println("scaleState = WEIGHT_IS_OK; check and convert weight");}
                        scaleState = checkAndConvertWeight();

                        if (scaleState == WEIGHT_IS_OK) {
                            weightData[0] = scaleWeight;
                            answer = null;
                            receivedBytes = 0;
                            commandIsBusy = false;
                            if (debug) {System.out.println("exit readWeight; weightData[0]: " + scaleWeight);}
                            return;
                        }
                    }

                    if (commandIsBusy) {
                        try {
                            // Waits 100 ms between rounds; while waiting the monitor is free, so
                            // inputAvailable and dcalWrite can run and change answer, scaleState
                            // and commandIsBusy.
                            Sync.wait(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // This branch is reached only when another thread has cleared
                        // commandIsBusy during the round.
                        if ((timeout == 0) && (scaleState == SCALE_NOT_OK)) {
                            receivedBytes = 0;
                            commandIsBusy = false;

                            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_EXTENDED,
                                    scaleState, "readWeight - weight is not ok"));
                        }
                    }
                } // while end
                // Ended by a disable: the request is over, so the next readWeight asks the scale.
                commandIsBusy = false;
            }
            if (debug) {System.out.println("exit readWeight");}
            return;
        } else { // AsyncMode
            // The returned text is not used here; the async result comes through inputAvailable,
            // and commandIsBusy stays set until that method clears it.
            sendCommand(command); // just write the one command

            if (debug) {System.out.println("readWeight async is started, wait for inputAvailable;");}
        }

    }

    @Override
    public boolean getCapDisplayText() throws JposException {
        return returnGetBooleanProperties("getCapDisplayText()", false);
    }

    @Override
    public boolean getCapPriceCalculating() throws JposException {
        return returnGetBooleanProperties("getCapPriceCalculating()", false);
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        return returnGetIntProperties("getCapPowerReporting()",
                capPowerReporting);
    }

    @Override
    public boolean getCapTareWeight() throws JposException {
        return returnGetBooleanProperties("getCapTareWeight()", capTareWeight);
    }

    @Override
    public boolean getCapZeroScale() throws JposException {
        return returnGetBooleanProperties("getCapZeroScale()", capZeroScale);
    }

    @Override
    public boolean getAsyncMode() throws JposException {
        return returnGetBooleanProperties("getAsyncMode()", asyncMode);
    }

    /**
     * Switching to synchronous mode discards queued input events, stops the event thread and
     * zeroes dataCount; switching to async mode only sets the flag. No precondition is checked in
     * either direction.
     */
    @Override
    public void setAsyncMode(boolean asyncMode) throws JposException {
        writeTraceInformation("setAsyncMode: ", asyncMode);
        this.asyncMode = asyncMode;

        if (this.asyncMode == false) {
            /* if false (synchronous mode),
             * clear the data events in the queue */
            clearInputEvents();
            stopEventThread();
            dataCount = 0;
        }
    }

    @Override
    public boolean getAutoDisable() throws JposException {
        return returnGetBooleanProperties("getAutoDisable()", autoDisable);
    }

    @Override
    public void setAutoDisable(boolean autoDisable) throws JposException {
        logger.debug("setAutoDisable(%b)", autoDisable);
        this.autoDisable = autoDisable;
    }

    @Override
    public int getDataCount() throws JposException {
        return returnGetIntProperties("getDataCount()", dataCount);
    }

    @Override
    public boolean getDataEventEnabled() throws JposException {
        return returnGetBooleanProperties("getDataEventEnabled()",
                dataEventEnabled);
    }

    /**
     * Turning data events on also enables the DCAL when the device is enabled and then hands
     * queued events to checkEvents; turning them off disables the DCAL while deviceEnabled stays
     * true.
     */
    @Override
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        logger.debug("setDataEventEnabled(%b)", dataEventEnabled);
        if (dataEventEnabled == true) {
            if (deviceEnabled) {
                try {
                    logger.trace("setDevEnabled(): activating scale.");
                    // activate scale only if needed
                    if (dcal.isEnabled() != true) {
                        dcal.enable();
                    }
                } catch (JposException je) {
                    logger.error("can't set DataEventEnabled to true");
                    traceAndThrowExceptionFromDCALInternal(je,
                            "can't set DataEventEnabled to true");
                } // catch end
            }
            this.dataEventEnabled = dataEventEnabled;
            checkEvents();
        } else {
            if (deviceEnabled) {
                logger.debug("setDevEnabled(): deactivating  scale.");
                if (dcal.isEnabled()) {
                    dcal.disable();
                }
            }
            this.dataEventEnabled = dataEventEnabled;
        }
        logger.debug("setDataEventEnabled() returns");
    }

    /**
     * Sales price, unit price, tare weight and display text are unsupported and each call is
     * reported as JPOS_E_ILLEGAL; the return 0 lines are required by the compiler because the
     * helper is an ordinary method call.
     */
    @Override
    public long getSalesPrice() throws JposException {
        logger.debug("getSalesPrice() Not supported");
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
        return 0;
    }

    @Override
    public int getTareWeight() throws JposException {
        return returnGetIntProperties("getTareWeight()", tareWeight);
    }

    @Override
    public void setTareWeight(int tareWeight) throws JposException {
        // ScaleService113.setTareWeight not yet supported
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
    }

    @Override
    public long getUnitPrice() throws JposException {
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
        return 0;
    }

    @Override
    public void setUnitPrice(long unitPrice) throws JposException {
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
    }

    @Override
    public int getPowerNotify() throws JposException {
        return returnGetIntProperties("getPowerNotify()", powerNotify);
    }

    /**
     * Must be called while the device is disabled; with capPowerReporting at JPOS_PR_NONE, as
     * initializeMembers sets it, only JPOS_PN_DISABLED is accepted.
     */
    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        if (deviceEnabled) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device is enabled"));
        }
        if (capPowerReporting == JposConst.JPOS_PR_NONE
                && powerNotify != JposConst.JPOS_PN_DISABLED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "illegal PowerNotify"));
        }
        logger.debug("setPowerNotify(%d)", powerNotify);
        this.powerNotify = powerNotify;
    }

    @Override
    public int getPowerState() throws JposException {
        return returnGetIntProperties("getPowerState()", powerState);
    }

    @Override
    public int getMaxDisplayTextChars() throws JposException {
        return returnGetIntProperties("getMaxDisplayTextChars()", 0);
    }

    /**
     * Drops queued input events and resets dataCount; it needs an open and claimed service but,
     * unlike readWeight, not an enabled one.
     */
    @Override
    public void clearInput() throws JposException {
        logger.debug("clearInput()");
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "clearInput: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "clearInput: device not claimed"));
        }
        clearInputEvents();
        dataCount = 0;

        logger.debug("clearInput() returns.");
    }

    @Override
    public void displayText(String data) throws JposException {
        // ScaleService113.displayText not yet supported
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                "Not supported by this device service"));
    }

    /**
     * Sends 'Z' to zero the scale and succeeds when the answer held afterwards starts with STX;
     * otherwise it reports JPOS_E_EXTENDED with extended code ZERO_SCALE_IS_NOT_PERFORMED (1). The
     * device must be open, claimed and enabled and capZeroScale must be true.
     */
    @Override
    public void zeroScale() throws JposException {
        writeTraceInformation("zeroScale started");
        if (state == JposConst.JPOS_S_CLOSED) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "zeroScale: device closed"));
        }
        if (!claimed) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "zeroScale: device not claimed"));
        }
        if (!deviceEnabled) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_DISABLED,
                    "zeroScale: device disabled"));
        }
        // A false capZeroScale is reported with code JPOS_E_CLOSED.
        if (!capZeroScale) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_CLOSED,
                    "zeroScale: capZeroScale is false"));
        }
        answer = new String();

        readWeightIsBusy = true;
        syncReadWeight = false;
        command[0] = ZERO_SCALE;
        commandIsBusy = true; // scale is busy now

        // sendCommand returns the text after the STX, so its result itself never starts with STX;
        // the test below passes only when inputAvailable has replaced answer during the wait with
        // text beginning with STX.
        answer = sendCommand(command); // just write the one command


        byte inBuffer[] = {0, 0, 0, 0};
        // The loop body runs once: it sleeps 4 seconds, giving inputAvailable time to deliver a
        // reply, and then clears commandIsBusy.
        while (commandIsBusy) // Slow: wait for scale answer
        {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            commandIsBusy = false;
        }

        // A null answer keeps the four zero bytes, which fail the STX test below.
        if (answer != null) {
            inBuffer = answer.getBytes();
        }
        if (inBuffer[0] == STX) // OK
        {
            writeTraceInformation("zeroScale finished OK");
            return;
        }
        if (debug) {System.out.println(ZERO_SCALE_IS_NOT_PERFORMED_ERROR);}
        traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_EXTENDED,
                ZERO_SCALE_IS_NOT_PERFORMED, ZERO_SCALE_IS_NOT_PERFORMED_ERROR));

        if (debug) {System.out.println("zeroScale finished");}
    }

    // this Method checks and converts the weight from scale answer
    private int checkAndConvertWeight()
    {
        // Returns WEIGHT_IS_OK when the weight is parsed. When the answer is shorter than three
        // characters, index 2 is not '.' or the digits do not parse, scaleWeight keeps its
        // previous value and SCALE_NOT_OK is returned.
        readWeightIsBusy = false;

        // Example: for answer "01.234g" the character at index 2 is '.', extractWeight yields
        // "01234" and scaleWeight becomes 1234; for "1.234g" index 2 holds '2', so the previous
        // scaleWeight stays and SCALE_NOT_OK is returned.
        if ((answer.length() > 2) && (answer.charAt(2) == '.')) // received well formed string
        {
            String s;
            s = extractWeight(answer);

            try {
                scaleWeight = Integer.parseInt(s, 10);
            } catch (NumberFormatException e) {
                // The stack trace goes to System.err regardless of the debug flags.
                e.printStackTrace();
                return SCALE_NOT_OK;
            }// catch end
            if (debug) {System.out.println("answer: " + s);}
            return WEIGHT_IS_OK;
        }
        return SCALE_NOT_OK;
    }

    /**
     * Joins the two characters before the first '.' with everything after it except the last
     * character, so "01.234g" becomes "01234". It returns null when the first '.' is not at index
     * 2, as in ".1.5g", and Integer.parseInt(null) then throws NumberFormatException, which makes
     * checkAndConvertWeight return SCALE_NOT_OK.
     */
    private String extractWeight(String weightString)
    {
        int point = 0;
        StringBuffer weight;
        String s = null;

        point = weightString.indexOf(".");
        if ((point > 0) && (point == 2)) {
            weight = new StringBuffer(weightString.substring(0, point));
            weight.append(weightString.substring(point + 1, weightString.length() - 1));
            s = new String(weight);
            return s;
        }
        return null;
    }

    /*****************************************************************************
     * this methods sends a command without waiting for response
     * the answer is checked and converted
     */
    private String sendCommand(byte[] sendCommand)
    {
        // Writes one command, reads the reply into inBuffer in up to three attempts and returns
        // the characters after the first STX that is followed by a digit, or null; it also sets
        // waitTimeMS and, on success, scaleState to SCALE_IS_OK.
        int i = 0;
        int timeM = 0;
        String getBytes = new String();
        // Reads start at offset 0 of inBuffer because receivedBytes is reset here.
        receivedBytes = 0;

        if (debugIntern) {System.out.println("dcal.write: " + convertByte2HexString(sendCommand));}

        try { // normal answer
            dcal.write(sendCommand, 0, sendCommand.length, 1000); // timeout 1000ms

        }
        catch (JposException je) {
            if (useCIMAdapter && jcim != null) {
                jcim
                        .addMonitoringEntry(2,
                                111, 0,
                                "dcal.write throws exception",
                                "");
            }
            logger.debug("JposException, Answer from checkScaleStatus: %s",
                    new String(inBuffer, 1, 6));
            // A failed write leaves the previous reply in inBuffer; replacing its first byte with
            // a space keeps an old STX at index 0 from being matched.
            inBuffer[0] = 0x20; // overwrite the first byte of the input buffer
        }


        try {
            Thread.sleep(10); // wait for sending and receiving the answer
        } catch (InterruptedException e) {
        }

        // After each read that leaves fewer than 8 bytes, another read follows 10 ms later, three
        // reads at most; readCommand appends at offset receivedBytes, so the parts of a split
        // reply are joined.
        timeM = readCommand();
        if (debugIntern) {System.out.println("1. readCommand; wait: " + timeM + " ms");}

        // repeat reading; maybe buffer is not filled
        if (receivedBytes < 8) {
            try {
                Thread.sleep(10); // wait for receiving all data
            } catch (InterruptedException e) {
            }
            timeM += readCommand();
            if (debugIntern) {System.out.println("2. readCommand: " + timeM + " ms");}
        }

        // again
        if (receivedBytes < 8) {
            try {
                Thread.sleep(10); // wait for receiving all data
            } catch (InterruptedException e) {
            }
            timeM += readCommand();
            if (debugIntern) {System.out.println("3. readCommand: " + timeM + " ms");}
        }

        // Sum of the read times, for example 300 + 20 + 15 = 335 ms; readWeight subtracts it from
        // its timeout.
        waitTimeMS = timeM; // time for answer from scale

        // received answer
        if (receivedBytes < 2) {
            // Fewer than two bytes cannot hold an STX plus a digit, so null is returned.
            if (debugIntern) {System.out.println("sendCommand: received Bytes < 2; return null");}
            return null;
        } else // we have received at least two bytes
        {
            // s covers all 50 bytes of inBuffer, including bytes beyond receivedBytes that earlier
            // replies left there.
            String s = new String(inBuffer);
            // reduce received Bytes to 8
            if (receivedBytes > 8) {
                // Only the last 8 received bytes are kept: with 12 bytes, characters 4 to 11 are
                // used and receivedBytes becomes 8.
                getBytes = s.substring(receivedBytes - 8, receivedBytes);
                receivedBytes = 8;
            } else {
                getBytes = new String(s);
            }
        }
        // now looking for STX
        if (receivedBytes > 1) {
            // The character after STX must lie between 0x30 and 0x39, an ASCII digit.
            for (i = 0; i < receivedBytes; i++) // looking for STX and check that digits are following
            {
                if ((getBytes.charAt(i) == STX)
                        && (getBytes.charAt(i + 1) < 0x3A)
                        && (getBytes.charAt(i + 1) > 0x2F)) {
                    break; // we found STX
                }
            }
            if (i < receivedBytes)   // we found the STX and digits
            {
                if (debugIntern) {System.out.println("return sendCommand with SCALE_IS_OK; time: " + timeM + " ms");}
                scaleState = SCALE_IS_OK;
                // Example: received bytes STX '0' '1' '.' '2' '3' '4' 'g' give "01.234g", which
                // checkAndConvertWeight turns into 1234.
                return new String(getBytes.substring(i + 1, receivedBytes));
            }
        }

        if (debugIntern) {System.out.println("return sendCommand null");}
        return null; // return null in all other cases
    }


    /**
     * Performs one dcal.read into the free part of inBuffer with a 1000 ms timeout, adds the count
     * to receivedBytes and returns how many milliseconds the call took. A read exception is
     * swallowed after a 200 ms pause, which then counts in the returned time.
     */
    private int readCommand()
    {
        int i = 0;
        int startTimeS = getCurrentTimeSeconds();
        int endTimeS = 0;
        int endTimeM = 0;
        int startTimeM = getCurrentTimeMilliseconds();

        try { // normal answer
            // Offset and length keep the data inside inBuffer: with 10 bytes already held, up to
            // 40 more are read starting at index 10.
            i = dcal.read(inBuffer, receivedBytes, inBuffer.length - receivedBytes, 1000); // timeout 1000ms
            receivedBytes = receivedBytes + i;
            if (debugIntern) {
                System.out.println("readCommand; receivedBytes: " + receivedBytes + " = " + convertByte2HexStringLength(inBuffer, receivedBytes));
            }
        }
        catch (JposException je) {
            if (useCIMAdapter && jcim != null) {
                jcim
                        .addMonitoringEntry(2,
                                111, 0,
                                "dcal.read throws exception",
                                "");
            }
            if (debugIntern) {System.out.println("readCommand JposException: " + je.getMessage());}
            logger.debug("JposException, dcal.read");
            if (debugIntern) {System.out.println("wait 200 ms");}
            try {
                Thread.sleep(200); // wait for receiving all data
            } catch (InterruptedException e) {
            }
        }

        // calculate the needed time
        endTimeM = getCurrentTimeMilliseconds();
        endTimeS = getCurrentTimeSeconds();
        // The elapsed time combines the second and millisecond fields of the clock: from 59.900 to
        // 0.150 the seconds give 0 - 59 = -59, corrected to 1, and 1 * 1000 + (150 - 900) = 250
        // ms. Spans of a minute or more cannot be told apart from shorter ones.
        int timeS = endTimeS - startTimeS;
        int timeM = endTimeM - startTimeM;
        if (timeS < 0) {timeS += 60;}
        timeS = timeS * 1000 + timeM;

        if (debugIntern) {System.out.println("readCommand; wait " + timeS + " ms overall");}
        return timeS;

    }

    /**
     * When more than two bytes are held, copies inBuffer into a new weightBuffer up to and
     * including the first CR; every path returns null.
     */
    private String checkBufferComplete() // for scale with serial interface
    {
        if (debugIntern) {System.out.println("checkBufferComplete; receivedBytes=" + receivedBytes);}

        if (receivedBytes > 2) {
            // copy the answer from inBuffer to weightBuffer
            weightBuffer = new byte[50];
            int i;
            for (i = 0; i < receivedBytes; i++) {
                weightBuffer[i] = inBuffer[i];
                // we found CR
                if (inBuffer[i] == CR) {
                    break;
                }
            }
            if (debugIntern) {System.out.println(i + " bytes copied from inBuffer to weightBuffer");}

            if (i < receivedBytes) {
                i++;
            }
        }// if receivedBytes > 2

        if (debugIntern) {System.out.println("checkBufferComplete: no CR+LF found");}
        return null;
    }// checkBufferComplete end

    // check for one produce data
    private String checkBufferComplete(int got)
    {
        // Scans receivedScaleData backwards from the last byte written for a CR; when one is found
        // the whole content is moved into inBuffer, the collector is emptied and all 50 bytes of
        // inBuffer are returned as text. While no CR has arrived it returns null and keeps the
        // collected bytes.
        int p = receivedScaleData.position() - 1;
        int i = p;

        // look for CR/LF in the buffer
        while ((p > 0) && (receivedScaleData.get(p) != CR)) {
            p--;
        }

        // CR/LF is present
        if (receivedScaleData.get(p) == CR) {
            if (debugIntern) {System.out.println("checkBufferComplete: CR/LF present");}
            // position() is the number of collected bytes; clear() rewinds to 0 so the bulk get
            // copies bytes 0 to count-1, for example 9 bytes when the CR is the ninth.
            i = receivedScaleData.position();
            receivedScaleData.clear();
            // copy the whole answer, it contains spaces, -, CR and so on
            receivedScaleData.get(inBuffer, 0, i);
            // reset the buffer
            receivedScaleData.clear();
            // Resetting receivedBytes matches the emptied collector.
            receivedBytes = 0;
            return new String(inBuffer);
        }

        // no CR/LF present, return null
        return null;
    }

    /**
     * firstBytes must hold at least two characters, three when the second is '?'; from
     * inputAvailable it is the 50-character inBuffer text.
     */
    private int checkAnswerCode(String firstBytes)
    {
        // The result is SCALE_IS_OK when the first character is STX and SCALE_NOT_OK otherwise. A
        // '?' in second place overrides both.
        int ret = SCALE_IS_OK;
        if (debugIntern) {
            System.out.println("checkAnswerCode: firstBytes="
                    + convertString2HexString(firstBytes, receivedBytes));
        }

        if (firstBytes.charAt(0) == STX) {
            if (debugIntern) {System.out.println("checkAnswerCode: STABLE_WEIGHT_IS_OK");}
        } else // character is not STX
        {
            if (debugIntern) {System.out.println("checkAnswerCode: WEIGHT_IS_NOT_OK");}
            ret = SCALE_NOT_OK;
        }
        if (firstBytes.charAt(1) == '?') {
            // Example: a third character 'H' is 0x48, which has bit 0x08 set and gives
            // SCALE_OUTSIDE_ZERO_RANGE, while '@' (0x40) gives SCALE_NOT_OK.
            if ((firstBytes.charAt(2) & 0x08) > 0) {
                if (debugIntern) {System.out.println("checkAndConvertWeight: outside zero capture range");}
                ret = SCALE_OUTSIDE_ZERO_RANGE;
            } else {
                if (debugIntern) {System.out.println("checkAndConvertWeight: ERROR");}
                ret = SCALE_NOT_OK;
            }
        }
        return ret;
    }// checkAnswerCode end

    /**
     * Writes raw bytes under Sync after emptying receivedScaleData, so the bytes inputAvailable
     * collects next start a fresh answer; a write failure is logged and recorded but not passed to
     * the caller.
     */
    protected void dcalWrite(byte[] b, int length, int timeout)
    {
        writeTraceInformation("dcalWrite()" + convertByte2HexStringLength(b, length));
        // empty the receive buffer
        receivedScaleData.clear();
        synchronized (Sync) {
            try {
                dcal.write(b, 0, length, timeout);
            }
            catch (JposException je) {
                if (useCIMAdapter && jcim != null) {
                    jcim
                            .addMonitoringEntry(2,
                                    111, 0,
                                    "dcal.write throws exception",
                                    "");
                }
                writeTraceInformation("JposException at dcalWrite: " + je.getMessage());
            }
        }
    }

    /**
     * Each overload prints to System.out only when debugIntern is set and always logs at debug
     * level.
     */
    private void writeTraceInformation(String text)
    {
        if (debugIntern) {System.out.println(text);}
        logger.debug(text);
    }

    private void writeTraceInformation(String text, int number)
    {
        if (debugIntern) {System.out.println(text + number);}
        logger.debug("%s%d", text, number);
    }

    private void writeTraceInformation(String text, boolean bool)
    {
        if (debugIntern) {System.out.println(text + bool);}
        logger.debug("%s%b", text, bool);
    }

    /*****************************************************************************
     * Pad a String with leading zeros to four characters
     */
    protected String format(String number)
    {
        // Pads to four characters and keeps the last four: "7" gives "0007", and "12345" gives
        // "2345".
        number = "0000" + number;
        // cut off all but the last 4 characters
        number = number.substring(number.length() - 4);
        return number;
    }

    /**
     * Reads weight unit, maximum weight and the DMI switch from the service
     * configuration.
     */
    protected void getConfigurationStrings() throws JposException
    {
        // A "WN_" logical name sets the physical name and description; other names keep the values
        // from initializeMembers.
        if (logicalname.startsWith("WN_")) {
            physicalDeviceName = PHYSICAL_DEVICE_NAME;
            physicalDeviceDescription = physicalDeviceName + ", connected via COM port";
        } else {
            logger.debug("OpenService - cannot query property value (open name).");
        }
        // Both keys are required; a missing one is reported as JPOS_E_ILLEGAL.
        weightUnitString = serviceConfiguration.getValue("weightUnit");
        String maximumWeightString = serviceConfiguration.getValue("maximumWeight");
        if ((weightUnitString == null) || (maximumWeightString == null)) {
            traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "open-getConfigurationStrings(): missing property key 'weightUnit' or 'maximumWeight'."));
        }
        // Integer.decode accepts decimal, hex and octal forms: "15000" and "0x3A98" both give
        // 15000, and "010" gives 8. A non-numeric value throws NumberFormatException out of open.
        maximumWeight = Integer.decode(maximumWeightString);
        /*
            Possible values:
            GRAM Metric unit of weight. A gram is 1/1000 of a kilogram.
            KILOGRAM Metric unit of weight.
            OUNCE U.S.customary unit of weight. A pound is 16 ounces.
            POUND U.S.customary unit of weight. A pound is 16 ounces.
        */
        if (weightUnitString.equalsIgnoreCase("GRAM")) {
            // Matching ignores case, so "gram" and "Gram" both map to SCAL_WU_GRAM; any other text
            // leaves weightUnit at 0.
            weightUnit = ScaleConst.SCAL_WU_GRAM;
        } else if (weightUnitString.equalsIgnoreCase("KILOGRAM")) {
            weightUnit = ScaleConst.SCAL_WU_KILOGRAM;
        } else if (weightUnitString.equalsIgnoreCase("OUNCE")) {
            weightUnit = ScaleConst.SCAL_WU_OUNCE;
        } else if (weightUnitString.equalsIgnoreCase("POUND")) {
            weightUnit = ScaleConst.SCAL_WU_POUND;
        }
        else {weightUnit = 0;}
        logger.debug("weightUnit = %s", weightUnitString);
        logger.debug("maximumWeight = %d", maximumWeight);

        // "on" and "off" are matched without regard to case; an absent key means off, and any
        // other value is reported as JPOS_E_ILLEGAL.
        String value = serviceConfiguration.getValue("getDMIInfo");
        if (value != null) {
            if (value.equalsIgnoreCase("on")) {
                useCIMAdapter = true;
            } else if (value.equalsIgnoreCase("off")) {
                useCIMAdapter = false;
            } else {
                traceAndThrowJposExceptionInternal(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "open-getConfigurationStrings(): found illegal value for property key 'getDMIInfo'. "
                                + "(possible values are \"on\" or \"off\".)"));
            } } else { // if value == null it defaults to "off"
            useCIMAdapter = false;
        }
    }


    /**
     * Renders each character's low byte as " 0x" plus two hex digits, so "A\r" gives " 0x41 0x0d";
     * characters above 0xFF lose their high byte.
     */
    public String convertString2HexString(String hexStringBytes)
    {
        StringBuffer S2 = new StringBuffer();
        StringBuffer S3 = new StringBuffer(hexStringBytes);
        String S;
        for (int i = 0; i < hexStringBytes.length(); i++) {
            S = "0000" + Integer.toHexString(S3.charAt(i) & 0xff);
            S2.append(" 0x" + S.substring(S.length() - 2));
        }
        return S2.toString();
    }

    /**
     * Same rendering for the first length characters only; length must not exceed the string's
     * length.
     */
    public String convertString2HexString(String hexStringBytes, int length)
    {
        StringBuffer S2 = new StringBuffer();
        StringBuffer S3 = new StringBuffer(hexStringBytes);
        String S;
        for (int i = 0; i < length; i++) {
            S = "0000" + Integer.toHexString(S3.charAt(i) & 0xff);
            S2.append(" 0x" + S.substring(S.length() - 2));
        }
        return S2.toString();
    }

    /**
     * Byte-array form: {0x02, 0x57} gives " 0x02 0x57".
     */
    public String convertByte2HexString(byte[] hexStringBytes)
    {
        StringBuffer S2 = new StringBuffer();
        String S;
        for (int i0 = 0; i0 < hexStringBytes.length; i0++) {
            S = "0000" + Integer.toHexString(hexStringBytes[i0] & 0xff);
            S2.append(" 0x" + S.substring(S.length() - 2));
        }
        return S2.toString();
    }

    public String convertByte2HexStringLength(byte[] hexStringBytes, int length)
    {
        StringBuffer S2 = new StringBuffer();
        String S;
        // At most the first 25 bytes are rendered, even when length is larger.
        if (length > 25) {length = 25;}
        for (int i0 = 0; i0 < length; i0++) {
            S = "0000" + Integer.toHexString(hexStringBytes[i0] & 0xff);
            S2.append(" 0x" + S.substring(S.length() - 2));
        }
        return S2.toString();
    }

    /**
     * Splits a comma-separated configuration value into one byte array per entry by passing each
     * trimmed token to transformToByteArray. The first pass only counts tokens to size the result;
     * for example "1B, 0D" gives two entries, built from "1B" and "0D". A null value returns
     * defaultValue unchanged, and an empty string gives an array of length 0.
     */
    private byte[][] getControlStrings(String controlStringsFromConfig, byte[][] defaultValue)
    {
        byte[][] bret;
        int No;

        if (controlStringsFromConfig == null) {
            return defaultValue;
        }
        StringTokenizer st = new StringTokenizer(controlStringsFromConfig, ",");
        No = 0;
        while (st.hasMoreTokens()) {
            st.nextToken();
            No++;
        }
        bret = new byte[No][];

        st = new StringTokenizer(controlStringsFromConfig, ",");
        No = 0;
        while (st.hasMoreTokens()) {
            String s1 = st.nextToken().trim();
            bret[No] = transformToByteArray(s1);
            No++;

        }

        return bret;
    }

    //implementation of DMI & EventCallback interface
    public void errorOccurred(int errorCode, int errorCodeExtended, String info)
    {
        // Forwards the error codes and info to the monitoring adapter, only when monitoring is in
        // use.
        if (useCIMAdapter && jcim != null) {
            jcim.addMonitoringEntry(2, errorCode, errorCodeExtended, "errorOccurred", info);
        }
    }

    /******************************** public methods, called by dcal *********************************************/
    // The inputAvailable method can be called from any thread. Especially this can happen if a call to
    // readInput is active while the DS calls dcal.disable().
    public void inputAvailable(byte[] aBuf, int bytesRead)
    {
        // Runs on the DCAL's thread, at the same time as directIO, zeroScale and the pauses of a
        // synchronous readWeight, which read answer, scaleState and commandIsBusy.
        writeTraceInformation("inputAvailable; bytes read: ", bytesRead);
        // Each chunk is appended to receivedScaleData; once a CR completes an answer it is checked
        // by checkAnswerCode and checkAndConvertWeight, and a good weight becomes a DataEvent in
        // async mode and ends a pending GET_STANDSTILL_WEIGHT request.
        writeTraceInformation("inputAvailable: " + convertByte2HexStringLength(aBuf, bytesRead));

        // Holding Sync keeps this update from interleaving with dcalWrite or a synchronous
        // readWeight round; readWeight gives the monitor up only during its 100 ms waits.
        synchronized (Sync) {
            // scale is not busy, reset scaleState!
            if (!commandIsBusy) {scaleState = 0;}
            // While disabled, incoming bytes are dropped without being stored.
            if (!deviceEnabled) { // release may have been called
                writeTraceInformation("inputAvailable, but deviceEnabled=false; command=" + command);
                return;
            }
            scaleState = 0;

            // put read data into buffer - serial connection is often one byte at a time
            if (debugIntern) {System.out.println("receivedScaleData before: " + receivedScaleData);}
            try {
                // ByteBuffer.put transfers nothing when fewer than bytesRead of the 200 bytes
                // remain, so an overflowing chunk is lost as a whole, although receivedBytes below
                // still counts it.
                receivedScaleData.put(aBuf, 0, bytesRead); // put data into buffer
            } catch (BufferOverflowException boe) {
                if (useCIMAdapter && jcim != null) {
                    jcim.addMonitoringEntry(2, 0, 0, "buffer overflow at inputAvailable", "");
                }
                writeTraceInformation("Uups, a BufferOverflowException at: ", receivedScaleData.position());
            }

            receivedBytes = receivedBytes + bytesRead;
            // answer becomes null while no CR has arrived, which directIO treats as still waiting.
            answer = checkBufferComplete(bytesRead);

            if (answer == null) {return;}// if answer == null
            // check for error
            scaleState = checkAnswerCode(answer); // same as serial connection
            if (!(scaleState == SCALE_IS_OK)) {return;}
            scaleState = checkAndConvertWeight(); // same as serial connection
            // A complete answer whose weight does not parse ends the pending request, so a
            // synchronous readWeight leaves its polling loop at the next check.
            if (!(scaleState == WEIGHT_IS_OK)) {commandIsBusy = false;return;}
            // In async mode a weight whose weightPlain is a prefix of lastWeight is not queued
            // again.
            if (lastWeight.startsWith(weightPlain) && (asyncMode == true)) {
                return;
            }

            lastWeight = weightPlain;

            // Each queued event raises dataCount; preDataEvent lowers it again.
            if (asyncMode == true) {
                dataCount++;
                // if property AsyncMode is active, then the
                // caller wants to receive DataEvents only
                if (debug) {System.out.println("putEvent; dataCount = " + dataCount);}
                putEvent(new DataEvent(callbacks.getEventSource(), scaleWeight), null);

                // A full event queue makes this disable the DCAL so no more input arrives;
                // deviceEnabled stays true.
                if (eventQueueIsFull()) {
                    logger.warn("warning: eventqueue full, disabling scale");
                    if (dcal.isEnabled()) {
                        try {
                            dcal.disable();
                        } catch (JposException je) {
                            logger.error("can't disable (event queue full 2)");
                        }
                    }
                }
            } // if asyncMode

            // Only a weight request is completed here; for other commands commandIsBusy is left to
            // the waiting method.
            if (command[0] == GET_STANDSTILL_WEIGHT) {
                commandIsBusy = false; // we received the command
            }
        }
    }

    // Transforms the integer number of the scale states
    // to a plain text
    private String convertScaleState(int state)
    {
        String S = "";
        // Any state other than WEIGHT_IS_OK maps to the same text.
        switch (state) {
            case WEIGHT_IS_OK:
                S = "Balance is ok";
                break;
            default:
                S = "Weight is not ok";
                break;
        }
        return S;
    }

    /**
     * Second-of-minute field of the current local time, 0 to 59; readCommand pairs it with
     * getCurrentTimeMilliseconds.
     */
    public int getCurrentTimeSeconds()
    {
        GregorianCalendar time;
        int i;

        time = new GregorianCalendar();
        i = time.get(Calendar.SECOND);
        return (i);
    }

    /**
     * Millisecond field, 0 to 999, taken from a separate calendar, so it may belong to a slightly
     * later instant than a preceding getCurrentTimeSeconds call.
     */
    public int getCurrentTimeMilliseconds()
    {
        GregorianCalendar time;
        int i;

        time = new GregorianCalendar();
        i = time.get(Calendar.MILLISECOND);
        return (i);
    }

    @Override
    public void deleteInstance() {
    }

    public void statusUpdateOccurred(int data) {
    }

    /**
     * Base-class hook for a DataEvent: it clears dataEventEnabled, lowers dataCount and, with
     * AutoDisable set, clears deviceEnabled, after which inputAvailable drops incoming bytes.
     */
    @Override
    protected boolean preDataEvent(Object source, DataEvent e) {
        if (autoDisable) {
            deviceEnabled = false;
        }
        dataEventEnabled = false;
        dataCount--;
        return true;
    }

    /**
     * Status updates are not offered, so StatusNotify access and getScaleLiveWeight throw
     * JPOS_E_ILLEGAL directly, without the monitoring entry that the other rejections add.
     */
    @Override
    public boolean getCapStatusUpdate() throws JposException {
        return false;
    }

    @Override
    public int getScaleLiveWeight() throws JposException {
        // ScaleService113.getScaleLiveWeight not yet supported
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "getScaleLiveWeight() is not yet supported!");
    }

    @Override
    public int getStatusNotify() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "capStatusUpdate is false!");
    }

    @Override
    public void setStatusNotify(int statusNotify) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "capStatusUpdate is false!");
    }

    /**
     * ZeroValid stays false; setZeroValid is rejected.
     */
    @Override
    public boolean getZeroValid() throws JposException {
        return false;
    }

    @Override
    public void setZeroValid(boolean zeroValid) throws JposException {
        // ScaleService113.setZeroValid not yet supported
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "setZeroValid() is not yet supported!");
    }
} // End of class
