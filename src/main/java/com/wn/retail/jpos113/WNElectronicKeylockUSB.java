package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorElectronicKeyLock;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import jpos.JposException;
import jpos.KeylockConst;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService113;

/**
 * JavaPOS Keylock Device Service for USB electronic keylocks (EKC or
 * OLITRONIC ICS-USB). The key code of an electronic key present in the
 * keylock is read from the device and reported via StatusUpdateEvents,
 * DirectIOEvents and the ElectronicKeyValue property.
 */
public class WNElectronicKeylockUSB
    extends WNBaseServiceWNLoggerBased
    implements KeylockService113, DCALEventListener, IServiceClaimable
{
    /**
     * SVN revision constant of this class. Version info is added to the
     * device service description string.
     */
    public static final String SVN_REVISION = "$Revision: 11073 $";

    /**
     * SVN date constant of this class. Version info is added to the
     * device service description string.
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2013-02-19 16:47:57#$";

    // device info
    /** 1 line device service info for inventory list. */
    protected String deviceServiceDescription;

    /** Buffer for version number. */
    protected int deviceServiceVersion;

    /** 1 line physical device info for inventory list. */
    protected String physicalDeviceDescription;

    /** Physical device name. */
    protected String physicalDeviceName;    // for Inventory list

    /** Buffer to store the logical name of USB-ICS/WNElectronicKeylock. */
    protected String logicalname;

    /** Buffer to store the keylock position. */
    protected int keyPosition;

    /** Buffer to store positionCount constant value. */
    protected int positionCount;

    /** Buffer to store capKeylockType constant value. */
    protected int capKeylockType;

    /** Buffer to store the key code of the electronic key present in the keylock. */
    protected byte[] electronicKeyValue = new byte[6];

    /** Buffer to store inventory that identified the keylock device. */
    Map<String, String> Inventory = null;

    // we need our own storage for keyNumber; callback value is uncertain
    /**
     * Buffer to store the key code of the electronic key present in the
     * keylock.
     */
    protected int[] keyNumber = {0, 0, 0, 0, 0, 0};

    /** Buffer to store the length of the keycode. The keycode length for this kind of JavaPOS device is 6 bytes. */
    protected int KEY_LENGTH = 6;


    /**
     * Max buffer length to receive the incoming data from USB-ICS/electronic
     * key.
     */
    protected int MAX_RECEIVED_LENGTH = 128;

    /**
     * Buffer to store the length of the complete incoming data received from
     * USB-ICS/electronic key.
     */
    protected int COMPLETE_KEY_LENGTH = 11;

    /** Buffer to store keyIsIn status. */
    protected int keyIsIn = 0;         // no electronic key, initial value=0

    /** Key code reported when no electronic key is present in the keylock. */
    static protected byte[] noKey = {0, 0, 0, 0, 0, 0};

    // cim specific fields
    /** CIM adapter, used optionally. */
    protected JavaCIMAdapter jcim = null;

    /** If true, monitoring and inventory entries are written via the CIM adapter. */
    protected boolean getCIMData = false;


    // trace prefix for this instance
    /** Trace module name of this device service. */
    protected static final String traceModule = "DS-"
            + WNElectronicKeylockUSB.class.getSimpleName();

    // if debug is true -> write additional messages to standard output
    /** Define if this instance will running in debug mode or not. */
    static boolean debug
            = Boolean.getBoolean("WNJavaPOS.debug.ds.ekeylockusb");

    /** Debug info, may used for private development testing only. */
    static boolean debugIntern
            = Boolean.getBoolean("WNJavaPOS.debug.ds.ekeylockusbIntern");


    // JavaPOS config access
    /** Buffer to store service configuration strings. */
    protected OSServiceConfiguration serviceConfiguration;


    // DCAL Retail Device
    /**
     * Declare the Device Abstraction Layer instance that will used by this
     * class.
     */
    private IRetailDevice dcal = null;

    /**
     * The number of valid bytes at the start of inBuffer, from 0 to MAX_RECEIVED_LENGTH. It is set
     * to 0 when a frame search fails and when getKeyValue gets no reply.
     */
    private int receivedBytes;

    /**
     * Holds data across inputAvailable calls until a complete 11-byte frame is present.
     */
    private byte[] inBuffer = new byte[MAX_RECEIVED_LENGTH];

    /** Buffer to write the byte as a command to retrieve the keycode. */
    byte[] buffer = new byte[1];

    private byte[] previousKeycode;    // key code reported last in this enable period (null: none yet), used to avoid same keycode fired twice
    /**
     * Set by inputAvailable once a key frame has been stored, and polled by getKeyValue; guarded
     * by SyncGetKey.
     */
    private boolean keyReceived;

    /** Object for synchronizing method {@link #getKeyValue}, {@link #inputAvailable(byte[], int)} and {@link #storeKeyCode(byte[], int)}. */
    Object SyncGetKey = new Object();

    /** Determine whether the device used in this service is an Electronic Key Controller or not. */
    private boolean confIsEKC = false;

    /** Define if the key code is reported as a comma separated String (true) or as int[] (false). */
    private boolean udmCompatible = false;


    /**
     * Own MBean Populator Implementation, which is used to reflect our states
     * in MBean attributes and to send MBean events. This attribute is
     * initialized in the {@link #open} method, so that it MUST be used only
     * after open(). It is initialized with a non functional default
     * implementation if MBeans are not enabled or the configured populator
     * is not usable.
     */
    private IServiceAttributeValuePopulatorElectronicKeyLock serviceAttributeValuePopulator;

    /**
     * Created in both constructors from this instance, and passed to the MBean factory as the
     * service reference.
     */
    private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;


    // constructor
    /**
     * Standard constructor.
     */
    public WNElectronicKeylockUSB()
    {
        super(traceModule, true);

        // JavaPOS Device Service Instance preset fields
        initializeMembers();

        // check claim and operations handling state
        serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler
                .createServiceClaimAndOperationHandler(this);
    }


    /**
     * Constructor with a given WNLogger, e.g. a mock for testing.
     * @param loggerMock logger to be used.
     */
    public WNElectronicKeylockUSB(WNLogger loggerMock)
    {

        super(loggerMock, true);

        // JavaPOS Device Service Instance preset fields
        initializeMembers();

        // check claim and operations handling state
        serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler
                .createServiceClaimAndOperationHandler(this);
    }

    // -- initialization methods -------------------------------------

    /**
     * This method initialize the values of this class's attributes.
     */
    protected void initializeMembers()
    {
        /*******************************************
         * JavaPOS Device Service Instance preset fields
         *********************************************/
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        // Without a manifest version, 1013000 is used, which is JavaPOS 1.13.0 in the usual
        // major*1000000 + minor*1000 + build encoding.
        if (dsVersion == 0)
        {
            dsVersion = 1013000;
        }

        // common JavaPOS fields
        checkHealthText = "";
        claimed = false;
        deviceEnabled = false;
        freezeEvents = false;
        physicalDeviceDescription = "[physicalDeviceDescription]";
        physicalDeviceName = "[physicalDeviceName]";
        // The build number is the version minus 1013000; e.g. 1013005 gives "version 1.13.5".
        deviceServiceDescription =
                "Example Retail Systems JavaPOS Keylock Device Service for USB Electronic Keylock (WN-EKC or Olitronic), version 1.13."
                + (dsVersion - 1013000)
                + " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION)
                + ") from " + StringHelper.getDateFromSVNDate(SVN_DATE)
                + ", \u00a9 Example Retail Systems 1998-2011";
        deviceServiceVersion = dsVersion;
        state = JPOS_S_CLOSED;

        // JavaPOS fields & Unified Device Names (UDN) of this Device Service
        capPowerReporting = JPOS_PR_STANDARD;
        powerNotify = JPOS_PN_DISABLED;
        powerState = JPOS_PS_UNKNOWN;

        // own fields & UDNs of this Device Service
        keyPosition = 0;
        positionCount = 0;
        capKeylockType = KeylockConst.LOCK_KT_ELECTRONIC;    // never != 2 !
        receivedBytes = 0;

        // disconnect from event thread
        callbacks = null;
    }

    // -- JavaPOS general methods -------------------------------------

    /**
     * Device enable/disable. When enabled, the device is claimed and
     * listened to; when disabled, the device is released and the listener
     * removed.
     * @param deviceEnabled true: the device is enabled; false: the device is
     * disabled.
     * @throws JposException if error occurs.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        trace_User_Method("setDeviceEnabled(" + deviceEnabled + ")");
        throwExceptionIfNotOpened("setDeviceEnabled()");

        if (this.deviceEnabled != deviceEnabled)    // attribute changed
        {
            if (deviceEnabled)
            {
                //Enable the device, start listeners etc.
                this.deviceEnabled = true;              // so the worker threads will work
                keyReceived = false;

                try
                {
                    // The DCAL device is claimed with a 1000 ms timeout, and only when it is not
                    // already held.
                    if (!dcal.isClaimed())
                    {
                        dcal.claim(1000);
                    }
                    dcal.addEventListener(this);
                    dcal.enable();
                    // Going online starts the background key code request, so the current key is
                    // reported right after enabling.
                    statusUpdateOccurred(JPOS_PS_ONLINE); // set keylock to online
                }
                catch (JposException je)
                {
                    // error, back to initial state
                    try
                    {
                        // Errors during this cleanup are ignored, so the original DCAL exception
                        // is the one reported.
                        if (dcal.isEnabled())
                        {
                            dcal.disable();
                        }
                        dcal.removeEventListener(this);
                    }
                    catch (JposException ignore) { }
                    this.deviceEnabled = false;

                    // tracing throw
                    traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled");
                }

                // traceAndThrowExceptionFromDCAL always throws, so this line and everything after
                // it run only after a successful enable.
                checkEvents();

                if (confIsEKC)
                {
                    physicalDeviceDescription = "Electronic Key Controller, descriptors: " + dcal.getDescription(0) + "(noOLITRONIC-ICS)";
                }

                // CIM keylock specific
                if ((getCIMData) && (jcim != null))
                {
                    // cim log keylock enabled
                    jcim.addMonitoringEntry(1, 0, 3, "Keylock is enabled", "");
                    if (confIsEKC)
                    {
                        jcim.setInventoryEntry("CONF_CONNECTION", ""
                                               + dcal.getDescription(1) + "");

                        jcim.setInventoryEntry("CONF_ADDITIONALCONNECTION", ""
                                               + dcal.getDescription(0) + "");

                        // signature: skip two ':'-separated fields, then "model;serial;..."
                        String s = dcal.getDescription(111111);
                        // Example: for "a:b:M;S;X" the model number is M and the serial number is
                        // S. The first ':' must not be at index 0, and at least three ';' tokens
                        // are required even though only two are used; otherwise no entry is
                        // written.
                        if (s != null && s.indexOf(":") > 0)
                        {
                            s = s.substring(s.indexOf(":") + 1);
                            if (s.indexOf(":") > 0)
                            {
                                s = s.substring(s.indexOf(":") + 1);
                                StringTokenizer tokenizer = new StringTokenizer(s, ";");
                                if (tokenizer.countTokens() >= 3)
                                {
                                    jcim.setInventoryEntry("DEVICE_MODEL_NUMBER", tokenizer.nextToken());
                                    jcim.setInventoryEntry("DEVICE_SERIAL_NUMBER", tokenizer.nextToken());
                                }
                            }
                        }

                        // descriptor: after "vpid=", the third ':'-separated token is the firmware version
                        s = dcal.getDescription(0);
                        if (s != null && s.indexOf("vpid=") > 0)
                        {
                            // Skips "vpid=" and one further character. Example: "...vpid=xA:B:C:D"
                            // leaves "A:B:C:D", and C becomes the firmware version. "vpid=" at
                            // index 0, or fewer than four tokens, writes nothing.
                            s = s.substring(s.indexOf("vpid=") + "vpid=".length() + 1);
                            StringTokenizer tokenizer = new StringTokenizer(s, ":");
                            if (tokenizer.countTokens() >= 4)
                            {
                                tokenizer.nextToken();
                                tokenizer.nextToken();
                                jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION", tokenizer.nextToken());
                            }
                        }
                    }
                    else
                    {
                        jcim.setInventoryEntry("CONF_CONNECTION", ""
                                               + dcal.getDescription(0) + "");
                    }
                    jcim.updateInventoryEntries();
                }
            }    // end of device enable case

            else    // device disable
            {
                // Release the device.
                if (dcal.isClaimed())
                {
                    // If release throws, the exception leaves this method before the listener is
                    // removed, and deviceEnabled stays true.
                    try
                    {
                        dcal.release();
                    }
                    catch (JposException je)
                    {
                        traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled to false");
                    }
                }

                // CIM keylock specific
                if ((getCIMData) && (jcim != null))
                {
                    jcim.addMonitoringEntry(1, 0, 4, "Keylock is disabled", "");
                }

                if (debugIntern)
                {
                    System.out.println("removeEventListener");
                }
                dcal.removeEventListener(this);

                claimed = false;
                previousKeycode = null;
                // Reset so the JPOS_PS_ONLINE sent on the next enable counts as a change in
                // statusUpdateOccurred.
                powerState = JPOS_PS_UNKNOWN;

                this.deviceEnabled = false;
            }               // end of device disable case
        }                 // end of change

        trace_User_Method("setDeviceEnabled() returns.");
    }

    /**
     * Get device description.
     * @return String for data object.
     * @throws JposException if error occurs.
     */
    public String getDeviceServiceDescription() throws JposException
    {
        throwExceptionIfNotOpened("getDeviceServiceDescription()");
        trace_User_Method("getDeviceServiceDescription() returns "
                          + deviceServiceDescription);

        return deviceServiceDescription;
    }

    /**
     * Get device service release level version.
     * @return Integer.
     * @throws JposException if error occurs.
     */
    public int getDeviceServiceVersion() throws JposException
    {
        throwExceptionIfNotOpened("getDeviceServiceVersion()");
        trace_User_Method("getDeviceServiceVersion() returns "
                          + deviceServiceVersion);

        return deviceServiceVersion;
    }

    /**
     * Get physical device description.
     * @return String for data object.
     * @throws JposException if error occurs.
     */
    public String getPhysicalDeviceDescription() throws JposException
    {
        throwExceptionIfNotOpened("getPhysicalDeviceDescription()");
        trace_User_Method("getPhysicalDeviceDescription() returns "
                          + physicalDeviceDescription);

        return physicalDeviceDescription;
    }

    /**
     * Get physical device name.
     * @return String.
     * @throws JposException if error occurs.
     */
    public String getPhysicalDeviceName() throws JposException
    {
        throwExceptionIfNotOpened("getPhysicalDeviceName()");
        trace_User_Method("getPhysicalDeviceName() returns " + physicalDeviceName);

        return physicalDeviceName;
    }

    /**
     * Event freezing.
     * @param freezeEvents boolean: device will freeze events (true) or propagate events to receivers (false).
     * @throws JposException if error occurs.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
        throwExceptionIfNotOpened("setFreezeEvents()");

        if (this.freezeEvents == freezeEvents)
        {
            // attribute has not changed, ignore!
            return;
        }

        this.freezeEvents = freezeEvents;
        if (!freezeEvents)
        {
            checkEvents();
        }
    }

    /**
     * Claim method is not allowed for this device.
     * @param timeout int: not used in this service.
     * @throws JposException {@link JposException#JPOS_E_ILLEGAL} is always thrown.
     */
    public void claim(int timeout) throws JposException
    {
        trace_User_Method("claim(timeout = " + timeout + ")");
        throwExceptionIfNotOpened("claim()");

        // The device is shared, and the DCAL device is claimed internally by setDeviceEnabled, so
        // a JavaPOS claim is always refused.
        traceAndThrowJposException(
                new JposException(JPOS_E_ILLEGAL, "claim: not for exclusive access"));
    }

    /**
     * Device close, including (if necessary) destroying all device resources.
     * @throws JposException if error occurs.
     */
    public void close() throws JposException
    {
        trace_User_Method("close()");

        // check whether the device is already closed !
        throwExceptionIfNotOpened("close()");

        // MBeans are disposed first, with their power state set to unknown, while the service is
        // still open.
        doCloseMBeans();

        if (deviceEnabled)
        {
            // Disabling releases the DCAL device and removes the listener before the event thread
            // is stopped and the DCAL device is closed. If the release fails, the listener is
            // removed here and closing goes on.
            try
            {
                setDeviceEnabled(false);
            }
            catch (JposException je)
            {
                dcal.removeEventListener(this);
            }
        }
        // Kill the event worker thread.
        stopEventThread();

        dcal.close();
        dcal = null;

        // reset the member variables to the initialized settings
        initializeMembers();

        state = JPOS_S_CLOSED;

        // CIM keylock specific
        if ((getCIMData) && (jcim != null))
        {
            // initializeMembers resets neither getCIMData nor jcim, so the closing entry can still
            // be written here. jcim is then dropped so the next open creates a new adapter.
            jcim.addMonitoringEntry(1, 0, 2, "Keylock is closed", "");
            jcim.dispose();
            jcim = null;
        }
        trace_User_Method("...Device successfully closed...");
    }

    /**
     * Check health JavaPOS method; not supported by this device.
     * @param level int: internal = JPOS_CH_INTERNAL; external = JPOS_CH_EXTERNAL; interactive = JPOS_CH_INTERACTIVE.
     * @throws JposException if error occurs.
     */
    public void checkHealth(int level) throws JposException
    {
        trace_User_Method("checkHealth(level = " + level + ")");

        throwExceptionIfNotOpened("checkHealth(...)");
        throwExceptionIfNotEnabled("checkHealth(...)");

        String s;
        switch (level)
        {
            case JPOS_CH_INTERNAL:
            case JPOS_CH_EXTERNAL:
            case JPOS_CH_INTERACTIVE:
            {
                // Every valid level ends in "not supported", and only an invalid level gets
                // "unknown level"; both are JPOS_E_ILLEGAL.
                s = null;
                break;
            }
            default:
            {
                traceAndThrowJposException(
                        new JposException(JPOS_E_ILLEGAL, "checkHealth: unknown level"));
                // Without this return, s would not be definitely assigned below, even though the
                // call above always throws.
                return;         // this place is never reached, used here to avoid waning.
            }
        }

        if (s == null)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "checkHealth: not supported"));
        }
    }

    /**
     * Extension feature for vendor specific function usage.
     * <ul><li>If <code>command == 999</code>: returns the list of supported
     * commands in <code>object</code> as int[] of command IDs and String[] of
     * descriptions. Allowed while the device is disabled.</li>
     * <li>If <code>command == 1</code>: copies the current key number into
     * <code>data</code> (int[6]).</li></ul>
     * @param command int: device specific command.
     * @param data int[]: input/output data for the command.
     * @param object Object: input/output object for the command.
     * @throws JposException if error occurs.
     */
    public void directIO(int command, int[] data, Object object)
            throws JposException
    {
        trace_User_Method("directIO(command = " + command + ", ...)");

        Object[] resultObj = new Object[2];

        throwExceptionIfNotOpened("directIO()");

        // only the command list may be requested while the device is disabled
        if (command != 999)
        {
            throwExceptionIfNotEnabled("directIO()");
        }

        switch (command)
        {
            case 999:   // get directIO commands list
            {
                int[] cmdIDList = {999, 1};
                String[] cmdDescList = {
                    "Get directIO commands list",
                    "Get key number as int[6]",
                };

                // object must be an array with room for two elements: element 0 receives the
                // command IDs and element 1 the descriptions. System.arraycopy throws if object is
                // not an Object array.
                DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object,
                        "int[" + cmdIDList.length + "], String[" + cmdDescList.length + "]",
                        logger);
                resultObj[0] = cmdIDList;
                resultObj[1] = cmdDescList;
                System.arraycopy(resultObj, 0, object, 0, resultObj.length);
                trace_User_Method("directIO(command = " + command + ", ...): finished");
                return;
            }

            case 1:     // get key number as int[6]
            {
                if (debug)
                {
                    System.out.println("directIO command = " + command + ": get key number as int[6]");
                }
                DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, KEY_LENGTH, logger);

                try
                {
                    // Copied under SyncGetKey so the six values come from a single storeKeyCode
                    // call. Each value is a sign-extended byte in the range -128 to 127.
                    synchronized (SyncGetKey)
                    {
                        System.arraycopy(keyNumber, 0, data, 0, KEY_LENGTH);
                    }
                }
                catch (RuntimeException e)
                {
                    if (debug)
                    {
                        e.printStackTrace();
                    }
                    // A RuntimeException, e.g. from copying into too short a data array, is
                    // reported as JPOS_E_FAILURE.
                    traceAndThrowJposException(
                            new JposException(JPOS_E_FAILURE, "directIO(command=" + command
                                              + ") failed: RunTimeException occurred '" + e.getMessage()
                                              + "'"));
                }

                break;
                // case finished
            }

            // for other commands this is not allowed!!!
            default:
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,
                        "this directIO cmd is not supported by this device / device service"));
        }

        trace_User_Method("directIO(command = " + command + ", ...) returns");
    }

    // --- additional methods ---------------------------------------------------


    /**
     * Creates the keylock specific device inventory.
     * @throws JposException to be thrown when error occurs.
     */
    protected void createTSOPInventory() throws JposException
    {
        Inventory = new HashMap<String, String>();
        Inventory
                .put("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
        // These getters throw only when the service is closed; such an exception is rethrown as
        // JPOS_E_ILLEGAL.
        try
        {
            Inventory.put("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
            Inventory
                    .put("CONF_DRIVER_DESCRIPTION", "" + getDeviceServiceDescription() + "");
        }
        catch (JposException exp)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "Inventory fields not available"));
        }
        Inventory.put("CONF_POSITION_COUNT", "" + positionCount + "");
        Inventory.put("CONF_CONNECTION", "" + getPhysicalDeviceDescription() + "");
        Inventory.put("CONF_CONNECTION2", "" + getPhysicalDeviceName() + "");
    }

    /**
     * Setup the MBeans.
     */
    protected void doOpenMBeans(String logicalDeviceName, OSServiceConfiguration serviceConfiguration) throws JposException
    {
        // Assign MBean populator implementation that is used from now on, create and register MBean if configured.
        // We try to read in XML config whether the MBeans for the JavaPOS Device Service are wanted to be enabled.
        mBeanEnabledByConfiguration =
                serviceConfiguration.getOptionalValue("MBeanEnabled", true);
        logger.debug("config parameter 'MBeanEnabled' configured to : %b", mBeanEnabledByConfiguration);

        // Both flags must be true. The controls flag is set only by
        // enableServiceClaimingFunctionality; the configuration flag comes from "MBeanEnabled",
        // which defaults to true.
        if (mBeanEnabled())
        {
            String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");
            if (mBeanClassName == null)
            {
                writeTraceInformation("open: MBean class not configured in JavaPOS configuration (XML file)");
            }
            else
            {
                writeTraceInformation("open: configured \"DeviceMBean\" class is: " + mBeanClassName);
            }
            // A missing or empty "DeviceMBean" value falls back to the built-in electronic keylock
            // MBean class.
            if (mBeanClassName == null || mBeanClassName.length() == 0)
            {
                mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.ElectronicKeyLockMBean";
            }
            writeTraceInformation("open: used \"DeviceMBean\" class is: " + mBeanClassName);

            // The product class name drops "USB" from the simple class name, so
            // "WNElectronicKeylockUSB" becomes "WNElectronicKeylock". A subclass loses "USB" from
            // its own name.
            IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory
                    .getFactory().createServiceAttributeValuePopulator(
                            mBeanClassName,  // from configuration of from default
                            this.serviceClaimAndOperationHandler,    // serviceReference
                            this.getClass().getSimpleName().replace("USB", ""),
                            // productClassName
                            logicalDeviceName  // logicalDeviceName
                    );
            if (populator == null)
            {
                writeTraceInformation("open: populator class not instanciated.");
            }
            else
            {
                System.out.println("open: populator class instanciated." + this.getClass().getSimpleName().replace("USB", ""));
            }

            // Any populator not implementing the keylock interface is replaced by the no-op one,
            // so the cast below cannot fail.
            if (populator == null || !(populator instanceof IServiceAttributeValuePopulatorElectronicKeyLock))
            {
                writeTraceInformation("open: going to create default NON FUNCTIONAL populator class...");
                populator = createNonFunctionalAttributeValuePopulator();
                writeTraceInformation("open: default NON FUNCTIONAL populator class taken.");
            }

            serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorElectronicKeyLock) populator;

            // Device service is already opened at this point, but device is
            // NOT claimed and enabled.

            serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(getDeviceServiceVersion());
            logger.debug("Device Service Version populated:%d", getDeviceServiceVersion());

            serviceAttributeValuePopulator.populateJavaPosState(getState());
            logger.debug("Device State populated:%d", getState());

            serviceAttributeValuePopulator.populateSwDeviceName("KEYLOCK_EL_EKC");
            logger.debug("Device SW Device Name populated: KEYLOCK_EL_EKC");

            // createTSOPInventory calls getters that require an open service; state is already
            // JPOS_S_IDLE here.
            createTSOPInventory();
            serviceAttributeValuePopulator.populateInventory(Inventory);
            logger.debug("Device Inventory populated");

            serviceAttributeValuePopulator.populateJavaPosPowerState(getPowerState());
            logger.debug("Power State populated:%d", getPowerState());

            logger.debug("MBean successfully initialized.");
        }
        else
        {
            serviceAttributeValuePopulator = createNonFunctionalAttributeValuePopulator();
            writeTraceInformation("open: MBeans NOT enabled; enabledByControls : " +
                                  mBeanEnabledByControls + ", enabledByConfiguration: " +
                                  mBeanEnabledByConfiguration);
        }
    } //  doOpenMBeans(String logicalDeviceName, OSServiceConfiguration serviceConfiguration)


    /**
     * Helper method to clean up populator.
     * The MBean is disposed, the populator too.
     */
    protected void doCloseMBeans()
    {
        // Only a factory populator is disposed. With MBeans off, the field holds the no-op
        // populator, which needs no cleanup.
        if (mBeanEnabled())
        {
            // Mark our power state "unknown" to reflect this latest state to
            // the MBeans.
            serviceAttributeValuePopulator.
                    populateJavaPosPowerState(JPOS_PS_UNKNOWN);

            // Dispose our shared populator, which also unregisters our
            // MBeans.
            ServiceAttributeValuePopulatorFactory
                    .getFactory().disposeServiceAttributeValuePopulator(serviceAttributeValuePopulator);
        }
    } // doCloseMBeans()


    /**
     * Opens the device service for the given logical name.
     * @param logicalName logical device name from the JavaPOS configuration.
     * @param cb EventCallbacks interface.
     * @throws JposException to be thrown when error occurs.
     */
    public void open(String logicalName, EventCallbacks cb)
            throws JposException
    {
        trace_User_Method("open(logicalName = \"" + logicalName + "\", ...)");

        // already open?
        if (state != JPOS_S_CLOSED)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "open: already open"));
        }

        callbacks = cb;
        logicalname = logicalName;

        // Load JavaPOS configuration.
        try
        {
            // The configuration entry is looked up as "service.Keylock." plus the logical name,
            // and any failure becomes JPOS_E_NOEXIST.
            serviceConfiguration = new OSServiceConfiguration("service.Keylock." + logicalname);
        }
        catch (Exception e)
        {
            traceAndThrowJposException(new JposException(JPOS_E_NOEXIST,
                    "open: can't create object: OSServiceConfiguration:logicalDeviceName '"
                    + logicalname
                    + "' not found: " + e.getMessage()));
        }

        // Get service-specific config strings.
        getConfigurationStrings();

        // create and open RetailDevice
        // DCAL: this routine can throw a JposException directly!
        try
        {
            // The DCAL device name is "Keylock." plus the logical name. state becomes JPOS_S_IDLE
            // only once it exists, and throwExceptionIfNotOpened relies on that state.
            dcal = TraceRetailDevice.instanciateRetailDevice(
                    "Keylock." + logicalname, "DS-" + WNElectronicKeylockUSB.class.getSimpleName());
            state = JPOS_S_IDLE;
        }
        catch (JposException je)
        {
            traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
        }

        // getConfigurationStrings has already run, so confIsEKC is known at this point.
        if (confIsEKC)
        {
            physicalDeviceDescription = "Electronic Key Controller, descriptors: " + dcal.getDescription(0) + "(noOLITRONIC-ICS)";
            physicalDeviceName = "Electronic Key Controller";
        }
        else
        {
            physicalDeviceDescription
                    = "Electronic Keylock USB OLITRONIC ICS-USB, logicalName=" + logicalName
                      + ", connected at " +
                      dcal.getDescription(0)
                      + ", " + serviceConfiguration.getValue("productDescription");
            physicalDeviceName = "Electronic Keylock USB OLITRONIC ICS-USB";
        }

        // init CIM keylock specific
        if ((getCIMData) && (jcim == null))
        {
            // CIM is switched off for this open when the adapter reports itself globally disabled,
            // when getEnabled is missing (NoSuchMethodError), or when the adapter class is not on
            // the classpath (NoClassDefFoundError).
            try
            {
                jcim = new JavaCIMAdapter("JavaPOS_Keylock", logicalName);

                try
                {
                    if (!jcim.getEnabled())
                    {
                        getCIMData = false;
                        jcim.dispose();
                        jcim = null;
                        trace_User_Method("open(): CIM disabled since globaly disabled");
                    }
                }
                catch (NoSuchMethodError e2) // old JCIM version without getEnabled()
                {
                    getCIMData = false;
                    jcim.dispose();
                    jcim = null;
                    trace_User_Method(
                            "open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
                            + e2.getMessage());
                }
            }
            catch (NoClassDefFoundError e1) // JCIM not in classpath
            {
                jcim = null;
                getCIMData = false;
                trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):" + e1.getMessage());
            }
        }
        if ((getCIMData) && (jcim != null))
        {
            jcim.addMonitoringEntry(1, 0, 1, "ElectronicKeylock is opened", "");
            jcim.setInventoryEntry("CONF_OPENNAME", "" + logicalName + "");
            jcim.setInventoryEntry("CONF_SERVICECLASS", "" + this.getClass().getName() + "");

            jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_Keylock");
            jcim.setInventoryEntry("CONF_DESCRIPTION", "" + serviceConfiguration.getValue("productDescription") + "");
            jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
            jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", "" + getDeviceServiceDescription() + "");
            jcim.setInventoryEntry("CONF_TYPE", "electronic keylock");
            jcim.setInventoryEntry("CONF_POSITION_COUNT", "" + positionCount + "");
            jcim.setInventoryEntry("CONF_CONNECTION", "" + dcal.getDescription(0) + "");
            jcim.updateInventoryEntries();
        }

        // Initialize and start event worker thread
        startEventThread("WNKeylock-EventThread");

        // Setup the MBeans
        doOpenMBeans(logicalname, serviceConfiguration);

        trace_User_Method("...Device \"" + logicalname + "\" successfully opened...");
    }

    /**
     * Release method; the device is never claimed exclusively, so nothing
     * is released.
     * @throws JposException when error occurs.
     */
    public void release() throws JposException
    {
        trace_User_Method("release()");

        // Only the flag is cleared; the DCAL device itself is released by setDeviceEnabled(false).
        if (claimed == false)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "release: device not claimed"));
        }
        // do nothing
        claimed = false;
        trace_User_Method("release: no action");
    }

    // --- own Keylock methods ---------------------------------------------------

    // ---- own getXXX ----

    /**
     * Return the current key position.
     * @return int: key position.
     * @throws JposException when error occurs.
     */
    public int getKeyPosition() throws JposException
    {
        // JavaPOS exception
        trace_User_Method("getKeyPosition()");
        throwExceptionIfNotEnabled("getKeyPosition()");

        if (debug)
        {
            System.out.println("keyPosition = " + keyPosition);
        }

        trace_User_Method("returns keyPosition = " + keyPosition + "");
        return keyPosition;
    }

    /**
     * Return the key Position count of this keylock.<br>
     * @return int: key Position count.
     * @throws JposException when error occurs.
     */
    public int getPositionCount() throws JposException
    {
        // JavaPOS exception
        return returnGetIntProperties("getPositionCount()", positionCount);
    }

    /**
     * Waits until the electronic key value changes or the timeout elapses.
     * @param keyposition int: key position; only LOCK_KP_ANY is allowed.
     * @param timeout int: timeout value to wait for the change.
     * @throws JposException when error occurs.
     */
    public void waitForKeylockChange(int keyposition, int timeout)
            throws JposException
    {
        trace_User_Method("waitForKeylockChange(keyPosition = " + keyposition + ", timeout = " + timeout + ")");

        throwExceptionIfNotOpened("waitForKeylockChange(...)");
        throwExceptionIfNotEnabled("waitForKeylockChange(...)");

        boolean WaitForKey = true;
        int wtime = 50;

        // -1 means wait forever; every other negative value is rejected.
        if ((timeout < 0) && (timeout != -1))
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "waitForKeylockChange: invalid timeout value"));
        }

        // for keylock type LOCK_KT_ELECTRONIC only LOCK_KP_ANY is accepted
        if (keyposition != KeylockConst.LOCK_KP_ANY) // throw exception
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL,
                                      "waitForKeylockChange: invalid keyPosition value! " +
                                      "Only LOCK_KP_ANY is allowed when CapKeylockType is LOCK_KT_ELECTRONIC."));
        }

        // A zero timeout returns at once, without comparing key values and without a timeout
        // error.
        if (timeout == 0)
        {
            return;
        }

        // the current key code value is compared with the one at call time
        // until it changes
        byte[] actualKeyValue = new byte[electronicKeyValue.length];
        // The snapshot is compared with electronicKeyValue, which changes only in
        // preStatusUpdateEvent. The wait therefore ends only once a StatusUpdateEvent carrying key
        // data has passed through it, not when inputAvailable merely stores a code.
        System.arraycopy(electronicKeyValue, 0, actualKeyValue, 0, electronicKeyValue.length);

        while (WaitForKey)
        {
            if ((timeout >= 0) || (timeout == -1))
            {
                // compare the previous and the latest keycode value
                if (compareByteArray(electronicKeyValue, actualKeyValue) == false)
                {
                    break;
                }

                if (timeout != -1)
                {
                    // Each round costs 50 ms. A result of exactly -1 is moved to -2 so it is not
                    // taken for the wait-forever value; e.g. a timeout of 49 becomes -1, then -2.
                    timeout -= wtime;
                    if (timeout == -1)
                    {
                        timeout--;
                    }
                }
            }
            else
            {
                // Reached once the countdown is negative. Example: a timeout of 100 checks at
                // about 0, 50 and 100 ms (remaining 100, 50, 0, then -50) and throws
                // JPOS_E_TIMEOUT in the next round.
                traceAndThrowJposException(
                        new JposException(JPOS_E_TIMEOUT, "waitForKeylockChange: timeout"));
            }

            // No sleep follows the last check, so the timeout is thrown right after it.
            if (timeout > -wtime)     // we have to wait for next
            {
                try
                {
                    Thread.sleep(wtime);
                }
                catch (InterruptedException ignore) { }
            }
        }
    }

    // ---- own setXXX -------

    /**
     * setPowerNotify JavaPOS method.
     * @param powerNotify int: JPOS_PN_ENABLED, JPOS_PN_DISABLED.
     * @throws JposException when error occurs.
     */
    public void setPowerNotify(int powerNotify) throws JposException
    {
        trace_User_Method("setPowerNotify(" + powerNotify + ")");

        throwExceptionIfNotOpened("setPowerNotify()");

        // The checks run in this order: enabled, capability, value. The first one that fails is
        // the one reported.
        if (deviceEnabled)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL,
                                      "setPowerNotify(): illegal while device is enabled"));
        }
        if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify == JPOS_PN_ENABLED))
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL,
                                      "setPowerNotify(): illegal when capPowerReporting==JPOS_PR_NONE and powerNotify==JPOS_PN_ENABLED"));
        }
        if ((powerNotify != JPOS_PN_ENABLED) && (powerNotify != JPOS_PN_DISABLED))
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal powerNotify value"));
        }

        if (this.powerNotify != powerNotify)
        {
            this.powerNotify = powerNotify;
        }

        trace_User_Method("setPowerNotify(...) returns");
    }    // setPowerNotify

    /**
     * Query keylock capability about keylock type.
     * @return int: the keylock type.
     * @throws JposException when error occurs.
     */
    public int getCapKeylockType() throws JposException
    {
        // JavaPOS exception
        throwExceptionIfNotOpened("getCapKeylockType()");

        return returnGetIntProperties("getCapKeylockType()", capKeylockType);
    }

    /**
     * Gets the current key value of the electronic keylock.
     * @return byte[]: key value.
     * @throws JposException when error occurs.
     */
    public byte[] getElectronicKeyValue()
            throws JposException
    {
        // JavaPOS exception
        throwExceptionIfNotOpened("getElectronicKeyValue()");
        throwExceptionIfNotEnabled("getElectronicKeyValue()");

        // Returns the code last copied by preStatusUpdateEvent; this is all zeros before the first
        // key and after a "no key" report.
        return returnGetByteArrayProperties("getElectronicKeyValue()", electronicKeyValue,
                electronicKeyValue.length);
    }

    // ---   own Keylock methods - End   ---------------------------------------------------

    /**
     * Requests the key code from the device and waits up to one second for
     * it; if none arrives, "no key" is reported.
     */
    private void getKeyValue()
    {
        buffer[0] = 5;        //0x05 = character that asks to ICS-USB for the key code
        trace_User_Method("getKeyValue() called");
        if (debugIntern)
        {
            System.out.println("getKeyValue() called");
        }

        try
        {
            synchronized (SyncGetKey)
            {
                // keyReceived is cleared before the request is written, so only a reply arriving
                // after this point ends the wait below.
                keyReceived = false;
            }
            // A failed write is only traced. The wait still runs and ends in the "no key" report
            // below.
            dcal.write(buffer, 0, 1, 1000);
        }
        catch (JposException je)
        {
            trace_User_Exception("JposException at dcalWrite: "
                                 + je.getMessage());
        }

        boolean gotKey = false;
        // Polls every 200 ms for up to 1000 ms, so a reply is noticed at most about 200 ms late,
        // and the method gives up after about one second.
        for (
                long endtime = System.currentTimeMillis() + 1000;
                System.currentTimeMillis() < endtime;
                )
        {
            // If a key code was received, cancel waiting!
            synchronized (SyncGetKey)
            {
                if (keyReceived)
                {
                    gotKey = true;
                    break;
                }
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException ignore) { /* ignore */ }
        }
        if (!gotKey)
        {
            if (debugIntern)
            {
                System.out.println("\n>>>>>>> GOT NO KEY");
            }
            // storeKeyCode does not read receivedBytes, so the net effect of these lines is
            // receivedBytes = 0. Any partial frame still held in inBuffer is thereby discarded.
            synchronized (SyncGetKey)
            {
                receivedBytes = KEY_LENGTH;
                storeKeyCode(noKey, 0);
                receivedBytes = 0;
            }
            previousKeycode = noKey;
            if (udmCompatible)
            {
                putEvent(
                        new DirectIOEvent(callbacks.getEventSource(), 0, 0, convertKeycodeByteToCSL(noKey, 0)),
                        null);
            }
            else
            {
                putEvent(
                        new DirectIOEvent(callbacks.getEventSource(), 0, 0,
                                          convertKeycodeByteToIntArray(noKey, 0)), null);
            }

            // fake entry so that statusCallback is invoked
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), 0),
                    noKey);

            // Updates the MBean device state from keyIsIn, which storeKeyCode has just set to 0.
            statusUpdateOccurred(keyPosition);

            gotKey = true;
        }
        trace_User_Method("getKeyValue() returns");
    }

    /**
     * Get service specific configuration values from the JavaPOS XML.
     * <p>The following keys are relevant:
     * <p>- getDMIInfo ("on"/"off", default on)
     * <p>- dcalClass (mandatory)
     * <p>- udmCompatible
     * @throws JposException {@link JposException#JPOS_E_ILLEGAL illegal}
     * may be thrown when the error occurs.
     */
    private void getConfigurationStrings()
            throws JposException
    {
        String value = null;

        // signals whether to use CIM or not
        value = serviceConfiguration.getValue("getDMIInfo");
        // An absent getDMIInfo turns CIM on; any value other than "on" or "off" (any case) makes
        // open fail.
        if (value != null)
        {
            if (value.equalsIgnoreCase("on"))
            {
                getCIMData = true;
            }
            else if (value.equalsIgnoreCase("off"))
            {
                getCIMData = false;
            }
            else
            {
                traceAndThrowJposException(
                        new JposException(JPOS_E_ILLEGAL,
                                          "open-getConfigurationStrings(): illegal value for getDMIInfo"));
            }
        }
        else
        {
            getCIMData = true;
        }
        trace_User_Method("getConfigurationStrings(): own-keys: getDMIInfo=\"" + getCIMData);


        // if the name of the DCAL class ends with "USBHIDCommDeviceEKC", then we are of type ElectronicKeyController
        value = serviceConfiguration.getValue("dcalClass");
        if ((value != null))
        {
            // Only the suffix matters: a dcalClass ending in "USBHIDCommDeviceEKC" after trimming
            // marks an Electronic Key Controller, and any other class gets the OLITRONIC ICS-USB
            // descriptions.
            if (value.trim().endsWith("USBHIDCommDeviceEKC"))
            {
                confIsEKC = true;
            }
        }
        else
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): config key 'dcalClass' missing"));
        }
        trace_User_Method("getConfigurationStrings(): own-keys: getDMIInfo=\"" + getCIMData);

        // UDM or CSL compliance
        value = serviceConfiguration.getValue("udmCompatible");
        // An absent key leaves udmCompatible unchanged. "yes", "on" or "true" (any case) enables
        // it, and any other value disables it.
        if (value != null)
        {
            if (value.equalsIgnoreCase("yes") ||
                value.equalsIgnoreCase("on") ||
                value.equalsIgnoreCase("true"))
            {
                udmCompatible = true;
            }
            else
            {
                udmCompatible = false;
            }
            trace_User_Method("getConfigurationStrings(): own-keys: udmCompatible=" + udmCompatible);
        }

    }  //  getConfigurationStrings()


    /**
     * Method convertByte2HexStringLength.
     * @param B             array to access
     * @param length        number of array entries to convert to hex (at most 25)
     * @return String [format " 0xFF 0x80"]
     */
    public static String convertByte2HexStringLength(byte[] B, int length)
    {
        //Convert the input buffer to hex-String
        StringBuffer S2 = new StringBuffer();

        // At most 25 bytes are converted; length must not exceed B.length when it is 25 or less.
        if (length > 25)
        {
            length = 25; // up to 25 entries
        }

        for (int i0 = 0; i0 < length; i0++)
        {
            // & 255 removes the sign extension, and the "0000" prefix pads to two digits:
            // (byte)-128 gives " 0x80" and 5 gives " 0x05".
            String S = "0000" + Integer.toHexString(B[i0] & 255);
            S2.append(" 0x" + S.substring(S.length() - 2));
        }

        return S2.toString();
    }

    // --- DCAL and Threading callback methods --------------------------

    /**
     * Status callback from the DCAL and from this service.
     * Values from JPOS_PS_UNKNOWN upwards are power states; smaller values
     * are key positions.
     * @param status int: new status value.
     */
    public void statusUpdateOccurred(int status)
    {
        trace_User_Method("statusUpdateOccurred(status=" + status);

        ///////////////////////////////////////////////////////////////////
        // power status, anything below JPOS_PS_UNKNOWN is a keyposition  //
        ///////////////////////////////////////////////////////////////////

        if (status >= JPOS_PS_UNKNOWN)
        {
            // write log
            if (debug)
            {
                System.out.println("statusUpdateOccurred (power status), status=" + status);
            }

            // true state change? 
            if (status == powerState)
            {
                // A repeated power state is ignored. setDeviceEnabled(false) resets powerState to
                // JPOS_PS_UNKNOWN, so the JPOS_PS_ONLINE sent on each enable passes here and
                // requests the key code again.
                return;
            }

            if (debug)
            {
                System.out.println("statusUpdateOccurred(status="
                                   + status
                                   + "="
                                   + getStringDescription("powerState", status)
                                   + ")");
            }
            powerState = status;

            // Power StatusUpdateEvents are queued only while powerNotify is enabled. They carry no
            // key data, so electronicKeyValue is left alone.
            if (powerNotify == JPOS_PN_ENABLED)
            {
                putEvent(new StatusUpdateEvent(callbacks.getEventSource(), status), null);
            }

            if (status == JPOS_PS_ONLINE)
            {
                state = JPOS_S_IDLE;

                class GetKeyValueThread extends Thread
                {
                    WNElectronicKeylockUSB d = null;

                    public GetKeyValueThread(WNElectronicKeylockUSB d)
                    {
                        super();
                        this.d = d;
                    }

                    public void run()
                    {
                        if (debugIntern)
                        {
                            System.out.println("GetKeyValueThread starts");
                        }
                        d.getKeyValue();
                        if (debugIntern)
                        {
                            System.out.println("GetKeyValueThread ends");
                        }
                    }
                }    // GetKeyValue-Thread,

                // getKeyValue blocks for up to about one second, so it runs on its own thread and
                // the caller, setDeviceEnabled or the DCAL callback, returns at once. A new thread
                // is started on every transition to online.
                GetKeyValueThread me = new GetKeyValueThread(this);
                me.start();    // that performs getKeyValue() in the parallel thread

                if ((getCIMData) && (jcim != null))
                {
                    jcim.addMonitoringEntry(2, 0, 5, "Keylock is online", "");
                }

                // serviceAttributeValuePopulator is assigned in open by doOpenMBeans. It is never
                // null after open, because a no-op populator is used when MBeans are off.
                serviceAttributeValuePopulator.populateJavaPosPowerState(JPOS_PS_ONLINE);
            }
            else
            {
                // device off or offline: forget the previous key code and
                // store "no key"
                previousKeycode = null;   // device off or offline
                // This clears keyNumber and sets keyIsIn to 0, so directIO command 1 reports no
                // key while the device is off or offline. No StatusUpdateEvent is queued here, so
                // electronicKeyValue keeps its last value.
                storeKeyCode(noKey, 0);                            // store "no key" also at disconnect
                if ((getCIMData) && (jcim != null))
                {
                    jcim.addMonitoringEntry(4,
                            JPOS_E_OFFLINE, 0, "Keylock is off, offline, or disconnected", "");
                }

                // Every power state other than online, including JPOS_PS_OFF and
                // JPOS_PS_OFF_OFFLINE, is populated as JPOS_PS_OFFLINE.
                serviceAttributeValuePopulator.
                        populateJavaPosPowerState(JPOS_PS_OFFLINE);
            }

            logger.debug("statusUpdateOccurred (power status), status=%d", status);
        }
        else
        {
            logger.debug("statusUpdateOccurred, keyPosition=%d", status);
            if (debug)
            {
                System.out.println("statusUpdateOccurred (key position), status="
                                   + status);
            }
            if ((getCIMData) && (jcim != null))
            {
                jcim.addMonitoringEntry(2, status, 0, "Status update occurred"
                        , "KeyPosition changed");
            }

            // The MBean device state follows keyIsIn from the last storeKeyCode call, so callers
            // must store the key code before calling this.
            if (keyIsIn == 1)
            {
                // key present
                serviceAttributeValuePopulator.
                        populateDeviceState(2100);
            }
            else
            {
                serviceAttributeValuePopulator.
                        populateDeviceState(2200);
            }
        }

        trace_User_Method("statusUpdateOccurred(...) returns");
    }    // statusUpdateOccurred


    /**
     * Input callback from the DCAL.
     * @param data data consists of electronicKey code value that returned from
     * ICS-USB device.
     * @param len len is the number of data that is received in bytes.
     */
    public void inputAvailable(byte[] data, int len)
    {
        synchronized (SyncGetKey)
        {
            int i = 0;
            boolean keyCodeComplete = false;

            if (debug)
            {
                System.out.println("WNKeylockUSB.inputAvailable(): inputAvailable found: len=" + len);
            }
            // trace output in every case
            writeTraceInformation("WNKeylockUSB.inputAvailable(): inputAvailable; data: " + convertByte2HexStringLength(data, len));
            if (debugIntern)
            {
                System.out.println("WNKeylockUSB.inputAvailable(): BEFORE copy: receivedBytes=" + receivedBytes);
            }

            // At most MAX_RECEIVED_LENGTH (128) bytes are buffered in total, and anything beyond that
            // is dropped. i ends as the number of bytes actually copied, which is what receivedBytes
            // grows by.
            for (i = 0; i < len && receivedBytes + i < MAX_RECEIVED_LENGTH; i++)
            {
                inBuffer[receivedBytes + i] = data[i];
            }
            receivedBytes += i;

            if (debugIntern)
            {
                System.out.println("WNKeylockUSB.inputAvailable(): AFTER copy: receivedBytes=" + receivedBytes);
                System.out.println("WNKeylockUSB.inputAvailable(): inBuffer: " + convertByte2HexStringLength(inBuffer, receivedBytes));
            }

            // key code frame: header 0x01 0x01 0x16 0x41 0x57 followed by six key code bytes
            if (receivedBytes >= COMPLETE_KEY_LENGTH)
            {
                // found identification substring in space of inBuffer?
                for (int j = 0; j < (receivedBytes - 4); j++)
                {
                    // The loop stops at receivedBytes - 5, so all five header bytes tested lie inside
                    // the received data. For example, with 11 bytes buffered, j runs from 0 to 6.
                    if ((inBuffer[0 + j] == 0x01) && (inBuffer[1 + j] == 0x01) && (inBuffer[2 + j] == 0x16) &&
                        (inBuffer[3 + j] == 0x41) && (inBuffer[4 + j] == 0x57))
                    {
                        // A header found with fewer than 11 bytes from j onward returns at once, so
                        // the frame is completed by the data of a later call and no error event is
                        // fired. A full buffer has the header moved to its start first.
                        if ((receivedBytes - j) < COMPLETE_KEY_LENGTH)
                        {
                            if (receivedBytes >= MAX_RECEIVED_LENGTH)
                            {
                                System.arraycopy(inBuffer, j, inBuffer, 0, receivedBytes - j);
                                receivedBytes = receivedBytes - j;
                            }
                            // frame incomplete, wait for more data
                            return;
                        }
                        else
                        {
                            // storeKeyCode and keyReceived are updated under one lock, so getKeyValue
                            // never sees keyReceived true before keyNumber and keyIsIn hold the new
                            // code. storeKeyCode takes the same monitor again, which Java monitors
                            // allow.
                            synchronized (SyncGetKey)
                            {
                                // The six key code bytes begin right after the five header bytes, at j
                                // + 5.
                                storeKeyCode(inBuffer, j + 5);
                                keyCodeComplete = true;
                                if (debugIntern)
                                {
                                    System.out.println("fire StatusUpdateEvent (j="
                                                       + j + ")");
                                }
                                keyReceived = true;
                            }
                        }

                        // A key code equal to the one reported just before in this enable period fires
                        // nothing; the first one after enable or going online (previousKeycode null)
                        // is always reported, "no key" included.
                        boolean equal = (previousKeycode != null) && Arrays.equals(Arrays.copyOfRange(inBuffer, j + 5, j + 5 + KEY_LENGTH), previousKeycode);
                        if (equal)
                        {
                            if (debugIntern)
                            {
                                System.out.println(
                                        "DEBUG: same as the previous keycode...EVENT is not fired");
                            }
                            receivedBytes -= (j + COMPLETE_KEY_LENGTH);
                            System.arraycopy(inBuffer, COMPLETE_KEY_LENGTH + j, inBuffer, 0, receivedBytes);
                            if (debugIntern)
                            {
                                System.out.println(
                                        "Reset receivedBytes and inBuffer (remove only key information bytes)");
                                System.out.println("+++ received bytes is now = " + receivedBytes);
                                System.out.println("+++ inBuffer = " + convertByte2HexStringLength(inBuffer, receivedBytes));
                            }
                            break;
                        }

                        // the key code is also reported by a DirectIOEvent,
                        // as comma separated String or as int[]
                        if (udmCompatible)
                        {
                            // as a String in CSL-compliance mode
                            putEvent(
                                    new DirectIOEvent(
                                            callbacks.getEventSource(), 0, keyIsIn,
                                            convertKeycodeByteToCSL(inBuffer, j + 5)), null);
                        }
                        else
                        {
                            // array of integers
                            putEvent(
                                    new DirectIOEvent(
                                            callbacks.getEventSource(), 0, keyIsIn,
                                            convertKeycodeByteToIntArray(inBuffer, j + 5)), null);
                        }

                        byte[] bufferKeyCode = new byte[electronicKeyValue.length];
                        System.arraycopy(inBuffer, (j + 5), bufferKeyCode, 0, electronicKeyValue.length);

                        // The six key bytes travel with the event as additional data, and
                        // preStatusUpdateEvent copies them into electronicKeyValue. A separate copy is
                        // needed because inBuffer is shifted in this call and overwritten by later
                        // input.
                        putEvent(new StatusUpdateEvent(callbacks.getEventSource(), keyPosition), bufferKeyCode);
                        // keyIsIn was already set by storeKeyCode above, so the device state populated
                        // here matches the key just received. keyPosition stays 0 in this class, below
                        // JPOS_PS_UNKNOWN, so this takes the key position branch.
                        statusUpdateOccurred(keyPosition);

                        // the processed keycode (its own array) becomes the previous one
                        previousKeycode = bufferKeyCode;

                        // Together with the loop's own j++, this moves j to j + 11, the first byte
                        // after this frame, so a second frame in the same buffer can still be found.
                        j += (COMPLETE_KEY_LENGTH - 1);  // skip the processed bytes

                        // Fewer than 11 bytes left cannot hold another frame, so every byte up to
                        // index j is dropped and the rest is moved to the front. Example: a frame at 0
                        // with 14 bytes buffered gives j = 10, receivedBytes becomes 3, and bytes 11
                        // to 13 move to 0 to 2.
                        if ((receivedBytes - j) < COMPLETE_KEY_LENGTH)
                        {
                            if (debugIntern)
                            {
                                System.out.println("Reset receivedBytes and inBuffer (remove only key information bytes)");
                                System.out.println("+++ receivedBytes before = " + receivedBytes);
                                System.out.println("+++ inBuffer before      = " + convertByte2HexStringLength(inBuffer, receivedBytes));
                            }
                            receivedBytes -= (j + 1);
                            System.arraycopy(inBuffer, (j + 1), inBuffer, 0, receivedBytes);
                            if (debugIntern)
                            {
                                System.out.println("+++ receivedBytes is now = " + receivedBytes);
                                System.out.println("+++ inBuffer is now      = " + convertByte2HexStringLength(inBuffer, receivedBytes));
                                System.out.println("break here (INCOMPLETE KEY LENGTH)...");
                            }

                            break;
                        }

                    } // end of found identification substring in space of inBuffer
                }

                // When 11 or more bytes were buffered and no frame was processed, the data is treated
                // as unusable. Extended error 111 is fired and the whole buffer is discarded, so a bad
                // byte sequence cannot hold back later frames.
                if (keyCodeComplete == false)
                {
                    trace_User_Exception("Wrong component-identification string from ICS-USB: "
                                         + convertByte2HexStringLength(inBuffer, 5));
                    prepareAndFireErrorEvent(JPOS_E_EXTENDED, 111);

                    // remove all bytes in the incoming buffer
                    receivedBytes = 0;
                    inBuffer = new byte[MAX_RECEIVED_LENGTH];

                    return;
                }
            }
        }
    } // inputAvailable


    /**
     * Own method preStatusUpdateEvent; stores the key code passed with the
     * event as electronic key value.
     * @param additionalData received data.
     * @param e StatusUpdateEvent that is triggered when the device receives data.
     * @return boolean data.
     */
    protected boolean preStatusUpdateEvent(
            Object additionalData, StatusUpdateEvent e)
    {
        // additionalData is the six-byte key code handed to putEvent. Power status events pass
        // null and leave electronicKeyValue unchanged. This is the only place electronicKeyValue
        // is written, so getElectronicKeyValue and waitForKeylockChange see a new key only after
        // this copy.
        if (additionalData != null)
        {
            byte[] buf = (byte[]) additionalData;
            System.arraycopy(buf, 0, electronicKeyValue, 0, electronicKeyValue.length);
        }

        return true;
    } // preStatusUpdateEvent


    /**
     * Own method postStatusUpdateEvent.
     * @param additionalData received data.
     * @param e StatusUpdateEvent that is triggered when the device receives data.
     */
    protected void postStatusUpdateEvent(
            Object additionalData, StatusUpdateEvent e)
    {
    }

    /**
     * Store Key Code into keyNumber array.
     * @param keyCode key code.
     * @param startPos key code position.
     */
    private void storeKeyCode(byte[] keyCode, int startPos)
    {
        synchronized (SyncGetKey)   // protect potential read of keyNumber
        {
            // keyCode must hold at least startPos + 6 elements. Bytes are sign-extended, so 0xFF
            // is stored as -1, and any non-zero byte counts as a key present.
            for (int i = 0; i < 6; i++)
            {
                keyNumber[i] = keyCode[startPos + i];
            }
            if ((keyNumber[0] == 0) && (keyNumber[1] == 0) && (keyNumber[2] == 0) &&
                (keyNumber[3] == 0) && (keyNumber[4] == 0) && (keyNumber[5] == 0))
            {
                keyIsIn = 0;
            }
            else
            {
                keyIsIn = 1;
            }
            if (debugIntern)
            {
                System.out.println("storeKeyCode(): keyIsIn: " + keyIsIn);
            }
        }
    }    // storeKeyCode

    /**
     * Converts the key code bytes into an int array.
     * @param keyCode key code.
     * @param startPos key code position.
     * @return key number array, or null if keyCode is too short.
     */
    private int[] convertKeycodeByteToIntArray(byte[] keyCode, int startPos)
    {
        int[] result = new int[KEY_LENGTH];

        // Returns null instead of throwing when fewer than six bytes follow startPos.
        if (keyCode.length < startPos + KEY_LENGTH)
        {
            return null;
        }

        for (int i = 0; i < KEY_LENGTH; i++)
        {
            // Bytes are sign-extended, so 0xFF becomes -1 and 0x7F becomes 127.
            result[i] = keyCode[startPos + i];
        }

        return (result);    // int[array] to JavaPOS user
    }       // convertKeycodeByteToIntArray

    /**
     * Converts the key code bytes into a comma separated String:
     * KeyCode[0]+','+KeyCode[1]+','+....
     * @param keyCode key code.
     * @param startPos key code position.
     * @return key code CSL String, or null if keyCode is too short.
     */
    private String convertKeycodeByteToCSL(byte[] keyCode, int startPos)
    {
        if (keyCode.length < startPos + KEY_LENGTH)
        {
            return null;  // stupid input value
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < KEY_LENGTH; i++)
        {
            // decimal numbers separated by ','
            if (i > 0)
            {
                result.append(",");
            }
            // Bytes are appended as signed decimals; e.g. 0x12 0x00 0xFF 0x01 0x02 0x03 gives
            // "18,0,-1,1,2,3".
            result.append(keyCode[startPos + i]);
        }
        return (result.toString());    // to CSL user
    }    // convertKeycodeByteToCSL


    /**
     * Set ErrorEvent and disable the device if {@link #autoDisable} is true.
     * @param errCode int: JavaPOS error code; one of JposErrorCodes.<br>
     * All other codes are allowed, but have no effect.
     * @param errCodeExt int: JavaPOS extended error code.<br>
     * All codes are allowed, no effect.
     */
    protected void prepareAndFireErrorEvent(int errCode, int errCodeExt)
    {
        // The error is fired directly through callbacks with the input locus, not queued with
        // putEvent.
        ErrorEvent errE = new ErrorEvent(callbacks.getEventSource(), errCode, errCodeExt, JPOS_EL_INPUT, 0);

        dataEventEnabled = false;   // avoid callback after error until next setDataEventEnabled==true
        if (autoDisable)
        {
            deviceEnabled = false;
        }
        callbacks.fireErrorEvent(errE);
    }


    /**
     * Always logs at debug level; debugIntern additionally echoes the text to standard output.
     */
    private void writeTraceInformation(String text)
    {
        if (debugIntern)
        {
            System.out.println(text);
        }

        logger.debug(text);
    }

    /**
     * Own errorOccurred.
     * @param errorCode error code.
     * @param errorCodeExtended error code extended.
     * @param errorText error text.
     */
    public void errorOccurred(
            int errorCode, int errorCodeExtended, String errorText)
    {
        logger.debug("errorOccurred, errorCode=%d, errorCodeExtended=%d, errorText=%s",
                errorCode, errorCodeExtended, errorText);

        if (debug)
        {
            System.out.println("error occurred: errorCode="
                               + errorCode
                               + ", errorCodeExtended="
                               + errorCodeExtended
                               + ", errorText="
                               + errorText);
        }
        if ((getCIMData) && (jcim != null))
        {
            jcim.addMonitoringEntry(3, errorCode, errorCodeExtended,
                    "dcal error occurred", errorText);
        }
    }    // errorOccurred


    /**
     * Helper method to trace dcal errors with CIM implementation and then
     * rethrow jpos exception.
     *
     * @throws JposException always.
     */
    protected void traceAndThrowExceptionFromDCAL(JposException je, String addText)
            throws JposException
    {
        // The CIM entry is written before super throws, so it is recorded although this method
        // never returns normally.
        if ((getCIMData) && (jcim != null))
        {
            jcim.addMonitoringEntry(4, je.getErrorCode(),
                    je.getErrorCodeExtended(),
                    "dcal-exception thrown",
                    "DCAL error: " + addText + ":" + je.getMessage() );
        }
        super.traceAndThrowExceptionFromDCAL(je, addText);
    }

    /**
     * Helper method to trace JavaPOS error with CIM implementation and then rethrow it.
     *
     * @throws JposException always.
     */
    protected void traceAndThrowJposException(JposException je)
            throws JposException
    {
        if ((getCIMData) && (jcim != null))
        {
            jcim.addMonitoringEntry(3, je.getErrorCode(),
                    je.getErrorCodeExtended(), "jpos exception thrown", je.getMessage());
        }
        super.traceAndThrowJposException(je);
    }

    /**
     * Check if device is opened. (JposError)
     * @param origin String describing method that uses checkOpened.
     * @exception JposException if the error occurs.
     */
    private void throwExceptionIfNotOpened(String origin) throws JposException
    {
        if (state == JPOS_S_CLOSED)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_CLOSED, origin + ": device closed"));
        }
    }    // throwExceptionIfNotOpened


    /**
     * Check if device is enabled.
     * @param origin String describing method that uses checkEnabled.
     * @exception JposException if the error occurs.
     */
    private void throwExceptionIfNotEnabled(String origin) throws JposException
    {
        if (!deviceEnabled)
        {
            traceAndThrowJposException(
                    new JposException(JPOS_E_DISABLED, origin + ": device not enabled"));
        }
    }    // throwExceptionIfNotEnabled


    /**
     * Writes a debug trace message.
     * @param text String: string message for the trace method.
     */
    private void trace_User_Method(String text)
    {
        logger.debug(text);
    }    // trace_User_Method

    /**
     * Writes an error trace message.
     * @param text Text to trace.
     */
    private void trace_User_Exception(String text)
    {
        logger.error(text);
        if (debug)
        {
            System.out.println(text);
        }
    }    // trace_User_Exception


    /**
     * Method deleteInstance. Does nothing.
     */
    public void deleteInstance()
    {
    }    // deleteInstance


    /**
     * Get Property name and Value and return a formatted String for
     * standardization.
     * @param property property name
     * @param value integer that stand for constants.
     * @return formatted value text as a String to the respective int value
     * of the property.
     */
    private String getStringDescription(String property, int value)
    {
        if (property.compareTo("capPowerReporting") == 0)
        {
            switch (value)
            {
                case JPOS_PR_NONE:
                    return "JPOS_PR_NONE";
                case JPOS_PR_STANDARD:
                    return "JPOS_PR_STANDARD";
                case JPOS_PR_ADVANCED:
                    return "JPOS_PR_ADVANCED";
                default:
                    break;
            }
        }
        if (property.compareTo("powerNotify") == 0)
        {
            switch (value)
            {
                case JPOS_PN_DISABLED:
                    return "JPOS_PN_DISABLED";
                case JPOS_PN_ENABLED:
                    return "JPOS_PN_ENABLED";
                default:
                    break;
            }
        }
        if (property.compareTo("powerState") == 0)
        {
            switch (value)
            {
                case JPOS_PS_UNKNOWN:
                    return "JPOS_PS_UNKNOWN";
                case JPOS_PS_ONLINE:
                    return "JPOS_PS_ONLINE";
                case JPOS_PS_OFF:
                    return "JPOS_PS_OFF";
                case JPOS_PS_OFFLINE:
                    return "JPOS_PS_OFFLINE";
                case JPOS_PS_OFF_OFFLINE:
                    return "JPOS_PS_OFF_OFFLINE";
                default:
                    break;
            }
        }
        if (property.compareTo("state") == 0)
        {
            switch (value)
            {
                case JPOS_S_CLOSED:
                    return "JPOS_S_CLOSED";
                case JPOS_S_IDLE:
                    return "JPOS_S_IDLE";
                case JPOS_S_BUSY:
                    return "JPOS_S_BUSY";
                case JPOS_S_ERROR:
                    return "JPOS_S_ERROR";
                default:
                    break;
            }
        }
        // Unlike the other properties, an unknown error code yields "unknown error code" rather
        // than the number itself.
        if (property.compareTo("Jpos_errorCode") == 0)
        {
            switch (value)
            {
                case JPOS_SUCCESS:
                    return "JPOS_SUCCESS";
                case JPOS_E_CLOSED:
                    return "JPOS_E_CLOSED";
                case JPOS_E_CLAIMED:
                    return "JPOS_E_CLAIMED";
                case JPOS_E_NOTCLAIMED:
                    return "JPOS_E_NOTCLAIMED";
                case JPOS_E_NOSERVICE:
                    return "JPOS_E_NOSERVICE";
                case JPOS_E_DISABLED:
                    return "JPOS_E_DISABLED";
                case JPOS_E_ILLEGAL:
                    return "JPOS_E_ILLEGAL";
                case JPOS_E_NOHARDWARE:
                    return "JPOS_E_NOHARDWARE";
                case JPOS_E_OFFLINE:
                    return "JPOS_E_OFFLINE";
                case JPOS_E_NOEXIST:
                    return "JPOS_E_NOEXIST";
                case JPOS_E_EXISTS:
                    return "JPOS_E_EXISTS";
                case JPOS_E_FAILURE:
                    return "JPOS_E_FAILURE";
                case JPOS_E_TIMEOUT:
                    return "JPOS_E_TIMEOUT";
                case JPOS_E_BUSY:
                    return "JPOS_E_BUSY";
                case JPOS_E_EXTENDED:
                    return "JPOS_E_EXTENDED";
                default:
                    return "unknown error code";
            }
        }
        if (property.compareTo("checkHealth") == 0)
        {
            switch (value)
            {
                case JPOS_CH_INTERNAL:
                    return "JPOS_CH_INTERNAL";
                case JPOS_CH_EXTERNAL:
                    return "JPOS_CH_EXTERNAL";
                case JPOS_CH_INTERACTIVE:
                    return "JPOS_CH_INTERACTIVE";
                default:
                    break;
            }
        }
        return "" + value + "";
    }    // getStringDescription


    private static boolean compareByteArray(byte[] byteArr1, byte[] byteArr2)
    {
        // Arrays of different lengths are never equal.
        if (byteArr1.length != byteArr2.length)
        {
            return false;
        }
        for (int i = 0; i < byteArr1.length; i++)
        {
            if (byteArr1[i] != byteArr2[i])
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Creates a non functional attribute value populator (null object), used
     * when MBeans are not enabled or the configured populator is not usable.
     * @return new instance of non functional populator.
     */
    private static IServiceAttributeValuePopulatorElectronicKeyLock createNonFunctionalAttributeValuePopulator()
    {
        return new IServiceAttributeValuePopulatorElectronicKeyLock()
        {
            public void populateDeviceState(int newValue)
            {
            }

            public void populateJavaPosDeviceServiceVersion(int newValue)
            {
            }

            public void populateJavaPosState(int newValue)
            {
            }

            public void populateJavaPosPowerState(int newValue)
            {
            }

            public void populateSwDeviceName(String swDeviceName)
            {
            }

            public void populateInventory(Map<String, String> Inventory)
            {
            }
        };
    }

    /**
     * Flags whether MBeans are enabled for this JavaPOS Device.
     * They are enabled if they are enabled by the JavaPOS Controls/Interfaces AND NOT disabled by config parameter.
     * The configuration flag is set in open() according to the config parameter.
     */
    private boolean mBeanEnabledByControls   = false;
    private boolean mBeanEnabledByConfiguration  = true;

    /**
     * Whether the MBeans for this JavaPOS Device are enabled.
     * @return \c true if enabled, \c false if disabled
     */
    private final boolean mBeanEnabled()
    {
        return mBeanEnabledByControls && mBeanEnabledByConfiguration;
    }

    /**
     * Enables the JavaPOS Service Claiming functionality.
     */
    public void enableServiceClaimingFunctionality()
    {
        mBeanEnabledByControls = true;
    }

    /**
     * Obtains the service claim handler.
     * @return the service claim handler.
     */
    public IServiceClaimHandler serviceClaimHandler()
    {
        return this.serviceClaimAndOperationHandler;
    }

    /**
     * Provides the names of methods which may be called without claiming
     * the device via the provided claim/release handler.
     * @return an array of method names (class-local, case sensitive), which
     *         are allowed to be called on a not claimed device.
     */
    public String[] methodListNotNeedingClaim()
    {
        // No method is exempt from claiming through the claim handler.
        return new String[0];
    }
}
