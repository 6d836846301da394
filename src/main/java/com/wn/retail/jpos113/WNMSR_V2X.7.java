package com.wn.retail.jpos113;

import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {

	private final static byte GET_DEVICE_LIFE_COUNTER_READ[] = {2,0,3,67,77,48};
	private final static byte GET_DEVICE_CAPTURED_CARDS[] = {2,0,3,67,81,48};	//	ESC 0 3 C Q 0
	private final static byte RESET_DEVICE_CAPTURED_CARDS[] = {2,0,3,67,81,49};

	/* JavaPOS Properties */
	protected String deviceServiceDescription;
	protected int deviceServiceVersion;
	/* Physical Device Properties */
	protected String physicalDeviceDescription;
	protected String physicalDeviceName;
	/* MSR Device Properties */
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

	private boolean getCIMData = false;
	/**
	 * Set from the system property at class load; debugMode=on in the configuration can also
	 * switch it on.
	 */
	static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");
	private boolean readThreadIsRunning;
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
	protected IRetailDevice dcal;

	/* Counters read from the device */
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
	private boolean isMonitoringInsertion = false;
	private boolean isMonitoringInsertionCancelled = false;
	private boolean isMonitoringInsertionForever = false;
	/* reset commands, built in getConfigurationStrings() */
	private byte[] RESET_INITIAL_DEVICE;
	private byte[] RESET_INITIAL_DEVICE_NO_MVMNT;

	/*******************************************************************************
	 * Reads the number of captured cards from the device.
	 * 
	 * @return the response message of the device
	 *
	 * @throws JposException 
	 ******************************************************************************/
	private MSRV2XMessage getCapturedCardsNumber() throws JposException{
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
                    	// On a parse failure the old count stays and the call still returns
                    	// normally, so the caller sees only the positive reply.
                    	deviceInfo.capturedCardsNumber = Integer.parseInt(resultMessage.getResponseData());
                } 
                catch (NumberFormatException nfex) 
                {
                    trace_User_Exception("getCapturedCardsNumber(): Number format exception '" + resultMessage.getResponseData()+
                		"' messageBuffer null=" + (resultMessage.messageBuffer==null));
                }			
			
		}else{
			// A negative reply is only traced, not thrown; callers must check isPositive() on the
			// returned message.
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
                // The reply is fixed-width: eight decimal characters per counter, so 144
                // characters hold 18 fields. Shorter replies leave every counter at its old value
                // and raise no error.
                if (resultMessage.getResponseData().length() >= 144)
                {	

                    deviceInfo.magHeadPassingNumber = Integer.parseInt(resultMessage.getResponseData().substring(0,8));
                    deviceInfo.shutterOpenNumber = Integer.parseInt(resultMessage.getResponseData().substring(8,16));
                    deviceInfo.ICContactPressNumber = Integer.parseInt(resultMessage.getResponseData().substring(16,24));
                    deviceInfo.readError_ISO1Number = Integer.parseInt(resultMessage.getResponseData().substring(24,32));
                    deviceInfo.readError_ISO2Number = Integer.parseInt(resultMessage.getResponseData().substring(32,40));
                    deviceInfo.readError_ISO3Number = Integer.parseInt(resultMessage.getResponseData().substring(40,48));
                    // Characters 48 to 64 and 88 to 96 are skipped and not stored.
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
                // Counters parsed before the bad field keep their new values, and the rest keep
                // their old ones.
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
        StringBuffer ret = new StringBuffer(dLength);
        // One leading "0" in total, then "x" before each byte.
        ret.append("0");
        for (int i = 0; i < dLength; i++) {
            // Adding 0x100 and dropping the first digit always gives two hex digits, and the mask
            // turns a negative byte into its unsigned value, so -1 becomes "ff".
            String hex = Integer.toHexString(0x0100 + (b[i] & 0x00FF)).substring(1);
            ret.append("x");
            ret.append((hex.length() < 2 ? "0" : "") + hex);
        }
        return ret.toString();
    }
	
	
	/**
	 * Resets every property to its closed-state value. dcal, serviceConfiguration and callbacks go
	 * back to null, so they must be set again before they are used.
	 */
	protected void initializeMembers(){
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		// A version of 0 falls back to 1013000, which keeps the minor number below at 0 rather
		// than negative.
		if (dsVersion == 0) dsVersion = 1013000;
		/* JavaPOS Properties */
		autoDisable=false;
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
		// Each track buffer holds up to 200 bytes; the matching length fields give how much is
		// valid.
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
		// Same default as getConfigurationStrings uses when readTimeout is absent or unparseable.
		readTimeout=5000;				
        isMonitoringInsertion=false;
        isMonitoringInsertionCancelled =false;
        isMonitoringInsertionForever = false;

	}

	/**
	 * dcal must already be set, because the physical device description is taken from it.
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
		// Open sets the power state to unknown, while initializeMembers uses 0.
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
		// After open all three tracks are requested, matching capISO set to true just above.
		tracksToRead=MSR_TR_1_2_3;
		transmitSentinels=false;			
	}//setOpenProperty

	
 
	/**
	 * Reads and checks the service configuration and builds both reset commands from it.
	 * serviceConfiguration must be set beforehand, and the reset commands stay null until this
	 * method has run.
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
			value = serviceConfiguration.getValue("dcalClass");
			// Every lookup maps a missing key to the text "key not found", and the checks below
			// treat that text as "absent", so a key configured with exactly that value behaves as
			// if it were omitted.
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
			// Any exception while reading keys, including a null serviceConfiguration, is reported
			// as JPOS_E_FAILURE.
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
		
		// A missing getDMIInfo key enables the data, the same as "on".
		if (prop_getDMIInfo.compareTo("key not found")==0)
			getCIMData=true;
		else if (prop_getDMIInfo.equalsIgnoreCase("on"))
			getCIMData=true;
		else if (prop_getDMIInfo.equalsIgnoreCase("off"))	
			getCIMData=false;
		else
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'getDMIInfo' illegal value (\"on\", \"off\" or not present is allowed)."));

		// debug is static and shared by all instances, and only "on" changes it, so any other
		// value leaves the system-property setting in place and never turns it off.
		if (prop_debugMode.equalsIgnoreCase("on")) debug = true;
		
		// Only the exact strings "1" and "2" are accepted; absent means 1.
		if (prop_trackPriority.compareTo("key not found")==0)
			trackPriority=1;
		else if (prop_trackPriority.compareTo("1")==0)
			trackPriority=1;
		else if (prop_trackPriority.compareTo("2")==0)	
			trackPriority=2;
		else
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"open-getConfigurationStrings(): key 'trackPriority' illegal value (\"1\", \"2\" or not present is allowed)."));

		if (prop_track1ExtendedCheck.compareTo("key not found")==0)
			track1ExtendedCheck=false;
		else if (prop_track1ExtendedCheck.equalsIgnoreCase("off"))
			track1ExtendedCheck=false;
		else if (prop_track1ExtendedCheck.equalsIgnoreCase("on"))	
			track1ExtendedCheck=true;
		else
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'track1ExtendedCheck' illegal value (\"on\", \"off\" or not present is allowed)."));
				
		// Beep settings must be given together or not at all; only then is beepEnabled true.
		if (prop_frequency.compareTo("key not found")==0 && prop_duration.compareTo("key not found")==0)
		{   	
		    beepEnabled = false;
	    }	
	else if (prop_frequency.compareTo("key not found")!=0 && prop_duration.compareTo("key not found")!=0){						
		    	// getting beep frequency
		    	try
	        	{
			    	// Integer.decode also accepts "0x" or "#" hex and a leading 0 as octal, so
			    	// "010" yields 8. Zero, negative or unparseable values are rejected.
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
		if (prop_readTimeout.compareTo("key not found")!=0){
	    	try
	        {
			    // A negative timeout is clamped to 0; an unparseable one is silently ignored and
			    // the 5000 default above stays.
			    readTimeout = Integer.decode(prop_readTimeout);
			    if (readTimeout < 0) readTimeout = 0;
        	}catch(Exception e){
        		// default value is taken
        	}
    	} 
		

		if (prop_readCardMode.compareTo("key not found")==0)
		readCardMode="retail";
	else if (prop_readCardMode.equalsIgnoreCase("retail"))
		readCardMode="retail";
	else if (prop_readCardMode.equalsIgnoreCase("banking"))	
		readCardMode="banking";
	else
	traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): key 'readCardMode' illegal value (\"retail\", \"banking\" or not present is allowed)."));
		
		// Absent means the same as "front". Each word maps to a fixed two-character code that goes
		// into both reset commands below.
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

		// Absent means the same as "front". Only the full reset carries this code; the no-movement
		// reset carries only the power-failure code.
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
        // getBytes() uses the platform default charset; the direction codes are plain ASCII, so
        // each gives two bytes on an ASCII-compatible charset.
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

}
