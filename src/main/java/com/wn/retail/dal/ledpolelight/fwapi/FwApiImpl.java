package com.wn.retail.dal.ledpolelight.fwapi;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113base.comm.Comm;
import com.wn.retail.jpos113base.comm.CommException;
import com.wn.retail.jpos113base.comm.IComm;

import java.util.Map;

import jpos.JposConst;
import jpos.JposException;

/**
 * Provides high level access to the PoleLight.
 */
public class FwApiImpl {

	/**
	 * Named LED state value for illumination in green color only.
	 */
	public static final int LED_GREEN = 1;

	/**
	 * Named LED state value for illumination in red color only.
	 */
	public static final int LED_RED = 2;

	/**
	 * Named LED state value for illumination in red and green.
	 * As a result the LED will shine in yellow color.
	 */
	public static final int LED_YELLOW = 3;

	/**
	 * Named LED state value for no illumination.
	 */
	public static final int LED_OFF = 0;

	/** The device representation. initially not yet allocated. set at {@link #open()}. */
	private IComm commDevice = null;

	/** The configuration: name of the port to which the PoleLight is connected. */
	private final String confPortName;

	/** Flag if the port (device) has been opened. */
	private boolean isOpened = false;

	/** The WNLogger instance to use for logging. */
	private final WNLogger logger;


	/**
	 * Constructor, receiving the configuration and the logger to use.
	 *
	 * @param configuration
	 * @throws JposException in case mandatory configuration properties are missing or are invalid.
	 */
	public FwApiImpl(Map configuration, WNLogger myLogger) throws JposException {
		logger = myLogger;

		// read and validate configuration
		{
			// Only null is rejected; an empty port name passes here and is first used by Comm at
			// open(). A non-String value fails the cast with ClassCastException.
			confPortName = (String) configuration.get("port");
			if (confPortName == null) {
				// config error: mandatory setting is missing or empty
				throw new JposException(JposConst.JPOS_E_FAILURE, "missing mandatory property 'port' in configuration");
			}

			if(logger != null) trace_User_Method("FwApiImpl ctor called with configuration: port="+confPortName);
		}
	}

	/**
	 * Initializes and opens the device for use. If the device is already opened this will throw a {@link JposException}.
	 * @throws JposException in case the communication with the device cannot get initialized.
	 */
	public void open() throws JposException {
		trace_User_Method("FwApiImpl.open() called");
		if (isOpened) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "device is already opened");
		}
		try {
			if(logger != null) trace_User_Method("calling open(): port="+confPortName);
			commDevice = new Comm(confPortName);

			// Set only after Comm was built, so a failed open leaves the object closed and open()
			// can be tried again.
			isOpened = true;
		} catch (CommException ce) {
			try {
				// When the Comm constructor throws, commDevice still holds its previous value; any
				// such instance is closed and the reference dropped.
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

	/**
	 * Stops and closes the device. If the device is already closed, this won't do anything.
	 * An exception which appears while closing the device is suppressed but logged to the {@link WNLogger} if available.
	 * @throws JposException There are currently no exceptions thrown.
	 */
	public void close() throws JposException {
		trace_User_Method("FwApiImpl.close() called");
		if (isOpened) {
			try {
				// isOpened is cleared and the reference is dropped whether or not close succeeds.
				commDevice.close();
			} catch (CommException ce) {
				if(logger != null) trace_User_Exception("ignored exception at close(): " + commExceptionToString(ce));
			} finally {
				isOpened = false;
				commDevice = null;
			}
		}
	}

	/**
	 * Sets the LED color for the PoleLight.
	 * @param color the new state/color as can be one of the defined <code>LED_...</code> constants.
	 * @throws JposException if the device is not opened or an illegal color value is given, or an error occurred
	 * while writing to the port.
	 */
	public void setLedColor(final int color) throws JposException {
		trace_User_Method("FwApiImpl.setLedColor("+color+") called");
		if(!isOpened) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		try {
			// DTR drives the green element and RTS the red one, and the constants follow the same
			// bits: LED_YELLOW (3) is LED_GREEN (1) plus LED_RED (2), so both lines go high.
			switch (color) {
			case LED_GREEN:
				commDevice.setDTR(true);
				commDevice.setRTS(false);
				break;
			case LED_RED:
				commDevice.setDTR(false);
				commDevice.setRTS(true);
				break;
			case LED_YELLOW:
				commDevice.setDTR(true);
				commDevice.setRTS(true);
				break;
			case LED_OFF:
					commDevice.setDTR(false);
					commDevice.setRTS(false);
				break;
			default:
				// This JposException is not a CommException, so it passes the catch below
				// unchanged with E_ILLEGAL, and neither line has been touched.
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal color was given: " + color);
			}
		} catch (CommException ce) {
			// A failure on the second call leaves the first line already changed, so the LED may
			// show a mix until the next successful call.
			StringBuffer sb = new StringBuffer("setLedColor("+color+") failed due to ");
			sb.append(commExceptionToString(ce));
			if(logger != null) trace_User_Exception(sb.toString());
			throw new JposException(JposConst.JPOS_E_FAILURE, sb.toString());
		}
	}


	/**
	 * Attempts to match the exception to a textual description for logging.
	 * @param ce exception to create a textual description for.
	 * @return textual description of the exception.
	 */
	private String commExceptionToString(final CommException ce) {
		StringBuffer sb = new StringBuffer("CommException(error=0x");
		// Example: an error code of 12 prints as "0xC"; a negative code prints as eight hex
		// digits, -1 giving "0xFFFFFFFF".
		sb.append(Integer.toHexString(ce.getErrorCode()).toUpperCase());
		sb.append(", nativeError=0x");
		sb.append(Integer.toHexString(ce.getNativeErrorCode()).toUpperCase());
		sb.append("): ");
		sb.append(ce.getMessage());
		return sb.toString();
	}

	//=====================================================================================================================
	// Helper methods for output and tracing
	//---------------------------------------------------------------------------------------------------------------------

	private void trace_User_Method(final String msg) {
		if (logger != null) logger.debug(msg);
	}

	private void trace_User_Exception(final String msg) {
		logger.error(msg);
	}

	//---------------------------------------------------------------------------------------------------------------------
	// helper methods end
	//=====================================================================================================================
}
