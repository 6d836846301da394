/*
 * Implements a JavaPOS ToneIndicator service for a USB IO box. Besides playing tones through
 * Beeper, it switches a pole light and MEI outputs by sending feature reports through the dcal
 * device. open reads the configuration and maps each MEI name to an index from 0 to 7; claim
 * reserves the device, and setDeviceEnabled(true) attaches the input listener and starts the event
 * thread and a sound worker thread, which sound and most directIO commands need. sound either
 * plays on the caller's thread through performSound or queues a job that the worker plays and
 * reports with an OutputCompleteEvent; clearOutput and soundImmediate stop playback through the
 * volatile clearRunningJob flag. directIO commands go through doSetLedColor, setLedState and
 * setMEIState, keep the color flags and the selStatusBytes mirror in step and report changes
 * through fireEvent, while the input listener writes the coupon byte of the same mirror under its
 * monitor.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.ByteHelper;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/******************************************************************************
 * 								CLASS WNIOBoxNCR
 * JavaPOS Device Service for USB NCR IOBox.
 ******************************************************************************/

public class WNIOBoxNCR
    extends WNBaseServiceWNLoggerBased
    implements ToneIndicatorService113
{

    public static final String SVN_REVISION = "$Revision: 31653 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2016-08-17 14:20:42#$";



    /**
     * Read once at class load from the system property WNJavaPOS.debug.ds.IOBoxNCR_Intern; when
     * true, directIO MEI_SWITCH and the sound worker print extra lines to standard output.
     */
    static boolean debugIntern = Boolean
        .getBoolean( "WNJavaPOS.debug.ds.IOBoxNCR_Intern" );

    /**
     * Logger module name handed to the base class by the no-argument constructor.
     */
    private static final String traceModule = "DS-WNIOBoxNCR";

    /**
     * Pause in milliseconds that doSleep takes after most pole light and MEI commands, so
     * consecutive feature reports reach the device spaced apart.
     */
    private static final int INTERCOMMAND_INTERVAL = 100;


    /**
     * Positions in selStatusBytes that GET_STATE callers read: byte 0 holds the coupon state (0 or
     * 0x10), byte 6 the red, yellow or green bit and byte 4 the white bit.
     */
    private static final int COUPON_STATUS_BYTE_INDEX = 0;
    private static final int POLELIGHT_STATUS_BYTE_INDEX = 6;
    private static final int POLELIGHT_WHITE_STATUS_BYTE_INDEX = 4;

    /**
     * Status bits mirrored into selStatusBytes for each color. They are status values only and
     * differ from the command bytes setLedState sends; for example, white is sent as 0x01 but
     * mirrored as 0x10 in byte 4.
     */
    private static final byte POLELIGHT_STATUS_BYTE_RED_ON = 0x02;

    private static final byte POLELIGHT_STATUS_BYTE_GREEN_ON = 0x08;

    private static final byte POLELIGHT_STATUS_BYTE_YELLOW_ON = 0x04;

    private static final byte POLELIGHT_WHITE_STATUS_BYTE_WHITE_ON = 0x10;


    /** Enum with polelight colors.
     */
    
    public enum LED_STATE
    {
        /**
         * Each value maps to one command byte in setLedState, and doSetLedColor clears the flags
         * of the other colors when it switches one on.
         */
        OFF,
        GREEN_ONLY,
        RED_ONLY,
        YELLOW_ONLY,
        WHITE_ONLY,
    }

    

    /**
     * Mirror of device status that directIO GET_STATE and GET_CONFIG_COMMAND copy out. directIO,
     * doSetLedColor and the input listener write it while holding this array's monitor, and the
     * copies are made under the same monitor, so a reader sees a whole update.
     */
    private byte[] selStatusBytes = new byte[48]; // array with response bytes containing the current status

    /**
     * Device handle created in open and closed and set to null in close, or in open when an MEI
     * configuration value is rejected; claim, enable, listeners and every feature report go
     * through it.
     */
    private IRetailDevice dcal = null;

    /**
     * A single listener instance, so the object added by setDeviceEnabled(true) is the same one
     * setDeviceEnabled(false) removes.
     */
    private DCALEventListener dcalEventListener = new DCALInputListener();


    /**
     * Color flags kept in step by doSetLedColor, which sets one and clears the other three; the
     * off commands send OFF only when their own flag is set.
     */
    private boolean isRedOn = false; // flag indicate whether the red light is switched

    private boolean isGreenOn = false; // flag indicate whether the green light is switched

    private boolean isYellowOn = false; // flag indicate whether the yellow light is switched
    
    private boolean isWhiteOn = false; // flag indicate whether the white light is switched

    /**
     * Logical MEI names looked up in the configuration in open; the position in this array pairs
     * each name with the old name at the same position in meiArrayOldName.
     */
    private String[] meiArray =
        {
          "MEI_COIN_ACCEPTOR", "MEI_COIN_DISPENSER", "MEI_NOTE_ACCEPTOR",
          "MEI_NOTE_DISPENSER", "MEI_RECEIPT_PRINTER", "MEI_EFT_UNIT",
          "MEI_COUPON_BIN", "MEI_SWIPE_UNIT"
        };
    
    /**
     * Old names for the first seven entries of meiArray, in the same order: COININ pairs with
     * MEI_COIN_ACCEPTOR and AZM with MEI_NOTE_DISPENSER, while MEI_SWIPE_UNIT has no old name.
     */
    private String[] meiArrayOldName =
    {
      "COININ", "COINOUT", "BIM",
      "AZM", "BON", "PIN",
      "TICKETIN"
    };

    /**
     * Filled in open: maps both the logical and the old name of each configured MEI to its index
     * from 0 to 7, which setMEIState places in the command; names with no entry are skipped by
     * setMEIState.
     */
    private Map<String, Integer> meiMap = new HashMap<String, Integer>();

    /**
     * Read from the sensorEvents configuration value in open; fireEvent uses it to choose between
     * DirectIOEvents and plain StatusUpdateEvents.
     */
    private boolean fireSensorEvents = false; // flag indicate whether the state changes are fired as DirectIOEvents

    /**
     * Monitoring adapter, created in open only when getDMIInfo is configured and the adapter
     * reports itself enabled; each monitoring call checks it for null together with getCIMData.
     */
    private JavaCIMAdapter jcim = null;

    /**
     * Set from the getDMIInfo configuration value, and cleared again in open when the adapter
     * class or its getEnabled method is not available.
     */
    private boolean getCIMData = false;

    /**
     * Last tracked DirectIOEvent; fireEvent uses it to queue an off event for the previous light
     * when a different event number follows.
     */
    private DirectIOEvent previousDioe;

    /**
     * Configuration entry for service.ToneIndicator.<logicalName>, loaded in open.
     */
    private OSServiceConfiguration serviceConfiguration;


    /**
     *  asynchronous thread to stream out tones (Jobs)
     */
    private WNIOBoxSoundAsyncThread asyncThread = null;

    /**
     * Set by soundImmediate and clearOutput and reset by sound. performSound checks it before and
     * after each tone and wait, so a running sound stops within one step; it is volatile because
     * the worker thread reads it while the application thread writes it.
     */
    private volatile boolean clearRunningJob;

    // variables
    private boolean asyncMode;

    /**
     * Set to true in initializeMembers and not written elsewhere in this class, so performSound
     * and soundImmediate take the pitch from tone1Pitch and tone2Pitch.
     */
    private boolean capPitch;

    /**
     * False: the volume properties are stored, but sound and soundImmediate do not read them.
     */
    private boolean capVolume;

    /**
     * Milliseconds between tone 1 and tone 2. The setter accepts any value; sound and
     * soundImmediate reject a negative one when they run.
     */
    private int interToneWait;

    /**
     * Tone durations in milliseconds; soundImmediate rejects a duration above 65535, while
     * performSound passes the value to beep as stored.
     */
    private int tone1Duration;

    /**
     * Tone pitches; soundImmediate skips a tone whose pitch is 0 or less, while performSound plays
     * it with the stored value.
     */
    private int tone1Pitch;

    private int tone1Volume;

    private int tone2Duration;

    private int tone2Pitch;

    private int tone2Volume;

    /**
     * Static, so it is shared by all instances; each initializeMembers call sets it to 880, and
     * soundImmediate uses it as the frequency only when capPitch is false.
     */
    private static int DEFAULT_FREQUENCY;

    // this parameter is currently not handled by the service
    private int melodyVolume = 100;

    // version number of this device service
    private int deviceServiceVersion = 0;

    /**
     * Text returned by getDeviceServiceDescription and written to the monitoring inventory in
     * open.
     */
    private String deviceServiceDescription;


    /**
     * Constructor.
     */
    public WNIOBoxNCR ()
    {
        // Both constructors pass true to the base class and then reset all members, so a new
        // instance starts in state JPOS_S_CLOSED.
        super( traceModule, true );
        initializeMembers();
    }



    /**
     * Constructor.
     */
    public WNIOBoxNCR ( WNLogger loggerArg )
    {
        // Variant that hands the base class a caller-supplied logger instead of the traceModule
        // name.
        super( loggerArg, true );
        initializeMembers();
    }



    /*************************************************************************
     * initialize common and IOBox specific members with default
     * values.
     *************************************************************************/
    private void initializeMembers ()
    {
        // mandantory common members, a subset of all supported
        deviceServiceDescription =
            "Example Retail Systems JavaPOS ToneIndicator Device Service for USB NCR IOBox, $Revision: 31653 $, $LastChangedDate:: 2016-08-17 14:20:42#$, (C) Example Retail Systems 2016";
        // Byte 28 of the status mirror starts at 1; nothing else in this class writes that byte,
        // so GET_STATE returns it unchanged.
        selStatusBytes[28] = 1;

        // close also calls this method, so a closed service returns to its constructed state; the
        // color flags are cleared here without sending any command to the device.
        isRedOn = false;
        isGreenOn = false;
        isYellowOn = false;
        isWhiteOn = false;
        

        // Power reporting is not supported; setPowerNotify relies on this to reject any value but
        // JPOS_PN_DISABLED.
        capPowerReporting = JPOS_PR_NONE;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;
        // checkIsOpened tests for JPOS_S_CLOSED, so every method it guards fails until open sets
        // JPOS_S_IDLE.
        state = JPOS_S_CLOSED;
        autoDisable = false;
        dataCount = 0;
        dataEventEnabled = false;
        callbacks = null;
        claimed = false;

        // mandatory ToneIndicator specific members
        asyncMode = false;

        capPitch = true;
        capVolume = false;
        interToneWait = 0;
        tone1Duration = 0;
        tone1Pitch = 0;
        tone1Volume = 0;
        tone2Duration = 0;
        tone2Pitch = 0;
        tone2Volume = 0;
        DEFAULT_FREQUENCY = 880;

        // Cleared so that a new or reopened service can play sound; sound also resets it before
        // each call.
        clearRunningJob = false;
    }



    /************************************************************************
     * T O N E I N D I C A T O R   S P E C I F I C   M E T H O D S
     ************************************************************************/


    /**
     * Starts a series of sound cycles, specified
     * by numberOfCycles, modulated by inter-sound wait.
     */

    public void sound ( int numberOfCycles , int interSoundWait )
            throws JposException
    {
        writeTraceInformation("sound(numberOfCycles = "+numberOfCycles+", interSoundWait = " + interSoundWait +")" );
        // Claim and enable are both required. In async mode, enabling is what creates asyncThread,
        // so putJob below always has a thread to call.
        checkIsClaimed();
        checkIsEnabled();

        // numberOfCycles must be positive or -1, which repeats until stopped; 0 or -2, for
        // example, are rejected with JPOS_E_ILLEGAL.
        if ( (numberOfCycles <= 0) && (numberOfCycles !=  -1))
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "sound: illegal value "
                                            + numberOfCycles + " of numberOfCycles" ) );

        // In synchronous mode, a -1 loop would end only when asyncThread.shouldFinish is set,
        // which happens in setDeviceEnabled(false) on the application's side, so the value is
        // rejected instead.
        if ( !asyncMode && (numberOfCycles == -1))
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));

        // interToneWait is checked here rather than in its setter, because setInterToneWait stores
        // any value.
        if ( interSoundWait < 0 || interToneWait < 0 )
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "sound: illegal value of a tone waiting parameter" ) );

        // Reset before starting, so an earlier soundImmediate or clearOutput does not make
        // performSound return at once; in async mode the flag applies to whatever the worker plays
        // next.
        clearRunningJob = false;
        // Synchronous mode plays every cycle on the caller's thread before returning and ignores
        // the result; async mode queues a job and returns its id as outputID, which the worker
        // later reports in an OutputCompleteEvent.
        if (!asyncMode) {
            // synchronous mode
            performSound(numberOfCycles, interSoundWait);
        } else {
            // asynchronous mode
            outputID = asyncThread.putJob( numberOfCycles, interSoundWait );
        }
        writeTraceInformation( "sound() returns." );
    }



    /**
     * Clears pending asynchronous output and sounds tone 1 and tone 2 once.
     */
    public void soundImmediate () throws JposException
    {
        writeTraceInformation( "soundImmediate()" );

        // Unlike sound, this method checks open first, so a closed service reports JPOS_E_CLOSED
        // rather than JPOS_E_NOTCLAIMED.
        checkIsOpened();
        checkIsClaimed();
        checkIsEnabled();

        if ( interToneWait < 0 )
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "soundImmediate: illegal value of interToneWait" ) );

        // Setting the flag first makes a sound that performSound is playing on the worker thread
        // stop at its next check. clearAll then empties the queue and clearAllEvents drops queued
        // events before the two tones play on the caller's thread; the flag stays set until the
        // next sound call.
        clearRunningJob = true;

        if ( asyncThread != null ) {
            asyncThread.clearAll();
        }
        clearAllEvents();

        // DEFAULT_FREQUENCY is used only when capPitch is false; with capPitch true, each tone
        // uses its own pitch.
        int frequency = DEFAULT_FREQUENCY;
        int ret = 0;

        if ( capPitch ) {
            frequency = tone1Pitch;
        }
        
        // A tone with pitch 0 or less is skipped without error. Example: tone1Pitch 0, tone2Pitch
        // 1000 and interToneWait 50 play only tone 2, after the 50 ms wait.
        if (tone1Pitch > 0) {
            // A duration above 65535 is rejected with JPOS_E_ILLEGAL before anything is played for
            // that tone.
            if ( tone1Duration <= 65535 ) {
                writeTraceInformation( "SoundImmediate(): frequency = "+ frequency + " duration1 = " + tone1Duration );
                ret = beep( tone1Duration, frequency );
                
                // A beep result of 0 or less is reported as JPOS_E_FAILURE and ends the call
                // before tone 2.
                if ( ret <= 0 )
                    traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                            "performSound failed (tone 1)" ) );
            } else {
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                        "soundImmediate: wrong Duration: " + tone1Duration ) );
            }
        }
        
        // The wait runs even when tone 1 was skipped; an interrupt only cuts it short and is not
        // kept on the thread.
        try {
            Thread.sleep( interToneWait );
        } catch ( InterruptedException e ) {

        }

        // When capPitch is false, frequency keeps DEFAULT_FREQUENCY for tone 2 as well.
        if ( capPitch )
            frequency = tone2Pitch;

        if (tone2Pitch > 0) {
            if ( tone2Duration <= 65535 ) {
                writeTraceInformation( "soundImmediate(): frequency = "+ frequency + " duration2 = " + tone2Duration );
                ret = beep( tone2Duration, frequency );
                if ( ret <= 0 )
                    traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                                "performSound failed (tone 2)" ) );
            } else {
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                            "soundImmediate: wrong Duration: " + tone2Duration ) );
            }
        }
        
        writeTraceInformation( "soundImmediate() returns." );
    }



    /**
     * This method returns a value of true if this hardware can
     * vary the frequency, specified by ToneXXXPitch.
     */
    public boolean getCapPitch () throws JposException
    {
        // The capability and property getters hand the value and the method name to
        // returnGetBooleanProperties or returnGetIntProperties of the base class.
        return returnGetBooleanProperties( "getCapPitch()", capPitch );
    }



    /**
     * This method returns a value of true if the volume can
     * be specified, or false otherwise.
     */
    public boolean getCapVolume () throws JposException
    {
        return returnGetBooleanProperties( "getCapVolume()", capVolume );
    }



    /**
     * Returns the current value for the asynch mode flag.
     */
    public boolean getAsyncMode () throws JposException
    {
        return returnGetBooleanProperties( "getAsyncMode()", asyncMode );
    }



    /**
     * Set the new value for the asynch mode flag.
     */
    public void setAsyncMode ( boolean asyncMode ) throws JposException
    {
        writeTraceInformation( "setAsyncMode(" + asyncMode + ")" );

        checkIsOpened();
        // Only open is required. A job already queued stays with the worker when the mode changes,
        // and later sound calls follow the new mode.
        this.asyncMode = asyncMode;
    }



    /**
     * This method returns the wait time, in milliseconds, between
     * 	Tone1 and Tone2.
     */
    public int getInterToneWait () throws JposException
    {
        return returnGetIntProperties( "getInterToneWait()", interToneWait );
    }



    /**
     * This method sets the wait time, in milliseconds, between
     * 	Tone1 and Tone2.
     */
    public void setInterToneWait ( int interToneWait ) throws JposException
    {
        writeTraceInformation( "setInterToneWait(" + interToneWait + ")" );

        // Stored without range or state checks; sound and soundImmediate reject a negative value
        // when they run.
        this.interToneWait = interToneWait;
    }



    /**
     * This method returns the length of time, in milliseconds, of
     *  Tone1 of the device sound.
     */
    public int getTone1Duration () throws JposException
    {
        return returnGetIntProperties( "getTone1Duration()", tone1Duration );
    }



    /**
     * This method sets the length of time, in milliseconds, of
     *  Tone1 of the device sound.
     */
    public void setTone1Duration ( int tone1Duration ) throws JposException
    {
        writeTraceInformation( "setTone1Duration(" + tone1Duration + ")" );

        // Stored unchecked; soundImmediate rejects a value above 65535 when it plays.
        this.tone1Duration = tone1Duration;
    }



    /**
     * This method returns the pitch for Tone1.
     */
    public int getTone1Pitch () throws JposException
    {
        return returnGetIntProperties( "getTone1Pitch()", tone1Pitch );
    }



    /**
     * This method sets the pitch for Tone1.
     */
    public void setTone1Pitch ( int tone1Pitch ) throws JposException
    {
        writeTraceInformation( "setTone1Pitch(" + tone1Pitch + ")" );

        // Stored unchecked; a pitch of 0 or less makes soundImmediate skip tone 1.
        this.tone1Pitch = tone1Pitch;
    }



    /**
     * This method returns the relative volume for Tone1.
     */
    public int getTone1Volume () throws JposException
    {
        return returnGetIntProperties( "getTone1Volume()", tone1Volume );
    }



    /**
     * This method sets the relative volume for Tone1.
     */
    public void setTone1Volume ( int tone1Volume ) throws JposException
    {
        writeTraceInformation( "setTone1Volume(" + tone1Volume + ")" );

        // Stored only; neither sound path reads the volume.
        this.tone1Volume = tone1Volume;
    }



    /**
     * This method returns the length of time, in milliseconds, for
     * Tone2 of the device sound.
     */
    public int getTone2Duration () throws JposException
    {
        return returnGetIntProperties( "getTone2Duration()", tone2Duration );
    }



    /**
     * This method sets the length of time, in milliseconds, for
     * Tone2 of the device sound.
     */
    public void setTone2Duration ( int tone2Duration ) throws JposException
    {
        writeTraceInformation( "setTone2Duration(" + tone2Duration + ")" );

        // Stored unchecked; soundImmediate rejects a value above 65535 when it plays.
        this.tone2Duration = tone2Duration;
    }



    /**
     * This method returns the pitch for Tone2.
     */
    public int getTone2Pitch () throws JposException
    {
        return returnGetIntProperties( "getTone2Pitch()", tone2Pitch );
    }



    /**
     * This method sets the pitch for Tone2.
     */
    public void setTone2Pitch ( int tone2Pitch ) throws JposException
    {
        writeTraceInformation( "setTone2Pitch(" + tone2Pitch + ")" );

        // Stored unchecked; a pitch of 0 or less makes soundImmediate skip tone 2.
        this.tone2Pitch = tone2Pitch;
    }



    /**
     * This method returns the relative volume for Tone2.
     */
    public int getTone2Volume () throws JposException
    {
        return returnGetIntProperties( "getTone2Volume()", tone2Volume );
    }



    /**
     * This method sets the relative volume for Tone2.
     */
    public void setTone2Volume ( int tone2Volume ) throws JposException
    {
        writeTraceInformation( "setTone2Volume(" + tone2Volume + ")" );

        // Stored only; neither sound path reads the volume.
        this.tone2Volume = tone2Volume;
    }



    /************************************************************************
     * C O M M O N   M E T H O D S
     ************************************************************************/



    /*****************************************************************************
     * This method reserves the hardware of the logical device. No error is
     * returned if the device was already claimed. After this method claims the
     * device, the application acquires exclusive access to it.
     ****************************************************************************/
    public void claim ( int timeout ) throws JposException
    {
        writeTraceInformation( "claim(timeout=" + timeout + ")" );
        checkIsOpened();

        // A second claim returns at once without touching the device or the event queue.
        if( claimed ) {
            return;
        }

        claimed = false;
        // Events left from before the claim are dropped before the device is claimed.
        clearAllEvents();

        // claim the RetailDevice
        dcal.claim( timeout );

        // Set only after dcal.claim returns, so a claim that fails or times out leaves the service
        // unclaimed.
        claimed = true;
        
        writeTraceInformation( "claim() returns" );

    }



    /*****************************************************************************
     * This method erases all input events.
     ****************************************************************************/
    public void clearInput () throws JposException
    {
        // Resets dataCount and drops queued input events; nothing is sent to the device.
        writeTraceInformation( "clearInput()" );

        // non-op: this driver does not generate DataEvent Messages.
        dataCount = 0;
        // but clear any DataEvents
        clearInputEvents();
        
        writeTraceInformation( "clearInput() returns" );
    }



    /*****************************************************************************
     * This method clears any output information that may be present for
     * asynchronous output on the ToneIndicator. Queued sound jobs are removed
     * and a running sound is stopped.
     ****************************************************************************/
    public void clearOutput () throws JposException
    {
        writeTraceInformation( "clearOutput()" );

        // Output events are dropped first; the flag then stops a sound that performSound is
        // playing, and clearAll empties the job queue and sets state to JPOS_S_IDLE. Unlike
        // soundImmediate, nothing is played and no open or claim check is made.
        clearOutputEvents();
        clearRunningJob = true;

        // asyncThread is null until the first enable; after a disable it refers to a finished
        // thread, where clearAll only clears its list.
        if ( asyncThread != null ) {
            asyncThread.clearAll();
        }

        writeTraceInformation( "clearOutput() returns" );
    }



    //==================================================================
    // MORE COMMON methods
    //==================================================================


    private int performSound ( int nOCycles, int iSWait )
    {
        // The tone settings are copied once, so a setter called during playback does not change
        // the running sound. Both pitches start at 440 Hz and keep that value when capPitch is
        // false.
        int my_interToneWait; //(milliseconds)
        int my_tone1Pitch = 440; //(Hz)
        int my_tone1Duration; //(milliseconds)
        int my_tone2Pitch = 440;
        int my_tone2Duration;

        int ret = 0;
        String err = "";

        writeTraceInformation( "performSound()" );

		// Returns 0, with no sound, when a clear was requested before the first tone.
		if (clearRunningJob == true) {
			return ret;
		}

        my_interToneWait = interToneWait;
        if ( capPitch ) {
            my_tone1Pitch = tone1Pitch;
            my_tone2Pitch = tone2Pitch;
        }
        my_tone1Duration = tone1Duration;
        my_tone2Duration = tone2Duration;
        // The loop plays every cycle except the last as tone 1, the inter-tone wait, tone 2 and
        // the inter-sound wait; the last cycle follows the loop without the trailing wait.
        // Example: nOCycles 3 tests 3>1 and 2>1 true and 1>1 false, so the loop runs twice and the
        // final pair makes three. With -1 the loop runs until asyncThread.shouldFinish is set;
        // then -1>1 is false and one last pair plays.
        while( ( nOCycles == -1 && !asyncThread.shouldFinish ) || nOCycles-- > 1 ) {
            // A failed beep is passed through traceAndThrowJposException, which also records it
            // for monitoring, and the exception is caught here so playback goes on with the next
            // step.
            ret = beep( my_tone1Duration, my_tone1Pitch );
            if ( ret <= 0 ) {
                err = "beep error";
                try {
                    traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                                "performSound failed: " + err ) );
                } catch ( JposException jpose ) {
                }
            }
			// clearRunningJob is polled after each tone and wait, so clearOutput or soundImmediate
			// stop playback within one tone or wait.
			if (clearRunningJob == true) {
				return ret;
			}
            try {
                Thread.sleep( my_interToneWait );
            } catch ( InterruptedException e ) {
            }
			if (clearRunningJob == true) {
				return ret;
			}
            ret = beep( my_tone2Duration, my_tone2Pitch );
            if ( ret <= 0 ) {
                err = "beep error";
                try {
                    traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                                "performSound failed: " + err ) );
                } catch ( JposException jpose ) {}
            }
            try {
                Thread.sleep( iSWait );
            } catch ( InterruptedException e ) {
            }
			if (clearRunningJob == true) {
				return ret;
			}
        }
        // The final cycle, which is also the only cycle when nOCycles is 1, because the loop test
        // 1>1 fails at once.
        ret = beep( my_tone1Duration, my_tone1Pitch );
        if ( ret <= 0 ) {
            err = "beep error";
            try {
                traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                            "performSound failed: " + err ) );
            } catch ( JposException jpose ) {}
        }
		if (clearRunningJob == true) {
			return ret;
		}
        try {
            Thread.sleep( my_interToneWait );
        } catch ( InterruptedException e ) {
        }
		if (clearRunningJob == true) {
			return ret;
		}
        ret = beep( my_tone2Duration, my_tone2Pitch );
        if ( ret <= 0 ) {
            err = "beep error";
            try {
                traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                            "performSound failed: " + err ) );
            } catch ( JposException jpose ) {}
        }

        writeTraceInformation( "performSound returns " + ret );
        // Returns the result of the last beep played, or 0 when stopped before the first one.
        return ret;
    }



    /**
     * Plays one tone through Beeper.beep and returns 1; callers treat a result of 0 or less as a
     * failed tone.
     */
    public int beep ( int duration, int frequency )
    {
        Beeper.beep( duration, frequency );
        return 1;
    }



    /*****************************************************************************
     * @param powerNotify
     *        a new PowerNotify value
     * @throws jpos.JposException
     *         Will throw an exception if the device is enabled or if
     *         PowerNotify is not JPOS_PN_DISABLED while power reporting
     *         is not supported.
     * @see jpos.BaseControl#setPowerNotify(int)
     ****************************************************************************/
    @Override
    public void setPowerNotify ( int powerNotify )
            throws JposException
    {
        // PowerNotify may change only while the device is disabled; with capPowerReporting fixed
        // at JPOS_PR_NONE, JPOS_PN_DISABLED is the only accepted value.
        if ( deviceEnabled ) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "device is enabled" ) );
        }
        if ( capPowerReporting == JPOS_PR_NONE && powerNotify != JPOS_PN_DISABLED ) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    "illegal PowerNotify" ) );
        }
        writeTraceInformation( "setPowerNotify(" + powerNotify + ")" );
        this.powerNotify = powerNotify;
    }



    /***************************************************************************
     * This method enables and disables physical hardware.
     * @param deviceEnabledArg
     *        {@code true} - to enable the physical
     *        hardware device.
     *        {@code false} - to disable the physical
     *        hardware device.
     * @throws JposException 103
     *         if the service is not opened or not claimed.
     **************************************************************************/
    @Override
    public void setDeviceEnabled ( boolean deviceEnabledArg ) throws JposException
    {
        writeTraceInformation( "setDeviceEnabled: ", deviceEnabledArg );
        checkIsOpened();
        checkIsClaimed();

        // Setting the current value again does nothing, so a repeated enable does not start a
        // second event thread or sound worker.
        if ( deviceEnabled == deviceEnabledArg ) {
            return;
        }
        // The listener is attached before dcal.enable, so input that arrives as soon as the device
        // is enabled is handled. The pole light is then switched off and checkEvents runs before
        // the event thread starts.
        if ( deviceEnabledArg ) {
            // add data receive listener
            dcal.addEventListener( dcalEventListener );

            dcal.enable();
           
            setLedState(LED_STATE.OFF);
            checkEvents();
            writeTraceInformation( "startEventThread" );
            // start the event thread
            startEventThread( "WNLedStatusBoxPoleLight" );
            // A new worker thread is created on each enable, so job ids restart at 1 after every
            // disable and enable.
            asyncThread = new WNIOBoxSoundAsyncThread( this);
            asyncThread.start();
            if ( getCIMData == true && jcim != null ) {
                jcim.addMonitoringEntry( 1, 0, 3,
                    "ToneIndicator is enabled", "");
            }
            // Set last, so if any earlier step throws, deviceEnabled stays false.
            deviceEnabled = true;
        } else
        {
            // Disabling runs in this order: light off, listener removed, device disabled, then the
            // worker thread is stopped and joined, so no sound is playing when this returns.
            setLedState(LED_STATE.OFF);
          
            dcal.removeEventListener( dcalEventListener );
            dcal.disable();
            if ( asyncThread != null ) {
                // shouldFinish is set before notify, and notify runs under the thread's lock, so a
                // thread waiting for jobs wakes up and sees the flag. performSound checks
                // shouldFinish only to end a job that repeats forever, so join returns after a job
                // already playing has finished its cycles, or its current cycle when it repeats
                // forever.
                asyncThread.shouldFinish = true;
                synchronized( asyncThread ) {
                    asyncThread.notify();
                }
                try {
                    asyncThread.join();
                } catch ( InterruptedException e ) {
                }
            }
            if ( getCIMData == true && jcim != null ) {
                jcim.addMonitoringEntry( 1, 0, 4,
                    "ToneIndicator is disabled", "");
            }
            deviceEnabled = false;
            // PowerState and DataEventEnabled are reset on disable; a later enable does not
            // restore DataEventEnabled.
            powerState = JPOS_PS_UNKNOWN;
            dataEventEnabled = false;
        }
        writeTraceInformation( "setDeviceEnabled() returns." );
    }



    /*****************************************************************************
     * This method returns a short description of the physical hardware device
     * and provides information about the device and the device service.
     * @return the device service description.
     ****************************************************************************/
    @Override
    public String getDeviceServiceDescription () throws JposException
    {
        writeTraceInformation( "getDeviceServiceDescription() returns deviceServiceDescription = \""
                               + this.deviceServiceDescription + "\"" );
        return deviceServiceDescription;
    }



    /*****************************************************************************
     * This method returns the version of the JavaPOS device service
     * implementation for this JavaPOS device service.
     * @return the device service version number.
     ****************************************************************************/
    @Override
    public int getDeviceServiceVersion () throws JposException
    {
        writeTraceInformation( "getDeviceServiceVersion() returns deviceServiceVersion = "
                               + deviceServiceVersion );
        // Set in open from the jar manifest; it is 0 before the first open.
        return deviceServiceVersion;
    }



    /*****************************************************************************
     * @param freezeEvents
     *        {@code true} to freeze the event flow
     *        and {@code false} if events are not frozen.
     ****************************************************************************/
    @Override
    public void setFreezeEvents ( boolean freezeEvents )
            throws JposException
    {
        writeTraceInformation( "setFreezeEvents(" + freezeEvents + ")" );
        this.freezeEvents = freezeEvents;
        // Unfreezing calls the base checkEvents right away; freezing needs no further step.
        if ( !this.freezeEvents ) {
            checkEvents();
        }
    }



    /*****************************************************************************
     * This method sets the JPOS_S_CLOSED state of the JavaPOS device
     * and closes the assigned retail device.
     ****************************************************************************/
    public void close () throws JposException
    {
        writeTraceInformation( "close()" );

        // Disabling and releasing first stop the worker and event threads and remove the listener
        // before dcal is closed.
        if( this.deviceEnabled ) {
            // DeviceEnabled TRUE
            setDeviceEnabled( false );
        }

        if( claimed ) {
            release();
        }

        if ( getCIMData == true && jcim != null ) {
            jcim.addMonitoringEntry( 1, 0, 2,
                "ToneIndicator is closed...", "");
            // The monitoring adapter is disposed and dropped here; open creates a new one when
            // getDMIInfo is set.
            jcim.dispose();
            jcim = null;
        }
        // close the RetailDevice
        dcal.close();
        // dcal is nulled here; the next open creates a new device through TraceRetailDevice.
        dcal = null;

        // initialize members
        initializeMembers();
    }



    /***************************************************************************
     * This method performs internal testing on the device. This device service
     * does not support this method and will throw a JposException.
     * @param level
     *        The {@code level} argument is not relevant to this method.
     * @throws JposException 106
     *         The CheckHealth method is not supported.
     **************************************************************************/
    @Override
    public void checkHealth ( int level ) throws JposException
    {
        writeTraceInformation( "checkHealth(level = ", level );
        checkIsOpened();
        checkIsClaimed();
        checkIsEnabled();

        // The three standard levels are rejected as not supported and any other value as an
        // unknown level, both with JPOS_E_ILLEGAL, after the open, claim and enable checks pass.
        switch( level ) {
            case JPOS_CH_INTERNAL:
            case JPOS_CH_EXTERNAL:
            case JPOS_CH_INTERACTIVE:
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "checkHealth: not supported" ) );
                break;
            default:
                traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "unknown level" ) );
        }
    }



    //==================================================================
    // PRIVATE METHODS
    //==================================================================

    private class DirectIOCommandDescriptor
    {
        /**
         * text is what command 999 hands back to the caller, name appears only in the debug trace
         * of directIO, and cmd is the commandType it is matched against.
         */
        private final String text;
        private final String name;
        private final int cmd;



        /**
         * Constructor.
         * 
         * @param text is the english text describing the direct IO command
         * @param name is the name of the direct IO command
         * @param cmd is the direct IO command number
         */
        public DirectIOCommandDescriptor( String text, String name, int cmd )
        {
            this.text = text;
            this.name = name;
            this.cmd = cmd;
        }
    }



    /**
     * @throws JposException with ResultCode 101 if the service is not opened
     */
    private void checkIsOpened () throws JposException
    {
        // These three checks throw directly rather than through traceAndThrowJposException, so no
        // monitoring entry is recorded for them.
        if( state == JPOS_S_CLOSED ) {
            throw new JposException( JPOS_E_CLOSED,
                    "operation not allowed whiled service is not opened" );
        }
    }



    /**
     * JPOS_E_NOTCLAIMED while claim has not succeeded or after release has run.
     */
    private void checkIsClaimed () throws JposException
    {
        if( !claimed ) {
            throw new JposException( JPOS_E_NOTCLAIMED,
                                     "operation not allowed whiled service is not claimed" );
        }
    }



    /**
     * JPOS_E_DISABLED until setDeviceEnabled(true) completes.
     */
    private void checkIsEnabled () throws JposException
    {
        if( !deviceEnabled ) {
            throw new JposException( JPOS_E_DISABLED,
                                     "operation not allowed whiled service is not enabled" );
        }
    }



    /***************************************************************************
     * This method transmits a vendor-specific command to the
     * device specified by the {@code commandType} and
     * {@code object} parameters.
     * @param commandType
     *        type/number of vendor-specific command
     * @param data
     *        vendor-specific data (not used)
     * @param object
     *        a command-specific object to be sent to the DirectIO device
     * @throws JposException 103, 106
     *         <p>
     *         <i>rc: 106 - JPOS_E_ILLEGAL</i>
     *         <li>invalid command type
     *         <li>invalid command argument
     *         <li>invalid command specific parameter
     **************************************************************************/
    @Override
    public void directIO ( int commandType, int[] data, Object object ) throws JposException
    {
        DirectIOCommandDescriptor[] directIOCommandDescriptors = null;
        String additionalCommand = "";

        // The table is rebuilt on each call. Its 61 entries serve only the debug trace name and
        // the list returned by command 999; the switch below decides what each command does.
        directIOCommandDescriptors = new DirectIOCommandDescriptor[]
                {
                    new DirectIOCommandDescriptor( "get directIO commandType list", "WNJPOS_DIRECTIO_GET_COMMANDS_LIST", 999 ),
                    new DirectIOCommandDescriptor( "get device state", "GET_STATE", 20 ),
                    new DirectIOCommandDescriptor( "get device state from firmware", "GET_CONFIG_COMMAND", 21 ),
                    new DirectIOCommandDescriptor( "Switch red light on", "POLELIGHT_RED_ON", 30 ),
                    new DirectIOCommandDescriptor( "Switch red light off", "POLELIGHT_RED_OFF", 31 ),
                    new DirectIOCommandDescriptor( "Switch gren light on", "POLELIGHT_GREEN_ON", 32 ),
                    new DirectIOCommandDescriptor( "Switch green light off", "POLELIGHT_GREEN_OFF", 33 ),
                    new DirectIOCommandDescriptor( "Switch yellow light on", "POLELIGHT_YELLOW_ON", 34 ),
                    new DirectIOCommandDescriptor( "Switch yellow light off", "POLELIGHT_YELLOW_OFF", 35 ),
                    new DirectIOCommandDescriptor( "Switch white light on", "POLELIGHT_LIGHT_ON", 44 ),
                    new DirectIOCommandDescriptor( "Switch white light off", "POLELIGHT_LIGHT_ON", 45 ),
                    new DirectIOCommandDescriptor( "Switch special output port 1", "SPECIAL_OUTPUT_1_SWITCH", 8 ),
                    new DirectIOCommandDescriptor( "Switch special output port 2", "SPECIAL_OUTPUT_2_SWITCH", 9 ),                                
                    new DirectIOCommandDescriptor( "Switch special output port 3", "SPECIAL_OUTPUT_3_SWITCH", 10 ),                                
                    new DirectIOCommandDescriptor( "Switch reserve port 3", "RESERVE_PORT3_SWITCH", 3 ),                                
                    new DirectIOCommandDescriptor( "MEI switch", "MEI_SWITCH", 11 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Banknotes Input on", "MEI_BIM_ON", 70 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Banknotes Input off", "MEI_BIM_OFF", 71 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Banknotes Input", "MEI_BIM_FLASH", 84 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Coins Input on", "MEI_COININ_ON", 72 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Coins Input off", "MEI_COININ_OFF", 73 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Coins Input", "MEI_COININ_FLASH", 85 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Coins Output on", "MEI_COINOUT_ON", 74 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Coins Output off", "MEI_COINOUT_OFF", 75 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Coins Output", "MEI_COINOUT_FLASH", 86 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Receipt Output on", "MEI_BON_ON", 76 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Receipt Output off", "MEI_BON_OFF", 77 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Receipt Output", "MEI_BON_FLASH", 87 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Card Payment on", "MEI_PIN_ON", 78 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Card Payment off", "MEI_PIN_OFF", 79 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Card Payment", "MEI_PIN_FLASH", 88 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Ticket Input on", "MEI_TICKETIN_ON", 80 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Ticket Input off", "MEI_TICKETIN_OFF", 81 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Ticket Input", "MEI_TICKETIN_FLASH", 89 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Banknotes Output on", "MEI_AZM_ON", 82 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI Banknotes Output off", "MEI_AZM_OFF", 83 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI Banknotes Output", "MEI_AZM_FLASH", 90 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 1 on", "MEI_1_ON", 50 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 1 off", "MEI_1_OFF", 51 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 1", "MEI1_FLASH", 36 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 2 on", "MEI_2_ON", 52 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 2 off", "MEI_2_OFF", 53 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 2", "MEI2_FLASH", 37 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 3 on", "MEI_3_ON", 54 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 3 off", "MEI_3_OFF", 55 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 3", "MEI3_FLASH", 38 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 4 on", "MEI_4_ON", 56 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 4 off", "MEI_4_OFF", 57 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 4", "MEI4_FLASH", 39 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 5 on", "MEI_5_ON", 58 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 5 off", "MEI_5_OFF", 59 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 5", "MEI5_FLASH", 40 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 6 on", "MEI_6_ON", 60 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 6 off", "MEI_6_OFF", 61 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 6", "MEI6_FLASH", 41 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 7 on", "MEI_7_ON", 62 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 7 off", "MEI_7_OFF", 63 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 7", "MEI7_FLASH", 42 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 8 on", "MEI_8_ON", 64 ),                                
                    new DirectIOCommandDescriptor( "Switch MEI 8 off", "MEI_8_OFF", 65 ),                                
                    new DirectIOCommandDescriptor( "Flash MEI 8", "MEI8_FLASH", 43 ),                                
                };
        // The lookup runs only with debug logging on; an unknown commandType is traced as ???, and
        // a String argument is appended so it shows in the trace.
        if( logger.isDebugEnabled() ) {
            String name = "???";
            for ( int i = 0; i < directIOCommandDescriptors.length; i++ ) {
                if ( directIOCommandDescriptors[i].cmd == commandType ) {
                    name = directIOCommandDescriptors[i].name;
                    break;
                }
            }
            String s = "********** directIO; command = " + commandType + "(" + name + ")";
            if ( object != null && object instanceof String ) {
                s += ", object (String)='" + object + "'";
            }
            writeTraceInformation( s );
        }

        // commandType 0 is rejected before the open check, so it gives JPOS_E_ILLEGAL even on a
        // closed service.
        if ( commandType == 0 ) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL ) );
            return;
        }
        checkIsOpened();


        // Command 999 needs only open, while every other command also needs claim and enable; a
        // NoClassDefFoundError from the helper class becomes JPOS_E_FAILURE.
        try {
            // get possible directIO operataion command
            if ( commandType == 999 ) {
                // The string passed names the shape the object must have. For this table that is
                // an Object[] holding an int[61] and a String[61]; slot ii then receives the
                // number and text of descriptor ii, in table order.
                DirectIOHelperWNLogger.checkDirectIOObjectParameter( commandType, object,
                        "int[" + directIOCommandDescriptors.length + "], String[" + directIOCommandDescriptors.length + "]",
                        logger );

                int[] vals = (int[])( (Object[])object )[0];
                String[] desc = (String[])( (Object[])object )[1];
                for ( int ii = 0; ii < directIOCommandDescriptors.length; ++ii ) {
                    vals[ii] = directIOCommandDescriptors[ii].cmd;
                    desc[ii] = directIOCommandDescriptors[ii].text;
                }
                writeTraceInformation( "directIO(commandType = " + commandType + ", ...) returns." );
                return;
            }
        } catch ( NoClassDefFoundError ncdfe ) {
            traceAndThrowJposException( new JposException( JPOS_E_FAILURE,
                                        "cannot call directIO() because of a missing class:" + ncdfe.getMessage() ) );
        }

        checkIsClaimed();
        checkIsEnabled();

        // A null object leaves additionalCommand empty, which the argument checks below reject for
        // every command that needs an argument.
        if ( object != null ) {
            additionalCommand = object.toString();
        }

        switch( commandType ) {
            case 20: // GET_STATE: copy the status bytes into the byte[] argument
                if ( object == null || !( object instanceof byte[] ) ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong command argument parameter #3 for 'GET_STATE'" ) );
                }

                writeTraceInformation( "directIO(GET_STATE): selStatusBytes=, ('"
                                       + transformFromByteArray2( selStatusBytes, 0, 48 ) + "')" );

                // The 48 bytes are copied under the array's monitor, so a listener update is never
                // seen half done; a shorter array makes arraycopy throw, which is reported as
                // JPOS_E_ILLEGAL, and a longer one keeps its extra bytes.
                try {
                    synchronized ( selStatusBytes ) {
                        System.arraycopy( selStatusBytes, 0, (byte[])object, 0, 48 );
                    }
                } catch ( RuntimeException e ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO 'GET_STATE': check argument parameter #3 length" ) );
                }
                break;
            case 21: // GET_CONFIG_COMMAND: copies the same status bytes as GET_STATE
                if ( object == null || !( object instanceof byte[] ) ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong command argument parameter #3 for 'GET_CONFIG_COMMAND'" ) );
                }

                writeTraceInformation( "directIO(GET_CONFIG_COMMAND): selStatusBytes=, ('"
                                       + transformFromByteArray2( selStatusBytes, 0, 48 ) + "')" );

                // Same copy as GET_STATE; no request is sent to the device.
                try {
                    synchronized ( selStatusBytes ) {
                        System.arraycopy( selStatusBytes, 0, (byte[])object, 0, 48 );
                    }
                } catch ( RuntimeException e ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO 'GET_CONFIG_COMMAND': check argument parameter #3 length" ) );
                }
                break;
            // On commands call doSetLedColor, which sends the color, sets its flag, clears the
            // others, fires the event, updates the status bytes and pauses.
            case 30: // (Set^ on) Switch pole light to red only
                doSetLedColor(LED_STATE.RED_ONLY);
                break;
            // Off commands act only when their own color is the one lit: red off while green is on
            // sends nothing and fires nothing, so green stays on, but isRedOn is still cleared and
            // the pause still runs.
            case 31: // (Set^off) Switch pole light off
                if ( isRedOn ) {
                    setLedState(LED_STATE.OFF);
                    fireEvent( 96, 0, "Polelight red set to off" );
                    // Both status bytes are zeroed, because at most one color is on at a time.
                    synchronized ( selStatusBytes ) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                    }
                }
                isRedOn = false;
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 32: // (Set^ on) Switch pole light to green only
                doSetLedColor(LED_STATE.GREEN_ONLY);
                break;
            case 33: // (Set^ off) Switch pole light off
                if ( isGreenOn ) {
                    setLedState(LED_STATE.OFF);
                    fireEvent( 98, 0, "Polelight green set to off" );
                    synchronized ( selStatusBytes ) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                    }
                }
                isGreenOn = false;
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 34: // (Set on) Switch pole light to yellow only
                doSetLedColor(LED_STATE.YELLOW_ONLY);
                break;
            case 35: // (Set^ off) Switch pole light off
                if ( isYellowOn ) {
                    setLedState(LED_STATE.OFF);
                    fireEvent( 97, 0, "Polelight yellow set to off" );
                    synchronized ( selStatusBytes ) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                    }
                }
                isYellowOn = false;
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 8: // (Set^ 0) Special Output Switch 1 Off, (1) Special Output Switch 1 On
                // The argument must be exactly one character, and Character.digit gives -1 for a
                // non-digit, so only '0' and '1' pass. Example: "1" lights red only, "0" turns the
                // light off if red is on, and "10" or "x" is rejected.
                if ( additionalCommand.length() < 1 || additionalCommand.length() > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand ) );
                }
                // i is declared in this case and reused by the later cases, which share the switch
                // scope.
                int i = Character.digit( additionalCommand.charAt( 0 ), 10 );
                if ( i < 0 || i > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: "
                                                        + additionalCommand ) );
                }
                if ( i == 0 ) {
                    if ( isRedOn ) {
                        setLedState(LED_STATE.OFF);
                        fireEvent( 96, 0, "Polelight red set to off" );
                        synchronized ( selStatusBytes ) {
                            selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                            selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                        }
                    }
                    isRedOn = false;
                } else{
                    doSetLedColor(LED_STATE.RED_ONLY);
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 9: // (Set^ 0) Special Output Switch 2 Off, (1) Special Output Switch 2 On
                // Special output 2 drives the yellow light and takes the same one-character '0' or
                // '1' argument as switch 1.
                if ( additionalCommand.length() < 1 || additionalCommand.length() > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                            "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand ) );
                }
                i = Character.digit( additionalCommand.charAt( 0 ), 10 );
                if ( i < 0 || i > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: "
                                                + additionalCommand ) );
                }
                if ( i == 0 ) {
                    if ( isYellowOn ) {
                        setLedState(LED_STATE.OFF);
                        fireEvent( 97, 0, "Polelight yellow set to off" );
                        synchronized( selStatusBytes ) {
                            selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                            selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                        }
                    }
                    isYellowOn = false;
                } else {
                    doSetLedColor(LED_STATE.YELLOW_ONLY);
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 10: // (Set^ 0) Special Output Switch 3 Off, (1) Special Output Switch 3 On
                // Special output 3 drives the green light, again with a '0' or '1' argument.
                if ( additionalCommand.length() < 1 || additionalCommand.length() > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                            "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand ) );
                }
                i = Character.digit( additionalCommand.charAt( 0 ), 10 );
                if ( i < 0 || i > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: "
                                                + additionalCommand ) );
                }
                if ( i == 0 ) {
                    if ( isGreenOn ) {
                        setLedState(LED_STATE.OFF);
                        fireEvent( 98, 0, "Polelight green set to off" );
                        synchronized ( selStatusBytes ) {
                            selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                            selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                        }
                    }
                    isGreenOn = false;
                } else {
                    doSetLedColor(LED_STATE.GREEN_ONLY);
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 44: // (Set on) Switch pole light to white only
                doSetLedColor(LED_STATE.WHITE_ONLY);
                break;
            case 45: // (Set off) Switch pole light off
                if ( isWhiteOn ) {
                    setLedState(LED_STATE.OFF);
                    fireEvent( 99, 0, "Polelight white set to off" );
                    synchronized ( selStatusBytes ) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                    }
                }
                isWhiteOn = false;
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 3: // (Set^ 0) Reserve port switch off (white light), (1) on
                if ( additionalCommand.length() < 1 || additionalCommand.length() > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong RESERVE PORT SWITCH command: " + additionalCommand ) );
                }
                i = Character.digit( additionalCommand.charAt( 0 ), 10 );
                if ( i < 0 || i > 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO: wrong RESERVE PORT SWITCH on/off flag: " + additionalCommand ) );
                }
               
                // Unlike the special output switches, this case ends without the extra doSleep
                // after switching, and it updates the status bytes before firing event 99.
                if ( i == 0 ) {
                    if ( isWhiteOn ) {
                        setLedState(LED_STATE.OFF);
                        synchronized ( selStatusBytes ) {
                            selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                            selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                        }

                        fireEvent( 99, 0, "Polelight white set to off" );
                    }
                    isWhiteOn = false;
                } else{
                    doSetLedColor(LED_STATE.WHITE_ONLY);
                }
                
                break;
            // MEI_SWITCH takes "<mei>,<frequency>". The first part is either a number in the old
            // numbering, mapped by findMeiNameFromOldNumerotation, or a logical name used as is;
            // the second must be one character from 0 to 9 or A. Example: "3,A" switches
            // MEI_NOTE_ACCEPTOR off, and "MEI_COIN_ACCEPTOR,5" switches it on with the timeouts
            // for 5.
            case 11: { // MEI_SWITCH
                String parameters[] = additionalCommand.split( "," );
                String meiName = null;
                // split drops trailing empty strings, so "3," also yields one part and is rejected
                // here.
                if ( parameters.length == 1 ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                "directIO(MEI_SWITCH): Wrong MEI command (missing comma):"
                                                        + additionalCommand ) );
                }
                if ( parameters[0].matches( "[0-9]+" ) ) {
                    // old numerotation is used.
                    int meiNumber = Integer.parseInt( parameters[0] );
                    // An unknown number gives null; setMEIState then finds no map entry and sends
                    // nothing.
                    meiName = findMeiNameFromOldNumerotation( meiNumber );
                    logger.trace( "MEI SWITCH number selected: " + meiNumber + " which corresponds to " + meiName );
                } else {
                    meiName = parameters[0];
                    logger.trace( "MEI SWITCH logical name selected: " + meiName);
                }
                if ( debugIntern ) {
                    System.out.println( "directIO(MEI_SWITCH) : " + meiName + " frequency: " + parameters[1] );
                }
                // {1} means exactly one character, so "10" or "a" fails; parts after the second
                // are not looked at.
                if ( !parameters[1].matches( "[0-9A]{1}" ) ) {
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                    "directIO(MEI_SWITCH): Wrong MEI command (given frequency is invalid):" + parameters[1] ) );
                }
                // A name that open did not configure is ignored by setMEIState without error.
                setMEIState( meiName, parameters[1] );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            }
            // Fixed on and off commands, where both numberings share a case: "9" switches on with
            // the timeouts convertFrequency gives for 9, and "A" switches off. The old names used
            // here resolve through meiMap to the index configured for the matching logical name,
            // so BIM uses the index of MEI_NOTE_ACCEPTOR.
            case 70: // MEI_BIM_ON
            case 50: // MEI_1_ON
                setMEIState( "BIM", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 71: // MEI_BIM_OFF
            case 51: // MEI_1_OFF
                setMEIState( "BIM", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 72: // MEI_COININ_ON
            case 52: // MEI_2_ON
                setMEIState( "COININ", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 73: // MEI_COININ_OFF
            case 53: // MEI_2_OFF
                setMEIState( "COININ", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 74: // MEI_COINOUT_ON
            case 54: // MEI_3_ON
                setMEIState( "COINOUT", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 75: // MEI_COINOUT_OFF
            case 55: // MEI_3_OFF
                setMEIState( "COINOUT", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 76: // MEI_BON_ON
            case 56: // MEI_4_ON
                setMEIState( "BON", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 77: // MEI_BON_OFF
            case 57: // MEI_4_OFF
                setMEIState( "BON", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 78: // MEI_PIN_ON
            case 58: // MEI_5_ON
                setMEIState( "PIN", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 79: // MEI_PIN_OFF
            case 59: // MEI_5_OFF
                setMEIState( "PIN", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 80: // MEI_TICKETIN_ON
            case 60: // MEI_6_ON
                setMEIState( "TICKETIN", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 81: // MEI_TICKETIN_OFF
            case 61: // MEI_6_OFF
                setMEIState( "TICKETIN", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 82: // MEI_AZM_ON
            case 62: // MEI_7_ON
                setMEIState( "AZM", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 83: // MEI_AZM_OFF
            case 63: // MEI_7_OFF
                setMEIState( "AZM", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            // MEI 8 has no old name, so these cases use the logical name MEI_SWIPE_UNIT directly.
            case 64: // MEI8 / MEI_SWIPE_UNIT
                setMEIState( "MEI_SWIPE_UNIT", "9" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case 65: // MEI8
                setMEIState( "MEI_SWIPE_UNIT", "A" );
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            // Flash commands take the frequency as the whole argument, one character from 0 to 9
            // or A; "A" switches the MEI off like the OFF commands.
            case 36: // (MEI1_FLASH)
            case 84: // (BIM_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI1_FLASH / MEI_BIM_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "BIM", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 37: // (MEI2_FLASH)
            case 85: // (COININ_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI2_FLASH / MEI_COININ_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "COININ", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 38: // (MEI3_FLASH)
            case 86: // (COINOUT_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI3_FLASH / MEI_COINOUT_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "COINOUT", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 39: // (MEI4_FLASH)
            case 87: // (BON_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI4_FLASH / MEI_BON_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "BON", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 40: // (MEI5_FLASH)
            case 88: // (PIN_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI5_FLASH / MEI_PIN_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "PIN", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 41: // (MEI6_FLASH)
            case 89: // (TICKETIN_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI6_FLASH / MEI_TICKETIN_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "TICKETIN", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 42: // (MEI7_FLASH)
            case 90: // (AZM_FLASH)
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI7_FLASH / MEI_AZM_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "AZM", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            case 43: // MEI8_FLASH
                {
                    if ( !additionalCommand.matches( "[0-9A]{1}" ) ) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                                        "directIO(MEI8_FLASH): Wrong MEI command (given frequency is invalid):" + additionalCommand ) );
                    }
                    setMEIState( "MEI_SWIPE_UNIT", additionalCommand );
                    doSleep( INTERCOMMAND_INTERVAL );
                }
                break;
            // Unknown command numbers are only traced, and the call returns without error.
            default:
                writeTraceInformation( "do nothing: directIO command ignored" );
                break;
        }
        writeTraceInformation( "********** directIO finished" );
    }



    /**
     * Maps an MEI number of the old numbering to its logical MEI name.
     * @param meiNumber the old MEI number
     * @return the logical MEI name, or null if the number is unknown
     */
    private String findMeiNameFromOldNumerotation ( int meiNumber )
    {
        // 2, and numbers below 1 or above 10, give null.
        switch ( meiNumber ) {
            case 1:
                return "MEI_ACCEPTORS";
            case 3:
                // MEI_NOTE_ACCEPTOR
                return "MEI_NOTE_ACCEPTOR";
            case 4:
                // MEI_COIN_ACCEPTOR
                return "MEI_COIN_ACCEPTOR";
            case 5:
                // MEI_COIN_DISPENSER
                return "MEI_COIN_DISPENSER";
            case 6:
                // MEI_RECEIPT_PRINTER
                return "MEI_RECEIPT_PRINTER";
            case 7:
                // MEI_EFT_UNIT
                return "MEI_EFT_UNIT";
            case 8:
                // MEI_COUPON_BIN
                return "MEI_COUPON_BIN";
            case 9:
                // MEI_NOTE_DISPENSER
                return "MEI_NOTE_DISPENSER";
            case 10:
                // MEI_SWIPE_UNIT
                return "MEI_SWIPE_UNIT";
            default:
                return null;
        }
    }



    /**
     * Switches the polelight to the given color, updates the status flags and bytes
     * and fires the matching event.
     * @param color the color to switch on
     * @throws JposException if the command cannot be sent to the device
     */
    private void doSetLedColor(LED_STATE color) throws JposException
    {
        // The device command is sent first; if it throws, the flags, status bytes and events stay
        // unchanged.
        setLedState(color);
        
        // Each color sets its own flag, clears the three others and fires its on event (96 red, 97
        // yellow, 98 green, 99 white). It writes its bit into byte 6, or into byte 4 for white,
        // and zeroes the other byte.
        switch (color)
        {
            case RED_ONLY:
                isRedOn = true;
                isGreenOn = false;
                isYellowOn = false;
                isWhiteOn = false;
                fireEvent( 96, 1, "Polelight red set to on" );
                synchronized ( selStatusBytes )
                {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_RED_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case GREEN_ONLY:
                isRedOn = false;
                isGreenOn = true;
                isYellowOn = false;
                isWhiteOn = false;
                fireEvent( 98, 1, "Polelight green set to on" );
                synchronized ( selStatusBytes )
                {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_GREEN_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case YELLOW_ONLY:
                isRedOn = false;
                isGreenOn = false;
                isYellowOn = true;
                isWhiteOn = false;
                fireEvent( 97, 1, "Polelight yellow set to on" );
                synchronized( selStatusBytes )
                {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_YELLOW_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0;
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            case WHITE_ONLY:
                isRedOn = false;
                isGreenOn = false;
                isYellowOn = false;
                isWhiteOn = true;
                fireEvent( 99, 1, "Polelight white set to on" );
                synchronized( selStatusBytes )
                {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = POLELIGHT_WHITE_STATUS_BYTE_WHITE_ON;
                }
                doSleep( INTERCOMMAND_INTERVAL );
                break;
            // OFF lands here: setLedState has already switched the light off, but no flag, status
            // byte or event changes.
            default:
                logger.warn("doSetLedColor("+ color +"): Unknown color!");
        }
    }

    /**
     * Sets the state of a given MEI. Unconfigured MEI names are ignored.
     * @param meiName   Logical MEI name of the MEI whose state must be set.
     * @param frequency The frequency parameter: "A" switches the MEI off, any other
     * value switches it on with the timeouts from {@link #convertFrequency(String)}.
     * @throws JposException if the command cannot be sent to the device
     */
    private void setMEIState( String meiName, String frequency ) throws JposException
    {
        // 9 00 00 00 00 00 00 00
        byte[] cmdBuffer = { 9, 0, 0, 0, 0, 0, 0, 0 };

        // HashMap.get accepts null, so a null name from an unknown old number also finds nothing
        // and no command is sent.
        Integer value = meiMap.get( meiName );
        if ( value != null ) {
            // MEI index is sent as is for off, and increased by 8 for on
            int meiIndex = value.intValue();
            // Example: MEI_NOTE_ACCEPTOR configured as 2 with frequency "A" sends {9, 2, 0, 0, 0,
            // 0, 0, 0}; with "3", byte 1 becomes 10 and bytes 2 to 7 are the six bytes
            // convertFrequency returns for 3.
            if ( "A".equals( frequency ) ) {
                // MEI flash off
                cmdBuffer[1] = (byte)( meiIndex );
            } else {
                // MEI flash on with frequency
                cmdBuffer[1] = (byte)( meiIndex + 8 );
                // Place the timeout parameters according to the frequency
                byte[] timeoutParameter = convertFrequency( frequency );
                // convertFrequency always returns six bytes, which fill cmdBuffer positions 2 to 7
                // exactly.
                System.arraycopy( timeoutParameter, 0, cmdBuffer, 2, timeoutParameter.length );
            }
            try {
                // A device error is rethrown as JPOS_E_FAILURE naming the MEI and the frequency,
                // with the original exception as its cause.
                dcal.ioControl( "setFeatureReport", cmdBuffer );
            } catch ( JposException je ) {
                throw new JposException( JPOS_E_FAILURE, "Error while trying to send command for changing the MEI "
                        + meiName + " to state to " + frequency + ": " + je.getMessage(), je );
            }
        }
    }



    /**
     * Converts a frequency value within the range 1...9, A, as it should be received
     * by this driver in the '{something}_FLASH' (directIO) commands.
     * @param frequency - Value such as within the range 1...9, A.
     * @return a six byte array of three little-endian 16-bit timeout values.
     */
    private byte[] convertFrequency ( String frequency )
    {
        // The starting array is returned unchanged for "0" and for any value without a branch. "9"
        // copies the first pair into bytes 2 and 3, giving {-24, 3, -24, 3, 0, 0}. Digits pair up:
        // 1 and 5 give the same bytes, as do 2 and 6, 3 and 7, and 4 and 8.
        byte[] resultBuffer = { -24, 3, 0, 0, 0, 0 };
        if ( "9".equals( frequency ) ) {
            // 0x3E8 = 1000 ms
            resultBuffer[2] = -24;
            resultBuffer[3] = 3;
        } else if ( "1".equals( frequency ) || "5".equals( frequency ) ) {
            // 0x640 = 1600 ms
            resultBuffer[2] = 64;
            resultBuffer[3] = 6;
            resultBuffer[4] = (byte)( 0x90 ); // 400
            resultBuffer[5] = (byte)( 0x01 );
        } else if ( "2".equals( frequency ) || "6".equals( frequency ) ) {
            // 0x320 = 800 ms
            resultBuffer[2] = 32;
            resultBuffer[3] = 3;
            resultBuffer[4] = (byte)( 0xC8 ); // 200
            resultBuffer[5] = (byte)( 0x00 );
        } else if ( "3".equals( frequency ) || "7".equals( frequency ) ) {
            // 0x190 = 400 ms
            resultBuffer[2] = (byte)( 0x90 );
            resultBuffer[3] = 0x01;
            resultBuffer[4] = (byte)( 0x64 ); // 100
            resultBuffer[5] = (byte)( 0x00 );
        } else if ( "4".equals( frequency ) || "8".equals( frequency ) ) {
            // 0xC8 = 200 ms
            resultBuffer[2] = (byte)( 0xC8 );
            resultBuffer[3] = 0;
            resultBuffer[4] = (byte)( 0x32 ); // 50
            resultBuffer[5] = (byte)( 0x00 );
        }
        return resultBuffer;
    }



    /**
     * Sleeps for the given time in milliseconds.
     * @param timeout
     */
    private void doSleep ( int timeout )
    {
        try {
            // Unlike the sleeps in performSound, an interrupt here is kept on the thread, so a
            // later blocking call on that thread can see it.
            Thread.sleep( timeout );
        } catch ( InterruptedException e ) {
            // restore the interrupt status
            writeTraceInformation( "InterruptedException encountered while sleeping between 2 commands: " + e.getMessage() );
            Thread.currentThread().interrupt();
        }
    }



    /**
     * Fire a DirectIO event if sensor events are enabled, otherwise a StatusUpdateEvent.
     * A polelight event is stored so that it can be fired again as "off" when a
     * different polelight event follows.
     * 
     * @param dioNumber is the DirectIOEvent number
     * @param dioData is the DirectIOEvent data
     * @param description is String object of the event
     */
    private void fireEvent ( int dioNumber, int dioData, String description )
    {
        // With sensor events enabled, event 91 (coupon) is queued on its own and is never tracked.
        // Any other number is tracked in previousDioe. When the number changes and the stored
        // event still carries data 1, a new event with its number, data 0 and " on" replaced by
        // " off" is queued. Example: red on (96, 1) followed by green on (98, 1) queues 96/1,
        // then 96/0 "Polelight red set to off", then 98/1. A repeated number, or a stored event
        // with data 0, adds nothing extra. With sensor events disabled, every call queues only a
        // StatusUpdateEvent with status 2, whatever number was passed.
        final DirectIOEvent currentDioe = new DirectIOEvent( callbacks.getEventSource(), dioNumber, dioData, description );
        if ( fireSensorEvents ) {
            // coupon status events are fired without tracking
            if ( dioNumber == 91 ) {
                putEvent( currentDioe, null );
            } else {
                // A different event number means the previously switched on light is now off.
                if ( previousDioe != null && (dioNumber != previousDioe.getEventNumber()) ) {
                    if ( previousDioe.getData() == 1 ) {
                        // Rename it as "OFF", not "ON".
                        final String description2 = previousDioe.getObject().toString().replace( " on", " off" );
                        // The off copy replaces every " on" in the stored text; a text without "
                        // on" is kept as it is.
                        putEvent( new DirectIOEvent( callbacks.getEventSource(), previousDioe.getEventNumber(), 0, description2 ), null );
                    }
                }
                // Updated even when the number repeats, so the stored event is the newest tracked
                // one.
                previousDioe = currentDioe;
                putEvent( currentDioe, null );
            }
        } else {
            // Just a reaction to something, without the sensor name
            putEvent( new StatusUpdateEvent( callbacks.getEventSource(), 2 ), null );
        }
    }



    /***************************************************************************
     * Opens the device service for the given logical name and reads its
     * configuration.
     * @param logicalName
     *        is a String indicating the platform
     *        specific logical name (key) of a logical or
     *        physical device.
     * @param cb
     *        is a JPOS {@link EventCallbacks} call
     *        back object.
     * @throws jpos.JposException 106, 109
     *         if the service is already open, the configuration is not
     *         found or contains illegal MEI values.
     ****************************************************************************/
    @Override
    public void open ( String logicalName, EventCallbacks cb ) throws JposException
    {
        // A second open without close fails with JPOS_E_ILLEGAL and changes nothing.
        if( state != JPOS_S_CLOSED ) {
            throw_ILLEGAL_Exception( "open: already open" );
        }

        // Callbacks are stored before anything can fail, and stay set if open throws.
        callbacks = cb;

        try {
            // A missing configuration entry becomes JPOS_E_NOEXIST before any device is created.
            serviceConfiguration = new OSServiceConfiguration( "service.ToneIndicator." + logicalName );
        } catch ( Exception e ) {
            traceAndThrowJposException( new JposException( JPOS_E_NOEXIST,
                                            "open: can't create object: OSServiceConfiguration:logicalDeviceName '"
                                            + logicalName + "' not found." + e.getMessage() ) );
        }
        // The device is created before the MEI values are parsed, so each parse failure below
        // closes it again.
        this.dcal = TraceRetailDevice.instanciateRetailDevice( "ToneIndicator." + logicalName, "DS-WNIOBox" );

        writeTraceInformation( "open(" + logicalName + ", ..) called with following configuration "
                               + serviceConfiguration.getJposEntry().toString() );

        physicalDeviceDescription = "USB NCR IOBox, "
                + serviceConfiguration.getValue( "productDescription" );

        physicalDeviceName = "Example Retail Systems JavaPOS 'USB NCR IOBox'";

        this.getCIMData = serviceConfiguration.getOptionalValue( "getDMIInfo", false );

        // Each configured MEI needs a distinct index from 0 to 7; a negative value leaves that MEI
        // unconfigured, and a missing value is skipped. Example: MEI_COIN_ACCEPTOR=0 and
        // MEI_NOTE_ACCEPTOR=2 map MEI_COIN_ACCEPTOR and COININ to 0 and MEI_NOTE_ACCEPTOR and BIM
        // to 2; a later entry with 2 is rejected with a message naming MEI_NOTE_ACCEPTOR.
        Map<Integer,String> meiIndexToName = new HashMap<Integer, String>();
        for ( int i = 0; i < meiArray.length; i++ ) {
            String configValue = serviceConfiguration.getValue( meiArray[i] );
            if (configValue != null) {
                try {
                    int meiIndex = Integer.parseInt( configValue );
                    // The too-large and duplicate cases throw inside the try, so the JposException
                    // handler below closes the device before rethrowing.
                    if (meiIndex > 7) {
                        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                "Illegal configuration value used for " + meiArray[i] + ": "
                                + "only negative values (=MEI not used) and 0 up to 7 are allowed!" ));
                    } else if (meiIndex >= 0) {
                        // Check that the number was not already allocated:
                        String meiAlreadyEntered = meiIndexToName.get( meiIndex );
                        if ( meiAlreadyEntered != null ) {
                            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL,
                                    String.format( "Illegal configuration value used for '%s': the same index '%s' has already been used for '%s'",
                                            meiArray[i], meiIndex, meiAlreadyEntered ) ) );
                        }
                        meiMap.put( meiArray[i], meiIndex );
                        // meiArrayOldName has one entry fewer, so the last name gets no old alias.
                        if (i < meiArrayOldName.length) {
                            meiMap.put(meiArrayOldName[i], meiIndex);
                        }
                        meiIndexToName.put( meiIndex, meiArray[i] );
                    }
                } catch ( NumberFormatException nfe )
                {
                    dcal.close();
                    dcal = null;
                    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "Illegal configuration value used for "
                            + meiArray[i] + ": should be a parsable integer value!" ) );
                } catch ( JposException je )
                {
                    dcal.close();
                    dcal = null;
                    throw je;
                }
            }
        }

        // Only the text "enabled", in any case, turns on DirectIOEvents; a missing value counts as
        // disabled.
        String sensorEventsEnabled = serviceConfiguration.getOptionalValue( "sensorEvents", "disabled" );
        fireSensorEvents = sensorEventsEnabled.equalsIgnoreCase( "enabled" );

        int dsVersion = WNManifestReader.getDeviceServiceVersion( this.getClass() );
        if ( dsVersion == 0 ) {
            dsVersion = 1013000; // fallback when no version is found in the manifest
        }
        deviceServiceVersion = dsVersion;

        // Monitoring is dropped and open continues when the adapter class is missing, lacks
        // getEnabled or reports itself disabled.
        if ( this.getCIMData && jcim == null ) {
            try {
                jcim = new JavaCIMAdapter( "JavaPOS_ToneIndicator", logicalName );
                try {
                    if ( !jcim.getEnabled() ) {
                        this.getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        writeTraceInformation( "open(): CIM disabled since globally disabled" );
                    }
                } catch ( NoSuchMethodError e2 ) {
                    this.getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    writeTraceInformation( "open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
                                           + e2.getMessage() );
                }
            } catch ( NoClassDefFoundError e1 ) {
                this.jcim = null;
                this.getCIMData = false;
                writeTraceInformation( "open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"
                                       + e1.getMessage() );
            }
        }
        // The inventory is written once per open; getDeviceServiceVersion and
        // getDeviceServiceDescription are called here only for their values.
        if ( this.getCIMData && jcim != null ) {
            jcim.addMonitoringEntry( 1, 0, 1, "ToneIndicator is opened", "" );
            jcim.setInventoryEntry( "CONF_OPENNAME", logicalName );
            jcim.setInventoryEntry( "CONF_SERVICECLASS", this.getClass().getName() );
            jcim.setInventoryEntry( "CONF_CATEGORY", "JavaPOS_ToneIndicator" );
            jcim.setInventoryEntry( "CONF_DESCRIPTION", serviceConfiguration.getValue(
                                        "productDescription" ) );
            jcim.setInventoryEntry( "CONF_DRIVER_VERSION", ( "" + getDeviceServiceVersion() + "" ) );
            jcim.setInventoryEntry( "CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription() );
            jcim.updateInventoryEntries();
        }

        // Set last, so a failure above leaves state at JPOS_S_CLOSED.
        state = JPOS_S_IDLE;

        writeTraceInformation( "open() returns" );
    }



    /***************************************************************************
     * Revert exclusive access to the resource assigned in {@link #claim ( int timeout )}.
     ****************************************************************************/
    public void release () throws JposException
    {
        writeTraceInformation( "release()" );

        checkIsOpened();
        checkIsClaimed();

        // stop events
        if( deviceEnabled ) {
            // Disabling first stops the worker thread and removes the listener before the device
            // is released.
            setDeviceEnabled( false );
        }

        // release the RetailDevice
        dcal.release();

        claimed = false;

        // The event thread is stopped and queued events are dropped only after the device is
        // released and claimed is cleared.
        stopEventThread();

        clearAllEvents();

        writeTraceInformation( "release() returns" );
    }



    /*****************************************************************************
     * This method does nothing.
     ****************************************************************************/
    public void deleteInstance () throws JposException
    {
        // no further action
    }



    //--------------------------------------------------------------------------
    // AN ENHANCED ERROR REPORTING MECHANISM
    //--------------------------------------------------------------------------

    private void writeTraceInformation ( String str )
    {
        logger.debug( str );
    }



    /**
     * Appends the number straight after the text: ("checkHealth(level = ", 2) logs
     * checkHealth(level = 2.
     */
    private void writeTraceInformation ( String str, int i )
    {
        logger.debug( "%s%d", str, i );
    }



    private void writeTraceInformation ( String str, boolean b )
    {
        logger.debug( "%s%b", str, b );
    }



    /**
     * When monitoring is on, records each exception thrown through this path as a monitoring entry
     * with its codes and message, then lets the base class trace and throw it.
     */
    @Override
    protected void traceAndThrowJposException ( JposException je ) throws JposException
    {
        if ( this.getCIMData == true && jcim != null) {
            jcim.addMonitoringEntry( 3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage());
        }
        super.traceAndThrowJposException( je );
    }



    /**
     * Sets the color of the polelight of the IOBox
     * @param ledState
     * @throws JposException
     */
    private void setLedState(LED_STATE ledState) throws JposException
    {
        // 7 \w     where "\w" is 0x02 for red, 0x08 for green, 0x04 for yellow, 0x01 for white or 0x00 for off.
        byte[] buffer;
        switch (ledState)
        {
            case RED_ONLY:
                buffer = new byte[] { 7, 0x02 };
                break;
            case GREEN_ONLY:
                buffer = new byte[] { 7, 0x08 };
                break;
            case YELLOW_ONLY:
                buffer = new byte[] { 7, 0x04 };
                break;
            case WHITE_ONLY:
                buffer = new byte[] { 7, 0x01 };
                break;
            case OFF:
                buffer = new byte[] { 7, 0x00 };
                break;
            // The default only guards against an enum value without a case; all five current
            // values have their own.
            default:
                logger.warn( "Unknown LED_STATE " + ledState + ": set to OFF" );
                buffer = new byte[] { 7, 0x00 };
        }
        try
        {
            // A device error becomes JPOS_E_FAILURE naming the requested state, so doSetLedColor
            // and the off commands stop before they touch flags or status bytes.
            dcal.ioControl( "setFeatureReport", buffer );
        }
        catch ( JposException je )
        {
            throw new JposException( JPOS_E_FAILURE,
                    "Error while trying to send command for setting the Pole Light to " + ledState + ": " + je.getMessage(), je );
        }
    }


    //==================================================================
    // INNER CLASSES
    //==================================================================
    private final class DCALInputListener
        implements DCALEventListener
    {

        @Override
        public void inputAvailable ( byte[] data, int len )
        {
            // Only one-byte reports are handled; other one-byte values are ignored without a
            // trace, and longer reports are logged as a warning.
            if ( len == 1 ) {

                switch( data[0] ) {
                    case 0x20:  //Coupon dispenser - no coupon present
                        // The coupon byte is updated before the event fires, so a GET_STATE made
                        // in reaction to event 91 already sees the new value.
                        synchronized (selStatusBytes)
                        { 
                            selStatusBytes[COUPON_STATUS_BYTE_INDEX] = 0;                                           
                        } 

                        fireEvent( 91, 0, "No coupon detected" );                              
                        break;
                    case 0x24: // Coupon Dispenser - coupon available
                        synchronized (selStatusBytes)
                        {  
                            selStatusBytes[COUPON_STATUS_BYTE_INDEX] = 0x10;                                           
                        } 
                        fireEvent( 91, 1, "Coupon detected" );                               
                        break;

                    default:    
                        break;
                }
            } else {
                logger.warn( "Received unknown response bytes: len=" + len + ", bytes="+ ByteHelper.toHex( data ) );
            }
        }



        /**
         * Error and status callbacks from the device are dropped; the service raises no ErrorEvent
         * or StatusUpdateEvent for them.
         */
        public void errorOccurred ( int errorCode, int errorCodeExtended, String errorText )
        {
            // currently nothing
        }



        public void statusUpdateOccurred ( int status )
        {
            // currently nothing
        }

    } // inner class DCALInputListener



    /**
     * Plays queued sound jobs one at a time, in the order sound queued them. putJob, getJob and
     * clearAll synchronize on this thread object, the same monitor run waits on, so queuing a job
     * wakes the worker. setDeviceEnabled(false) stops it by setting shouldFinish, notifying and
     * joining.
     */
    private class WNIOBoxSoundAsyncThread
            extends Thread
    {

        /**
         * Service whose state, performSound, events and event count the worker uses.
         */
        private WNIOBoxNCR t;

        /**
         * Volatile because setDeviceEnabled writes it from the application's side; performSound
         * also reads it to end a job that repeats forever.
         */
        protected volatile boolean shouldFinish = false;

        /**
         * Set by clearAll; run drops the current job at its next check and resets the flag after
         * the job loop ends, before waiting again.
         */
        private boolean is_clearOutput = false;

        private int jobIndex;

        /**
         * Starts at 1 for each new worker; each Job takes the next value in its constructor.
         */
        private int currentOutputID = 1; // output ID for the next job


        // Vector for a queue of jobs
        private Vector<Job> jobs = new Vector<Job>( 30 );


        WNIOBoxSoundAsyncThread ( WNIOBoxNCR t )
        {
            this.t = t;
        }


        /**
         * One queued sound call with its cycle count and inter-sound wait; its id is the outputID
         * that sound returns and that the OutputCompleteEvent reports.
         */
        class Job
        {
			int id;

            int c; // number of cycles

            int w; // waitingtime during sound (milliseconds)


            Job ( int c, int w )
            {
                this.c = c;
                this.w = w;
                id = currentOutputID++;
            }
        }


        /**
         * Appends the job, wakes the worker and marks the service busy; the id is assigned under
         * the same lock that adds the job, so each job gets its own number. Example: the first two
         * calls after an enable return 1 and 2.
         */
        public synchronized int putJob ( int c, int w )
        {
            Job J = new Job( c, w );

            jobs.addElement( J );

            notify();

            t.state = JPOS_S_BUSY;

            if ( debug ) {
                System.out.println( "putjob: cycles = " + c + ", waittime = " + w
                                    + ", ID = " + J.id
                                    + ", jobs = " + jobs.size() );
            }

            return J.id;
            // identification for job
        }


        /**
         * Takes the oldest job, or returns null when the queue is empty.
         */
        public synchronized Job getJob ()
        {
            if ( jobs.isEmpty() ) {
                return null;
            }

            Job j = jobs.firstElement();
            jobs.removeElementAt( 0 );

            return j;
        }


        /**
         * Empties the queue and marks the service idle. A job already inside performSound stops
         * only through the service's clearRunningJob flag, which clearOutput and soundImmediate
         * set before calling this method.
         */
        public synchronized void clearAll ()
        {
            // alle jobs killen
            is_clearOutput = true;
            jobs.removeAllElements();
            t.state = JPOS_S_IDLE;
            if ( debug ) {
                System.out.println( "clearAll: is_clearOutput = " + is_clearOutput );
            }
        }


        public void run ()
        {

            // Poll interval in milliseconds while the worker waits for the event queue to drain
            // before firing an ErrorEvent.
            int wtime = 100;

            int rc; // Return Code

            // Outer loop: wait for work, then drain the queue in the job loop; it ends when
            // shouldFinish is set.
            while ( !shouldFinish ) {
                // no jobs to do, then wait

                synchronized( this ) {
                    // Checked under the lock before waiting, so a stop signalled while the worker
                    // was busy is not followed by a wait that nothing would wake.
                    if ( shouldFinish ) { // preven illegal control flow
                        return;
                    }
                    logger.trace( "WNIOBoxSoundAsyncThread: run 1." );
                    t.state = JPOS_S_IDLE;
                    try {
                        // The worker waits only when the queue is empty, so a job queued while it
                        // was playing is picked up without needing its own notify.
                        if ( jobs.size() == 0 ) {
                            wait();
                        }
                    } catch ( InterruptedException e ) {
                    }
                    logger.trace( "WNIOBoxSoundAsyncThread: run (wakeup!)" );
                }
                


                Job j = null;
                rc = JPOS_SUCCESS;

                // Fehlerverwaltung
                int lastState = 0;
                int errResponse;

                jobIndex = 0;

                jobLoop:
                while ( !shouldFinish ) {
                    if ( debug ) {
                        System.out.println( "run: is_clearOutput = " + is_clearOutput );
                    }
                    // A clear ends the job loop; the flag is reset after the loop so later jobs
                    // play.
                    if ( is_clearOutput ) {
                        break;
                    }
                    j = getJob();
                    if ( j == null ) {
                        break; // wait()

                    }
                    if ( debug ) {
                        System.out.println( "run: j.ID = " + j.id
                                            + ", jobs = " + jobs.size()
                                            + ", index = " + jobIndex );
                    }

                    // Every error is first offered to the application with JPOS_ER_RETRY as the
                    // suggested response.
                    errResponse = JPOS_ER_RETRY; // default value
                    logger.trace( "WNIOBoxSoundAsyncThread: run (job!)" );
                    while ( true ) {
                        // execute all the logic for a job

                        if ( debugIntern ) {
                            System.out.println( "run:is_clearOutput = " + is_clearOutput );
                        }
                        if ( is_clearOutput ) {
                            continue jobLoop;
                        }
                        // performSound returns the last beep result; a positive value counts as
                        // success and ends this retry loop.
                        rc = performSound( j.c, j.w );

                        if ( rc > JPOS_SUCCESS ) {
                            break; // while 1 was ok

                        } else {
                            // Error Handling
                            logger.trace( "WNIOBoxSoundAsyncThread: run (with error)" );
                            // The state from before the error is kept so it can be restored after
                            // the ErrorEvent, even when several errors follow each other.
                            if ( t.state != JPOS_S_ERROR ) {
                                lastState = t.state;
                            }
                            t.state = JPOS_S_ERROR;

                            // The error code is the performSound result, the locus is output, and
                            // the application's handler may change the response.
                            ErrorEvent ee = new ErrorEvent( callbacks.getEventSource(),
                                                            rc,
                                                            0, JPOS_EL_OUTPUT,
                                                            errResponse );

                            // wait until no events are queued and events are not frozen
                            while ( t.getNumberOfEvents() != 0 || freezeEvents ) {
                                try {
                                    Thread.sleep( wtime );
                                } catch ( InterruptedException e ) {
                                }

                            }

                            // After polling until the event queue is empty and events are not
                            // frozen, the worker fires the ErrorEvent directly on its own thread
                            // rather than through the queue.
                            callbacks.fireErrorEvent( ee );
                            if ( debugIntern ) {
                                System.out.println( "nach event: errorLocus = " + ee.getErrorLocus()
                                                    + ", errorResponse = " + ee.getErrorResponse() );
                            }

                            t.state = lastState;
                            Thread.yield();

                            // RETRY replays the whole job from its first cycle; any other
                            // response, or a stop request, drops the job without an
                            // OutputCompleteEvent.
                            if ( ee.getErrorResponse() == JPOS_ER_RETRY && !shouldFinish ) {
                                continue; /* while 1 */
                            } else {
                                continue jobLoop; // error: no  retry

                            }

                        }
                    }

                    logger.trace( "WNIOBoxSoundAsyncThread: run ( o k )" );
                    // A clear during the job suppresses its OutputCompleteEvent; continue returns
                    // to the job loop, which then breaks on the flag.
                    if ( is_clearOutput ) {
                        continue;
                    }
                    // Completion is queued like other events and carries the job id that sound
                    // returned.
                    t.putEvent( new OutputCompleteEvent( callbacks.getEventSource(), j.id ), null );

                }

                if ( shouldFinish ) {
                    return; // preven illegal control flow
                }
                // Resetting the flag here lets jobs queued after a clear be played.
                if ( is_clearOutput ) {
                    is_clearOutput = false;
                }

            }

        }
    } // WNIOBoxSoundAsyncThread

    /**
     * No melodies are offered: the melody capability and type are 0, and setMelodyType accepts
     * only 0.
     */
    @Override
    public int getCapMelody() throws JposException
    {
        return 0;
    }



    @Override
    public int getMelodyType() throws JposException
    {
        return 0;
    }



    @Override
    public void setMelodyType( int melodyType ) throws JposException
    {
        writeTraceInformation( "setMelodyType("+melodyType+")" );
        checkIsOpened();
        if ( melodyType!=0 ) {
            traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setMelodyType: unsupported parameter value" ) );
        }
        writeTraceInformation( "setMelodyType() returns" );

    }



    /**
     * The setter stores the volume and this getter returns it, but it does not affect sound
     * output.
     */
    @Override
    public int getMelodyVolume() throws JposException
    {
        return melodyVolume;
    }



    @Override
    public void setMelodyVolume( int melodyVolume ) throws JposException
    {
        writeTraceInformation( "setMelodyVolume("+melodyVolume+")" );
        checkIsOpened();
        this.melodyVolume = melodyVolume;

        writeTraceInformation( "setMelodyVolume() returns" );

    }
    
}
