/*
 * Implements a JavaPOS ToneIndicator service for a USB HID device, reached through
 * HIDUSBUsbDriverAccess or, when a simulator host name is configured, through a simulator class
 * loaded by reflection. Every command goes out as a 16-byte output report, and status comes back
 * as 48-byte frames. The lifecycle runs open (configuration, driver object, optional CIM adapter),
 * claim (open the USB handle with retries, read the report lengths) and setDeviceEnabled(true)
 * (start the read, event and optional watchdog threads), then back down through
 * setDeviceEnabled(false), release and close. Tones go out through beep and writeUSB, and directIO
 * builds further device commands into the same report. The read thread buffers input reports,
 * compares one frame at a time with the cached stateBytes in checkState, and turns the result into
 * events and into the deviceIsBusy flag that directIO waits on.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * JavaPOS ToneIndicator device service for USB based Specialized-Electronic devices.<br>
 * The WNSpecialElectronicUSB class allows an application to interface to a POS peripheral that is attached to an USB port
 * and uses the Specialized-Electronic JPOS protocol.
 * 
 */
public class WNSpecialElectronicUSB extends ADSBase0113dToneIndicator implements ToneIndicatorService113
{
    /**
     * Version in SVN format.
     */
    public static final String SVN_REVISION = "$Revision: 2955 $";
    
    /**
     * Modification-Date in SVN format.
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2010-06-30 16:18:36#$";

    
    /**
     * Debug switches read once at class load from JVM system properties. debugIntern echoes every
     * trace line to stdout, and debugInternThread prints read-thread and busy-wait progress.
     */
    static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_Intern");
    static boolean debugInternThread = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_InternThread");

    /** Display internal data. */
    static boolean debugInternData = Boolean.getBoolean("WNJavaPOS.debug.ds.SE_USB_InternData");
    
    
    /** The trace module string given to the logger. */
    protected final static String traceModule = "DS-WNSpecialElectronicUSB";
	
    /**
     * CIM adapter used for inventory and monitoring entries. It stays null unless getDMIInfo is
     * "on" and open could create it, and every use checks getCIMData and a non-null value first.
     */
    protected JavaCIMAdapter jcim = null;

    /**
     * Indicator, if CIM data should be get. 
     * This boolean stores the configuration "<code>getDMIInfo</code>" value. 
     * The default value is <code>false</code>.
     */
    protected boolean getCIMData = false; 


    // Data for the communication with the USB layer
    protected int		instanceNo ;
    /**
     * HID usage and usage page from the configuration, 0 when absent. open passes them with
     * instanceNo to hidDev.setDeviceParams to select the device.
     */
    protected int		usage ;
    protected int		usagePage ;
    
    /** Value of service configuration parameter 'simulatorHostname'. */
    protected String conf_Hostname = null;
    
    /** Internal object for the access to the USB drivers */
    protected HIDUSBUsbDriverAccess hidDev ;
    
    /** Configuration of this JavaPOS service */
    protected OSServiceConfiguration serviceConfiguration ;
    
    /**
     * Background threads created by setDeviceEnabled(true). The read thread processes input
     * reports and also holds the sound job queue; the watchdog thread exists only when the
     * watchdog is configured. Both are stopped by setting their finish flag and joining them.
     */
    protected WNSpecialElectronicUSBReadThread asyncReadThread;
    protected WNSpecialElectronicWatchdogThread watchdogThread;


    
    /** Watchdog parameter: true, if watchdog should be actived. */
    private boolean watchdogEnabled = false;
    /** Watchdog parameter: delay time. */
    private int watchdogDelayTime = 120;
    /** Watchdog parameter: reboot time. */
    private int watchdogRebootTime = 10;

    /**
     * deviceIsConnected is cleared by the read thread on a -10 read result and set again after a
     * successful reopen; the watchdog writes only while it is true. deviceIsBusy marks a pending
     * device response, and directIO waits on it.
     */
    protected boolean deviceIsConnected;
    protected boolean deviceIsBusy;
    /**
     * Counters for debug output only. The read thread resets both when the input buffer has been
     * fully processed.
     */
    private long eventCount;
    private long inputFrameCount;
    /**
     * Accumulates raw input reports and is allocated with 480 bytes (ten 48-byte frames) on
     * enable. inputFramePos is the write position and outputFramePos the start of the next
     * unprocessed frame; equal positions mean everything has been processed.
     */
    private ByteBuffer inputReportBuffer;
    private int inputFramePos = 0;
    private int outputFramePos = 0;
    
    /**
     * Set by clearOutput and soundImmediate and cleared by sound. performSound checks it between
     * tones and pauses and returns early while it is set.
     */
    protected boolean clearRunningJob;
    protected static int readError;
    
	/**
	 * commandIsBusy is the monitor that directIO waits on and that the read thread notifies when a
	 * frame has been processed. commandIsBusy1 guards changes of deviceIsBusy.
	 */
	Object commandIsBusy = new Object();
	Object commandIsBusy1 = new Object();
	
	/**
	 * Copy of the last status frame that was not an acknowledgement, sized statusBufferLength and
	 * allocated on first use. directIO commands 20 and 21 copy 48 bytes of it to the caller.
	 * stateChanged and receiveACK hold the results of the latest checkState call.
	 */
	protected byte[] stateBytes = null;
	private boolean stateChanged;
	private boolean receiveACK;


	/**
	 * Set from bit value 8 of status byte 28 each time a changed frame that is not an
	 * acknowledgement arrives.
	 */
	private boolean integratedControlUnit_OperatorPanel;
	
	/**
	 * Report lengths read from the driver in claim. writeUSB copies 16 bytes out of every command
	 * buffer, so commandBufferLength must be at least 16.
	 */
	private int statusBufferLength;
	private int commandBufferLength;
	
	/**
	 * Persistent MEI on/off bit masks kept by toggleMEIbit; generateMEIBits only ever uses index
	 * 0.
	 */
	private int meiMask [] = {0x0, 0x0, 0x0};
	/**
	 * -1 means no device error is pending. checkState stores byte 26 of a changed frame here, with 0 stored as -1.
	 */
	private byte errorCode = -1;
	
    // define static capabilities:

    protected boolean asyncMode; // ToneIndicator specific
	/**
	 * Both flags are set true in initializeMembers and have no setter. With capPitch the
	 * configured pitches are sent; otherwise fixed fallback frequencies are used.
	 */
	protected boolean capPitch ; // ToneIndicator specific
	protected boolean capVolume ; // ToneIndicator specific
    
    /**
     * Tone parameters exactly as the application set them. They are stored without range checks
     * and only partly validated when sound or soundImmediate uses them.
     */
    protected int interToneWait;
    
    protected int tone1Duration;
    protected int tone1Pitch;
    protected int tone1Volume;
    protected int tone2Duration;
    protected int tone2Pitch;
    protected int tone2Volume;
    
    /**
     * Fallback pitch used by soundImmediate when capPitch is false. initializeMembers assigns it,
     * so every construction or close sets this static value back to 880 for all instances.
     */
    private static int DEFAULT_FREQUENCY;
    
    /**
     * Durations above this value are sent by beep as a high and low byte pair.
     */
    private static final int BYTE_LEN = 255;
    

    //==============================================================================


    /**
     * Constructor of this WNSpecialElectronicUSB object.
     */
    public WNSpecialElectronicUSB()
    {
		super(traceModule, true) ;
		// Resets every field to its closed-state defaults. close calls the same method, so a
		// closed instance starts from the same values as a new one.
		initializeMembers() ;
    }


    /**
     * WNSpecialElectronicsUSB constructor.
     * @param logger an external initialized WNLogger object the DeviceService object should use.
     */
	public WNSpecialElectronicUSB(WNLogger logger)
	{
		super(logger, true );
		// Same initialisation as the default constructor, but traces go to the supplied logger.
		initializeMembers() ;
	}
	
    /**
     * Puts the service into its closed-state defaults: no driver object, not claimed, not
     * connected, not busy, both capabilities on, all tone values 0 and power state unknown. close
     * relies on this so that a later open starts from a known state.
     */
    protected void initializeMembers()
	{
    	eventCount = 0 ;
    	inputFrameCount = 0 ;
        this.capPowerReporting = 1 ;
        this.powerNotify       = 0 ;
        this.powerState        = JposConst.JPOS_PS_UNKNOWN; 
        this.state		       = JposConst.JPOS_S_CLOSED ;
        this.autoDisable 	   = false ;
    
        
        receiveACK = false;
        dataCount 				= 0 ;
        this.dataEventEnabled 	= false ;
    
        callbacks               = null ;
    
        hidDev = null;
        claimed = false;
        deviceIsConnected = false; 
        deviceIsBusy = false;
	
        usage           		= 0; 
        usagePage       		= 0; 

        stateChanged = false;
        
        statusBufferLength =0;
        commandBufferLength =0;
        
        integratedControlUnit_OperatorPanel = false;
        
        //  ToneIndicator specific
        
        asyncMode	= false;
        capPitch    = true;
        capVolume   = true;
        
        interToneWait = 0;
        
        tone1Duration = 0;
        tone1Pitch    = 0;
        tone1Volume   = 0;
        
        tone2Duration = 0;
        tone2Pitch    = 0;
        tone2Volume   = 0;
        
        DEFAULT_FREQUENCY = 880;
        
        clearRunningJob = false;
	}
	


   
    /**
     * Transforms a part of a byte buffer specified by offset and length into a string containing the hex values.
     * @param b Buffer to take the bytes from.
     * @param offset Start offset into the buffer.
     * @param len Amount of bytes that should be transformed. 
     * @return The bytes as hex values.
     */
    protected static String transformFromByteBuffer(ByteBuffer b, int offset, int len){
        // Uses absolute get, so the buffer position is not moved. Each byte becomes two lowercase
        // hex digits and a space; for example, bytes 0x0A and 0xFF give "0a ff ". Indexes past the
        // buffer limit throw IndexOutOfBoundsException.
        StringBuffer	sb = new StringBuffer() ;
        int				i, val ;
        String			s ;
        if (b==null)
        	return "<null>" ;
        for (i = offset;   i < offset+len;   i++){
			val	= (b.get(i) & 0xFF);
			s	= Integer.toHexString(val) ;
			if (s.length() == 1) sb.append("0") ;
			sb.append(s) ;
			sb.append(" ") ;
		    }
			return sb.toString();
    } //transformFromByteBuffer

    
    
    
   /**
    * Sounds tone 1 and tone 2 <code>numberOfCycles</code> times.
    * In synchronous mode the tones are played before the method returns,
    * in asynchronous mode a job is queued.
    *
    * @param numberOfCycles The number of times to repeat the tones; <code>JPOS_FOREVER</code>
    * is only allowed in asynchronous mode.
    * @param interSoundWait The amount of time to wait (in milliseconds) between the cycles.
    * @throws JposException		E_DISABLED		= The device is not enabled. <br>
    *								E_ILLEGAL		= An illegal parameter value.
    */

