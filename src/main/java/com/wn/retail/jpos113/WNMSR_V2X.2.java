package com.wn.retail.jpos113;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * JavaPOS MSR service for the V2X series. It reaches the hardware through the IRetailDevice in
 * dcal and gets its events back as a DCALEventListener while claimed.
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener
{
	// Fields for setting the property values which are defined in the OPOS specification
	protected String deviceServiceDescription;
	protected int deviceServiceVersion;
	protected String physicalDeviceDescription;
	protected String logicalname;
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

	private JavaCIMAdapter jcim = null;
	private boolean getCIMData = false;

	private MSRV2XAsyncThread readThread = null;
	private OSServiceConfiguration serviceConfiguration;
	private int readTimeout;
	// Hardware access layer.
	protected IRetailDevice dcal;

	// Result of checkHealth(HC_INTERNAL)
	private deviceInformationMSR_V2X deviceInfo = new deviceInformationMSR_V2X();

	// helper
	protected int track1Len;
	protected int track2Len;
	protected int track3Len;
	protected int track4Len;
	protected int track1DiscretionaryLen;
	protected int track2DiscretionaryLen;

	/**
	 * Holds the last timeout passed to claim; 1000 until claim is first called.
	 */
	private int claimTimeout = 1000;

	/**
	 * Card fields are traced only as their length, so account number, names and dates never reach
	 * the trace; a null field is traced as the word null.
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
		trace_User_Method("setDecodeData(" + decodeData + ")");
		throwExceptionIfNotOpened("setDecodeData()");

		if (this.decodeData != decodeData)
		{
			this.decodeData = decodeData;

			// Turning decoding off also turns parsing off, while turning it on leaves
			// ParseDecodeData unchanged.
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

		// No range check is done here; any int is stored.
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

		// The last argument is 0 when DecodeData is true; otherwise it is -32 for track 1 and -48
		// for tracks 2 to 4. The discretionary getters pass no such value.
		return returnGetByteArrayProperties("getTrack1Data()", track1Data, track1Len, decodeData ? 0 : -32);
	};

	/** @see jpos.services.MSRService12#getTrack1DiscretionaryData() */
	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		throwExceptionIfNotOpened("getTrack1DiscretionaryData()");

		return returnGetByteArrayProperties("getTrack1DiscretionaryData()", track1DiscretionaryData,
			track1DiscretionaryLen);
	};

	/** @see jpos.services.MSRService12#getTrack2Data() */
	public byte[] getTrack2Data() throws JposException
	{
		throwExceptionIfNotOpened("getTrack2Data()");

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
		trace_User_Method("setTracksToRead(" + tracksToRead + ")");
		throwExceptionIfNotOpened("setTracksToRead()");

		// Any int is stored here without checking it against the known track combinations.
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
		// Always rejected after the open check, so transmitSentinels never changes through this
		// setter.
		throwExceptionNotSupported("setTransmitSentinels()");
	};

	/** @see jpos.services.MSRService12#open(java.lang.String,
	 *      jpos.services.EventCallbacks) */
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		trace_User_Method("open(logicalName = \"" + logicalName + "\", ...) called");
		callbacks = cb;
		logicalname = logicalName;

		// Only a closed service may be opened; a second open fails with JPOS_E_ILLEGAL.
		if (state != JPOS_S_CLOSED)
		{
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "open(): device already open"));
		}

		// read service configuration
		try
		{
			// The configuration key is "service.MSR." followed by the logical name, and any
			// failure here is reported as JPOS_E_NOSERVICE.
			serviceConfiguration = new OSServiceConfiguration("service.MSR." + logicalName);
		}
		catch (Exception e)
		{
			traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE,
				"open(): can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName
					+ "' not found: " + e.getMessage()));
		}

		getConfigurationStrings();

		// create hardware access object for the logical device
		try
		{
			// The hardware device is looked up under "MSR." followed by the logical name.
			dcal = TraceRetailDevice.instanciateRetailDevice("MSR." + logicalName, "DS-WNMSRV2X");
		}
		catch (JposException je)
		{
			traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
		}

		setOpenProperty(logicalName);

		// ---JavaPOS JMX start
		if (getCIMData && jcim == null)
		{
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

		// Inventory is written only when the adapter survived the checks above.
		if (getCIMData == true && jcim != null)
		{
			jcim.addMonitoringEntry(1, 0, 1, "MSR is opened", "");
			jcim.setInventoryEntry("CONF_OPENNAME", ""+logicalName+"");
			jcim.setInventoryEntry("CONF_SERVICECLASS", ""+this.getClass().getName()+"");
			jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_MSR");
			jcim.setInventoryEntry("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
			jcim.setInventoryEntry("CONF_DRIVER_VERSION", ""+deviceServiceVersion+"");
			jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", ""+deviceServiceDescription+"");
			jcim.setInventoryEntry("CONF_CONNECTION", ""+dcal.getDescription(0)+"");
			// readTimeout is reported here as part of the inventory.
			jcim.setInventoryEntry("CONF_READTIMEOUT", ""+readTimeout+"");
			jcim.updateInventoryEntries();
		}
		// ---JavaPOS JMX end

		trace_User_Method("open(): device \"" + logicalName + "\" successfully opened.");

	};

	/** @see jpos.services.MSRService12#close() */
	public void close() throws JposException
	{
		trace_User_Method("close() called");
		throwExceptionIfNotOpened("close()");

		// The device is disabled and released before dcal is closed, because setDeviceEnabled and
		// release both still use dcal.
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

		if (getCIMData == true && jcim != null)
		{
			jcim.addMonitoringEntry(1, 0, 2, "MSR is closed", "");
		}
		if (getCIMData == true)
		{
			jcim.dispose();
		}

		// The state becomes closed only after dcal.close and the member reset, so that open can
		// run again.
		state = JPOS_S_CLOSED;

		trace_User_Method("close(): device successfully closed.");
	};

	/** @see jpos.services.MSRService12#claim(int) */
	public void claim(int timeout) throws JposException
	{
		// The timeout is stored before the open, already-claimed and range checks, so rejected and
		// repeated calls still replace it.
		claimTimeout = timeout;

		trace_User_Method("claim(timeout = " + timeout + ") called");
		throwExceptionIfNotOpened("claim()");

		// Claiming an already claimed device returns without error and does not touch the
		// hardware.
		if (claimed)
		{
			return;
		}
		// JPOS_FOREVER is the only negative timeout accepted.
		if (timeout < 0 && timeout != JPOS_FOREVER)
		{
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
				"claim: illegal timeout value " + timeout));
		}

		// try to claim device
		try
		{
			dcal.claim(timeout);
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
		// The event thread is started before claimed is set, so claimed becomes true only after
		// every step has succeeded.
		startEventThread("WNMSRV2X-EventThread");

		claimed = true;

		trace_User_Method("claim(): device successfully claimed.");
	};

	/** @see jpos.services.MSRService12#release() */
	public void release() throws JposException
	{
		trace_User_Method("release() called");
		throwExceptionIfNotOpened("release()");
		throwExceptionIfNotClaimed("release()");

		// The device is disabled first, while it is still claimed.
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

		// The listener is removed and the event thread stopped only after the hardware release has
		// gone through.
		dcal.removeEventListener(this);

		stopEventThread();

		claimed = false;

		trace_User_Method("release(): device successfully released.");
	};

	/** @see jpos.services.MSRService12#checkHealth(int) */
	public void checkHealth(int level) throws JposException
	{
		trace_User_Method("checkHealth(level = " + getStringDescription("checkHealth", level) + ") called");
		throwExceptionIfNotOpened("checkHealth(...)");
		throwExceptionIfNotClaimed("checkHealth(...)");
		throwExceptionIfNotEnabled("checkHealth(...)");

		// Only the internal level is carried out; external, interactive and unknown levels set
		// checkHealthText and throw JPOS_E_ILLEGAL.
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

		// This is preset to failed so that it stays that way if either query below throws; it is
		// replaced only when both succeed.
		checkHealthText = "Internal HealthCheck: failed";
		JposException tmpException = null;

		// stop the read thread while the device is queried
		if (readThread != null)
		{
			// Setting ShouldFinish and then notifying under the thread's monitor wakes a read
			// thread that is waiting on it, so it can see the flag; join then waits until it has
			// actually ended before the device is queried.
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
			// The health text is taken from deviceInfo only after both device queries have
			// succeeded.
			checkHealthText = deviceInfo.getHealthCheckInfoString();
		}
		catch (JposException e)
		{
			tmpException = e;
		}

		// A new read thread is always started here, even if none was running before and even if
		// the query failed, because the failure is held in tmpException and thrown only after this
		// restart.
		readThread = new MSRV2XAsyncThread(this);
		readThread.start();

		if (tmpException != null)
		{
			// The rethrown exception keeps the original error code and extended code and only
			// prefixes the message.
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

		// Queued input events are dropped and the data count goes back to 0.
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
		// Always rejected, because this service has no output to clear.
		throwExceptionNotSupported("clearOutput()");
	};
}
