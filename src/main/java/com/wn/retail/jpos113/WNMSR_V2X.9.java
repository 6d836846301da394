package com.wn.retail.jpos113;

import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MSRService113;

/**
 * Service for a V2X magnetic stripe reader.
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {
  
  /** JCIM adapter. */
  private JavaCIMAdapter jcim = null;
  /** true if we want to use JavaCIM dataexchange. */
  private boolean getCIMData = false;
  
  /**
   * Read once when the class loads; changing the system property later has no effect.
   */
  static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.MSR");
  
  protected int lastPowerState;
  
  class MCard {
    // (Track1,2,3)
    int[] trackStatus = new int[3];
    String[] track = new String[3];
    int data;
    boolean error;
    int errorCode;
    int errorCodeEx;
    int errorLocus;
    int errorResponse;
    
    //constructor:
    public MCard() {
      // Tracks start as "" rather than null, so an empty card still yields three readable tracks.
      for (int i = 0; i < track.length; i++) { // create empty track
        track[i] = "";
      }
    }
  }
  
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
      ReportID = LEN = CMD = Data = "";
      ReportLength = 0;
    }
    
    public MSRV2XMessage(byte[] inputBuffer, int len) {
      ReportID = LEN = CMD = Data = "";
      ReportLength = 0;
      if (inputBuffer != null) {
        messageBuffer = new byte[len];
        // messageBuffer keeps the caller's array itself, not a copy, so later writes by the caller
        // show through here.
        messageBuffer = inputBuffer;
        for (int i = 0; i < len; i++) {
          // Each byte becomes its unpadded lowercase hex text, so 0x05 gives "5" and 0x41 gives
          // "41"; n and ch hold the same unsigned value, 0 to 255.
          String number = Integer.toHexString(inputBuffer[i] & 0xFF);
          int n = Integer.parseInt(number, 16);
          n &= 0xFF;
          char ch = (char) n;
          
          if (i < 3) {
            if (i == 0) {
              ReportID = number;
            } else {
              // LEN joins bytes 1 and 2 without padding, so 0x00,0x01 gives "01" and 0x01,0x02
              // gives "12".
              LEN += number;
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
          // Commands pick the size from the first hex digit of byte 0; any unlisted digit leaves
          // ReportLength at 0.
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
          // Responses pick the size from the second hex digit of byte 0, so ReportID needs two
          // digits here, e.g. 0x43 gives '3' and 5 * 4 = 20 bytes.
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
          // A one-digit ReportID such as "1" uses its only digit; either way '1' means a single
          // 4-byte packet.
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
      }// end if (inputbuffer ...)
    }// end constructor
    
    /**
     * Only the six header bytes are read before the size is known, so inputBuffer needs at least 6
     * bytes, and at least ReportLength bytes for the loop that follows.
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
              LEN += number;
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
        messageBuffer = new byte[ReportLength];
        messageBuffer = inputBuffer;
        // Data takes bytes 6 up to ReportLength, so a ReportLength of 0 or below 7 leaves Data
        // empty.
        for (int i = 6; i < ReportLength; i++) {
          String number = Integer.toHexString(inputBuffer[i] & 0xFF);
          int n = Integer.parseInt(number, 16);
          n &= 0xFF;
          char ch = (char) n;
          Data += ch;
        } // endfor
      } // endif
    } // end external constructor
    
    public String show() {
      return (ReportID + "-" + LEN + "-" + "'" + IDN + CMD + Data + "'" + " (" + ReportLength + ")");
    }
    
    public String showAsHexString() {
      String result = "";
      String temp = "";
      // Walks ReportLength bytes, so messageBuffer must hold at least that many.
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
      if (messageBuffer == null) {
        return true;
      } else {
        return false;
      }
    }
    
    public boolean isPositive() {
      boolean boolResult = false;
      if (!this.isEmpty()) {
        if (IDN == 'P') {
          boolResult = true; //positive resp
        } else if (IDN == 'E') {
          // An 'E' message counts as positive only when byte 0 is 0x41 and bytes 1 and 2 read as
          // "01", e.g. 0x00,0x01.
          if (ReportID.compareTo("41") == 0) { // positive error response
            if (LEN.compareTo("01") == 0) {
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
    
    public int getResponseLength() {
      // LEN is parsed as hex, so "0a" gives 10; an empty LEN throws NumberFormatException.
      return Integer.parseInt(LEN, 16); // length of response to command parameter
    }
    
    public String getRES() {
      // Exactly two characters of Data give null, not the two characters.
      if (Data.length() > 2) {
        return Data.substring(0, 2);
      }
      return null;
    }
    
    public String getData() {
      return Data;
    }
    
    public String getResponseData() {
      // With LEN "0a" this returns Data characters 2 to 6; a response length below 5 or beyond
      // Data length + 3 throws.
      return Data.substring(2, (this.getResponseLength() - 3));
    }
    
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
        return (getErrorDescription(this.getRES()));
      } else if (IDN == 'E') {
        return ("Cancel request");
      } else {
        if (messageBuffer == null) {
          return ("Empty message");
        } else {
          // Unknown message types are traced and give null, as do unknown 'P' codes above.
          trace_User_Exception("Internal Error: unknown type of message called for getRESTranslated --> IDN = " + IDN);
          return null;
        }
      }
    } // end getRESTranslated
    
  } // end class MSRV2XMessage
  
  //---- methods called via DirectIO callback from DCALEngine
  @Override
  public void statusUpdateOccurred(int status) {
    trace_User_Method("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");
    
    // Save last power state
    lastPowerState = powerState;
    
    if (status == powerState) return; // no change
    
    if (debug)
      System.out.println("statusUpdateOccurred(status=" + status + "=" + getStringDescription("powerState", status) + ")");
    
    // 2001 is the JavaPOS value of JPOS_PS_ONLINE.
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
    
    // powerState is updated before the event is queued, so listeners read the new state.
    powerState = status;
    
    // The status event is queued only while power notification is enabled; the monitoring entries
    // above are written regardless.
    if (powerNotify == JPOS_PN_ENABLED) {
      putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
    }
    
    trace_User_Method("statusUpdateOccurred(...) returns");
  }
  
  @Override
  public void inputAvailable(byte[] data, int len) {
    // must never be called up by data exchange layer
    trace_User_Method("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
    if (debug)
      System.out.println("inputAvailable(..., len=" + len + ") called -> SHOULD NOT OCCUR");
  }
  
  public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
    trace_User_Method("errorOccurred(errorCode=" + errorCode
        + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
    ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(),
        errorCode, errorCodeExtended, JPOS_EL_INPUT, JPOS_ER_CLEAR);
    if (debug)
      System.out.println("errorOccurred(errorCode=" + errorCode
          + ", errorCodeExtended=" + errorCodeExtended + ", errorText=\"" + errorText + "\")");
    
    // The service enters the error state before the event is queued.
    state = JPOS_S_ERROR;
    
    // An extended code of 0xFF queues the error with an empty card, three "" tracks; any other
    // code queues it with no card.
    if (errorCodeExtended == 0xFF) { // asyncMode error occurred
      putEvent(errE, new MCard());
    } else {
      putEvent(errE, null);
    }
    trace_User_Method("errorOccurred(...) returns");
  }
  
  public void deleteInstance() {
    trace_User_Method("deleteInstance() called");
  }
  //--------------
  
  class MSRV2XAsyncThread extends Thread {
    //data member
    byte[] inputBuffer = null;
    boolean ShouldFinish = false;
    WNMSR_V2X ds;
    
    // constructor for a new thread
    MSRV2XAsyncThread(WNMSR_V2X ds) {
      this.ds = ds;
      // setName can throw a SecurityException; it is ignored so that naming never stops the thread
      // from being built.
      try {
        this.setName("MSR_V2X-readThread");
      } catch (Exception e) {
        // ignore
      }
    }
    
  } // end inner class MSRV2XAsyncThread
  
} // end class WNMSR_V2X