    public void sound(int numberOfCycles, int interSoundWait)	throws JposException
	{
		// Checks the enable state and parameters, then either plays the whole sequence on the
		// caller's thread through performSound or puts it on the read thread's job queue and
		// stores the returned job ID as outputID.
		logger.debug("sound(numberOfCycles = %d, interSoundWait = %d)", 
				         new Object[]{Integer.valueOf(numberOfCycles), Integer.valueOf(interSoundWait)});
		if (!deviceEnabled)
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		
      // Zero or negative cycle counts are illegal, with JPOS_FOREVER as the only exception.
      if ((numberOfCycles <= 0) && (numberOfCycles != JposConst.JPOS_FOREVER))
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
            "sound: illegal value " + numberOfCycles + " of numberOfCycles"));
        
      if (!asyncMode && (numberOfCycles == JposConst.JPOS_FOREVER))
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
            "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));
      
      // interToneWait is validated here because its setter accepts any value.
      if ((interSoundWait < 0) || (interToneWait < 0))
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
            "sound: illegal value of a tone waiting parameter"));
   
      // Cleared before playback, so a stop request left by an earlier clearOutput or
      // soundImmediate does not cut this new sequence short.
      clearRunningJob = false;
      // Nothing in this class sets asyncMode to true (setAsyncMode always throws), so this takes
      // the synchronous branch.
      if (!asyncMode)
         performSound(numberOfCycles, interSoundWait);
      else
         outputID = asyncReadThread.putJob(numberOfCycles,interSoundWait);
        		   
		logger.debug("sound() returns.") ;		
		
	} //sound

   /**
    * Stops all executing and pending asynchronous sound requests for this service instance 
    * and deletes all pending asynchronous sound requests from the output queue.
    * Then tone 1 and tone 2 are played immediately.
    *
    */
    
    public void soundImmediate() throws JposException
	{
		// Cancels anything running or queued, then plays tone 1 and tone 2 once on the caller's
		// thread, with interToneWait between them and without the cycle logic of performSound.
		logger.debug("soundImmediate()") ;
		if (!deviceEnabled)
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_DISABLED, "device not enabled")); 

	   int frequency = DEFAULT_FREQUENCY;
	   int ret = 0;
      // Makes a performSound running on another thread return at its next check. The flag stays
      // set until the next sound call.
      clearRunningJob = true;
      if (asyncReadThread != null)
         asyncReadThread.clearAll();

      clearAllEvents();
      // With capPitch false, DEFAULT_FREQUENCY is used for both tones.
      if (capPitch)
         frequency = tone1Pitch;
      
      // A tone with a pitch of 0 or less is skipped, but the interToneWait pause is still taken.
      if (tone1Pitch > 0)
      {
               
         // beep sends the duration in two bytes, so at most 0xFFFF (65535 ms) fits. For example,
         // 70000 is rejected here before anything is written.
         if(tone1Duration > 0xFFFF)
         traceAndThrowJposException(
            new JposException(JposConst.JPOS_E_ILLEGAL,
            "soundImmediate: wrong Duration: " + tone1Duration)); 
         ret = beep(tone1Duration, frequency, tone1Volume);

         // beep returns 1 on success. On failure the exception is traced (and recorded in CIM when
         // enabled), then caught right here, so the method goes on to tone 2 and the caller gets
         // no exception.
         if (ret <= 0)
         {
            try
            {
               traceAndThrowJposException     
                  (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed"));
            }
            catch (JposException e)
            {
               e.printStackTrace();
            }
         }
      } //Ton 1
      
      try
      {
         Thread.sleep(interToneWait);
      }
      catch (InterruptedException ie)
      {
      }

      if (capPitch)
         frequency = tone2Pitch;
      
      if (tone2Pitch > 0)
      {
               
         if(tone2Duration > 0xFFFF)
         traceAndThrowJposException(
            new JposException(JposConst.JPOS_E_ILLEGAL,
            "soundImmediate: wrong Duration: " + tone2Duration)); 
         ret = beep(tone2Duration, frequency, tone2Volume);

         if (ret <= 0)
         {
            try
            {
               traceAndThrowJposException     
                  (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed"));
            }
            catch (JposException e)
            {
               e.printStackTrace();
            }
         }
      } //Ton 2

      
      logger.debug("soundImmediate() returns.") ;		
		
	}
   

   /**
    * Always rejects the call with E_ILLEGAL.
    */
   void soundInternal() throws JposException
   {
      traceAndThrowJposException(
         new JposException (JposConst.JPOS_E_ILLEGAL, "soundInternal() not supported")); 
   }  

   
    /**
     * Returns if generating specific pitches of tones is supported.
     *
     * @return <code>true</code> if generating specific pitches of tones is supported; <code>false</code>
     * otherwise.
     */
    public boolean getCapPitch() throws JposException 
    {
		return returnGetBooleanProperties("getCapPitch()", this.capPitch);
    }
    
    /**
     * Returns if generating specific volumes of tones is supported.
     *
     * @return <code>true</code> if generating specific volumes of tones is supported; <code>false</code>
     * otherwise.
     */
    public boolean getCapVolume() throws JposException 
    {
		return returnGetBooleanProperties("getCapVolume()", this.capVolume);
    }  

   
    /**
     * Returns <code>true</code> if the device service operates in asynchronous mode, and
	* returns <code>false</code> if the device service operates in synchronous mode.
     *
	* @return If asynchronous mode is enabled, the return value is <code>true</code>; 
	* otherwise, the return value is <code>false</code>.
     */
    public boolean getAsyncMode() throws JposException 
    {
		return returnGetBooleanProperties("getAsyncMode()", this.asyncMode);
    }   

    
    /**
     * Setting the asynchronous mode is not supported by this device service.
     * 
     * @param newAsyncMode ignored.
     * @throws JposException E_ILLEGAL always.
     */
	public void setAsyncMode(boolean newAsyncMode) throws JposException 
    {
		// Since this always throws, asyncMode keeps the false value from initializeMembers.
		traceAndThrowJposException(
            new JposException (JposConst.JPOS_E_ILLEGAL, "Not supported by this device service")); 
    }   

     /**
     * Returns the time (in milliseconds) between the end of one tone and the start of the next,
     * when more than one tone is generated in the same call to the <code>sound</code> method.
     *
     * @return The inter-tone wait in milliseconds.
     */
    public int getInterToneWait() throws JposException 
    {
		return returnGetIntProperties("getInterToneWait()", this.interToneWait);
    }

    
   /**
     * Sets the time (in milliseconds) between the end of one tone and the start of the next,
     * when more than one tone is generated in the same call to the
     * <code>sound</code> method.
     * 
     * @param newInterToneWait The inter-tone wait in milliseconds.
     */
	public void setInterToneWait(int newInterToneWait) throws JposException 
    {
		logger.debug("setInterToneWait(%d)", Integer.valueOf(newInterToneWait)) ;
		// Any value is stored; sound rejects a negative one when it is used.
		this.interToneWait = newInterToneWait	;	
    }
    
    
   /**
     * Returns the duration of tone 1 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method in milliseconds.
     *
     * @return The duration of tone 1 in milliseconds
     */
    public int getTone1Duration() throws JposException 
    {
		return returnGetIntProperties("getTone1Duration()", this.tone1Duration);
    } 

    
   /**
     * Sets the duration of tone 1 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method in milliseconds.
     * 
     * @param newTone1Duration Duration of tone 1 in milliseconds.
     */
    public void setTone1Duration(int newTone1Duration) throws JposException 
    {
		logger.debug("setTone1Duration(%d)", Integer.valueOf(newTone1Duration)) ;
		// Stored unchecked. soundImmediate rejects durations above 0xFFFF, and beep sends only the
		// low 16 bits.
		this.tone1Duration = newTone1Duration;		
    }
    
    
    /**
     * Returns the frequency of tone 1 of the two tones that alternate with each 
     * cycle of the call to the <code>sound</code> method.
     *
     * @return The frequency of tone 1.
     */
    public int getTone1Pitch() throws JposException 
    {
		return returnGetIntProperties("getTone1Pitch()", this.tone1Pitch);
    }  

    
   /**
     * Sets the frequency of tone 1 of the two tones that alternate with each 
     * cycle of the call to the <code>sound</code> method.
     * 
     * @param newTone1Pitch Frequency of tone 1.
     */
    public void setTone1Pitch(int newTone1Pitch) throws JposException 
    {
		logger.debug("setTone1Pitch(%d)", Integer.valueOf(newTone1Pitch)) ;
		// Stored unchecked. beep sends only the low eight bits, and a pitch of 0 or less makes
		// soundImmediate skip the tone.
		this.tone1Pitch = newTone1Pitch;
    }  
    
    
    /**
     * Returns the volume of tone 1 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method.
     *
     * @return The volume of tone 1.
     */
    public int getTone1Volume() throws JposException 
    {
		return returnGetIntProperties("getTone1Volume()", this.tone1Volume);
    }  
	
	
   /**
     * Sets the volume of tone 1 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method.
     * 
     * @param newTone1Volume The volume of tone 1.
     */
    public void setTone1Volume(int newTone1Volume) throws JposException 
    {
		logger.debug("setTone1Volume(%d)", Integer.valueOf(newTone1Volume)) ;
		// Stored unchecked; beep sends only the low eight bits as the volume byte.
		this.tone1Volume = newTone1Volume;
    }  

    
    /**
     * Returns the duration of tone 2 of two tones that alternate with each
     * cycle of the call to the <code>sound</code> method in milliseconds.
     *
     * @return The duration of tone 2 in milliseconds.
     */
    public int getTone2Duration() throws JposException 
    {
		return returnGetIntProperties("getTone2Duration()", this.tone2Duration);
    }  
	 
	 
    /**
     * Sets the duration of tone 2 of two tones that alternate with each
     * cycle of the call to the <code>sound</code> method in milliseconds.
     * 
     * @param newTone2Duration Duration of tone 2 in milliseconds.
     */
    public void setTone2Duration(int newTone2Duration) throws JposException 
    {
		logger.debug("setTone2Duration(%d)", Integer.valueOf(newTone2Duration)) ;
		// Same rules as the tone 1 duration: checked against 0xFFFF only in soundImmediate.
		this.tone2Duration = newTone2Duration;		
    }  
  	 

    
    /**
     * Returns the frequency of tone 2 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method.
     *
     * @return The frequency of tone 2.
     */
    public int getTone2Pitch() throws JposException 
    {
		return returnGetIntProperties("getTone2Pitch()", this.tone2Pitch);
    }  
    
	
    /**
     * Sets the frequency of tone 2 of the two tones that alternate with each
     * cycle of the call to the <code>sound</code> method.
     *
     * @param newTone2Pitch Frequency of tone 2.
     */
    public void setTone2Pitch(int newTone2Pitch) throws JposException 
    {
		logger.debug("setTone2Pitch(%d)", Integer.valueOf(newTone2Pitch)) ;
		// Same rules as the tone 1 pitch, including skipping in soundImmediate when it is 0 or
		// less.
		this.tone2Pitch = newTone2Pitch ;
    }  

    /**
     * Returns the volume of tone 2 of the two tones that alternate with each
     * call to the <code>sound</code> method.
     *
     * @return The volume of tone 2.
     */
    public int getTone2Volume() throws JposException 
    {
		return returnGetIntProperties("getTone2Volume()", this.tone2Volume);
    }  
	
    /**
     * Sets the volume of tone 2 of the two tones that alternate with each
     * call to the <code>sound</code> method.
     * 
     * @param newTone2Volume The volume of tone 2.
     */
    public void setTone2Volume(int newTone2Volume) throws JposException 
    {
		logger.debug("setTone2Volume(%d)", Integer.valueOf(newTone2Volume)) ;
		this.tone2Volume = newTone2Volume;
    }  
    
	
    /**
     * Claims the device for exclusive access by the application.
     *
     * The USB device is opened; failed tries are repeated every 200 milliseconds
     * until the timeout has elapsed (a negative timeout retries forever).
	 *
	 * @param	timeout	The time in milliseconds to retry the open of the device.
     * @throws JposException E_CLOSED        The device is closed.
     * @throws JposException E_FAILURE       No more memory for native code.
     * @throws JposException E_ILLEGAL       The USB device cannot be claimed.
     */
	public void claim(int timeout) throws JposException
	{
		// Opens the USB handle, retrying every 200 ms. It then records the report lengths that
		// beep, writeUSB and directIO depend on and, with CIM enabled, publishes connection and
		// firmware inventory data.
		this.writeTraceInformation("claim(timeout=" + timeout + ")");
	 int ret;
	 long startTime, endTime;
	
		if (state == JposConst.JPOS_S_CLOSED){
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_CLOSED, "claim: device closed"));
		}
		
		// A second claim on an instance that is already claimed returns at once without reopening.
		if (claimed){
           //have been claimed somewhere
			return;
		}	
	  
		claimed = false ;
	
		// Timeout 0 tries once, because the end time measured after the first pause is already
		// past startTime. A timeout of 1000 gives about five tries. A negative timeout repeats
		// until open succeeds or returns -3, which aborts at once.
		startTime = System.currentTimeMillis();
		endTime = 0;

		// retry the open until success, timeout or unrecoverable error
		do {
			ret = hidDev.open();
			if (ret >= 0) {
				//successfully connected
				setupPhysicalNames();
				break;
			}
			if (ret == -3) {
				traceAndThrowJposException( new JposException(JposConst.JPOS_E_FAILURE , 0, "no more memory for native code"));
			}
			try
			{
				Thread.sleep(200); // dead time before the next open try
			} catch (InterruptedException e1) {
				//ignored
			}
			
			endTime = System.currentTimeMillis();
			if (debugIntern) System.out.println("claim(): startTime= " + startTime + "; endTime= " + endTime);
		}while((endTime < startTime+timeout) || (timeout<0));
		
		// Only a positive handle counts as a claim. The switch only turns the native codes into
		// trace text before E_ILLEGAL is thrown with the code as the extended error.
		if (ret <= 0){
			this.writeTraceInformation("can't claim.");
			switch(ret){
			case -1:
				this.writeTraceInformation("hidDev.open() error='TIMEOUT'");
				break;
			case -2:
				this.writeTraceInformation("hidDev.open() error='ERR_RW'");
				break;
            case -3:
                this.writeTraceInformation("hidDev.open() error='NOMEM'");
                break;
 			case -10:
				this.writeTraceInformation("hidDev.open() error='DISCONNECTED'");
				break;
			default:
				this.writeTraceInformation("hidDev.open() error=unknown");
				break;
			}
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_ILLEGAL , ret, "cannot claim USB device; native error: " + ret));
		}else{
			if (debugIntern) System.out.println("hidDev.open() handle= " + ret);
			// Events left from an earlier claim are dropped before the device is marked claimed
			// and connected.
			clearAllEvents(); 
			claimed = true ;
			deviceIsConnected = true; 

	        statusBufferLength = hidDev.getInputLength();
	        // A 64-byte input report is treated as 48 bytes, the frame size that the read thread
	        // and checkState work with.
	        if (statusBufferLength == 64)
	        {
	            statusBufferLength = 48;
	            this.writeTraceInformation("changed statusBufferLength from 64 to 48 ...");  
	        }
	        commandBufferLength = hidDev.getOutputLength();
	        
	        this.writeTraceInformation("inputReportLen= " + statusBufferLength +" / outputReportLen= " + commandBufferLength);
		}
		// The inventory text is the part after the first ":0:"; for example, "ab:0:XYZ" becomes
		// "XYZ". If the marker is missing, indexOf gives -1 and only the first two characters are
		// dropped.
		if (getCIMData && jcim != null){
			String help1 = "";
			String help2 = "";
			help1 = hidDev.getProductName();
			help1 = help1.substring(help1.indexOf(":0:")+3);
			jcim.setInventoryEntry("CONF_CONNECTION", "USB(hid):instanceNo=" + instanceNo 
                    + ",usage=" + usage + ",usagePage=" + usagePage + ",product=" + help1);
			try{
				// use reflection to call getStringDescriptor
				Class cl = hidDev.getClass();
				java.lang.Class[] alrgsCl = {Integer.TYPE, Integer.TYPE}; 
				Method m = cl.getDeclaredMethod("getStringDescriptor", alrgsCl);
				Object[] args = new Object[]{new Integer(128), new Integer(0)} ;
				help1 = (String) m.invoke(hidDev, args) ;
				args[0]= new Integer(129) ;
				help2 = (String) m.invoke(hidDev, args) ;
				help1 = help1.substring(help1.indexOf(":0:")+3);
				help2 = help2.substring(help2.indexOf(":0:")+3);
				jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION", "modheader=\"" + help1 + "\", \"" + help2 + "\"");
			}catch(Throwable t){
				// ignored: the method may not exist
			}
			// Pushes all inventory entries set above in one update.
			jcim.updateInventoryEntries();
		}		
		
		this.writeTraceInformation("claim() returns");

	}

	
   /**
     * Clears data buffered in the input queue of this device service
     * and stops the read thread.
     */
	public void clearInput() throws JposException 
	{
		// Besides dropping queued input events, this stops and discards the read thread. No input
		// reports, status events or busy notifications are processed afterwards until the device
		// is disabled and enabled again.
		this.writeTraceInformation("clearInput()");
		dataCount = 0 ;
		this.clearInputEvents();
        if (asyncReadThread != null){ 
            // The read thread checks this flag after each read, whose timeout is 1000 ms, so join
            // can block about that long.
            asyncReadThread.threadShouldFinish = true;
            try{
                asyncReadThread.join();
            }catch(InterruptedException ie){
            }
            asyncReadThread= null;
        }

		this.writeTraceInformation("clearInput() returns");
	}
	
	
	/**
     * Clears data buffered in the output queue of this device service.
	 */
	public void clearOutput() throws JposException
	{
	    this.writeTraceInformation("clearOutput()");
        this.clearOutputEvents();

        // Makes a running performSound stop at its next check. clearAll empties the job queue and
        // sets the state back to idle.
        clearRunningJob = true;
       
        if (asyncReadThread != null)
            asyncReadThread.clearAll();

        this.writeTraceInformation("clearOutput() returns");		
		
	}
	
	/**
	* Generates the values of a Media Entry Indicator (MEI) command.
	* 
	* @param frequence 	specifies the blinking frequency of the MEI ("A" means 10)
	* @param no  		specifies the number of target MEI
	* @param state  	specifies the ON/OFF state of the MEI
	* @return int[2]: frequency and MEI bit mask
	*/  
	private int[] generateMEIBits(String frequence, Integer no,boolean state){
		// Returns {frequency, bit mask}. The frequency is the first character read as a digit, or
		// 10 for "A"; anything outside 1..10 returns {0, 0}. MEI 1 and 2 go through the persistent
		// mask of toggleMEIbit. MEI 3..10 map to bits 0..7 (MEI 5 gives 1 << 2 = 4), and MEI
		// 11..18 map to bits 0..7 again (MEI 12 gives 1 << 1 = 2).
		int[] meiValue = {0x0,0x0};
		int x = 0;
		int frequency = 0;
		
		if(frequence.equals("A")){
			frequency = 10;
		} else {		
			frequency = new Integer(frequence.substring(0,1)).intValue(); 
		}
		
		if(frequency <  1 || frequency > 10)		
			return meiValue;
		
		meiValue[0] = frequency;
		x =  no.intValue();
		
		if(x < 3){			
			meiValue[1] = toggleMEIbit(x,0,state);
		} else if(x > 2 && x < 11) {
			x -= 2;
			meiValue[1] = 1 << (x-1);			
		}else if(x > 10 && x < 19){
			x -= 10;
			meiValue[1] = 1 <<(x-1);			
		}
		
		return meiValue;
	}
	
	/**
	 * Sets or clears the bit for number in meiMask[controlPanel] and returns the whole mask, so
	 * earlier settings of the other MEI are kept. Clearing first ORs the bit in and then XORs it
	 * out, which clears it whatever it was; for example, mask 3 with number 2 off gives 1.
	 */
	private int toggleMEIbit(int number, int controlPanel, boolean onOff){
		int bitNumber = 1 << (number-1);
		if(onOff){						
			meiMask[controlPanel] |= bitNumber ;			
		}
		else{			
			meiMask[controlPanel] |= bitNumber ;
			meiMask[controlPanel] ^= bitNumber ;
		}
		return meiMask[controlPanel];
	}
	
	/**
	 * Codes 1 to 9 get the texts below. 10 and above, as well as 0 or negative values, keep the
	 * off text. The result is used only in traces.
	 */
	private String generateFrequenceText(int no){
		String answer = "Media Entry Indicator off";
		if(no>9)
			return answer;
		
		switch(no){
		case 1: answer = "blinking frequency 0,5 Hz synchron"; break;
		case 2: answer = "blinking frequency 1,0 Hz synchron";break;
		case 3: answer = "blinking frequency 2,0 Hz synchron";break;
		case 4: answer = "blinking frequency 4,0 Hz synchron";break;
		case 5: answer = "blinking frequency 0,5 Hz asynchron"; break;
		case 6: answer = "blinking frequency 1,0 Hz asynchron";break;
		case 7: answer = "blinking frequency 2,0 Hz asynchron";break;
		case 8: answer = "blinking frequency 4,0 Hz asynchron";break;
		case 9: answer = "Media Entry Indicator on";break;
		default: break;
		}
		return answer;
	}
   
	/**
	 * Copies the elements into a String[] of the same length; a non-String element throws
	 * ClassCastException.
	 */
	private static String[] objectArray2StringArray(Object[] obj) {
		String res[] = (String[])(String[]) Array.newInstance(String.class, obj.length);
		for (int i = 0; i < obj.length; i++) {
			res[i] = (String) (String) obj[i];
		}
		return res;
    }
	
   /**
     * Returns the physical names string; no information is read from the driver.
     */
	protected String setupPhysicalNames() 
	{
		String s= "vendor=-, product=-, serial=-";
		return s;
	}
	
   /**
     * Get the configuration entry values from the service configuration.
     * @return an error text for an illegal configuration value, otherwise <code>null</code>.
     */
	protected String getConfigurationStrings()
	{
		// Reads each key from serviceConfiguration and returns at the first bad numeric value, so
		// later keys keep their previous values. A bad getDMIInfo value is only kept in err and
		// returned at the end.
		String err = null ;
		String s = null ;

		s = serviceConfiguration.getValue("instanceNo");
		if(s == null){
			this.writeTraceInformation("instanceNo not set ; set to 0");  
			instanceNo = 0 ;
		}else{
			// string2Int returns -2 when parsing fails. So "0x10" gives 16, "abc" is rejected, and
			// a configured value of -2 is rejected as well.
			instanceNo = string2Int(s, -2);
			if(instanceNo == -2){
				this.writeTraceInformation("illegal instanceNo '" + s + "' specified.");  
				return "illegal config value for 'instanceNo'" ;
			}
		}

		// Only the exact text "enabled" turns the watchdog on. The two times are read only in that
		// case; otherwise they keep their defaults of 120 and 10.
		s = serviceConfiguration.getValue("watchdog");
		if((s != null) && (s.equals("enabled"))){
			this.writeTraceInformation("watchdog enabled");
			watchdogEnabled = true;
			s = serviceConfiguration.getValue("watchdogDelayTime");
			if ( s!=null ){
			    try {
			        watchdogDelayTime = Integer.parseInt(s,10) ;
			        // Clamped to 10..100000. The watchdog thread sends this value divided by 10 as
			        // two bytes, so 100000 becomes 10000.
			        if( watchdogDelayTime < 10 ) watchdogDelayTime = 10 ;
			        if( watchdogDelayTime > 100000 ) watchdogDelayTime = 100000;
			    } catch(Exception e){
					this.writeTraceInformation("illegal watchdogDelayTime '" + s + "' specified.");  
			        return "illegal config value for '" + watchdogDelayTime + "'" ;
			    }
			}
			s = serviceConfiguration.getValue("watchdogRebootTime");
			if ( s!=null ){
			    try {
			        watchdogRebootTime = Integer.parseInt(s,10);  
			        // Clamped to 10..655340, so the value divided by 10 (at most 65534) fits the
			        // two bytes the watchdog thread sends.
			        if( watchdogRebootTime < 10 ) watchdogRebootTime = 10 ;
			        if( watchdogRebootTime > 655340 ) watchdogRebootTime = 655340;
			    } catch(Exception e){
					this.writeTraceInformation("illegal watchdogRebootTime '" + s + "' specified.");  
			        return "illegal config value for '" + watchdogRebootTime + "'" ;
			    }
			}
		}else{
			this.writeTraceInformation("watchdog disabled");
			watchdogEnabled = false;
		} 

		s = serviceConfiguration.getValue("usage");
		if(s == null){
			this.writeTraceInformation("usage not set ; set to 0");  
			usage = 0 ;
		}else{
			usage = string2Int(s, -2);
			if(usage == -2){
				this.writeTraceInformation("illegal usage '" + s + "' specified.");  
				return "illegal config value for 'usage'" ;
			}
		}
		s = serviceConfiguration.getValue("usagepage");
		if(s == null){
			this.writeTraceInformation("usagepage not set ; set to 0");  
			usagePage = 0 ;
		}else{
			usagePage = string2Int(s, -2);
			if(usagePage == -2){
				this.writeTraceInformation("illegal usagePage '" + s + "' specified.");  
				return "illegal config value for 'usagepage'" ;
			}
		}
		
		// Any non-null value makes open load the simulator class instead of the real driver.
		s = serviceConfiguration.getValue("simulatorHostname");
		if (s!=null){
		    //For config, we take the value as is (and don't verify syntax!)
            this.conf_Hostname = s ;
            this.writeTraceInformation("hostname entry found! using simulation at '" + this.conf_Hostname + "'"); 
		}  
		

		s = setupPhysicalNames() ;
		this.physicalDeviceDescription 	= "CSE-USB, connected at USB, " + serviceConfiguration.getValue("productDescription");
		this.physicalDeviceName 		= "Example Vendor JavaPOS 'Special Electronic-USB'" ;

		
		
		// Compared case-insensitively with on and off. Any other text produces the error message,
		// but the method still completes, and getCIMData keeps its previous value.
		s = serviceConfiguration.getValue("getDMIInfo"); 
		if (s != null) {
			if (s.equalsIgnoreCase("on"))
				getCIMData = true;						
			else if (s.equalsIgnoreCase("off"))
				getCIMData = false;	
			else 
				err = "open-getConfigurationStrings(): illegal value for getDMIInfo";			
		}
		else {
			getCIMData = false;
		}		
		this.logger.trace( "getCIMData = %b", Boolean.valueOf(this.getCIMData)) ;
		return err ;
	}
	
    
    /**
     * Simple string to int conversion.
     * @param s String with input data string, in format "0xNNNN" (in hex) or "NNNN" (in dec).
     * @param defaultValue The default value if the string parsing fails.
     */
	private static int string2Int (String s, int defaultValue){
		// Only a lowercase "0x" prefix selects hex. "0X1F" is parsed as decimal, fails and returns
		// defaultValue, which is also returned for null.
		int val = defaultValue;
		if (s == null) return val;
        try{
    		if (s.startsWith("0x")) {
    			val = (int) Integer.parseInt(s.substring(2),16);
    		}else{
    			val = (int) Integer.parseInt(s,10);
    		}
        }catch(NumberFormatException nfe){
        }
		return val ;
	}
	
   /**
	 * Plays tone 1 and tone 2 nOCycles times (at least once).
	 *
	 * @param   nOCycles	specifies the number of times to repeat tone 1 and tone 2.
	 * @param   iSWait	specifies the time to wait (in milliseconds) between the cycles.
	 * @return   the result of the last beep, or 0 if the job was cleared before.
	 */
   protected int performSound(int nOCycles, int iSWait){
     
      // Pitches start at 440 and are replaced by the configured pitches only when capPitch is set.
      // Durations and pitches are copied once at the start, while the volumes are read from the
      // fields at each beep.
      int		   my_interToneWait = 0;
      int      my_tone1Pitch = 440;
      int		   my_tone1Duration = 0;
      int      my_tone2Pitch = 440;
      int      my_tone2Duration = 0;
      int		   ret = 0;
      String  err = "";
              
      this.logger.debug( "performSound()");
      
      // A stop request already pending before the first tone returns 0 without any sound.
      if (clearRunningJob)
         return ret;

      my_interToneWait = interToneWait;

      if (capPitch){
      	my_tone1Pitch = tone1Pitch;
      	my_tone2Pitch = tone2Pitch;
      }
            
      my_tone1Duration = tone1Duration;
      my_tone2Duration = tone2Duration;
      
      // The loop plays nOCycles - 1 full cycles with iSWait after each; the last cycle is played
      // below without a trailing wait. For nOCycles 3, the test passes at 3 and 2 and fails at 1,
      // giving two loop cycles plus the final one.
      while (nOCycles-- > 1){
         
         //Tone 1:
         ret = beep(my_tone1Duration, my_tone1Pitch, tone1Volume);
   
         if (ret <= 0)
         {
            // Known native codes get a text. The exception is traced (and recorded in CIM when
            // enabled) and caught right away, so playback goes on with the next tone. The same
            // handling follows every beep below.
            if(ret == -2)
                err = "USB read/write error";
            else if(ret == -10)
                err = "USB disconnected";
            else if(ret == -3)
                err = "USB no memory";
            else if(ret == -1)
                err = "USB timeout";
             
            try
            {
               traceAndThrowJposException     
                  (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
            }
            catch (JposException e)
            {
            }
         }
   
         // clearRunningJob is checked between tones and pauses, so a stop request from another
         // thread ends the sequence at the next such point.
         if (clearRunningJob)
            return ret;
         
         try
         {
            Thread.sleep(my_interToneWait);
         }
         catch (InterruptedException ie)
         {
         }

         
         if (clearRunningJob)
            return ret;
         
         //Tone 2:         
         ret = beep(my_tone2Duration, my_tone2Pitch, tone2Volume);
   
         if (ret <= 0)
         {
            if(ret == -2)
                err = "USB read/write error";
            else if(ret == -10)
                err = "USB disconnected";
            else if(ret == -3)
                err = "USB no memory";
            else if(ret == -1)
                err = "USB timeout";
             
            try
            {
               traceAndThrowJposException     
                  (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
            }
            catch (JposException e)
            {
            }
         }
         try
         {
            Thread.sleep(iSWait);
         }
         catch (InterruptedException ie)
         {
         }
         

         if (clearRunningJob)
            return ret;

      }
      
      // the last cycle is played here
            
      ret = beep(my_tone1Duration, my_tone1Pitch, tone1Volume);
      
      if (ret <= 0)
      {
         if(ret == -2)
             err = "USB read/write error";
         else if(ret == -10)
             err = "USB disconnected";
         else if(ret == -3)
             err = "USB no memory";
         else if(ret == -1)
             err = "USB timeout";
          
         try
         {
            traceAndThrowJposException     
               (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
         }
         catch (JposException e)
         {
         }
      } //Ton 1
      
      if (clearRunningJob)
         return ret;

      try
      {
         Thread.sleep(my_interToneWait);
      }
      catch (InterruptedException ie)
      {
      }
      
      if (clearRunningJob)
         return ret;
      
      ret = beep(my_tone2Duration, my_tone2Pitch, tone2Volume);
      
      if (ret <= 0)
      {
         if(ret == -2)
             err = "USB read/write error";
         else if(ret == -10)
             err = "USB disconnected";
         else if(ret == -3)
             err = "USB no memory";
         else if(ret == -1)
             err = "USB timeout";
          
         try
         {
            traceAndThrowJposException     
               (new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
         }
         catch (JposException e)
         {
         }
     } 
     // The result of the last beep: 1 on success or the non-positive writeUSB result.
     return ret;
   }
   
   /**
    * Builds one command report. Byte 0 is 2, byte 1 holds the low eight bits of the pitch, byte 2
    * the low eight bits of the volume, and bytes 3 and 4 the high and low bytes of the duration.
    * Returns 1 on success or the non-positive writeUSB result.
    */
   private int beep(int toneDuration, int tonePitch, int toneVolume)
   { 

	  int ret = 0;
	  int i;
      // Sized from claim; writeUSB copies the first 16 bytes, so this must be at least 16 long.
      byte[] sendBuffer = new byte[commandBufferLength];

	  sendBuffer[0] = 2;		
      sendBuffer[1] = (byte) tonePitch;
      sendBuffer[2] = (byte) toneVolume; 
      // For example, 1000 = 0x03E8 gives byte 3 = 0x03 and byte 4 = 0xE8, and 200 gives 0 and
      // 0xC8. Both branches give the same bytes for any value up to 0xFFFF.
      if (toneDuration > BYTE_LEN)
      {
           i=toneDuration & 0xFF00;
           i=i>>> 8;
           sendBuffer[3] = (byte) i;
           sendBuffer[4] = (byte) (toneDuration & 0xFF);
       }
       else
       {
           sendBuffer[3] = 0;
           sendBuffer[4] = (byte) toneDuration;
       }
      
      ret = writeUSB(sendBuffer, 16, 2000);
                  
      if (ret <= 0)
      {
         return(ret);
      }
      
      return 1;
   }
   
	/**
	 * Allowed only while disabled, and without power reporting capability only JPOS_PN_DISABLED is
	 * accepted. The value is used on enable and by the read thread when the connection changes.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		if (deviceEnabled)
			traceAndThrowJposException(
				new JposException(JposConst.JPOS_E_ILLEGAL, "device is enabled")) ;
		if (capPowerReporting == JposConst.JPOS_PR_NONE) {
			if (powerNotify != JposConst.JPOS_PN_DISABLED)
				traceAndThrowJposException( new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify")) ;
		}

		writeTraceInformation("setPowerNotify(" + powerNotify + ")") ;
		this.powerNotify = powerNotify;
	}


	/**
	 * @param deviceEnabled true: enables the device, false: disables the device
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		// Requires an open and claimed device; setting the current value again does nothing.
		writeTraceInformation("setDeviceEnabled: ", deviceEnabled) ;
		if (state == JposConst.JPOS_S_CLOSED) {
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_CLOSED,"setDeviceEnabled: device closed"));
		}
		if (!claimed) {
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_NOTCLAIMED,"setDeviceEnabled: device not claimed"));
		}

		if(this.deviceEnabled == deviceEnabled)
			return ;

		// The input buffer is allocated before the read thread starts because inputAvailable
		// writes into it. Queued events are delivered and the event thread is started before the
		// online status event is queued.
		if (deviceEnabled) {
			this.deviceEnabled = deviceEnabled;
			deviceIsConnected = true;

			inputReportBuffer = ByteBuffer.allocate(480);
			asyncReadThread = new WNSpecialElectronicUSBReadThread(this, hidDev.getInputLength());
			
			asyncReadThread.start();
			checkEvents();
			writeTraceInformation("startEventThread");
			startEventThread("WNSpecialElectronicUSB");	
			// An online StatusUpdateEvent is queued only when power notification is on and the
			// state was not already online.
			if(powerNotify == JposConst.JPOS_PN_ENABLED){
				if (powerState != JposConst.JPOS_PS_ONLINE) {
					powerState = JposConst.JPOS_PS_ONLINE;
					putEvent (new StatusUpdateEvent (callbacks.getEventSource(), powerState), null);
				}
			}
			
			// The watchdog thread sends its setup command at once and repeats it periodically
			// while the device is connected.
			if(watchdogEnabled){
			    watchdogThread = new WNSpecialElectronicWatchdogThread( this, hidDev.getOutputLength() );
			    watchdogThread.setName("WNSpecialElectronicWatchdogThread") ;
				writeTraceInformation("*** startWatchdogThread");
			    watchdogThread.start() ;
			}			
			if (getCIMData && jcim != null){
				jcim.addMonitoringEntry(1, 0, 3, "ToneIndicator is enabled", "") ;
				if(capPowerReporting != JposConst.JPOS_PR_NONE)
					jcim.addMonitoringEntry(2, 0, 5, "ToneIndicator is online", "");
			}
		} else {
			if (!deviceEnabled) {
			    // The watchdog is stopped first, so its final cancel command is written while the
			    // USB handle is still open. Notifying under the thread's own monitor wakes its
			    // timed wait at once.
			    if (watchdogEnabled && watchdogThread != null) { 
                     synchronized (watchdogThread) {
                         watchdogThread.finishWatchdogThread = true;        
                         watchdogThread.notify();
                     }
                     try {
                         watchdogThread.join();
                     } catch (InterruptedException ie) {
                     }
                     watchdogThread      = null;
                }
				// join can take about a second because of the read timeout, or longer if the
				// thread is inside prepareAndFireErrorEvent, which loops every 100 ms until it can
				// fire or threadShouldFinish is set.
				if (asyncReadThread != null){ 
					asyncReadThread.threadShouldFinish = true;
					try{
						asyncReadThread.join();
					}catch(InterruptedException ie){
					}
					asyncReadThread= null;
				}
				this.deviceEnabled = false ;
				powerState			= JposConst.JPOS_PS_UNKNOWN;
				dataEventEnabled	= false ;
				if (getCIMData && jcim != null)
				    jcim.addMonitoringEntry(1, 0, 4, "ToneIndicator is disabled", "");
				logger.info ("device disabled");
			}
		}

		writeTraceInformation("setDeviceEnabled() returns.") ;
	} //setDeviceEnabled

	public String getDeviceServiceDescription() throws JposException {
		this.logger.debug("getDeviceServiceDescription()") ;
		String S = "Example Vendor JavaPOS 'Special Electronic-USB', ";
		// The last part of the version is the service version minus 1013000; for example, 1013005
		// gives "1.13.5" and the fallback 1013000 gives "1.13.0".
		S += "version 1.13." + (this.getDeviceServiceVersion() - 1013000) + 
		     " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
		S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
		S += ", \u00a9 Example Vendor 1998-2009";
		this.logger.debug( "returns deviceServiceDescription = \"%s\"" , S) ;
		return S;
	}

	public int getDeviceServiceVersion() throws JposException {
		this.logger.debug("getDeviceServiceVersion()") ;
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		// 0 from the manifest reader means no version was found, so 1013000 is used instead.
		if (dsVersion==0) dsVersion = 1013000;
		this.logger.debug( "returns deviceServiceVersion = %s", Integer.valueOf(dsVersion) ) ;
		return dsVersion;
	}

	/**
	 * @param freezeEvents true: freeze event delivery, false: enable event delivery
	 * 
	 * support for event queue
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		this.logger.debug("setFreezeEvents(%b)", Boolean.valueOf(freezeEvents)) ;
		this.freezeEvents = freezeEvents;
		// Unfreezing calls checkEvents so that events queued while frozen are delivered.
		if( !freezeEvents) checkEvents() ;
	}

	/**
	 * after close is called, any communication with the device is completed
	 */
	public void close() throws JposException {
		// Undoes enable and claim through the same methods an application would call, closes the
		// driver handle, disposes the CIM adapter and resets all fields so that the instance can
		// be opened again.
		writeTraceInformation("close()") ;
		
		if (deviceEnabled) 
			setDeviceEnabled(false) ;

		if (claimed) 
			release() ;

		if (hidDev.isOpened()) 
			hidDev.close();

		// open creates a new driver object each time, so the old one is dropped here.
		hidDev = null;
		if (getCIMData && jcim != null){
			jcim.addMonitoringEntry(1, 0, 2, "ToneIndicator is closed", "");
			jcim.dispose();
			jcim = null;
		}
		initializeMembers() ;
		state = JposConst.JPOS_S_CLOSED;
	} //close

	/**
	 * Health checks are not supported by this device service;
	 * an enabled device always throws E_ILLEGAL.
	 */

	public void checkHealth(int level) throws JposException {
		writeTraceInformation("checkHealth(level = ", level) ;
		if (state == JposConst.JPOS_S_CLOSED)
			traceAndThrowJposException(
				new JposException(JposConst.JPOS_E_CLOSED, "checkHealth: device closed"));
		if (!claimed)
			traceAndThrowJposException(
				new JposException(JposConst.JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
		if (!deviceEnabled)
			traceAndThrowJposException(
				new JposException(JposConst.JPOS_E_DISABLED, "checkHealth: device disabled"));

		// After the state checks, every level ends in E_ILLEGAL: the three known levels as not
		// supported and anything else as an unknown level.
		switch (level) {
			case JposConst.JPOS_CH_INTERNAL:
			case JposConst.JPOS_CH_EXTERNAL :
			case JposConst.JPOS_CH_INTERACTIVE :
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: not supported")) ;
			break;
			default :
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
			break;
		}
	}


	/**
	 * To send directly to device
	 */
	public void directIO(int commandType, int[] data, Object object) throws JposException {
		// Commands 999 and 900..902 are answered without an enabled device. Any other command
		// needs an enabled device and is built into a commandBufferLength-byte report, with byte 0
		// the device command and the following bytes its parameters. It then waits while
		// deviceIsBusy is set and is sent through writeUSB. Commands 20 and 21 return the cached
		// status frame instead of a write or after one.
		String additionalCommand = null;
		String frequence = null; 
		int[] meiToSet = {0x0,0x0};
		int i = 0;

		int len=0;
		int ret = 0;
		
		writeTraceInformation("directIO; command = ", commandType);
		
		// Command 0 is rejected before any state check.
		if (commandType==0){
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
            return;
		}
		
		if (state == JposConst.JPOS_S_CLOSED)
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_CLOSED, "directIO: device closed"));

		try {
		
		    // Fills the caller's Object[]{int[], String[]} index by index with the supported
		    // command numbers and their descriptions. Both tables hold 56 entries, and the loop
		    // stops at the shorter one.
		    if (commandType == 999){			
			   final String commandDescription[] = {
    		        "get directIO commandType list",
    		        "get USB serial number", 
                    "get USB product string",
                    "get USB vendor name",
                    "get device state",
                    "get device state from firmware",
                    "MEI switch",
                    "MEI 3 (iScan 1) flash",
                    "MEI 4 (iScan 2) flash",
                    "MEI 5 (iScan 3) flash",
                    "MEI 6 (iScan 4) flash",
                    "MEI 7 (iScan 5) flash",
                    "MEI 8 (iScan 6) flash",
                    "MEI 9 (iScan 7) flash",
                    "MEI 10 (iScan 8) flash",
                    "Special Output Port 1 switch",
                    "Special Output Port 2 switch",
                    "Special Output Port 3 switch",
                    "Switch red polelight on",
                    "Switch red polelight off",
                    "Switch green polelight on",
                    "Switch green polelight off",
                    "Switch yellow polelight on",
                    "Switch yellow polelight off",
                    "Switch MEI 1 on",
                    "Switch MEI 1 off",
                    "Switch MEI 2 on",
                    "Switch MEI 2 off",
                    "Switch MEI 3 on",
                    "Switch MEI 3 off",
                    "Switch MEI 4 on",
                    "Switch MEI 4 off",
                    "Switch MEI 5 on",
                    "Switch MEI 5 off",
                    "Switch MEI 6 on",
                    "Switch MEI 6 off",
                    "Switch MEI 7 on",
                    "Switch MEI 7 off",
                    "Switch MEI 8 on",
                    "Switch MEI 8 off",
                    "Switch power amplifier 1",
                    "Switch power amplifier 2",
                    "Switch power amplifier 3",
                    "Switch motor 1 autostop",
                    "Switch motor 1",
                    "Switch motor 1 direction",
                    "Switch reserve port 1",
                    "Switch reserve port 2",
                    "Switch reserve port 3",
                    "Switch motor 2",
                    "Increment articel counter",
                    "Reset articel counter",
                    "Switch power supply",
                    "Auto stop delay",
                    "Cold reboot",
                    "Uncorrect commandType"
			   };
			   final int existingCommandTypes[] = {                    
			        999, 900, 901, 902, 20, 21,
                    11, 36, 37, 38, 39, 40, 41, 42, 43,
                    8, 9, 10,
                    30, 31, 32, 33, 34, 35,
                    50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
                    4, 5, 6, 15, 12, 14, 1, 2, 3, 13, 16, 17, 18, 22, 23, 24
			   };
			   DirectIOHelperWNLogger.checkDirectIOObjectParameter( commandType, object,
			           "int[" + existingCommandTypes.length + "], String[" + commandDescription.length + "]", this.logger ) ;
			   int[] vals = (int[]) ((Object[]) object)[0];
			   String[] desc = (String[]) ((Object[]) object)[1];
			   for (int ii = 0; (ii < existingCommandTypes.length) && (ii < commandDescription.length); ii++){
			       vals[ii] = existingCommandTypes[ii];
			       desc[ii] = commandDescription[ii];
			   }
		        logger.debug( "directIO(commandType = %d, ...) returns." , Integer.valueOf(commandType)) ;
	            return;
		    }
		        
            // these commands only need a claimed device, not an enabled one
		    if(commandType == 900 ||
		       commandType == 901 ||
		       commandType == 902
		      ){
			   // These commands need only a claim because they read USB string descriptors through
			   // the open handle.
			   if ( ! this.claimed)                   
			       traceAndThrowJposException( new JposException( JposConst.JPOS_E_NOTCLAIMED, 
                       "directIO(commandType=" + commandType + ", ...): device is not claimed "));
		       DirectIOHelperWNLogger.checkDirectIOObjectParameter( commandType, object, "String[1]", this.logger ) ;

			   {
			        String[] sRet = (String[]) object;
			        int idx = 0;
			        // the serial number (900) is not fetched from the device
			        if (commandType != 900){
                        switch(commandType){
			            case 900:
                            idx = 128;
                            break;
		                case 901:
                            idx = 2;
		                    break;
			            case 902:
                            idx = 1;
			                break;
			            default:
			                break;
		                }
				        // 901 reads descriptor index 2 and 902 index 1, with language ID 0x0409.
				        // For 900, sRet[0] keeps the caller's text and only gets the stripping
				        // below.
				        sRet[0] = hidDev.getStringDescriptor(idx, 0x0409);
					}
				    // strip up to two prefixes separated by ':'
                    if (sRet[0] == null) sRet[0] = "";
				    // Strips up to two leading parts that end in ':'; for example, "a:b:c" becomes
				    // "b:c" and then "c". A colon at index 0 or as the last character stops the
				    // stripping.
				    for (int ii=1; ii <= 2; ii++){
				        int h = sRet[0].indexOf(":");
				        if (h > 0 && h+1 < sRet[0].length())
				            sRet[0] = sRet[0].substring(h+1);
				    }
				    this.logger.debug( "directIO returns , object=String[0]=\"%s\"" , sRet[0]) ;
				    return;
			   }
			  }
			  
			  
		     } catch (NoClassDefFoundError e) {
			   // A missing class while serving these commands is reported as E_FAILURE.
			   traceAndThrowJposException( new JposException(JposConst.JPOS_E_FAILURE, "cannot call directIO() because of a missing class:"+e.getMessage()));
		     }
		     
		
		if (!deviceEnabled)
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "directIO: device disabled"));

      
			// Every later command reads its parameter as object.toString(), or as "" for null.
			if (object != null)
				additionalCommand = object.toString();
			else
				additionalCommand = "";
		
			if (object instanceof String)
				this.writeTraceInformation("directIO; object = '" + (String) object + "' (String)") ;
         
            // stateBytes is still null if no input report has arrived yet. Allocating it here lets
            // commands 20 and 21 copy from it.
            if (stateBytes == null)
                 stateBytes = new byte[statusBufferLength];
               
           // A fresh, zeroed report for each call; any byte a case does not set stays 0.
           byte[] sendBuffer = new byte[commandBufferLength];
		
			switch (commandType) {      			
			
			// Takes exactly one character, 0 or 1. 1 becomes 0xFF and 0 becomes 0 in byte 1, with
			// device command 15.
			case 1:
				if ((additionalCommand.length() < 1)
					|| (additionalCommand.length() > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT1 SWITCH command: " + additionalCommand)); 

				i = new Integer(additionalCommand.substring(0, 1)).intValue();

				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL,  "directIO: wrong RESERVE PORT1 SWITCH on/off flag: " + additionalCommand)); 

				sendBuffer[0] = 15;
				if (i == 0)
					sendBuffer[1] = 0;
				else
					sendBuffer[1] = (byte) 0xFF;
				
				// Each switch command pauses 200 ms after building the report and before it is
				// written.
				try
				{
					Thread.sleep(200);
				}catch (InterruptedException ex)
				{}
				
				break;

			// Case 2 takes the same one-character 0/1 flag as case 1, with device command 16. Case
			// 16 sends command 16 with 0xFF and does not read the parameter.
			case 2:
			case 16:
				
				switch (commandType){
					case 2:
						if ((additionalCommand.length() < 1)
							|| (additionalCommand.length() > 1))
							traceAndThrowJposException(
								new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT2 SWITCH command: " + additionalCommand)); 
		
						i = new Integer(additionalCommand.substring(0, 1)).intValue();
		
						if ((i < 0) || (i > 1))
							traceAndThrowJposException(
								new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT2 SWITCH on/off flag: " + additionalCommand)); 
		
						sendBuffer[0] = 16;
						if (i == 0)
							sendBuffer[1] = 0;
						else
							sendBuffer[1] = (byte) 0xFF;
						
						sendBuffer[0] = 16;
						
						try
						{
							Thread.sleep(200);
						}catch (InterruptedException ex)
						{}
						
						break;
						
					case 16:
						sendBuffer[0] = 16;
						sendBuffer[1] = (byte) 0xFF;
						break;
					default:
						break;
				}
				
				break;
				
				
			// Cases 3 and 15 read the same one-character flag. Case 3 sends device command 17
			// after a 200 ms pause; case 15 replaces the command byte with 15 and has no pause.
			case 3:
			case 15:
				if ((additionalCommand.length() < 1)
					|| (additionalCommand.length() > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT3 SWITCH command: " + additionalCommand)); 

				i = new Integer(additionalCommand.substring(0, 1)).intValue();

				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong RESERVE PORT3 SWITCH on/off flag: " + additionalCommand)); 

				sendBuffer[0] = 17;
				if (i == 0)
					sendBuffer[1] = 0;
				else
					sendBuffer[1] = (byte) 0xFF;
										
				switch (commandType){
					//RESERVE PORT 3
					case 3:
						sendBuffer[0] = 17;
						try
						{
							Thread.sleep(200);
						}catch (InterruptedException ex)
						{}
						
						break;
						
					case 15:
						sendBuffer[0] = 15;					
						break;
					default:
						break;
				}
			
				
				break;

			// Power amplifiers 1..3: byte 0 comes from COMMAND_24V_POWER_DEVICE, byte 1 is the
			// amplifier number and byte 2 holds 0 or 0xFF for the flag.
			case 4:
			case 5:
			case 6:
				if ((additionalCommand.length() < 1)
					|| (additionalCommand.length() > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER AMPLIFIER SWITCH command: " + additionalCommand)); 

				i = new Integer(additionalCommand.substring(0, 1)).intValue();

				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER AMPLIFIER SWITCH on/off flag: " + i)); 

				if (i == 0)
					sendBuffer[2] = 0;
				else
					sendBuffer[2] = (byte) 0xFF;

				switch (commandType)
				{
				case 4 :
					sendBuffer[0] =
						IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
					sendBuffer[1] = 1;
					break;
				case 5 :
					sendBuffer[0] =
						IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
					sendBuffer[1] = 2;
					break;
				case 6 :
					sendBuffer[0] =
						IWNSpecialElectronicUSBConst.COMMAND_24V_POWER_DEVICE[0];
					sendBuffer[1] = 3;
					break;
				default:
					break;
				}

				break;

			case 8:
			case 9:
			case 10:
				if ((additionalCommand.length() < 1)
					|| (additionalCommand.length() > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand)); 

				// A non-digit flag is traced and reported as E_ILLEGAL.
				try
				{
					i = new Integer(additionalCommand.substring(0, 1)).intValue();
				}
				catch (NumberFormatException e)
				{
					this.writeTraceInformation("NumberFormatException; additionalCommand=" + additionalCommand.substring(0, 1));
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " + additionalCommand)); 
				}
				
				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " + i)); 

				if (i == 0)
					sendBuffer[1] = 0;
				else
					sendBuffer[1] = (byte) 0xFF;

				// Special outputs 1..3 map to device commands 12, 13 and 14.
				if (commandType == 8)
					sendBuffer[0] = 12;
				else if (commandType == 9)
					sendBuffer[0] = 13;
				else if (commandType == 10)
					sendBuffer[0] = 14;

				try
				{	
					Thread.sleep(200);
				}catch (InterruptedException ex)
				{}
				
				break;
			     
			// The MEI text is a one-digit MEI number, a separator character and then the frequency
			// character; a 4-character text takes a two-digit number. For example, "12 5" gives
			// MEI 12 with frequency 5, and "2 A" gives MEI 2 with frequency 10 and state off.
			case 11: 
				
				sendBuffer[0] = 5;
				
				len = additionalCommand.length();
							
				if (len > 4)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
					
				if (len == 4)
					i = 2; 								
				else
					i = 1;
								

				Integer no = new Integer(additionalCommand.substring(0, i));

				if ((no.intValue() < 1) || (no.intValue() > 18)) 
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI number: " + additionalCommand));
						
				frequence = additionalCommand.substring(i+1, i+2);
					
				// The on/off state matters only for MEI 1 and 2, where "A" means off even though
				// its frequency value is 10.
				meiToSet = generateMEIBits(frequence, no,!frequence.equals("A"));
				this.writeTraceInformation("directIO; MEI_SWITCH: " + ( no )+ " " + generateFrequenceText(meiToSet[0]));
				
				// Device command by MEI range: 1..2 gives 5, 3..10 gives 6 and 11..18 gives 7.
				if(no.intValue() < 3){
					sendBuffer[0] = 5;  
				}else if (no.intValue() < 11){
					sendBuffer[0] = 6;
				}else if (no.intValue() > 10){
					sendBuffer[0] = 7;
				}
				
				sendBuffer[1] = (byte) meiToSet[0];
				sendBuffer[2] = (byte) meiToSet[1];
				
				try
				{
					Thread.sleep(200);
				}catch (InterruptedException ex)
				{}

				break;
				
			// Motor switches: byte 1 is always 2 and byte 2 holds the flag, with device commands
			// 9, 10 and 11 for cases 12, 13 and 14.
			case 12:
			case 13:
			case 14:
				
				if ((additionalCommand.length() < 1)
					|| (additionalCommand.length() > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MOTOR command: " + additionalCommand));
				i = new Integer(additionalCommand.substring(0, 1)).intValue();
				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MOTOR SWITCH flag: " + additionalCommand));
				sendBuffer[1] = 2;

				if( i == 0){
					sendBuffer[2] = 0; 
				}else
					sendBuffer[2] = (byte) 0xFF; 													
				
				switch (commandType)
				{
					case 12:
						sendBuffer[0] = 9;
						break;
					case 13:
						sendBuffer[0] = 10;
						break;
					case 14:
						sendBuffer[0] = 11;
						break;
					default:
						break;
					}
				break;
				
			// Sends only device command 26 and ignores the parameter.
			case 17:
				sendBuffer[0] = 26;
				break;
				
			case 22:
				
				// The whole text is parsed as a decimal delay from 0 to 255; for example, "30"
				// sends 30 in byte 1 with device command 29.
				i = new Integer(additionalCommand.substring(0, additionalCommand.length())).intValue(); 
				
				if ((i < 0) || (i > 255))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong AUTOSTOP DELAY time: " + i));
				
				// AUTOSTOP DELAY
				sendBuffer[0] = 29;
				sendBuffer[1] = (byte) i;
				sendBuffer[2] = (byte) 0x0;
				
				break;
			case 18:				
				
				// Only the first character is parsed; the rest of the text is ignored.
				i = new Integer(additionalCommand.substring(0, 1)).intValue();
				
				if ((i < 0) || (i > 1))
					traceAndThrowJposException(
						new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong POWER SUPPLY SWITCH on/off flag: " + i)); 
			
				sendBuffer[0] = 20;
				
				if (i == 0)
					sendBuffer[1] = 0;
				else
					sendBuffer[1] = (byte) 0xFF;
				break;

			// Writes nothing. It only checks that object is a byte[]; the cached frame is copied
			// further down.
			case 20:
				
				if ( (object == null) 
					|| (! (object instanceof byte[])) )
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, 
								"directIO: wrong command argument parameter #3 for 'GET_STATE'"));	
				break;				
				
			// Sends device command 1 and then waits for the read thread to process the next frame
			// before copying it.
			case 21:		
				
				if ( (object == null) 
					|| (! (object instanceof byte[])) )
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, 
								"directIO: wrong command argument parameter #3 for 'GET_CONFIG_COMMAND'"));			
					
				sendBuffer[0] = 1;
				
				break;
			
				
			// The three bytes of COMMAND_COLD_REBOOT go to bytes 0, 2 and 4, with zeros between
			// them.
			case 23:
				
				sendBuffer[0] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[0] ;
				sendBuffer[1] = 0x00;
				sendBuffer[2] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[1] ;
				sendBuffer[3] = 0x00;
				sendBuffer[4] = (byte) IWNSpecialElectronicUSBConst.COMMAND_COLD_REBOOT[2] ;
				
				break;
				
			case 24:
				
				sendBuffer[0] = 32;
				sendBuffer[1] = 0;
				sendBuffer[2] = 0;
				
				break;
				
				
			// Pole lights: -1 cast to byte gives 0xFF for on, and 0 is off. Cases 30/31, 34/35 and
			// 32/33 are on/off pairs for device commands 12, 13 and 14.
			case 30:
			
				setPoleLightCommand(sendBuffer, -1, 12);
								
				break;
				
				
			case 31:
			
				setPoleLightCommand(sendBuffer, 0, 12);
				
				break;
				
			case 34:		
				
				setPoleLightCommand(sendBuffer, -1, 13);
				
				break;

				
			case 35:
				
				setPoleLightCommand(sendBuffer, 0, 13);
	
				break;
				
			case 32:			
				
				setPoleLightCommand(sendBuffer, -1, 14);
											
				break;

				
				
			case 33:
				
				setPoleLightCommand(sendBuffer, 0, 14);
								
				break;	
				
				
				
			case 36:
				
				// i is still 0 here, so the frequency is the second character; for example, "x5"
				// gives "5". setMEISwitchCommand then builds device command 6 for MEI 3, and cases
				// 37..43 do the same for MEI 4..10.
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,3,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;	
				
				
			case 37:
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,4,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				
				break;			
				
			case 38:
				
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,5,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;	
				
				
			case 39:
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,6,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;		
				
			case 40:
				
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,7,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;		
				
			case 41:
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,8,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;		
				
			case 42:
				
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,9,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;		
				
				
			case 43:
				frequence = additionalCommand.substring(i+1, i+2);
				
				if(setMEISwitchCommand(sendBuffer,10,frequence,additionalCommand) == 1)
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: wrong MEI command: " + additionalCommand));
				break;							
				
			// Direct switches for MEI 1..8 use device command 6. Byte 1 is 9 for on or 10 for off,
			// and byte 2 is a single bit from 1 (MEI 1) to 0x80 (MEI 8).
			case 50:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_1_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 1;				
				break;
				
			case 51:
				this.writeTraceInformation("WNSELUSB directIO: MEI_1_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 1;				
				break;
			
			case 52:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_2_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 2;				
				break;
				
			case 53:
				this.writeTraceInformation("WNSELUSB directIO: MEI_2_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 2;				
				break;
			
			case 54:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_3_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 4;				
				break;
				
			case 55:
				this.writeTraceInformation("WNSELUSB directIO: MEI_3_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 4;				
				break;
			
			case 56:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_4_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 8;				
				break;
				
			case 57:
				this.writeTraceInformation("WNSELUSB directIO: MEI_4_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 8;				
				break;
			
			case 58:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_5_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 16;				
				break;
												
			case 59:
				this.writeTraceInformation("WNSELUSB directIO: MEI_5_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 16;								
				break;
				
			case 60:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_6_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 32;				
				break;
												
			case 61:
				this.writeTraceInformation("WNSELUSB directIO: MEI_6_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 32;								
				break;
				
			case 62:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_7_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = 64;				
				break;
												
			case 63:
				this.writeTraceInformation("WNSELUSB directIO: MEI_7_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = 64;								
				break;
				
			case 64:
				
				this.writeTraceInformation("WNSELUSB directIO: MEI_8_ON ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 9;
				sendBuffer[2] = (byte) 0x80;				
				break;
												
			case 65:
				this.writeTraceInformation("WNSELUSB directIO: MEI_8_OFF ");
				sendBuffer[0] = 6;
				sendBuffer[1] = 10;
				sendBuffer[2] = (byte) 0x80;								
				break;
				
			default :
	
				// Any other command number is rejected before anything is written.
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));

				break;
		}	
		
		if (debugIntern)
		   System.out.println("directIO; deviceIsBusy: " + deviceIsBusy);
		
		// deviceIsBusy is held by a pending command 21 or by a busy report from the device. The
		// call waits up to 10 s for the read thread to clear it and notify, then gives up with
		// E_TIMEOUT.
		if (deviceIsBusy)
        {
            if (debugInternThread)
            {
                System.out.println("W A I T  before sending any command");
            }
            synchronized (commandIsBusy)
            {

                try
                {
                    commandIsBusy.wait(10000);

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                if (deviceIsBusy)
                {
               	 traceAndThrowJposException(new JposException(
                    JposConst.JPOS_E_TIMEOUT, 
                    "directIO; command " + commandType + ": device still busy!"));   
                }
            }
        }
		
		// GET_STATE copies 48 bytes of the last status frame without talking to the device. A
		// byte[] shorter than 48, or a shorter stateBytes, ends in E_CLOSED.
		if (commandType == 20){		
			if (object != null)
			{
				if (debugInternData) System.out.println("directIO(): stateBytes=, ('" + transformFromByteArray2(stateBytes, 0, 48) + "')");
				
				try {
					System.arraycopy(stateBytes, 0, object, 0, 48);
				} catch (RuntimeException e) {
					traceAndThrowJposException(
							new JposException(JposConst.JPOS_E_CLOSED,
									"directIO 'GET_STATE': check argument parameter #3 length"));
				}

			}							
		}else
		{ 
			if (commandType == 21)
			{
				// deviceIsBusy is raised before the write so a response that arrives quickly is
				// not missed. It is dropped again if the write fails.
				synchronized (commandIsBusy1)
				{
					// the read thread resets this flag when the response arrives
					deviceIsBusy = true;
				}
			}
			// A report whose command byte is still 0 is not written; ret then stays 0 and the call
			// fails with E_FAILURE.
			if (sendBuffer[0] != 0)
				ret = writeUSB(sendBuffer, 16, 2000);
			else if (debugInternThread)
				System.out.println("directIO; sendBuffer[0] == 0");			
            if (ret <= 0)
            {
			     if (commandType == 21) deviceIsBusy = false;
			     traceAndThrowJposException(
                    new JposException(JposConst.JPOS_E_FAILURE, 
                    "directIO; command " + commandType + " failed ! (writeUSB returns " + ret + ")"));         
            }
		}//not GET_STATE

		
		// deviceIsBusy is raised before the request is written, and the read thread
		// clears it on the next report.
		if (commandType == 21)
		{
           
         if (debugInternThread) System.out.println("wait for deviceIsBusy == false");
         
         
         if (debugInternThread)
         {
             System.out.println("W A I T (GET_CONFIG_COMMAND)");
         }

         synchronized (commandIsBusy)
         {

             try
             {
                 // deviceIsBusy is tested before waiting, so a response the read thread has
                 // already handled does not cost the full 10 s.
                 if (deviceIsBusy)
                     commandIsBusy.wait(10000);

             }
             catch (InterruptedException e1)
             {
                 e1.printStackTrace();
             }
             
             if (deviceIsBusy)
             {
            	 traceAndThrowJposException(new JposException(
                     JposConst.JPOS_E_TIMEOUT, 
                     "directIO; command " + commandType + ": device still busy!")); 
             }

				try
				{
					System.arraycopy(stateBytes, 0, object, 0, 48);
				} catch (RuntimeException e)
				{
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
							"directIO 'GET_CONFIG_COMMAND': check argument parameter #3 length"));
				}
			}
		}
		
		this.writeTraceInformation("directIO finished");
		
	} //directIO

	
   /**
    * Opens a service instance for the device named by logicalName.
    * The name must match one of those listed in the service configuration.
    * After calling open, the state is idle.
    * @param openName logical device name
    * @param cb callback classes
    * @exception JposException
    */
	public void open(String openName, EventCallbacks cb) throws JposException {
		// Loads the configuration section "service.ToneIndicator." + openName, reads its values,
		// creates the real or simulated driver object, passes the device selection to it and
		// optionally sets up CIM. The USB handle itself is opened only by claim.
		this.callbacks = cb ;
		this.writeTraceInformation( "DS-open(logicalName = " + openName ) ;
		try{
		    serviceConfiguration = new OSServiceConfiguration( "service.ToneIndicator." + openName ) ;
		}catch( Exception e ){
			traceAndThrowJposException(	new JposException(JposConst.JPOS_E_NOEXIST,
											"open: can't create object: OSServiceConfiguration; logicalDeviceName '" + openName + "' not found.")) ;
		}
		String err = getConfigurationStrings() ;
		if( err != null ){
			JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
			traceAndThrowJposException(je) ;
		}
		
		if (this.conf_Hostname == null){
			hidDev = new HIDUSBUsbDriverAccess();
		}else if (this.conf_Hostname != null){
			try{
				// use reflection so that the simulator class is only needed when configured
				Constructor ctor;
				// The simulator is loaded by name only when configured, so its class is needed
				// only then. The constructor that takes one String receives the host name.
				Constructor[] ctors = 
						Class.forName("com.wn.retail.jpos.usb.HIDUSBSimulator")
						.getConstructors();
				ctor = null;
				for (int i = 0; i < ctors.length; i++) {
					ctor = ctors[i];
					if (ctor.getParameterTypes().length == 1) {
						Class[] pTypes = ctor.getParameterTypes();
						if (pTypes[0] != String.class) continue;
						// ok; found it
						break;
					}
				}
				Object[] ctorParam = new Object[1] ;
				ctorParam[0] = this.conf_Hostname; 
				hidDev = (HIDUSBUsbDriverAccess) ctor.newInstance(ctorParam) ;
			}catch(NoClassDefFoundError cnfe){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) cnfe.printStackTrace();
			}catch(SecurityException s){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (SecurityException)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (SecurityException)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) s.printStackTrace();
			}catch(ClassNotFoundException e){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (DevSim package does not seem to be installed)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (DevSim package does not seem to be installed)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) e.printStackTrace();
			}catch(IllegalArgumentException e){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalArgument for constructor)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalArgument for constructor)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) e.printStackTrace();
			}catch(InstantiationException e){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (InstantiationException)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (InstantiationException)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) e.printStackTrace();
			}catch(IllegalAccessException e){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalAccess)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (IllegalAccess)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) e.printStackTrace();
			}catch(InvocationTargetException e){
				err = "open(): ERROR cannot instantiate the class HIDUSBSimulator (InvocationTargetException)";
				this.writeTraceInformation("open(): ERROR cannot instantiate the class HIDUSBSimulator (InvocationTargetException)");
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,err) ;
				traceAndThrowJposException(je) ;
				if (debugIntern) e.printStackTrace();
			}
		}
		
		
		this.writeTraceInformation("open(): " + 
			", instanceNo=0x" + Integer.toHexString(instanceNo) +
			", usage=0x" + Integer.toHexString(usage)
		);

		
		// instanceNo, usage and usagePage must reach the driver before claim calls hidDev.open.
		hidDev.setDeviceParams(instanceNo, usage, usagePage) ;


        

		// If the global CIM switch is off, or the adapter class or its getEnabled method is
		// missing, CIM is turned off for this instance without failing open.
		if (getCIMData && jcim == null) {
             try {
                 jcim = new JavaCIMAdapter("JavaPOS_ToneIndicator", openName);
                 try{
                    if (!jcim.getEnabled()){
                        getCIMData = false; //if globally disabled, disable here too
                        jcim.dispose(); //un-init JavaCIM for this DS
                        jcim = null; 
                        logger.debug("open(): CIM disabled since global disabled");
                    }
                 }catch(NoSuchMethodError e){
                     getCIMData = false; //disable without error if getEnabled() is not available
                     jcim.dispose(); //un-init JavaCIM for this DS
                     jcim = null;
                     logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", e.getMessage());
                 }
             } catch (NoClassDefFoundError e) {
                 jcim = null;
                 getCIMData = false;
                 logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", e.getMessage());
             }
         }        
         if (getCIMData && jcim != null) {
             jcim.addMonitoringEntry(1, 0, 1, "ToneIndicator is opened", "");
             jcim.setInventoryEntry("CONF_OPENNAME", openName);
             jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName());
             jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_ToneIndicator");

             jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription"));
             jcim.setInventoryEntry("CONF_DRIVER_VERSION", getDeviceServiceVersion() + "");
             jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription());
             jcim.updateInventoryEntries();
         }		
		
		 state = JposConst.JPOS_S_IDLE;		
		this.writeTraceInformation("open() returns") ;
		
	}

	/**
	 * Releases the device and its resources specifically related with the device.
	 * Event processing is terminated. However, this does not release all resources allocated by the constructor
	 */
	public void release() throws JposException {
		// Stops the watchdog first so its cancel command is still written. It then clears the
		// flags, stops the event thread, drops queued events, stops the read thread and closes the
		// USB handle last.
		this.writeTraceInformation("release()");
		if (state == JposConst.JPOS_S_CLOSED){
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_CLOSED, "release: device closed"));
		}
		if (!claimed){
			traceAndThrowJposException( new JposException(JposConst.JPOS_E_ILLEGAL, "release: device not claimed."));
		}		
		 
		if (watchdogEnabled && watchdogThread != null) { 
            synchronized (watchdogThread) {
                watchdogThread.finishWatchdogThread = true;        
                watchdogThread.notify();
            }
            try {
                watchdogThread.join();
            } catch (InterruptedException ie) {
            }
            watchdogThread      = null;
       }

		deviceEnabled 	= false ;
		claimed 		= false ; 
			
		stopEventThread() ;
		clearAllEvents() ;

       if (asyncReadThread != null){ 
           asyncReadThread.threadShouldFinish = true;
            try{
                asyncReadThread.join();
            }catch(InterruptedException ie){
            }
           asyncReadThread= null;
       }             

       
       if (hidDev.isOpened()) hidDev.close();
       this.writeTraceInformation("release() end");
	}

    
	
   /**
    * Does nothing.
    */
	public void deleteInstance() throws JposException {
		// nothing to do here
	}

   /**
  * Called by the read thread with an input report of bytesRead bytes
  * that has just been read; the data are appended to the input report buffer.
  */
	
