package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.dal.ledstatusboxpolelight.fwapi.FwApiImpl;
import com.wn.retail.dal.ledstatusboxpolelight.fwapi.FwApiImpl.LED_STATE;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * JavaPOS ToneIndicator service whose tones come from Beeper, and which also switches a pole light
 * through directIO. The lit color is mirrored in the color flags and in selStatusBytes.
 */
public class WNLedStatusBoxPoleLight extends WNBaseServiceWNLoggerBased implements
        ToneIndicatorService113 {

    public final static String SVN_REVISION = "$Revision: 20023 $";
    public final static String SVN_DATE = "$LastChangedDate:: 2015-02-02 10:33:56#$"; //$NON-NLS-1$

    /**
     * Read once at class load from a system property; it turns on extra console output in the
     * async thread.
     */
    static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.LedPoleLight_Intern");

    private final static String traceModule = "DS-WNLedStatusBoxPoleLight";

    /**
     * Milliseconds waited after each light command before the next one.
     */
    private static final int INTERCOMMAND_INTERVAL = 100;

    private static final int POLELIGHT_STATUS_BYTE_INDEX = 6;

    private static final int POLELIGHT_WHITE_STATUS_BYTE_INDEX = 4;

    /**
     * Red, yellow and green share status byte 6, so only one of these values is stored at a time;
     * white uses byte 4.
     */
    private static final byte POLELIGHT_STATUS_BYTE_RED_ON = 2;
    private static final byte POLELIGHT_STATUS_BYTE_GREEN_ON = 8;
    private static final byte POLELIGHT_STATUS_BYTE_YELLOW_ON = 4;

    private static final byte POLELIGHT_WHITE_STATUS_BYTE_WHITE_ON = 16;

    /**
     * Cached status returned by directIO 20 and 21. Every write and the copy-out synchronize on
     * the array itself.
     */
    private byte[] selStatusBytes = new byte[48];

    private FwApiImpl device;
    private boolean isRedOn = false;
    private boolean isGreenOn = false;
    private boolean isYellowOn = false;
    private boolean isWhiteOn = false;

    /**
     * Set in open() from the "sensorEvents" option.
     */
    private boolean fireSensorEvents = false;

    /** Java CIM Data collection adapter. */
    private JavaCIMAdapter jcim = null;
    /**
     * Set from "getDMIInfo" in open(), and cleared again there if the CIM adapter is not usable.
     */
    private boolean getCIMData = false; // in open()


    // sensor events
    private DirectIOEvent previousDioe;

    // other members
    private OSServiceConfiguration serviceConfiguration;
    private WNACOSELAsyncThread asyncThread = null;

    // TONEINDICATOR ATTRIBUTES

    // Control if last running command should be stopped.
    private volatile boolean clearRunningJob;
    // [JPOS]
    private boolean asyncMode;

    // [JPOS]
    private boolean capPitch;

    // [JPOS]
    private boolean capVolume;

    // [JPOS]
    private int interToneWait;

    // [JPOS]
    private int tone1Duration;

    // [JPOS]
    private int tone1Pitch;

    // [JPOS]
    private int tone1Volume;

    // [JPOS]
    private int tone2Duration;

    // [JPOS]
    private int tone2Pitch;

    // [JPOS]
    private int tone2Volume;

    /**
     * Static, so it is shared by all instances. initializeMembers() reassigns 880 on construction
     * and on every close().
     */
    private static int DEFAULT_FREQUENCY;

    // MELODER ATTRIBUTES
    /**
     * The volume for the sound of the melody.
     * Unused.
     */
    private int melodyVolume = 100;

    private int deviceServiceVersion = 0;
    private String deviceServiceDescription;

    public WNLedStatusBoxPoleLight() {
        super(traceModule, true);
        initializeMembers();
    }

    public WNLedStatusBoxPoleLight(final WNLogger logger) {
        super(logger, true);
        initializeMembers();
    }

    /**
     * Also run from close(), so these values describe a closed service. capPitch true and
     * capVolume false are never changed by any setter.
     */
    private void initializeMembers() {
        deviceServiceDescription = "Wincor Nixdorf JavaPOS ToneIndicator Device Service for serial LED-Status-Box Pole Light R/G/B, " + //
                                   SVN_REVISION + ", " + SVN_DATE + ", (C) Wincor Nixdorf 2014";

        selStatusBytes[28] = 1;

        isRedOn = false;
        isGreenOn = false;
        isYellowOn = false;
        isWhiteOn = false;

        // base class members
        capPowerReporting = JposConst.JPOS_PR_NONE;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        state = JposConst.JPOS_S_CLOSED;

        autoDisable = false;
        dataCount = 0;
        dataEventEnabled = false;
        callbacks = null;
        claimed = false;

        // TONEINDICATOR ATTRIBUTES

        // Default is sync mode.
        asyncMode = false;

        // [JPOS]
        capPitch = true;

        // [JPOS]
        capVolume = false;

        // [JPOS]
        interToneWait = 0;

        // [JPOS]
        tone1Duration = 0;

        // [JPOS]
        tone1Pitch = 0;

        // [JPOS]
        tone1Volume = 0;

        // [JPOS]
        tone2Duration = 0;

        // [JPOS]
        tone2Pitch = 0;

        // [JPOS]
        tone2Volume = 0;

        // [JPOS]
        DEFAULT_FREQUENCY = 880;

        // reset flag that indicates that current command should be stopped
        clearRunningJob = false;
    }

    /**
     * The sound method plays a tone sequence. If the asyncMode property is true, then the method
     * returns immediately and the OutputCompleteEvent notifies the application when the tones have
     * finished playing. The meaning of each argument is as below: <br>
     * Arguments: <br>
     * - numberOfCycles = -1 JPOS_FOREVER, allowed in async mode only <br>
     * = 0 Illegal - JposException <br>
     * > 0 The number of sequence cycles of ToneSequence{ Tone1(),... ,Tone2() } <br>
     * - interSoundWait Time to wait after each iteration of ToneSequence{ Tone1 ,... , Tone2 }
     * has completed. <br>
     *
     * @param numberOfCycles
     * @param interSoundWait
     *
     * @throws JposException
     *             <ul>
     *             <li>JPOS_E_ILLEGAL (106): An illegal number of cycles or waiting time has been
     *             given.</li>
     *             </ul>
     */
    @Override
    public void sound(int numberOfCycles, int interSoundWait) throws JposException {
        writeTraceInformation("sound(numberOfCycles = " + numberOfCycles + ", interSoundWait = "
                              + interSoundWait + ")");

        checkIsClaimed();
        checkIsEnabled();

        // if numberOfCycles is less than zero then raise an exception, EXCEPT IF it is -1
        if (numberOfCycles <= 0 && numberOfCycles != -1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "sound: illegal value "
                                                              + numberOfCycles
                                                              + " of numberOfCycles"));
        }
        if (!asyncMode && numberOfCycles == -1) { // JPOS_FOREVER
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));
        }

        // if one of the parameter is less than zero then raise an exception
        if (interSoundWait < 0 || interToneWait < 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "sound: illegal value of a tone waiting parameter"));
        }

        // Reset before starting, because soundImmediate() and clearOutput() leave the flag set.
        // Without this, every later sequence would stop at its first check.
        clearRunningJob = false;
        if (!asyncMode) {
            performSound(numberOfCycles, interSoundWait);
        } else {
            // The returned job ID is the one the async thread later reports in the
            // OutputCompleteEvent for this request.
            outputID = asyncThread.putJob(numberOfCycles, interSoundWait);
        }
        writeTraceInformation("sound() returns.");
    }

    @Override
    public void soundImmediate() throws JposException {
        writeTraceInformation("soundImmediate()");
        checkIsOpened();
        checkIsClaimed();
        checkIsEnabled();

        if (interToneWait < 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "soundImmediate: illegal value of interToneWait"));
        }

        // Setting the flag and emptying the queue first stops a running sequence at its next check
        // and drops pending async jobs before the immediate tones play.
        clearRunningJob = true;
        if (asyncThread != null) {
            asyncThread.ClearAll();
        }
        // Clear everything else.
        clearAllEvents();

        // 880 Hz is used only when capPitch is false. With capPitch true, the configured pitch is
        // taken as it is.
        int frequency = DEFAULT_FREQUENCY;
        int ret = 0;

        if (capPitch) {
            frequency = tone1Pitch;
        }

        // A tone whose pitch is 0 or less is skipped entirely, but the interToneWait pause below
        // runs in every case.
        if (tone1Pitch > 0) {
            // Short.MAX_VALUE * 2 + 1 is 65535, the largest unsigned 16-bit value, so longer
            // durations in ms are rejected.
            if (tone1Duration > Short.MAX_VALUE * 2 + 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: "
                                                                  + tone1Duration));
            }

            writeTraceInformation("SoundImmediate(): frequency = " + frequency + " duration1 = "
                               + tone1Duration);
            ret = beep(tone1Duration, frequency);

            if (ret <= 0) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed (tone 1)"));
            }
        }
        try {
            Thread.sleep(interToneWait);
        } catch (InterruptedException ie) {
        }

        if (capPitch) {
            frequency = tone2Pitch;
        }

        if (tone2Pitch > 0) {
            if (tone2Duration > Short.MAX_VALUE * 2 + 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: "
                                                                  + tone2Duration));
            }

            writeTraceInformation("SoundImmediate(): frequency = " + frequency + " duration2 = "
               + tone2Duration);
            ret = beep(tone2Duration, frequency);

            if (ret <= 0) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed (tone 2)"));
            }
        }

        writeTraceInformation("soundImmediate() returns.");
    }

    /**
     * The capPitch property indicates whether the hardware is capable of varying the pitch of the
     * sounds it generates.
     *
     * @return this item is supported or not.
     */
    @Override
    public boolean getCapPitch() throws JposException {
        return returnGetBooleanProperties("getCapPitch()", capPitch);
    }

    /**
     * The capVolume property indicates whether the hardware is capable of varying the volume of the
     * sounds it generates.
     *
     * @return this item is supported or not.
     */
    @Override
    public boolean getCapVolume() throws JposException {
        return returnGetBooleanProperties("getCapVolume()", capVolume);
    }

    /**
     * A value of true implies that the sound method returns immediately and an
     * OutputCompleteEvent is delivered when the tones have finished playing, A value of false
     * implies that the method will block the application until the tones complete.
     *
     * @return whether calling is async or not
     */
    @Override
    public boolean getAsyncMode() throws JposException {
        return returnGetBooleanProperties("getAsyncMode()", asyncMode);
    }

    /**
     * A value of true implies that the sound method returns immediately and an
     * OutputCompleteEvent is delivered when the tones have finished playing, A value of false
     * implies that the method will block the application until the tones complete.
     *
     * @param asyncMode
     *            whether calling is async or not
     *
     * @throws JposException
     *             <ul>
     *             <li>JPOS_E_CLOSED (101): The service has not been opened.</li>
     *             </ul>
     */
    @Override
    public void setAsyncMode(boolean asyncMode) throws JposException {
        writeTraceInformation("setAsyncMode(" + asyncMode + ")");
        // Needs only an opened service. Switching mode does not touch async jobs already queued.
        checkIsOpened();
        this.asyncMode = asyncMode;
    }

    /**
     * The interToneWait property determines the number of milliseconds that the device waits
     * between the tone1 and tone2 intervals of the tone sequence.
     *
     * @return the period to wait bewteen Tone1 and Tone2
     */
    @Override
    public int getInterToneWait() throws JposException {
        return returnGetIntProperties("getInterToneWait()", interToneWait);
    }

    /**
     * The interToneWait property determines the number of milliseconds that the device waits
     * between the tone1 and tone2 intervals of the tone sequence.
     *
     * @param interToneWait
     *            the period to wait bewteen Tone1 and Tone2
     */
    @Override
    public void setInterToneWait(int interToneWait) throws JposException {
        writeTraceInformation("setInterToneWait(" + interToneWait + ")");
        this.interToneWait = interToneWait;
    }

    /**
     * The tone1Duration property determines the number of milliseconds that the device will sound
     * the first tone of the tone sequence.
     *
     * @return the duration of the first tone in ms
     */
    @Override
    public int getTone1Duration() throws JposException {
        return returnGetIntProperties("getTone1Duration()", tone1Duration);
    }

    /**
     * The tone1Duration property determines the number of milliseconds that the device will sound
     * the first tone of the tone sequence.
     *
     * @param tone1Duration
     *            the duration of the first tone in ms
     */
    @Override
    public void setTone1Duration(int tone1Duration) throws JposException {
        writeTraceInformation("setTone1Duration(" + tone1Duration + ")");
        this.tone1Duration = tone1Duration;
    }

    /**
     * Use tone1Pitch to determine the pitch for the first tone in a tone sequence. The pitch
     * property is specified in Hertz.
     *
     * @return the pitch of the first tone
     */
    @Override
    public int getTone1Pitch() throws JposException {
        return returnGetIntProperties("getTone1Pitch()", tone1Pitch);
    }

    /**
     * Use tone1Pitch to determine the pitch for the first tone in a tone sequence. The pitch
     * property is specified in Hertz.
     *
     * @param tone1Pitch
     *            the pitch of the first tone
     */
    @Override
    public void setTone1Pitch(int tone1Pitch) throws JposException {
        writeTraceInformation("setTone1Pitch(" + tone1Pitch + ")");
        this.tone1Pitch = tone1Pitch;
    }

    /**
     * The tone1Volume property determines the playback volume of the first tone in the sequence.
     * Unused.
     *
     * @return the volume of the first tone
     */
    @Override
    public int getTone1Volume() throws JposException {
        return returnGetIntProperties("getTone1Volume()", tone1Volume);
    }

    /**
     * The tone1Volume property determines the playback volume of the first tone in the sequence.
     * Unused.
     *
     * @param tone1Volume
     *            the volume of the first tone
     */
    @Override
    public void setTone1Volume(int tone1Volume) throws JposException {
        writeTraceInformation("setTone1Volume(" + tone1Volume + ")");
        this.tone1Volume = tone1Volume;
    }

    /**
     * The tone2Duration property determines the number of milliseconds that the device will sound
     * the second tone of the tone sequence.
     *
     * @return the duration of the second tone in ms
     */
    @Override
    public int getTone2Duration() throws JposException {
        return returnGetIntProperties("getTone2Duration()", tone2Duration);
    }

    /**
     * The tone2Duration property determines the number of milliseconds that the device will sound
     * the second tone of the tone sequence.
     *
     * @param tone2Duration
     *            the duration of the second tone in ms
     */
    @Override
    public void setTone2Duration(int tone2Duration) throws JposException {
        writeTraceInformation("setTone2Duration(" + tone2Duration + ")");
        this.tone2Duration = tone2Duration;
    }

    /**
     * Use tone2Pitch to determine the pitch for the second tone in a tone sequence. The pitch
     * property is specified in Hertz.
     *
     * @return the pitch of the second tone
     */
    @Override
    public int getTone2Pitch() throws JposException {
        return returnGetIntProperties("getTone2Pitch()", tone2Pitch);
    }

    /**
     * Use tone2Pitch to determine the pitch for the second tone in a tone sequence. The pitch
     * property is specified in Hertz.
     *
     * @param tone2Pitch
     *            the pitch of the second tone
     */
    @Override
    public void setTone2Pitch(int tone2Pitch) throws JposException {
        writeTraceInformation("setTone2Pitch(" + tone2Pitch + ")");
        this.tone2Pitch = tone2Pitch;
    }

    /**
     * The tone2Volume property determines the playback volume of the second tone in the sequence.
     * Unused.
     *
     * @return the volume of the second tone
     */
    @Override
    public int getTone2Volume() throws JposException {
        return returnGetIntProperties("getTone2Volume()", tone2Volume);
    }

    /**
     * The tone2Volume property determines the playback volume of the second tone in the sequence.
     * Unused.
     *
     * @param tone2Volume
     *            the volume of the second tone
     */
    @Override
    public void setTone2Volume(int tone2Volume) throws JposException {
        writeTraceInformation("setTone2Volume(" + tone2Volume + ")");
        this.tone2Volume = tone2Volume;
    }

    /**
     * Overridden to clear all events at claim(). <br>
     *
     * @param timeout
     *            ignored
     */
    @Override
    public void claim(final int timeout) throws JposException {
        writeTraceInformation("claim(timeout=" + timeout + ")");
        checkIsOpened();
        if (claimed) {
            // A second claim() on an already claimed service returns without clearing events.
            return;
        }
        claimed = false;
        clearAllEvents();
        claimed = true;
        writeTraceInformation("claim() returns");
    }


    @Override
    public void clearInput() throws JposException {
        writeTraceInformation("clearInput()");

        // this service does not read any input data, so only the counter is reset
        dataCount = 0;

        // also remove all input events
        clearInputEvents();

        writeTraceInformation("clearInput() returns");
    }

    @Override
    public void clearOutput() throws JposException {
        writeTraceInformation("clearOutput()");

        // remove all output events
        clearOutputEvents();
        // Besides dropping queued events, this stops a running sequence at its next check and
        // empties the async job queue. clearRunningJob stays set until the next sound().
        clearRunningJob = true;
        if (asyncThread != null) {
            asyncThread.ClearAll();
        }
        writeTraceInformation("clearOutput() returns");
    }

    private int performSound(int nOCycles, int iSWait) {
        int my_interToneWait = 0;
        // 440 Hz is used for both tones only when capPitch is false; otherwise the tone pitches
        // replace it.
        int my_tone1Pitch = 440;
        int my_tone1Duration = 0;
        int my_tone2Pitch = 440;
        int my_tone2Duration = 0;

        int ret = 0;
        String err = "";
        writeTraceInformation("performSound()");

        // if the current command has been cancelled exit now before it starts
        if (clearRunningJob) {
            return ret;
        }

        // initialize delay times and pitches just once 
        my_interToneWait = interToneWait;
        if (capPitch) {
            my_tone1Pitch = tone1Pitch;
            my_tone2Pitch = tone2Pitch;
        }
        my_tone1Duration = tone1Duration;
        my_tone2Duration = tone2Duration;
        // loop for the requested number of cycles (-1/JPOS_FOREVER not allowed for sync playing mode)
        while (nOCycles == -1 || nOCycles-- > 1) {
            ret = beep(my_tone1Duration, my_tone1Pitch);
            if (ret <= 0) {
                err = "beep error";
                // The exception is caught right away. traceAndThrowJposException only writes the
                // trace and the CIM entry here, and playing continues with the next step.
                try {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "
                                                                      + err));
                } catch(JposException exc) {
                }
            }
            // if the current command has been cancelled exit now before it ends
            if (clearRunningJob) {
                return ret;
            }
            // wait
            try {
                Thread.sleep(my_interToneWait);
            } catch (InterruptedException e) {
            }

            // if the current command has been cancelled exit now before it ends
            if (clearRunningJob) {
                return ret;
            }
            ret = beep(my_tone2Duration, my_tone2Pitch);
            if (ret <= 0) {
                err = "beep error";
                try {
                    traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: "
                                                                      + err));
                } catch(JposException exc) {
                }
            }
            // wait
            try {
                Thread.sleep(iSWait);
            } catch (InterruptedException e) {
            }

            // if the current command has been cancelled exit now before it ends
            if (clearRunningJob) {
                return ret;
            }
        }

        // finalize 
        ret = beep(my_tone1Duration, my_tone1Pitch);
        if (ret <= 0) {
            err = "beep error";
            try {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
            } catch(JposException exc) {
            }
        }
        // if the current command has been cancelled exit now before it ends
        if (clearRunningJob) {
            return ret;
        }
        // wait
        try {
            Thread.sleep(my_interToneWait);
        } catch (InterruptedException e) {
        }
        // if the current command has been cancelled exit now before it ends
        if (clearRunningJob) {
            return ret;
        }
        ret = beep(my_tone2Duration, my_tone2Pitch);
        if (ret <= 0) {
            err = "beep error";
            try {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: " + err));
            } catch(JposException exc) {
            }
        }
        writeTraceInformation("performSound returns " + ret);
        return ret;
    }

    // Generate tone as appropriate.
    public int beep(int duration, int frequency) {
        Beeper.beep(duration, frequency);
        return 1;
    }

    /**
     * Set powerNotify property. Only allowed while the device is disabled.
     *
     * @throws JposException {@link jpos.JposConst#JPOS_E_ILLEGAL} when the device is enabled or
     *         power reporting is not supported<br>
     */
    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        // can only be set if device is not enabled
        if (deviceEnabled) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device is enabled"));
        }
        // capPowerReporting is JPOS_PR_NONE from initializeMembers(), so any PowerNotify other
        // than JPOS_PN_DISABLED is refused.
        if (capPowerReporting == JposConst.JPOS_PR_NONE &&
            powerNotify != JposConst.JPOS_PN_DISABLED) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "illegal PowerNotify"));
        }
        writeTraceInformation("setPowerNotify(" + powerNotify + ")");
        this.powerNotify = powerNotify;
    }

    /**
     * Enabling opens the device, switches the light off and starts the event and async threads.
     * Disabling switches the light off, closes the device and stops the async thread.
     */
    @Override
    public void setDeviceEnabled(boolean enable) throws JposException {
        writeTraceInformation("setDeviceEnabled: ", enable);
        checkIsOpened();
        checkIsClaimed();

        if (deviceEnabled == enable) {
            return;
        }
        if (enable) {
            // Enable order: the device is opened and switched off before the event and async
            // threads start, and deviceEnabled is set last. That way checkIsEnabled() cannot pass
            // while those threads do not exist yet.
            device.open();

            device.setLedState(LED_STATE.OFF);

            checkEvents();
            writeTraceInformation("startEventThread");
            // The event thread started here is stopped in release(), not when the device is
            // disabled.
            startEventThread("WNLedStatusBoxPoleLight");
            // A new async thread is created for each enable, so job IDs start again at 1 after
            // every re-enable.
            asyncThread = new WNACOSELAsyncThread(this);
            asyncThread.start();

            if (getCIMData && jcim != null) {
                jcim.addMonitoringEntry(1, 0, 3,
                        "ToneIndicator is enabled", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // immer zum Schluss
            deviceEnabled = true;
        } else {
            // The light is switched off before the device is closed, so it does not stay lit after
            // disabling.
            device.setLedState(LED_STATE.OFF);
            isRedOn = false;
            isGreenOn = false;
            isYellowOn = false;
            isWhiteOn = false;
            synchronized (selStatusBytes) {
                selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
            }
            device.close();

            if (asyncThread != null) {
                // ShouldFinish is set before notify() so the woken thread sees it. notify() needs
                // the thread's own monitor, hence the synchronized block.
                asyncThread.ShouldFinish = true;
                clearRunningJob = true;
                synchronized (asyncThread) {
                    asyncThread.notify();
                }
                try {
                    // join() waits for the thread to return, which it does only between jobs. A
                    // sequence already inside performSound() ends at its next check of
                    // clearRunningJob.
                    asyncThread.join();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            if (getCIMData && jcim != null) {
                jcim.addMonitoringEntry(1, 0, 4,
                        "ToneIndicator is disabled", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }

            deviceEnabled = false; // always the last line
            powerState = JposConst.JPOS_PS_UNKNOWN;

            // reset buffer to initial state
            dataEventEnabled = false;
        }
        writeTraceInformation("setDeviceEnabled() returns.");
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        writeTraceInformation("getDeviceServiceDescription() returns deviceServiceDescription = "
                              + '"' + deviceServiceDescription + '"');
        return deviceServiceDescription;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        writeTraceInformation("getDeviceServiceVersion() returns deviceServiceVersion = "
                + deviceServiceVersion);
        return deviceServiceVersion;
    }

    @Override
    public void setFreezeEvents(boolean freeze) throws JposException {
        writeTraceInformation("setFreezeEvents(" + freeze + ')');
        freezeEvents = freeze;
        // Unfreezing lets events held while frozen be delivered.
        if (!freezeEvents) {
            checkEvents();
        }
    }

    /**
     * Disables and releases the device if needed and resets all members. <br>
     *
     * @throws JposException
     */
    @Override
    public void close() throws JposException {
        writeTraceInformation("close()");

        if (deviceEnabled) {
            // Order matters here. Disabling first stops the async thread while the device is still
            // set, release() then stops the event thread, and initializeMembers() finally puts
            // state back to JPOS_S_CLOSED.
            setDeviceEnabled(false);
        }
        if (claimed) {
            release();
        }

        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 2,
                    "ToneIndicator is closed...", ""); //$NON-NLS-1$ //$NON-NLS-2$
            jcim.dispose();
            jcim = null;
        }

        device = null;

        initializeMembers();
    }

    /**
     * No health check level is supported. <br>
     *
     * @throws JposException JPOS_E_ILLEGAL (106) for every level
     */
    @Override
    public void checkHealth(int level) throws JposException {
        writeTraceInformation("checkHealth(level = ", level);

        checkIsOpened();
        checkIsClaimed();
        checkIsEnabled();

        // internal = 1, external = 2, interactive = 3
        switch (level) {

        // Every level, known or not, ends in JPOS_E_ILLEGAL; no health check is done.
        case JposConst.JPOS_CH_INTERNAL:
        case JposConst.JPOS_CH_EXTERNAL:
        case JposConst.JPOS_CH_INTERACTIVE:
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "checkHealth: not supported"));
            break;
        default:
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
            break;
        }
    }

    /**
     * Number, trace name and the text returned by command 999 for one directIO command.
     */
    private class DirectIOCommandDescriptor {
        private final String text;
        private final String name;
        private final int cmd;
        public DirectIOCommandDescriptor(String text, String name, int cmd) {
            this.text = text;
            this.name = name;
            this.cmd = cmd;
        }
    }

    private void checkIsOpened() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "operation not allowed whiled service is not opened");
        }
    }

    private void checkIsClaimed() throws JposException {
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "operation not allowed whiled service is not claimed");
        }
    }

    private void checkIsEnabled() throws JposException {
        if (!deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED,
                "operation not allowed whiled service is not enabled");
        }
    }

    /**
     * Wincor Nixdorf proprietary directIO commands of the LED status box pole light. <br>
     * Command 999 only needs an opened service, all other commands need a claimed and enabled
     * service. <br>
     * Throws Exception: JPOS_E_ILLEGAL (106) - In case of wrong parameters at directIO. <br>
     * JPOS_E_FAILURE (111) - In case of a missing class. <br>
     */
    @Override
    public void directIO(int commandType, final int[] data, final Object object)
            throws JposException {
        // The descriptor table is rebuilt on each call. Command 999 copies it in this order, so
        // vals[i] and desc[i] describe the same command.
        DirectIOCommandDescriptor[] directIOCommandDescriptors = null;
        String additionalCommand = ""; //$NON-NLS-1$

        // build command descriptor list and debug tracing

        /* List of directIO commands for LED status box pole light indicator:
         * 
        Wincor Nixdorf Proprietary DirectIOs for Service LedStatusBoxPoleLight
        
        command | description | parameter |return object 
        ----------------------------------------------------------------------------------------------
        999 | get list of directIO commandTypes | - | final Object[] containing an int[] and a String[]
        20 | get state | - | final byte[] receiving the 48 status bytes
        21 | get config | - | final byte[] receiving the 48 status bytes
        3 | set reserve pole light white on/off | pass '1' for on or '0' for off | - 
        8 | set pole light red on/off | pass '1' for on or '0' for off | - 
        9 | set pole light yellow on/off | pass '1' for on or '0' for off | - 
        10 | set pole light green on/off | pass '1' for on or '0' for off | - 
        30 | set pole light red on | - | - 
        31 | set pole light red off | - | - 
        32 | set pole light green on | - | - 
        33 | set pole light green off | - | - 
        34 | set pole light yellow on | - | - 
        35 | set pole light yellow off | - | - 
        44 | set pole light white on | - | - 
        45 | set pole light white off | - | - 
        
         */
        directIOCommandDescriptors = new DirectIOCommandDescriptor[] { //
            new DirectIOCommandDescriptor("get directIO commandType list",
                    "WNJPOS_DIRECTIO_GET_COMMANDS_LIST", 999),
            new DirectIOCommandDescriptor("get device state", "GET_STATE", 20),
            new DirectIOCommandDescriptor("get device state from firmware", "GET_CONFIG_COMMAND",
                    21),
            new DirectIOCommandDescriptor("Switch red light on", "POLELIGHT_RED_ON", 30),
            new DirectIOCommandDescriptor("Switch red light off", "POLELIGHT_RED_OFF", 31),
            new DirectIOCommandDescriptor("Switch gren light on", "POLELIGHT_GREEN_ON", 32),
            new DirectIOCommandDescriptor("Switch green light off", "POLELIGHT_GREEN_OFF", 33),
            new DirectIOCommandDescriptor("Switch yellow light on", "POLELIGHT_YELLOW_ON", 34),
            new DirectIOCommandDescriptor("Switch yellow light off", "POLELIGHT_YELLOW_OFF", 35),
            new DirectIOCommandDescriptor("Switch white light on", "POLELIGHT_LIGHT_ON", 44),
            new DirectIOCommandDescriptor("Switch white light off", "POLELIGHT_LIGHT_ON", 45),
            new DirectIOCommandDescriptor("Switch special output port 1",
                    "SPECIAL_OUTPUT_1_SWITCH", 8),
            new DirectIOCommandDescriptor("Switch special output port 2",
                                                "SPECIAL_OUTPUT_2_SWITCH", 9),
            new DirectIOCommandDescriptor("Switch special output port 3",
                    "SPECIAL_OUTPUT_3_SWITCH", 10),
            new DirectIOCommandDescriptor("Switch reserve port 3", "RESERVE_PORT3_SWITCH", 3) };

        if (logger.isDebugEnabled()) {
            String name = "???";
            for (int i = 0; i < directIOCommandDescriptors.length; i++) {
                if (directIOCommandDescriptors[i].cmd == commandType) {
                    name = directIOCommandDescriptors[i].name;
                    break;
                }
            }
            String s = "********** directIO; command = " + commandType + '(' + name + ')';
            if (object != null && object instanceof String) {
                s += ", object (String)='" + object + '\'';
            }
            writeTraceInformation(s);
        }

        // command type 0 is not allowed
        if (commandType == 0) {
            // Rejected before the open check, so command 0 gives JPOS_E_ILLEGAL even on a closed
            // service.
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
            return;
        }

        checkIsOpened();

        // special case 1: command 999 (WNJPOS_DIRECTIO_GET_COMMANDS_LIST) might/will
        // be performed without a service that has been
        // claimed or enabled before !
        try {
            if (commandType == 999) {
                // The object must be an Object[] whose first element is an int[] and whose second
                // is a String[], each with at least as many slots as there are descriptors (15
                // here).
                DirectIOHelperWNLogger.checkDirectIOObjectParameter(
                        commandType, object,
                        "int[" + directIOCommandDescriptors.length + "], String[" //$NON-NLS-1$ //$NON-NLS-2$
                                + directIOCommandDescriptors.length + ']', logger);

                final int[] vals = (int[]) ((Object[]) object)[0];
                final String[] desc = (String[]) ((Object[]) object)[1];

                for (int ii = 0; ii < directIOCommandDescriptors.length; ii++) {
                    vals[ii] = directIOCommandDescriptors[ii].cmd;
                    desc[ii] = directIOCommandDescriptors[ii].text;
                }

                writeTraceInformation("directIO(commandType = " + commandType //$NON-NLS-1$
                        + ", ...) returns."); //$NON-NLS-1$
                return;
            }
        } catch(NoClassDefFoundError ncdfe) {
            // in case that a needed class cannot be found in classpath,
            // give a nice error stack...
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE,
                    "cannot call directIO() because of a missing class:" + ncdfe.getMessage()));
        }

        // remaining commands need a claimed and enabled service !
        checkIsClaimed();
        checkIsEnabled();

        // Without an object, additionalCommand stays empty, so commands 3, 8, 9 and 10 reject it
        // in the length check.
        if (object != null) {
            additionalCommand = object.toString();
        }

        switch (commandType) {
        case 3:
            // The on/off flag must be exactly one character, '1' for on or '0' for off. "10" or ""
            // fail here; "2" fails the range check below.
            if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO: wrong RESERVE PORT SWITCH command: "
                                                    + additionalCommand));
            }

            int i = Character.digit(additionalCommand.charAt(0), 10);
            if (i < 0 || i > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: wrong RESERVE PORT SWITCH on/off flag: "
                                + additionalCommand));
            }

            // Switching off reaches the device only when white is the lit color. Otherwise only
            // the flag is cleared, with no device call and no event.
            if (i == 0) {
                if (isWhiteOn) {
                    device.setLedState(LED_STATE.OFF);
                    synchronized (selStatusBytes) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                    }
                    fireEvent(99, 0,
                            "Polelight white set to off");
                }
                isWhiteOn = false;

            } else {
                doSetLedColor(LED_STATE.WHITE_ONLY);
            }
            break;

        // Command 8 drives red, 9 yellow and 10 green, as listed in the table above.
        case 8:
            if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO: wrong SPECIAL OUTPUT SWITCH command: "
                                                    + additionalCommand));
            }

            i = Character.digit(additionalCommand.charAt(0), 10);
            if (i < 0 || i > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " //$NON-NLS-1$
                                + additionalCommand));
            }

            // The device is switched off and event 96 is fired only when red is the lit color.
            if (i == 0) {
                if (isRedOn) {
                    device.setLedState(LED_STATE.OFF);
                    synchronized (selStatusBytes) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                    }
                    fireEvent(96, 0,
                            "Polelight red set to off");
                }                
                isRedOn = false;
            } else {
                doSetLedColor(LED_STATE.RED_ONLY);
            }
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 9:
            if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO: wrong SPECIAL OUTPUT SWITCH command: "
                                                    + additionalCommand));
            }

            i = Character.digit(additionalCommand.charAt(0), 10);
            if (i < 0 || i > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " //$NON-NLS-1$
                                + additionalCommand));
            }

            if (i == 0) {
                if (isYellowOn) {
                    device.setLedState(LED_STATE.OFF);
                    synchronized (selStatusBytes) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                    }
                    fireEvent(97, 0,
                            "Polelight yellow set to off");
                }
                isYellowOn = false;
            } else {
                doSetLedColor(LED_STATE.YELLOW_ONLY);
            }
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 10:
            if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO: wrong SPECIAL OUTPUT SWITCH command: "
                                                    + additionalCommand));
            }

            i = Character.digit(additionalCommand.charAt(0), 10);
            if (i < 0 || i > 1) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO: wrong SPECIAL OUTPUT SWITCH on/off flag: " //$NON-NLS-1$
                                + additionalCommand));
            }

            if (i == 0) {
                if (isGreenOn) {
                    device.setLedState(LED_STATE.OFF);
                    synchronized (selStatusBytes) {
                        selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                        selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                    }
                    fireEvent(98, 0,
                            "Polelight green set to off");
                }
                isGreenOn = false;
            } else {
                doSetLedColor(LED_STATE.GREEN_ONLY);
            }
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 20: // GET_STATE
            // Commands 20 and 21 both copy the status bytes cached by this service; neither reads
            // the device.
            if (object == null || !(object instanceof byte[])) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "directIO: wrong command argument parameter #3 for 'GET_STATE'")); //$NON-NLS-1$
            }

            writeTraceInformation("directIO(GET_STATE): selStatusBytes=, ('" //$NON-NLS-1$
                                  + transformFromByteArray2(selStatusBytes, 0, 48) + "')"); //$NON-NLS-1$

            try {
                synchronized (selStatusBytes) {
                    // A byte[] shorter than 48 makes arraycopy throw IndexOutOfBoundsException,
                    // which is turned into JPOS_E_ILLEGAL. A longer array keeps its extra bytes.
                    System.arraycopy(selStatusBytes, 0, object, 0, 48);
                }
            } catch (RuntimeException e) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO 'GET_STATE': check argument parameter #3 length")); //$NON-NLS-1$
            }
            break;

        case 21: // GET_CONFIG_COMMAND
            if (object == null || !(object instanceof byte[])) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "directIO: wrong command argument parameter #3 for 'GET_CONFIG_COMMAND'")); //$NON-NLS-1$
            }

            writeTraceInformation("directIO(GET_CONFIG_COMMAND): selStatusBytes=, ('" //$NON-NLS-1$
                                  + transformFromByteArray2(selStatusBytes, 0, 48) + "')"); //$NON-NLS-1$

            try {
                synchronized (selStatusBytes) {
                    System.arraycopy(selStatusBytes, 0, object, 0, 48);
                }
            } catch (RuntimeException e) {
                traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "directIO 'GET_CONFIG_COMMAND': check argument parameter #3 length")); //$NON-NLS-1$
            }
            break;

        case 30:
            doSetLedColor(LED_STATE.RED_ONLY);
            break;

        case 31:
            // Same rule as command 8 with '0': nothing is sent unless red is lit.
            if (isRedOn) {
                device.setLedState(LED_STATE.OFF);
                fireEvent(96, 0,
                                                                "Polelight red set to off");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }                
            }
            isRedOn = false;
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 32:
            doSetLedColor(LED_STATE.GREEN_ONLY);
            break;

        case 33:
            if (isGreenOn) {
                device.setLedState(LED_STATE.OFF);
                fireEvent(98, 0,
                                                                "Polelight green set to off");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }
            }
            isGreenOn = false;
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 34:
            doSetLedColor(LED_STATE.YELLOW_ONLY);
            break;

        case 35:
            if (isYellowOn) {
                device.setLedState(LED_STATE.OFF);
                fireEvent(97, 0,
                                                                "Polelight yellow set to off");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }
            }
            isYellowOn = false;
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        case 44:
            doSetLedColor(LED_STATE.WHITE_ONLY);
            break;

        case 45:
            if (isWhiteOn) {
                device.setLedState(LED_STATE.OFF);
                fireEvent(99, 0,
                                                                "Polelight white set to off");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }                
            }
            isWhiteOn = false;
            doSleep(INTERCOMMAND_INTERVAL);
            break;

        default: // do nothing for unknown command types
            writeTraceInformation("do nothing: directIO command ignored");
            break;
        }

        writeTraceInformation("********** directIO finished");
    }

    /**
     * Only one color can be lit. Each case sets its own flag and clears the other three, records
     * the color in the status bytes, then waits INTERCOMMAND_INTERVAL (100 ms) before the next
     * device command.
     */
    private void doSetLedColor(LED_STATE color) throws JposException {
        device.setLedState(color);
        switch (color) {
            case RED_ONLY: {
                isRedOn = true;
                isGreenOn = false;
                isYellowOn = false;
                isWhiteOn = false;
                fireEvent(96, 1,
                        "Polelight red set to on");
                synchronized (selStatusBytes) {
                    // Byte 6 holds one color code at a time (red 2, yellow 4, green 8) and byte 4
                    // holds white (16). Switching any color clears the other byte.
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_RED_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }
                doSleep(INTERCOMMAND_INTERVAL);
                break;
            }
            case GREEN_ONLY: {
                isRedOn = false;
                isGreenOn = true;
                isYellowOn = false;
                isWhiteOn = false;
                fireEvent(98, 1,
                        "Polelight green set to on");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_GREEN_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }
                doSleep(INTERCOMMAND_INTERVAL);
                break;
            }
            case YELLOW_ONLY: {

                isRedOn = false;
                isGreenOn = false;
                isYellowOn = true;
                isWhiteOn = false;
                fireEvent(97, 1,
                        "Polelight yellow set to on");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = POLELIGHT_STATUS_BYTE_YELLOW_ON;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] = 0x00;
                }
                doSleep(INTERCOMMAND_INTERVAL);
                break;
            }
            case WHITE_ONLY: {
                isRedOn = false;
                isGreenOn = false;
                isYellowOn = false;
                isWhiteOn = true;
                fireEvent(99, 1,
                        "Polelight white set to on");
                synchronized (selStatusBytes) {
                    selStatusBytes[POLELIGHT_STATUS_BYTE_INDEX] = 0x00;
                    selStatusBytes[POLELIGHT_WHITE_STATUS_BYTE_INDEX] =
                                                          POLELIGHT_WHITE_STATUS_BYTE_WHITE_ON;
                }
                doSleep(INTERCOMMAND_INTERVAL);
                break;
            }
            // Other LED_STATE values are sent to the device but leave flags, status bytes and
            // events unchanged.
            default:
                break;
        }
    }

    private void doSleep(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            writeTraceInformation("InterruptedException encountered while sleeping between " //$NON-NLS-1$
                                  + "2 commands: " + e.getMessage()); //$NON-NLS-1$
            // Restores the interrupt flag that sleep() cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Event numbers are 96 red, 97 yellow, 98 green and 99 white, with data 1 for on and 0 for
     * off.
     */
    private void fireEvent(final int dioEventNumber, final int dioEventData,
            final String dioEventDescription) {
        final DirectIOEvent currentDioe =
                new DirectIOEvent(callbacks.getEventSource(), dioEventNumber, dioEventData,
                        dioEventDescription);

        if (fireSensorEvents) {
            // send sensor (on/off) event...
            if (previousDioe != null && dioEventNumber != previousDioe.getEventNumber() &&
                    previousDioe.getData() == 1) {
                // ... switching on one light reports the previous one as switched off
                final String description =
                        previousDioe.getObject().toString().replace(" on", " off");
                putEvent(new DirectIOEvent(callbacks.getEventSource(),
                        previousDioe.getEventNumber(), 0, description), null);
            }
            // Kept so the next switch can report this light as off.
            previousDioe = currentDioe;
            putEvent(currentDioe, null);
        } else {
            // sensor events are disabled: send a status update event only
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(),
                    2), null);
        }
    }

    @Override
    public void open(final String logicalName, final EventCallbacks cb) throws JposException {
        final Map<String, String> configuration = new HashMap<String, String>();
        if (state != JposConst.JPOS_S_CLOSED) {
            throw_ILLEGAL_Exception("open: already open");
        }
        this.callbacks = cb;

        // get the configuration for the logical device name
        try {
            // The configuration is looked up under "service.ToneIndicator." plus the logical name;
            // a failure is reported as JPOS_E_NOEXIST.
            this.serviceConfiguration =
                    new OSServiceConfiguration("service.ToneIndicator." + logicalName);
        } catch (Exception e) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST,
                    "open: can't create object: OSServiceConfiguration:logicalDeviceName '" + //$NON-NLS-1$
                    logicalName + "' not found." + e.getMessage())); //$NON-NLS-1$
        }

        writeTraceInformation("open(" + logicalName //$NON-NLS-1$
                              + ", ..) called with following configuration " //$NON-NLS-1$
                              + serviceConfiguration.getJposEntry().toString());

        // fill in based on JavaPOS properties according to the JavaPOS specification
        this.physicalDeviceDescription = "Serial LED-Status-Box Pole Light R/G/B, " + //$NON-NLS-1$
                serviceConfiguration.getValue("productDescription");

        this.physicalDeviceName = "Wincor Nixdorf JavaPOS 'Serial LED-Status-Box Pole Light R/G/B' (driver WNLedStatusBoxPoleLight)";

        this.getCIMData = serviceConfiguration.getOptionalValue("getDMIInfo", false);

        // "port" is required and "convertBlueToYellow" defaults to "true"; both are passed on to
        // FwApiImpl.
        final String portName = serviceConfiguration.getMandatoryStringValue("port");
        configuration.put("port", portName);

        final String convertBlueToYellow = serviceConfiguration.getOptionalValue(
                "convertBlueToYellow", "true");
        configuration.put("convertBlueToYellow", convertBlueToYellow);

        final String sensorEventsEnabled = serviceConfiguration.getOptionalValue("sensorEvents",
                                                                               "disabled");
        // Any value other than "enabled", in any letter case, leaves sensor DirectIOEvents off.
        fireSensorEvents = sensorEventsEnabled.equalsIgnoreCase("enabled");

        // preset actual DS version
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        // 0 means the manifest gave no version. 1013000 encodes 1.13.0 in the JavaPOS scheme major
        // * 1000000 + minor * 1000 + build.
        if (dsVersion == 0) {
            dsVersion = 1013000;
        }
        this.deviceServiceVersion = dsVersion;

        // The device is only created here. It is opened on enable and set to null by close().
        device = new FwApiImpl(configuration, super.logger);

        // CIM data collection
        if (getCIMData && jcim == null) {
            // CIM is dropped when it is globally disabled, when the adapter has no getEnabled(),
            // or when the adapter class cannot be loaded. open() carries on in every case.
            try {
                jcim = new JavaCIMAdapter("JavaPOS_ToneIndicator", logicalName);
                try {
                    if (!jcim.getEnabled()) {
                        // don't use CIM for trace log if globally disabled
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        writeTraceInformation("open(): CIM disabled since globally disabled");
                    }
                } catch (NoSuchMethodError e2) {
                    // don't use CIM for trace log if getEnabled() is not available
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    writeTraceInformation("open(): CIM disabled :cannot call getEnabled() "
                                          + "(NoSuchMethodError):" + e2.getMessage());
                }
            } catch (NoClassDefFoundError e1) {
                // don't use CIM for trace log if class can not be loaded
                jcim = null;
                getCIMData = false;
                writeTraceInformation("open(): CIM disabled: cannot find class in classpath "
                                      + "(NoClassDefFoundError):" + e1.getMessage());
            }
        }

        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 1,
                    "ToneIndicator is opened", ""); //$NON-NLS-1$ //$NON-NLS-2$
            jcim.setInventoryEntry("CONF_OPENNAME", logicalName); //$NON-NLS-1$
            jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName()); //$NON-NLS-1$
            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_ToneIndicator"); //$NON-NLS-1$ //$NON-NLS-2$
            jcim.setInventoryEntry("CONF_DESCRIPTION",
                    serviceConfiguration.getValue("productDescription")); //$NON-NLS-1$ //$NON-NLS-2$
            jcim.setInventoryEntry("CONF_DRIVER_VERSION", ""+this.getDeviceServiceVersion()+""); //$NON-NLS-1$ //$NON-NLS-2$
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription()); //$NON-NLS-1$
            jcim.setInventoryEntry("CONF_CONNECTION", portName);
            jcim.updateInventoryEntries();
        }
        // Set last, so checkIsOpened() fails until configuration, device and CIM setup have all
        // completed.
        state = JposConst.JPOS_S_IDLE;

        writeTraceInformation("open() returns");
    }

    @Override
    public void release() throws JposException {
        writeTraceInformation("release()");
        checkIsOpened();
        checkIsClaimed();
        // Disabling first stops the async thread and switches the light off before the event
        // thread is stopped and events are cleared.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        claimed = false;

        stopEventThread();
        clearAllEvents();

        writeTraceInformation("release() returns");
    }

    @Override
    public void deleteInstance() throws JposException {

    }

    private void writeTraceInformation(final String text) {
        logger.debug(text);
    }

    private void writeTraceInformation(final String text, final int value) {
        logger.debug("%s%d", text, value);
    }

    private void writeTraceInformation(final String text, final boolean value) {
        logger.debug("%s%b", text, value);
    }

    @Override
    protected void traceAndThrowJposException(final JposException je) throws JposException {
        // The CIM entry is written before the base class call, which traces and throws.
        if (getCIMData && jcim != null) {
            jcim.addMonitoringEntry(3, je.getErrorCode(),
                    je.getErrorCodeExtended(), "exception thrown", je.getMessage()); //$NON-NLS-1$
        }
        // write trace and throw exception
        super.traceAndThrowJposException(je);
    }

    /**
     * Worker that plays queued async sound() requests one at a time on its own thread, switches
     * the service state, and delivers an OutputCompleteEvent or ErrorEvent.
     */
    private class WNACOSELAsyncThread extends Thread {
        private WNLedStatusBoxPoleLight t;

        WNACOSELAsyncThread(WNLedStatusBoxPoleLight t) {
            this.t = t;
        }

        // A queued asynchronous sound request.
        class Job {

            int ID;
            int c, w;

            Job(int c, int w) {
                this.c = c;
                this.w = w;
                // IDs count up from 1 for each thread instance and are unique only within that
                // instance.
                this.ID = CurrentOutputID++; // one unique id
            }
        }

        protected volatile boolean ShouldFinish = false;

        private boolean is_clearOutput = false;

        private int jobIndex;

        private int CurrentOutputID = 1;

        private Vector<Job> jobs = new Vector<Job>(30);

        public synchronized int putJob(int c, int w) {
            Job J = new Job(c, w);
            jobs.addElement(J);
            notify();
            // The state becomes BUSY as soon as a job is queued. run() sets it back to IDLE each
            // time it returns to waiting.
            t.state = JposConst.JPOS_S_BUSY;
            if (WNBaseServiceWNLoggerBased.debug) {
                System.out.println("putjob: cycles = " + c + ", waittime = " + w + ", ID = "
                        + J.ID + ", jobs = " + jobs.size());
            }
            return J.ID;
        }

        // Return the first job or null .
        public synchronized Job getJob() {
            if (jobs.isEmpty()) {
                return null;
            }
            Job j = jobs.firstElement();
            jobs.removeElementAt(0);
            return j;
        }

        // Clear the Jobs table.
        public synchronized void ClearAll() {
            // Tells run() to stop working through the queue. run() clears the flag once it gets
            // back to its outer loop.
            is_clearOutput = true;
            jobs.removeAllElements();
            t.state = JposConst.JPOS_S_IDLE;
            if (WNBaseServiceWNLoggerBased.debug) {
                System.out.println("ClearAll: is_clearOutput = " + is_clearOutput);
            }
        }

        //
        // Waits for queued jobs and plays them one after the other.
        //
        @Override
        public void run() {
            Job j = null;
            int rc = 0;
            int lastState = 0;

            int wtime = 100;

            ErrorEvent ee;
            while (true) {
                // ShouldFinish is volatile, so it can be read here without the lock. It is checked
                // again inside the lock and before each job.
                if (ShouldFinish) {
                    return;
                }
                synchronized (this) {
                    if (ShouldFinish) {
                        return;
                    }
                    logger.trace("WNACOSELAsyncThread: run 1.");
                    t.state = JposConst.JPOS_S_IDLE;
                    try {
                        // Waits only while the queue is empty, so a job put before this thread got
                        // here is not lost. Any wakeup, an interrupt included, leads back to the
                        // queue check.
                        if (jobs.size() == 0) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    logger.trace("WNACOSELAsyncThread: run (wakeup!)");
                }
                jobLoop: while (true) {
                    if (ShouldFinish) {
                        return;
                    }
                    jobIndex = 0;
                    if (WNBaseServiceWNLoggerBased.debug) {
                        System.out.println("run: is_clearOutput = " + is_clearOutput);
                    }
                    if (is_clearOutput) {
                        break jobLoop;
                    }
                    j = getJob();
                    if (j != null) {
                        if (WNBaseServiceWNLoggerBased.debug) {
                            System.out.println("run: j.ID = " + j.ID + ", jobs = " + jobs.size()
                                               + ", index = " + jobIndex);
                        }
                    } else {
                        break jobLoop;
                    }
                    // 11 is JPOS_ER_RETRY, so the failed job is played again unless the
                    // application's error listener changes the response.
                    int errResponse = 11;
                    logger.trace("WNACOSELAsyncThread: run (job!)");
                    l2: while (true) {
                        if (debugIntern) {
                            System.out.println("run:is_clearOutput = " + is_clearOutput);
                        }
                        if (is_clearOutput) {
                            break jobLoop;
                        }
                        // performSound() returns the result of its last beep; 0 or less counts as
                        // a failure.
                        rc = t.performSound(j.c, j.w);
                        if (rc <= 0) {
                            logger.trace("WNACOSELAsyncThread: run (with error)");
                            if (t.state != JposConst.JPOS_S_ERROR) {
                                lastState = t.state;
                            }
                            t.state = JposConst.JPOS_S_ERROR;
                            ee = new ErrorEvent(callbacks.getEventSource(), rc, 0,
                                    JposConst.JPOS_EL_OUTPUT, errResponse);
                            // Holds the ErrorEvent until every queued event has been delivered and
                            // events are no longer frozen, polling every 100 ms.
                            while ((t.getNumberOfEvents() != 0 || freezeEvents)) {
                                try {
                                    Thread.sleep(wtime);
                                } catch (InterruptedException e) {
                                }
                            }
                            // Fired directly on this thread rather than queued, so the listener's
                            // errorResponse can be read as soon as the call returns.
                            callbacks.fireErrorEvent(ee);

                            if (debugIntern) {
                                System.out.println("nach event: errorLocus = " + ee.getErrorLocus()
                                        + ", errorResponse = " + ee.getErrorResponse());
                            }
                            // The state from before the error is restored once the listener has
                            // returned.
                            t.state = lastState;
                            Thread.yield();
                            if (ee.getErrorResponse() == JposConst.JPOS_ER_RETRY
                                    && !ShouldFinish) {
                                continue l2;
                            }
                            // job given up: no OutputCompleteEvent
                            continue jobLoop;
                        } else {
                            logger.trace("WNACOSELAsyncThread: run ( o k )");
                            break l2;
                        }
                    } // end of loop 2
                    // A clear during playback drops the OutputCompleteEvent for that job.
                    if (is_clearOutput) {
                        break jobLoop;
                    }
                    t.putEvent(new OutputCompleteEvent(callbacks.getEventSource(), j.ID), null);
                }
                if (ShouldFinish) {
                    return;
                }
                // Resetting the flag here lets jobs put after the clear be played on the next
                // pass.
                if (is_clearOutput) {
                    is_clearOutput = false;
                }
            }
        }
    }

    @Override
    public int getCapMelody() throws JposException {
        // No melodies are offered, so melody type 0 is the only one setMelodyType() accepts.
        return 0;
    }

    @Override
    public int getMelodyType() throws JposException {
        return 0; // we just won't implement the MelodyType
    }

    @Override
    public void setMelodyType(int melodyType) throws JposException {
        writeTraceInformation("setMelodyType(" + melodyType + ')');
        checkIsOpened();
        if (melodyType != 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                    "setMelodyType: unsupported parameter value"));
        }
        // do nothing as we claimed not to have user melodies
        writeTraceInformation("setMelodyType() returns");
    }

    @Override
    public int getMelodyVolume() throws JposException {
        return melodyVolume;
    }

    @Override
    public void setMelodyVolume(int melodyVolume) throws JposException {
        writeTraceInformation("setMelodyVolume(" + melodyVolume + ')');
        checkIsOpened();
        // don't care
        this.melodyVolume = melodyVolume;
        writeTraceInformation("setMelodyVolume() returns");
    }
}
