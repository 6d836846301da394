package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener{
	public static final String SVN_REVISION = "$Revision: 5865 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2011-06-14 19:44:04#$";

	private static final byte[] GET_DEVICE_STATUS                                = { 0x02, 0x00, 0x03, (byte)'C', '1', '0' } ;
	private static final byte[] GET_SENSORS_STATUS                               = { 0x02, 0x00, 0x03, (byte)'C', '1', '1' } ;
	private static final byte[] GET_SENSORS_LEVEL                                = { 0x02, 0x00, 0x03, (byte)'C', 'L', '0' } ;
	private static final byte[] SET_INSERTION_PERMISSION                         = { 0x02, 0x00, 0x06, (byte)'C', ':', '5', '1', '0', '1' } ;
	private static final byte[] SET_INSERTION_DENIAL                             = { 0x02, 0x00, 0x03, (byte)'C', ':', '1' } ;
	private static final byte[] SET_HEADS_READONLY                               = { 0x02, 0x00, 0x06, (byte)'C', 'N', '2', '1', '1', '1' } ;
	private static final byte[] GET_MAG_ISO_T1                                   = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '1' } ;
	private static final byte[] GET_MAG_ISO_T2                                   = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '2' } ;
	private static final byte[] GET_MAG_ISO_T3                                   = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '3' } ;
	private static final byte[] GET_MAG_ISO_T1_T2_T3                             = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '7' } ;
	private static final byte[] GET_MAG_ISO_T1_T2                                = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '4' } ;
	private static final byte[] GET_MAG_ISO_T1_T3                                = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '5' } ;
	private static final byte[] GET_MAG_ISO_T2_T3                                = { 0x02, 0x00, 0x04, (byte)'C', '6', 'p', '6' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE                   = { 0x02, 0x00, 0x03, (byte)'C', 'V', '0' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE_ICC               = { 0x02, 0x00, 0x03, (byte)'C', 'V', '1' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE_SAM               = { 0x02, 0x00, 0x03, (byte)'C', 'V', '2' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO                  = { 0x02, 0x00, 0x06, (byte)'C', 'u', '0', '0', '3', '1' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_ICC   = { 0x02, 0x00, 0x04, (byte)'C', 'u', '1', '1' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_SAM   = { 0x02, 0x00, 0x04, (byte)'C', 'u', '1', '2' } ;
	private static final byte[] GET_DEVICE_DESCRIPTOR_OPTIONS                    = { 0x02, 0x00, 0x03, (byte)'C', 'N', '0' } ;
	private static final byte[] GET_DEVICE_LIFE_COUNTER_READ                     = { 0x02, 0x00, 0x03, (byte)'C', 'M', '0' } ;
	private static final byte[] GET_DEVICE_CAPTURED_CARDS                        = { 0x02, 0x00, 0x03, (byte)'C', 'Q', '0' } ;
	private static final byte[] RESET_DEVICE_CAPTURED_CARDS                      = { 0x02, 0x00, 0x03, (byte)'C', 'Q', '1' } ;
	private static final byte[] EJECT_CARD                                       = { 0x02, 0x00, 0x03, (byte)'C', '3', '0' } ;
	private static final byte[] EJECT_CARD_REAR                                  = { 0x02, 0x00, 0x03, (byte)'C', '3', '1' } ;
	private static final byte[] REINTAKE_CARD_EJECT_REAR                         = { 0x02, 0x00, 0x03, (byte)'C', '4', '1' } ;
	private static final byte[] CANCEL_REQUEST                            		 = { 0x01, 0x00, 0x01, (byte)'E' } ;

	// --- Begin MSR Class and Instance Properties ---

	protected String deviceServiceDescription;

	protected int deviceServiceVersion;

	protected String physicalDeviceDescription;

	protected String physicalDeviceName;

	protected String logicalname;

	protected boolean capISO;

	protected boolean capJISOne;

	protected boolean capJISTwo;

	protected boolean capTransmitSentinels;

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

	protected byte[] track1Data;

	protected byte[] track1DiscretionaryData;

	protected byte[] track2Data;

	protected byte[] track2DiscretionaryData;

	protected byte[] track3Data;

	protected byte[] track4Data;

	protected int tracksToRead;

	protected boolean transmitSentinels;

	// --- End MSR Class and Instance Properties ---

	private JavaCIMAdapter jcim = null;

	private boolean getCIMData = false;

	protected static final String traceModule = "DS-WNMSRV2X";

	/**
	 * Boolean.getBoolean reads the system property once, at class load. It is true only when the
	 * property equals "true", ignoring case. Changing the property later has no effect.
	 */
	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");

	static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern");

	private boolean readThreadIsRunning;

	private MSRV2XAsyncThread readThread = null;

	private OSServiceConfiguration serviceConfiguration;

	private int trackPriority;

	private boolean track1ExtendedCheck;

	private int duration;

	private int frequency;

	private boolean beepEnabled;

	private int readTimeout;

	private String readCardMode;

	private String cardProcessPowerFailure;

	private String cardProcessReset;

	/** Wait time for reconnect */
	private static final int TIMEOUT_FOR_RECONNECT = 1000;

	/** DCAL device */
	protected IRetailDevice dcal;

	/**
	 * Filled by the first enable and refreshed on disable. Its values are copied into the CIM
	 * inventory as strings.
	 */
	private deviceInformationMSR_V2X deviceInfo = new deviceInformationMSR_V2X();

	protected int track1Len;

	protected int track2Len;

	protected int track3Len;

	protected int track4Len;

	protected int track1DiscretionaryLen;

	protected int track2DiscretionaryLen;

	private boolean firstEnable;

	protected int lastState;

	protected int lastPowerState;

	protected boolean isArmed;

	/**
	 * Starts as true, so the first disable ejects the card and refreshes the counters.
	 */
	private boolean reConnectedSuccessful = true;

	/**
	 * Claim timeout in milliseconds, default 1000.
	 */
	private int claimTimeout = 1000;

	private long setInsertionStopTime = 0L;

	private boolean isMonitoringInsertion = false;

	private boolean isMonitoringInsertionCancelled = false;

	private boolean isMonitoringInsertionForever = false;

	private boolean isMonitoringInsertionStopped = false;

	/**
	 * These two commands are not final and have no initializer here. They must be assigned before
	 * setDeviceEnabled(true) sends them.
	 */
	private byte[] RESET_INITIAL_DEVICE;

	private byte[] RESET_INITIAL_DEVICE_NO_MVMNT;

	private static final byte SURNAME = 1;

	private static final byte FIRSTNAME = 2;

	private static final byte MIDDLENAME = 3;

	private static final byte TITLE = 4;

	public WNMSR_V2X() {
		// initializeMembers() runs after the base constructor in both constructors, so both fill
		// the same fields.
		super("DS-WNMSRV2X", true);
		initializeMembers();
	}

	public WNMSR_V2X(WNLogger logger) {
		super(logger, true);
		initializeMembers();
	}

	public boolean getAutoDisable() throws JposException {
		throwExceptionIfNotOpened("getAutoDisable()");
		trace_User_Method("getAutoDisable() returns " + autoDisable);
		return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {
		// The call is traced before the open check, so a rejected attempt still appears in the
		// trace.
		trace_User_Method("setAutoDisable(" + autoDisable + ")");
		throwExceptionIfNotOpened("setAutoDisable(" + autoDisable + ")");
		if (this.autoDisable != autoDisable) {
			this.autoDisable = autoDisable;
		}
		trace_User_Method("setAutoDisable(...) returns");
	}

	public int getCapPowerReporting() throws JposException {
		throwExceptionIfNotOpened("getCapPowerReporting()");
		trace_User_Method("getCapPowerReporting() returns "
				+ getStringDescription("capPowerReporting", capPowerReporting));
		return capPowerReporting;
	}

	public String getCheckHealthText() throws JposException {
		throwExceptionIfNotOpened("getCheckHealthText()");
		trace_User_Method("getCheckHealthText() returns " + checkHealthText);
		return checkHealthText;
	}

	public boolean getClaimed() throws JposException {
		throwExceptionIfNotOpened("getClaimed()");
		trace_User_Method("getClaimed() returns " + claimed);
		return claimed;
	}

	public int getDataCount() throws JposException {
		throwExceptionIfNotOpened("getDataCount()");
		trace_User_Method("getDataCount() returns " + dataCount);
		return dataCount;
	}

	public boolean getDataEventEnabled() throws JposException {
		throwExceptionIfNotOpened("getDataEventEnabled()");
		trace_User_Method("getDataEventEnabled() returns " + dataEventEnabled);
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		trace_User_Method("setDataEventEnabled(" + dataEventEnabled + ")");
		throwExceptionIfNotOpened("setDataEventEnabled(" + dataEventEnabled + ")");
		if (this.dataEventEnabled != dataEventEnabled) {
			this.dataEventEnabled = dataEventEnabled;
			// Queued events are pushed only on a false-to-true change. Setting true again while
			// already true does nothing.
			if (dataEventEnabled) {
				checkEvents();
			}
		}
		trace_User_Method("setDataEventEnabled(...) returns");
	}

	public boolean getDeviceEnabled() throws JposException {
		throwExceptionIfNotOpened("getDeviceEnabled()");
		trace_User_Method("getDeviceEnabled() returns " + deviceEnabled);
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		trace_User_Method("setDeviceEnabled(" + deviceEnabled + ")");
		throwExceptionIfNotOpened("setDeviceEnabled()");
		throwExceptionIfNotClaimed("setDeviceEnabled()");
		if (this.deviceEnabled != deviceEnabled) {
			// The flag is set before dcal.enable() is called. The catch block below clears it
			// again, so a failed enable leaves the service reported as disabled.
			this.deviceEnabled = deviceEnabled;
			if (deviceEnabled) {
				try {
					dcal.enable();
				} catch (JposException e) {
					// The device may be partly enabled after a failed enable, so it is disabled
					// again before the exception is passed on. A second failure is only traced,
					// which keeps the original exception as the one thrown.
					if (dcal.isEnabled()) {
						try {
							dcal.disable();
						} catch (JposException e2) {
							trace_User_Exception("setDeviceEnabled(" + deviceEnabled
									+ "): dcal.disable has thrown exception (after dcal.enable has thrown exception)");
						}
					}
					this.deviceEnabled = false;
					traceAndThrowExceptionFromDCAL(e, "setDeviceEnabled(): dcal.enable failed");
				}
				// Monitoring and inventory entries are written only when CIM data collection is on
				// and an adapter exists.
				if (getCIMData && jcim != null) {
					jcim.addMonitoringEntry(1, 0, 3, "MSR is enabled", "");
				}
				// in "retail" mode the device is reset with card movement; otherwise a reset
				// without movement is tried first and the reset with movement only on failure
				boolean successfulReset = false;
				MSRV2XMessage messageReceived = new MSRV2XMessage();
				// The loop ends only when a reset succeeds, so enabling does not return until the
				// device accepts one. Each failed attempt sends a cancel request and waits 500 ms
				// before the next attempt. Only the "retail" branch and the final fallback report
				// status 2004.
				while (!successfulReset) {
					// The mode is compared case-insensitively. Any value other than "retail" takes
					// the path that tries a reset without card movement first.
					if (readCardMode.compareToIgnoreCase("retail") == 0) {
						messageReceived = sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
						if (messageReceived.isPositive()) {
							statusUpdateOccurred(2001);
							successfulReset = true;
						} else {
							statusUpdateOccurred(2004);
							trace_User_Exception("setDeviceEnabled(" + deviceEnabled
									+ "): reset the CHD error\n-->Send cancel request before mechanical reset");
							sendCommand(CANCEL_REQUEST, "Cancel request");
							try {
								Thread.sleep(500L);
							} catch (Exception e) {
							}
						}
					} else {
						messageReceived = sendCommand(RESET_INITIAL_DEVICE_NO_MVMNT, "reset the CHD");
						if (messageReceived.isPositive()) {
							statusUpdateOccurred(2001);
							successfulReset = true;
						} else {
							trace_User_Exception("setDeviceEnabled(" + deviceEnabled
									+ "): reset the CHD error\n-->Send cancel request before mechanical reset");
							sendCommand(CANCEL_REQUEST, "Cancel request");
							try {
								Thread.sleep(500L);
							} catch (Exception e) {
							}
							// Fallback after a failed reset without movement. The cancel and the
							// 500 ms pause come first, so the reset with movement is not sent
							// while the previous command may still be pending.
							if (sendCommand(RESET_INITIAL_DEVICE, "reset the CHD").isPositive()) {
								statusUpdateOccurred(2001);
								successfulReset = true;
							} else {
								statusUpdateOccurred(2004);
							}
						}
					}
				}
				// Any earlier arming is dropped after the reset. The heads are then set to
				// read-only, and a failure there is reported but does not abort enabling.
				isArmed = false;
				if (!sendCommand(SET_HEADS_READONLY, "set heads to read-only").isPositive()) {
					statusUpdateOccurred(2004);
				}
				checkDeviceStatus();
				// Static device data is read only on the first successful enable. Captured-card
				// and life counters are read here once and again on every disable.
				if (firstEnable) {
					getStaticDeviceInformation();
					firstEnable = false;
					if (debug) {
						System.out.println("DEVICE CONFIGURATION:  " + deviceInfo.getInfoString());
					}
					getCapturedCardsNumber();
					getLifeCounterRead();
					if (getCIMData && jcim != null) {
						jcim.setInventoryEntry("DEVICE_FIRMWARE_DATE", "" + deviceInfo.releaseDate + "");
						jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION",
								"" + deviceInfo.versionNumber + "." + deviceInfo.releaseNumber + "");
						jcim.setInventoryEntry("DEVICE_SERIAL_NUMBER", "" + deviceInfo.serialNumber + "");
						jcim.setInventoryEntry("STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "");
						jcim.setInventoryEntry("STAT_C_MAGNETIC_HEAD_PASSINGS",
								"" + deviceInfo.magHeadPassingNumber + "");
						jcim.setInventoryEntry("STAT_C_SHUTTER_OPEN", "" + deviceInfo.shutterOpenNumber + "");
						jcim.setInventoryEntry("STAT_C_IC_CONTACT_PRESS", "" + deviceInfo.ICContactPressNumber + "");
						jcim.setInventoryEntry("STAT_C_ISO1_READ_ERRORS", "" + deviceInfo.readError_ISO1Number + "");
						jcim.setInventoryEntry("STAT_C_ISO2_READ_ERRORS", "" + deviceInfo.readError_ISO2Number + "");
						jcim.setInventoryEntry("STAT_C_ISO3_READ_ERRORS", "" + deviceInfo.readError_ISO3Number + "");
						jcim.setInventoryEntry("STAT_C_ISO1_WRITE_ERRORS", "" + deviceInfo.writeError_ISO1Number + "");
						jcim.setInventoryEntry("STAT_C_ISO2_WRITE_ERRORS", "" + deviceInfo.writeError_ISO2Number + "");
						jcim.setInventoryEntry("STAT_C_ISO3_WRITE_ERRORS", "" + deviceInfo.writeError_ISO3Number + "");
						jcim.setInventoryEntry("STAT_C_IC_ACTIVATION_ERRORS",
								"" + deviceInfo.ICActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_IC_COMMUNICATION_ERRORS",
								"" + deviceInfo.ICCommunicationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_SAM_ACTIVATION_ERRORS",
								"" + deviceInfo.SAMActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_SAM_COMMUNICATION_ERRORS",
								"" + deviceInfo.SAMCommunicationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_MEMORY_CARD_ACTIVATION_ERRORS",
								"" + deviceInfo.MemCardActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_MEMORY_CARD_COMMUNICATION_ERRORS",
								"" + deviceInfo.MemCardCommunicationErrorNumber + "");
						jcim.updateInventoryEntries();
					}
				}
				// A new reader thread is created on every enable, after all setup commands have
				// been sent, so it only starts once the device is reset.
				readThread = new MSRV2XAsyncThread(this);
				readThread.start();
				// Delivers any events that were queued while the device was disabled.
				checkEvents();
			} else {
				if (readThread != null) {
					// Stopping the reader: the flag is set first and the thread is woken so it can
					// see the flag. notify() must be called while holding the thread's monitor, or
					// it throws IllegalMonitorStateException.
					readThread.ShouldFinish = true;
					synchronized (readThread) {
						readThread.notify();
					}
					try {
						// Waits for the reader to end before the eject and dcal.disable(), so the
						// thread never talks to the device while it is being shut down.
						readThread.join();
					} catch (InterruptedException e) {
					}
				}
				// The eject and counter refresh are skipped when the last reconnect failed.
				// dcal.disable() below is still always attempted.
				if (reConnectedSuccessful) {
					// The card is ejected only when the device reports itself online.
					if (powerState == JPOS_PS_ONLINE) {
						sendCommand(EJECT_CARD, "eject card");
					}
					isArmed = false;
					state = JPOS_S_IDLE;
					getCapturedCardsNumber();
					getLifeCounterRead();
					if (getCIMData && jcim != null) {
						jcim.addMonitoringEntry(1, 0, 4, "MSR is disabled", "");
						jcim.setInventoryEntry("STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "");
						jcim.setInventoryEntry("STAT_C_MAGNETIC_HEAD_PASSINGS",
								"" + deviceInfo.magHeadPassingNumber + "");
						jcim.setInventoryEntry("STAT_C_SHUTTER_OPEN", "" + deviceInfo.shutterOpenNumber + "");
						jcim.setInventoryEntry("STAT_C_IC_CONTACT_PRESS", "" + deviceInfo.ICContactPressNumber + "");
						jcim.setInventoryEntry("STAT_C_ISO1_READ_ERRORS", "" + deviceInfo.readError_ISO1Number + "");
						jcim.setInventoryEntry("STAT_C_ISO2_READ_ERRORS", "" + deviceInfo.readError_ISO2Number + "");
						jcim.setInventoryEntry("STAT_C_ISO3_READ_ERRORS", "" + deviceInfo.readError_ISO3Number + "");
						jcim.setInventoryEntry("STAT_C_ISO1_WRITE_ERRORS", "" + deviceInfo.writeError_ISO1Number + "");
						jcim.setInventoryEntry("STAT_C_ISO2_WRITE_ERRORS", "" + deviceInfo.writeError_ISO2Number + "");
						jcim.setInventoryEntry("STAT_C_ISO3_WRITE_ERRORS", "" + deviceInfo.writeError_ISO3Number + "");
						jcim.setInventoryEntry("STAT_C_IC_ACTIVATION_ERRORS",
								"" + deviceInfo.ICActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_IC_COMMUNICATION_ERRORS",
								"" + deviceInfo.ICCommunicationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_SAM_ACTIVATION_ERRORS",
								"" + deviceInfo.SAMActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_SAM_COMMUNICATION_ERRORS",
								"" + deviceInfo.SAMCommunicationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_MEMORY_CARD_ACTIVATION_ERRORS",
								"" + deviceInfo.MemCardActivationErrorNumber + "");
						jcim.setInventoryEntry("STAT_C_MEMORY_CARD_COMMUNICATION_ERRORS",
								"" + deviceInfo.MemCardCommunicationErrorNumber + "");
						jcim.updateInventoryEntries();
					}
				}
				try {
					// A failure here is traced but not thrown, so disabling always completes and
					// leaves deviceEnabled false.
					dcal.disable();
				} catch (JposException e2) {
					trace_User_Exception("setDeviceEnabled(" + deviceEnabled + "): dcal.disable failed");
				}
			}
		}
		trace_User_Method("setDeviceEnabled(...) returns");
	}

	public boolean getFreezeEvents() throws JposException {
		throwExceptionIfNotOpened("getFreezeEvents()");
		trace_User_Method("getFreezeEvents() returns " + freezeEvents);
		return freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
		throwExceptionIfNotOpened("setFreezeEvents()");
		if (this.freezeEvents != freezeEvents) {
			this.freezeEvents = freezeEvents;
			// Unfreezing delivers the events held back while frozen. Freezing needs no action.
			if (!freezeEvents) {
				checkEvents();
			}
		}
		trace_User_Method("setFreezeEvents(...) returns");
	}

	public int getOutputID() throws JposException {
		throwExceptionNotSupported("getOutputID()");
		return 0;
	}

	public int getPowerNotify() throws JposException {
		throwExceptionIfNotOpened("getPowerNotify()");
		trace_User_Method("getPowerNotify() returns " + getStringDescription("powerNotify", powerNotify));
		return powerNotify;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		trace_User_Method("setPowerNotify(" + powerNotify + ")");
		throwExceptionIfNotOpened("setPowerNotify()");
		// The checks run in this order: enabled state, then capability, then value range.
		// PowerNotify may only change while the device is disabled.
		if (deviceEnabled) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal while device is enabled"));
		}
		// If the device cannot report power, only JPOS_PN_DISABLED is accepted.
		if (capPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,
					"setPowerNotify(): illegal when capPowerReporting==JPOS_PR_NONE and powerNotify==JPOS_PN_ENABLED"));
		}
		if (powerNotify != JPOS_PN_ENABLED && powerNotify != JPOS_PN_DISABLED) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal powerNotify value"));
		}
		if (this.powerNotify != powerNotify) {
			this.powerNotify = powerNotify;
		}
		trace_User_Method("setPowerNotify(...) returns");
	}

	public int getPowerState() throws JposException {
		throwExceptionIfNotOpened("getPowerState()");
		trace_User_Method("getPowerState() returns " + getStringDescription("powerState", powerState));
		return powerState;
	}

	/**
	 * Unlike the other getters, there is no open check here, so the state can be read before
	 * open().
	 */
	public int getState() throws JposException {
		trace_User_Method("getState() returns " + getStringDescription("state", state));
		return state;
	}

	public String getDeviceServiceDescription() throws JposException {
		throwExceptionIfNotOpened("getDeviceServiceDescription()");
		trace_User_Method("getDeviceServiceDescription() returns " + deviceServiceDescription);
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		throwExceptionIfNotOpened("getDeviceServiceVersion()");
		trace_User_Method("getDeviceServiceVersion() returns " + deviceServiceVersion);
		return deviceServiceVersion;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		throwExceptionIfNotOpened("getPhysicalDeviceDescription()");
		trace_User_Method("getPhysicalDeviceDescription() returns " + physicalDeviceDescription);
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		throwExceptionIfNotOpened("getPhysicalDeviceName()");
		trace_User_Method("getPhysicalDeviceName() returns " + physicalDeviceName);
		return physicalDeviceName;
	}

	public boolean getCapISO() throws JposException {
		throwExceptionIfNotOpened("getCapISO()");
		trace_User_Method("getCapISO() returns " + capISO);
		return capISO;
	}
}