public void inputAvailable(byte[] theInputData, int bytesRead){
	// Runs on the read thread. It only appends the report to inputReportBuffer; checkState later
	// consumes the buffered bytes one frame at a time.
	inputFrameCount++ ;
	if (debugInternData) {
	   System.out.println("*INPUT REPORT " + inputFrameCount + "* inputAvailable(): " + bytesRead + ", '" + transformFromByteArray2(theInputData, 0, 8));
		if (bytesRead > 8) System.out.println(transformFromByteArray2(theInputData, 8, 20));
		if (bytesRead > 28) System.out.println(transformFromByteArray2(theInputData, 28, 20) + "'");
		if (bytesRead > 48) System.out.println(transformFromByteArray2(theInputData, 48, bytesRead - 48) + "'");	
	} 
			
	// Reports that arrive while the device is disabled are dropped without touching the buffer.
	if (!deviceEnabled)
		return;
		        
	if (bytesRead < 1)
	   return;
			
	stateChanged = false;
	
	if (stateBytes == null)
	   stateBytes = new byte[statusBufferLength];
	
	// The buffer holds 480 bytes. A report that would overflow it is not stored; instead all
	// buffered, unprocessed data is discarded and both frame positions start again at 0.
	try
	{
	   inputReportBuffer.put(theInputData,0, bytesRead);
	}
	catch (BufferOverflowException e)
	{
        this.writeTraceInformation("Uups, a BufferOverflowException at byte: ", inputReportBuffer.position());
        inputReportBuffer.clear();
		
        if (debugInternThread)
        {
            System.out.println("clear input report buffer");
        }

		outputFramePos = 0;
		inputFramePos = 0;
	}

}

