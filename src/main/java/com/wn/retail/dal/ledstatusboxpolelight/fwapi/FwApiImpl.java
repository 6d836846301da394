package com.wn.retail.dal.ledstatusboxpolelight.fwapi;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.CommException;
import com.wn.retail.jpos113base.comm.IComm;

import java.util.Map;

import jpos.JposConst;
import jpos.JposException;

/**
 * Drives the LED status box over a serial line by writing one-letter color commands; a sequence of
 * letters is closed by a single CR LF.
 */
public class FwApiImpl {

    /**
     * port state as: closed, disconnected, idle or error
     */
    public enum PORT_STATE {
            CLOSED,
            /**
             * DISCONNECTED and ERROR are set only by a failed write. setLedState accepts only
             * IDLE, so after either state it refuses every call until close() and open() reset the
             * port.
             */
            DISCONNECTED, //@TODO write reconnect thread
            IDLE,
            ERROR
    }

    /**
     * full colors as: off, red, green, yellow, blue or white
     */
    public enum LED_STATE {
            OFF,
            GREEN_ONLY,
            RED_ONLY,
            YELLOW_ONLY,
            BLUE_ONLY,
            WHITE_ONLY
    }

    /**
     * The device representation. initially not yet allocated. set at {@link #open()}.
     */
    private IComm commDevice = null;

    /** The configuration: name of the port to which the device is connected. */
    private final String confPortName;

    /** The WNLogger instance to use for logging. */
    private final WNLogger logger;

    // serial communication parameter
    private static final int baudrate   = 9600;
    /**
     * Passed in this order to setSerialPortParams at open().
     */
    private static final int dataBits   = 8;
    private static final int stopBits   = 1;
    private static final int parity     = 1;
    private static final int protocol   = 0;

    // set after a write error, so the port error gets cleared before the next write
    private boolean restoreError = false;

    /**
     * Guards commDevice and commState in open(), close() and getState(); write() holds it only
     * around the CLOSED check and the error states.
     */
    private Object syncCommState = new Object();
    private PORT_STATE commState = PORT_STATE.CLOSED;

    private Boolean confConvertBlueToYellow = true;

    // each command has to end with CR LF
    private static final String CMD_LED_OFF     = "A";
    private static final String CMD_LED_GREEN   = "G";
    private static final String CMD_LED_RED     = "R";
    private static final String CMD_LED_BLUE    = "B";
    private static final String CMD_LED_END_COMMAND = "\r\n";

    // the default timeout for a command
    private static final int commandTimeout = 1000;


    /**
     * Constructor, receiving the configuration and the logger to use.
     *
     * @param configuration
     * @throws JposException in case mandatory configuration properties are missing or are invalid.
     */
    public FwApiImpl(Map<String, String> configuration, WNLogger myLogger) throws JposException {
            logger = myLogger;

            // read and validate configuration
            confPortName = configuration.get("port");
            if (confPortName == null) {
                    // config error: mandatory setting is missing or empty
                    throw new JposException(JposConst.JPOS_E_FAILURE, "missing mandatory property 'port' in configuration");
            }

            // new Boolean(String) is true only for "true" in any letter case; a missing or any
            // other value gives false, so the initial true never survives the constructor.
            confConvertBlueToYellow = new Boolean(configuration.get("convertBlueToYellow"));

            if(logger != null) trace_User_Method("FwApiImpl ctor called with configuration: port="+confPortName);
    }

