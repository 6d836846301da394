package com.wn.retail.jpos113;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

/**
 * JavaPOS Service Implementation for WNMSR_V2X
 */

public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {
	
	private static final byte[] GET_DEVICE_STATUS  = { 0x02, 0x00, 0x03, 'C', '1', '0' };
	// Cancel request
	private static final byte[] CANCEL_REQUEST     = { 0x01, 0x00, 0x01, 'E' };
	

	private JavaCIMAdapter jcim  = null; // by default null
	/** Defines if the jcim manager shall be used or not */
	private boolean getCIMData  = false; // by defaullt false	
	
	
	
	// debug macro
    static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");	
    static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern");	
    
    
    private int readTimeout; // in milliseconds 
	
    protected IRetailDevice dcal; // device control abstraction layer
	
	private boolean firstEnable;
	/**
	 * Starts true so the first writeRead is not blocked before any error has happened.
	 */
	private boolean reConnectedSuccessful = true;
	
	
	/**
	 * Claim timeout in milliseconds, used when reconnecting after a read or write error.
	 */
	private int claimTimeout = 1000;
	
	// variables for the MonitoringInsertion
	private boolean isMonitoringInsertion = false;
	private boolean isMonitoringInsertionCancelled = false;
	
	
	/**
	 * Property names must match exactly, case included. A value with no listed name comes back as
	 * its decimal text. Only "Jpos_errorCode" has its own fallback, "unknown error code".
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
		
		logger.debug(text);
	}
	
	/**
	 * Always logs as an error, and also prints to the console when MSR debugging is on.
	 */
	public void trace_User_Exception(String text){
		logger.error(text);
		if (debug)
			System.out.println(text);
	}	
	
	public void throwExceptionNotSupported(String origin) throws JposException{
		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, ""+origin+" is not supported by this device / device service"));
	}
	
	/**
	 * Throws through traceAndThrowJposException, so a closed device also puts the service into
	 * error state. The same holds for the claimed and enabled checks below.
	 */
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
	 * Trace the exception, put the service into error state, report it to the CIM monitoring if enabled and throw it.
	 */
	public void traceAndThrowJposException(JposException je) throws JposException{
		trace_User_Exception("throws JposException(errorCode = "+je.getErrorCode()+" = "+getStringDescription("Jpos_errorCode",je.getErrorCode())+", errorCodeExtended = "+je.getErrorCodeExtended()+",Msg="+je.getMessage()+")");
		state = JPOS_S_ERROR;
		if (getCIMData && jcim != null)
			jcim.addMonitoringEntry(4, je.getErrorCode(), je.getErrorCodeExtended(), "Exception", je.getMessage());
		throw je;
	}
	
	protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException{
		// Keeps the error code and extended code and prefixes the message with the DCAL context.
		traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL error:"+addText+":"+je.getMessage()));
	}

    
	/** Gets the description of a reader error code
	 * @returns the string description for this error code, or null if the code is unknown
	 * @param errorCode two character error code as reported by the reader
	 */
    public static String getErrorDescription(String errorCode){
        if (errorCode.length() != 2) {
            if(debug) System.out.println("Internal Error: getErrorDescription("+errorCode+"): length != 2");
            return null;
        } 
        char res1 = errorCode.charAt(0);
        char res2 = errorCode.charAt(1);
        String outerString = null;
        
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
		
		if(debugIntern)System.out.println("getTrackErrorType("+errorCode+"): called");
		int result;
		
		// Needs at least one character, and two when the first is '4'. Otherwise charAt throws
		// StringIndexOutOfBoundsException.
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
		
		// The first read takes up to 12 bytes. Longer frames are completed below.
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
			if (command != null) {
				if(!dcal.write(command, 0, length, writeTimeout)) {
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0,"dcal.write returned false"));
				}
			}
			// The deadline starts after the write, so the time spent writing does not count
			// against the read timeout.
			stopTime = System.currentTimeMillis() + readTimeoutForWriteRead;
			

			//step 1: reading answer's header (3 bytes + eventual checksum)
			inputLength = dcal.read(inputBuffer, 0, inputBuffer.length, readTimeoutForWriteRead);
		    message = new MSRV2XMessage(inputBuffer,inputLength);
			// Nothing received within the timeout gives null, and state is left unchanged.
			if (inputLength<1)
				return null;
			//step 2: check if enough bytes have been received, if not, wait for remaining bytes
			if (inputLength < message.getReportLength()) {
				if (debugIntern) {System.out.println("writeRead(): inputLength = "+ inputLength + " (expected "+message.getReportLength()+")"); 
				                  System.out.println("writeRead(): message = " + message.show());
								  System.out.println("writeRead(): get the rest of the frame");}
				//enlarge the inputBuffer if the frame does not fit
				dataLength = message.getReportLength();

				// The buffer grows only when the frame is larger than 12 bytes, and the bytes
				// already received are kept. For example, with 12 bytes received and a report
				// length of 40, the buffer becomes 40 bytes and the loop asks for the remaining
				// 28.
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
				// The deadline is checked only before each read, and each read may wait up to 1000
				// ms, so a call can end about one second past stopTime. A read returning 0 bytes
				// also ends the loop.
				while (ret != 0 && inputLength < dataLength && System.currentTimeMillis() < stopTime){
					if (debugIntern) System.out.println("writeRead(): iteration "+debugI);
	    			byte[] input = new byte[dataLength-inputLength];
		    		ret = dcal.read(input, 0, dataLength-inputLength, 1000);
					// Copies only the ret bytes actually read into the frame, right after the
					// bytes already held.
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
				// A frame still short at the deadline gives null, and state is not reset to idle.
				if (inputLength < message.getReportLength()) {
					trace_User_Exception("writeRead(): inputLength = "+ inputLength + " (expected "+message.getReportLength()+")");
					return null;
				}
			}
		}
		catch (JposException je){
			if (debug) System.out.println("writeRead(): exception occurred: " + je.getMessage());
			statusUpdateOccurred(JPOS_PS_OFF_OFFLINE);
			state = JPOS_S_ERROR;
			// Set so that the next enable treats the device as newly connected after a
			// communication error.
			firstEnable = true;

			//reconnect the device with its error handling
			reConnectedSuccessful = handleReadWriteError();
			traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "writeRead(): "+je.getMessage()));
		}
		
		// Reached only when a frame of at least its report length arrived, or when the first read
		// already covered it.
		state = JPOS_S_IDLE;
		return inputBuffer;
	}
	

	/**
	 * Handle read write error by reconnecting the device and requesting its status
	 *  
	 * @return true if the device answered the status command, else false
	 */
	private boolean handleReadWriteError(){    	
		if (debug) System.out.println("handleReadWriteError(): START ------------------------------------------");

		// Waits one second before reconnecting, giving the device time after the error.
		try{Thread.sleep(1000);}catch(Exception e){};
		int ret = 1;
		// A status answer counts as complete only at exactly 12 bytes.
		byte[] inputBuffer = new byte[12];
		int inputLength = 0;
		
		//reconnect device: release + claim + enable

	    //release
		if (dcal.isClaimed()) { // only if not already released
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
			
			if (debug) System.out.println("handleReadWriteError(): get status try "+(i+1)+"  --------------------------------------------");

			//clear the buffer
	    	try {dcal.flush(500);}
	      	catch (Exception e) {}
  	    	
			//- send status command
	    	try {if(!dcal.write(GET_DEVICE_STATUS, 0, GET_DEVICE_STATUS.length, 1000)) continue;}
	    	catch (Exception e) {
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
	    		// Collects bytes until 12 have arrived or a read returns 0.
	    		while (ret != 0 && inputLength < 12) {
	    			ret = dcal.read(inputBuffer, inputLength, 12-inputLength, 1000);
	    			inputLength += ret;
				}
	    		if (debug) System.out.println("handleReadWriteError(): get status answer="+ transformFromByteArray2(inputBuffer,0,inputLength));
		    	// Any answer of exactly 12 bytes counts as success. Its content is not checked.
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
	
		byte[] outputBuffer = new byte[12];
		MSRV2XMessage messageSent     = new MSRV2XMessage(cmd,cmd.length);
		MSRV2XMessage messageReceived = new MSRV2XMessage();
		trace_User_Method("sendCommand(): "+cmdDesc+" (cmd="+messageSent.show()+") started");
		if (debug) System.out.println("sendCommand(): "+cmdDesc+" cmd = "+messageSent.show());
		// The write timeout is 1000 ms, and the read uses readTimeout unless insertion monitoring
		// shortens it.
		outputBuffer = writeRead(cmd, cmd.length, 1000);
        messageReceived = new MSRV2XMessage(outputBuffer);
		if (debug) System.out.println("sendCommand(): "+cmdDesc+" result = "+messageReceived.show());
		trace_User_Method("sendCommand(): "+cmdDesc+" finished (result="+messageReceived.show()+")");
		
		return messageReceived;
	}			

	/**
	 * An unknown head type is logged as an internal error and gives null.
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
	/**
	 * Expects at least two digit characters and inserts a decimal point between them. For example,
	 * "33" gives "3.3 V".
	 */
	private String getSensorLevel(String sensorLevel){
		return sensorLevel.charAt(0)+"."+sensorLevel.charAt(1)+" V";
	}
	
}