/**
 * Compares len bytes from outputFramePos with stateBytes using absolute reads. A changed byte 1
 * sets receiveACK from bit 0x20, a changed byte 26 sets errorCode, and any other changed byte
 * except 27 sets stateChanged; unchanged bytes leave the reset values from the start.
 * outputFramePos advances once per compared byte, so one call consumes one frame.
 */
private void checkState(ByteBuffer state, int len)
{	
	int i = 0;
	int startPosition = state.position();
	byte value = 0;
	stateChanged = false;
	receiveACK = false;
   
		// Comparing the new input values with the state array
		for (i = 0; i<len; i++)
		{
        	
			value =  state.get(outputFramePos);	

		if (stateBytes == null)
     		   break;
    	    	
    	   // The probe read ends the loop when stateBytes is shorter than len, so outputFramePos
    	   // advances only by the bytes actually compared.
    	   try 
		{
       			byte b = stateBytes[i];    
       }
       catch (ArrayIndexOutOfBoundsException e1)
    	   {
                  this.writeTraceInformation("Uups, a ArrayIndexOutOfBoundsException at stateBytes[" + i + "]");
           break;
    	   }
       catch (IndexOutOfBoundsException e2)
		 {
                  this.writeTraceInformation("Uups, a IndexOutOfBoundsException at stateBytes[" + i + "]");
        	   break;
		 }
    	   if (value != stateBytes[i])
    	   {      
		
    		  if(debugInternData) 
        	   {	              
        	     	System.out.println("Changed state byte: " + (i + 1) + " from '" + 
                           		   transformFromByteArray2(stateBytes, i, 1) + "'" +
                           		   " --> '" + transformFromByteBuffer(state, outputFramePos, 1) + "'");
        	   }
                
            if (i == 1)
            {                    		              
                    if ((state.get(outputFramePos) & 0x20) > 0)
                    {
						receiveACK = true; // ACK
                    }
                    else if ((state.get(outputFramePos) & 0x20) == 0)
                    {
               	     receiveACK = false;
                    }
            }     
            else if (i == 26)
            {
                // byte 26 holds the error code
                errorCode = (value == 0) ? -1 : value;
            }     
            else if (i != 27)
            {
               // byte 27 is not treated as a state change
               stateChanged = true;
            }
		}
        
        outputFramePos++;
	}
	
	// An acknowledgement frame is compared but not stored, so stateBytes keeps the last real
	// status frame. Otherwise 48 bytes from the frame start replace it, and too few remaining
	// bytes produce only a trace.
	if (!receiveACK)
	{
	    state.position(startPosition);
	    
	    try
	    {
	           state.get(stateBytes, 0, 48);
           }
           catch (BufferUnderflowException e)
           {
               this.writeTraceInformation("Uups, a BufferUnderflowException at state position: " + state.position());
           }
	    
	}
	
	if (debugInternData)
	{
	   System.out.println("checkStateSEL exit; ACK=" + receiveACK + "; stateChanged=" + stateChanged +
	                      "; inputFramePos=" + inputFramePos + "; outputFramePos=" + outputFramePos);
	}
	
	// The caller reads the new outputFramePos back from this position.
	state.position(outputFramePos);
		
}

