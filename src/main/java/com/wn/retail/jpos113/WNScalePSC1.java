package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService113;

/**
 * JavaPOS Device Service for Scales of the type MAGELLAN 8500 with PSC protocol.
 */

public final class WNScalePSC1 extends WNBaseServiceWNLoggerBased implements ScaleService113
{
    public final static String SVN_REVISION = "$Revision: 14771 $";
	
    public final static String SVN_DATE = "$LastChangedDate:: 2014-02-19 10:03:45#$";

    /**
     * Both flags are system properties read once at class load, for example -DdebugScalePSC=true.
     * They print to standard output in addition to the logger.
     */
    private static boolean debug        = Boolean.getBoolean("debugScalePSC");
    private static boolean debugIntern  = Boolean.getBoolean("debugScaleInternPSC");

    private  String weightUnitString;

    private static final String VENDOR_NAME = "MAGELLAN 8500";

    private static final String DEVICE_SERVICE_DESCRIPTION =
                                   "Example Retail Systems JavaPOS Device Service " + VENDOR_NAME + " (driver WNScalePSC1)";
    private  String PHYSICAL_DEVICE_NAME =
                                   "Example Retail Systems PSC Scanner Scale";
    private static final String SCALE_NAME = "ScalePSC1";

    private static final String traceModule = "DS-" + WNScalePSC1.class.getSimpleName();

    private int     maximumWeight;
    private int              weightUnit;
    private boolean            capTareWeight;
    private boolean            capZeroScale;
    private boolean            asyncMode;
    private int             tareWeight;
    private boolean            commandIsBusy;
    private int              scaleState;

    // Gewicht
    private int             scaleWeight = 0;
    private String          lastWeight = "      g";

    private String weightPlain;

    /**
     * Gathers inputAvailable chunks until a CR arrives; holds at most 200 bytes.
     */
    private ByteBuffer receivedScaleData = ByteBuffer.allocate(200);
    private boolean automaticWeightUnit;
    private boolean zeroValid;

    private IRetailDevice        dcal;
    /**
     * . written in : open; used in: open, getConfigurationStrings.
     */
    private OSServiceConfiguration serviceConfiguration;
    /**
     * Holds one reply read by sendCommand, or the copy made by checkBufferComplete.
     */
    private byte[]                 inBuffer = new byte[50];
    /**
     * . written in : readWeight, ZeroScale etc.; used in: inputAvailable.
     */
    private byte[]                 command = new byte[1];
    private String                 logicalname;
    private String                 serviceConfSubkey = "service.Scale.";
    /**
     * Makes the synchronous readWeight loop and dcalWrite exclusive of each other.
     */
    private Object                 Sync = new Object();



    // MAGELLAN scale answers
    private final static byte CR                                = (byte)0x0D;
    private final static byte STX                               = (byte)0x02;
    /**
     * These share values with the WEIGHT_ constants. SCALE_ERROR and SCALE_NOT_OK are both -1,
     * overweight and under-zero equal their WEIGHT_ counterparts, and SCALE_IN_MOTION equals
     * WEIGHT_IN_MOTION. So scaleState can be compared against either set, except that SCALE_IS_OK
     * (0) and WEIGHT_IS_OK (2) differ.
     */
    private final static int  SCALE_ERROR                       = -1;
    private final static int  SCALE_NOT_OK						= -1;
    private final static int  SCALE_IS_OK                       = 0;
    private final static int  SCALE_OUTSIDE_ZERO_RANGE 			= 3;
    private final static int  SCALE_IS_OVERWEIGHT               = -2;
    private final static int  SCALE_IS_UNDERZERO                = -3;
    private final static int  SCALE_IN_MOTION                   = 1;

    // MAGELLAN scale commands
    private final static byte GET_STANDSTILL_WEIGHT             = (byte)'W';
    private final static byte ZERO_SCALE                        = (byte)'Z';

    // weight status
    private final static int  WEIGHT_IS_OK                      = 2;
    private final static int  WEIGHT_IS_OVERWEIGHT              = -2;
    private final static int  WEIGHT_IS_UNDERZERO               = -3;
    private final static int  WEIGHT_IN_MOTION                  = 1;

    private JavaCIMAdapter jcim = null;
    private boolean getCIMData = false;


    /**
     * Constructor of the class.
     */
    public WNScalePSC1()
    {
        super("DS-" + WNScalePSC1.class.getSimpleName(), true);
        this.initializeMembers();
    }

    /**
     * Constructor with a given logger.
     *
     * @param logger the logger to be used
     */
    public WNScalePSC1(final WNLogger logger)
    {
        super(logger, true);
        this.initializeMembers();
    }

    /**
     * Resets the members to their initial values.
     */
    protected void initializeMembers()
    {
        // Also called from close. It drops dcal but keeps jcim and getCIMData.
        this.checkHealthText    = "";
        this.claimed            = false;
        this.deviceEnabled      = false;
        this.freezeEvents       = false;
        this.physicalDeviceDescription = this.PHYSICAL_DEVICE_NAME + " / " + VENDOR_NAME;
        this.physicalDeviceName = this.PHYSICAL_DEVICE_NAME;
        this.state              = JposConst.JPOS_S_CLOSED;

        this.maximumWeight           = 0;;
        this.weightUnit              = 0;
        this.automaticWeightUnit     = false;

        this.capPowerReporting       = JposConst.JPOS_PR_STANDARD;
        this.powerNotify             = JposConst.JPOS_PN_DISABLED;
        this.powerState              = JposConst.JPOS_PS_UNKNOWN;

        this.capTareWeight           = false;
        this.capZeroScale            = false;
        this.commandIsBusy           = false;


        this.asyncMode               = false;
        this.autoDisable             = false;
        this.dataCount               = 0;
        this.dataEventEnabled        = false;

        this.tareWeight              = 0;

        this.callbacks               = null;

        this.dcal = null;

        this.scaleState = SCALE_IS_OK;
    }


    /**
      Returns:
      checkHealthText - from JposService.
    */
    public String getCheckHealthText() throws JposException
    {
        return returnGetStringProperties( "getCheckHealthText()", this.checkHealthText);
    }


    /**
      Returns:
      claimed - from JposConst.
    */
    public boolean getClaimed() throws JposException
    {
        return returnGetBooleanProperties( "getClaimed()", this.claimed);
    }


    /**
      get
      Returns:
      deviceEnabled - from JposConst.
    */
    public boolean getDeviceEnabled() throws JposException
    {
        return returnGetBooleanProperties( "getDeviceEnabled()", this.deviceEnabled);
    }



