package com.wn.retail.jpos113;

import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

public class WNMSR_V2X extends ADSBase0113dMSR
	implements MSRService113, MSRConst, JposConst, DCALEventListener {

	private static final byte [] GET_DEVICE_STATUS = {0x02, 0x00, 0x03, 0x43, 0x31, 0x30};
	private static final byte [] EJECT_CARD = {0x02, 0x00, 0x03, 0x43, 0x33, 0x30};
	private static final byte [] EJECT_CARD_REAR = {0x02, 0x00, 0x03, 0x43, 0x33, 0x31};
	private static final byte [] REINTAKE_CARD_EJECT_REAR = {0x02, 0x00, 0x03, 0x43, 0x34, 0x31};
	private static final byte [] CANCEL_REQUEST = {0x01, 0x00, 0x01, 0x45 };
	
	/** CIM adapter; device statistics are passed to it if getCIMData is true */
	private JavaCIMAdapter jcim = null;
	/**
	 * This is false by default, so statistics go to the CIM adapter only after it is switched on
	 * and jcim is set.
	 */
	private boolean getCIMData = false;

	static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern");

	private MSRV2XAsyncThread readThread = null;	
	private int readTimeout;
	private String readCardMode;
	protected IRetailDevice dcal;
	
	private deviceInformationMSR_V2X deviceInfo = new deviceInformationMSR_V2X();
	
	protected boolean isArmed;
	private long setInsertionStopTime = 0l;
	private boolean isMonitoringInsertion = false;
	private boolean isMonitoringInsertionCancelled = false;
	private boolean isMonitoringInsertionForever = false;
	private boolean isMonitoringInsertionStopped = false;
	
	private byte [] RESET_INITIAL_DEVICE;
	private byte [] RESET_INITIAL_DEVICE_NO_MVMNT;


	/** Contains the MCR/MSR card related data information */
	class MCard 
	{
		/** the single tracks content*/
		String [] track = new String[3];
		int [] trackStatus = new int[3];
		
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
		public MCard() 
		{
			// Tracks start as empty strings, so an unread track is "" rather than null.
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
		
		
		// This starts as an empty message, so commands that never talk to the device still have a
		// messageBuffer to hand back.
		MSRV2XMessage deviceResponse = new MSRV2XMessage();
		String resultStr = "";
		// this is the return mechanism to handover data to the user:
		Object[] resultObj = new Object[2];  // {(byte[])returned_array_of_bytes, (String)some_result}
		Object[] callingArguments = null;
		JposException tmpException = null;
		
		trace_User_Method( "directIO(command = " + command + ", ...) called" );

		throwExceptionIfNotOpened( "directIO()");
		// A null object is rejected only after the opened check, and before any claim or enable
		// check.
		if (object != null) 
		{
			// Extract the data from object-array
			try 
			{
				callingArguments = (Object[]) object;
				// At least two slots are needed, because every command writes its result into
				// object[0] and object[1].
				if ( callingArguments.length < 2 )
				{
					throw new JposException
						( JPOS_E_ILLEGAL, "directIO(" + command + "): illegal object for argument object used (object size array should be greater or equal to 2)" );
				}
			} 
			catch (ClassCastException cce) 
			{
				throw new JposException
					( JPOS_E_ILLEGAL, "directIO(" + command + "): illegal object for argument object used (should be an array of objects)" );
			}
			
			// Command 999 is answered without a claim, without enabling and without stopping the
			// read thread.
			if ( command == 999 )
			{
				// Return the list of supported directIO commands and their descriptions
				int [] cmdIDList = new int [14];
				String[] cmdDescList = new String[14];

				// In any mode other than "banking", both result slots are returned as null.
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
				resultObj[0] = (Object)cmdIDList;
				resultObj[1] = (Object)cmdDescList;
				// The copy writes into the caller's array, which is the only way results reach the
				// user.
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
				// ShouldFinish is set before the notify so the woken thread sees it and ends. The
				// join makes sure no async read is still using the device while this command runs.
				// An interrupt while waiting is ignored and the command goes on.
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
					Integer integerTimeout = (Integer) callingArguments[1];
					// Any negative timeout other than WAIT_FOREVER becomes NO_LIMITATION. That
					// gives a zero second timeout, so the stop time set below is the current time.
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
					// The count always adds one second to the whole seconds, so 1500 ms gives 2
					// and 1000 ms also gives 2. WAIT_FOREVER (-1) gives 1, NO_LIMITATION (-1000)
					// gives 0, and 120000 gives 121, which is capped to "99" below.
					String monitorTimeout = "";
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
					byte [] INTAKE_MONITOR_TIMEOUT = monitorTimeout.getBytes();
					// The frame holds exactly two bytes after the prefix, so monitorTimeout must
					// always be two ASCII digits. Values under 10 are zero padded (0 becomes "00")
					// and values over 99 become "99".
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
							// If this write fails, the monitoring flags and stop time stay as they
							// were and no exception is raised. The device is still armed.
							if (dcal.write(INTAKE_MONITOR, 0, INTAKE_MONITOR.length, 2000))
							{
								// The stop time is based on the capped seconds value, not the
								// original milliseconds. For example, 1500 ms becomes 2 s, so the
								// stop time is now + 2000.
								setInsertionStopTime = System.currentTimeMillis() + (specifiedTimeout * 1000);

								  // Resetting flags (because device is (re)armed)
								isMonitoringInsertionCancelled = false; 
								isMonitoringInsertionStopped = false;
								isMonitoringInsertion = true;  // Started monitoring
							}
						}
					}
				}
				catch (ClassCastException cce)
				{
					tmpException = new JposException(
							JPOS_E_ILLEGAL, "directIO cmd(" + command + "): illegal argument list for object[1] used (should be an Integer)" );
				}
         	break;
				case 102:  // 102 = Set insertion denial
					deviceResponse = setArmedMode(false);
					// The insertion flags change only when the device accepts the command. On a
					// negative answer they keep their previous state.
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
					deviceResponse = sendCommand(EJECT_CARD_REAR, "Eject card to rear");
				break;
				case 105:  // 105 = Read tracks data
				{
					String currentCardState = "";
					MSRV2XMessage messageReceived = null;
					messageReceived = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
					if (messageReceived.isEmpty())
					{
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
				deviceResponse = resetCapturedCardsNumber();
				if (getCIMData && jcim != null) 
				{
					jcim.setInventoryEntry( "STAT_C_CAPTURED_CARDS", "" + deviceInfo.capturedCardsNumber + "" );
					// Stats sent to the CIM adapter
					jcim.updateInventoryEntries();
				}
				break;
			case 109:  // 109 = Reset device
				deviceResponse = sendCommand(RESET_INITIAL_DEVICE, "Reset device" );
				if (deviceResponse.isPositive()) 
				{
					isArmed = false;
					isMonitoringInsertionStopped = true;
				}
				break;
			case 110:  // 110 = Cancel request
				deviceResponse = sendCommand(CANCEL_REQUEST, "Cancel request" );
				if (deviceResponse.isPositive()) 
				{
					// Cancel sets the cancelled flag, not the stopped flag, unlike the eject, deny
					// and reset commands.
					isMonitoringInsertionCancelled = true;
					isArmed = false;
				}
				break;
			case 111:  // 111 = Send command (with array of bytes)
			{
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
						// An empty command sends nothing and leaves deviceResponse empty, so the
						// call ends without an error.
						break;
					}
					
					// Prepare and send this command
					responseBuffer = writeRead( commandParams, commandParams.length, TIMEOUT_5S );

					// A null buffer from writeRead means no answer arrived within the timeout.
					if (null == responseBuffer)
					{
						tmpException = new JposException(JPOS_E_TIMEOUT, "directIO cmd(" + command + "): no answer from device (check command format!)");
						break;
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
			}
			break;
				case 112:  // 112 = Send command with specified timeout...
				  //This command performs the same as above, but with a timeout value specified
				{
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
						// If the cast fails, readTimeout stays at its standard value. The command
						// in object[0] is still sent, and the ILLEGAL error is reported
						// afterwards.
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
							// Leaving early here skips the restore below, hence the separate
							// restore just above.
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

					// This stays -1 unless the device answers positively. In that case the RES
					// field is parsed as a decimal integer.
					Integer resultInteger = new Integer(-1);
					deviceResponse = sendCommand(GET_DEVICE_STATUS, "Get CHD status");
					if (deviceResponse.isPositive()) 
					{
						resultInteger = new Integer( Integer.parseInt( deviceResponse.getRES() ) );
					}

					// This case returns its own pair (raw bytes, Integer), which is why it is
					// excluded from the common copy below.
					resultObj[0] = (Object)deviceResponse.messageBuffer;
					resultObj[1] = (Object)resultInteger;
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
					// The raised timeout applies only to this command and is put back below,
					// whatever the outcome.
					readTimeout = 20000;
					deviceResponse = sendCommand(REINTAKE_CARD_EJECT_REAR, "Reintake card and eject to rear" );
					if (deviceResponse.isPositive()) 
					{
						isArmed = false;
						isMonitoringInsertionStopped = true;
					}
					else
					{
						// The response to this reset is not kept. deviceResponse still holds the
						// reintake failure, so that failure is what gets reported.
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
					tmpException = new JposException
						(JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service");
					break;
				}
			} 
			catch (JposException je) 
			{
				// JposExceptions from the switch are held back rather than thrown here. This lets
				// the result copy and the read thread restart below still run.
				tmpException = je;
			}
			// 999 has already returned and 113 has filled object itself. Every other command
			// returns the raw response bytes and resultStr, which stays empty except for 106 and
			// 107.
			if ( !(999 == command || 113 == command) )
			{
				// this is the return mechanism to handover data to the user:
				resultObj[0] = (Object)deviceResponse.messageBuffer;
				resultObj[1] = (Object)resultStr;
				System.arraycopy(resultObj, 0, object, 0, 2);
			}

			// restart async read
			readThread = new MSRV2XAsyncThread(this);
			readThread.start();
			
			// A held exception takes priority over a negative device response. An empty response,
			// for example from an empty command or a failed CHD status read, is never reported as
			// a failure here.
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
	

}