/**
 * Sends exactly 16 bytes: the first 16 of buffer are copied into a zeroed report and written with
 * the given timeout, so buffer must hold at least 16 bytes. The driver result is returned
 * unchanged: positive on success, or a negative native code such as those traced in claim.
 */
public int writeUSB(byte[] buffer, int bufferSize, int timeOut)
{
   int ret = 0;
   int k, i;
   byte[] outputReport = new byte[16];

   int bufferLen = 16;
   int bufferNumber;
   
   i = 0;
   while (i < 16)
      outputReport[i++] = 0;
   
   bufferNumber = bufferSize / bufferLen;
   
   for (k = 0; k < bufferLen; k++)
   {
      outputReport[k] = buffer[k];
   }
      
   this.writeTraceInformation("     writeUSB ---> " + bufferSize + "/" + timeOut + "/" + 16 + "/" + bufferLen +
                              "/" + bufferNumber + "; data='" + transformFromByteArray2(outputReport, 0, bufferLen) + "'");

   ret = hidDev.write(outputReport, bufferLen, timeOut);


   if (debugIntern) System.out.println("WRITE to USB returns: " + ret);

   return ret;
}

/**
 * Fills only bytes 0 and 1, then pauses 200 ms; the caller writes the report.
 */
private void setPoleLightCommand(byte[] buffer, int onOff, int color)
{
    buffer[0] = (byte) color;
    buffer[1] = (byte) onOff;
   
   try
   {
      Thread.sleep(200);
   }
   catch (InterruptedException ex)
   {}
}