    /**
      Method:
      traceAndThrowJposExceptionInternal: -> if CIM_DATA: add exception code in CIM data
                                          -> call traceAndThrowJposException

      @param  jex is the JposException that has occurred.
      @throws jex
    */
    private void traceAndThrowJposExceptionInternal( final jpos.JposException jex)  throws jpos.JposException
    {
        // Records the exception in CIM data before passing it on. Nothing is recorded while CIM
        // collection is off or no adapter exists.
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 3,
                                     jex.getErrorCode(),
                                     jex.getErrorCodeExtended(),
                                     jex.getMessage(),
                                     "Exception thrown by traceAndThrowJposException");
        }
        traceAndThrowJposException(jex);
    }

    /**
      Method:
      traceAndThrowExceptionFromDCALInternal: -> if CIM_DATA: add exception code in CIM data
                                              -> call traceAndThrowExceptionFromDCAL

      @param  jex is the JposException that has occurred.
      @param  ms is an additional message.
      @throws jpos.JposException
    */
    private void traceAndThrowExceptionFromDCALInternal( final jpos.JposException jex, String ms) throws jpos.JposException
    {
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 4,
                                     jex.getErrorCode(),
                                     jex.getErrorCodeExtended(),
                                     jex.getMessage(),
                                     "Exception thrown by traceAndThrowExceptionFromDCAL, message = " + ms + "");
        }
        traceAndThrowExceptionFromDCAL( jex, ms);
    }


    /**
      Property set methods
      set:
      @param deviceEnabled true to enable the scale, false to disable it
      @throws jpos.JposException
    */
    public void setDeviceEnabled( final boolean deviceEnabled) throws jpos.JposException
    {
        // decimalPlaces feeds only the CIM unit entry: 3 gives "kg" and any other count gives
        // "lb".
        int decimalPlaces = 0;

        if( debug)
        {
            System.out.println("setDeviceEnabled(" + deviceEnabled + ")");
        }
        logger.debug("setDeviceEnabled(%b)", deviceEnabled);

        //--- Deviceclosed ?
        if( JposConst.JPOS_S_CLOSED == this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
        }

        //--- claimed ?
        if( false == this.claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed"));
        }

        //--- no status change: return
        if( this.deviceEnabled == deviceEnabled)
        {
            return;
        }

        // set im memberdata and try to open/close the Scale
        this.deviceEnabled = deviceEnabled;


        // try to open/close the device
        if( deviceEnabled)
        {
            // deviceEnabled is already true here. Every failure path below sets it back to false
            // before throwing.
            try
            {
                if( debug)
                {
                    System.out.println("1. dcal.isEnabled: " + dcal.isEnabled());
                }
                if( !dcal.isEnabled())
                {
                    logger.trace("setDevEnabled(): activating scale.");
                    dcal.enable();
                    if( debug)
                    {
                        System.out.println("2. dcal.isEnabled: " + dcal.isEnabled());
                    }

                }
                state = JposConst.JPOS_S_IDLE;
            }
            catch( JposException je)
            {
                logger.error("can't call dcal methods");
                try
                {
                    // Undoes a partial enable before the dcal error is reported.
                    if( dcal.isEnabled())
                    {
                        dcal.disable();
                    }
                }
                catch( JposException je2)
                {
                    // ignore
                }
                this.deviceEnabled= false;
                traceAndThrowExceptionFromDCALInternal( je, "can't call dcal.enable() method");
            }

            checkEvents();

            int len = 0;
            // The standstill weight request serves as a presence test and also shows how many
            // decimals the scale sends.
            command[0] = GET_STANDSTILL_WEIGHT;
            String weight = sendCommand( command);
            if( null != weight)
            {
                // A '?' reply means the scale answered with a status instead of a weight, so
                // enabling fails with JPOS_E_FAILURE.
                if( scaleState == SCALE_NOT_OK)
                {
                    this.deviceEnabled = false;
                    if(( true == getCIMData) && ( null != this.jcim))
                    {
                        jcim.addMonitoringEntry( 1, 0, 4,
                                                 "ItemScale is disabled", "");
                        if( capPowerReporting != JposConst.JPOS_PR_NONE)
                        {
                            jcim.addMonitoringEntry( 4, 108, 0,
                                                     "ItemScale is off, offline or disconnected", "");
                        }
                    }



                    traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_FAILURE, "No valid scale data could be retrieved for device initialization"));
                }
                // Keeps the characters between the decimal point and the last one. Example:
                // "01.234" plus CR gives "234", 3 decimals; "01.23" plus CR gives "23", 2
                // decimals.
                weight = weight.substring( weight.indexOf(".") +1, weight.length()-1);
                len = weight.length();
                decimalPlaces = len;
                if( debug)
                {
                    System.out.println("setDevEnable(true): decimal places = " + len);
                }
            }
            else
            {
                if( debug)
                {
                    System.out.println("setDevEnable(true): no answer from scale !!!");
                }
                this.deviceEnabled = false;

                if(( true == this.getCIMData) && ( null != this.jcim))
                {
                    jcim.addMonitoringEntry( 1, 0, 4,
                                             "ItemScale is disabled", "");
                    if( capPowerReporting != JposConst.JPOS_PR_NONE)
                    {
                        jcim.addMonitoringEntry( 4, 108, 0,
                                                 "ItemScale is off, offline or disconnected", "");
                    }
                }


                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_TIMEOUT, "setDeviceEnabled(true) fails: no answer from scale"));
            }
            // With AUTOMATIC, 3 decimals select kilogram and 2 select pound. Any other count
            // leaves the kilogram value set during configuration.
            if( automaticWeightUnit)
            {
                if( len == 3)
                {
                    weightUnit = ScaleConst.SCAL_WU_KILOGRAM;
                }
                else if( len == 2)
                {
                    weightUnit = ScaleConst.SCAL_WU_POUND;
                }
            }
            else
            {
                // A configured kilogram or pound unit must match the number of decimals. GRAM,
                // OUNCE and unknown units are not checked.
                if( weightUnit == ScaleConst.SCAL_WU_KILOGRAM)
                {
                    if( len != 3)
                    {
                        this.deviceEnabled = false;
                        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOSERVICE, "setDeviceEnabled(true) fails: weightUnit configuration mismatch"));
                    }
                }
                else if( weightUnit == ScaleConst.SCAL_WU_POUND)
                {
                    if( len != 2)
                    {
                        this.deviceEnabled = false;
                        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOSERVICE, "setDeviceEnabled(true) fails: weightUnit configuration mismatch"));
                    }
                }
            }

        	if(( true == getCIMData) && ( null != this.jcim))
        	{
                jcim.addMonitoringEntry( 1, 0, 3,
                    "ItemScale is enabled", "");
                if( capPowerReporting != JposConst.JPOS_PR_NONE)
                {
                    jcim.addMonitoringEntry( 2, 0, 5,
                                             "ItemScale is online", "");
                }

                jcim.setInventoryEntry( "DEVICE_ID", "none");
                jcim.setInventoryEntry( "DEVICE_WEIGHT_UNIT", "" + (( decimalPlaces == 3) ? "kg" : "lb") + "");
                jcim.setInventoryEntry( "DEVICE_MAX_WEIGHT", "none");
                jcim.updateInventoryEntries();
        	}



            // Reached only after every check above has passed.
            this.scaleState = SCALE_IS_OK;
            physicalDeviceName = SCALE_NAME;
        }
        else
        {
            // If dcal.disable throws here, deviceEnabled is already false.
            dcal.disable();
            if(( true == getCIMData) && ( null != this.jcim))
            {
                jcim.addMonitoringEntry( 1, 0, 4,
                    "ItemScale is disabled", "");
            }

        }
        logger.debug("setDeviceEnabled() returns.");
        // Clearing the command byte stops a later inputAvailable from ending a busy state. This
        // line is not reached when an exception was thrown above.
        command[0] = 0;
    }


    /**
      get
      Returns:
      deviceServiceDescription -   for this JavaPOS Service.
    */
    public String getDeviceServiceDescription() throws JposException
    {
        logger.debug("getDeviceServiceDescription()");

        String description = DEVICE_SERVICE_DESCRIPTION;

        // Example: version 1013005 gives "1.13.5", and the fallback 1013000 gives "1.13.0".
        description += ", version 1.13." + (getDeviceServiceVersion() - 1013000) + " (SVN rev=" + StringHelper.getVersionFromSVNRevision(WNScalePSC1.SVN_REVISION) + ")";
        description += " from " + StringHelper.getDateFromSVNDate( WNScalePSC1.SVN_DATE );
        description += ", \u00A9 Example Retail Systems 1998-2009";

        logger.debug("returns deviceServiceDescription = \"%s\"", description);
        return description;
    }


    /**
      Returns:
      deviceServiceVersion - with the format 1xxyyy, where xx is the JavaPOS Version and
                             yyy is the device service version number. E.g. 1001001 is
                             DeviceServiceVersion 1 for JavaPOS 1.10.
    */
    public int getDeviceServiceVersion() throws JposException
    {
        logger.debug( "getDeviceServiceVersion()");

        int dsVersion = WNManifestReader.getDeviceServiceVersion( this.getClass());
        // no version found in the manifest: fall back to 1013000
        if( 0 == dsVersion)
        {
            // 1013000 encodes JavaPOS 1.13 with service build 0 in the last three digits.
            dsVersion = 1013000;
        }

        logger.debug( "returns deviceServiceVersion = %d", dsVersion);
        return dsVersion;
    }


    // The property freezeEvents is not supported by the device service; its value is always false.
    /**
      Property get method
      Returns:
      freezeEvents - from JposConst.
    */
    public boolean getFreezeEvents() throws JposException
    {
        return returnGetBooleanProperties( "getFreezeEvents()", this.freezeEvents);
    }

    /**
      Property set method; not supported, always throws JPOS_E_ILLEGAL.
      @param freezeEvents is ignored
      @throws jpos.JposException
    */
    public void setFreezeEvents( final boolean freezeEvents) throws jpos.JposException
    {
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "Not supported by this device service"));
    }


    /**
      Returns:
      physicalDeviceDescription - from JposService.
    */
    public String getPhysicalDeviceDescription() throws JposException
    {
        return returnGetStringProperties( "getPhysicalDeviceDescription()", this.physicalDeviceDescription);
    }


    /**
      Returns:
      physicalDeviceName - from JposService.
    */
    public String getPhysicalDeviceName() throws JposException
    {
        return returnGetStringProperties( "getPhysicalDeviceName()", this.physicalDeviceName);
    }


    /**
      Returns:
      state - from JposConst.
    */
    @Override
    public int getState() throws JposException
    {
        return returnGetIntProperties( "getState()", this.state);
    }



    /**
      Method:
      claim   -> base class open was called yet
              -> if not claimed
                   try to claim DCAL
                   if DCAL claim ok then
                         this.claimed = true;
                         clearAllEvents()
                         initialize Event thread
                   if DCAL claim failed then
                         ->log error message
                         ->throw JposException will code and extendedcode
      Claims exclusive-use of a device for this application and allow the
      application to own the device. Other applications cannot control this object
      until the device is released.<br>

      @param timeout is the amount of time in milliseconds that should be allowed to claim the device.
      @throws jpos.JposException
    */
    public void claim( final int timeout) throws jpos.JposException
    {
        logger.debug( "claim(timeout = %d)", timeout);

        // ERROR device closed
        if( JposConst.JPOS_S_CLOSED == this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "claim: device closed"));
        }
        // A second claim while already claimed returns without touching dcal, even with an illegal
        // timeout.
        if( this.claimed)
        {
            // do nothing (already claimed)
            return;
        }

        // ERROR illegal timeout
        if(( timeout < 0) && ( JposConst.JPOS_FOREVER != timeout))
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "claim: illegal timeout value " + timeout));
        }

        // claim dcal

        try
        {
            // dcal is claimed first and claimed is set only after that succeeds, so a failed claim
            // leaves the service unclaimed.
            dcal.claim( timeout);
        }
        catch( JposException je)
        {
            logger.error( "can't claim. %s", je.getMessage());
            traceAndThrowExceptionFromDCALInternal( je, "can't claim");
        }

        // clear events and owner
        clearAllEvents();
        // Pending events were cleared just above, before claimed is set and the event thread is
        // started.
        this.claimed = true;

        // start thread for software freeze events
        startEventThread( "WNScalePSC1-EventThread");

        logger.debug( "claim() returns.");
    }


    /**
      Method:
      close   -> if the device is enabled
                   set deviceEnable to false (by calling the setDeviceEnabled(false) )
              -> if the device is claimed
                   release the device (by calling the release() method)
              -> Notify DCAL about close request.
              -> reset the members and set state = JposConst.JPOS_S_CLOSED

      @throws jpos.JposException
    */
    public void close() throws jpos.JposException
    {
        logger.debug( "close()");
        if( debug)
        {
            System.out.println( "close()");
        }

        // release & disable
        if( this.deviceEnabled)
        {
            // Order: disable, then release, then close dcal. The first two run only when needed.
            this.setDeviceEnabled( false);
        }
        if( this.claimed)
        {
            this.release();
        }

        // notify dcal and unregister
        dcal.close();
        dcal = null;

        // reset some private or protected values
        initializeMembers();
        // initializeMembers has already set JPOS_S_CLOSED. It leaves jcim and getCIMData alone, so
        // the closing CIM entry below is still written.
        this.state = JposConst.JPOS_S_CLOSED;
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 1, 0, 2,
                "ItemScale is closed", "");
            jcim.dispose();
            jcim = null;
        }

    }


    /**
      Not supported by this device service: after checking that the device is open,
      claimed and enabled, a JPOS_E_ILLEGAL exception is thrown.

      @param level indicates the level of checking to be performed.
      @throws jpos.JposException
    */
    public void checkHealth( final int level) throws jpos.JposException
    {
        logger.debug( "checkHealth(level = %d)", level);

        //--- State not closed ?
        if( JposConst.JPOS_S_CLOSED == this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "checkHealth: device closed"));
        }
        //--- device claimed ?
        if( false == this.claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
        }
        //--- device enabled ?
        if( false == this.deviceEnabled)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_DISABLED, "checkHealth: device disabled"));
        }

        // State errors are reported first. After them the call always fails with JPOS_E_ILLEGAL.
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));

        switch( level)
        {
            case JposConst.JPOS_CH_INTERNAL:
            case JposConst.JPOS_CH_EXTERNAL:
            case JposConst.JPOS_CH_INTERACTIVE:
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "checkHealth: not supported"));
                break;
            // device does not support an unknown level
            default:
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "unknown level"));
                break;
        }
    }


    /**
      Method:
      directIO -> command 3 (tare the scale) is accepted but does nothing besides tracing.
               -> Any other command isn't supported.
                  Throw JPOS_E_ILLEGAL exception.

      @param  command  is a command value.  The values are device dependent.
      @param  data     this parameter can be used
                       to input and/or return data. Items of the array are device dependent. Can be a null list of parameters.
      @param  object   same as `data` parameter above except the type is Object
      @throws jpos.JposException
    */
    public void directIO( final int command, final int[] data, final Object object) throws jpos.JposException
    {
        writeTraceInformation( "directIO(command = ", command);

        //--- State not closed ?
        if( JposConst.JPOS_S_CLOSED == this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "directIO: device closed"));
        }

        //--- device claimed ?
        if( false == this.claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "directIO: device not claimed"));
        }

        //--- device enabled ?
        if( false == this.deviceEnabled)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_DISABLED, "directIO: device disabled"));
        }


        // Command 3 only passes the state checks and writes a CIM note; nothing is sent to the
        // scale.
        switch( command)
        {
            case 3:
                if( debug)
                {
                    System.out.println( "Tare the scale");
                }
                if(( true == getCIMData) && ( null != this.jcim))
                {
                    jcim.addMonitoringEntry( 3, 106, 0,
                        "directIO(3) Tare the scale called but not supported", "");
                }
                break;

            default:
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "directIO: invalid command parameter"));
                break;
        }
    }


    /**
      Method:
      open.

      @param  logicalName is specified by the Assign method. The same name for this parameter must be used for the open method.
      @param  cb indicates specific implementations of certain JavaPOS interface methods as supplied by the application.
      @throws jpos.JposException
    */
    public void open( final String logicalName, final EventCallbacks cb) throws jpos.JposException
    {
        // base class open was called yet
        if( JposConst.JPOS_S_CLOSED != this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "open: already open"));
        }

        this.logicalname = logicalName;
        this.callbacks = cb;

        // The logger is replaced first, so all later trace of this instance goes to a logger named
        // after the logical name. Example: "Scale1" gives "Scale.Scale1.DS".
        String loggerBaseName = loggerBaseName(logicalName);
        logger = WNLibLoggerFactory.getLogger(loggerBaseName, WNScalePSC1.class.getName());
        // start of open
        logger.debug( "DS-open(logicalName = \"%s\", ...)", logicalName);

        // fixed property values for this device service
        capTareWeight = true;
        // These fixed capabilities are set even when open then fails later, for example on a
        // configuration error.
        capZeroScale = true;

        try
        {
            if( debug)
            {
                System.out.println( "DS-open logicalname: " + logicalname);
            }
            // Configuration is read under "service.Scale." plus the logical name. Any exception
            // while creating it is reported as JPOS_E_NOEXIST.
            serviceConfiguration = new OSServiceConfiguration( this.serviceConfSubkey + logicalname);
        }
        catch( Exception e)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOEXIST, "open: can't create object: OSServiceConfiguration; logicalDeviceName '" + logicalname + "' not found."));
        }
        //open physical device
        dcal = TraceRetailDevice.instanciateRetailDevice( ("Scale."+ logicalName), traceModule);

        //--- Get configuration strings (PhysicalDeviceDescription, weightUnit, maximumWeight, getDMIInfo, initialZeroValidValue)
        boolean configured = false;
        try
        {
            getConfigurationStrings(); // can raise exception
            configured = true;
        }
        finally
        {
            if( !configured)
            {
                try
                {
                    dcal.close();
                }
                catch( Exception e)
                {
                    // ignored, the configuration error is reported
                }
                dcal = null;
            }
        }

        // The state becomes idle only after the configuration was read, so a configuration error
        // leaves the service closed.
        state = JposConst.JPOS_S_IDLE;


        // CIM collection is optional. A missing adapter class or method turns it off instead of
        // failing open, and so does the adapter's global switch.
        if(( true == getCIMData) && ( null == this.jcim))
        {
            try
            {
                jcim = new JavaCIMAdapter( "JavaPOS_Scale", logicalName);
                try
                {
                    if( false == jcim.getEnabled())
                    {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        logger.debug("Itemscale open(): CIM disabled since global disabled");
                    }
                }
                catch( NoSuchMethodError nsme2)
                {
                    getCIMData = false;
                    if( null != jcim)
                    {
                        jcim.dispose();
                        jcim = null;
                    }
                    logger.warn( "Itemscale open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s",
                                 nsme2.getMessage());
                }
            }
            catch( NoClassDefFoundError ncdfe)
            {
                jcim = null;
                getCIMData = false;
                logger.warn( "Itemscale open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s",
                             ncdfe.getMessage());
            }
        }
    	if(( true == getCIMData) && ( null != this.jcim))
    	{
    		jcim.addMonitoringEntry( 1, 0, 1,
    		     "ItemScale is opened", "");
    		jcim.setInventoryEntry( "CONF_OPENNAME", "" + logicalName + "");
    		jcim.setInventoryEntry( "CONF_SERVICECLASS", "" + this.getClass().getName() + "");
    		jcim.setInventoryEntry( "CONF_CATEGORY", "JavaPOS_Scale");
    		jcim.setInventoryEntry( "CONF_DESCRIPTION", "" + serviceConfiguration.getValue( "productDescription") + "");

    		jcim.setInventoryEntry( "CONF_DRIVER_VERSION", "" + this.getDeviceServiceVersion() + "");
    		jcim.setInventoryEntry( "CONF_DRIVER_DESCRIPTION", "" + this.getDeviceServiceDescription() + "");

    		jcim.setInventoryEntry( "CONF_CONNECTION", "" + dcal.getDescription(0) + "");

    		jcim.setInventoryEntry( "CONF_ADDITIONALCONNECTION", "setRTS=" + serviceConfiguration.getValue( "setRTS") + " / setDTR=" + serviceConfiguration.getValue( "setDTR") + " / dsrControl=" + serviceConfiguration.getValue( "dsrControl") + "");
    		jcim.updateInventoryEntries();
    	}

    }

    private String loggerBaseName(final String logicalName) {
        return String.format("Scale.%s.DS", logicalName);
    }


    /**
       Method:
       release   -> base class open was called yet
                 -> the device is claimed
                 -> Notify DCAL about release request. If successfully the device isn't claimed anymore.
                    And the claimed flag will be cleared.
         Releases exclusive-use of a device, allowing access by other applications. <br>
    */
    public void release() throws jpos.JposException
    {
        logger.debug( "release()");

        if( debug)
        {
            System.out.println( "release()");
        }

        if( JposConst.JPOS_S_CLOSED == this.state)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "release: device closed"));
        }

        if( !this.claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "release: device not claimed."));
        }

        // release & disable DCAL
        try
        {
            // dcal is disabled before it is released. If either call fails, claimed and
            // deviceEnabled keep their values.
            if( dcal.isEnabled())
            {
                dcal.disable();
            }
            dcal.release();
        }
        catch( JposException je)
        {
            logger.error( "can't release");
            traceAndThrowExceptionFromDCALInternal( je, "can't release");
        }

        // reset properties to default values implemented in this device service
        this.deviceEnabled = false;

        logger.debug( "release()");

        //--- JavaPOS implementation
        // stop possible thread
        this.stopEventThread();

        this.dataCount   = 0;


        // set last props value to impl. member
        this.claimed = false;
        command[0] = 0;
    }


    public boolean getCapDisplay() throws JposException
    {
        return returnGetBooleanProperties( "getCapDisplay()", false);
    }


    /**
      get
      Returns:
      maximumWeight - the maximum weight taken from the configuration.
    */
    public int getMaximumWeight() throws JposException
    {
        return returnGetIntProperties( "getMaximumWeight()", maximumWeight);
    }

    /**
      Returns:
      weightUnit - the weight unit of measure used by the scale.
    */
    public int getWeightUnit() throws JposException
    {
        return returnGetIntProperties( "getWeightUnit()", weightUnit);
    }


    /**
      @param weightData -  "Address of user buffer to receive weight reading. User code will provide the address of an integer variable.
                           As any JavaPOS call made by the application then it is done with a stack frame.
                           These basic types are used rather than classes to allow the application to define these items
                           in its stack frame avoiding garbage collection."
      @param timeout    -  how long (in milliseconds) the listener should wait for the weight.
                           Applications can use <I>JPOS_FOREVER</I> to block until a weight is available.
                           The duration of the reading operation is dependent upon the manufacturer and specific scale.
                           A timeout is reported as an error, not as a status event. Passing a 0 allows the application
                           to poll the scale for the weight.
      @throws jpos.JposException
    */
    public void readWeight( final int weightData[], final int timeout) throws jpos.JposException
    {
        // Polls for a standstill weight until a usable value arrives, an error status is reported
        // or the timeout passes. stopTime stays 0 for JPOS_FOREVER; otherwise timeout 500 called
        // at time T gives T + 500.
        long stopTime = 0;
        if( JposConst.JPOS_FOREVER != timeout)
        {
            stopTime = System.currentTimeMillis() + timeout;
        }

        // scaleState is reset before the busy check, so even the early return below leaves it at
        // SCALE_ERROR.
        scaleState = SCALE_ERROR;

        if( debug)
        {
            System.out.println( "readWeight; commandIsBusy: " + commandIsBusy);
        }
        // A call made while a request is running returns at once, without touching weightData or
        // throwing.
        if( this.commandIsBusy)
        {
            return;
        }

        logger.debug( "readWeight(weightData[] = ..., timeout = %d)", timeout);

        //--- deviceclosed ?
        if( state == JposConst.JPOS_S_CLOSED)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "readWeight: device closed"));
        }

        //--- device claimed ?
        if( !claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "readWeight: device not claimed"));
        }

        //--- device enabled ?
        if( !deviceEnabled)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_DISABLED, "readWeight: device disabled"));
        }

        //--- check illegal timeout
        if(( timeout < 0) && ( timeout != JposConst.JPOS_FOREVER))
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "readWeight: illegal timeout value " + timeout));
        }
        if( debug)
        {
            System.out.println( "readWeight with timeout: " + timeout);
        }

        String answer = null;
        this.command[0]  = GET_STANDSTILL_WEIGHT;
        this.commandIsBusy = true;
        if( !asyncMode)
        {
            // --- readWeight is called in sync mode <- DEFAULT ---
            // DataEventEnabled false turns dcal off; a synchronous read turns it on again.
            if( !dcal.isEnabled())
            {
                try
                {
                    dcal.enable();
                }
                catch( JposException je)
                {
                    this.commandIsBusy = false;
                    traceAndThrowExceptionFromDCALInternal( je, "readWeight: can't enable device");
                }
            }
            synchronized( Sync)
            {
                // The loop also ends when the device or dcal is disabled from another thread.
                // weightData is then left unchanged and no exception is thrown.
                while( this.commandIsBusy && deviceEnabled && dcal.isEnabled())
                {
                    answer = sendCommand( command);
                    if( null != answer)
                    {
                        if( debugIntern)
                        {
                            System.out.println( "answer is not null; check and convert weight");
                        }
                        scaleState = checkAndConvertWeight( answer);
                        if( scaleState == WEIGHT_IS_OK)
                        {
                            // With zeroValid false, a zero reading is no result: the loop asks
                            // again until a non-zero weight comes or the timeout passes.
                            if(( 0 == scaleWeight) && ( false == zeroValid))
                            {
                                // zero weight is not valid: ask again
                            }
                            else
                            {
                                weightData[0] = scaleWeight;
                                this.commandIsBusy = false;
                                if( debug)
                                {
                                    System.out.println( "exit readWeight; weightData[0]: " + scaleWeight);
                                }
                                logger.debug( "exit readWeight; weightData[0]: %d", scaleWeight);

                                return;
                            }
                        }
                        else if( scaleState == WEIGHT_IS_OVERWEIGHT)
                        {
                            // Scale is over weight limit
                            this.commandIsBusy = false;
                            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_OVERWEIGHT, "Scale over weight limit"));
                        }
                        else if( scaleState == WEIGHT_IS_UNDERZERO)
                        {
                            // Scale is under zero --> zero scale should be done by user
                            this.commandIsBusy = false;
                            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_UNDER_ZERO, "Scale is under zero"));
                        }
                        else if( scaleState == WEIGHT_IN_MOTION)
                        {
                            // Scale is still in motion
                            if( debugIntern)
                            {
                                // In motion is not an error; the loop retries until the weight is
                                // steady or the timeout passes.
                                System.out.println( "readWeight(): scaleState = WEIGHT_IN_MOTION");
                            }
                        }
                        else // default
                        {
                            this.commandIsBusy = false;
                            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_FAILURE, 0, "readWeight - weight is not ok, scaleState=" + convertScaleState(scaleState)));
                        }
                    }
                    // The timeout is checked after each attempt, so even timeout 0 gets one
                    // attempt. The exception carries the last scaleState as its extended code.
                    if( timeout != JposConst.JPOS_FOREVER)
                    {
                        if( System.currentTimeMillis() > stopTime)
                        {
                            this.commandIsBusy = false;
                            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_TIMEOUT, this.scaleState , "readWeight - timeout"));
                        }
                    }
                    try
                    {
                        // Interval between attempts, added to the time sendCommand itself needs.
                        Thread.sleep( 100);
                    }
                    catch (InterruptedException ie)
                    {
                       // ignored
                    }
                }
                // Ended by a disable: the request is over, so the next readWeight asks the scale.
                this.commandIsBusy = false;
            }
            if( debug)
            {
                System.out.println( "exit readWeight");
            }
            logger.debug( "END METHOD: exit readWeight; weightData[0]: %d", scaleWeight);
        }
        else
        {
            // --- readWeight is called in async mode ---
            sendCommand( command);
            if( debug)
            {
                System.out.println( "readWeight async is started, wait for inputAvailable;");
            }
        }
    }

    public boolean getCapDisplayText() throws JposException
    {
        return returnGetBooleanProperties( "getCapDisplayText()", false);
    }


    public boolean getCapPriceCalculating() throws JposException
    {
        return returnGetBooleanProperties( "getCapPriceCalculating()", false);
    }


    public int getCapPowerReporting() throws JposException
    {
        return returnGetIntProperties( "getCapPowerReporting()", capPowerReporting);
    }


    public boolean getCapTareWeight() throws JposException
    {
        return returnGetBooleanProperties( "getCapTareWeight()", capTareWeight);
    }


    public boolean getCapZeroScale() throws JposException
    {
        return returnGetBooleanProperties( "getCapZeroScale()", capZeroScale);
    }


    public boolean getAsyncMode() throws JposException
    {
        return returnGetBooleanProperties( "getAsyncMode()", asyncMode);
    }


    /**
      Asynchronous mode is not supported; setting it to true throws JPOS_E_ILLEGAL.
    */
    public void setAsyncMode( final boolean asyncMode) throws JposException
    {
        writeTraceInformation( "setAsyncMode: ", asyncMode);
        // false is accepted and ignored. asyncMode is never set to true in this class.
        if( asyncMode)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "Asyncmode is not supported"));
        }
    }


    public boolean getAutoDisable() throws JposException
    {
        return returnGetBooleanProperties( "getAutoDisable()", autoDisable);
    }


    /**
      Set auto disable property
    */
    public void setAutoDisable( final boolean autoDisable) throws JposException
    {
        logger.debug( "setAutoDisable(%b)", autoDisable);
        this.autoDisable = autoDisable;
    }


    public int getDataCount() throws JposException
    {
        return returnGetIntProperties( "getDataCount()", this.dataCount);
    }


    public boolean getDataEventEnabled() throws JposException
    {
        return returnGetBooleanProperties( "getDataEventEnabled()", this.dataEventEnabled);
    }


    /**
      Set data event enabled property
    */
    public void setDataEventEnabled( boolean dataEventEnabled ) throws JposException
    {
        logger.debug("setDataEventEnabled(%b)", dataEventEnabled);

        // Enabling data events turns dcal on if the device is enabled. Disabling them turns dcal
        // off but leaves deviceEnabled true.
        if( dataEventEnabled)
        {
            if( deviceEnabled)
            {
                try
                {
                    logger.trace( "setDevEnabled(): activating scale.");
                    if( !dcal.isEnabled())
                    {
                        dcal.enable();
                    }
                }
                catch( JposException je)
                {
                    logger.error("can't set DataEventEnabled to true");
                    traceAndThrowExceptionFromDCALInternal( je, "can't set DataEventEnabled to true");
                }
            }
            this.dataEventEnabled = dataEventEnabled;
            // checkEvents runs after the flag is set, so it sees the new value.
            checkEvents();
        }
        else
        {
            if( deviceEnabled)
            {
                logger.trace( "setDevEnabled(): deactivating  scale.");
                if( dcal.isEnabled())
                {
                    dcal.disable();
                }
            }
            this.dataEventEnabled = dataEventEnabled;
        }
        logger.debug("setDataEventEnabled() returns");
    }

    // Not supported by this Device Service.
    public long getSalesPrice() throws JposException
    {
        logger.debug( "getSalesPrice() Not supported");
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));
        return 0;
    }


    public int getTareWeight() throws JposException
    {
        return returnGetIntProperties( "getTareWeight()", this.tareWeight);
    }


    public void setTareWeight( final int tareWeight) throws JposException
    {
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));
    }


    public long getUnitPrice() throws JposException
    {
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));
        return 0;
    }

    /**
      Set unit price; not supported, always throws JPOS_E_ILLEGAL.
    */
    public void setUnitPrice( long unitPrice) throws JposException
    {
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));
    }


    public int getPowerNotify() throws JposException
    {
        return returnGetIntProperties( "getPowerNotify()", this.powerNotify);
    }


    /**
      Set powerstate event allowance
    */
    public void setPowerNotify( final int powerNotify) throws JposException
    {
        // PowerNotify can be changed only while the device is disabled. With JPOS_PR_NONE only
        // JPOS_PN_DISABLED is accepted.
        if( deviceEnabled)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"device is enabled"));
        }

        //--- illegal values ?
        if(( capPowerReporting == JposConst.JPOS_PR_NONE) && ( powerNotify != JposConst.JPOS_PN_DISABLED))
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"illegal PowerNotify"));
        }
        logger.debug( "setPowerNotify(%d)", powerNotify);

        //--- implementation
        this.powerNotify = powerNotify;
    }


    @Override
    public int getPowerState() throws JposException
    {
       return returnGetIntProperties( "getPowerState()", this.powerState);
    }


    // DisplayText is not supported by this implementation.
    public int getMaxDisplayTextChars() throws JposException
    {
       return returnGetIntProperties( "getMaxDisplayTextChars()", 0);
    }


    /**
      This implementation of clearInput deletes all pending DataEvents that
      are queued and resets the DataCount.

      @throws jpos.JposException
    */
    public void clearInput() throws jpos.JposException
    {
        logger.debug( "clearInput()");

        if( state == JposConst.JPOS_S_CLOSED)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "clearInput: device closed"));
        }

        // claimed property ?

        if( !claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "clearInput: device not claimed"));
        }

        // clear input
        clearInputEvents();
        dataCount = 0;
        logger.debug("clearInput() returns.");
    }


    // DisplayText is not supported by this implementation. This JavaPOS illegal exception is thrown on
    // providing a text.
    public void displayText( final String data) throws JposException
    {
        traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"Not supported by this device service"));
    }


    /**
      Method:
      zeroScale: the method zeroScale will be used to set the weight value to zero

      Check device state and put an JavaPOS Exception in case of a wrong state, otherwise send the zero command to the scale.

      @throws jpos.JposException
    */
    public void zeroScale() throws JposException
    {
        writeTraceInformation("zeroScale started");

        //--- device closed ?
        if( state == JposConst.JPOS_S_CLOSED)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "zeroScale: device closed"));
        }

        //--- device claimed ?
        if( !claimed)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_NOTCLAIMED, "zeroScale: device not claimed"));
        }

        //--- device enabled ?
        if( !deviceEnabled)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_DISABLED, "zeroScale: device disabled"));
        }

        if( !this.capZeroScale)
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_CLOSED, "zeroScale: capZeroScale is false"));
        }

        // implementation
        String answer = null;
        command[0]  = ZERO_SCALE;
        answer = sendCommand( command) ;

        // With no answer, the first byte of this placeholder is 0, so that case ends in the
        // timeout branch.
        byte[] response = { 0 , 0 , 0 , 0 };
        if( null != answer)
        {
            // convert string to bytes
            response = answer.getBytes();
        }

        // 63 == '?': status answer of the scale
        if( response[0] == 63)
        {
            if( isZeroScaleSuccessful( answer))
            {
                writeTraceInformation("zeroScale finished OK");
            }
            else
            {
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_FAILURE, "ZeroScale() failed: outside zero capture range!"));
            }
        }
        else
        {
            // Also reached when the scale answered with something other than a '?' status, such as
            // a weight.
            if( debug)
            {
                System.out.println("ZeroScale() timeout: no answer from scale has been received!");
            }
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_TIMEOUT, "ZeroScale() timeout: no answer from scale has been received!"));
        }
    }


    /**
      Method:
      checkAndConvertWeight

      @return return type is
              = WEIGHT_IS_OVERWEIGHT
              = WEIGHT_IS_UNDERZERO
              = WEIGHT_IN_MOTION
              = WEIGHT_IS_OK ... in this case scaleWeight is filled with the new weight value
              = SCALE_ERROR
    */
    private int checkAndConvertWeight( final String scaleAnswer)
    {
        // Parses an answer that starts with the character after the STX. scaleWeight is updated
        // only when WEIGHT_IS_OK is returned; every other result leaves the previous value in
        // place.
        byte bScaleStatus;

        // A leading '?' marks a status answer, and the byte after it is a bit field.
        if( scaleAnswer.charAt(0) == '?')
        {
            // An error in the scale occured, get next byte to check the kind of the error
            bScaleStatus = (byte)scaleAnswer.charAt(1);

            // The bits are tested in this order. Overweight therefore hides under-zero and motion,
            // and motion is reported only when no error bit is set. Bit 2 and bit 3 both map to
            // WEIGHT_IS_UNDERZERO.
            if(( bScaleStatus & 0x02) == 0x02) // Bit 1: Inputrange Over/Underflow / Yes
            {
                return( WEIGHT_IS_OVERWEIGHT);
            }
            else if(( bScaleStatus & 0x04) == 0x04) // Bit 2
            {
                return( WEIGHT_IS_UNDERZERO);
            }
            else if(( bScaleStatus & 0x08) == 0x08) // Bit 3: Outside zero capture range
            {
                return( WEIGHT_IS_UNDERZERO);
            }
            else if(( bScaleStatus & 0x01) == 0x01) // Bit 0: Weight in Motion / Yes
            {
                return( WEIGHT_IN_MOTION);
            }
        }
        else
        {
            // no error in the scale -> check weight's dec.point
            // scaleAnswer: 00.000k"
            if(( scaleAnswer.charAt(2) == '.') || ( scaleAnswer.charAt(3) == '.'))
            {
                String s = this.extractWeight( scaleAnswer);
                try
                {
                    scaleWeight = Integer.parseInt( s,10);
                }
                catch (NumberFormatException nfe)
                {
                    if( debug)
                    {
                        System.out.println( "checkAndConvertWeight(): Could not parse the scaleWeight!");
                    }
                    logger.error( "checkAndConvertWeight(): Could not parse the scaleWeight! NumberFormatError message=%s", nfe.getMessage());
                    return SCALE_ERROR;
                }

                if( debug)
                {
                    System.out.println( "checkAndConvertWeight(): answer: '" + s + "'");
                }

                return( WEIGHT_IS_OK);
            }
        }

        if( debugIntern)
        {
            System.out.println("checkAndConvertWeight(): Unrecognized scale status! Return SCALE_NOT_OK");
        }
        // A '?' answer with none of the tested bits set also ends here as SCALE_ERROR.
        return( SCALE_ERROR);
    }

    // The isZeroScaleSuccessful function returns a true value on success. Otherwise the value is false.
    private boolean isZeroScaleSuccessful( final String scaleAnswer) throws JposException
    {
        // Bit 3 is tested first, so an answer with both bits set counts as a failure. With neither
        // bit set, the exception is thrown directly, without a CIM entry.
        byte bScaleStatus = (byte)scaleAnswer.charAt(1);

        if(( bScaleStatus & 0x08) == 0x08) // Bit 3: Outside zero capture range / Yes
        {
            return false;
        }
        else if(( bScaleStatus & 0x10) == 0x10) // Bit 4: Zero calibration / Yes
        {
            return true;
        }
        else
        {
            writeTraceInformation("isZeroScaleSuccessful(" + scaleAnswer + "): Unrecognized scale status for ascertaining zeroScale success!");
            throw new JposException( JposConst.JPOS_E_FAILURE, "Unrecognized scale status for ascertaining zeroScale success!");
        }
    }


    // Scaleanswer: 0000.0g<cr> or 00.000<cr> -> valid size is 8 or 7
    private String extractWeight( final String weightString)
    {
        int point = 0;
        String s = null;

        point = weightString.indexOf(".");
        // Returns null when there is no decimal point or it sits at index 0. checkAndConvertWeight
        // calls this only after finding a point at index 2 or 3.
        if( point > 0)
        {
            StringBuffer weight = new StringBuffer( weightString.substring( 0, point));
            // Drops the decimal point and the last character, which is the terminator, then joins
            // the digits. Example: "01.234" followed by CR gives "01" + "234" = "01234", which
            // parses to 1234.
            weight.append( weightString.substring( point + 1, weightString.length() -1));
            // Pound answers carry only two decimals. The appended 0 brings them to the same
            // thousandths as kilogram answers: "01.23" plus CR becomes "01230", which parses to
            // 1230.
            if( weightUnit == ScaleConst.SCAL_WU_POUND)
            {
                weight.append("0");
            }
            s = new String( weight);
            return( s);
        }
        return( null);
    }

    /**
      Method:
       sendCommand: writes the command to the scale and reads the answer.

       @return the answer following the STX, or null if no valid answer was received
    */
    private String sendCommand( final byte[] command)
    {
      // Sends one single-byte command and collects the reply in inBuffer from offset 0. Returns
      // the text after the first STX that is followed by a digit or '?', or null. As a side effect
      // scaleState becomes SCALE_IS_OK for a digit and SCALE_NOT_OK for '?'; otherwise it keeps
      // its old value.
      int    i = 0;
      String getBytes = new String();
      int    receivedBytes = 0;
      int    newReceivedBytes = 0;

      if( debugIntern)
      {
        System.out.println( "dcal.write: " + convertByte2HexString( command));
      }
      try
      {
        // The write waits up to 1000 ms. A failed write is logged and the reply is still read.
        dcal.write( command, 0, command.length, 1000);

      }
      catch( JposException je)
      {
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 2, 111, 0, "dcal.write throws exception", "");
        }

        logger.debug( "JposException, Answer from checkScaleStatus: %s", new String( inBuffer, 1, 6));
        inBuffer[0] = ' '; // 32
      }

      // Wait to receive the complete package.
      try
      {
        // Short pause so the first read finds part of the reply already there.
        Thread.sleep( 10);
      }
      catch (InterruptedException ie)
      {
         // ignored
      }

      // read the complete package
      newReceivedBytes = readCommand( receivedBytes);
      receivedBytes += newReceivedBytes;

      // Up to three more reads follow until a CR is in the buffer. With the first read, one reply
      // can take four reads, each with a 1000 ms timeout.
      for( int iteration = 0; !( checkBufferComplete( inBuffer, receivedBytes)) && ( iteration < 3); iteration++)
      {
        newReceivedBytes = readCommand( receivedBytes);
        // readCommand returns the running total (offset plus new bytes), so this assigns rather
        // than adds. A read that throws returns 0, and the count starts again from the buffer
        // start.
        receivedBytes = newReceivedBytes;
        try
        {
           Thread.sleep( 10);
        }
        catch (InterruptedException ie)
        {
           // ignored
        }
      }
      // Fewer than 2 bytes cannot hold STX plus a status or digit, so there is no answer.
      if( receivedBytes < 2)
      {
          if( debugIntern)
          {
              System.out.println("sendCommand: received Bytes < 2; return null");
          }
          logger.trace( "sendCommand: received Bytes < 2; return null");
          return null;
      }
      String s = new String( inBuffer);

      // Only the last 8 bytes are examined, enough for STX plus a 7-character answer such as
      // "01.234" and CR. Example: with 11 bytes received, bytes 3 to 10 are kept and receivedBytes
      // becomes 8.
      if( receivedBytes > 8)
      {
        getBytes = s.substring( receivedBytes - 8, receivedBytes);
        receivedBytes = 8;
      }
      else
      {
        getBytes = new String( s);
      }

      if( receivedBytes > 1)
      {
        for( i = 0; i < receivedBytes; i++)
        {
            if( getBytes.charAt( i) == STX)
            {
              // The range '/' < c < ':' is exactly '0' to '9'.
              if(( getBytes.charAt( i+1) < ':') && ( getBytes.charAt( i+1) > '/'))
              {
                this.scaleState = SCALE_IS_OK;
                break;
              }
              else if( getBytes.charAt( i+1) == '?')
              {
                this.scaleState = SCALE_NOT_OK;
                break;
              }
            }
        }
        // i reaches receivedBytes only when no matching STX was found.
        if( i < receivedBytes)
        {
          // The answer leaves out the STX and keeps everything to the end, including the trailing
          // CR that extractWeight strips later.
          String sendCommandAnswer = new String( getBytes.substring( i+1, receivedBytes));
          if( debugIntern)
          {
              System.out.println( "return sendCommand with scaleState='" + this.scaleState + "', answer='" + sendCommandAnswer + "'");
          }
          logger.trace( "return sendCommand with scaleState='%d', answer='%s'", this.scaleState, sendCommandAnswer);

          return( sendCommandAnswer);
        }
      }
      if( debugIntern)
      {
          System.out.println( "return sendCommand null");
      }
      logger.trace( "return sendCommand null");

      return( null);
    }

    // Reads from the device into inBuffer at the given offset; returns the total number of bytes, or 0 on error.
    private int readCommand( final int receivedBytes)
    {
      // The read is limited to inBuffer.length minus the offset, so the 50-byte inBuffer is never
      // overrun. After an exception it waits 200 ms and returns 0, not the offset.
      int myReceivedBytes = 0;
      try
      {
        myReceivedBytes = dcal.read( inBuffer, receivedBytes, inBuffer.length - receivedBytes, 1000);
        myReceivedBytes += receivedBytes;
        if( debugIntern)
            System.out.println( "readCommand; receivedBytes: " + myReceivedBytes + " = " + convertByte2HexStringLength( inBuffer, myReceivedBytes));
      }
      catch( JposException je)
      {
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 2, 111, 0, "dcal.read throws exception", "");
        }

        if( debugIntern)
            System.out.println("readCommand JposException: " + je.getMessage());
        logger.debug( "JposException, dcal.read");
        if( debugIntern)
          System.out.println( "wait 200 ms");
        try
        {
          Thread.sleep( 200);
        }
        catch (InterruptedException ie)
        {
          // do nothing
        }
      }
      return( myReceivedBytes);
    }

    /**
     * At least 3 bytes are needed before a CR ends a reply. The CR may be anywhere in the received
     * range.
     */
    private boolean checkBufferComplete( final byte[] responseBuffer, final int responseLength)
    {
        if( debugIntern)
        {
            System.out.println( "checkBufferComplete; receivedBytes=" + responseLength);
        }
        if( responseLength > 2)
        {
            for( int i = 0; i < responseLength; i++)
            {
                if( responseBuffer[i] == CR)
                {
                    return true;
                }
            }
        }
        if( debugIntern)
        {
            System.out.println( "checkBufferComplete: no CR+LF found");
        }
        return false;
    }

    /**
     * Looks for a CR among the bytes gathered by inputAvailable. When one is found, the gathered
     * bytes, at most the size of inBuffer, go to the start of inBuffer and the collection buffer is
     * emptied for the next answer.
     * The returned string spans all 50 bytes of inBuffer, so bytes beyond the copied ones are left
     * from earlier use. Returns null while no CR has arrived.
     */
    private String checkBufferComplete( final int length)
    {
        // search CR
        int p = receivedScaleData.position() - 1;
        int i = p;
        // Walks back from the newest byte and stops at index 1. Index 0 is covered by the test
        // below.
        for( ; p > 0; p--)
        {
            if( receivedScaleData.get( p) == CR)
            {
                break;
            }
        }
        if( receivedScaleData.get( p) == CR)
        {
          if( debugIntern)
          {
              System.out.println("checkBufferComplete: CR/LF present");
          }

          i = receivedScaleData.position();
          // covert buffer to string:
          receivedScaleData.clear();
          receivedScaleData.get( inBuffer, 0, Math.min( i, inBuffer.length));
          receivedScaleData.clear();
          return new String( inBuffer);
        }
        return null;
    }

    /**
     * Expects STX at index 0. A '?' at index 1 overrides the STX result: status bit 3 gives 3 (the
     * value of SCALE_OUTSIDE_ZERO_RANGE), 'B' or 'C' gives SCALE_IS_OVERWEIGHT, and anything else
     * gives SCALE_NOT_OK. An answer with no problem gets SCALE_IS_OK.
     */
    private int checkAnswerCode( final String firstBytes)
    {
        int ret = SCALE_IS_OK;

        if( debugIntern)
        {
            System.out.println("checkAnswerCode: firstBytes=" + convertString2HexString( firstBytes, firstBytes.length()));
        }
        if( firstBytes.charAt( 0) == STX)
        {
            if( debugIntern)
            {
              System.out.println("checkAnswerCode: STABLE_WEIGHT_IS_OK");
            }
        }
        else
        {
            if( debugIntern)
            {
              System.out.println("checkAnswerCode: WEIGHT_IS_NOT_OK");
            }
            ret = SCALE_NOT_OK;
        }
        if( firstBytes.charAt( 1) == '?')
        {
          if(( firstBytes.charAt( 2) & 8) > 0)
          {
              if( debugIntern)
              {
                System.out.println("checkAndConvertWeight: outside zero capture range");
              }
              ret = 3;
          }
          else if(( firstBytes.charAt( 2) == 'B') || ( firstBytes.charAt( 2) == 'C'))
          {
              if( debugIntern)
              {
                  System.out.println("checkAndConvertWeight: scale over weight limit");
              }
              ret = SCALE_IS_OVERWEIGHT;
          }
          else
          {
              if( debugIntern)
              {
                  System.out.println("checkAndConvertWeight: ERROR");
              }
              ret = SCALE_NOT_OK;
          }
        }
        return ret;
    }

    protected void dcalWrite(byte[] buffer, int length, int timeout)
    {

        writeTraceInformation( "dcalWrite()" + convertByte2HexStringLength( buffer, length));

        // Gathered input is dropped before the write, so the next answer is assembled from fresh
        // bytes. Write errors are logged, not thrown.
        receivedScaleData.clear();

        synchronized( Sync)
        {
            try
            {
                dcal.write( buffer, 0, length, timeout);
            }
            catch( JposException e)
            {
                if(( true == getCIMData) && ( null != this.jcim))
                {
                    jcim.addMonitoringEntry( 2, 111, 0, "dcal.write throws exception", "");
                }

                writeTraceInformation( "JposException at dcalWrite: " + e.getMessage());
            }
        }
    }

    private void writeTraceInformation( final String text)
    {
        if( debugIntern)
        {
            System.out.println( text);
        }
        logger.debug( text);
    }


    private void writeTraceInformation( final String text, final int value)
    {
        if( debugIntern)
        {
            System.out.println( text + value);
        }
        logger.debug( "%s%d", text, value);
    }

    private void writeTraceInformation( final String text, final boolean value)
    {
        if( debugIntern)
        {
            System.out.println( text + value);
        }
        logger.debug( "%s%b", text, value);
    }

    // fills the first 4 chars of the string from the right hand with 0
    protected String format( String s)
    {
        // Example: "7" gives "00007" and then "0007". Longer input keeps only its last four
        // characters: "12345" gives "2345".
        s = "0000" + s;
        s = s.substring( s.length() - 4);
        return s;
    }


    /**
     * Method:
     * getConfigurationStrings  -> set PhysicalDeviceName and PhysicalDeviceDescription
     *                             for open names starting with "WN_"
     *                          -> read weightUnit, maximumWeight, getDMIInfo and
     *                             initialZeroValidValue from the service configuration
     *
     * @throws jpos.JposException
     */

    protected void getConfigurationStrings() throws JposException
    {
        // set the name of the device
        if( this.logicalname.startsWith("WN_"))
        {
            // Only open names starting with "WN_" get these names; others keep the ones set in
            // initializeMembers.
            this.physicalDeviceName = PHYSICAL_DEVICE_NAME;
            this.physicalDeviceDescription = this.physicalDeviceName + ", connected via COM port" ;
        }
        else
        {
            logger.debug( "OpenService - cannot query property value (open name).");
        }

        // WeightUnit
        weightUnitString = serviceConfiguration.getValue( "weightUnit");
        String maximumWeightString = serviceConfiguration.getValue( "maximumWeight");
        if(( null == weightUnitString) || ( null == maximumWeightString))
        {
            traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "open-getConfigurationStrings(): missing value for property key 'weightUnit' or 'maximumWeight'."));
        }
        // Integer.decode also accepts hex and octal prefixes. "30000" and "0x7530" both give
        // 30000, but "030000" is read as octal and gives 12288.
        maximumWeight = Integer.decode( maximumWeightString).intValue();


        if( weightUnitString.equalsIgnoreCase( "GRAM"))
        {
            weightUnit = ScaleConst.SCAL_WU_GRAM;
        }
        else if( weightUnitString.equalsIgnoreCase( "KILOGRAM"))
        {
            weightUnit = ScaleConst.SCAL_WU_KILOGRAM;
        }
        else if( weightUnitString.equalsIgnoreCase( "OUNCE"))
        {
            weightUnit = ScaleConst.SCAL_WU_OUNCE;
        }
        else if( weightUnitString.equalsIgnoreCase( "POUND"))
        {
            weightUnit = ScaleConst.SCAL_WU_POUND;
        }
        else if( weightUnitString.equalsIgnoreCase( "AUTOMATIC"))
        {
            // AUTOMATIC starts as kilogram. setDeviceEnabled(true) replaces it with the unit that
            // matches the decimals the scale reports.
            weightUnit = ScaleConst.SCAL_WU_KILOGRAM;
            automaticWeightUnit = true;
        }
        else
        {
            // An unknown string leaves weightUnit at 0, which matches none of the SCAL_WU
            // constants tested in setDeviceEnabled.
            weightUnit = 0;
        }

        logger.debug( "weightUnit = %s", weightUnitString);
        logger.debug( "maximumWeight = %d", maximumWeight);


    	// Accepts "on" or "off" in any case; a missing key means off. Any other value makes open
    	// fail with JPOS_E_ILLEGAL.
    	String value = serviceConfiguration.getValue( "getDMIInfo");
        if( value != null)
        {
            if( value.equalsIgnoreCase("on"))
            {
                getCIMData = true;
            }
            else if( value.equalsIgnoreCase("off"))
            {
                getCIMData = false;
            }
            else
            {
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL,"open-getConfigurationStrings(): found illegal value for property key 'getDMIInfo'. (possible values are \"on\" or \"off\".)"));
            }
        }
        else
        {
            getCIMData = false;
        }

        // A missing key means zero weights are accepted. Any value other than "true" or "false"
        // makes open fail.
        String zeroValue = serviceConfiguration.getValue("initialZeroValidValue");
        if( null != zeroValue)
        {
            if (zeroValue.equalsIgnoreCase("true"))
            {
                this.zeroValid = true;
                logger.debug( "initial value for ZeroValid is configured to true (\"initialZeroValidValue = true\").");
            }
            else if (zeroValue.equalsIgnoreCase("false"))
            {
                this.zeroValid = false;
                logger.debug( "initial value for ZeroValid is configured to false (\"initialZeroValidValue = false\").");
            }
            else
            {
                traceAndThrowJposExceptionInternal( new JposException( JposConst.JPOS_E_ILLEGAL, "open-getConfigurationStrings(): found illegal value for property key 'zeroValid'. (possible values are \"true\" or \"false\".)"));
            }
        }
        else
        {
            this.zeroValid = true;
            logger.debug( "initial value for ZeroValid = true. This is changeable with adding \"initialZeroValidValue = false\" to configuration");
        }
    }



    public String convertString2HexString( final String input)
    {
        int i;
        StringBuffer result = new StringBuffer();
        StringBuffer inputBuffer = new StringBuffer( input);

        for( i = 0; i < input.length(); i++)
        {
            // Only the low byte of each character is shown. 'A' gives "000041", then " 0x41".
            String hex = "0000" + Integer.toHexString( inputBuffer.charAt( i) & 0xff);
            result.append( " 0x" + hex.substring(hex.length() - 2));
        }
        return result.toString();
    }



    public String convertString2HexString( final String input, final int length)
    {
        int i;
        if( length > input.length())
        {
            System.out.println("WARNING !!!!!!! convertString2HexString: length=" + length+ " is greater than S1.length()=" + input.length());
        }
        StringBuffer result = new StringBuffer();
        StringBuffer inputBuffer = new StringBuffer( input);

        for( i = 0; i < length; i++)
        {
            String hex = "0000" + Integer.toHexString( inputBuffer.charAt( i) & 0xff);
            result.append(" 0x" + hex.substring(hex.length() - 2));
        }
        return result.toString();
    }




    public String convertByte2HexString( final byte[] bytes)
    {
        int i;
        StringBuffer result = new StringBuffer();
        for( i = 0; i < bytes.length; i++)
        {
            String hex = "0000" + Integer.toHexString( bytes[i] &0xff);
            result.append( " 0x" + hex.substring( hex.length() - 2));
        }
        return result.toString();
    }



    public String convertByte2HexStringLength( final byte[] bytes, int length)
    {
        int i;
        StringBuffer result = new StringBuffer();
        // Trace output is capped at 25 bytes.
        if( length > 25)
        {
            length = 25;
        }

        for( i = 0; i < length; i++)
        {
            String hex = "0000" + Integer.toHexString( bytes[i] & 0xff);
            result.append( " 0x" + hex.substring( hex.length() - 2));
        }
        return result.toString();
    }

    /**
      Adds an error entry to the CIM data if CIM data are collected.
    */
    public void errorOccurred( int errorCode, int extendedErrorCode, String text)
    {
        if(( true == getCIMData) && ( null != this.jcim))
        {
            jcim.addMonitoringEntry( 2, errorCode, extendedErrorCode, "errorOccurred", text);
        }
    }

    /**
      deleteInstance: does nothing.
    */
    public void deleteInstance()
    {
    }


    /**
      Method:
      inputavailable:
            enough?
            yes: lastWeight = weightPlain;
                 if event queue is already full put a dev.err and disable event.
                 throw scaleWeight_Value to application

      @param scaleData bytes containing measurement information

      @param bytesRead number of bytes inside the data buffer
    */
    public void inputAvailable( byte[] scaleData, int bytesRead)
    {
        // Answers may arrive in pieces and are gathered in receivedScaleData. Nothing is evaluated
        // until a CR has been received.
        String answer = null;

        writeTraceInformation( "inputAvailable; bytes read: ", bytesRead);
        writeTraceInformation( "inputAvailable: " + convertByte2HexStringLength( scaleData, bytesRead));

        if( !commandIsBusy)
        {
            // if commandIsBusy is true, the scaleState had been set in other methods before
            scaleState = SCALE_IS_OK;
        }

        if( !deviceEnabled)
        {
          // outside errors or events will be ignored
          writeTraceInformation( "inputAvailable, but deviceEnabled=false; command=" + convertByte2HexString( command));
          return;
        }
        // From here on scaleState is SCALE_IS_OK, whether or not a command is busy.
        scaleState = SCALE_IS_OK;


        if( debugIntern)
        {
          System.out.println( "receivedScaleData before: " + receivedScaleData);
        }
        try
        {
          // On overflow the whole chunk is dropped and the bytes already gathered are kept. The
          // 200-byte buffer is emptied only when a CR is found or dcalWrite runs.
          receivedScaleData.put( scaleData, 0, bytesRead);
        }
        catch( BufferOverflowException e)
        {
            if(( true == getCIMData) && ( null != this.jcim))
            {
                jcim.addMonitoringEntry( 2, 0, 0, "buffer overflow at inputAvailable", "");
            }
          writeTraceInformation( "Uups, a BufferOverflowException at: ", receivedScaleData.position());
        }

        answer = checkBufferComplete( bytesRead);
        if( answer == null)
        {
          // no CR found until now, return and wait for rest of data
          return;
        }

        // check answercode from scale
        scaleState = checkAnswerCode( answer);
        if( scaleState != SCALE_IS_OK)
        {
            return;
        }

        // check weight and also check if weight is in motion
        scaleState = checkAndConvertWeight( answer);

        if( scaleState != WEIGHT_IS_OK)
        {
          commandIsBusy = false;
          return;
        }
        if( lastWeight.startsWith( weightPlain))
        {
          if( asyncMode)
          {
            return;
          }
        }
        lastWeight = weightPlain;

        if( asyncMode)
        {
          dataCount++;
          if( debug)
          {
            System.out.println( "putEvent; dataCount = " + dataCount);
          }

          // One DataEvent per accepted weight, carrying scaleWeight. dataCount counts queued
          // events and is decremented in preDataEvent.
          putEvent( new jpos.events.DataEvent( callbacks.getEventSource(), scaleWeight), null);

          // A full queue stops dcal but leaves deviceEnabled set.
          if( eventQueueIsFull())
          {
            logger.warn( "warning: eventqueue full, disabling scale");
            if( dcal.isEnabled())
            {
              try
              {
                dcal.disable();
              }
              catch( JposException je)
              {
                logger.error( "can't disable (event queue full 2)");
              }
            }
          }
        }

        // Only a pending weight request ends the busy state here. setDeviceEnabled and release set
        // command[0] to 0, so late input does not end it.
        if( command[0] == GET_STANDSTILL_WEIGHT)
        {
            this.commandIsBusy = false;
        }
    }

    private String convertScaleState( final int state)
    {
        String result = "";
        switch (state)
        {
            case SCALE_IS_OK:
                result = "Scale is ok";
                break;
            case SCALE_IS_OVERWEIGHT:
                result = "Scale over weight limit";
                break;
            case SCALE_IS_UNDERZERO:
                result = "Scale is under zero";
                break;
            case WEIGHT_IS_OK:
                result = "Weight is ok";
                break;
            case WEIGHT_IN_MOTION:
                result = "Weight is in motion";
                break;
            case SCALE_NOT_OK:
            default:
                result = "Weight/Scale is not ok";
        }
        return result;
    }

    public int getCurrentTimeSeconds()
    {
        // Returns only the seconds field of the local time, 0 to 59, not a running count.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get( GregorianCalendar.SECOND);
    }

    public int getCurrentTimeMilliseconds()
    {
        // Returns only the millisecond field, 0 to 999.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.get( GregorianCalendar.MILLISECOND);
    }


    /**
    Called before a data event is delivered: disables further data events (and the device
    if autoDisable is set) and decrements dataCount.

    @param  additionalData   additional data of the event
    @param  e                the data event
    @return                  always true, the event is sent to the user.
    */
    protected boolean preDataEvent( Object additionalData, DataEvent e)
    {
        // Data events are one-shot. Each delivery clears dataEventEnabled, and with autoDisable
        // also deviceEnabled; dcal itself stays on.
        if( autoDisable)
        {
            deviceEnabled = false;
        }
        dataEventEnabled = false;
        dataCount--;
        return true;
    }

    // This capability is not supported by the WNScalePSC1 Device Service
    @Override
    public boolean getCapStatusUpdate() throws JposException
    {
        return false;
    }

    // This capability is not supported by the WNScalePSC1 Device Service
    @Override
    public int getScaleLiveWeight() throws JposException
    {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "getScaleLiveWeight() is not yet supported!");
    }

    // This capability is not supported by the WNScalePSC1 Device Service
    @Override
    public int getStatusNotify() throws JposException
    {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "capStatusUpdate is false!");
    }

    // This capability is not supported by the WNScalePSC1 Device Service
    @Override
    public void setStatusNotify( int statusNotify) throws JposException
    {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "capStatusUpdate is false!");
    }


    public void statusUpdateOccurred( int status)
    {
    }

    public boolean getZeroValid() throws JposException
    {
        return returnGetBooleanProperties( "getZeroValid()", this.zeroValid);
    }

    @Override
    public void setZeroValid( boolean zeroValid) throws JposException
    {
        this.zeroValid = zeroValid;
        logger.debug( "setZeroValid(%b)", this.zeroValid);
    }



}