    /**
     * Initializes and opens the device for use. If the device is already opened this will throw a {@link JposException}.
     * @throws JposException in case the communication with the device cannot get initialized.
     */
    public void open() throws JposException {
        synchronized (syncCommState) {
            trace_User_Method("FwApiImpl.open() called");
            // A non-null commDevice marks the port as opened; close() always resets it to null.
            if (commDevice != null) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "device is already opened");
            }
            try {
                    if(logger != null) trace_User_Method("calling open(): port="+confPortName);
                    commDevice = new Comm(confPortName, commandTimeout, "FwApiImpl_LedStatusbox");
                    // If this throws, commDevice is already set and gets closed in the catch
                    // below.
                    commDevice.setSerialPortParams(baudrate, dataBits, stopBits, parity, protocol);
                    // IDLE only after both the port and its parameters were set up.
                    commState = PORT_STATE.IDLE;
            } catch (CommException ce) {
                    try {
                            if(commDevice!=null) commDevice.close();
                    } catch (Exception e) {
                            // ignore exceptions already having an exception - just ensure all resources got freed
                    } finally {
                            commDevice = null;
                    }
                    StringBuffer sb = new StringBuffer("open() failed due to ");
                    sb.append(commExceptionToString(ce));
                    if(logger != null) trace_User_Exception(sb.toString());
                    throw new JposException(JposConst.JPOS_E_FAILURE, sb.toString());
            }
        }
    }

    /**
     * Stops and closes the device. If the device is already closed, this won't do anything.
     * An exception which appears while closing the device is suppressed but logged to the {@link WNLogger} if available.
     * @throws JposException There are currently no exceptions thrown.
     */
    public void close() throws JposException {
            trace_User_Method("FwApiImpl.close() called");
            synchronized (syncCommState) {
                    try {
                            // The finally below always leaves the object closed, so open() works
                            // again even after a close error.
                            if (commDevice != null) commDevice.close();
                    } catch (CommException ce) {
                            if(logger != null) trace_User_Exception("ignored exception at close(): " + commExceptionToString(ce));
                            // @todo: really ignore - or raise api exception then?
                    } finally {
                            commDevice = null;
                            commState = PORT_STATE.CLOSED;
                    }
            }
    }

    /**
     * Write the buffer to the port, device.
     *
     * @param buffer
     *            Containing the buffer to write
     * @param timeout
     *            Timeout (&gt; 0)
     * @throws JposException
     */
    private void write(byte[] buffer, int timeout) throws JposException {

        // The lock covers only this check and the copy of the device; the write below runs without it.
        final IComm device;
        synchronized (syncCommState) {

            // check if we are not closed and as so disconnected!
            if (commState == PORT_STATE.CLOSED) {
                throw new JposException(JposConst.JPOS_E_CLOSED, "communication with device is closed");
            }
            device = commDevice;
        }

        // send, disconnect if an exception occurres and try to send the data
        try {
            // we want to be at least in this state!
            if (restoreError) clearError();

            // write out data and check if all data has been written
            int ret = device.write(buffer, 0, buffer.length, timeout);
            // A short write throws JposException, which the CommException catch does not see, so
            // commState and restoreError stay as they were.
            if (ret != buffer.length) {
                throw new JposException(JposConst.JPOS_E_OFFLINE, "IOAdapterSimpleComm.write(): could not write the complete buffer! write.ret="+ret+", while writeBuffer.length="+buffer.length+"... device is offline?");
            }

            // set back to ready state
            synchronized (syncCommState) {
                if (commState != PORT_STATE.CLOSED) commState = PORT_STATE.IDLE;
            }

        } catch (CommException ce) {
            restoreError = true;
            synchronized (syncCommState) {
                // error code 12: timeout
                if (ce.getErrorCode() == 12) {
                    if (commState != PORT_STATE.CLOSED) commState = PORT_STATE.DISCONNECTED;
                    // The number in the message holds the error code in the low 16 bits and the
                    // native code in the high 16: error 12 with native 5 gives 12 + (5 << 16) =
                    // 327692. A native code with bit 15 set prints as negative.
                    throw new JposException(
                            JposConst.JPOS_E_OFFLINE,
                            "send data failed: timeout error, seems to be offline "
                            + (((ce.getErrorCode() & 0xFFFF) | ((ce.getNativeErrorCode() & 0x0000FFFF) << 16)))
                            + " error: write error for port '"
                            + confPortName
                            + "' :" + ce.getMessage(),
                            ce);
                } else {
                    if (commState != PORT_STATE.CLOSED) commState = PORT_STATE.ERROR;
                    throw new JposException(
                            JposConst.JPOS_E_FAILURE,
                            "send data failed: "
                            + (((ce.getErrorCode() & 0xFFFF) | ((ce.getNativeErrorCode() & 0x0000FFFF) << 16)))
                            + " error: write error for port '"
                            + confPortName
                            + "' :" + ce.getMessage(),
                            ce);
                }
            }
        }
    }

    public PORT_STATE getState() {
        // Read under the lock, so callers get one consistent value.
        synchronized (syncCommState) {
            return commState;
        }
    }

    private void clearError() {

        if (!restoreError) return;
        try {
            if (commDevice != null) {
                commDevice.clearError();
            }
            // restoreError stays true when clearError() fails, so the clear is tried again before
            // the next write.
            restoreError = false;
        } catch (CommException e) {
            // no error while restore, just take it easy
        }
    }

    /**
     * Sets the LED state.
     * @param state the new state as can be one of the defined {@link LED_STATE} values.
     *
     * @throws JposException if the device is not opened or an illegal color value is given, or an error occurred
     * while writing to the port.
     *
     * TODO: change to new mode where a flashing thread runs...
     */
    public void setLedState(final LED_STATE state) throws JposException {
            trace_User_Method("FwApiImpl.setLedState("+state+") called");

            if(commState != PORT_STATE.IDLE) {
                    throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
            }

            try {
                    // Every color first sends OFF without CR LF, then its color letters; only the
                    // last letter gets CR LF. Example: WHITE_ONLY writes "A", "R", "G", "B" and
                    // "\r\n" as five separate writes.
                    switch (state) {
                        case OFF:
                            sendLedCommand(CMD_LED_OFF, true);
                            break;
                        case RED_ONLY:
                            sendLedCommand(CMD_LED_OFF, false);
                            sendLedCommand(CMD_LED_RED, true);
                            break;
                        case GREEN_ONLY:
                            sendLedCommand(CMD_LED_OFF, false);
                            sendLedCommand(CMD_LED_GREEN, true);
                            break;
                        case YELLOW_ONLY:
                            // With confConvertBlueToYellow true, yellow is mixed from red and
                            // green; when false, YELLOW_ONLY sends exactly what BLUE_ONLY sends.
                            if (confConvertBlueToYellow) {
                                sendLedCommand(CMD_LED_OFF, false);
                                sendLedCommand(CMD_LED_RED, false);
                                sendLedCommand(CMD_LED_GREEN, true);
                            } else {
                                sendLedCommand(CMD_LED_OFF, false);
                                sendLedCommand(CMD_LED_BLUE, true);
                            }
                            break;
                        case BLUE_ONLY:
                            sendLedCommand(CMD_LED_OFF, false);
                            sendLedCommand(CMD_LED_BLUE, true);
                            break;
                        case WHITE_ONLY:
                            sendLedCommand(CMD_LED_OFF, false);
                            sendLedCommand(CMD_LED_RED, false);
                            sendLedCommand(CMD_LED_GREEN, false);
                            sendLedCommand(CMD_LED_BLUE, true);
                            break;
                        // Not reachable with the current enum values; a null state fails earlier
                        // with NullPointerException at the switch.
                        default:    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Currently unsupported color was given: " + state);
                    }

            } catch (JposException ce) {
                    // Every JposException from the writes, including E_OFFLINE, is rethrown as
                    // E_FAILURE; the original code survives only in the message text.
                    StringBuffer sb = new StringBuffer("setLedColor("+state+") failed due to ");
                    sb.append(jposExceptionToString(ce));
                    if(logger != null) trace_User_Exception(sb.toString());
                    throw new JposException(JposConst.JPOS_E_FAILURE, sb.toString());
            }
    }

    /**
     * Send the led state command
     * @param cmd   the char for the color (as e.g. G for green)
     * @param isEndCommand   will add the CMD_LED_END_COMMAND to the command
     * @throws JposException
     */
    private void sendLedCommand(String cmd, boolean isEndCommand) throws JposException {
        // Uses the platform default charset, which encodes these ASCII letters as one byte each.
        // If the second write fails, the letter has been sent without its CR LF.
        write(cmd.getBytes(), commandTimeout);
        if (isEndCommand) write(CMD_LED_END_COMMAND.getBytes(), commandTimeout);
    }

    /**
     * Attempts to match the exception to a textual description for logging.
     * @param ce exception to create a textual description for.
     * @return textual description of the exception.
     */
    private String commExceptionToString(final CommException ce) {
            StringBuffer sb = new StringBuffer("CommException(error=0x");
            sb.append(Integer.toHexString(ce.getErrorCode()).toUpperCase());
            sb.append(", nativeError=0x");
            sb.append(Integer.toHexString(ce.getNativeErrorCode()).toUpperCase());
            sb.append("): ");
            sb.append(ce.getMessage());
            return sb.toString();
    }

    /**
     * Attempts to match the exception to a textual description for logging.
     * @param je exception to create a textual description for.
     * @return textual description of the exception.
     */
    private String jposExceptionToString(final JposException je) {
            StringBuffer sb = new StringBuffer("JposException(errorCode=");
            sb.append(je.getErrorCode());
            sb.append(", errorCodeExtended=");
            sb.append(je.getErrorCodeExtended());
            sb.append("): ");
            sb.append(je.getMessage());
            return sb.toString();
    }

//====================================================================================================================
//Helper methods for output and tracing
//----------------------------------------------------------------------------------------------------------------------

    private void trace_User_Method(final String msg) {
            if (logger != null) logger.debug(msg);
    }

    private void trace_User_Exception(final String msg) {
            logger.error(msg);
    }

//----------------------------------------------------------------------------------------------------------------------
//helper methods	 end
//====================================================================================================================
}