//MEI: Media Entry Indicator

//arrangement in the buffer: command/frequency/MEI bits

private int setMEISwitchCommand(byte[] buffer, int no, String frequency,String additionalCommand)
{
	// Returns 1 when the text is longer than 4 characters and 0 otherwise. The MEI number comes
	// from no, not from the text, and device command 6 is always used. For example, no 5 with
	// frequency "2" gives bytes 6, 2 and 4.
	int i = 0;
	int[] meiToSet = {0x0,0x0};
	int len = additionalCommand.length();
	Integer number;
	
	if (len > 4)
	    return 1;

	if (len == 4)
		i = 2; 								
	else
		i = 1;
	
	number = new Integer(no);
	
	meiToSet = generateMEIBits(frequency, number, !frequency.equals("A"));
	this.writeTraceInformation("directIO; MEI_SWITCH: " + ( number )+ " " + generateFrequenceText(meiToSet[0]));	
		
	buffer[0] = 6;
	buffer[1] = (byte) meiToSet[0];
	buffer[2] = (byte) meiToSet[1];
	
	try
	{
	   Thread.sleep(200);
	}
	catch (InterruptedException ex)
	{}   
    return 0;
}

/**
 * Every trace goes to the logger at debug level and, with debugIntern, also to stdout.
 */
