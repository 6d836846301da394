/*
 * Serves a card reader as a JavaPOS MSR device. open() reads the configuration and creates the
 * IRetailDevice, claim() registers this object as its listener, and setDeviceEnabled(true) resets
 * the reader, loads its static data and counters and starts an MSRV2XAsyncThread, so the three
 * calls must come in that order. In "retail" mode the thread polls the status, reads the tracks of
 * an inserted card and ejects it. In "banking" mode it follows insertion requests made through
 * directIO. Most exchanges pass through sendCommand and writeRead. parseCard turns an MCard into
 * queued events whose hooks fill the track properties.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * JavaPOS MSR service for the V2X series. It reaches the hardware through the IRetailDevice in
 * dcal and gets its events back as a DCALEventListener while claimed.
 * <p>
 * JavaPOS Service Implementation for WNMSR_V2X
 * <p>
 * WN Retail POS JAVA middle ware implementation for JavaPOS MSR
 * (Magnetic Stripe Reader) devices of type MSR_V2X.
 * <p>
 * JavaPOS Magnetic Stripe Reader Service (MSR).
 * <p>
 * Debug mode can be switched on with System property WNJavaPOS.debug.ds.MSR
 * <p>
 * Service for a V2X magnetic stripe reader.
 * <p>
 * Implements the JavaPOS 1.13 MSR service interface. MSRConst and JposConst are implemented so
 * their constants can be named without qualification.
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener{
	public static final String SVN_REVISION = "$Revision: 5865 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2011-06-14 19:44:04#$";

	// command codes for MSR_V2X device
	// Constants
	// ------------
	// byte buffers to set special modes of operation and for special commands
	private static final byte[] GET_DEVICE_STATUS                                = { 0x02, 0x00, 0x03, (byte)'C', '1', '0' } ;
	/**
	 * In each frame of this table, bytes 1 and 2 equal the number of bytes after the first three;
	 * for example 0x00,0x03 is followed by three bytes. This matches how getResponseLength reads
	 * the LEN field of answers. The frames go to the device unchanged.
	 */
	private static final byte[] GET_SENSORS_STATUS                               = { 0x02, 0x00, 0x03, (byte)'C', '1', '1' } ;
	private static final byte[] GET_SENSORS_LEVEL                                = { 0x02, 0x00, 0x03, (byte)'C', 'L', '0' } ;
	private static final byte[] SET_INSERTION_PERMISSION                         = { 0x02, 0x00, 0x06, (byte)'C', ':', '5', '1', '0', '1' } ;
	private static final byte[] SET_INSERTION_DENIAL                             = { 0x02, 0x00, 0x03, (byte)'C', ':', '1' } ;
	private static final byte[] SET_HEADS_READONLY                               = { 0x02, 0x00, 0x06, (byte)'C', 'N', '2', '1', '1', '1' } ;
	// commands for ISO mag stripe reading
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
	// Cancel request
	private static final byte[] CANCEL_REQUEST                            		 = { 0x01, 0x00, 0x01, (byte)'E' } ;

	// --- Begin MSR Class and Instance Properties ---

	// Fields for setting the property values which are defined in the OPOS specification
	protected String deviceServiceDescription;

	/**
	 * initializeMembers takes this from the jar manifest, or uses 1013000 when the manifest gives
	 * 0. The amount above 1013000 becomes the last part of the version text in
	 * deviceServiceDescription, so 1013004 reads as 1.13.4.
	 */
	protected int deviceServiceVersion;

	/**
	 * Set twice. setOpenProperty builds it from the logical name and dcal.getDescription(0) while
	 * opening, and claim rebuilds it after dcal.claim with the connection text the device reports
	 * then.
	 */
	protected String physicalDeviceDescription;

	protected String physicalDeviceName;

	/**
	 * Logical name given to open. claim reuses it to rebuild physicalDeviceDescription.
	 */
	protected String logicalname;

	/* MSR Device Properties */
	protected boolean capISO;

	protected boolean capJISOne;

	protected boolean capJISTwo;

	protected boolean capTransmitSentinels;

	/**
	 * createTrackData fills this when parseDecodeData is set. It first takes track 1 up to the
	 * first '^'. If track 2 holds an '=', the digits before it replace that value. The getter
	 * traces only the length, not the number.
	 */
	protected String accountNumber;

	/**
	 * While this is true the track getters pass an offset of 0. Otherwise track 1 passes -32 and
	 * tracks 2 to 4 pass -48. setParseDecodeData(true) forces this on, and setting it to false
	 * also clears parseDecodeData.
	 */
	protected boolean decodeData;

	/**
	 * 0 is MSR_ERT_CARD and 1 is MSR_ERT_TRACK. For 0, parseCard keeps only the last failing track
	 * status; for any other value it packs each track status into its own byte lane. preErrorEvent
	 * fills the track properties before the error only for 1, and postErrorEvent does so only for
	 * 0. The setter stores any value without a check.
	 */
	protected int errorReportingType;

	protected String expirationDate;

	protected String firstName;

	protected String middleInitial;

	/**
	 * When true, createTrackData also splits the stored tracks into account number, name parts,
	 * expiration date, service code and discretionary data. When false, only the raw track buffers
	 * and their lengths are filled.
	 */
	protected boolean parseDecodeData;

	protected String serviceCode;

	protected String suffix;

	protected String surname;

	protected String title;

	/**
	 * initializeMembers creates these 200-byte buffers and they are reused for every card.
	 * createTrackData zeroes them and copies in at most 200 characters of a track, one byte per
	 * char. The matching length field records how many bytes are valid.
	 */
	protected byte[] track1Data;

	/**
	 * Filled only by the track 1 split in createTrackData with the characters after the service
	 * code. track1DiscretionaryLen gives how many of the 200 bytes are used.
	 */
	protected byte[] track1DiscretionaryData;

	protected byte[] track2Data;

	protected byte[] track2DiscretionaryData;

	protected byte[] track3Data;

	/**
	 * createTrackData zeroes this buffer and sets track4Len to 0 but copies nothing into it,
	 * because MCard holds three tracks.
	 */
	protected byte[] track4Data;

	/*************************************************/
	/* Card data handler                     */
	/*************************************************/
	protected int tracksToRead;

	/**
	 * setTransmitSentinels always throws, so this keeps the false set by initializeMembers and
	 * setOpenProperty.
	 */
	protected boolean transmitSentinels;

	// --- End MSR Class and Instance Properties ---

	/** CIM adapter; device statistics are passed to it if getCIMData is true */
	/** JCIM adapter. */
	private JavaCIMAdapter jcim = null;

	/** Defines if the jcim manager shall be used or not */
	/** true if we want to use JavaCIM dataexchange. */
	private boolean getCIMData = false;

	/**
	 * Trace module name. The no-argument constructor passes the same text to the base class.
	 */
	protected static final String traceModule = "DS-WNMSRV2X";

	/**
	 * Boolean.getBoolean reads the system property once, at class load. It is true only when the
	 * property equals "true", ignoring case. Changing the property later has no effect.
	 */
	// debug macro
	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");

	/**
	 * Read the same way as debug, once at class load. It switches on the detailed console output
	 * of writeRead, track parsing and directIO. Unlike debug, no configuration key sets it.
	 */
	static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern");

	// members of MSR_V2X used by this specialized MSR POS Service
	private boolean readThreadIsRunning;

	/**
	 * The thread that owns the device between user commands. Code that needs the device sets
	 * ShouldFinish, notifies the thread under its monitor and joins it, then starts a fresh
	 * MSRV2XAsyncThread, because a finished Thread cannot be started again.
	 */
	private MSRV2XAsyncThread readThread = null;

	/**
	 * open creates this from the key "service.MSR." plus the logical name. Only
	 * getConfigurationStrings reads it, apart from the product description that open sends to CIM.
	 */
	private OSServiceConfiguration serviceConfiguration;

	/**
	 * 1 or 2 from the trackPriority key, and 1 when the key is absent. With 2, createTrackData
	 * takes the expiration date and service code from track 2 even when track 1 was parsed.
	 */
	private int trackPriority;

	/**
	 * Comes from the track1ExtendedCheck key ("on" or "off"), and is off when the key is absent.
	 * When on, a track 1 expiration date starting with "0000" is discarded and read again from
	 * track 2.
	 */
	private boolean track1ExtendedCheck;

	/**
	 * Beep length and pitch passed to Beeper.beep after each delivered DataEvent. Both come from
	 * the configuration and must decode to a positive number. They are used only while beepEnabled
	 * is true.
	 */
	private int duration;

	private int frequency;

	/**
	 * True only when beepFrequency and beepDuration are both configured. open fails when just one
	 * of the two keys is given.
	 */
	private boolean beepEnabled;

	/**
	 * Read timeout in ms for the first read of each writeRead. It is 5000 unless the readTimeout
	 * key decodes to a number, and negative values are raised to 0. directIO 112 and 114 replace
	 * it for one exchange and then put the saved value back.
	 */
	private int readTimeout;

	/**
	 * Either "retail" or "banking" after getConfigurationStrings. It picks the reset sequence in
	 * setDeviceEnabled, the loop that MSRV2XAsyncThread runs, and whether directIO 999 lists any
	 * commands.
	 */
	private String readCardMode;

	/**
	 * Two characters appended to both reset frames: "0B" for "front" or when the key is absent,
	 * "0C" for "rear", and "0A" for "hold".
	 */
	private String cardProcessPowerFailure;

	/**
	 * Two characters placed before the power-failure pair, in RESET_INITIAL_DEVICE only: "00" for
	 * "front" or when the key is absent, "01" for "rear", and "02" for "hold".
	 */
	private String cardProcessReset;

	/** Wait time for reconnect */
	private static final int TIMEOUT_FOR_RECONNECT = 1000;

	/** DCAL device */
	// Hardware access layer.
	protected IRetailDevice dcal;

	/**
	 * Filled by the first enable and refreshed on disable. Its values are copied into the CIM
	 * inventory as strings.
	 */
	// Result of checkHealth(HC_INTERNAL)
	// obtain static device information like serial number and firmware info
	/* Counters read from the device */
	private deviceInformationMSR_V2X deviceInfo = new deviceInformationMSR_V2X();

	// helper
	protected int track1Len;

	protected int track2Len;

	protected int track3Len;

	protected int track4Len;

	protected int track1DiscretionaryLen;

	protected int track2DiscretionaryLen;

	/**
	 * True after initializeMembers and after any failed writeRead. The next successful enable then
	 * reads the static device data and inventory counters again.
	 */
	private boolean firstEnable;

	/**
	 * The state to return to after an error event. traceAndThrowJposException, errorOccurred and
	 * preErrorEvent save it, and postErrorEvent restores it.
	 */
	protected int lastState;

	/**
	 * statusUpdateOccurred copies powerState here on every call, even when the reported status has
	 * not changed.
	 */
	protected int lastPowerState;

	/**
	 * True after the device accepted the insertion permission frame. Each round, the retail loop
	 * compares it with dataEventEnabled. It arms when events are enabled and this is false, and
	 * disarms in the opposite case. Ejecting, resetting and cancelling clear it.
	 */
	protected boolean isArmed;

	/**
	 * False after handleReadWriteError could not reach the device. While it is false, every
	 * writeRead throws before writing, and the catch in writeRead then tries another reconnect.
	 * The read thread sets it back to true once claim and enable succeed. Disabling skips the
	 * eject and the counter reads while it is false.
	 */
	private boolean reConnectedSuccessful = true;

	/**
	 * The last timeout passed to claim. It is stored even when claim then fails or returns early.
	 * Reconnect attempts in handleReadWriteError and in the read thread reuse it.
	 */
	private int claimTimeout = 1000;

	/**
	 * The absolute time in ms, from System.currentTimeMillis, at which a timed insertion request
	 * from directIO 101 ends. The banking loop compares the clock with it.
	 */
	private long setInsertionStopTime = 0L;

	// variables for the MonitoringInsertion
	private boolean isMonitoringInsertion = false;

	/**
	 * Set when a cancel frame is sent while insertion is being watched, either by directIO 110 or
	 * inside writeRead. The banking loop then ends the watch with a DirectIOEvent carrying -1.
	 */
	private boolean isMonitoringInsertionCancelled = false;

	/**
	 * directIO 101 sets this when given timeout -1. The banking loop then checks every status poll
	 * for a card instead of waiting for an answer to a watch frame.
	 */
	private boolean isMonitoringInsertionForever = false;

	/**
	 * Set when the card is ejected, insertion is denied, the device is reset or a reintake runs.
	 * It ends an endless insertion watch at the next status poll.
	 */
	private boolean isMonitoringInsertionStopped = false;

	/* reset commands, built in getConfigurationStrings() */
	private byte[] RESET_INITIAL_DEVICE;

	/**
	 * getConfigurationStrings builds both reset frames from the card handling keys, so they are
	 * null until open has read the configuration.
	 */
	private byte[] RESET_INITIAL_DEVICE_NO_MVMNT;

	private static final byte SURNAME = 1;

	private static final byte FIRSTNAME = 2;

	private static final byte MIDDLENAME = 3;

	private static final byte TITLE = 4;

	/**
	 * Passes the trace module name and true to the base class. initializeMembers then puts every
	 * property into its closed state, so open is the first call that succeeds.
	 */
	public WNMSR_V2X() {
		super("DS-WNMSRV2X", true);
		initializeMembers();
	}

	/**
	 * Same as the default constructor, but with a logger supplied by the caller instead of a
	 * module name.
	 */
	public WNMSR_V2X(WNLogger logger) {
		super(logger, true);
		initializeMembers();
	}

	public boolean getAutoDisable() throws JposException {
		// Like every getter here, this first rejects a closed service with JPOS_E_CLOSED and then
		// traces the value it returns.
		throwExceptionIfNotOpened("getAutoDisable()");
		trace_User_Method("getAutoDisable() returns " + autoDisable);
		return autoDisable;
	}

	/**
	 * Only stored. preDataEvent reads it and disables the device after handing each DataEvent to
	 * the application.
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException {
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

	/**
	 * Turning events on calls checkEvents so that queued events can be delivered at once. The
	 * retail read thread also arms the reader when it next sees this flag set. preDataEvent clears
	 * the flag again after each DataEvent.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		trace_User_Method("setDataEventEnabled(" + dataEventEnabled + ")");
		throwExceptionIfNotOpened("setDataEventEnabled(" + dataEventEnabled + ")");
		if (this.dataEventEnabled != dataEventEnabled) {
			this.dataEventEnabled = dataEventEnabled;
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

	/**
	 * Nothing happens when the value does not change. Enabling runs dcal.enable, a reset loop, the
	 * read-only setup, the status read and, on the first enable, the static data and counters, and
	 * only then starts the read thread. Any failure leaves deviceEnabled false and dcal disabled.
	 * Disabling stops the thread before any command is sent, so the thread and these commands do
	 * not share the device.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		trace_User_Method("setDeviceEnabled(" + deviceEnabled + ")");
		throwExceptionIfNotOpened("setDeviceEnabled()");
		throwExceptionIfNotClaimed("setDeviceEnabled()");
		if (this.deviceEnabled != deviceEnabled) {
			this.deviceEnabled = deviceEnabled;
			if (deviceEnabled) {
				try {
					// deviceEnabled is already true at this point, and every failure path below
					// sets it back to false.
					dcal.enable();
				} catch (JposException e) {
					// Undoes a half-done enable before the error is reported, so a later call
					// starts from a disabled device.
					if (dcal.isEnabled()) {
						try {
							dcal.disable();
						} catch (JposException e2) {
							trace_User_Exception("setDeviceEnabled(" + deviceEnabled
									+ "): dcal.disable has thrown exception (after dcal.enable has thrown exception)");
						}
					}
					this.deviceEnabled = false;
					// traceAndThrowExceptionFromDCAL always throws, so nothing after this catch
					// runs when dcal.enable fails.
					traceAndThrowExceptionFromDCAL(e, "setDeviceEnabled(): dcal.enable failed");
				}
				try {
					// Every JposException in this block, including the one thrown after three
					// failed resets, reaches the catch below. That catch disables dcal again and
					// rethrows.
					if (getCIMData && jcim != null) {
						jcim.addMonitoringEntry(1, 0, 3, "MSR is enabled", "");
					}
					// in "retail" mode the device is reset with card movement; otherwise a reset
					// without movement is tried first and the reset with movement only on failure
					boolean successfulReset = false;
					MSRV2XMessage messageReceived = new MSRV2XMessage();
					// The loop ends when a reset succeeds; after three failed attempts enabling fails
					// with JPOS_E_FAILURE and the service is left disabled. Each failed attempt sends a
					// cancel request and waits 500 ms before the next attempt. Only the "retail" branch
					// and the final fallback report status 2004.
					int resetAttempts = 0;
					while (!successfulReset) {
						// resetAttempts is 0, 1 and 2 on the first three passes and 3 on the
						// fourth pass. The fourth pass throws before another reset frame is sent.
						if (resetAttempts++ == 3) {
							traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "setDeviceEnabled(): reset the CHD failed 3 times"));
						}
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
								// The reset with card movement is tried straight after the failed
								// reset without movement, in the same round. If it succeeds the
								// loop ends.
								if (sendCommand(RESET_INITIAL_DEVICE, "reset the CHD").isPositive()) {
									statusUpdateOccurred(2001);
									successfulReset = true;
								} else {
									statusUpdateOccurred(2004);
								}
							}
						}
					}
					// Cleared so that the read thread sends the insertion permission frame again
					// once data events are enabled.
					isArmed = false;
					// A negative answer is reported as status 2004 but does not stop enabling. A
					// missing answer gives a message without a buffer, and isPositive treats that
					// as a failure too.
					if (!sendCommand(SET_HEADS_READONLY, "set heads to read-only").isPositive()) {
						statusUpdateOccurred(2004);
					}
					// Fills deviceInfo with the card position, sensor flags and sensor voltages.
					// It throws when any of its three queries gets no answer.
					checkDeviceStatus();
					// firstEnable is cleared only after the static data was read, so a failure
					// here repeats those queries on the next enable.
					if (firstEnable) {
						getStaticDeviceInformation();
						firstEnable = false;
						if (debug) {
							System.out.println("DEVICE CONFIGURATION:  " + deviceInfo.getInfoString());
						}
						// The counters are read on the first enable and on each disable, which
						// keeps the CIM inventory figures current.
						getCapturedCardsNumber();
						getLifeCounterRead();
						if (getCIMData && jcim != null) {
							// Each value is sent as a string. The firmware version joins
							// versionNumber and releaseNumber with a dot, so "02" and "05" give
							// "02.05".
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
				} catch (JposException e) {
					// A failed setup command leaves the service disabled, so a later enable runs
					// the whole sequence again.
					this.deviceEnabled = false;
					try {
						dcal.disable();
					} catch (JposException e2) {
						trace_User_Exception("setDeviceEnabled(" + deviceEnabled
								+ "): dcal.disable has thrown exception (after a setup command has failed)");
					}
					throw e;
				}
				// Reached only after every setup step has succeeded. The thread checks
				// readCardMode once, when it starts.
				readThread = new MSRV2XAsyncThread(this);
				readThread.start();
				checkEvents();
			} else {
				// The thread must have ended before the eject and counter commands below are sent.
				// It is stopped by raising ShouldFinish, notifying under its monitor and then
				// joining it. An interrupted join is ignored.
				if (readThread != null) {
					readThread.ShouldFinish = true;
					synchronized (readThread) {
						readThread.notify();
					}
					try {
						readThread.join();
					} catch (InterruptedException e) {
					}
				}
				// Skipped when the last reconnect failed, because writeRead would throw straight
				// away. dcal.disable below still runs.
				if (reConnectedSuccessful) {
					// The card is ejected only while the last reported power state is online
					// (2001).
					if (powerState == JPOS_PS_ONLINE) {
						sendCommand(EJECT_CARD, "eject card");
					}
					isArmed = false;
					state = JPOS_S_IDLE;
					// An exception from these counter reads goes to the caller before dcal.disable
					// runs. deviceEnabled is already false at that point.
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
					// Errors from dcal.disable are traced and swallowed, so disabling does not
					// fail at this step.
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

	/**
	 * Unfreezing calls checkEvents so that events held while frozen can be delivered. Freezing
	 * only sets the flag.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
		throwExceptionIfNotOpened("setFreezeEvents()");
		if (this.freezeEvents != freezeEvents) {
			this.freezeEvents = freezeEvents;
			if (!freezeEvents) {
				checkEvents();
			}
		}
		trace_User_Method("setFreezeEvents(...) returns");
	}

	/**
	 * throwExceptionNotSupported always throws, so the return statement is not reached.
	 */
	public int getOutputID() throws JposException {
		throwExceptionNotSupported("getOutputID()");
		return 0;
	}

	public int getPowerNotify() throws JposException {
		throwExceptionIfNotOpened("getPowerNotify()");
		trace_User_Method("getPowerNotify() returns " + getStringDescription("powerNotify", powerNotify));
		return powerNotify;
	}

	/**
	 * The checks run in this order: an enabled device, then enabling notification without power
	 * reporting, then any value other than enabled or disabled. Each one throws JPOS_E_ILLEGAL.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		trace_User_Method("setPowerNotify(" + powerNotify + ")");
		throwExceptionIfNotOpened("setPowerNotify()");
		if (deviceEnabled) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal while device is enabled"));
		}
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
	 * Unlike the other getters it does not check for a closed device, so before open it returns
	 * JPOS_S_CLOSED.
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
	/**
	 * Describes a card field in trace output without its content. null gives "null" and "ABCD"
	 * gives "(4 characters)", so card data stays out of the log.
	 */
	private static String describeCardField(String value)
	{
		return value == null ? "null" : "(" + value.length() + " characters)";
	}

	/** @see jpos.services.MSRService12#getCapJISOne() */
	public boolean getCapJISOne()throws JposException
	{
		throwExceptionIfNotOpened("getCapJISOne()");
		trace_User_Method("getCapJISOne() returns " + capJISOne);
		return capJISOne;
	};

	/** @see jpos.services.MSRService12#getCapJISTwo() */
	public boolean getCapJISTwo() throws JposException
	{
		throwExceptionIfNotOpened("getCapJISTwo()");
		trace_User_Method("getCapJISTwo() returns " + capJISTwo);
		return capJISTwo;
	};

	/** @see jpos.services.MSRService12#getCapTransmitSentinels() */
	public boolean getCapTransmitSentinels() throws JposException
	{
		throwExceptionIfNotOpened("getCapTransmitSentinels()");
		trace_User_Method("getCapTransmitSentinels() returns " + capTransmitSentinels);
		return capTransmitSentinels;
	};

	/** @see jpos.services.MSRService12#getAccountNumber() */
	public String getAccountNumber() throws JposException
	{
		throwExceptionIfNotOpened("getAccountNumber()");
		trace_User_Method("getAccountNumber() returns " + describeCardField(accountNumber));
		return accountNumber;
	};

	/** @see jpos.services.MSRService12#getDecodeData() */
	public boolean getDecodeData() throws JposException
	{
		throwExceptionIfNotOpened("getDecodeData()");
		trace_User_Method("getDecodeData() returns " + decodeData);
		return decodeData;
	};

	/** @see jpos.services.MSRService12#setDecodeData(boolean) */
	public void setDecodeData(boolean decodeData) throws JposException
	{
		// Turning decoding off also turns parsing off, because parsed fields need decoded tracks.
		// Turning it on leaves parseDecodeData as it was.
		trace_User_Method("setDecodeData(" + decodeData + ")");
		throwExceptionIfNotOpened("setDecodeData()");

		if (this.decodeData != decodeData)
		{
			this.decodeData = decodeData;

			if (decodeData == false)
			{
				parseDecodeData = false;
			}
		}

		trace_User_Method("setDecodeData(...) returns");
	};

	/** @see jpos.services.MSRService12#getErrorReportingType() */
	public int getErrorReportingType() throws JposException
	{
		throwExceptionIfNotOpened("getErrorReportingType()");
		trace_User_Method("getErrorReportingType() returns " + getStringDescription("errorReportingType", errorReportingType));
		return errorReportingType;
	};

	/** @see jpos.services.MSRService12#setErrorReportingType(int) */
	public void setErrorReportingType(int errorReportingType) throws JposException
	{
		trace_User_Method("setErrorReportingType(" + errorReportingType + ")");
		throwExceptionIfNotOpened("setErrorReportingType()");

		if (this.errorReportingType != errorReportingType)
		{
			this.errorReportingType = errorReportingType;
		}

		trace_User_Method("setErrorReportingType(...) returns");
	};

	/** @see jpos.services.MSRService12#getExpirationDate() */
	public String getExpirationDate() throws JposException
	{
		throwExceptionIfNotOpened("getExpirationDate()");
		trace_User_Method("getExpirationDate() returns " + describeCardField(expirationDate));
		return expirationDate;
	};

	/** @see jpos.services.MSRService12#getFirstName() */
	public String getFirstName() throws JposException
	{
		throwExceptionIfNotOpened("getFirstName()");
		trace_User_Method("getFirstName() returns " + describeCardField(firstName));
		return firstName;
	};

	/** @see jpos.services.MSRService12#getMiddleInitial() */
	public String getMiddleInitial() throws JposException
	{
		throwExceptionIfNotOpened("getMiddleInitial()");
		trace_User_Method("getMiddleInitial() returns " + describeCardField(middleInitial));
		return middleInitial;
	};

	/** @see jpos.services.MSRService12#getParseDecodeData() */
	public boolean getParseDecodeData() throws JposException
	{
		throwExceptionIfNotOpened("getParseDecodeData()");
		trace_User_Method("getParseDecodeData() returns " + parseDecodeData);
		return parseDecodeData;
	};

	/** @see jpos.services.MSRService12#setParseDecodeData(boolean) */
	public void setParseDecodeData(boolean parseDecodeData) throws JposException
	{
		// Turning parsing on also turns decoding on. Turning it off leaves decodeData unchanged.
		trace_User_Method("setParseDecodeData(" + parseDecodeData + ")");
		throwExceptionIfNotOpened("setParseDecodeData()");

		if (this.parseDecodeData != parseDecodeData)
		{
			this.parseDecodeData = parseDecodeData;

			/*
			 * ParseDecodeData may only be true if DecodeData is true
			 */
			if (parseDecodeData == true)
			{
				decodeData = true;
			}
		}

		trace_User_Method("setParseDecodeData(...) returns");
	};

	/** @see jpos.services.MSRService12#getServiceCode() */
	public String getServiceCode() throws JposException
	{
		throwExceptionIfNotOpened("getServiceCode()");
		trace_User_Method("getServiceCode() returns " + describeCardField(serviceCode));
		return serviceCode;
	};

	/** @see jpos.services.MSRService12#getSuffix() */
	public String getSuffix() throws JposException
	{
		throwExceptionIfNotOpened("getSuffix()");
		trace_User_Method("getSuffix() returns " + describeCardField(suffix));
		return suffix;
	};

	/** @see jpos.services.MSRService12#getSurname() */
	public String getSurname() throws JposException
	{
		throwExceptionIfNotOpened("getSurname()");
		trace_User_Method("getSurname() returns " + describeCardField(surname));
		return surname;
	};

	/** @see jpos.services.MSRService12#getTitle() */
	public String getTitle() throws JposException
	{
		throwExceptionIfNotOpened("getTitle()");
		trace_User_Method("getTitle() returns " + describeCardField(title));
		return title;
	};

	/** @see jpos.services.MSRService12#getTrack1Data() */
	public byte[] getTrack1Data() throws JposException
	{
		throwExceptionIfNotOpened("getTrack1Data()");

		// Passes the 200-byte buffer, the valid length track1Len and an offset. The offset is 0
		// while decodeData is true and -32 otherwise.
		return returnGetByteArrayProperties("getTrack1Data()", track1Data, track1Len, decodeData ? 0 : -32);
	};

	/** @see jpos.services.MSRService12#getTrack1DiscretionaryData() */
	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		throwExceptionIfNotOpened("getTrack1DiscretionaryData()");

		// This call has no offset argument, so decodeData plays no part in what it returns.
		return returnGetByteArrayProperties("getTrack1DiscretionaryData()", track1DiscretionaryData,
			track1DiscretionaryLen);
	};

	/** @see jpos.services.MSRService12#getTrack2Data() */
	public byte[] getTrack2Data() throws JposException
	{
		throwExceptionIfNotOpened("getTrack2Data()");

		// Tracks 2, 3 and 4 use -48 instead of -32 when decodeData is false.
		return returnGetByteArrayProperties("getTrack2Data()", track2Data, track2Len, decodeData ? 0 : -48);
	};

	/** @see jpos.services.MSRService12#getTrack2DiscretionaryData() */
	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		throwExceptionIfNotOpened("getTrack2DiscretionaryData()");

		return returnGetByteArrayProperties("getTrack2DiscretionaryData()", track2DiscretionaryData,
			track2DiscretionaryLen);
	};

	/** @see jpos.services.MSRService12#getTrack3Data() */
	public byte[] getTrack3Data() throws JposException
	{
		throwExceptionIfNotOpened("getTrack3Data()");

		return returnGetByteArrayProperties("getTrack3Data()", track3Data, track3Len, decodeData ? 0 : -48);
	};

	/** @see jpos.services.MSRService12#getTrack4Data() */
	public byte[] getTrack4Data() throws JposException
	{
		throwExceptionIfNotOpened("getTrack4Data()");

		return returnGetByteArrayProperties("getTrack4Data()", track4Data, track4Len, decodeData ? 0 : -48);
	};

	/** @see jpos.services.MSRService12#getTracksToRead() */
	public int getTracksToRead() throws JposException
	{
		throwExceptionIfNotOpened("getTracksToRead()");
		trace_User_Method("getTracksToRead() returns " + getStringDescription("tracksToRead", tracksToRead));
		return tracksToRead;
	};

	/** @see jpos.services.MSRService12#setTracksToRead(int) */
	public void setTracksToRead(int tracksToRead) throws JposException
	{
		// Any value is stored without a range check. readTracksData sends a single or pair read
		// for 1 to 6 and reads all three tracks for anything else. parseCard and createTrackData
		// look only at bits 1, 2 and 4. So a value of 8 reads all three tracks but reports no
		// track data.
		trace_User_Method("setTracksToRead(" + tracksToRead + ")");
		throwExceptionIfNotOpened("setTracksToRead()");

		if (this.tracksToRead != tracksToRead)
		{
			this.tracksToRead = tracksToRead;
		}

		trace_User_Method("setTracksToRead(...) returns");
	};

	/** @see jpos.services.MSRService12#getTransmitSentinels() */
	public boolean getTransmitSentinels() throws JposException
	{
		throwExceptionIfNotOpened("getTransmitSentinels()");
		trace_User_Method("getTransmitSentinels() returns " + transmitSentinels);
		return transmitSentinels;
	};

	/** @see jpos.services.MSRService12#setTransmitSentinels(boolean) */
	public void setTransmitSentinels(boolean transmitSentinels) throws JposException
	{
		trace_User_Method("setTransmitSentinels(" + transmitSentinels + ")");
		throwExceptionIfNotOpened("setTransmitSentinels()");
		// Always fails after the open check, because sentinels cannot be switched on.
		throwExceptionNotSupported("setTransmitSentinels()");
	};

	/** @see jpos.services.MSRService12#open(java.lang.String,
	 *      jpos.services.EventCallbacks) */
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		trace_User_Method("open(logicalName = \"" + logicalName + "\", ...) called");
		if (state != JPOS_S_CLOSED)
		{
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "open(): device already open"));
		}
		callbacks = cb;
		logicalname = logicalName;

		// read service configuration
		try
		{
			// Any exception from the configuration lookup becomes JPOS_E_NOSERVICE, with the
			// logical name in the message.
			serviceConfiguration = new OSServiceConfiguration("service.MSR." + logicalName);
		}
		catch (Exception e)
		{
			traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE,
				"open(): can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName
					+ "' not found: " + e.getMessage()));
		}

		// Must run before the CIM block below, because it sets getCIMData. It must also run before
		// any enable, because it builds the reset frames.
		getConfigurationStrings();

		// create hardware access object for the logical device
		try
		{
			// The device object is looked up under "MSR." plus the logical name. On failure the
			// DCAL error codes are kept and a prefix is added to the message.
			dcal = TraceRetailDevice.instanciateRetailDevice("MSR." + logicalName, "DS-WNMSRV2X");
		}
		catch (JposException je)
		{
			traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
		}

		// Runs after dcal exists, because the physical device description includes
		// dcal.getDescription(0). It also moves the state to JPOS_S_IDLE.
		setOpenProperty(logicalName);

		// ---JavaPOS JMX start
		if (getCIMData && jcim == null)
		{
			// A missing CIM library shows up as NoClassDefFoundError, and a library without
			// getEnabled as NoSuchMethodError. In both cases CIM is switched off for this service
			// instead of failing open.
			try
			{
				jcim = new JavaCIMAdapter("JavaPOS_MSR", logicalName);

				try
				{
					/*
					 * The device specific CIM object is dropped again if the CIM adapter
					 * is globally disabled.
					 */
					if (jcim.getEnabled() == false)
					{
						getCIMData = false;
						jcim.dispose();
						jcim = null;

						trace_User_Method("open(): CIM disabled since globaly disabled");
					}
				}
				catch (NoSuchMethodError e)
				{
					getCIMData = false;
					jcim.dispose();
					jcim = null;

					trace_User_Method("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
						+ e.getMessage());
				}
			}
			catch (NoClassDefFoundError e)
			{
				jcim = null;
				getCIMData = false;

				trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"
					+ e.getMessage());
			}
		}

		if (getCIMData == true && jcim != null)
		{
			// The inventory entries are set one by one and then published together by
			// updateInventoryEntries.
			jcim.addMonitoringEntry(1, 0, 1, "MSR is opened", "");
			jcim.setInventoryEntry("CONF_OPENNAME", ""+logicalName+"");
			jcim.setInventoryEntry("CONF_SERVICECLASS", ""+this.getClass().getName()+"");
			jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_MSR");
			jcim.setInventoryEntry("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
			jcim.setInventoryEntry("CONF_DRIVER_VERSION", ""+deviceServiceVersion+"");
			jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", ""+deviceServiceDescription+"");
			// The connection text comes from the device layer's first description. claim sends it
			// again after the device is claimed.
			jcim.setInventoryEntry("CONF_CONNECTION", ""+dcal.getDescription(0)+"");
			jcim.setInventoryEntry("CONF_READTIMEOUT", ""+readTimeout+"");
			jcim.updateInventoryEntries();
		}
		// ---JavaPOS JMX end

		trace_User_Method("open(): device \"" + logicalName + "\" successfully opened.");

	};

	/** @see jpos.services.MSRService12#close() */
	public void close() throws JposException
	{
		// close disables and releases first when needed, then closes dcal. If dcal.close fails,
		// the method throws before the reset below, so the service stays open. Afterwards
		// initializeMembers sets dcal to null and the state to closed.
		trace_User_Method("close() called");
		throwExceptionIfNotOpened("close()");

		if (deviceEnabled == true)
		{
			setDeviceEnabled(false);
		}

		if (claimed == true)
		{
			release();
		}

		// close
		try
		{
			dcal.close();
		}
		catch (JposException je)
		{
			traceAndThrowExceptionFromDCAL(je, "close(): dcal.close throws exception");
		}

		// back to initial state
		initializeMembers();

		// initializeMembers leaves getCIMData and jcim alone, so the CIM adapter still exists here
		// for the last entry and is disposed afterwards.
		if (getCIMData == true && jcim != null)
		{
			jcim.addMonitoringEntry(1, 0, 2, "MSR is closed", "");
		}
		if (getCIMData == true)
		{
			jcim.dispose();
			jcim = null;
		}

		state = JPOS_S_CLOSED;

		trace_User_Method("close(): device successfully closed.");
	};

	/** @see jpos.services.MSRService12#claim(int) */
	public void claim(int timeout) throws JposException
	{
		// Stored before the checks, so even a rejected or repeated claim changes the timeout that
		// later reconnects use.
		claimTimeout = timeout;

		trace_User_Method("claim(timeout = " + timeout + ") called");
		throwExceptionIfNotOpened("claim()");

		// A repeated claim returns without error and without touching the device.
		if (claimed)
		{
			return;
		}
		// Only JPOS_FOREVER may be negative. For example, -5 is rejected with JPOS_E_ILLEGAL
		// before the device is touched.
		if (timeout < 0 && timeout != JPOS_FOREVER)
		{
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
				"claim: illegal timeout value " + timeout));
		}

		// try to claim device
		try
		{
			dcal.claim(timeout);
			// Rebuilt with the connection text that dcal reports after the claim.
			physicalDeviceDescription = "Hitachi-Omron MSR V2X series (usb), logicalName="
				+ logicalname + ", connected at " + dcal.getDescription(0);
		}
		catch (JposException je)
		{
			traceAndThrowExceptionFromDCAL(je, "claim(): dcal.claim failed (device is possibly claimed by another application)");
		}
		// ---JavaPOS JMX start
		if (getCIMData == true && jcim != null)
		{
			jcim.setInventoryEntry("CONF_CONNECTION", ""+dcal.getDescription(0)+"");
			jcim.updateInventoryEntries();
		}
		// ---JavaPOS JMX end

		try
		{
			// From here on the device layer reports to this object's DCALEventListener methods. If
			// registering fails, the device is released again so that a failed claim does not
			// leave it claimed.
			dcal.addEventListener(this);
		}
		catch (JposException je)
		{
			try
			{
				dcal.release();
			}
			catch (JposException innerje)
			{
				trace_User_Exception("claim(): dcal.release after failed dcal.addEventListener failed");
			}
			traceAndThrowExceptionFromDCAL(je, "claim(): dcal.addEventListener failed");
		}
		// The event thread of the base class delivers the queued events and runs from claim until
		// release.
		startEventThread("WNMSRV2X-EventThread");

		// Set last, so any failure above leaves the service unclaimed.
		claimed = true;

		trace_User_Method("claim(): device successfully claimed.");
	};

	/** @see jpos.services.MSRService12#release() */
	public void release() throws JposException
	{
		// Releases in this order: disable, dcal.release, remove the listener, stop the event
		// thread, clear claimed. If dcal.release throws, the method ends there and the service
		// still counts as claimed.
		trace_User_Method("release() called");
		throwExceptionIfNotOpened("release()");
		throwExceptionIfNotClaimed("release()");

		if (deviceEnabled == true)
		{
			setDeviceEnabled(false);
		}

		try
		{
			dcal.release();
		}
		catch (JposException je)
		{
			traceAndThrowExceptionFromDCAL(je, "release(): dcal.release failed");
		}

		// The listener is removed only after the device was released.
		dcal.removeEventListener(this);

		stopEventThread();

		claimed = false;

		trace_User_Method("release(): device successfully released.");
	};

	/** @see jpos.services.MSRService12#checkHealth(int) */
	public void checkHealth(int level) throws JposException
	{
		// Only the internal level is supported. It stops the read thread, queries the static data
		// and status, and restarts the thread whether or not the queries failed. checkHealthText
		// starts as the failure text and is replaced only when every query succeeds.
		trace_User_Method("checkHealth(level = " + getStringDescription("checkHealth", level) + ") called");
		throwExceptionIfNotOpened("checkHealth(...)");
		throwExceptionIfNotClaimed("checkHealth(...)");
		throwExceptionIfNotEnabled("checkHealth(...)");

		switch (level)
		{
			case JPOS_CH_INTERNAL:
				break;
			case JPOS_CH_EXTERNAL:
				checkHealthText = "External HealthCheck not supported";
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,
					"checkHealth(External): not supported"));
				break;
			case JPOS_CH_INTERACTIVE:
				checkHealthText = "Interactive HealthCheck not supported";
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,
					"checkHealth(Interactive): not supported"));
				break;
			default:
				checkHealthText = "Healthcheck unknown level";
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth(): unknown level"));
		}

		checkHealthText = "Internal HealthCheck: failed";
		JposException tmpException = null;

		// stop the read thread while the device is queried
		if (readThread != null)
		{
			// Same stop sequence as disabling: flag, notify, join. getStaticDeviceInformation
			// refuses to run while the thread is still marked as running.
			readThread.ShouldFinish = true;

			synchronized (readThread)
			{
				readThread.notify();
			}

			try
			{
				readThread.join();
			}
			catch (InterruptedException e)
			{
				/*
				 * do nothing
				 */
			}
		}

		try
		{
			getStaticDeviceInformation();
			checkDeviceStatus();
			checkHealthText = deviceInfo.getHealthCheckInfoString();
		}
		catch (JposException e)
		{
			tmpException = e;
		}

		// The thread is restarted before the error is rethrown, so a failed health check still
		// leaves reading running.
		readThread = new MSRV2XAsyncThread(this);
		readThread.start();

		if (tmpException != null)
		{
			// Keeps both error codes of the failed query and prefixes its message.
			traceAndThrowJposException(new JposException(tmpException.getErrorCode(),
				tmpException.getErrorCodeExtended(), "checkHealth(): " + tmpException.getMessage()));
		}

		trace_User_Method("checkHealth(): returns");
	};

	/** @see jpos.services.MSRService12#clearInput() */
	public void clearInput() throws JposException
	{
		trace_User_Method("clearInput() called");
		throwExceptionIfNotOpened("clearInput()");
		throwExceptionIfNotClaimed("clearInput()");

		// clearInputEvents in the base class drops the queued input events, and dataCount is reset
		// to match.
		clearInputEvents();
		dataCount = 0;

		trace_User_Method("clearInput(): returns");
	};

	/*
	 * The clearOutput method is not supported.
	 */
	/** @see jpos.services.MSRService12#clearOutput() */
	public void clearOutput() throws JposException
	{
		throwExceptionNotSupported("clearOutput()");
	};
	/**
	 * Contains the MCR/MSR card related data information
	 * <p>
	 * Holds one swipe. The slots are indexed by track minus one, and the fields below trackStatus
	 * are not written in this method.
	 * <p>
	 * Tracks start as "" rather than null, so a track that is never read or set stays empty.
	 * <p>
	 * One swipe: status and text for tracks 1 to 3. Status 0 means the track read correctly; any
	 * other value is a read error code. The texts start as "" so their lengths can be taken for
	 * unread tracks.
	 * <p>
	 * Holds the data read from a card: the text of all three tracks with
	 * their status, plus some error values (errorCode, errorCodeEx,
	 * errorLocus, errorResponse).
	 * <p>
	 * Tracks start as empty strings, so a track that is not filled stays "" rather than null.
	 */
	class MCard 
	{
		/** the single tracks content*/
		String [] track = new String[3];
		// (Track1,2,3)
		int [] trackStatus = new int[3];
		
		/**
		 * parseCard packs the track lengths here, one byte per track: bits 0-7 hold track 1, bits
		 * 8-15 track 2 and bits 16-23 track 3. Tracks of 76 and 37 characters give 76 + (37 << 8)
		 * = 9548. The value becomes the DataEvent status, and postErrorEvent tests it for data
		 * after an error.
		 */
		int data;
		
		/** error flag (needs the errorCode*, errorLocus, errorResponse) */
		boolean error;
		/** error code */
		int errorCode;
		/** error code extended */
		int errorCodeEx;
		/** error locus (where the error occured) */
		int errorLocus;
		/** error response */
		int errorResponse;

		/** default constructor */
		//constructor:
		public MCard() 
		{
			// Tracks start as empty strings, so an unread track is "" rather than null.
			// Tracks start as "" rather than null, so an empty card still yields three readable tracks.
			for (int i = 0; i < track.length; i++) 
			{
				track[i] = "";
			}
		}
	} // end of class MCard
	/**
	@param command a device specific command
	@param data optional data parameter dependent of the command
	@param object optional input or output parameter dependent of the command
	*/
	public void directIO(int command, int[] data, Object object) throws JposException 
	{
		// -1 means "wait as long as possible" (no intake monitor timer)
		final int WAIT_FOREVER = -1;
		// replaces any other negative timeout
		final int NO_LIMITATION = -1000;
		
		
		// The default message has no buffer. A case that sends nothing, such as 111 with an empty
		// array, therefore returns null in object[0] and raises no error.
		MSRV2XMessage deviceResponse = new MSRV2XMessage();
		// Text returned in object[1]. Only commands 106 and 107 set it, so the other commands
		// return an empty string there.
		String resultStr = "";
		// this is the return mechanism to handover data to the user:
		Object[] resultObj = new Object[2];  // {(byte[])returned_array_of_bytes, (String)some_result}
		Object[] callingArguments = null;
		JposException tmpException = null;
		
		trace_User_Method( "directIO(command = " + command + ", ...) called" );

		throwExceptionIfNotOpened( "directIO()");
		// object must be an Object[] with at least two elements; it carries arguments in and
		// results out. A null object is rejected with JPOS_E_ILLEGAL in the else branch at the
		// end.
		if (object != null) 
		{
			// Extract the data from object-array
			try 
			{
				callingArguments = (Object[]) object;
				if ( callingArguments.length < 2 )
				{
					// These two errors are thrown directly rather than through
					// traceAndThrowJposException, so they are not traced and do not move the state
					// to JPOS_S_ERROR.
					throw new JposException
						( JPOS_E_ILLEGAL, "directIO(" + command + "): illegal object for argument object used (object size array should be greater or equal to 2)" );
				}
			} 
			catch (ClassCastException cce) 
			{
				throw new JposException
					( JPOS_E_ILLEGAL, "directIO(" + command + "): illegal object for argument object used (should be an array of objects)" );
			}
			
			// Command 999 is answered before the claim and enable checks, so it needs only an
			// opened service. In banking mode it returns 14 ids with their descriptions; in retail
			// mode both arrays are null.
			if ( command == 999 )
			{
				// Return the list of supported directIO commands and their descriptions
				int [] cmdIDList = new int [14];
				String[] cmdDescList = new String[14];

				// The ids listed here, 101 to 114, are the same ones the switch below handles.
				if (readCardMode.compareToIgnoreCase("banking") == 0)
				{
					cmdDescList[0] = "Set insertion permission with specified timeout...";
					cmdIDList[0] = 101;
					cmdDescList[1] = "Set insertion denial"; 
					cmdIDList[1] = 102;
					cmdDescList[2] = "Eject card to the front";
					cmdIDList[2] = 103;
					cmdDescList[3] = "Eject card to the rear";
					cmdIDList[3] = 104;
					cmdDescList[4] = "Reintake card and eject to the rear";
					cmdIDList[4] = 114;
					cmdDescList[5] = "Read tracks data";
					cmdIDList[5] = 105;
					cmdDescList[6] = "Get life counter read";
					
					cmdIDList[6] = 106;
					cmdDescList[7] = "Get captured cards number";
					cmdIDList[7] = 107;
					cmdDescList[8] = "Get device status";
					cmdIDList[8] = 113;
					cmdDescList[9] = "Reset captured cards number";
					cmdIDList[9] = 108;
					cmdDescList[10] = "Reset device";
					cmdIDList[10] = 109;
					cmdDescList[11] = "Cancel request";
					cmdIDList[11] = 110;
					cmdDescList[12] = "Send command...";
					cmdIDList[12] = 111;
					cmdDescList[13] = "Send command with specified timeout...";
					cmdIDList[13] = 112;
				}
				else
				{
					cmdIDList = null;
					cmdDescList = null;
				}
				resultObj[0] = cmdIDList;
				resultObj[1] = cmdDescList;
				// Copies the two array references into the caller's array. The caller reads
				// object[0] as int[] and object[1] as String[].
				System.arraycopy(resultObj, 0, object, 0, 2);

				this.trace_User_Method( "directIO(command = " + command + ", ...): finished" );
				
				return;
			}		

			// Requires ALL previous thread's job done!!! So read task should be possibly stopped!
			throwExceptionIfNotClaimed( "directIO()");
			throwExceptionIfNotEnabled( "directIO()");
			
			// Stop previous read if it is used and wait for it
			if ( readThread != null )
			{
				// Same stop sequence as disabling. An interrupted join is ignored, and the command
				// goes on.
				readThread.ShouldFinish = true;
				synchronized (readThread) 
				{
					readThread.notify(); // wakes the read thread so that it can finish
				}
				try 
				{
					readThread.join();
				} 
				catch (InterruptedException e) 
				{ // interrupted while waiting, go on
				}
			}
				
			try 
			{
				switch (command) 
				{
         	case 101:  // 101 = Set insertion permission with specified timeout
				try
				{
					// object[1] must be an Integer timeout in ms. -1 means watch forever, and any
					// other negative value becomes -1000. The timeout in seconds is value / 1000 +
					// 1, so -1000 gives 0, 2500 gives 3, 9000 gives 10 and 150000 gives 151.
					Integer integerTimeout = (Integer) callingArguments[1];
					if (integerTimeout.intValue() < 0) // if it is less then 0 -- replace
					{
						if (debugIntern)
						{
							System.out.println("directIO cmd (" + command + "): value entered = " + integerTimeout);
						}
						if (integerTimeout.intValue() != WAIT_FOREVER)
						{
							integerTimeout = new Integer(NO_LIMITATION);
						}
						if (debugIntern)
						{
							System.out.println("directIO cmd (" + command + "): recalculated value entered = " + integerTimeout);
						}
					}
					
					  // In seconds!!!
					int specifiedTimeout = (integerTimeout.intValue() / 1000) + 1;  // rounded up to whole seconds
					String monitorTimeout = "";
					// The result is always two digits: 0 to 9 get a leading zero ("03"), 10 to 99
					// stay as they are, and anything above becomes "99". So 151 s is cut to 99 s.
					if (specifiedTimeout < 10)
					{
						monitorTimeout = "0" + specifiedTimeout;
					}
					else	// if timeout > 99 -- comes to max possible
					{
						if (specifiedTimeout > 99)
						{
							monitorTimeout = "99";
						}
						else
						{
							monitorTimeout = "" + specifiedTimeout;
						}
					}
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): for call: readTimeout = " + readTimeout);
						System.out.println("directIO cmd (" + command + "): value entered = " + integerTimeout);
						System.out.println("directIO cmd (" + command + "): calculated specifiedTimeout = " + specifiedTimeout);
						System.out.println("directIO cmd (" + command + "): monitorTimeout = " + monitorTimeout);
					}
					
					// intake monitor command, followed by the timeout in seconds as two ASCII digits
					final byte [] INTAKE_MONITOR_PREFIX = {0x02, 0x00, 0x06, 0x43, 0x39, 0x31, 0x30};
					// getBytes gives one byte per digit, so INTAKE_MONITOR is the seven-byte
					// prefix plus two bytes, nine bytes in all.
					byte [] INTAKE_MONITOR_TIMEOUT = monitorTimeout.getBytes();
					final byte [] INTAKE_MONITOR = new byte [INTAKE_MONITOR_PREFIX.length + 2];
					
					// form command string
					for (int i = 0; i < INTAKE_MONITOR_PREFIX.length; i++)
					{
						INTAKE_MONITOR[i] = INTAKE_MONITOR_PREFIX[i];
					}
					for (int i = 0; i < INTAKE_MONITOR_TIMEOUT.length; i++)
					{
						INTAKE_MONITOR[i + INTAKE_MONITOR_PREFIX.length] = INTAKE_MONITOR_TIMEOUT[i];
					}
					// Insertion is permitted first. If the reader refuses, nothing else happens,
					// and the negative answer is reported as JPOS_E_FAILURE after the thread
					// restarts.
					deviceResponse = setArmedMode(true);
					if (deviceResponse.isPositive()) 
					{
						// The timer of insertion should be set too
						if ( integerTimeout.intValue() == WAIT_FOREVER )
						{
							//The driver will monitor the timer for ever until [something] cancel it
							isMonitoringInsertionForever = true;
							isMonitoringInsertionCancelled = false; // reset that flag anyway
							isMonitoringInsertionStopped = false; // reset that flag anyway
						}
						else
						{
							// The timed watch frame is only written here. The banking loop reads
							// its answer later with dcal.read and treats any answer as the end of
							// the watch. If write returns false, no watch starts and no error is
							// raised.
							if (dcal.write(INTAKE_MONITOR, 0, INTAKE_MONITOR.length, 2000))
							{
								// The stop time uses the rounded seconds, so 2500 ms gives a watch
								// that ends 3000 ms from now.
								setInsertionStopTime = System.currentTimeMillis() + (specifiedTimeout * 1000);

								  // Resetting flags (because device is (re)armed)
								isMonitoringInsertionCancelled = false; 
								isMonitoringInsertionStopped = false;
								// While this is true, writeRead cuts its read timeout to 100 ms
								// for every command except the cancel frame.
								isMonitoringInsertion = true;  // Started monitoring
							}
						}
					}
				}
				catch (ClassCastException cce)
				{
					// A value of the wrong type is kept as the result error and thrown only after
					// the read thread has restarted.
					tmpException = new JposException(
							JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)" );
				}
         	break;
				case 102:  // 102 = Set insertion denial
					// Denial clears the armed flag and ends an endless watch at the next status
					// poll.
					deviceResponse = setArmedMode(false);
					if (deviceResponse.isPositive()) 
					{
						isArmed = false;
						isMonitoringInsertionStopped = true;
					}
         	break;
				case 103:  // 103 = Eject card to the front
					deviceResponse = sendCommand(EJECT_CARD, "Eject card");
					if (deviceResponse.isPositive()) 
					{
						isArmed = false;
						isMonitoringInsertionStopped = true;
					}
         	break;
				case 104:  // 104 = Eject card to the rear
					// Ejecting to the rear changes no flags here. A negative answer becomes
					// JPOS_E_FAILURE after the thread restarts.
					deviceResponse = sendCommand(EJECT_CARD_REAR, "Eject card to rear");
				break;
				case 105:  // 105 = Read tracks data
				{
					// The tracks are read only when the status text says a card is in the reader
					// or at the read start position. The == tests work because getRESTranslated
					// returns these same string literals, and Java interns literals, so equal text
					// is the same object.
					String currentCardState = "";
					MSRV2XMessage messageReceived = null;
					messageReceived = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
					if (messageReceived.isEmpty())
					{
						// The thrown error is caught by the catch below the switch and rethrown
						// after the thread restarts.
						traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "directIO (" + command + "): get CHD status error (read returned null)"));
					}
					else
					{
						currentCardState = messageReceived.getRESTranslated();
						trace_User_Exception("directIO (" + command + "): received CHD status = " + messageReceived.show());
						if (messageReceived.isPositive() )
						{
							if 		(currentCardState == "Card in CHD" || 
										currentCardState == "Card at Read Start Position of MM Sensor" )
							{
								// Prepare this card object so that the getData method is able to access stored card data.
								MCard mc = new MCard();
								// parseCard queues the resulting ErrorEvent and DataEvent, so the
								// data reach the application just as a card seen by the read
								// thread would.
								deviceResponse = readTracksData(mc);
								// Parse this card object so that the parseCard updates/stores the card data
								// at the right places (Track1Data...).
								parseCard(mc);
							}
							else
							{
								tmpException = new JposException
									(JPOS_E_FAILURE, "directIO (" + command + "): cannot read tracks data (no card is in)" );
							}
						}
						else
						{
							trace_User_Exception("directIO (" + command + "): get CHD status error (" + messageReceived.getRESTranslated() + ")" );
						}
					}

					// Update captured cards number register
					getCapturedCardsNumber();

					// The counters are refreshed even when no card was read, and the CIM inventory
					// is updated from them.
					getLifeCounterRead();
					if (getCIMData && jcim != null) 
					{
						jcim.setInventoryEntry( "STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "" );
						jcim.setInventoryEntry( "STAT_C_MAGNETIC_HEAD_PASSINGS", "" + deviceInfo.magHeadPassingNumber + "" );
						jcim.setInventoryEntry( "STAT_C_SHUTTER_OPEN", "" + deviceInfo.shutterOpenNumber + "" );
						jcim.setInventoryEntry( "STAT_C_IC_CONTACT_PRESS", "" + deviceInfo.ICContactPressNumber + "" );
						jcim.setInventoryEntry( "STAT_C_ISO1_READ_ERRORS", "" + deviceInfo.readError_ISO1Number + "" );
						jcim.setInventoryEntry( "STAT_C_ISO2_READ_ERRORS", "" + deviceInfo.readError_ISO2Number + "" );
						jcim.setInventoryEntry( "STAT_C_ISO3_READ_ERRORS", "" + deviceInfo.readError_ISO3Number + "" );
						jcim.setInventoryEntry( "STAT_C_ISO1_WRITE_ERRORS", "" + deviceInfo.writeError_ISO1Number + "" );
						jcim.setInventoryEntry( "STAT_C_ISO2_WRITE_ERRORS", "" + deviceInfo.writeError_ISO2Number + "" );
						jcim.setInventoryEntry( "STAT_C_ISO3_WRITE_ERRORS", "" + deviceInfo.writeError_ISO3Number + "" );
						jcim.setInventoryEntry( "STAT_C_IC_ACTIVATION_ERRORS", "" + deviceInfo.ICActivationErrorNumber + "" );
						jcim.setInventoryEntry( "STAT_C_IC_COMMUNICATION_ERRORS", "" + deviceInfo.ICCommunicationErrorNumber + "" );
						jcim.setInventoryEntry( "STAT_C_SAM_ACTIVATION_ERRORS", "" + deviceInfo.SAMActivationErrorNumber + "" );
						jcim.setInventoryEntry( "STAT_C_SAM_COMMUNICATION_ERRORS", "" + deviceInfo.SAMCommunicationErrorNumber + "" );
						jcim.setInventoryEntry( "STAT_C_MEMORY_CARD_ACTIVATION_ERRORS", "" + deviceInfo.MemCardActivationErrorNumber + "" );
						jcim.setInventoryEntry( "STAT_C_MEMORY_CARD_COMMUNICATION_ERRORS", "" + deviceInfo.MemCardCommunicationErrorNumber + "" );

						// Stats sent to the CIM adapter
						jcim.updateInventoryEntries();
					}
				}
		        break;
			case 106:  // 106 = Get life counter read
				// deviceInfo is updated only when the answer is positive and at least 144
				// characters long. object[1] gets the counter text only for a positive answer.
				deviceResponse = getLifeCounterRead();
				if (getCIMData && jcim != null) 
				{
					jcim.setInventoryEntry( "STAT_C_MAGNETIC_HEAD_PASSINGS", "" + deviceInfo.magHeadPassingNumber + "" );
					jcim.setInventoryEntry( "STAT_C_SHUTTER_OPEN", "" + deviceInfo.shutterOpenNumber + "" );
					jcim.setInventoryEntry( "STAT_C_IC_CONTACT_PRESS", "" + deviceInfo.ICContactPressNumber + "" );
					jcim.setInventoryEntry( "STAT_C_ISO1_READ_ERRORS", "" + deviceInfo.readError_ISO1Number + "" );
					jcim.setInventoryEntry( "STAT_C_ISO2_READ_ERRORS", "" + deviceInfo.readError_ISO2Number + "" );
					jcim.setInventoryEntry( "STAT_C_ISO3_READ_ERRORS", "" + deviceInfo.readError_ISO3Number + "" );
					jcim.setInventoryEntry( "STAT_C_ISO1_WRITE_ERRORS", "" + deviceInfo.writeError_ISO1Number + "" );
					jcim.setInventoryEntry( "STAT_C_ISO2_WRITE_ERRORS", "" + deviceInfo.writeError_ISO2Number + "" );
					jcim.setInventoryEntry( "STAT_C_ISO3_WRITE_ERRORS", "" + deviceInfo.writeError_ISO3Number + "" );
					jcim.setInventoryEntry( "STAT_C_IC_ACTIVATION_ERRORS", "" + deviceInfo.ICActivationErrorNumber + "" );
					jcim.setInventoryEntry( "STAT_C_IC_COMMUNICATION_ERRORS", "" + deviceInfo.ICCommunicationErrorNumber + "" );
					jcim.setInventoryEntry( "STAT_C_SAM_ACTIVATION_ERRORS", "" + deviceInfo.SAMActivationErrorNumber + "" );
					jcim.setInventoryEntry( "STAT_C_SAM_COMMUNICATION_ERRORS", "" + deviceInfo.SAMCommunicationErrorNumber + "" );
					jcim.setInventoryEntry( "STAT_C_MEMORY_CARD_ACTIVATION_ERRORS", "" + deviceInfo.MemCardActivationErrorNumber + "" );
					jcim.setInventoryEntry( "STAT_C_MEMORY_CARD_COMMUNICATION_ERRORS", "" + deviceInfo.MemCardCommunicationErrorNumber + "" );
					// Stats sent to the CIM adapter
					jcim.updateInventoryEntries();
				}
				if (deviceResponse.isPositive()) 
				{
					resultStr = deviceInfo.getLifeCounterReadInfoString();
				}
			break;
			case 107:  // 107 = Get captured cards number
				// The captured card count is parsed from the whole response data. The text for
				// object[1] is built only for a positive answer.
				deviceResponse = getCapturedCardsNumber();
				if (getCIMData && jcim != null) 
				{
					jcim.setInventoryEntry( "STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "" );
					// Stats sent to the CIM adapter
					jcim.updateInventoryEntries();
				}
				if (deviceResponse.isPositive()) 
				{
					resultStr = deviceInfo.getCapturedCardsInfoString();
				}
				break;
			case 108:  // 108 = Reset captured cards number
				// A positive answer also sets the local count to 0, and that 0 is then sent to
				// CIM.
				deviceResponse = resetCapturedCardsNumber();
				if (getCIMData && jcim != null) 
				{
					jcim.setInventoryEntry( "STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "" );
					// Stats sent to the CIM adapter
					jcim.updateInventoryEntries();
				}
				break;
			case 109:  // 109 = Reset device
				// Uses the reset with card movement that was built from cardProcessReset and
				// cardProcessPowerFailure.
				deviceResponse = sendCommand(RESET_INITIAL_DEVICE, "Reset device" );
				if (deviceResponse.isPositive()) 
				{
					isArmed = false;
					isMonitoringInsertionStopped = true;
				}
				break;
			case 110:  // 110 = Cancel request
				// Cancelling marks the insertion watch as cancelled, so the banking loop ends it
				// with a -1 event.
				deviceResponse = sendCommand(CANCEL_REQUEST, "Cancel request" );
				if (deviceResponse.isPositive()) 
				{
					isMonitoringInsertionCancelled = true;
					isArmed = false;
				}
				break;
			case 111:  // 111 = Send command (with array of bytes)
			{
				// object[0] must be the complete raw frame as a byte[]. It is written unchanged
				// with a 5000 ms write timeout, and the answer is read with readTimeout. An empty
				// array sends nothing and reports no error.
				final int TIMEOUT_5S = 5000;
				byte [] commandParams = {};
				
				byte [] responseBuffer = new byte [512];
				
				try
				{ 
					commandParams = (byte[]) callingArguments[0];
					trace_User_Exception("directIO cmd (" + command + "): received command from user " + getHexStringOfBytesArray( commandParams, commandParams.length ) );
					
					// Return if no command buffer is received
					if ( 0 == commandParams.length )
					{
						break;
					}
					
					// Prepare and send this command
					responseBuffer = writeRead( commandParams, commandParams.length, TIMEOUT_5S );

					// No answer or an incomplete frame gives null, which is reported as
					// JPOS_E_TIMEOUT.
					if (null == responseBuffer)
					{
						tmpException = new JposException(JPOS_E_TIMEOUT, "directIO cmd(" + command + "): no answer from device (check command format!)");
						break;
					}
					else
					{
						// The answer is only traced here. object[0] receives the raw buffer
						// through deviceResponse, and a negative answer becomes JPOS_E_FAILURE at
						// the end.
						deviceResponse = new MSRV2XMessage( responseBuffer );
						if ( !deviceResponse.isPositive() )
						{
							trace_User_Exception("directIO cmd (" + command + "): answer from device " + deviceResponse.show() + " '" + deviceResponse.getRESTranslated() + "'" );
						}
						else
						{
							trace_User_Exception("directIO cmd (" + command + "): answer from device " + deviceResponse.show() );
						}
					}
				}
				catch (ClassCastException cce) 
				{
					tmpException = new JposException
						( JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[0] used (should be a byte array)" );
				}	
			}
			break;
				case 112:  // 112 = Send command with specified timeout...
				  //This command performs the same as above, but with a timeout value specified
				{
					// Same as 111, except that object[1] must be an Integer read timeout in ms for
					// this one exchange. The saved timeout is put back when the array is empty and
					// after the exchange.
					final int TIMEOUT_5S = 5000;

					byte [] commandParams = {};
					byte [] commandDown = {};
					
					byte [] responseBuffer = new byte [512];
					
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): before call: readTimeout = " + readTimeout);
					}
					// Save standard timeout
					int readTimeoutCopy = readTimeout;
					
					// Set specified timeout for read's method
					try
					{
						Integer integerTimeout = (Integer) callingArguments[1];
						// Auto-unboxing turns the Integer into the int timeout. A value of the
						// wrong type leaves readTimeout unchanged and is reported after the thread
						// restarts.
						readTimeout = integerTimeout;
					}
					catch (ClassCastException cce) 
					{
						tmpException = new JposException
							( JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)" );
					}
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): for call: readTimeout = " + readTimeout);
					}
					try
					{ 
						commandParams = (byte[]) callingArguments[0];
						trace_User_Exception("directIO cmd (" + command + "): received command from user " + getHexStringOfBytesArray( commandParams, commandParams.length ) + " with specified timeout = " + readTimeout );
						
						// Return if no command buffer is received
						if ( 0 == commandParams.length )
						{
							// Nothing to send: restore standard timeout
							readTimeout = readTimeoutCopy;
							break;
						}
						
						// Prepare and send this command
						commandDown = commandParams;
						responseBuffer = writeRead( commandParams, commandDown.length, TIMEOUT_5S );

						if (null == responseBuffer)
						{
							tmpException = new JposException(JPOS_E_TIMEOUT, "directIO cmd(" + command + "): no answer from device (incorrect command format or specified timeout is too short!)");
						}
						else
						{
							deviceResponse = new MSRV2XMessage( responseBuffer );
							if ( !deviceResponse.isPositive() )
							{
								trace_User_Exception("directIO cmd (" + command + "): answer from device " + deviceResponse.show() + " '" + deviceResponse.getRESTranslated() + "'" );
							}
							else
							{
								trace_User_Exception("directIO cmd (" + command + "): answer from device " + deviceResponse.show() );
							}
						}
					}
					catch (ClassCastException cce) 
					{
						tmpException = new JposException
							( JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[0] used (should be a byte array)" );
					}
					
					// Restore standard timeout
					readTimeout = readTimeoutCopy;
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): after call: readTimeout = " + readTimeout);
					}
					
				}
				break;
				case 113:  // 113 = Get device status
				{

					// Returns the raw answer in object[0]. object[1] gets the first two data
					// characters read as a decimal Integer, so "02" gives 2, or -1 when the answer
					// was not positive. The generic result copy below is skipped for this command.
					Integer resultInteger = new Integer(-1);
					deviceResponse = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
					if (deviceResponse.isPositive()) 
					{
						resultInteger = new Integer( Integer.parseInt( deviceResponse.getRES() ) );
					}

					resultObj[0] = deviceResponse.messageBuffer;
					resultObj[1] = resultInteger;
					System.arraycopy(resultObj, 0, object, 0, 2);
				} 
				break;
				case 114:  // 114 = Reintake card and eject to the rear
				{
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): before call: readTimeout = " + readTimeout);
					}
					// Save standard and set extended timeout for read's method (20 seconds)
					int readTimeoutCopy = readTimeout;
					// The reintake gets 20000 ms to answer, and the configured timeout is restored
					// afterwards.
					readTimeout = 20000;
					deviceResponse = sendCommand(REINTAKE_CARD_EJECT_REAR, "Reintake card and eject to rear" );
					if (deviceResponse.isPositive()) 
					{
						isArmed = false;
						isMonitoringInsertionStopped = true;
					}
					else
					{
						// On failure the reader gets a reset without card movement. The negative
						// reintake answer is still what is reported as the result.
						sendCommand(RESET_INITIAL_DEVICE_NO_MVMNT, "reset device without mechanical movement (after reintake error)" );
						isMonitoringInsertionStopped = true;  // nevertheless...
					}
					// Restore standard timeout 
					readTimeout = readTimeoutCopy;
					if (debugIntern)
					{
						System.out.println("directIO cmd (" + command + "): after call: readTimeout = " + readTimeout);
					}
				}
				break;
				default:
					// Unknown command numbers are reported as JPOS_E_ILLEGAL after the thread
					// restarts.
					tmpException = new JposException
						(JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service");
					break;
				}
			} 
			catch (JposException je) 
			{
				// Errors from any case are held here, so the read thread is restarted before the
				// caller sees them.
				tmpException = je;
			}
			// Every command except 999 and 113 returns the raw answer buffer (null when nothing
			// arrived) and resultStr.
			if ( !(999 == command || 113 == command) && null != object )
			{
				// this is the return mechanism to handover data to the user:
				resultObj[0] = deviceResponse.messageBuffer;
				resultObj[1] = resultStr;
				System.arraycopy(resultObj, 0, object, 0, 2);
			}

			// restart async read
			readThread = new MSRV2XAsyncThread(this);
			readThread.start();
			
			// A held error takes priority. Otherwise an answer that arrived but is negative
			// becomes JPOS_E_FAILURE, with its translated text and its two-character code.
			if ( tmpException != null )
			{
				traceAndThrowJposException(tmpException);
			}
			else
			if ( !deviceResponse.isEmpty() && !deviceResponse.isPositive() )
			{
				traceAndThrowJposException
					( new JposException( JPOS_E_FAILURE, "directIO cmd(" + command + "): failed (" + deviceResponse.getRESTranslated() + "), errorCode=" + deviceResponse.getRES() ) );
			}
				
			this.trace_User_Method( "directIO(command = " + command + ", ...): finished" );
		}
		else
		{
			throw new JposException
				(JPOS_E_ILLEGAL, "directIO() object cannot be null");
		}
	}
	
	/**
	 * Turns a property value into its JavaPOS constant name for traces, so ("state", 3) gives
	 * "JPOS_S_BUSY". Unlisted values come back as the number itself, "7" for state 7. Error codes
	 * are the exception: an unlisted one gives "unknown error code".
	 */
	private String getStringDescription(String property, int data){
		if (property.compareTo("capPowerReporting")==0){
			switch (data){
				case 0:	return "JPOS_PR_NONE";
				case 1:	return "JPOS_PR_STANDARD";
				case 2:	return "JPOS_PR_ADVANCED";
			}	
		}
		if (property.compareTo("powerNotify")==0){
			switch (data){
				case 0:	return "JPOS_PN_DISABLED";
				case 1:	return "JPOS_PN_ENABLED";
			}
		}
		if (property.compareTo("powerState")==0){
			switch (data){
				case 2000:	return "JPOS_PS_UNKNOWN";
				case 2001:	return "JPOS_PS_ONLINE";
				case 2002:	return "JPOS_PS_OFF";
				case 2003:	return "JPOS_PS_OFFLINE";
				case 2004:	return "JPOS_PS_OFF_OFFLINE";
			}
		}
		if (property.compareTo("state")==0){
			switch (data){
			    case 1:  return "JPOS_S_CLOSED";
				case 2:  return "JPOS_S_IDLE";
				case 3:	 return "JPOS_S_BUSY";
				case 4:	 return "JPOS_S_ERROR";		
			}
		}
		if (property.compareTo("errorReportingType")==0){
			switch (data){
				case 0:	return "MSR_ERT_CARD";
				case 1:	return "MSR_ERT_TRACK";			
			}
		}
		if (property.compareTo("tracksToRead")==0){
			switch (data){
				case 1:	return "MSR_TR_1";
				case 2:	return "MSR_TR_2";
				case 3:	return "MSR_TR_1_2";			
				case 4:	return "MSR_TR_3";
				case 5:	return "MSR_TR_1_3";
				case 6:	return "MSR_TR_2_3";
				case 7:	return "MSR_TR_1_2_3";
				case 8:	return "MSR_TR_4";
				case 9:	return "MSR_TR_1_4";
				case 10: return "MSR_TR_2_4";
				case 11: return "MSR_TR_1_2_4";
				case 12: return "MSR_TR_3_4";
				case 13: return "MSR_TR_1_3_4";
				case 14: return "MSR_TR_2_3_4";
				case 15: return "MSR_TR_1_2_3_4";
			}
		}
		if (property.compareTo("Jpos_errorCode")==0){
			switch (data){
				case JposConst.JPOS_SUCCESS: return "JPOS_SUCCESS";
				case JposConst.JPOS_E_CLOSED: return "JPOS_E_CLOSED";
				case JposConst.JPOS_E_CLAIMED: return "JPOS_E_CLAIMED";
				case JposConst.JPOS_E_NOTCLAIMED: return "JPOS_E_NOTCLAIMED";
				case JposConst.JPOS_E_NOSERVICE: return "JPOS_E_NOSERVICE";
				case JposConst.JPOS_E_DISABLED: return "JPOS_E_DISABLED";
				case JposConst.JPOS_E_ILLEGAL: return "JPOS_E_ILLEGAL";
				case JposConst.JPOS_E_NOHARDWARE: return "JPOS_E_NOHARDWARE";
				case JposConst.JPOS_E_OFFLINE: return "JPOS_E_OFFLINE";
				case JposConst.JPOS_E_NOEXIST: return "JPOS_E_NOEXIST";
				case JposConst.JPOS_E_EXISTS: return "JPOS_E_EXISTS";
				case JposConst.JPOS_E_FAILURE: return "JPOS_E_FAILURE";
				case JposConst.JPOS_E_TIMEOUT: return "JPOS_E_TIMEOUT";
				case JposConst.JPOS_E_BUSY: return "JPOS_E_BUSY";
				case JposConst.JPOS_E_EXTENDED: return "JPOS_E_EXTENDED";
				default: return "unknown error code";
			}
		}
		if (property.compareTo("checkHealth")==0){
			switch (data){
				case 1: return "JPOS_CH_INTERNAL";
				case 2: return "JPOS_CH_EXTERNAL";
				case 3: return "JPOS_CH_INTERACTIVE";
			}
		}
		return ""+data+"";
	}
	
	public void trace_User_Method(String text){
		
		// logger comes from the base class. Method traces go only to its debug level.
		logger.debug(text);
	}
	
	public void trace_User_Exception(String text){
		// Errors go to the logger's error level and, when debug is on, also to the console.
		logger.error(text);
		if (debug)
			System.out.println(text);
	}	
	
	/**
	 * Always throws JPOS_E_ILLEGAL through traceAndThrowJposException, so callers never continue
	 * past it.
	 */
	public void throwExceptionNotSupported(String origin) throws JposException{
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, ""+origin+" is not supported by this device / device service"));
	}
	
	public void throwExceptionIfNotOpened(String origin) throws JposException{
		if (state == JPOS_S_CLOSED)
			traceAndThrowJposException(new JposException(JPOS_E_CLOSED, ""+origin+": device closed"));
	}
	
	public void throwExceptionIfNotClaimed(String origin) throws JposException{
		if (!claimed)
			traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, ""+origin+": device not claimed"));
	}
	
	public void throwExceptionIfNotEnabled(String origin) throws JposException{
		if (!deviceEnabled)
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, ""+origin+": device not enabled"));
	}
	
	/**
	 * Trace the exception, put an open service into error state (the state from before kept in lastState, which
	 * postErrorEvent() puts back), report it to the CIM monitoring if enabled and throw it.
	 */
	public void traceAndThrowJposException(JposException je) throws JposException{
		trace_User_Exception("throws JposException(errorCode = "+je.getErrorCode()+" = "+getStringDescription("Jpos_errorCode",je.getErrorCode())+", errorCodeExtended = "+je.getErrorCodeExtended()+",Msg="+je.getMessage()+")");
		// When the state is already JPOS_S_ERROR, lastState keeps the state from before the first
		// error. Several errors in a row therefore still return to it.
		if (state != JPOS_S_CLOSED && state != JPOS_S_ERROR) lastState = state;
		if (state != JPOS_S_CLOSED) state = JPOS_S_ERROR;
		// Error entries go to CIM with the JavaPOS error code and the extended code.
		if (getCIMData && jcim != null)
			jcim.addMonitoringEntry(4, je.getErrorCode(), je.getErrorCodeExtended(), "Exception", je.getMessage());
		throw je;
	}
	
	protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException{
		// Keeps both codes of the device error and adds the caller's text, giving messages such as
		// "DCAL error:close(): ...:" followed by the original message.
		traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL error:"+addText+":"+je.getMessage()));
	}

    
	/** Gets the description of a reader error code
	 * @returns the string description for this error code, or null if the code is unknown
	 * @param errorCode two character error code as reported by the reader
	 */
    public static String getErrorDescription(String errorCode){
        // Only two-character codes are looked up. The first character picks a group and the second
        // an entry, so "43" gives "Read error (LRC)" and "19" gives "Waiting for initial reset".
        // Any other length, or an unlisted pair, gives null, with a console note when debug is on.
        if (errorCode.length() != 2) {
            if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): length != 2");
            return null;
        } 
        char res1 = errorCode.charAt(0);
        char res2 = errorCode.charAt(1);
        String outerString = null;
        
        // Groups '0' to '8' and 'A' are listed. For example, '5' collects the track errors that
        // have no "Read error" prefix, so "56" gives "Jitter error".
        switch (res1) {
        case '0':
            switch (res2) {
            case '0' : outerString="Reception of undefined command"; break;
	        case '1' : outerString="Command sequence error"; break;
	        case '2' : outerString="Command parameter error"; break;
	        case '5' : outerString="Command sequence error by the push-button"; break;
	        case '6' : outerString="Command sequence error in Maintenance Mode"; break;
	        default :
	            if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
	            return null;
	        } 
	        break;
        case '1':
            switch (res2) {
            case '0' : outerString="Card jam"; break;
            case '1' : outerString="Shutter abnormality"; break;
            case '3' : outerString="Transport motor abnormality"; break;
            case '4' : outerString="Card withdrawn"; break;
	        case '5' : outerString="Card jam on re-intake"; break;
	        case '6' : outerString="Card jam at the rear-end"; break;
	        case '8' : outerString="Power-down detection"; break;
	        case '9' : outerString="Waiting for initial reset"; break;
	        case 'E' : outerString="ACT error"; break;
	        case 'F' : outerString="ACT error"; break;
	        case 'G' : outerString="ACT error"; break;
	        case 'H' : outerString="Time-out of HOST WDT"; break;
	        default :
	            if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
	            return null;
	        } 
	        break;
        case '2':
            switch (res2) {
            case '0' : outerString="Too long card"; break;
            case '1' : outerString="Too short card"; break;
            default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            } 
            break;
        case '3':
            switch (res2) {
            case '2' : outerString="Card position change"; break;
            case '3' : outerString="Data error in Flash memory"; break;
            case '4' : outerString="No-stripe card detection"; break;
            default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                    return null;
            } 
	        break;
        case '4':
            switch (res2) {
            case '0' : outerString="Read error (SS error)"; break;
            case '1' : outerString="Read error (ES error)"; break;
            case '2' : outerString="Read error (VRC error)"; break;
            case '3' : outerString="Read error (LRC)"; break;
            case '4' : outerString="Read error (not encoded)"; break;
            case '5' : outerString="Read error (no data)"; break;
            case '6' : outerString="Read error (jitter error)"; break;
            case '9' : outerString="Read track setting error"; break;
            case 'B' : outerString="Read error (magnetic level error)"; break;
            default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
	        break;
        case '5':
            switch (res2) {
            case '0' : outerString="SS error"; break;
            case '1' : outerString="ES error"; break;
            case '2' : outerString="VRC error"; break;
            case '3' : outerString="LRC error"; break;
            case '4' : outerString="Not encoded"; break;
            case '5' : outerString="Data discordance"; break;
            case '6' : outerString="Jitter error"; break;
            case 'B' : outerString="Magnetic level error"; break;
             default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
	        break;
        case '6':
            switch (res2) {
            case '0' : outerString="Incomplete execution of re-intake"; break;
            case '1' : outerString="Time-out of intake monitoring"; break;
            case '2' : outerString="Time-out of withdrawal monitoring"; break;
            case '3' : outerString="Time-out of re-intake monitoring"; break;
            case '4' : outerString="Card held at gate position"; break;
            default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
            break;
        case '7':
            switch (res2) {
            case '0' : outerString="Imperfect program"; break;
            case '1' : outerString="Initial reset waiting after DL completion"; break;
            case '2' : outerString="Partial firmware error in Flash memory"; break;
            default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
	        break;
        case '8':
            switch (res2) {
            case '0' : outerString="Reception from ICC impossible"; break;
            case '1' : outerString="ICC solenoid error"; break;
            case '2' : outerString="ICC activation error"; break;
            case '4' : outerString="ICC communication error"; break;
            case '5' : outerString="ICC compulsory abort reception"; break;
            case '6' : outerString="ICC reception data error"; break;
            case '7' : outerString="Unsupported ICC"; break;
            case '8' : outerString="ICC movement during pressing IC contacts"; break;
            case '9' : outerString="Disagreement of verification code"; break;
            case 'A' : outerString="Inappropriate verification card"; break;
             default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
            break;
        case 'A':
            switch (res2) {
            case '0' : outerString="Reception from SAM impossible"; break;
            case '2' : outerString="SAM activation error"; break;
            case '4' : outerString="SAM communication error"; break;
            case '5' : outerString="SAM compulsory abort reception"; break;
            case '6' : outerString="SAM reception data error"; break;
            case '7' : outerString="Unsupported SAM"; break;
            case '9' : outerString="SAM chip pull up"; break;
             default :
                if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
                return null;
            }
            break;
        default:
            if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): unlisted errorCode");
            return null;
        }
        
        
        return outerString;
    }	
	
    
	/** Maps a reader error code to a track error code, JPOS_SUCCESS for no error
	 */
	private static int getTrackErrorType(String errorCode){
		
		// Only codes starting with '4' are track read errors. "40" to "43" give 201 to 204, and
		// "44" and "45" give JPOS_SUCCESS, so an unencoded or empty track counts as read. Every
		// other code gives JPOS_E_FAILURE (111). parseCard names 201 to 204 Start, End, Parity and
		// LRC.
		if(debugIntern)System.out.println("getTrackErrorType("+errorCode+"): called");
		int result;
		
		if (errorCode.charAt(0) == '4')

			switch (errorCode.charAt(1)){
			case '0' :
				result = 201;
				if(debugIntern)System.out.println("getTrackErrorType: SS not found");
				return result;
			case '1' :
				result = 202;
				if(debugIntern)System.out.println("getTrackErrorType: ES not found");	
				return result;
			case '2' :
				result = 203;
				if(debugIntern)System.out.println("getTrackErrorType: Parity error (VRC error)");	
				return result;
			case '3' :
				result = 204;
				if(debugIntern)System.out.println("getTrackErrorType: LRC error");	
				return result;
			case '4' :
				if(debugIntern)System.out.println("getTrackErrorType: not encoded --> send JPOS_SUCCESS");
				return  JPOS_SUCCESS;
			case '5' :
				if(debugIntern)System.out.println("getTrackErrorType: empty track --> send JPOS_SUCCESS");		
				return  JPOS_SUCCESS;
			default	:
				if(debugIntern)System.out.println("getTrackErrorType: other error types --> send JPOS_E_FAILURE");
				result = JPOS_E_FAILURE;
				return result;
			}
		else{
			result = JPOS_E_FAILURE;
			if(debugIntern)System.out.println("getTrackErrorType: not a read error --> send JPOS_E_FAILURE");	
			return result;
		}
	}
	   	
	/**
	 * Write the command to the device and read the answer with timeout.
	 *  
	 * @return the received frame, or null if nothing or an incomplete frame was received
	 */
	private byte[] writeRead(byte[] command,int length,int writeTimeout)   throws JposException{
		
		// The first read takes at most 12 bytes, enough for MSRV2XMessage to work out the frame
		// length. If fewer bytes arrived, the buffer grows to that length and the rest is read in
		// steps of up to 1000 ms. Reading stops when the frame is complete, a read returns 0, or
		// readTimeout has passed since the write. The returned buffer is at least 12 bytes and may
		// hold padding.
		byte[] inputBuffer=new byte[12];
		long stopTime=0;
		int inputLength = 0;
		int dataLength =0;
		
		int ret = 0;
		MSRV2XMessage message = new MSRV2XMessage();
		int readTimeoutForWriteRead = readTimeout;
		try {
			//hack: in case of monitoring insertion, shortening the readTimeout to 100 ms ---> to get a fast answer (without any special analysis required)
			if (isMonitoringInsertion){
				// A cancel frame keeps the full read timeout and marks the watch as cancelled.
				if (!Arrays.equals(CANCEL_REQUEST,command)) {
					if (debug) System.out.println("In monitoringInsertion mode: readTimeout shorten to 100 ms for all commands except cancel requests...");
					readTimeoutForWriteRead = 100;
				}
				else
					isMonitoringInsertionCancelled = true;
			}
			//end of hack
			if (!reConnectedSuccessful)
				throw new JposException(JPOS_E_FAILURE, 0,"reconnect device after error failed (device may still be disconnected)");
			// Reaching this point means the last reconnect worked. The throw above goes to the
			// catch below, which tries another reconnect, so each call made while disconnected is
			// one more reconnect attempt. A null command skips the write and only reads.
			if (command != null) {
				if(!dcal.write(command, 0, length, writeTimeout)) {
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0,"dcal.write returned false"));
				}
			}
			// The deadline for completing the frame counts from the end of the write.
			stopTime = System.currentTimeMillis() + readTimeoutForWriteRead;
			

			//step 1: reading answer's header (3 bytes + eventual checksum)
			inputLength = dcal.read(inputBuffer, 0, inputBuffer.length, readTimeoutForWriteRead);
		    message = new MSRV2XMessage(inputBuffer,inputLength);
			// Receiving nothing within the read timeout gives null, which callers treat as an
			// empty answer.
			if (inputLength<1)
				return null;
			//step 2: check if enough bytes have been received, if not, wait for remaining bytes
			if (inputLength < message.getReportLength()) {
				if (debugIntern) {System.out.println("writeRead(): inputLength = "+ inputLength + " (expected "+message.getReportLength()+")"); 
				                  System.out.println("writeRead(): message = " + message.show());
								  System.out.println("writeRead(): get the rest of the frame");}
				//enlarge the inputBuffer if the frame does not fit
				dataLength = message.getReportLength();

				// Worked case: a frame whose byte 0 is 0x24 and whose byte 3 is 'P' has a
				// ReportLength of 36. A 36-byte buffer then replaces the 12-byte one, keeping the
				// bytes already read.
				if (dataLength > inputBuffer.length)
				{
					if (debugIntern)System.out.println("writeRead(): resize the inputBuffer to "+dataLength);
				    byte[] inputBufferBackup = new byte[dataLength];
				    System.arraycopy(inputBuffer,0,inputBufferBackup,0,inputLength);
				    inputBuffer = new byte[dataLength];
				    System.arraycopy(inputBufferBackup,0,inputBuffer,0,inputLength);
				}
				int debugI = 0;
	   	        ret = 1;
				if (debugIntern) {System.out.println("**************************************************************");
				                  System.out.println("writeRead(): Start ret="+ret+" inputLength="+inputLength+" stopTime="+stopTime+" systemCurrentMilli="+System.currentTimeMillis()+" inputBuffer="+inputBuffer); }
				// ret starts at 1 so the loop runs at least once. A read that returns 0 ends it.
				while (ret != 0 && inputLength < dataLength && System.currentTimeMillis() < stopTime){
					if (debugIntern) System.out.println("writeRead(): iteration "+debugI);
	    			byte[] input = new byte[dataLength-inputLength];
		    		ret = dcal.read(input, 0, dataLength-inputLength, 1000);
					// Each step appends exactly the bytes that read reported, so inputLength
					// always points at the first free byte.
					System.arraycopy(input,0,inputBuffer,inputLength,ret);
					inputLength += ret;
	    			debugI++;
	       	    	if (debugIntern) {System.out.println("writeRead(): ret="+ret+" inputLength="+inputLength+" inputBuffer="+inputBuffer);
					                  message = new MSRV2XMessage(inputBuffer,inputLength);
			       	                  System.out.println("writeRead(): message = " + message.show());}
				}

				message = new MSRV2XMessage(inputBuffer,inputLength);
				
				if (debugIntern) { System.out.println("**************************************************************"); 
		        				   System.out.println("writeRead(): after treatment message = '"+message.show()+"'");}
				// If the frame is still short after the deadline, the shortfall is traced and null
				// is returned, so the caller sees no answer.
				if (inputLength < message.getReportLength()) {
					trace_User_Exception("writeRead(): inputLength = "+ inputLength + " (expected "+message.getReportLength()+")");
					return null;
				}
			}
		}
		catch (JposException je){
			if (debug) System.out.println("writeRead(): exception occurred: " + je.getMessage());
			// Any device error marks the service offline (2004) and in error, and makes the next
			// enable read the static data again. One reconnect is tried before the error is
			// rethrown with a writeRead prefix.
			statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
			state = JPOS_S_ERROR;
			firstEnable = true;

			//reconnect the device with its error handling
			reConnectedSuccessful = handleReadWriteError();
			traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "writeRead(): "+je.getMessage()));
		}
		
		// A complete exchange puts the state back to JPOS_S_IDLE, which also clears an earlier
		// error state.
		state = JPOS_S_IDLE;
		return inputBuffer;
	}
	

	/**
	 * Handle read write error by reconnecting the device and requesting its status
	 *  
	 * @return true if the device answered the status command, else false
	 */
	private boolean handleReadWriteError(){    	
		// Reconnects after a failed exchange. It waits one second, releases if the device is still
		// claimed, claims with claimTimeout and enables, then tries up to three times to get a
		// full 12-byte status answer. Only that answer returns true. Claim or enable failures, and
		// three short or failed answers, return false.
		if (debug) System.out.println("handleReadWriteError(): START ------------------------------------------");

		try{Thread.sleep(1000);}catch(Exception e){};
		int ret = 1;
		byte[] inputBuffer = new byte[12];
		int inputLength = 0;
		
		//reconnect device: release + claim + enable

	    //release
		if (dcal.isClaimed()) { // only if not already released
			// A failed release is only traced. The claim that follows decides whether the
			// reconnect goes on.
			try {dcal.release();}
	    	catch (Exception e) {trace_User_Exception("handleReadWriteError(): release failed " + e.getMessage());} // ignored
		}
	    
	    //claim
	    try {dcal.claim(claimTimeout);}
	    catch (JposException je) {
	    	trace_User_Exception("handleReadWriteError(): claim failed " + je.getMessage());
	    	return false;
	    }

	    //enable
	    try {dcal.enable();}
	    catch (JposException je) {
	    	trace_User_Exception("handleReadWriteError(): enable failed " + je.getMessage());
	    	return false;
	    }
		
		//try 3 times until status command received correctly
		for (int i=0;i<3;i++){
			
			// Each try starts by flushing stale input for up to 500 ms, so an old partial answer
			// cannot count as the status.
			if (debug) System.out.println("handleReadWriteError(): get status try "+(i+1)+"  --------------------------------------------");

			//clear the buffer
	    	try {dcal.flush(500);}
	      	catch (Exception e) {}
  	    	
			//- send status command
	    	try {if(!dcal.write(GET_DEVICE_STATUS, 0, GET_DEVICE_STATUS.length, 1000)) continue;}
	    	catch (Exception e) {
	    		// A write that throws is traced, and the input is flushed before the next try.
	    		if (debug) System.out.println("handleReadWriteError(): write failed");
	    		e.printStackTrace();
    	    	try {dcal.flush(500);}
    	      	catch (Exception e2) {}
	    		continue;
	    		}
	    	
	    	// read the status answer
	    	try{
	    		ret = 1;
	    		inputLength = 0;
	    		// Reads until 12 bytes have arrived or a read returns 0.
	    		while (ret != 0 && inputLength < 12) {
	    			ret = dcal.read(inputBuffer, inputLength, 12-inputLength, 1000);
	    			inputLength += ret;
				}
	    		if (debug) System.out.println("handleReadWriteError(): get status answer="+ transformFromByteArray2(inputBuffer,0,inputLength));
		    	// Anything other than exactly 12 bytes starts the next try.
		    	if (inputLength != 12) continue;
	    		if (debug) System.out.println("handleReadWriteError(): END --------------------------------------------");
	    		return true;
	    	}catch (Exception e) {if (debug) System.out.println("handleReadWriteError(): read failed");};
		}
		return false;
	}
	
	/**
	 * Send a command to the device and return its answer
	 */
	private MSRV2XMessage sendCommand(byte[] cmd, String cmdDesc)   throws JposException{
	
		// Writes the frame with a 1000 ms write timeout and wraps the answer. A missing answer
		// gives a message without a buffer, so isEmpty is true. Device errors propagate from
		// writeRead. The trace shows only the length of the answer's data, which keeps card text
		// out of the log.
		byte[] outputBuffer = new byte[12];
		MSRV2XMessage messageSent     = new MSRV2XMessage(cmd,cmd.length);
		MSRV2XMessage messageReceived = new MSRV2XMessage();
		trace_User_Method("sendCommand(): "+cmdDesc+" (cmd="+messageSent.show()+") started");
		if (debug) System.out.println("sendCommand(): "+cmdDesc+" cmd = "+messageSent.show());
		outputBuffer = writeRead(cmd, cmd.length, 1000);
        messageReceived = new MSRV2XMessage(outputBuffer);
		if (debug) System.out.println("sendCommand(): "+cmdDesc+" result = "+messageReceived.show());
		trace_User_Method("sendCommand(): "+cmdDesc+" finished (result="+describeCardField(messageReceived.getData())+")");
		
		return messageReceived;
	}			

	/**
	 * Maps one options character to a head type: '0' None, '1' R, '2' R/W, '?' Unknown. Any other
	 * character is traced and gives null.
	 */
	private String getISOHeadType(char headType){
		switch (headType){
			case '0'	: return "None";
			case '1'	: return "R";
			case '2'	: return "R/W";
			case '?'	: return "Unknown";
			default  	: 
				trace_User_Exception("Internal Error: getISOHeadType(): unknown headtype (should be 0,1,2 or ? but got '"+headType+"')");
				return null;
		}
	}
	private String getSensorLevel(String sensorLevel){
		// Puts a dot between the two digits of a sensor level, so "33" gives "3.3 V". The string
		// needs at least two characters.
		return sensorLevel.charAt(0)+"."+sensorLevel.charAt(1)+" V";
	}
	
    /**
     * Allows or denies card insertion on the MSR_V2X device.
     * <li> 'SET_INSERTION_PERMISSION' :   allow card insertion.
     * <li> 'SET_INSERTION_DENIAL' :       deny card insertion.
     *
     * @param armDevice
     * @return response message of the device
     * @throws jpos.JposException
     */
    private MSRV2XMessage setArmedMode(boolean armDevice) throws JposException {
        // A refused permission clears isArmed. A refused denial leaves isArmed as it was, so the
        // retail loop tries to disarm again in the next round.
        MSRV2XMessage resultMessage = new MSRV2XMessage();        
        trace_User_Method ("setArmedMode(" + armDevice + "): started");
        if (armDevice) {    // prepare to get data
            resultMessage = sendCommand(SET_INSERTION_PERMISSION, "set insertion permission");
            if (resultMessage.isPositive()) {
                this.isArmed = true;
            } else {
                // the error is handled by the caller using the returned message
                this.isArmed = false;
            }
        } else {            // disable input from device now
            resultMessage = sendCommand(SET_INSERTION_DENIAL, "set insertion denial");
            if (resultMessage.isPositive()) {
                this.isArmed = false;
            }
        }
        trace_User_Method ("setArmedMode(" + armDevice + "): finished");
        return resultMessage;           
    }


    /**
     * Reads the CHD status, the sensors status and the sensors level into deviceInfo.
     * Negative responses are only traced.
     */
    private void checkDeviceStatus() throws JposException {
        // Each of the three queries throws JPOS_E_FAILURE when no answer arrives, which skips the
        // queries after it. A negative answer is only traced and leaves the old deviceInfo values
        // in place.
        trace_User_Method ("checkDeviceStatus(): started");
        
        MSRV2XMessage messageReceived = sendCommand(GET_DEVICE_STATUS, "Get CHD status"); 
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get CHD status (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // The status text is one of getRESTranslated's fixed strings, or null for an unknown
            // code.
            deviceInfo.CHDStatus = messageReceived.getRESTranslated();
        }
        else {           
            trace_User_Exception("checkDeviceStatus(): get CHD status error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
              
        messageReceived = sendCommand(GET_SENSORS_STATUS, "Get sensors status");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get sensors status (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // Data starts with the two-character result code, so the device fields begin at index
            // 2. Each flag is true when its character is not '0'. Index 12 holds the motor speed
            // as one decimal digit, and indexes 3 and 10 are not read.
            deviceInfo.cardIsInPosition_S1 = messageReceived.getData().charAt(2) != '0';
            deviceInfo.cardIsInPosition_S2 = messageReceived.getData().charAt(4) != '0';
            deviceInfo.cardIsInPosition_S3 = messageReceived.getData().charAt(5) != '0';
            deviceInfo.cardIsInPosition_S4 = messageReceived.getData().charAt(6) != '0';
            deviceInfo.shutterOpened = messageReceived.getData().charAt(7) != '0';
            deviceInfo.cardWithStripe = messageReceived.getData().charAt(8) != '0';
            deviceInfo.cardIsLong = messageReceived.getData().charAt(9) != '0';
            deviceInfo.ICCActivation = messageReceived.getData().charAt(11) != '0';
            deviceInfo.motorSpeed = Integer.parseInt(messageReceived.getData().substring(12, 13));  
        }
        else {
            trace_User_Exception("checkDeviceStatus(): get sensors status error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
         
        messageReceived = sendCommand(GET_SENSORS_LEVEL, "Get sensors level"); 
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get sensors level (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // Four two-digit levels at indexes 2, 6, 8 and 10 of the data, each turned into volts
            // by getSensorLevel. Characters 4 and 5 are not read.
            deviceInfo.sensorVoltage_S1  = getSensorLevel( messageReceived.getData().substring(2,4)  ); // voltage level of each sensor
            deviceInfo.sensorVoltage_S2  = getSensorLevel( messageReceived.getData().substring(6,8)  );
            deviceInfo.sensorVoltage_S3  = getSensorLevel( messageReceived.getData().substring(8,10) );
            deviceInfo.sensorVoltage_S4  = getSensorLevel( messageReceived.getData().substring(10,12));
        }
        else {
            trace_User_Exception("checkDeviceStatus(): get sensors level error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        trace_User_Method ("checkDeviceStatus(): finished");
    }
    

    /**
     * It obtains static device information like about the firmware, installed options, user data, ...
     */
    private void getStaticDeviceInformation() throws JposException {
        // Refuses to run while the read thread is running, because both would exchange frames with
        // the device. Seven queries follow. Each stops the method with JPOS_E_FAILURE when no
        // answer arrives, while negative answers are only traced.
        trace_User_Method ("getStaticDeviceInformation(): started");
        int serialNumStart;
        int serialNumEnd;
        
        if (readThreadIsRunning) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): internal error (readThread is still running)"));
        }
        // find serial number beginning at "x80="
        serialNumStart = dcal.getDescription(0).indexOf(",x80=") + 5;
        // The serial number is the text between ",x80=" and the next comma of the device
        // description, so "...,x80=AB12,..." gives "AB12".
        serialNumEnd = dcal.getDescription(0).indexOf(",", serialNumStart);
        deviceInfo.serialNumber = dcal.getDescription(0).substring(serialNumStart,serialNumEnd);
        
        MSRV2XMessage messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE, "Get firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (ROM and Total FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // Field positions in the firmware answer. For the CPU ROM: type 2-13, version 14-15,
            // SUM 16-21. For flash memory: type 42-53, version 54-55, SUM 56-63.
            deviceInfo.firmwareType_CPU_ROM = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_CPU_ROM = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_CPU_ROM = messageReceived.getData().substring(16, 22);
            deviceInfo.firmwareType_Flash_Memory = messageReceived.getData().substring(42, 54);
            deviceInfo.firmwareVersion_Flash_Memory = messageReceived.getData().substring(54, 56);
            deviceInfo.firmwareSUM_Flash_Memory = messageReceived.getData().substring(56, 64);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (ROM and Total FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE_ICC, "Get ICC firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (ICC FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The ICC and SAM firmware answers share one layout: type 2-13, version 14-15, SUM
            // 16-23.
            deviceInfo.firmwareType_ICC = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_ICC = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_ICC = messageReceived.getData().substring(16, 24);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (ICC FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE_SAM, "Get SAM firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (SAM FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            deviceInfo.firmwareType_SAM = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_SAM = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_SAM = messageReceived.getData().substring(16, 24);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (SAM FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
         
         messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_OPTIONS, "Get installed options");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get installed options error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // Each presence flag is true when its character is not '0'. The three head types at
            // indexes 5 to 7 go through getISOHeadType.
            deviceInfo.shutterPresent =         messageReceived.getData().charAt( 2) != '0';
            deviceInfo.ICContactPresent =       messageReceived.getData().charAt( 3) != '0';
            deviceInfo.headType_ISO1 =          getISOHeadType(messageReceived.getData().charAt( 5));
            deviceInfo.headType_ISO2 =          getISOHeadType(messageReceived.getData().charAt( 6));
            deviceInfo.headType_ISO3 =          getISOHeadType(messageReceived.getData().charAt( 7));
            deviceInfo.condenserPresent =       messageReceived.getData().charAt( 8) != '0';
            deviceInfo.nonVolatileMemPresent =  messageReceived.getData().charAt(10) != '0';
            // An IOPortUse character other than '0', '1' or '?' throws JPOS_E_FAILURE, which skips
            // the remaining queries.
            switch(messageReceived.getData().charAt(11)) {
                case '0' : deviceInfo.IOPortUse =  "No";
                           break;
                case '1' : deviceInfo.IOPortUse =  "Yes";
                           break;
                case '?' : deviceInfo.IOPortUse =  "Unknown";
                           break;
                default :  traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): unknown IOPortUse (should be 0,1 or ? but got '" + messageReceived.getData().charAt(11)  +"')"));
            } 
            deviceInfo.HicoCircuitPresent =     messageReceived.getData().charAt(12) != '0';
            deviceInfo.SAMBoardPresent =        messageReceived.getData().charAt(22) != '0';
            deviceInfo.SAM1SocketIsOpened =     messageReceived.getData().charAt(23) == '0';	// inverted here
            deviceInfo.ACTFunctionPresent       = messageReceived.getData().charAt(29) != '0';
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get installed options error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO, "Get User info read");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The release date comes from characters 8-13 in yymmdd form and is turned into
            // yyyy-mm-dd. The release and version numbers are two characters each.
            deviceInfo.releaseDate =     deviceInfo.getCorrectDateFormat( messageReceived.getData().substring(8,14) );
            deviceInfo.releaseNumber =   messageReceived.getData().substring(15,17);
            deviceInfo.versionNumber =   messageReceived.getData().substring(17,19);
            deviceInfo.dataFileName =    messageReceived.getData().substring(20,31);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_ICC, "Get User info read for partial FW (ICC module)");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read for partial FW ICC module error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // one entry of 34 characters per ICC module
            for (int i=0; i < messageReceived.getResponseLength() - 39; i += 34) {
                if (debugIntern) {
                    System.out.println("i = " + i + " : check for " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
                // Each entry starts with a two-character module code at 2 + i. Its first character
                // must be '0', and its second picks the slot: '0', '4', '5', '6' or '8'. Unknown
                // codes are only traced.
                switch (messageReceived.getResponseData().charAt(2 + i)) {
                    case '0' : 
                    {
                        switch (messageReceived.getResponseData().charAt(3 + i)) {
                            case '0' :
                            {
                                if (debugIntern) System.out.println("--> ICC ISO mode detected");
                                // Within an entry, all offset by i: date 10-15, release 17-18,
                                // version 19-20 and data file name 22-32.
                                deviceInfo.ICCReleaseDate_ISO =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_ISO =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_ISO =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_ISO =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '4' : 
                            {
                                if (debugIntern) System.out.println("--> ICC Russian mode detected");
                                deviceInfo.ICCReleaseDate_Russian =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_Russian =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_Russian =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_Russian =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '5' : 
                            {
                                if (debugIntern) System.out.println("--> ICC EMV4 mode detected");
                                deviceInfo.ICCReleaseDate_EMV4    = deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i)  );
                                deviceInfo.ICCReleaseNumber_EMV4  = messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_EMV4  = messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_EMV4   = messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '6' : 
                            {
                                if (debugIntern) System.out.println("--> ICC ZKA mode detected");
                                deviceInfo.ICCReleaseDate_ZKA =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_ZKA =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_ZKA =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_ZKA =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '8' : 
                            {
                                if (debugIntern) System.out.println("--> ICC Moneo mode detected");
                                deviceInfo.ICCReleaseDate_Moneo =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_Moneo =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_Moneo =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_Moneo =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            default : 
                            {
                                trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown ICC module name (unlisted) --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                            }
                        }
                        break;
                    }
                    default : 
                        trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown ICC module name (should start with '0') --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
            }

        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read for partial FW ICC module error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_SAM, "Get User info read for partial FW (SAM module)");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read for partial FW SAM module error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // one entry of 34 characters per SAM module
            for (int i=0; i < messageReceived.getResponseLength() - 39; i += 34) {
                if (debugIntern) {
                    System.out.println("i = " + i + " : check for " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
                switch (messageReceived.getResponseData().charAt(2 + i)) {
                    case '0' : 
                    {
                        switch (messageReceived.getResponseData().charAt(3 + i)) {
                            case '0' :
                            {
                                if (debugIntern) System.out.println("--> SAM ISO mode detected");
                                deviceInfo.SAMReleaseDate_ISO =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_ISO =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_ISO =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_ISO =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '4' : 
                            {
                                if (debugIntern) System.out.println("--> SAM Russian mode detected");
                                deviceInfo.SAMReleaseDate_Russian =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_Russian =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_Russian =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_Russian =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '5' : 
                            {
                                if (debugIntern) System.out.println("--> SAM EMV4 mode detected");
                                deviceInfo.SAMReleaseDate_EMV4    = deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i)  );
                                deviceInfo.SAMReleaseNumber_EMV4  = messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_EMV4  = messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_EMV4   = messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '6' : 
                            {
                                if (debugIntern) System.out.println("--> SAM ZKA mode detected");
                                deviceInfo.SAMReleaseDate_ZKA =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_ZKA =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_ZKA =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_ZKA =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '8' : 
                            {
                                if (debugIntern) System.out.println("--> SAM Moneo mode detected");
                                deviceInfo.SAMReleaseDate_Moneo =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_Moneo =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_Moneo =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_Moneo =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            default : 
                            {
                                trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown SAM module name (unlisted) --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                            }
                        }
                        break;
                    }
                    default : 
                        trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown SAM module name (should start with '0') --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
            }

        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read for partial FW SAM module error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        trace_User_Method ("getStaticDeviceInformation(): finished");
    }

	/**
	 * Read the track data from device.
	 * @param mc card object receiving the track data and status
	 * @return the device response message
	 * @throws JposException
	 */
	private MSRV2XMessage readTracksData(MCard mc) throws JposException
	{
		// Chooses one read frame from tracksToRead and fills mc. A one-track answer has the id at
		// 0, the error code at 1-2, a three-digit length at 3-5 and the text from 6. Two tracks
		// have error codes at 1-4, lengths at 5-10 and texts from 11. Three tracks have codes at
		// 1-6, lengths at 7-15 and texts from 16. No answer throws.
		MSRV2XMessage resultMessage = new MSRV2XMessage();
		String RDT = ""; // command response

		trace_User_Method("readTracksData(...): started");
		switch (tracksToRead)
		{
			case MSRConst.MSR_TR_1: // get track 1 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1, "getTrack1");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack1 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack1 response Data = " + RDT);
					}
						
					// The first character names the tracks in the answer. Any other id marks the
					// track as JPOS_E_FAILURE.
					if (RDT.charAt(0) == '1') // track 1 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								// The length field is parsed only for the trace. The text is
								// everything after it, so any padding the answer carries stays in
								// the track.
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 1 length
								if (debugIntern)
								{
									System.out.println("readTracksData(...): track1 length = " + trackLength);
								}
								mc.trackStatus[0] = JPOS_SUCCESS;               
								mc.track[0] = new String(RDT.substring(6)); // get track 1 data
							}
							else // no mag data
							{
								// For a track 1 read on its own, a zero length counts as success
								// with empty text. The other reads below give 201 for a zero
								// length.
								mc.trackStatus[0] = JPOS_SUCCESS;
								mc.track[0] = "";                               // no mag stripe data
								if (debugIntern)
								{
									System.out.println("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(3, 6));
								}
							}
						}
						else
						{
							// A per-track read error is mapped by getTrackErrorType. A result of 0
							// (unencoded or empty) blanks the text; anything else stays as an
							// error status for parseCard.
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 1 data
					{
						mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
						trace_User_Exception("readTracksData(...): getTrack1 error (should get only track1 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					// A negative answer carries the code in its first two data characters. For
					// example, "45" maps to success with an empty track, and "43" maps to 204.
					mc.trackStatus[0] =  getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[0] == 0)
					{
						mc.track[0] = "";
					}                   
					trace_User_Exception("readTracksData(...): getTrack1 error (negative response) --> "+ resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_2: // get track 2 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T2, "getTrack2");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[1] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack2 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack2 response Data = " + RDT);
					}
					
					if (RDT.charAt(0) == '2') // track 2 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 2 length
								if(debugIntern)
								{
									System.out.println("readTracksData(...): track2 length = " + trackLength);
								}
								mc.trackStatus[1] = JPOS_SUCCESS;                
								mc.track[1] = new String(RDT.substring(6)); // get track 2 data
							}
							else // no mag data
							{
								// A zero length gives 201, which parseCard reports as "Start" and
								// counts as an error.
								mc.trackStatus[1] = 201;
								trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(3, 6));
							}
						}
						else
						{
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 2 data
					{
						mc.trackStatus[1] =JPOS_E_FAILURE;                  // unexpected result
						trace_User_Exception("readTracksData(...): getTrack2 error (should get only track2 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					mc.trackStatus[1] = getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[1] == 0)
					{
						mc.track[1] = "";
					}
					trace_User_Exception("readTracksData(...): getTrack2 error (negative response) --> " + resultMessage.getRES() + " : " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_1_2: // get tracks 1 and 2 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T2, "getTracks1_2");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[1] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_2 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track1Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_2 response Data = " + RDT);
						}
						if (RDT.charAt(0) == '4') // tracks 1 and 2 data
						{ 
							// The error code at 1-2 belongs to track 1 and the one at 3-4 to track
							// 2. Each is checked on its own, so one track can succeed while the
							// other fails.
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (1) data exists, read data
									track1Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(11, 11 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (2) data exists, read data
									int track2Length = Integer.parseInt(RDT.substring(8, 11));
									if (debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									// Track 2's text starts right after track 1's. Lengths "012"
									// and "007" give track 1 from 11 to 23 and track 2 from 23 to
									// 30.
									mc.track[1] = new String(RDT.substring(11 + track1Length, 11 + track2Length + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 1 and 2 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[1] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2 error (should get only tracks 1 and 2 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else
					{ // command error (E character response)
						// A negative two-track answer with at least five characters of response
						// data carries one error code per track, at 1-2 and 3-4. A shorter one
						// fails both tracks.
						if (RDT.length() >= 5)
						{ // received both track 1 and track 2 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_2 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #2: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[1] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			case MSRConst.MSR_TR_3: // get track 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T3, "getTrack3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTrack3 error (read returned null)"));
				}
				else if (resultMessage.isPositive()) // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (debugIntern)
					{
						System.out.println("readTracksData(...): getTrack3 response Data = " + RDT);
					}
					// Same single-track layout as tracks 1 and 2, with id '3'.
					if (RDT.charAt(0) == '3') // track 3 data
					{ 
						if (RDT.substring(1, 3).equals("00"))
						{ // error level 0
							if (!RDT.substring(3, 6).equals("000"))
							{ // data exists, read data
								int trackLength = Integer.parseInt(RDT.substring(3, 6)); // get track 3 length
								if (debugIntern)
								{
									System.out.println("readTracksData(...): track3 length = " + trackLength);
								}
								mc.trackStatus[2] = JPOS_SUCCESS;               
								mc.track[2] = new String(RDT.substring(6)); // get track 3 data
							}
							else // no mag data
							{
								mc.trackStatus[2] = 201;
								trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(3, 6));
							}
						}
						else
						{
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(1, 3));
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							else // magnetic data error
							{
								trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
							}
						}
					}
					else // not track 3 data 
					{
						mc.trackStatus[2] = JPOS_E_FAILURE;                 // unexpected result
						trace_User_Exception("readTracksData(...): getTrack3 error (should get only track3 !! But got " + RDT.charAt(0) + " !)");
					}
				}
				else // command error (E character response)
				{
					mc.trackStatus[2] = getTrackErrorType(resultMessage.getRES());
					if (mc.trackStatus[2] == 0)
					{
						mc.track[2] = "";
					}
					trace_User_Exception("readTracksData(...): getTrack3 error (negative response) --> " + resultMessage.getRES() + ": " + resultMessage.getRESTranslated());
				}
				break;
								
			case MSRConst.MSR_TR_1_3: // get tracks 1 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T3, "getTracks1_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track1Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_3 response Data = " + RDT);
						}							
						// Same layout as the tracks 1 and 2 read, with track 3 in the second slot,
						// so its text follows track 1's.
						if (RDT.charAt(0) == '5') // tracks 1 and 3 data
						{ 
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (1) data exists, read data
									track1Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(11, 11 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (3) data exists, read data
									int track3Length = Integer.parseInt(RDT.substring(8, 11));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + track3Length);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									mc.track[2] = new String(RDT.substring(11 + track1Length, 11 + track3Length + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 1 and 3 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_3 error (should get only tracks 1 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{ 
						if (RDT.length() >= 5)
						{ // received both track 1 and track 3 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_3 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #3: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			case MSRConst.MSR_TR_2_3: // get tracks 2 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T2_T3, "getTracks2_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[1] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks2_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track2Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks2_3 response Data = " + RDT);
						}
						// Same layout again, with track 2 in the first slot and track 3 in the
						// second.
						if (RDT.charAt(0) == '6') // tracks 2 and 3 data
						{ 
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(5, 8).equals("000"))
								{ // 1st track (2) data exists, read data
									track2Length = Integer.parseInt(RDT.substring(5, 8));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									mc.track[1] = new String(RDT.substring(11, 11 + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(5, 8));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(8, 11).equals("000"))
								{ // 2nd track (3) data exists, read data
									int track3Length = Integer.parseInt(RDT.substring(8, 11));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + track3Length);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									mc.track[2] = new String(RDT.substring(11 + track2Length, 11 + track3Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(8, 11));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}
						}
						else // not tracks 2 and 3 data
						{
							mc.trackStatus[1] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks2_3 error (should get only tracks 2 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{
						if (RDT.length() >= 5)
						{ // received both track 2 and track 3 error codes
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(3, 5));
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks2_3 error (negative response) -->\n     #2: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #3: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)));
						}
						else
						{ // unspecified command error
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks2_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
									
			// Any tracksToRead value not matched above, including 0 and 7, reads all three tracks.
			default: // get track 1, 2 and 3 data (ISO)
				resultMessage = sendCommand(GET_MAG_ISO_T1_T2_T3, "getTracks1_2_3");
				if (resultMessage.isEmpty()) // read/send failed
				{
					mc.trackStatus[0] = JPOS_E_FAILURE;
					mc.trackStatus[1] = JPOS_E_FAILURE;
					mc.trackStatus[2] = JPOS_E_FAILURE;
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "readTracksData(...): getTracks1_2_3 error (read returned null)"));
				}
				else // check result
				{
					RDT = resultMessage.getResponseData(); // get command response
					if (resultMessage.isPositive())
					{
						int track1Length = 0;
						int track2Length = 0;
						if (debugIntern)
						{
							System.out.println("readTracksData(...): getTracks1_2_3 response Data = " + RDT);
						}
						if (RDT.charAt(0) == '7') // track 1, 2 and 3 data
						{
							// Error codes at 1-2, 3-4 and 5-6 and lengths at 7-9, 10-12 and 13-15
							// belong to tracks 1, 2 and 3 in that order.
							if (RDT.substring(1, 3).equals("00"))
							{ // error level 0
								if (!RDT.substring(7, 10).equals("000"))
								{ // 1st track (1) data exists, read data
									track1Length = Integer.parseInt(RDT.substring(7, 10));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track1 length = " + track1Length);
									}
									mc.trackStatus[0] = JPOS_SUCCESS;
									mc.track[0] = new String(RDT.substring(16, 16 + track1Length));
								}
								else
								{ // no mag data
									mc.trackStatus[0] = 201;
									trace_User_Exception("readTracksData(...): getTrack1 no magnetic data " + RDT.substring(7, 10));
								}
							}
							else
							{
								mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
								if (mc.trackStatus[0] == 0)
								{
									mc.track[0] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack1 read error (magnetic data error) --> " + RDT.substring(1, 3) + ": " + getErrorDescription(RDT.substring(1, 3)));
								}
							}

							if (RDT.substring(3, 5).equals("00"))
							{ // error level 0
								if (!RDT.substring(10, 13).equals("000"))
								{ // 2nd track (2) data exists, read data
									track2Length = Integer.parseInt(RDT.substring(10, 13));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track2 length = " + track2Length);
									}
									mc.trackStatus[1] = JPOS_SUCCESS;
									mc.track[1] = new String(RDT.substring(16 + track1Length, 16 + track1Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[1] = 201;
									trace_User_Exception("readTracksData(...): getTrack2 no magnetic data " + RDT.substring(10, 13));
								}
							}
							else
							{
								mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
								if (mc.trackStatus[1] == 0)
								{
									mc.track[1] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack2 read error (magnetic data error) --> " + RDT.substring(3, 5) + ": " + getErrorDescription(RDT.substring(3, 5)));
								}
							}

							if (RDT.substring(5, 7).equals("00"))
							{ // error level 0
								if (!RDT.substring(13, 16).equals("000"))
								{ // 3rd track (3) data exists, read data
									int trackLength = Integer.parseInt(RDT.substring(13, 16));
									if(debugIntern)
									{
										System.out.println("readTracksData(...): track3 length = " + trackLength);
									}
									mc.trackStatus[2] = JPOS_SUCCESS;
									// Track 3 starts after the first two texts. Lengths 76, 37 and
									// 104 put it from 129 to 233.
									mc.track[2] = new String(RDT.substring(16 + track1Length + track2Length, 16 + trackLength + track1Length + track2Length));
								}
								else
								{ // no mag data
									mc.trackStatus[2] = 201;
									trace_User_Exception("readTracksData(...): getTrack3 no magnetic data " + RDT.substring(13, 16));
								}
							}
							else
							{
								mc.trackStatus[2] = getTrackErrorType(RDT.substring(5, 7));
								if (mc.trackStatus[2] == 0)
								{
									mc.track[2] = "";
								}
								else // magnetic data error
								{
									trace_User_Exception("readTracksData(...): getTrack3 read error (magnetic data error) --> " + RDT.substring(5, 7) + ": " + getErrorDescription(RDT.substring(5, 7)));
								}
							}

						}
						else // not tracks 1, 2 and 3 data
						{
							mc.trackStatus[0] = JPOS_E_FAILURE;             // unexpected result
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (should get only tracks 1, 2 and 3 !! But got " + RDT.charAt(0) + " !)");
						}
					}
					else // command error (E character response)
					{
						// Three error codes need at least seven characters. Otherwise all three
						// tracks fail.
						if (RDT.length() >= 7)
						{ // received track 1, 2 and 3 error codes
							mc.trackStatus[0] = getTrackErrorType(RDT.substring(1, 3));
							mc.trackStatus[1] = getTrackErrorType(RDT.substring(3, 5));
							mc.trackStatus[2] = getTrackErrorType(RDT.substring(5, 7));
							if (mc.trackStatus[0] == 0)
							{
								mc.track[0] = "";
							}
							if (mc.trackStatus[1] == 0)
							{
								mc.track[1] = "";
							}
							if (mc.trackStatus[2] == 0)
							{
								mc.track[2] = "";
							}
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (negative response) -->\n     #1: " + RDT.substring(1, 3) + " : " + getErrorDescription(RDT.substring(1, 3)) + "\n     #2: " + RDT.substring(3, 5) + " : " + getErrorDescription(RDT.substring(3, 5)) + "\n     #3: " + RDT.substring(5, 7) + " : " + getErrorDescription(RDT.substring(5, 7)));
						}
						else
						{ // unspecified command error    
							mc.trackStatus[0] = JPOS_E_FAILURE;
							mc.trackStatus[1] = JPOS_E_FAILURE;
							mc.trackStatus[2] = JPOS_E_FAILURE;
							trace_User_Exception("readTracksData(...): getTracks1_2_3 error (negative response: " + resultMessage.getRESTranslated());
						}
					}
				}
				break;
		}
		trace_User_Method("readTracksData(...): finished");
		
		return resultMessage;
	}
	
	/*******************************************************************************
	 * Reads the number of captured cards from the device.
	 * 
	 * @return the response message of the device
	 *
	 * @throws JposException 
	 ******************************************************************************/
	private MSRV2XMessage getCapturedCardsNumber() throws JposException{
		// The whole response data is parsed as a decimal count. Text that is not a number is
		// traced, and the old count is kept. No answer throws JPOS_E_FAILURE.
		MSRV2XMessage resultMessage = new MSRV2XMessage();
		trace_User_Method("getCapturedCardsNumber(): started");
		
		// get CapturedCards information
		resultMessage=sendCommand(GET_DEVICE_CAPTURED_CARDS, "Get captured cards number");
		
		// test if a response was received
		if (resultMessage.isEmpty()) 
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "getCapturedCardsNumber(): get captured cars number error (read returned null)"));
		
		else if(resultMessage.isPositive()){
			//	save field
			
			try
                {				
                    	// For example, response data "00000012" gives 12.
                    	deviceInfo.capturedCardsNumber = Integer.parseInt(resultMessage.getResponseData());
                } 
                catch (NumberFormatException nfex) 
                {
                    trace_User_Exception("getCapturedCardsNumber(): Number format exception '" + resultMessage.getResponseData()+
                		"' messageBuffer null=" + (resultMessage.messageBuffer==null));
                }			
			
		}else{
			trace_User_Exception("getCapturedCardsNumber(): error (negative response) '" + resultMessage.getRESTranslated() + "'");			
		}// end if
		
		//	finally
		trace_User_Method("getCapturedCardsNumber(): finished");
		return resultMessage;
	}// getCapturedCardsNumber
	
	/*******************************************************************************
	 * Resets the number of captured cards in the device.
	 * 
	 * @return the response message of the device
	 *
	 * @throws JposException 
	 ******************************************************************************/
	private MSRV2XMessage resetCapturedCardsNumber() throws JposException{
		// Only a positive answer zeroes the local count. A negative one is traced and returned for
		// the caller to judge.
		trace_User_Method("resetCapturedCardsNumber(): started");
		// reset CapturedCards information
		
		MSRV2XMessage resultMessage=sendCommand(RESET_DEVICE_CAPTURED_CARDS, "Reset captured cards number");
		
		// test if a response was received
		if (resultMessage.isEmpty())
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "resetCapturedCardsNumber(): error (read returned null)"));
		
		else if(resultMessage.isPositive()){
									
			//	save field
			deviceInfo.capturedCardsNumber=0;					
		}else{
			trace_User_Exception("resetCapturedCardsNumber(): error (negative response) '" + resultMessage.getRESTranslated() + "'");			
		}// end if
		
		//	finally
		trace_User_Method("resetCapturedCardsNumber(): finished");
		return resultMessage;
	}// resetCapturedCardsNumber

	//-----------------------------------------
	
	/*******************************************************************************
	 * Reads the life counter data of the device.
	 * 
	 * @return the response message of the device
	 *
	 * @throws JposException 
	 * 
	 ******************************************************************************/
	private MSRV2XMessage getLifeCounterRead() throws JposException{
		// Response data of at least 144 characters holds fifteen 8-digit decimal counters, read
		// here at fixed offsets; characters 48-63 and 88-95 are skipped. A shorter positive answer
		// leaves every counter unchanged without a trace. A field that is not a number stops the
		// parsing at that field, so earlier counters keep their new values.
		MSRV2XMessage resultMessage = new MSRV2XMessage();
		trace_User_Method("getLifeCounterRead(): started");

		resultMessage=sendCommand(GET_DEVICE_LIFE_COUNTER_READ, "Get life counter read");		
		
		// test if a response was received
		if (resultMessage.isEmpty())
		{
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "getLifeCounterRead(): error (read returned null)"));
		}
		else if(resultMessage.isPositive())
		{
			try
            {						
                // For example, characters 0-7 "00001234" set the magnetic head passing count to
                // 1234.
                if (resultMessage.getResponseData().length() >= 144)
                {	

                    deviceInfo.magHeadPassingNumber = Integer.parseInt(resultMessage.getResponseData().substring(0,8));
                    deviceInfo.shutterOpenNumber = Integer.parseInt(resultMessage.getResponseData().substring(8,16));
                    deviceInfo.ICContactPressNumber = Integer.parseInt(resultMessage.getResponseData().substring(16,24));
                    deviceInfo.readError_ISO1Number = Integer.parseInt(resultMessage.getResponseData().substring(24,32));
                    deviceInfo.readError_ISO2Number = Integer.parseInt(resultMessage.getResponseData().substring(32,40));
                    deviceInfo.readError_ISO3Number = Integer.parseInt(resultMessage.getResponseData().substring(40,48));
                    deviceInfo.writeError_ISO1Number = Integer.parseInt(resultMessage.getResponseData().substring(64,72));
                    deviceInfo.writeError_ISO2Number = Integer.parseInt(resultMessage.getResponseData().substring(72,80));
                    deviceInfo.writeError_ISO3Number = Integer.parseInt(resultMessage.getResponseData().substring(80,88));
                    deviceInfo.ICActivationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(96,104));
                    deviceInfo.ICCommunicationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(104,112));
                    deviceInfo.SAMActivationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(112,120));
                    deviceInfo.SAMCommunicationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(120,128));
                    deviceInfo.MemCardActivationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(128,136));
                    deviceInfo.MemCardCommunicationErrorNumber = Integer.parseInt(resultMessage.getResponseData().substring(136,144));

                }
            } 
            catch (NumberFormatException nfex) 
            {
                trace_User_Exception("getLifeCounterRead(): Number format exception '" + resultMessage.getResponseData() + "' messageBuffer null=" + (resultMessage.messageBuffer==null));
            }			

		}else{
			trace_User_Exception("getLifeCounterRead(): error (negative response) '" + resultMessage.getRESTranslated() + "'");
		}// end if

		//	finally
		trace_User_Method("getLifeCounterRead(): finished");
		return resultMessage;
	}// getLifeCounterRead

	// Help function for debug
    public static String getHexStringOfBytesArray(byte b[], int dLength) {
        // Formats bytes as "0" followed by "x" and two lowercase hex digits per byte, so {0x02,
        // 0xAB} gives "0x02xab". Adding 0x100 before toHexString keeps the leading zero.
        StringBuffer ret = new StringBuffer(dLength);
        ret.append("0");
        for (int i = 0; i < dLength; i++) {
            String hex = Integer.toHexString(0x0100 + (b[i] & 0x00FF)).substring(1);
            ret.append("x");
            ret.append((hex.length() < 2 ? "0" : "") + hex);
        }
        return ret.toString();
    }
	
	
	protected void initializeMembers(){
		// Puts every property back into its closed state; close calls it too. It leaves
		// getCIMData, jcim, readCardMode, the reset frames, claimTimeout and reConnectedSuccessful
		// as they are. open sets the configuration-based ones again.
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		// A manifest without a version gives 0, and 1013000 is used instead, shown as 1.13.0.
		if (dsVersion == 0) dsVersion = 1013000;
		/* JavaPOS Properties */
		autoDisable=false;
		// 1 is JPOS_PR_STANDARD in getStringDescription.
		capPowerReporting = 1;
		checkHealthText = "";
		claimed = false;  
		dataCount = 0;
		dataEventEnabled = false;
		deviceEnabled = false;
		deviceServiceDescription = "Acme POS JavaPOS USB MSR Device Service for MSR V2X Series (Hitachi-Omron), version 1.13."+
						(dsVersion - 1013000)+" "+
						"(SVN rev="+StringHelper.getVersionFromSVNRevision("$Revision: 5865 $")+") "+
						"from " + StringHelper.getDateFromSVNDate("$LastChangedDate:: 2011-06-14 19:44:04#$")+ ", \u00a9 Acme POS 1998-2009";
		deviceServiceVersion = dsVersion;
		freezeEvents = false;
		powerNotify = JPOS_PN_DISABLED;
		powerState = 0;
		/* Physical Device Properties */
		physicalDeviceDescription = "";
		physicalDeviceName = "";
		/* Public State Variables */
	    state = JPOS_S_CLOSED;     
		/* 
		 * MSR Device Properties 
		 */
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
		// The track buffers are reallocated at 200 bytes each. createTrackData uses their length
		// as its copy limit.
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
		beepEnabled=false;
		firstEnable = true;
		readThreadIsRunning = false;
       	// callbacks and dcal become null, so every method that uses them needs a later open.
       	callbacks = null;
		serviceConfiguration = null;
		dcal = null;
		lastState=0;
				lastPowerState = 0;
		isArmed = false;
		trackPriority=1;
		track1ExtendedCheck=false;
		duration=0;
		frequency=0;
		// 5000 ms is the same default that getConfigurationStrings applies when the key is absent
		// or cannot be parsed.
		readTimeout=5000;				
        isMonitoringInsertion=false;
        isMonitoringInsertionCancelled =false;
        isMonitoringInsertionForever = false;

	}

	/**
	 * Defaults of an opened device: decoding and parsing on, all three tracks (MSR_TR_1_2_3), the
	 * ISO capability, power state unknown, and state JPOS_S_IDLE. From now on
	 * throwExceptionIfNotOpened lets calls through.
	 */
	protected void setOpenProperty(String logicalName) throws JposException{
		/* JavaPOS Properties */
		autoDisable=false;
		capPowerReporting = 1;
		claimed = false;
		dataCount = 0;
		dataEventEnabled = false;
		deviceEnabled = false;
		freezeEvents = false;
		powerNotify = JPOS_PN_DISABLED;
		powerState = JPOS_PS_UNKNOWN;
		
		/* Physical Device Properties */
		physicalDeviceDescription = "Hitachi-Omron MSR V2X series (usb), logicalName="+logicalName+
			", connected at "+dcal.getDescription(0);
		physicalDeviceName = "Hitachi-Omron MSR V2X series (usb)";
		state = JPOS_S_IDLE;
		/* 
		 * MSR Device Properties 
		 */
		accountNumber = "";
		// Only the ISO capability is reported. The JIS and sentinel capabilities stay false.
		capISO = true;
		capJISOne = false;
		capJISTwo = false;
		capTransmitSentinels = false;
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
		// MSR_TR_1_2_3 is 7, which readTracksData handles with the read of all three tracks.
		tracksToRead=MSR_TR_1_2_3;
		transmitSentinels=false;			
	}//setOpenProperty

	
 
	/**
	 * Phase 1 reads every key, storing "key not found" for a missing one; any exception while
	 * reading fails open with JPOS_E_FAILURE. Phase 2 checks each value in turn and throws
	 * JPOS_E_ILLEGAL at the first illegal one, then builds both reset frames.
	 */
	protected void getConfigurationStrings() throws JposException {

		String prop_dcalClass="";
		String prop_readTimeout="";
		String prop_getDMIInfo="";
		String prop_debugMode="";
		String prop_trackPriority="";
		String prop_track1ExtendedCheck="";
		
		String prop_readCardMode = "";
		String prop_duration="";
		String prop_frequency="";
		String prop_cardProcessPowerFailure="";
		String prop_cardProcessReset="";
		String value="";

		//---- phase 1/2: getting values
		try
		{
			// A null value counts as a missing key and is recorded as the marker text.
			value = serviceConfiguration.getValue("dcalClass");
			prop_dcalClass = (value != null ? value : "key not found");

			value = serviceConfiguration.getValue("readTimeout");
			prop_readTimeout = (value != null ? value : "key not found");
			
			value = serviceConfiguration.getValue("getDMIInfo");
			prop_getDMIInfo = (value != null ? value : "key not found");

			value = serviceConfiguration.getValue("debugMode");
			prop_debugMode = (value != null ? value : "key not found");

			value = serviceConfiguration.getValue("trackPriority");
			prop_trackPriority = (value != null ? value : "key not found");
			
			value = serviceConfiguration.getValue("track1ExtendedCheck");
			prop_track1ExtendedCheck = (value != null ? value : "key not found");			

			value = serviceConfiguration.getValue("beepFrequency");
			prop_frequency = (value != null ? value : "key not found");					
			
			value = serviceConfiguration.getValue("beepDuration");
			prop_duration = (value != null ? value : "key not found");

			value = serviceConfiguration.getValue("readCardMode");
			prop_readCardMode = (value != null ? value : "key not found");
			
			value = serviceConfiguration.getValue("cardProcessPowerFailure");
			prop_cardProcessPowerFailure = (value != null ? value : "key not found");
			
			value = serviceConfiguration.getValue("cardProcessReset");
			prop_cardProcessReset = (value != null ? value : "key not found");
		
		} catch (Exception e)
		{
			trace_User_Exception("getConfigurationStrings(): error after value=" + value);
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "open-getConfigurationStrings(): cannot get configuration strings"));
		}

		//---- phase 2/2: checking the values
		
		trace_User_Method("getConfigurationStrings(): " +
			"dcal-keys: " +
			"dcalClass=\"" + prop_dcalClass + "\", " +			
			"readTimeout=\"" + prop_readTimeout + "\"");
		trace_User_Method("getConfigurationStrings(): " +
			"own-keys: " +
			"getDMIInfo=\"" + prop_getDMIInfo + "\", " +		
			"debugMode=\"" + prop_debugMode + "\", " +
			"readCardMode=\"" + prop_readCardMode + "\", " +
			"cardProcessPowerFailure=\"" + prop_cardProcessPowerFailure + "\", " +		
			"cardProcessReset=\"" + prop_cardProcessReset + "\", " +
			"trackPriority=\"" + prop_trackPriority + "\", " +
			"track1ExtendedCheck=\"" + prop_track1ExtendedCheck + "\", " +
			"duration=\"" + prop_duration + "\", " +
			"frequency=\"" + prop_frequency + "\"");
		
		// CIM data exchange is on unless getDMIInfo is "off". Any value other than "on" or "off"
		// fails open.
		if (prop_getDMIInfo.compareTo("key not found")==0)
			getCIMData=true;
		else if (prop_getDMIInfo.equalsIgnoreCase("on"))
			getCIMData=true;
		else if (prop_getDMIInfo.equalsIgnoreCase("off"))	
			getCIMData=false;
		else
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'getDMIInfo' illegal value (\"on\", \"off\" or not present is allowed)."));

		// debug is static, so "on" switches console output on for every instance of this class,
		// and no value switches it off again.
		if (prop_debugMode.equalsIgnoreCase("on")) debug = true;
		
		// Only the exact strings "1" and "2" are accepted. " 2" or "02" fail open.
		if (prop_trackPriority.compareTo("key not found")==0)
			trackPriority=1;
		else if (prop_trackPriority.compareTo("1")==0)
			trackPriority=1;
		else if (prop_trackPriority.compareTo("2")==0)	
			trackPriority=2;
		else
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"open-getConfigurationStrings(): key 'trackPriority' illegal value (\"1\", \"2\" or not present is allowed)."));

		// "on" and "off" are matched ignoring case. Anything else fails open.
		if (prop_track1ExtendedCheck.compareTo("key not found")==0)
			track1ExtendedCheck=false;
		else if (prop_track1ExtendedCheck.equalsIgnoreCase("off"))
			track1ExtendedCheck=false;
		else if (prop_track1ExtendedCheck.equalsIgnoreCase("on"))	
			track1ExtendedCheck=true;
		else
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'track1ExtendedCheck' illegal value (\"on\", \"off\" or not present is allowed)."));
				
		// Integer.decode accepts decimal, "0x" or "#" hex and octal with a leading zero, so
		// "0x3E8" gives 1000. Zero, negative or unparsable values fail open.
		if (prop_frequency.compareTo("key not found")==0 && prop_duration.compareTo("key not found")==0)
		{   	
		    beepEnabled = false;
	    }	
	else if (prop_frequency.compareTo("key not found")!=0 && prop_duration.compareTo("key not found")!=0){						
		    	// getting beep frequency
		    	try
	        	{
			    	frequency = Integer.decode(prop_frequency);
			    	if (frequency>0) ;	else throw new Exception();			
	        	}catch(Exception e){
		    	    
	    			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'frequency' illegal value."));
	    	    }		    
		    	// getting beep duration
		    	try
	        	{

			    	duration = Integer.decode(prop_duration);
			    	if (duration>0) ;	else throw new Exception();		
    			}catch(Exception e){
	    			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'duration' illegal value."));
		    	}
		    beepEnabled = true;	    	
		    }else
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): keys 'duration' and 'frequency' needs either both given or both omitted"));
	
    	//sets readTimeout
    	readTimeout = 5000;
		// An unparsable value keeps the 5000 set just before, without any message. A negative one
		// becomes 0.
		if (prop_readTimeout.compareTo("key not found")!=0){
	    	try
	        {
			    readTimeout = Integer.decode(prop_readTimeout);
			    if (readTimeout < 0) readTimeout = 0;
        	}catch(Exception e){
        		// default value is taken
        	}
    	} 
		

		// readCardMode is stored in lower case, whatever case the key used.
		if (prop_readCardMode.compareTo("key not found")==0)
		readCardMode="retail";
	else if (prop_readCardMode.equalsIgnoreCase("retail"))
		readCardMode="retail";
	else if (prop_readCardMode.equalsIgnoreCase("banking"))	
		readCardMode="banking";
	else
	traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'readCardMode' illegal value (\"retail\", \"banking\" or not present is allowed)."));
		
		// The power-failure code goes into both reset frames, so it applies both with and without
		// card movement.
		if (prop_cardProcessPowerFailure.compareTo("key not found")==0)
		cardProcessPowerFailure="0B";
	else if (prop_cardProcessPowerFailure.equalsIgnoreCase("front"))
		cardProcessPowerFailure="0B";
	else if (prop_cardProcessPowerFailure.equalsIgnoreCase("rear"))
		cardProcessPowerFailure="0C";
	else if	 (prop_cardProcessPowerFailure.equalsIgnoreCase("hold"))	
		cardProcessPowerFailure="0A";				
	else
	traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'cardProcessPowerFailure' illegal value (\"front\", \"rear\", \"hold\" or not present is allowed)."));

		// The reset code goes only into RESET_INITIAL_DEVICE.
		if (prop_cardProcessReset.compareTo("key not found")==0)
			cardProcessReset="00";
		else if (prop_cardProcessReset.equalsIgnoreCase("front"))
			cardProcessReset="00";
		else if (prop_cardProcessReset.equalsIgnoreCase("rear"))
			cardProcessReset="01";
		else if	 (prop_cardProcessReset.equalsIgnoreCase("hold"))	
			cardProcessReset="02";				
		else
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'cardProcessReset' illegal value (\"front\", \"rear\", \"hold\" or not present is allowed)."));
		    

        // Calculate RESET_INITIAL_DEVICE 

        // Set fixed bytes to be sent
        final byte RESET_DEVICE_PREFIX[] = {2, 0, 5, 67};
        // The reset frames are the fixed prefix followed by the ASCII bytes of the chosen codes.
        // With the defaults, RESET_INITIAL_DEVICE is four prefix bytes plus "00" and "0B", eight
        // bytes in all. The reset without movement is six prefix bytes plus "0B", also eight.
        final byte RESET_DEVICE_RESET_DIRECTION[] = cardProcessReset.getBytes();
        final byte RESET_DEVICE_POWERFAILURE_DIRECTION[] = cardProcessPowerFailure.getBytes();
        final byte RESET_DEVICE_NO_MVMNT_PREFIX[] = {2, 0, 5, 67, 48, 55};
        final byte RESET_DEVICE_NO_MVMNT_POWERFAILURE_DIRECTION[] = cardProcessPowerFailure.getBytes();

        // build commands
        RESET_INITIAL_DEVICE = new byte[RESET_DEVICE_PREFIX.length+RESET_DEVICE_RESET_DIRECTION.length+RESET_DEVICE_POWERFAILURE_DIRECTION.length];
        RESET_INITIAL_DEVICE_NO_MVMNT = new byte[RESET_DEVICE_NO_MVMNT_PREFIX.length + RESET_DEVICE_NO_MVMNT_POWERFAILURE_DIRECTION.length];
        for(int i=0;i<RESET_DEVICE_PREFIX.length;i++) {
            RESET_INITIAL_DEVICE[i] = RESET_DEVICE_PREFIX[i];
        }
        for(int i=0;i<RESET_DEVICE_RESET_DIRECTION.length;i++) {
            RESET_INITIAL_DEVICE[i+RESET_DEVICE_PREFIX.length] = RESET_DEVICE_RESET_DIRECTION[i];
        }
        for(int i=0; i<RESET_DEVICE_POWERFAILURE_DIRECTION.length; i++){
            RESET_INITIAL_DEVICE[i+RESET_DEVICE_PREFIX.length+RESET_DEVICE_RESET_DIRECTION.length] = RESET_DEVICE_POWERFAILURE_DIRECTION[i];
        }
        for(int i=0;i<RESET_DEVICE_NO_MVMNT_PREFIX.length;i++) {
            RESET_INITIAL_DEVICE_NO_MVMNT[i] = RESET_DEVICE_NO_MVMNT_PREFIX[i];
        }
        for(int i=0;i<RESET_DEVICE_NO_MVMNT_POWERFAILURE_DIRECTION.length;i++) {
            RESET_INITIAL_DEVICE_NO_MVMNT[i+RESET_DEVICE_NO_MVMNT_PREFIX.length] = RESET_DEVICE_NO_MVMNT_POWERFAILURE_DIRECTION[i];
        }



        // Prints the resulting settings and both reset frames in hex when debug is on.
        if (debug)
        {
            System.out.println("getConfigurationStrings(): getCIMData=" + getCIMData +
                 ", debugMode=" + debug +
                 ", readCardMode=" + readCardMode +
                 ", cardProcessPowerFailure=" + cardProcessPowerFailure +
                 ", cardProcessReset=" + cardProcessReset +
                 ", trackPriority=" + trackPriority +
                 ", track1ExtendedCheck=" + track1ExtendedCheck +
                 ", readTimeout=" + readTimeout +
                 ", duration=" + duration+
                 ", frequency=" + frequency);

            System.out.println("Reset command is: " + getHexStringOfBytesArray(RESET_INITIAL_DEVICE, RESET_INITIAL_DEVICE.length));
            System.out.println("Reset command (no mechanical movement) is: " + getHexStringOfBytesArray(RESET_INITIAL_DEVICE_NO_MVMNT, RESET_INITIAL_DEVICE_NO_MVMNT.length));
        }
	}//getConfigurationStrings	

    /**
     * Summarises one read into mc for the event queue. For each requested track (bits 1, 2 and 4
     * of tracksToRead), a success adds its length to mc.data. A failure sets mc.error,
     * JPOS_E_FAILURE and an extended code. Unknown status values are first replaced by 111.
     */
    protected void parseCard(MCard mc) {
        mc.error = false;
        mc.errorCodeEx = 0;
        mc.data = 0;
        String tracksdata = "TracksData: (";

        // A track that was not requested adds nothing to data or errors, whatever its status.
        if ((tracksToRead & 0x00000001) > 0) {
            if (mc.trackStatus[0] == 0) {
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
                         trace_User_Exception("Internal Error: mc.trackStatus[0] corrected !!!");
                         mc.trackStatus[0] = 111;
                         tracksdata = tracksdata + "Internal unknown error,";
                }
                mc.error = true;
                mc.errorCode = JposConst.JPOS_E_FAILURE;
                // With card-level reporting each failing track overwrites errorCodeEx, so the last
                // one wins. With track-level reporting they share it, one byte lane per track.
                // Tracks 1 and 3 failing with 203 and 204 give 204 in the first case and 203 |
                // (204 << 16) = 13369547 in the second.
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

        // If some track was read, the errorResponse offered is to continue input; with no data at
        // all, it is to clear. The ErrorEvent is queued before the DataEvent. dataCount is raised
        // here only for a read without error; postErrorEvent raises it in the other case.
        if (mc.error) {
            if (mc.data != 0) {
                mc.errorLocus = JPOS_EL_INPUT_DATA;
                mc.errorResponse = JPOS_ER_CONTINUEINPUT;
            } else {
                mc.errorLocus = JPOS_EL_INPUT;
                mc.errorResponse = JPOS_ER_CLEAR;
            }
            if (debug) System.out.println("WNMSR_V2X parseCard(): "
                    + "put error + data event ");
            // mc travels with both events as additional data, so the pre and post hooks work on
            // this card.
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
        // Only the summary goes to CIM, never the track text. Tracks 1 and 2 read with 76 and 37
        // characters give "TracksData: (76,37,)".
        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(
                    1, 0,
                    6,
                    tracksdata, "");
        }
    }

    /**
     * False after an error that the application did not continue from. preDataEvent then drops the
     * DataEvent queued behind that error and sets this back to true.
     */
    private volatile boolean fireAdditionalDataEvent = true;

    /**
     * Runs before an ErrorEvent is handed out. For a card error it saves the current state and
     * enters JPOS_S_ERROR. With track-level reporting it also fills the track properties, so the
     * application can read the good tracks while handling the error. Returning true lets the event
     * through.
     */
    protected boolean preErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("before error event: "
                + "errorLocus = " + e.getErrorLocus()
                + ", errorResponse = " + e.getErrorResponse());
        if (additionalData != null) {
            MCard mc = (MCard) additionalData;
            if (mc.data > 0 || mc.error) {
                if (mc.error) {
                    // The state is saved only once, so an earlier error does not overwrite the
                    // state to return to.
                    if (state != JPOS_S_ERROR) {
                        lastState = state;
                    }
                    state = JPOS_S_ERROR;
                    if (errorReportingType == 1) {
                        createTrackData(mc);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs after the application has handled the error. The state is restored at the end in every
     * case.
     */
    protected void postErrorEvent(Object additionalData, ErrorEvent e) {
        if (debug) System.out.println("after error event: "
                + "errorLocus = " + e.getErrorLocus()
                + ", errorResponse = " + e.getErrorResponse());
        // Only the error of a card decides about the DataEvent queued after it.
        if (additionalData != null && ((MCard) additionalData).error) {
            MCard mc = (MCard) additionalData;
            int data = mc.data;
            // The DataEvent behind an error is allowed only when the application answered
            // JPOS_ER_CONTINUEINPUT, reporting is card-level (0), and some track was read. Then
            // the track properties are filled and dataCount is raised. Any other answer drops that
            // DataEvent.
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
        // Restored after every error event, whatever the application answered; errorOccurred and
        // preErrorEvent have saved it.
        state = lastState;
    }

    /**
     * Runs before each DataEvent. A DataEvent after a cleared error is dropped once by returning
     * false. Otherwise the track properties are refreshed, the device may be disabled
     * automatically, dataCount is lowered, further data events are switched off, and a beep sounds
     * when configured.
     */
    protected boolean preDataEvent(Object additionalData, DataEvent e) {
        if (debug) {System.out.println("before data event: ");}
        MCard mc = (MCard) additionalData;
        // The skip is used only once: the flag goes back to true, so the next card's DataEvent
        // gets through.
        if (!fireAdditionalDataEvent) {
            fireAdditionalDataEvent = true;
            return false;
        }
        createTrackData(mc);
        if (autoDisable) {
            try {
                trace_User_Method("preDataEvent(): auto disabling");
                // Disabling from here stops and joins the read thread. If that fails, an
                // ErrorEvent with extended code 255 is queued.
                setDeviceEnabled(false);
            } catch (JposException je) {
                trace_User_Exception("preDataEvent(): auto disabling failed" + je.getMessage());
                errorOccurred(JPOS_E_FAILURE, 255, "auto disabling failed");
            }
        }
        // Balances the increment made when the event was queued by parseCard or allowed by
        // postErrorEvent.
        dataCount--;
        dataEventEnabled = false;

        // The beep follows each delivered DataEvent, after automatic disabling.
        if (beepEnabled) {
            Beeper.beep(duration, frequency);
        }
        return true;
    }

    protected void postDataEvent(Object additionalData, DataEvent e) {
    }

    /**
     * Clears every parsed property and all six buffers, then copies each requested track that read
     * without error, up to 200 characters, keeping only the low byte of each char. With
     * parseDecodeData set, track 1 is split first. Track 2 may then replace the account number,
     * expiration date and service code.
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

        // Zeroing the whole buffers makes the bytes after a shorter new track read as 0 rather
        // than as the rest of the previous card.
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

        // A track is copied only when it was requested, read without error and is not empty.
        if ((tracksToRead & 0x00000001) > 0
                && mc.trackStatus[0] == 0 && mc.track[0].length() > 0) {
            // A track longer than 200 characters is cut to 200.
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
        
        // Track 1 is parsed only when it holds at least one character; an empty track leaves the
        // fields as "".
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
                    // The count runs over the whole zero-padded buffer, so only '^' characters of
                    // the track itself count. For example, "B123^DOE/JANE^999" has two.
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
                    // The format code 'B' is skipped, and the account number runs up to the first
                    // '^'. A track starting with '9' keeps that digit in the account number.
                    while (len < track1Data.length && track1Data[len] != '^') {
                        accountNumber = accountNumber + (char) track1Data[len++];
                    }
                    len++; /* do not consider the separator */
                    // An account number starting with "59" skips three more characters after the
                    // separator before the name begins.
                    if (accountNumber.length() >= 2) {
                        if (accountNumber.charAt(0) == '5' && 
                            accountNumber.charAt(1) == '9'   ) {
                            len = len + 3; /* NNS special case */
                        }
                    }
                    // Name parsing is a small state machine. '/' starts the first name, a space in
                    // the first name starts the middle initial, and '.' starts the title. A space
                    // in the surname is kept. "DOE/JANE Q.MS" gives surname DOE, first name JANE,
                    // middle initial Q and title MS.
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
                    // After the second '^' come four characters of expiration date and three of
                    // service code. Each is taken only when that many bytes remain in the 200-byte
                    // buffer.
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
                    // The copy runs to the end of the track (track1Len) or of track1DiscretionaryData.
                    while (len < track1Len && j < track1DiscretionaryData.length) {
                        track1DiscretionaryData[j++] = (byte) track1Data[len++];
                    }
                    track1DiscretionaryLen = j;
                    track1Parsed = true;
                } else if ((tracksToRead & 0x00000001) > 0) {
                    trace_User_Method("createTrackData(): Unknown Track 1 structure");
                    if (debug) {System.out.println("createTrackData(): Unknown Track 1 structure");}
                }
            }
            // Track 2 is parsed only when it holds an '='. Its account number then replaces the
            // one from track 1. The expiration date and service code from track 1 are kept, by
            // skipping seven characters, unless track 1 was not parsed, trackPriority is 2, or the
            // extended check finds "0000".
            if (track2Len > 0) {
                int len = 0;
                int j;
                boolean track2Standard;
                if (track2Data[len] == 0) {
                    return;
                }
                if ((tracksToRead & 0x00000002) > 0) {
                    track2Standard = false;
                    for (i = 0; i < track2Data.length; i++)
                        if ((char) track2Data[i] == '=')
                            track2Standard = true;
                    if (!track2Standard) {
                        trace_User_Method("createTrackData(): Unknown Track 2 structure");
                        return;
                    } else {
                        trace_User_Method("createTrackData(): ISO Track 2 standard structure");
                    }
                    // Cleared here so that the account number from track 1 is replaced, not
                    // extended.
                    accountNumber = "";
                    /* Account Number */
                    len = 0;
                    // For example, "123456=7890123XYZ" gives account 123456 and, when the fields
                    // are read from track 2, expiration 7890, service code 123 and discretionary
                    // data XYZ.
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
                    // With the defaults (priority 1, no extended check), a parsed track 1 keeps
                    // its expiration date and service code.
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
                    // The discretionary data runs to the end of track 2, or to the end of its
                    // 200-byte buffer.
                    while (len < track2Len && j < track2DiscretionaryData.length) {
                        track2DiscretionaryData[j++] = (byte) track2Data[len++];
                    }
                    track2DiscretionaryLen = j;
                }
            }
        }
    }
  /**
   * Parses a reader frame. Byte 0 becomes a hex string (ReportID), bytes 1-2 four hex digits
   * (LEN), byte 3 the type letter (IDN), bytes 4-5 CMD, and the rest Data. IDN 'C' is a command,
   * 'P' a positive answer, 'N' a negative one, and 'E' the short form that isPositive handles.
   * ReportLength, the padded frame size, comes from one digit of ReportID.
   */
  class MSRV2XMessage {
    protected String ReportID;
    protected int ReportLength;
    protected String LEN;
    protected char IDN;
    protected String CMD;
    protected String Data;
    protected byte[] messageBuffer;
    
    // empty constructor
    public MSRV2XMessage() {
      // A message without a buffer. isEmpty is true, so it stands for "no answer".
      ReportID = LEN = CMD = Data = "";
      ReportLength = 0;
    }
    
    /**
     * Parses only the first len bytes and accepts a partial frame. writeRead uses it to learn
     * ReportLength before the rest of the frame has arrived.
     */
    public MSRV2XMessage(byte[] inputBuffer, int len) {
      ReportID = LEN = CMD = Data = "";
      ReportLength = 0;
      if (inputBuffer != null) {
        messageBuffer = new byte[len];
        // messageBuffer ends up referring to the caller's array, not a copy.
        messageBuffer = inputBuffer;
        for (int i = 0; i < len; i++) {
          // toHexString drops leading zeros, so byte 0x05 gives ReportID "5" and 0x24 gives "24".
          // Parsing the string back gives the unsigned byte, 0 to 255, which is used as the char.
          String number = Integer.toHexString(inputBuffer[i] & 0xFF);
          int n = Integer.parseInt(number, 16);
          n &= 0xFF;
          char ch = (char) n;
          
          // The first three bytes are the header, and every byte after CMD goes into Data.
          if (i < 3) {
            if (i == 0) {
              ReportID = number;
            } else {
              // LEN joins bytes 1 and 2 as two hex digits each, so 0x00,0x01 gives "0001" and
              // 0x01,0x05 gives "0105".
              LEN += (number.length() < 2 ? "0" : "") + number;
            }
          } else if (i == 3) {
            IDN = ch;
          } else if ((i == 4)||(i == 5)) {
            CMD += ch;
          } else {
            Data += ch;
          }
        }
        if (IDN == 'C') { //Command
          // For commands the first hex digit of ReportID picks the size; for answers the second
          // one does. "24" with IDN 'P' gives 9 * 4 = 36 bytes. The sizes run 12, 20, 36, 76, 140,
          // 268 and 372, and '9' gives 2068 for commands and 1012 for answers. An unlisted digit
          // gives 0.
          switch ((ReportID.charAt(0))) {
            case '1':
              ReportLength = 1 * 4;
              break;
            case '2':
              ReportLength = 3 * 4;
              break;
            case '3':
              ReportLength = 5 * 4;
              break;
            case '4':
              ReportLength = 9 * 4;
              break;
            case '5':
              ReportLength = 19 * 4;
              break;
            case '6':
              ReportLength = 35 * 4;
              break;
            case '7':
              ReportLength = 67 * 4;
              break;
            case '8':
              ReportLength = 93 * 4;
              break;
            case '9':
              ReportLength = 517 * 4;
              break;
            default:
              ReportLength = 0;
              break;
          }
        } else if ((IDN == 'N') || (IDN == 'P')) { //Negative resp. or Positive resp.
          switch ((ReportID.charAt(1))) {
            case '2':
              ReportLength = 3 * 4;
              break;
            case '3':
              ReportLength = 5 * 4;
              break;
            case '4':
              ReportLength = 9 * 4;
              break;
            case '5':
              ReportLength = 19 * 4;
              break;
            case '6':
              ReportLength = 35 * 4;
              break;
            case '7':
              ReportLength = 67 * 4;
              break;
            case '8':
              ReportLength = 93 * 4;
              break;
            case '9':
              ReportLength = 253 * 4;
              break;
            default:
              ReportLength = 0;
              break;
          }
        } else if (IDN == 'E') {
          // 'E' frames are four bytes when ReportID ends with '1', as with 0x01 or 0x41, and 0
          // otherwise.
          if (ReportID.length() == 2) {
            if (ReportID.charAt(1) == '1') {
              ReportLength = 1 * 4;
            } else {
              ReportLength = 0;
            }
          } else {
            if (ReportID.charAt(0) == '1') {
              ReportLength = 1 * 4;
            } else {
              ReportLength = 0;
            }
          }
        } else {
          // Any other type letter is traced, and ReportLength stays 0.
          trace_User_Exception("Internal Error: unknown type of message --> IDN = " + IDN);
        }
      }// end if (inputbuffer ...)
    }// end constructor
    
    /**
     * Used on complete buffers. It reads the six header bytes, then Data up to ReportLength, so
     * the buffer must hold at least that many bytes. Data may therefore include padding after the
     * payload, which getResponseData cuts off using LEN.
     */
    public MSRV2XMessage(byte[] inputBuffer) {
      ReportID = LEN = CMD = Data = "";
      ReportLength = 0;
      if (inputBuffer != null) {
        for (int i = 0; i < 6; i++) {
          String number = Integer.toHexString(inputBuffer[i] & 0xFF);
          int n = Integer.parseInt(number, 16);
          n &= 0xFF;
          if (i < 3) {
            if (i == 0) {
              ReportID = number;
            } else {
              LEN += (number.length() < 2 ? "0" : "") + number;
            } // LEN
          } else if (i == 3) {
            IDN = (char) n;
          } else {
            CMD += (char) n;
          } // CMD  same as (i==4)or(i==5)
        } // endfor
        if (IDN == 'C') { //Command
          switch ((ReportID.charAt(0))) {
            case '2':       // 12
              ReportLength = 3 * 4;
              break;
            case '3':       // 20
              ReportLength = 5 * 4;
              break;
            case '4':       // 36
              ReportLength = 9 * 4;
              break;
            case '5':       // 76
              ReportLength = 19 * 4;
              break;
            case '6':       // 140
              ReportLength = 35 * 4;
              break;
            case '7':       // 268
              ReportLength = 67 * 4;
              break;
            case '8':       // 372
              ReportLength = 93 * 4;
              break;
            case '9':       // 2068
              ReportLength = 517 * 4;
              break;
            default:
              ReportLength = 0;
              break;
          }
        } else if ((IDN == 'N') || (IDN == 'P')) { //Negative resp. or Positive resp.
          switch ((ReportID.charAt(1))) {
            case '2':       // 12
              ReportLength = 3 * 4;
              break;
            case '3':       // 20
              ReportLength = 5 * 4;
              break;
            case '4':       // 36
              ReportLength = 9 * 4;
              break;
            case '5':       // 76
              ReportLength = 19 * 4;
              break;
            case '6':       // 140
              ReportLength = 35 * 4;
              break;
            case '7':       // 268
              ReportLength = 67 * 4;
              break;
            case '8':       // 372
              ReportLength = 93 * 4;
              break;
            case '9':       // 1012
              ReportLength = 253 * 4;
              break;
            default:
              ReportLength = 0;
              break;
          }
        } else if (IDN == 'E') {
          //The packet length is 4 bytes.
          if (ReportID.length() == 2) {
            if (ReportID.charAt(1) == '1') {
              ReportLength = 1 * 4;
            } else {
              ReportLength = 0;
            }
          } else {
            if (ReportID.charAt(0) == '1') {
              ReportLength = 1 * 4;
            } else {
              ReportLength = 0;
            }
          }
        } else {
          trace_User_Exception("Internal Error: unknown type of message --> IDN = " + IDN);
        }
        // messageBuffer ends up referring to the caller's array, as in the other constructor.
        messageBuffer = new byte[ReportLength];
        messageBuffer = inputBuffer;
        // For a ReportLength of 0 or up to 6, Data stays empty.
        for (int i = 6; i < ReportLength; i++) {
          String number = Integer.toHexString(inputBuffer[i] & 0xFF);
          int n = Integer.parseInt(number, 16);
          n &= 0xFF;
          char ch = (char) n;
          Data += ch;
        } // endfor
      } // endif
    } // end external constructor
    
    /**
     * Trace form: ReportID, LEN, then IDN, CMD and Data in quotes, and the frame size in brackets.
     */
    public String show() {
      return (ReportID + "-" + LEN + "-" + "'" + IDN + CMD + Data + "'" + " (" + ReportLength + ")");
    }
    
    public String showAsHexString() {
      String result = "";
      String temp = "";
      for (int i = 0; i < ReportLength; i++) {
        switch (i) {
          case 0:
            temp = "0x" + messageBuffer[i] + " - ";
            result = temp;
            break;
          case 1:
            result += " 0x" + messageBuffer[i];
            break;
          case 2:
            temp = " 0x" + messageBuffer[i] + " - '";
            result += temp;
            break;
          default:
            temp = " 0x" + messageBuffer[i];
            result += temp;
            break;
        }
      }
      result += " '";
      return result;
    }
    
    //validation methods
    public boolean isEmpty() {
      // Only a missing buffer counts as empty; a received frame with an unknown type does not.
      if (messageBuffer == null) {
        return true;
      } else {
        return false;
      }
    }
    
    /**
     * 'N' and every other type count as negative, and an empty message is never positive.
     */
    public boolean isPositive() {
      boolean boolResult = false;
      if (!this.isEmpty()) {
        if (IDN == 'P') {
          boolResult = true; //positive resp
        } else if (IDN == 'E') {
          // An 'E' message counts as positive only when byte 0 is 0x41 and bytes 1 and 2 read as
          // "0001", i.e. 0x00,0x01.
          if (ReportID.compareTo("41") == 0) { // positive error response
            if (LEN.compareTo("0001") == 0) {
              boolResult = true; //positive error response
            }
          }
        }
      }
      return boolResult;
    }
    
    public boolean isCommand() {
      if (IDN == 'C') {
        return true;
      } else {
        return false;
      }
    }
    
    public int getReportLength() {
      return ReportLength; // total length of message
    }
    
    /**
     * LEN is read as hexadecimal, so bytes 0x00,0x21 give "0021" and 33.
     */
    public int getResponseLength() {
      return Integer.parseInt(LEN, 16); // length of response to command parameter
    }
    
    public String getRES() {
      // The two-character result code at the start of Data. It is null when Data has two
      // characters or fewer.
      if (Data.length() > 2) {
        return Data.substring(0, 2);
      }
      return null;
    }
    
    public String getData() {
      return Data;
    }
    
    public String getResponseData() {
      // As in the command frames above, LEN counts IDN and CMD too, so Data holds LEN - 3 payload
      // characters. Skipping the two-character result code leaves characters 2 to LEN - 4. With
      // LEN 0x0015 (21) that is Data[2, 18).
      return Data.substring(2, (this.getResponseLength() - 3));
    }
    
    /**
     * For positive answers the code is read as a decimal number while the cases are written in
     * hex, so "10" matches 0x0A and "20" matches 0x14. Unknown codes give null. Negative answers
     * use getErrorDescription, 'E' frames give "Cancel request", and an empty message gives "Empty
     * message".
     */
    public String getRESTranslated() {
      if (IDN == 'P') {
        int result = Integer.parseInt(this.getRES());
        switch (result) {
          case 0x00:
            return "No Card in CHD";
          case 0x01:
            return "Card at Gate position";
          case 0x02:
            return "Card in CHD";
          case 0x04:
            return "Card at Read Start Position of MM Sensor";
          case 0x0A:
            return "IC Contact Press to ICC";
          case 0x0B:
            return "ICC Activation Status";
          case 0x14:
            return "Transmission with ICC Completion";
          case 0x15:
            return "In process CHD of Continuous Reception from ICC";
          case 0x16:
            return "In process CHD of Continuous Transmission from ICC";
          case 0x17:
            return "Abort Completion of ICC Transmission by Forcedly Interruption";
          case 0x1E:
            return "In Process Downloading";
          case 0x1F:
            return "Downloading Normal Completion, Waiting for Initial Reset";
          default:
            trace_User_Exception("Internal Error: unknown status for getRESTranslated --> RES = " + result);
            return null;
        }
      } else if (IDN == 'N') {
        // getRES gives null when Data is too short, and getErrorDescription needs a string, so
        // negative answers are expected to carry a code.
        return (getErrorDescription(this.getRES()));
      } else if (IDN == 'E') {
        return ("Cancel request");
      } else {
        if (messageBuffer == null) {
          return ("Empty message");
        } else {
          trace_User_Exception("Internal Error: unknown type of message called for getRESTranslated --> IDN = " + IDN);
          return null;
        }
      }
    } // end getRESTranslated
    
  } // end class MSRV2XMessage
  
  //---- methods called via DirectIO callback from DCALEngine
  @Override
  public void statusUpdateOccurred(int status) {
    // Called with 2001 (online) or 2004 (off or offline), both by the device layer and by this
    // class. A repeated status returns early but still overwrites lastPowerState.
    trace_User_Method("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");
    
    // Save last power state
    lastPowerState = powerState;
    
    if (status == powerState) return; // no change
    
    if (debug)
      System.out.println("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");
    
    // Online moves the state to JPOS_S_IDLE. Every other status only adds a CIM entry and leaves
    // the state alone.
    if (status == 2001) {
      // device on, online, and ready
      state = JPOS_S_IDLE;
      if (getCIMData && (jcim != null)) {
        jcim.addMonitoringEntry(2, 0, 5, "MSR is online", "");
      }
    } else { // Device is off, offline, or disconnected
      if (getCIMData && (jcim != null)) {
        jcim.addMonitoringEntry(4, 108, 0, "MSR is off, offline, or disconnected", "");
      }
    }
    
    powerState = status;
    
    // A StatusUpdateEvent is queued only when power notification is enabled.
    if (powerNotify == JPOS_PN_ENABLED) {
      putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
    }
    
    trace_User_Method("statusUpdateOccurred(...) returns");
  }
  
  /**
   * Only traces the call. All reads in this class go through dcal.read.
   */
  @Override
  public void inputAvailable(byte[] data, int len) {
    // must never be called up by data exchange layer
    trace_User_Method("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
    if (debug)
      System.out.println("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
  }
  
  /**
   * Queues an ErrorEvent with locus input and response clear, after saving the state and entering
   * JPOS_S_ERROR.
   */
  public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
    trace_User_Method("errorOccurred(errorCode=" + errorCode
        + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
    ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(),
        errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR);
    if (debug)
      System.out.println("errorOccurred(errorCode=" + errorCode
          + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
    
    // The service enters the error state before the event is queued; postErrorEvent puts back the
    // state from before.
    if (state != JPOS_S_ERROR) lastState = state;
    state = JPOS_S_ERROR;
    
    // Extended code 255 (0xFF) passes an empty MCard, whose error flag is false. The hooks then
    // leave the track data alone, but postErrorEvent still restores lastState.
    if (errorCodeExtended == 0xFF) { // asyncMode error occurred
      putEvent(errE, new MCard());
    } else {
      putEvent(errE, null);
    }
    trace_User_Method("errorOccurred(...) returns");
  }
  
  /**
   * Only traces the call.
   */
  public void deleteInstance() {
    trace_User_Method("deleteInstance() called");
  }
  //--------------
  
    // It is a thread that reads the magnetic card until it is ejected from the
    // MSR_V2X or the DS is closed.
    // This thread is created and runs until the DS is closed. If the MSR_V2X
    // is off it waits until the device is on again.
    class MSRV2XAsyncThread extends Thread {
        //data member
        byte[] inputBuffer = null;

        /**
         * Other threads set this to end run. volatile makes the loop see the change.
         */
        volatile boolean ShouldFinish = false;

        /**
         * The owning service. The thread calls its commands both through ds and directly through
         * the enclosing instance, which is the same object when the thread is started by this
         * class.
         */
        WNMSR_V2X ds;

    // constructor for a new thread
    MSRV2XAsyncThread(WNMSR_V2X ds) {
      // The name is only a label for thread dumps. A failure to set it is ignored.
      this.ds = ds;
      try {
        this.setName("MSR_V2X-readThread");
      } catch (Exception e) {
        // ignore
      }
    }
        @Override
        public void run() {
            // This local buffer hides the field of the same name.
            byte[] inputBuffer = new byte[12];
            boolean cardIn = false;

            boolean deviceIsConnected = true;

            String lastCardState = "Unknown", currentCardState = "", insertAction = "";

            MCard mc = new MCard();
            MSRV2XMessage messageReceived;
            int sleepTime = 1000;

            // The mode is fixed when the thread starts. In retail mode each round reconnects if
            // needed and arms or disarms the reader to follow dataEventEnabled. It then polls the
            // status and, with a card in, reads its tracks, refreshes the counters, ejects the
            // card and queues its events.
            if (readCardMode.compareToIgnoreCase("retail") == 0) {    // retailMode
                ds.trace_User_Method("MSRV2XAsyncThread: Retail mode started");
                readThreadIsRunning = true;

                keepReading:
                while (!ShouldFinish) {
                    try {   // to get dataEventEnabled
                        if (!deviceIsConnected) {
                            // If the device get disconnected, wait for its
                            // reconnection
                            try {
                                // Each reconnect attempt waits 1000 ms first, and claim is skipped
                                // while the device is still claimed. Success reports online (2001)
                                // and forgets any card.
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (Exception ie) {
                                }
                                if (!dcal.isClaimed()) {
                                    dcal.claim(claimTimeout);
                                }
                                dcal.enable();
                                deviceIsConnected = true;
                                reConnectedSuccessful = true;
                                cardIn = false;
                                ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
                                continue keepReading;
                            } catch (JposException je) {
                                // still not reachable, try again in the next round
                                deviceIsConnected = false;
                                continue keepReading;
                            }
                        }

                        // Comparing references is enough here, because currentCardState holds a
                        // literal returned by getRESTranslated, or "". The trace line therefore
                        // appears only when the state text changes.
                        if (lastCardState != currentCardState) {
                            if (debug) {
                                System.out.println("----------------------------------------------------------------------"); // DEBUG
                            }
                        }
                        lastCardState = currentCardState;
                        try {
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
                                        // Recovery for a refused or unanswered arm: cancel, wait
                                        // 100 ms, reset with card movement, then try once more. A
                                        // second failure is only traced.
                                        ds.sendCommand(CANCEL_REQUEST, "Cancel request");
                                        try { // manually sleep for 100ms
                                            Thread.sleep(100);    // x ms
                                        } catch (Exception ie) { // ignore
                                        }
                                        ds.sendCommand(RESET_INITIAL_DEVICE, "reset the CHD");
                                        ds.isArmed = false;
                                        messageReceived = ds.setArmedMode(true);
                                    }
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
                            // A device error here marks the reader offline and releases it, and
                            // the next round takes the reconnect path.
                            ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while setting insertion "
                                    + insertAction + " (device possibly disconnected): " + je.getMessage());
                            deviceIsConnected = false;
                            // If this release throws, the outer catch at the end of the round only
                            // traces it.
                            dcal.release();
                            continue keepReading;
                        }    // catch( JposException ...

                        // we are about to read
                        if (!ShouldFinish) {
                            try {
                                // The status is polled with a 5000 ms write timeout. Failures are
                                // handled like a refused arm: cancel, wait, reset, ask again.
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
                                    messageReceived = ds.sendCommand(GET_DEVICE_STATUS, "Get CHD status");
                                }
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
                                    // Only a positive answer updates the card state, and a card in
                                    // the reader sets cardIn.
                                    currentCardState = messageReceived.getRESTranslated();
                                    if (lastCardState != currentCardState) {
                                        ds.trace_User_Exception("MSRV2XAsyncThread: received CHD status = " + messageReceived.show());
                                    }
                                    if ((currentCardState == "Card in CHD") || (currentCardState == "Card at Read Start Position of MM Sensor")) {
                                        // cardIn stays true until an eject succeeds or the device
                                        // reconnects, so a card that could not be ejected is read
                                        // again in the next round.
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

                                if (cardIn) {
                                    ds.state = JposConst.JPOS_S_BUSY;
                                    try {
                                        ds.readTracksData(mc);

                                        // The counters are refreshed after every card, so CIM sees
                                        // the new head passings and read errors.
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

                                        // Ejecting also clears isArmed, so the next round arms
                                        // again if data events are still enabled.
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
                                            ds.isArmed = false;
                                            cardIn = false;
                                        }
                                    } catch (JposException je) {
                                        // An exception while reading marks the reader offline and
                                        // reconnects straight away. The card is not parsed, and
                                        // the round starts again.
                                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                        // Only report once per occurence of 'offline'
                                        if (reConnectedSuccessful == true) {
                                            ds.state = JposConst.JPOS_S_ERROR;

                                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while get MSR data (device possibly disconnected): " + je.getMessage());
                                        }

                                        reConnectedSuccessful = handleReadWriteError();
                                        deviceIsConnected = reConnectedSuccessful;
                                        continue keepReading;
                                    }
                                    // Events are queued only after a read without exception, even
                                    // when the eject failed. A fresh MCard keeps the next card's
                                    // data apart.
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
                readThreadIsRunning = false;
                ds.trace_User_Method("MSRV2XAsyncThread: Retail mode finished");
                if (debug) {
                    System.out.println("END----------------------------------------------------------------------"); // DEBUG
                }
            }   // if (readCardMode.compareToIgnoreCase( "retail") == 0)
            else  { // banking mode
                // In banking mode nothing is read automatically. The loop follows an insertion
                // watch started by directIO 101 and otherwise polls the status. It reports through
                // DirectIOEvent number 101: 1 for a card, 0 for a timeout and -1 for a cancel.
                ds.trace_User_Method("MSRV2XAsyncThread: Banking mode started");

                keepReading:
                while (!ShouldFinish) {
                    // In banking mode, this thread watches a requested card
                    // insertion until its timeout has elapsed, and otherwise
                    // polls the device status.
                    if (isMonitoringInsertion) {
                        if (deviceIsConnected) {
                            if (!ds.isMonitoringInsertionCancelled) {
                                if (System.currentTimeMillis() < ds.setInsertionStopTime) {
                                    try {
                                        // Waits up to 500 ms for the reader's answer to the timed
                                        // watch frame. Any answer ends the watch before the
                                        // deadline.
                                        inputBuffer = new byte[20]; // the reply is a 20-byte report
                                        int ret = dcal.read(inputBuffer, 0, 20, 500);
                                        if (ret > 0) {
                                            MSRV2XMessage msg = new MSRV2XMessage(inputBuffer, ret);
                                            if (debug) {
                                                System.out.println("insertion timeout has not elapsed: " + msg.show());
                                            }

                                            isMonitoringInsertion = false;
                                            // Insertion is denied again, and the status decides
                                            // the event: 1 for a card in the reader, 0 for
                                            // anything else.
                                            ds.setArmedMode(false);
                                            currentCardState = ds.sendCommand(GET_DEVICE_STATUS, "Get device status").getRESTranslated();
                                            // The == tests rely on the interned literals that
                                            // getRESTranslated returns, as in directIO 105.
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
                                    // After the deadline one more read is tried; with no answer,
                                    // the event reports 0.
                                    try {
                                        inputBuffer = new byte[20]; // the reply is a 20-byte report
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
                                        // The watch ends and insertion is denied whichever event
                                        // was sent.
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
                                // A cancel seen during the watch ends it with a -1 event.
                                isMonitoringInsertion = false;
                                ds.putEvent(new DirectIOEvent(callbacks.getEventSource(), 101, -1, "Monitoring card insertion cancelled"), null);
                            }
                            continue keepReading;
                        } else { // in case the device is not connected
                            try { // to re-claim it
                                // After reconnecting during a watch, the reader is cancelled and
                                // reset. The status then picks the event: 1 for a card, -1
                                // otherwise.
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
                    // Reached only when no watch is active, since every watch branch above
                    // continues with the next round.
                    lastCardState = currentCardState;
                    // Set in every round, so getStaticDeviceInformation refuses to run until this
                    // loop has ended.
                    readThreadIsRunning = true;
                    if (ShouldFinish) {
                        break;
                    }
                    // Reconnect path when no watch is active: wait 1000 ms, claim if needed,
                    // enable and report online.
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
                        // Status poll as in retail mode, with the same cancel, wait and reset
                        // recovery on failure.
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
                            // A reset also marks the watch stopped, so an endless watch ends at
                            // the next poll with a -1 event.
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
                            // An endless watch (timeout -1) is checked on each positive poll.
                            // Stopped or cancelled gives -1 and a card gives 1, and both end the
                            // watch.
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
                        ds.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                        // Only report once per occurence of 'offline'
                        if (reConnectedSuccessful == true) {
                            ds.state = JposConst.JPOS_S_ERROR;

                            ds.trace_User_Exception("MSRV2XAsyncThread: exception while get CHD status (device possibly disconnected): " + je.getMessage());
                        }
                        // A failed poll reconnects inline. deviceIsConnected follows the result,
                        // so a failed reconnect leads to the slower retry path in the next round.
                        reConnectedSuccessful = handleReadWriteError();
                        deviceIsConnected = reConnectedSuccessful;
                        continue keepReading;
                    }    // catch( JposException je )
                }    // while !ShouldFinish:
                // Cleared when the loop ends, which directIO and checkHealth wait for with join.
                readThreadIsRunning = false;
                ds.trace_User_Method("MSRV2XAsyncThread: Banking mode finished");
            }
            return;
        } // run()
    }
  // Holds the device information, device status and counters, and builds the report strings from them
  private static class deviceInformationMSR_V2X {
    protected String serialNumber = "";
    protected String firmwareType_CPU_ROM = "";
    protected String firmwareVersion_CPU_ROM = "";
    protected String firmwareSUM_CPU_ROM = "";
    protected String firmwareType_Flash_Memory = "";
    protected String firmwareVersion_Flash_Memory = "";
    protected String firmwareSUM_Flash_Memory = "";
    protected String firmwareType_ICC = "";
    protected String firmwareVersion_ICC = "";
    protected String firmwareSUM_ICC = "";
    protected String firmwareType_SAM = "";
    protected String firmwareVersion_SAM = "";
    protected String firmwareSUM_SAM = "";
    protected String sensorVoltage_S1 = "";
    protected String sensorVoltage_S2 = "";
    protected String sensorVoltage_S3 = "";
    protected String sensorVoltage_S4 = "";
    protected String CHDStatus = "";
    protected boolean cardIsInPosition_S1 = false;
    protected boolean cardIsInPosition_S2 = false;
    protected boolean cardIsInPosition_S3 = false;
    protected boolean cardIsInPosition_S4 = false;
    protected boolean shutterOpened = false;
    protected boolean cardWithStripe = false;
    protected boolean cardIsLong = false;
    protected boolean ICContactPressed = false;
    protected boolean ICCActivation = false;
    protected int motorSpeed = 0;
    protected boolean shutterPresent = false;
    protected boolean ICContactPresent = false;
    protected String headType_ISO1 = "Unknown";
    protected String headType_ISO2 = "Unknown";
    protected String headType_ISO3 = "Unknown";
    protected boolean condenserPresent = false;
    protected boolean nonVolatileMemPresent = false;
    protected String IOPortUse = "Unknown";
    protected boolean HicoCircuitPresent = false;
    protected boolean SAMBoardPresent = false;
    protected boolean SAM1SocketIsOpened = false;
    protected boolean ACTFunctionPresent = false;
    protected String releaseDate = "";
    protected String releaseNumber = "";
    protected String versionNumber = "";
    protected String dataFileName = "";
    protected String ICCReleaseDate_ISO = "";
    protected String ICCReleaseNumber_ISO = "";
    protected String ICCVersionNumber_ISO = "";
    protected String ICCDataFileName_ISO = "";
    protected String ICCReleaseDate_Russian = "";
    protected String ICCReleaseNumber_Russian = "";
    protected String ICCVersionNumber_Russian = "";
    protected String ICCDataFileName_Russian = "";
    protected String ICCReleaseDate_EMV4 = "";
    protected String ICCReleaseNumber_EMV4 = "";
    protected String ICCVersionNumber_EMV4 = "";
    protected String ICCDataFileName_EMV4 = "";
    protected String ICCReleaseDate_ZKA = "";
    protected String ICCReleaseNumber_ZKA = "";
    protected String ICCVersionNumber_ZKA = "";
    protected String ICCDataFileName_ZKA = "";
    protected String ICCReleaseDate_Moneo = "";
    protected String ICCReleaseNumber_Moneo = "";
    protected String ICCVersionNumber_Moneo = "";
    protected String ICCDataFileName_Moneo = "";
    protected String SAMReleaseDate_ISO = "";
    protected String SAMReleaseNumber_ISO = "";
    protected String SAMVersionNumber_ISO = "";
    protected String SAMDataFileName_ISO = "";
    protected String SAMReleaseDate_Russian = "";
    protected String SAMReleaseNumber_Russian = "";
    protected String SAMVersionNumber_Russian = "";
    protected String SAMDataFileName_Russian = "";
    protected String SAMReleaseDate_EMV4 = "";
    protected String SAMReleaseNumber_EMV4 = "";
    protected String SAMVersionNumber_EMV4 = "";
    protected String SAMDataFileName_EMV4 = "";
    protected String SAMReleaseDate_ZKA = "";
    protected String SAMReleaseNumber_ZKA = "";
    protected String SAMVersionNumber_ZKA = "";
    protected String SAMDataFileName_ZKA = "";
    protected String SAMReleaseDate_Moneo = "";
    protected String SAMReleaseNumber_Moneo = "";
    protected String SAMVersionNumber_Moneo = "";
    protected String SAMDataFileName_Moneo = "";
    // counters
    protected int capturedCardsNumber = 0;
    /**
     * Counters from the life counter query. Each keeps its last parsed value when a later answer
     * is too short or not a number.
     */
    protected int magHeadPassingNumber = 0;
    protected int shutterOpenNumber = 0;
    protected int ICContactPressNumber = 0;
    protected int readError_ISO1Number = 0;
    protected int readError_ISO2Number = 0;
    protected int readError_ISO3Number = 0;
    protected int writeError_ISO1Number = 0;
    protected int writeError_ISO2Number = 0;
    protected int writeError_ISO3Number = 0;
    protected int ICActivationErrorNumber = 0;
    protected int ICCommunicationErrorNumber = 0;
    protected int SAMActivationErrorNumber = 0;
    protected int SAMCommunicationErrorNumber = 0;
    protected int MemCardActivationErrorNumber = 0;
    protected int MemCardCommunicationErrorNumber = 0;


    public deviceInformationMSR_V2X() {
    }

    /**
     * Turns a six-character yymmdd date into yyyy-mm-dd, so "050317" becomes "2005-03-17", "100220"
     * becomes "2010-02-20" and "980102" becomes "1998-01-02". The argument needs at least six
     * characters or substring throws StringIndexOutOfBoundsException, and null throws
     * NullPointerException. Characters after the sixth are dropped, and the digits are not checked.
     */
    private String getCorrectDateFormat(String strDate) {
      // the date comes in format yymmdd and we should return yyyy-mm-dd
      String year, month, day, yearPrefix;
      year = strDate.substring(0, 2);
      month = strDate.substring(2, 4);
      day = strDate.substring(4, 6);
      yearPrefix = "";
      // A year from 00 to 69 gets the prefix "20" and any other "19".
      if (year.charAt(0) < '7') {
        yearPrefix = "20";
      } else {
        yearPrefix = "19";
      }
      return yearPrefix + year + "-" + month + "-" + day;
    }

    /**
     * Debug listing of all static data and status, printed on the first enable when debug is on.
     */
    public String getInfoString() {
      return

        "\n  releaseDate" + "='" + releaseDate + '\'' +
          "\n  version" + "='" + versionNumber + "." + releaseNumber + '\'' +
          "\n  serialNumber" + "='" + serialNumber + '\'' +
          "\n  dataFileName" + "='" + dataFileName + '\'' +
          "\n  firmwareType_CPU_ROM" + "='" + firmwareType_CPU_ROM + '\'' +
          "\n  firmwareVersion_CPU_ROM" + "='" + firmwareVersion_CPU_ROM + '\'' +
          "\n  firmwareSUM_CPU_ROM" + "='" + firmwareSUM_CPU_ROM + '\'' +
          "\n  firmwareType_Flash_Memory" + "='" + firmwareType_Flash_Memory + '\'' +
          "\n  firmwareVersion_Flash_Memory" + "='" + firmwareVersion_Flash_Memory + '\'' +
          "\n  firmwareSUM_Flash_Memory" + "='" + firmwareSUM_Flash_Memory + '\'' +
          "\n  firmwareType_ICC" + "='" + firmwareType_ICC + '\'' +
          "\n  firmwareVersion_ICC" + "='" + firmwareVersion_ICC + '\'' +
          "\n  firmwareSUM_ICC" + "='" + firmwareSUM_ICC + '\'' +
          "\n  firmwareType_SAM" + "='" + firmwareType_SAM + '\'' +
          "\n  firmwareVersion_SAM" + "='" + firmwareVersion_SAM + '\'' +
          "\n  firmwareSUM_SAM" + "='" + firmwareSUM_SAM + '\'' +

          "\n  ICCReleaseDate_ISO" + "='" + ICCReleaseDate_ISO + '\'' +
          "\n  ICCVersion_ISO" + "='" + ICCVersionNumber_ISO + "." + ICCReleaseNumber_ISO + '\'' +
          "\n  ICCDataFileName_ISO" + "='" + ICCDataFileName_ISO + '\'' +
          "\n  ICCReleaseDate_Russian" + "='" + ICCReleaseDate_Russian + '\'' +
          "\n  ICCVersion_Russian" + "='" + ICCVersionNumber_Russian + "." + ICCReleaseNumber_Russian + '\'' +
          "\n  ICCDataFileName_Russian" + "='" + ICCDataFileName_Russian + '\'' +
          "\n  ICCReleaseDate_EMV4" + "='" + ICCReleaseDate_EMV4 + '\'' +
          "\n  ICCVersion_EMV4" + "='" + ICCVersionNumber_EMV4 + "." + ICCReleaseNumber_EMV4 + '\'' +
          "\n  ICCDataFileName_EMV4" + "='" + ICCDataFileName_EMV4 + '\'' +
          "\n  ICCReleaseDate_ZKA" + "='" + ICCReleaseDate_ZKA + '\'' +
          "\n  ICCVersion_ZKA" + "='" + ICCVersionNumber_ZKA + "." + ICCReleaseNumber_ZKA + '\'' +
          "\n  ICCDataFileName_ZKA" + "='" + ICCDataFileName_ZKA + '\'' +
          "\n  ICCReleaseDate_Moneo" + "='" + ICCReleaseDate_Moneo + '\'' +
          "\n  ICCVersion_Moneo" + "='" + ICCVersionNumber_Moneo + "." + ICCReleaseNumber_Moneo + '\'' +
          "\n  ICCDataFileName_Moneo" + "='" + ICCDataFileName_Moneo + '\'' +

          "\n  SAMReleaseDate_ISO" + "='" + SAMReleaseDate_ISO + '\'' +
          "\n  SAMVersion_ISO" + "='" + SAMVersionNumber_ISO + "." + SAMReleaseNumber_ISO + '\'' +
          "\n  SAMDataFileName_ISO" + "='" + SAMDataFileName_ISO + '\'' +
          "\n  SAMReleaseDate_Russian" + "='" + SAMReleaseDate_Russian + '\'' +
          "\n  SAMVersion_Russian" + "='" + SAMVersionNumber_Russian + "." + SAMReleaseNumber_Russian + '\'' +
          "\n  SAMDataFileName_Russian" + "='" + SAMDataFileName_Russian + '\'' +
          "\n  SAMReleaseDate_EMV4" + "='" + SAMReleaseDate_EMV4 + '\'' +
          "\n  SAMVersion_EMV4" + "='" + SAMVersionNumber_EMV4 + "." + SAMReleaseNumber_EMV4 + '\'' +
          "\n  SAMDataFileName_EMV4" + "='" + SAMDataFileName_EMV4 + '\'' +
          "\n  SAMReleaseDate_ZKA" + "='" + SAMReleaseDate_ZKA + '\'' +
          "\n  SAMVersion_ZKA" + "='" + SAMVersionNumber_ZKA + "." + SAMReleaseNumber_ZKA + '\'' +
          "\n  SAMDataFileName_ZKA" + "='" + SAMDataFileName_ZKA + '\'' +
          "\n  SAMReleaseDate_Moneo" + "='" + SAMReleaseDate_Moneo + '\'' +
          "\n  SAMVersion_Moneo" + "='" + SAMVersionNumber_Moneo + "." + SAMReleaseNumber_Moneo + '\'' +
          "\n  SAMDataFileName_Moneo" + "='" + SAMDataFileName_Moneo + '\'' +

          "\n  shutterPresent" + "='" + shutterPresent + '\'' +
          "\n  ICContactPresent" + "='" + ICContactPresent + '\'' +
          "\n  headType_ISO1" + "='" + headType_ISO1 + '\'' +
          "\n  headType_ISO2" + "='" + headType_ISO2 + '\'' +
          "\n  headType_ISO3" + "='" + headType_ISO3 + '\'' +
          "\n  condenserPresent" + "='" + condenserPresent + '\'' +
          "\n  nonVolatileMemPresent" + "='" + nonVolatileMemPresent + '\'' +
          "\n  IOPortUse" + "='" + IOPortUse + '\'' +
          "\n  HicoCircuitPresent" + "='" + HicoCircuitPresent + '\'' +
          "\n  SAMBoardPresent" + "='" + SAMBoardPresent + '\'' +
          "\n  SAM1SocketIsOpened" + "='" + SAM1SocketIsOpened + '\'' +
          "\n  ACTFunctionPresent" + "='" + ACTFunctionPresent + '\'' +

          "\n\n  Device Status: \n" +
          "  CHDStatus" + "='" + CHDStatus + '\'' +
          "\n  sensorVoltage_S1" + "='" + sensorVoltage_S1 + '\'' +
          "\n  sensorVoltage_S2" + "='" + sensorVoltage_S2 + '\'' +
          "\n  sensorVoltage_S3" + "='" + sensorVoltage_S3 + '\'' +
          "\n  sensorVoltage_S4" + "='" + sensorVoltage_S4 + '\'' +

          "\n  cardIsInPosition_S1" + "='" + cardIsInPosition_S1 + '\'' +
          "\n  cardIsInPosition_S2" + "='" + cardIsInPosition_S2 + '\'' +
          "\n  cardIsInPosition_S3" + "='" + cardIsInPosition_S3 + '\'' +
          "\n  cardIsInPosition_S4" + "='" + cardIsInPosition_S4 + '\'' +

          "\n  shutterOpened" + "='" + shutterOpened + '\'' +
          "\n  cardWithStripe" + "='" + cardWithStripe + '\'' +
          "\n  cardIsLong" + "='" + cardIsLong + '\'' +
          "\n  ICContactPressed" + "='" + ICContactPressed + '\'' +
          "\n  ICCActivation" + "='" + ICCActivation + '\'' +
          "\n  motorSpeed" + "='" + motorSpeed + '\'';

    }

    /**
     * Text used as checkHealthText after an internal health check. A motor speed of 0 shows as
     * "stopped", and 2 shows as "2 speed".
     */
    public String getHealthCheckInfoString() {
      return "Static device information:\n" + "  release date" + " : " + releaseDate + "\n" + "  version" + " : " + versionNumber + "." + releaseNumber + "\n" +
        "  serial number" + " : " + serialNumber + "\n" + "  name of the data file" + " : " + dataFileName + "\n" + "  firmware type (CPU ROM)" + " : " + firmwareType_CPU_ROM + "\n" +
        "  firmware version (CPU ROM)" + " : " + firmwareVersion_CPU_ROM + "\n" + "  firmware SUM value (CPU ROM)" + " : " + firmwareSUM_CPU_ROM + "\n" +
        "  firmware type (Flash Memory)" + " : " + firmwareType_Flash_Memory + "\n" + "  firmware version (Flash Memory)" + " : " + firmwareVersion_Flash_Memory + "\n" +
        "  firmware SUM value (Flash Memory)" + " : " + firmwareSUM_Flash_Memory + "\n" + "  firmware type (ICC)" + " : " + firmwareType_ICC + "\n" +
        "  firmware version (ICC)" + " : " + firmwareVersion_ICC + "\n" + "  firmware SUM value (ICC)" + " : " + firmwareSUM_ICC + "\n" + "  firmware type (SAM)" + " : " + firmwareType_SAM + "\n" +
        "  firmware version (SAM)" + " : " + firmwareVersion_SAM + "\n" + "  firmware SUM value (SAM)" + " : " + firmwareSUM_SAM + "\n" + "  release date (ICC ISO)" + " : " + ICCReleaseDate_ISO + "\n" +
        "  version (ICC ISO)" + " : " + ICCVersionNumber_ISO + "." + ICCReleaseNumber_ISO + "\n" + "  name of the data file (ICC ISO)" + " : " + ICCDataFileName_ISO + "\n" +
        "  release date (ICC Russian)" + " : " + ICCReleaseDate_Russian + "\n" + "  version (ICC Russian)" + " : " + ICCVersionNumber_Russian + "." + ICCReleaseNumber_Russian + "\n" +
        "  name of the data file (ICC Russian)" + " : " + ICCDataFileName_Russian + "\n" + "  release date (ICC EMV4.0)" + " : " + ICCReleaseDate_EMV4 + "\n" + "  version (ICC EMV4.0)" + " : " +
        ICCVersionNumber_EMV4 + "." + ICCReleaseNumber_EMV4 + "\n" + "  name of the data file (ICC EMV4.0)" + " : " + ICCDataFileName_EMV4 + "\n" + "  release date (ICC ZKA)" + " : " +
        ICCReleaseDate_ZKA + "\n" + "  version (ICC ZKA)" + " : " + ICCVersionNumber_ZKA + "." + ICCReleaseNumber_ZKA + "\n" + "  name of the data file (ICC ZKA)" + " : " + ICCDataFileName_ZKA + "\n" +
        "  release date (ICC Moneo)" + " : " + ICCReleaseDate_Moneo + "\n" + "  version (ICC Moneo)" + " : " + ICCVersionNumber_Moneo + "." + ICCReleaseNumber_Moneo + "\n" +
        "  name of the data file (ICC Moneo)" + " : " + ICCDataFileName_Moneo + "\n" + "  release date (SAM ISO)" + " : " + SAMReleaseDate_ISO + "\n" + "  version (SAM ISO)" + " : " +
        SAMVersionNumber_ISO + "." + SAMReleaseNumber_ISO + "\n" + "  name of the data file (SAM ISO)" + " : " + SAMDataFileName_ISO + "\n" + "  release date (SAM Russian)" + " : " +
        SAMReleaseDate_Russian + "\n" + "  version (SAM Russian)" + " : " + SAMVersionNumber_Russian + "." + SAMReleaseNumber_Russian + "\n" +
        "  name of the data file (SAM Russian)" + " : " + SAMDataFileName_Russian + "\n" + "  release date (SAM EMV4.0)" + " : " + SAMReleaseDate_EMV4 + "\n" + "  version (SAM EMV4.0)" + " : " +
        SAMVersionNumber_EMV4 + "." + SAMReleaseNumber_EMV4 + "\n" + "  name of the data file (SAM EMV4.0)" + " : " + SAMDataFileName_EMV4 + "\n" + "  release date (SAM ZKA)" + " : " +
        SAMReleaseDate_ZKA + "\n" + "  version (SAM ZKA)" + " : " + SAMVersionNumber_ZKA + "." + SAMReleaseNumber_ZKA + "\n" + "  name of the data file (SAM ZKA)" + " : " +
        SAMDataFileName_ZKA + "\n" + "  release date (SAM Moneo)" + " : " + SAMReleaseDate_Moneo + "\n" + "  version (SAM Moneo)" + " : " + SAMVersionNumber_Moneo + "." + SAMReleaseNumber_Moneo + "\n" +
        "  name of the data file (SAM Moneo)" + " : " + SAMDataFileName_Moneo + "\n" + "  shutter is present" + " : " + (shutterPresent) + "\n" + "  IC Contact is present" + " : " + (ICContactPresent) + "\n" +
        "  ISO #1 head type" + " : " + headType_ISO1 + "\n" + "  ISO #2 head type" + " : " + headType_ISO2 + "\n" + "  ISO #3 head type" + " : " + headType_ISO3 + "\n" +
        "  power failure condenser is present" + " : " + (condenserPresent) + "\n" + "  non volatile memory is present" + " : " + (nonVolatileMemPresent) + "\n" +
        "  using I/O ports" + " : " + IOPortUse + "\n" + "  Hico circuit is present" + " : " + (HicoCircuitPresent) + "\n" + "  SAM board is present" + " : " + (SAMBoardPresent) + "\n" +
        "  SAM1 socket is open" + " : " + (SAM1SocketIsOpened) + "\n" + "  ACT function is present" + " : " + (ACTFunctionPresent) + "\n" +
        "\n" + "Device Status: \n" +

        "  CHD Status" + " : " + CHDStatus + "\n" + "  S1 sensor voltage" + " : " + sensorVoltage_S1 + "\n" +
        "  S2 sensor voltage" + " : " + sensorVoltage_S2 + "\n" + "  S3 sensor voltage" + " : " + sensorVoltage_S3 + "\n" +
        "  S4 sensor voltage" + " : " + sensorVoltage_S4 + "\n" + "  card is in S1" + " : " + (cardIsInPosition_S1) + "\n" +
        "  card is in S2" + " : " + (cardIsInPosition_S2) + "\n" + "  card is in S3" + " : " + (cardIsInPosition_S3) + "\n" +
        "  card is in S4" + " : " + (cardIsInPosition_S4) + "\n" + "  shutter is opened" + " : " + (shutterOpened) + "\n" +
        "  magnetic stripe detected" + " : " + (cardWithStripe) + "\n" + "  card is long" + " : " + (cardIsLong) + "\n" +
        "  IC Contact is pressed" + " : " + (ICContactPressed) + "\n" + "  ICC is activated" + " : " + (ICCActivation) + "\n" +
        "  motor speed" + " : " + (motorSpeed == 0 ? "stopped" : motorSpeed + " speed") + "\n";
    }

    /**
     * Counter report: the captured card count, followed by the same counters as
     * getLifeCounterReadInfoString.
     */
    public String getStatisticsInfoString() {
      return "Statistics information:\n" +
        "  number of captured cards (ejected to the rear)" + " : " + capturedCardsNumber + "\n" +
        "  number of passing on magnetic head" + " : " + magHeadPassingNumber + "\n" +
        "  number of shutter open" + " : " + shutterOpenNumber + "\n" +
        "  number of IC contact press" + " : " + ICContactPressNumber + "\n" +
        "  number of ISO #1 read error occurrence" + " : " + readError_ISO1Number + "\n" +
        "  number of ISO #2 read error occurrence" + " : " + readError_ISO2Number + "\n" +
        "  number of ISO #3 read error occurrence" + " : " + readError_ISO3Number + "\n" +
        "  number of ISO #1 write error occurrence" + " : " + writeError_ISO1Number + "\n" +
        "  number of ISO #2 write error occurrence" + " : " + writeError_ISO2Number + "\n" +
        "  number of ISO #3 write error occurrence" + " : " + writeError_ISO3Number + "\n" +
        "  number of IC activation error occurrence" + " : " + ICActivationErrorNumber + "\n" +
        "  number of IC communication error" + " : " + ICCommunicationErrorNumber + "\n" +
        "  number of SAM activation error occurrence" + " : " + SAMActivationErrorNumber + "\n" +
        "  number of SAM communication error" + " : " + SAMCommunicationErrorNumber + "\n" +
        "  number of Memory card activation error occurrence" + " : " + MemCardActivationErrorNumber + "\n" +
        "  number of Memory card communication error" + " : " + MemCardCommunicationErrorNumber +
        "";
    }

    /**
     * Returned in object[1] by directIO 106 after a positive answer.
     */
    public String getLifeCounterReadInfoString() {
      return "Life counter read information:\n" +
        "  number of passing on magnetic head" + " : " + magHeadPassingNumber + "\n" +
        "  number of shutter open" + " : " + shutterOpenNumber + "\n" +
        "  number of IC contact press" + " : " + ICContactPressNumber + "\n" +
        "  number of ISO #1 read error occurrence" + " : " + readError_ISO1Number + "\n" +
        "  number of ISO #2 read error occurrence" + " : " + readError_ISO2Number + "\n" +
        "  number of ISO #3 read error occurrence" + " : " + readError_ISO3Number + "\n" +
        "  number of ISO #1 write error occurrence" + " : " + writeError_ISO1Number + "\n" +
        "  number of ISO #2 write error occurrence" + " : " + writeError_ISO2Number + "\n" +
        "  number of ISO #3 write error occurrence" + " : " + writeError_ISO3Number + "\n" +
        "  number of IC activation error occurrence" + " : " + ICActivationErrorNumber + "\n" +
        "  number of IC communication error" + " : " + ICCommunicationErrorNumber + "\n" +
        "  number of SAM activation error occurrence" + " : " + SAMActivationErrorNumber + "\n" +
        "  number of SAM communication error" + " : " + SAMCommunicationErrorNumber + "\n" +
        "  number of Memory card activation error occurrence" + " : " + MemCardActivationErrorNumber + "\n" +
        "  number of Memory card communication error" + " : " + MemCardCommunicationErrorNumber +
        "";
    }

    /**
     * Returned in object[1] by directIO 107 after a positive answer.
     */
    public String getCapturedCardsInfoString() {
      return "Captured cards information:\n" +
        "  number of captured cards (ejected to the rear)" + " : " + capturedCardsNumber + "";
    }
  }

}