private void writeTraceInformation(String text)
{
    // also print to stdout when internal debugging is on
    if (debugIntern)
    {
        System.out.println(text);
    }
    logger.debug(text);
}

/**
 * The value is appended directly to the text; for example, ("directIO; command = ", 11) logs
 * "directIO; command = 11".
 */
private void writeTraceInformation(String text, int value)
{
	// also print to stdout when internal debugging is on
    if (debugIntern)
    {
        System.out.println(text + value);
    }
    logger.debug( "%s%d", new Object[]{text, Integer.valueOf(value)});
}

private void writeTraceInformation(String text, boolean value)
{
	// also print to stdout when internal debugging is on
	if (debugIntern)
	{
		System.out.println(text + value);
	}
	logger.debug( "%s%b", new Object[]{text, Boolean.valueOf(value)});
}

protected static String transformFromString	(String	s1,	int	offset,	int	len){
        // Works like transformFromByteBuffer, but on the characters of a string, keeping only the
        // low eight bits of each char; for example, "AB" gives "41 42 ".
        StringBuffer    sb = new StringBuffer() ;
        int                             i, val ;
        String                  s ;
        if (s1==null)
                return "<null>" ;
        for (i = offset; i < offset+len; i++){
                        val     = (s1.charAt(i) & 0xFF);
                        s       = Integer.toHexString(val) ;
                        if (s.length() == 1) sb.append("0") ;
                        sb.append(s) ;
                        sb.append(" ") ;
                    }
                        return  sb.toString();
    } //transformFromString



   
   /**
    * Each of these helpers creates a new calendar, so getCurrentTime reads its four fields at
    * slightly different instants.
    */
   public int getCurrentTimeMilliseconds()
   {
       GregorianCalendar cal = new GregorianCalendar();
       
       return cal.get(GregorianCalendar.MILLISECOND);
   }
   
   public int getCurrentTimeSeconds()
   {
       GregorianCalendar cal = new GregorianCalendar();
      
       return cal.get(GregorianCalendar.SECOND);
   }
   
   public int getCurrentTimeMinutes()
   {
       GregorianCalendar cal = new GregorianCalendar();
       
       return cal.get(GregorianCalendar.MINUTE);
   }
   
   public int getCurrentTimeHoures()
   {
       GregorianCalendar cal = new GregorianCalendar();
       
       // HOUR is the 12-hour field, so values run from 0 to 11.
       return cal.get(GregorianCalendar.HOUR);
   }
   
   /**
    * Fields are not zero-padded; for example, 3:07:05.042 is returned as "3:7:5:42".
    */
   public String getCurrentTime()
   {
       String s;
       
       s = Integer.toString(getCurrentTimeHoures());  
       s = s + ":" + Integer.toString(getCurrentTimeMinutes());
       s = s + ":" + Integer.toString(getCurrentTimeSeconds());
       s = s + ":" + Integer.toString(getCurrentTimeMilliseconds());
       
       return s;
   }
   
  protected void prepareAndFireErrorEvent(int errCode, int errCodeExt){
		// Called on the read thread, which stores the event in its errE together with its
		// errResponse. Delivery polls every 100 ms until the event queue is empty, events are not
		// frozen and the device is enabled with data events on. Firing clears dataEventEnabled
		// and, with autoDisable, disables the device. The loop ends without firing once the thread
		// is told to finish.
		asyncReadThread.errE = new ErrorEvent (callbacks.getEventSource(), errCode, errCodeExt, 
				                                JposConst.JPOS_EL_INPUT, asyncReadThread.errResponse);
		do{
			if (getNumberOfEvents() == 0 && !freezeEvents && deviceEnabled && dataEventEnabled){
				dataEventEnabled = false ; // disable data event firing
				if (autoDisable) deviceEnabled = false ;
				callbacks.fireErrorEvent (asyncReadThread.errE) ;
				if (debug) System.out.println("nach event: errorLocus = " + asyncReadThread.errE.getErrorLocus() + ", errorResponse = " +  asyncReadThread.errE.getErrorResponse());
				return ;
			}else{
				try{Thread.sleep(100);}catch(InterruptedException ie){}
			}
		}while(!asyncReadThread.threadShouldFinish);
  }
  
   /**
    * Input reader thread for the status reports of the device;
    * also holds the queue of asynchronous sound jobs.
    */
  
   class WNSpecialElectronicUSBReadThread extends Thread
   {
/**
 * State shared with the service: threadShouldFinish stops run, jobs is the sound job queue guarded
 * by this thread object's monitor, and errE with errResponse hold the ErrorEvent that
 * prepareAndFireErrorEvent fires.
 */
WNSpecialElectronicUSB ds;
 boolean threadShouldFinish = false;
 int jobIndex = 0;
 boolean is_clearOutput = false;
 /**
  * IDs handed out by putJob start at 1 and increase by one for each job.
  */
 private int CurrentOutputID = 1;
 Vector      jobs = new Vector(30);



 ErrorEvent errE = null;

 int errResponse = JposConst.JPOS_ER_CLEAR;

/**
 * A queued sound request: c cycles, w milliseconds between cycles and its output ID.
 */
class Job
{
 int ID;
 int c,w;
 Job(int c, int w)
 {
  this.c= c;
  this.w= w;
  this.ID= CurrentOutputID++;
 }
}



/**
 * Queues a job, wakes a thread waiting on this object and marks the service busy; returns the
 * job's ID.
 */
public synchronized int putJob(int c, int w)
{
 Job J = new Job(c,w);
 jobs.addElement(J);
 notify();
 ds.state= JposConst.JPOS_S_BUSY;
 if (debugIntern) System.out.println("putjob: cycles = "+c+", waittime = " + w + ", ID = " + J.ID + ", jobs = "+jobs.size());
	return J.ID;
}

/**
 * Removes and returns the oldest job, or null when the queue is empty.
 */
public synchronized Job getJob(){

   if (jobs.isEmpty()) return null;

   Job j= (Job) jobs.firstElement();
   jobs.removeElementAt(0);
   return j;
}


public synchronized int getNumberOfJobs(){
   return jobs.size();
}


/**
 * Drops all queued jobs and sets the service state back to idle; is_clearOutput records that a
 * clear happened.
 */
public synchronized void clearAll(){

   is_clearOutput = true;
   jobs.removeAllElements();

   ds.state= JposConst.JPOS_S_IDLE;
   if (debugIntern) System.out.println("ClearAll: is_clearOutput = "+is_clearOutput);
}


/** Creates the read thread; readBufferSize is not used.
*/
     WNSpecialElectronicUSBReadThread(WNSpecialElectronicUSB ds, int readBufferSize){
         this.ds = ds;
         threadShouldFinish = false;
         
         
     }//WNSpecialElectronicUSBReadThread() constructor

    /**
     * Loops until threadShouldFinish is set. While disconnected, it tries to open the handle about
     * once a second. While connected, it reads one input report with a 1000 ms timeout, appends it
     * and processes one 48-byte frame through checkState, then turns the result into busy-flag
     * updates, ErrorEvents and StatusUpdateEvents. A -10 read result marks the device
     * disconnected, and -2 or -3 cause an immediate reopen.
     */
    @Override
    public void run(){

        
        int ret;
        byte[] usbBuffer = new byte[96];
        int timeout = 1000;
        int err = 0;
        if (debugIntern)
        {
        	System.out.println("WNSpecialElectronicUSB thread starts !");
        	
        }
        while (!threadShouldFinish){

         if (!deviceIsConnected)
         {
            // try the open of the device        
            if (hidDev != null){
                if (!hidDev.isOpened())
                {
                    ret = hidDev.open();    
                }
                else
                {
                   ret = 0;
                }
                
           
               // After a successful open the thread waits 1 s before reporting power online and
               // treating the device as connected.
               if (ret >= 0)
               {
			    	try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e1)
					{
						//ignored
					}
             writeTraceInformation("WNSpecialElectronicUSB ReadThread: device connected!"+ret );
                     if(powerNotify == JposConst.JPOS_PN_ENABLED){
                     if (ds.powerState != JposConst.JPOS_PS_ONLINE){
                     ds.powerState = JposConst.JPOS_PS_ONLINE;
                     ds.putEvent (new StatusUpdateEvent (callbacks.getEventSource(), ds.powerState), null);
                     }
                     }
 					ds.deviceIsConnected = true;
        
               }
               else
               {
                  //deviceIsConnected still false
                  try {Thread.sleep(1000);}    
                  catch(InterruptedException e) {
                  }               
               }
            }
         }//device NOT connected
         else 
         {
            // device is connected, so look for inputreport
            if (debugInternThread)System.out.println("Thread: DEVICE IS CONNNECTED! (Loop starts) ");
            
            ret = 1;//for loop only
            ds.receiveACK = false;

            // When exactly one unprocessed frame is buffered, no new report is read, and ret = 1
            // makes the code below process that frame.
            if (outputFramePos != inputFramePos && outputFramePos + 48 == inputFramePos)
            {
               // a complete frame is still buffered: no read
            }
            else
            {
               if (hidDev != null){
               ret = hidDev.read(usbBuffer, statusBufferLength, timeout);
               }
               if (debugInternThread) System.out.println("Thread: hidDev.read ! ret= " + ret);
            }//else 
            
            if(threadShouldFinish)
            {
               break;
            }
            
            // A read result of 0 matches neither branch, and the loop simply reads again.
            if (ret < 0)
            {   
               //try to reconnect the device 
               if (ret == -10){
               writeTraceInformation("WNSpecialElectronicUSB ReadThread: device disconnected!" );
               if (ds.hidDev.isOpened())
               {
                  ds.hidDev.close();
               }
      	       if(ds.powerNotify == JposConst.JPOS_PN_ENABLED){
                  if (ds.powerState != JposConst.JPOS_PS_OFF_OFFLINE){
            	     ds.powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                     ds.putEvent (new StatusUpdateEvent (callbacks.getEventSource(), ds.powerState), null);
                  }//if
      	   }//if
      	   ds.deviceIsConnected = false;
			// The offline state is recorded only with CIM enabled and power reporting available.
			if (ds.getCIMData && ds.jcim != null &&  capPowerReporting != JposConst.JPOS_PR_NONE)
				ds.jcim.addMonitoringEntry(4, 108, 0, "ToneIndicator is offline", "device disconnected");
               } //native read failed
		          else if (ret == -3 || (ret == -2)){
				       	// -2 and -3 close and reopen the handle without clearing
				       	// deviceIsConnected, then pause 200 ms.
				       	if (ds.hidDev.isOpened())
				       	{
				       	   ds.hidDev.close();
				       	}
		            	ret = ds.hidDev.open() ;
		            	if(ret >= 0){
		            	ds.setupPhysicalNames();
		            	}
		               try {
		                  Thread.sleep(200);
		               } catch(InterruptedException e) {
		               }               
              
               } 

            } 
            else if (ret > 0)
            {
               if(debugInternData)System.out.println("ret = " + ret + "; inputFramePos=" + inputFramePos + "; outputFramePos=" + outputFramePos);
               
               if (outputFramePos != inputFramePos && outputFramePos + 48 == inputFramePos)
               {
                   // a complete frame is still buffered: nothing new to add
               }
               else
               {
                   // When a complete frame was still waiting, no read was done, so nothing new is
                   // appended.
                   ds.inputAvailable(usbBuffer, ret);
               }
               
               // checkState works on absolute offsets from outputFramePos. Saving and restoring
               // the write position keeps later puts appending after the data already stored.
               inputFramePos = inputReportBuffer.position();
               inputReportBuffer.position(outputFramePos);
               ds.checkState(inputReportBuffer, 48);
               outputFramePos = inputReportBuffer.position();
               inputReportBuffer.position(inputFramePos);
               ByteBuffer bb= inputReportBuffer;

               writeTraceInformation("inputReportBuffer ---> " + transformFromByteBuffer(bb, 0, 48));
              
                // Every processed frame, acknowledgement or not, ends a pending busy wait in
                // directIO.
                if (deviceIsBusy)
                {
                   if (debugInternThread)System.out.println("N O T I F Y   response received, deviceIsBusy=" + ds.deviceIsBusy);
                
                   synchronized(commandIsBusy1)
                   {
                       ds.deviceIsBusy = false;
                   }     
                  
                   synchronized(commandIsBusy)
                   {
                      commandIsBusy.notify();
                   }
                }
                  
                // Bit value 8 of byte 28 sets integratedControlUnit_OperatorPanel on every changed
                // frame that is not an acknowledgement.
                if (ds.stateChanged && !ds.receiveACK)
                {
                    if((ds.stateBytes[28] & 1) > 0)                        
                    {
                    }
                    
                    if ((ds.stateBytes[28] & 2) > 0)
                   	{
                    }
                    
                    if ((ds.stateBytes[28] & 4) > 0)
                    {
                    }
                    
                    if ((ds.stateBytes[28] & 8) > 0) 
                    {
                       ds.integratedControlUnit_OperatorPanel = true;
                    }
                    else
                    {
                       ds.integratedControlUnit_OperatorPanel = false;
                    }
                }
                
                // Error codes 2 and 3 are consumed here (errorCode reset to -1) and fired as
                // ErrorEvents with JPOS_E_EXTENDED and the code as the extended value. Code 1
                // marks the device busy, -1 allows status events, and any other code leaves
                // errorCode as it is.
                err = ds.errorCode;
                
                if (err > 1 && err < 4){
      				ErrorEvent errE = new ErrorEvent (callbacks.getEventSource(), JposConst.JPOS_E_EXTENDED, err, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR) ;
      				
					ds.errorCode = -1;
      				
                    if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
      				prepareAndFireErrorEvent(JposConst.JPOS_E_EXTENDED, err) ;
      				ds.deviceIsBusy = false;
      				
      			 }
      			 else if (err == 2)
      			 {
      			    
                    this.errE = new ErrorEvent (callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, err, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR) ;
                    
                    if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: command not valid");
                    
               	    if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
               	     prepareAndFireErrorEvent(JposConst.JPOS_E_EXTENDED, err) ;
               	     ds.deviceIsBusy = false;
               	}
      			 else if (err == 3){
      			  
                    this.errE = new ErrorEvent (callbacks.getEventSource(), JposConst.JPOS_E_ILLEGAL, err, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR) ;
                    
                    if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: parameter not valid");
                    
					 if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: ErrorEvent");
					 
					 prepareAndFireErrorEvent(JposConst.JPOS_E_EXTENDED, err) ;
					 ds.deviceIsBusy = false;
                 }
                 else if (err == 1)
                 {
                    if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: device is busy");
               
                    synchronized(commandIsBusy1)
                    {
                        ds.deviceIsBusy = true;
                    }     
                    
                 }
                 else if (ds.errorCode == -1)            
                 {
                     // One StatusUpdateEvent with status value 2 is queued for each changed frame
                     // that is not an acknowledgement.
                     if (ds.stateChanged && !ds.receiveACK)
                     {
                        // StatusUpdateEvent - BEGIN
                        StatusUpdateEvent statusE = new StatusUpdateEvent (callbacks.getEventSource(), 2);
    
                        dataCount++ ;
                        eventCount++ ;    
                                 
                        if (debugInternThread)System.out.println("*Frame " + eventCount + "* WNSpecialElectronicUSBReadThread: putEvent --> 'StatusUpdateEvent'; dataCount=" + dataCount);
                        
                        ds.putEvent (statusE, null);    
     
                        dataCount-- ;  
                     }
    
                    if (ds.deviceIsBusy)
                    {
                       if (debugInternThread)System.out.println("N O T I F Y   response ERROR_NO_ERROR received, deviceIsBusy=" + ds.deviceIsBusy);
                    
                       synchronized(commandIsBusy1)
                       {
                           ds.deviceIsBusy = false;
                       }     
                      
                       synchronized(commandIsBusy)
                       {
                          commandIsBusy.notify();
                       }
                    }
                 }            
                
                // When every buffered byte has been processed, the buffer and counters start again
                // at 0, which keeps the 480-byte buffer from filling up.
                if (inputFramePos == outputFramePos)
                {
                     inputReportBuffer.clear();
                     outputFramePos = 0;
                     inputFramePos = 0;
                     eventCount = 0;
                     inputFrameCount = 0;
                }
                else if (inputFramePos > outputFramePos)
                {
                   if (debugInternThread)System.out.println("WNSpecialElectronicUSBReadThread: inputFramePos="+inputFramePos+"; outputFramePos="+outputFramePos);
                }   
            }//else   
         }//else: device is connected
         
      }//while(!threadShouldFinish)

          writeTraceInformation("WNSpecialElectronicUSB ReadThread ends! threadShouldFinish= " +   threadShouldFinish);
    }//run
	
}//class

	/**
	 * Records the exception as a CIM monitoring entry when CIM is on, then hands it to the base
	 * class implementation.
	 */
	@Override
	protected void traceAndThrowJposException(JposException je) throws JposException {
		if (getCIMData && jcim != null){
            jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage());
        }
		super.traceAndThrowJposException(je);
	}

    /**
     * Sends the watchdog setup command periodically while enabled and one cancel command when
     * finishing. finishWatchdogThread is volatile because setDeviceEnabled and release set it from
     * another thread.
     */
    private class WNSpecialElectronicWatchdogThread extends Thread {
            private WNSpecialElectronicUSB wt;
            volatile boolean        finishWatchdogThread = false ;
            private byte[] sendBuffer;
          
            WNSpecialElectronicWatchdogThread( WNSpecialElectronicUSB wt, int writeBufferSize ){
                 this.wt = wt ;
                 finishWatchdogThread = false ;
                 sendBuffer = new byte[writeBufferSize];
            }

            @Override
            public void run(){
					// Times are sent as tenths of the configured values, high byte first; for
					// example, the defaults 120 and 10 give delayTime 12 (0x00, 0x0C) and
					// rebootTime 1 (0x00, 0x01).
					int delayTime = 0xffff & (wt.watchdogDelayTime / 10);
					int rebootTime = 0xffff & (wt.watchdogRebootTime / 10);
					//init Command 
					sendBuffer[0] = 3 ;
					sendBuffer[1] = (byte)((rebootTime >> 8) & 0xff); //high byte RebootTime
					sendBuffer[2] = (byte)((rebootTime & 0xff));      //low byte RebootTime 
					sendBuffer[3] = (byte)((delayTime >> 8) & 0xff); //high byte WatchdogTime 
					sendBuffer[4] = (byte)((delayTime & 0xff));      //low byte WatchdogTime
					WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread started (delayTime=" + delayTime + ", rebootTime=" + rebootTime +  ")");				

                    while( ! finishWatchdogThread ){
                        // Nothing is written while the read thread reports the device as
                        // disconnected, but the loop still waits the normal interval.
                        if( wt.deviceIsConnected ){
                            WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread send command...");
                            int ret = wt.writeUSB( sendBuffer, 16, 2000) ;
                            WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread send command returns " + ret);
                        }
                        synchronized( this ){
                          // The flag is checked again under the monitor, so a finish request that
                          // notified before this wait is not lost. The interval is
                          // watchdogDelayTime * 200 ms, which is 24000 ms for the default 120.
                          if( ! finishWatchdogThread   ){
                            try{ 
                                this.wait( wt.watchdogDelayTime * 200 ); // time between watchdog sets in milliseconds
                            }catch( InterruptedException ie ){
                            }
                          }
                        }      
                    }
					//send cancel watchdog command
                    sendBuffer[0] = 3 ;
                    // The cancel command uses the same command byte 3 with fixed time bytes; its
                    // write result is only traced.
                    sendBuffer[1] = 0x0 ;
                    sendBuffer[2] = 0x1 ;
                    sendBuffer[3] = (byte)0xff ;
                    sendBuffer[4] = (byte)0xff ;
                    WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread send cancel command...");
                    int ret = wt.writeUSB( sendBuffer, 16, 2000) ;
                    WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread send cancel command returns " + ret);
                    WNSpecialElectronicUSB.this.writeTraceInformation("WatchdogThread stopped");
            	}
    }

} //class
