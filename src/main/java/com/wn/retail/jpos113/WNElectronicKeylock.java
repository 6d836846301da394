/*
 * Implements a JavaPOS 1.13 Keylock service for a serial electronic keylock that reports a 6-byte
 * keycode instead of key positions. The DCAL device delivers raw bytes to inputAvailable, which
 * gathers them in a 44-byte buffer, finds the component identification, and stores the keycode as
 * keyNumber and keyIsIn. For each new keycode it queues a DirectIOEvent and a StatusUpdateEvent,
 * and the StatusUpdateEvent carries the bytes that preStatusUpdateEvent copies into
 * electronicKeyValue. open sets up the configuration, the DCAL device, optional CIM monitoring,
 * the event thread and the MBean populator, and close undoes them. setDeviceEnabled(true) counts
 * as successful only when inputAvailable sets keyReceived under the shared SyncGetKey lock within
 * the retry window. Exclusive claim is refused, and MBeans are set up only if
 * enableServiceClaimingFunctionality was called before open and the configuration allows it.
 */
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService113;

//==============================================================================

// OLITRONIC ICS-RS232-LP support

//==============================================================================
public class WNElectronicKeylock extends WNBaseServiceWNLoggerBased implements KeylockService113, DCALEventListener, IServiceClaimable
{

  /**
   * Parsed by StringHelper into the revision and date parts of deviceServiceDescription in
   * initializeMembers.
   */
  public static final String SVN_REVISION = "$Revision: 4144 $";
  public static final String SVN_DATE = "$LastChangedDate:: 2010-10-29 16:27:07#$";

  //===============

  //own properties:
  protected String deviceServiceDescription;
  /**
   * Comes from the manifest, or the fallback 1013000, and is also the base for the minor version
   * shown in the description text.
   */
  protected int deviceServiceVersion;
  protected String physicalDeviceDescription;
  protected String physicalDeviceName;
  protected String logicalname;

  /**
   * Set to 0 in initializeMembers, and no method of this class assigns it otherwise, so events and
   * getKeyPosition always carry that value.
   */
  protected int keyPosition;
  protected int positionCount;
  protected int capKeylockType;
  /**
   * Holds the keycode of the last StatusUpdateEvent that was delivered, because
   * preStatusUpdateEvent copies into it. waitForKeylockChange polls it to detect a change, and
   * getElectronicKeyValue returns it.
   */
  protected byte[] electronicKeyValue = new byte[6];
  /**
   * Filled by storeKeyCode from the signed keycode bytes, so a byte 0x9A becomes -102. directIO
   * commands 1 and 2 return it.
   */
  protected int[] keyNumber = new int[]{0, 0, 0, 0, 0, 0};

  /**
   * Length of the keycode that follows the 5-byte component identification, so 5 + 6 gives the 11
   * of COMPLETE_KEY_LENGTH.
   */
  protected int KEY_LENGTH = 6;
  protected int MAX_RECEIVED_LENGTH = 44; // the received data are more than only the component-identification
                                          // and the keycode, the buffer must have space for (at least)
                                          // so many data before the fire-status-update-event. One message
                                          // has 44 bytes
  protected int COMPLETE_KEY_LENGTH = 11; // length of component-identification and keycode

  /**
   * 1 when the last keycode had any non-zero byte, 0 when all six bytes were zero. It becomes the
   * data of the DirectIOEvent and selects the device state in statusUpdateOccurred.
   */
  protected int keyIsIn = 0;

  //CIM -variables
  Map<String, String> Inventory = null;
  protected JavaCIMAdapter jcim = null; // provider for DMI information only
  /**
   * Switched by the getDMIInfo configuration value, and cleared in open when the CIM adapter
   * cannot be created or is globally disabled. Every jcim call also checks jcim for null.
   */
  protected boolean getCIMData = false;

  protected static final String serviceConfSubkey = "service.Keylock.";
  protected static final String traceModule = "DS-WNElectronicKeylock";

  /**
   * Boolean.getBoolean reads these system properties once, when the class loads, so changing them
   * later has no effect.
   */
  static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.ekeylock");
  static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.ekeylockIntern");

  //service properties
  protected OSServiceConfiguration serviceConfiguration;


  /**
   * Created in open, and closed and set to null in close. Every method that touches it relies on
   * open having succeeded.
   */
  private IRetailDevice dcal = null;
  /**
   * Number of extra enable attempts after the first one that receives no keycode, so the value 1
   * gives two attempts of about 1.5 s each.
   */
  private int enableRetriesNumber;
  /**
   * Static window in milliseconds during which DCAL exceptions in setDeviceEnabled(true) are
   * retried silently instead of being thrown.
   */
  private static int enableRetriesTimeout = 5000;

  /**
   * Count of valid bytes at the start of inBuffer. Reset to 0 whenever a message has been handled
   * or rejected.
   */
  private int receivedBytes;
  /**
   * Instance initializers run in textual order, so MAX_RECEIVED_LENGTH must stay declared above
   * this line or the array would have length 0.
   */
  private byte[] inBuffer = new byte[MAX_RECEIVED_LENGTH];

  byte[] buffer = new byte[1];
  byte[] key = new byte[6];

  /**
   * Snapshot of the whole 44-byte inBuffer of the last keycode that fired events. inputAvailable
   * compares against it to suppress repeats, and it is cleared on disable so the first keycode
   * after the next enable always fires.
   */
  private byte[] previousKeycode = new byte[MAX_RECEIVED_LENGTH];
  /**
   * Set by inputAvailable on the DCAL thread and polled by setDeviceEnabled. Both access it only
   * inside synchronized (SyncGetKey).
   */
  private boolean keyReceived;
  // for synchronizing setDeviceEnabled() and inputAvailable() for closing race condition
  private final Object SyncGetKey = new Object();


  /**
   * Assigned in doOpenMBeans on both branches, to a real populator or a no-op one, so
   * statusUpdateOccurred can call it after open without a null check.
   */
  private IServiceAttributeValuePopulatorElectronicKeyLock serviceAttributeValuePopulator;

  //====================================================================================
  // Interface com.wn.retail.jpos113.service.jmx.IServiceClaimable
  //====================================================================================
  private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;

  //=================================================================================
  public WNElectronicKeylock()
  {
    // Both constructors must call initializeMembers before the handler is created, and the handler
    // receives this instance as its claimable service.
    super(traceModule, true);
    initializeMembers();
    serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
  }

  /**
   * Same setup as the default constructor, but logging goes to the given logger.
   */
  public WNElectronicKeylock(WNLogger logger)
  {
    super(logger, true);
    initializeMembers();
    serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
  }
  //=================================================================================

  protected void initializeMembers()
  {
    // The manifest version encodes 1.13.x as 1013000 + x, and 0 means no version was found, so the
    // fallback yields minor version 0.
    int dsVersion = com.wn.retail.jpos113base.utils.WNManifestReader.getDeviceServiceVersion(this.getClass());
    if (dsVersion == 0)
    {
      dsVersion = 1013000;
    }

    checkHealthText = "";
    claimed = false;
    deviceEnabled = false;
    freezeEvents = false;
    physicalDeviceDescription = "[physicalDeviceDescription]";
    physicalDeviceName        = "[physicalDeviceName]";
    // The minor number is dsVersion - 1013000. For example, 1013005 is shown as version 1.13.5.
    deviceServiceDescription  = "Example Retail JavaPOS Keylock Device Service for serial Electronic Keylock (Olitronic), version 1.13."+(dsVersion-1013000) +
          " (SVN rev="+com.wn.retail.jpos113base.utils.StringHelper.getVersionFromSVNRevision(SVN_REVISION)+") from "+
          com.wn.retail.jpos113base.utils.StringHelper.getDateFromSVNDate(SVN_DATE)+
          ", \u00a9 Example Retail 1998-2009";
    deviceServiceVersion      = dsVersion;
    // Also called from close, so after close the service reports closed, disabled and unclaimed as
    // after construction. getCIMData, jcim, the key arrays and the buffers are not touched here.
    state = JPOS_S_CLOSED;
    capPowerReporting = JPOS_PR_NONE;
    powerNotify       = JPOS_PN_DISABLED;
    powerState        = JPOS_PS_UNKNOWN;
    keyPosition = 0; // LOCK_KP_ANY
    positionCount = 0;
    capKeylockType    = 2;
    receivedBytes = 0;
    callbacks = null;

  }//initializeMembers()


  //=================================================================================
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException
  {
    // Enabling loops over attempts. Each attempt claims and enables DCAL, then waits up to 1.5 s
    // for inputAvailable to report a keycode. An attempt without a keycode releases DCAL and
    // counts. A DCAL exception does not count, and it is retried every 200 ms until 5000 ms after
    // the call started, then thrown.
    trace_User_Method("setDeviceEnabled("+deviceEnabled+")");
    throwExceptionIfNotOpened("setDeviceEnabled()");

    // Setting the current value again does nothing, so no DCAL calls are made and no monitoring
    // entries are written.
    if (this.deviceEnabled == deviceEnabled)
    {
      //..nicht geaendert, nicht bearbeiten
    }
    else //neuer Wert
    {
      if (deviceEnabled) //false -> true
      {
        this.deviceEnabled = true;
        synchronized (SyncGetKey) { keyReceived = false; } // only a keycode of this enable counts
        boolean gotKey = false;
        int enableAttemptNumber = 0; // 1st trial
        long startRetryTime = System.currentTimeMillis();

        // Attempts are numbered from 0, so enableRetriesNumber = 1 allows attempts 0 and 1 before
        // the JPOS_E_TIMEOUT below.
        while (!gotKey && (enableAttemptNumber <= enableRetriesNumber))
        {
          if (debugIntern) { System.out.println( "============== Enabling device attempt #"+enableAttemptNumber+" =============="); }
          try
          {
            // Claim is skipped when DCAL is still claimed, which can happen when an earlier
            // release failed and its exception was ignored.
            if (!dcal.isClaimed()) dcal.claim(1000); // throws a JposException if fail(s)
            // Each failing path below removes this listener again, so every attempt adds it to a
            // device that is not listening to this instance.
            dcal.addEventListener(this);//anmelden
            dcal.enable(); // throws a JposException if fail(s)
                          //bis hierhin ohne Fehler angekommen > Port offen > sowohl wenn Komponente noch nicht ConnServ-bereit ist als auch wenn sie ConnServ mit CONNERROR meldet
            checkEvents();// davor KEIN checkEvents, weil hier als erstes Fehlermeldung der Komponente kommt wenn Komponente ConnServ mit CONNERROR meldet
            long starttime = System.currentTimeMillis();
            long endtime   = starttime + 1500l;
            // Polls every 200 ms within a 1500 ms window, checking the flag about eight times per
            // attempt.
            while (System.currentTimeMillis() < endtime)
            {
              if (debugIntern) {System.out.println("wait for keycode...");}
              synchronized (SyncGetKey) // synchronize setDeviceEnabled() and inputAvailable() for closing race condition
              {
                if (keyReceived)
                {
                  gotKey = true;
                  if (debugIntern) { System.out.println( "\n>>>>>>> got key after "+(System.currentTimeMillis() - starttime)); }
                  if (debug)       { System.out.println( ">>>>>>> got key during attempt #"+enableAttemptNumber ); }
                  break;
                }
              } // synchronized (SyncGetKey)
              try { Thread.sleep(200); } catch (InterruptedException e) { /* ignore */ }
            } // whiletime
            // No keycode in this attempt, so DCAL is released and the listener removed before the
            // next attempt claims again.
            if (!gotKey)
            {
              if (dcal.isClaimed())
              {
                try { dcal.release(); } catch (JposException je2) { /* ignore */ }
              }

              if (debugIntern) { System.out.println("removeEventListener"); }
              dcal.removeEventListener(this);//abmelden
              ++enableAttemptNumber;
            }
          }//try
          catch (JposException je)
          {
            if (debugIntern) {System.out.println("=====> error when trying to reenable:" +je.getErrorCode()+ ", " +je.getErrorCodeExtended()+" "+je.getMessage());}
            // Cleanup after an exception mirrors the no-key path, and also flushes pending DCAL
            // data before releasing.
            if (dcal.isClaimed())
            {
              try
              {
                dcal.flush(200);
                dcal.release();
              }
              catch (JposException je2)
              {
                /* ignore */
              }
            }
            dcal.removeEventListener(this);
            if (System.currentTimeMillis() > startRetryTime + enableRetriesTimeout)//Error-Message nur bedeutend, wenn seit Start setDeviceEnabled(true) enableRetriesTimeout(5000 ms) verstrichen ist
            {
              if (debugIntern) {System.out.println("Retries timeout elapsed...");}
              try
              {
                if (dcal.isEnabled())
                {
                  dcal.disable();
                }

                if (debugIntern) { System.out.println("removeEventListener"); }
                dcal.removeEventListener(this);
              }
              catch (JposException je2)
              { /* ignore */ }

              // Marked disabled before throwing, so a caller that catches the exception sees the
              // device as not enabled.
              this.deviceEnabled = false;
              traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled");
            }
            try { Thread.sleep(200); } catch (InterruptedException e) { /* ignore */ }
          }
        }//while(!gotKey && (enableAttemptNumber <= enableRetriesNumber))
        // Reached when the attempts ran out without a keycode. The service goes back to disabled
        // and previousKeycode is cleared, then JPOS_E_TIMEOUT is thrown.
        if (!gotKey)
        {
          if (debugIntern) { System.out.println( "\n>>>>>>> GOT NO KEY" ); }
          this.deviceEnabled = false;
          previousKeycode = new byte[MAX_RECEIVED_LENGTH];
          if (getCIMData && (jcim != null))
          {
            jcim.addMonitoringEntry(1 //TYPE_ADMIN
                                    , 0
                                    , 4 //SUBTYPE_TRACE_
                                    , "ElectronicKeylock is disabled" //TEXT
                                    , "" );//
            jcim.addMonitoringEntry(4  //TYPE_JAVAPOS_CONNECTION
                                    ,108 //SUBTYPE_JAVACONN_OFFLINE
                                    , 0
                                   , "ElectronicKeylock is off, offline or disconnected"
                                   , "");
          }// if (getCIMData && (jcim != null))
          traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "setDeviceEnabled: can't enable, device is not responding"));
        } // if (!gotKey)

        // Reached after a keycode arrived during an attempt, so the device is reported as enabled
        // and online.
        if (getCIMData && (jcim != null))
        {
          jcim.addMonitoringEntry(1  //TYPE_ADMIN
                                  , 0
                                  , 3  //SUBTYPE_TRACE_
                                  , "ElectronicKeylock is enabled" //TEXT
                                  , "" );
          jcim.addMonitoringEntry(2  //TYPE_CONNECTION
                                  , 0
                                  , 5  //SUBTYPE_CONN_ONLINE
                                  , "ElectronicKeylock is online" //TEXT
                                  , "" );
        }
        // else do nothing
      }// if (deviceEnabled)
      else //true -> false
      {
        // Disabling releases DCAL but does not disable it, and a failed release is thrown before
        // the listener is removed.
        if (dcal.isClaimed())
        {
          try { dcal.release(); } catch (JposException je)
          {
            traceAndThrowExceptionFromDCAL(je, "setDeviceEnabled to false");
          }
        }
        if (getCIMData && (jcim != null))
        {
          jcim.addMonitoringEntry(1  //TYPE_ADMIN
                                  , 0
                                  , 4  //SUBTYPE_TRACE_
                                  , "ElectronicKeylock is disabled" //TEXT
                                  , "" );
        }
        // else do nothing

        if (debugIntern) { System.out.println("removeEventListener"); }
        // Removing the listener stops inputAvailable from being fed into this instance while it is
        // disabled.
        dcal.removeEventListener(this);

        // Cleared so the same key, still inserted at the next enable, fires events again.
        previousKeycode = new byte[MAX_RECEIVED_LENGTH];
        this.deviceEnabled = false;
      }
    }//if/else new value-case
    trace_User_Method("setDeviceEnabled() returns.");
  }//setDeviceEnabled

  //=================================================================================
  public String getDeviceServiceDescription() throws JposException
  {
    throwExceptionIfNotOpened("getDeviceServiceDescription()");
    trace_User_Method("getDeviceServiceDescription() returns " + deviceServiceDescription);
    return deviceServiceDescription;
  }
  //=================================================================================
  public int getDeviceServiceVersion() throws JposException
  {
    throwExceptionIfNotOpened("getDeviceServiceVersion()");
    trace_User_Method("getDeviceServiceVersion() returns " + deviceServiceVersion);
    return deviceServiceVersion;
  }
  //=================================================================================
  public String getPhysicalDeviceDescription() throws JposException
  {
    throwExceptionIfNotOpened("getPhysicalDeviceDescription()");
    trace_User_Method("getPhysicalDeviceDescription() returns " + physicalDeviceDescription);
    return physicalDeviceDescription;
  }

  //=================================================================================
  public String getPhysicalDeviceName() throws JposException
  {
    throwExceptionIfNotOpened("getPhysicalDeviceName()");
    trace_User_Method("getPhysicalDeviceName() returns " + physicalDeviceName);
    return physicalDeviceName;
  }
  //=================================================================================
  public void setFreezeEvents(boolean freezeEvents) throws JposException
  {
    trace_User_Method("setFreezeEvents(" + freezeEvents + ")");
    throwExceptionIfNotOpened("setFreezeEvents()");

    // Repeating the current value does nothing, so checkEvents runs only on a real change from
    // frozen to unfrozen.
    if (this.freezeEvents == freezeEvents)
      return;

    this.freezeEvents = freezeEvents;

    // Unfreezing calls checkEvents so events queued while frozen get their chance to be delivered.
    if (!freezeEvents)
    {
      checkEvents();
    }
  }

  //=================================================================================
  public void claim(int timeout) throws JposException
  {
    trace_User_Method("claim(timeout = "+timeout+")");
    throwExceptionIfNotOpened("claim()");
    // Every claim is rejected with JPOS_E_ILLEGAL, once the service has been opened.
    traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "claim: not for exclusive access"));
  }
  //=================================================================================
  public void close() throws JposException
  {
    trace_User_Method("close()");
    throwExceptionIfNotOpened("close()");

    // If disabling throws, the listener is still removed and closing continues, so close does not
    // fail on a device that does not answer.
    if (deviceEnabled)
    {
      try { setDeviceEnabled(false); }
      catch (JposException je) { dcal.removeEventListener(this); }
    }

    // The event thread is stopped and the MBeans torn down before DCAL is closed, and
    // initializeMembers then resets the state to closed.
    stopEventThread();
    doCloseMBeans();

    // dcal becomes null here, so only a new open makes the DCAL-based methods usable again.
    dcal.close();
    dcal = null;
    initializeMembers();
    state = JPOS_S_CLOSED;

    //cim: Admin, info
    if (getCIMData && (jcim != null))
    {
      // jcim survives initializeMembers, so the closed entry can still be written before the
      // adapter is disposed and dropped.
      jcim.addMonitoringEntry(1  //TYPE_ADMIN
                              , 0
                              , 2  //SUBTYPE_TRACE_
                              , "ElectronicKeylock is closed" //TEXT
                              , "" );
      jcim.dispose();
      jcim = null;
    }
    // else do nothing

    trace_User_Method("...Device successfully closed...");
  }//close()
  //=================================================================================
  public void checkHealth(int level) throws JposException
  {
    trace_User_Method("checkHealth(level = "+level+")");
    throwExceptionIfNotOpened("checkHealth(...)");
    throwExceptionIfNotEnabled("checkHealth(...)");
    // Every level, known or unknown, is rejected with JPOS_E_ILLEGAL, and the device must be
    // opened and enabled first.
    switch (level)
    {
      case JPOS_CH_INTERNAL:
      case JPOS_CH_EXTERNAL:
      case JPOS_CH_INTERACTIVE:
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth: not supported"));
        break;
      }// case

      default:
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "checkHealth: unknown level"));
        break;
      }
    }//switch
  }//checkHealth(int level)
  //=================================================================================
  public void directIO(int command, int[] data, Object object) throws JposException
  {
    trace_User_Method("directIO(command = "+command+", ...)");

    int[] cmdIDList;
    String[] cmdDescList;
    Object[] resultObj = new Object[2];
    throwExceptionIfNotOpened("directIO()");
    // Command 999 lists the supported commands and needs only an open device. The other commands
    // also need it enabled.
    if (command == 999) // list commands
    {
      cmdIDList   = new int [3];
      cmdDescList = new String[3];
      cmdDescList[0] = "Get directIO commands list";
      cmdIDList[0]   =  999;
      cmdDescList[1] = "Get key number as int[6]";
      cmdIDList[1]   =  1;
      cmdDescList[2] = "Read key value and get key number as int[6]";
      cmdIDList[2]   =  2;

      // The object parameter must have room for two entries: the int[3] of command IDs and the
      // String[3] of descriptions at the same indexes.
      DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "int["+cmdIDList.length+"], String["+cmdDescList.length+"]", logger);

      resultObj[0] = cmdIDList;
      resultObj[1] = cmdDescList;
      // Fills object[0] with the IDs and object[1] with the descriptions.
      System.arraycopy(resultObj, 0, object, 0, 2);

      trace_User_Method("directIO(command = "+command+", ...): finished");
      return;
    }// command == 999
    else
    {
      // Both commands fill data[0..5] from keyNumber, which inputAvailable last stored. data is
      // checked first for room for KEY_LENGTH values.
      throwExceptionIfNotEnabled("directIO()");
      switch (command)
      {
        case 1: //GET_KEYNUMBER
        {
          if (debug) { System.out.println("directIO command = get key number as int[6]"); }
          DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, KEY_LENGTH, logger);
          try
          {
            // A RuntimeException from the copy is only printed, and the command still returns
            // normally.
            System.arraycopy(keyNumber, 0, data, 0, KEY_LENGTH);
          }
          catch (RuntimeException e)
          {
   		    e.printStackTrace();	        	 
          }
          break;
        } // case command==1=GET_KEYNUMBER

        case 2: //SYNCHRONIZE_KEY
        {

          if (debug) { System.out.println("directIO command = read key value and get key number as int[6]"); }
          DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, KEY_LENGTH, logger);
          byte[] key = new byte[6];
          // Sends this single byte to the device and then reads one byte back. Errors from the
          // write and the read are only traced, and the result is still the stored keyNumber.
          buffer[0] = 0x05;
          try
          {
            dcal.write(buffer, 0, 1, 1000);
          }
          catch (JposException je)
          {
            writeTraceInformation("JposException at dcalWrite: " +je.getMessage());
          }
          try
          {
            dcal.read(key, 0, 1, 1000);
          }
          catch (JposException je)
          {
            writeTraceInformation("JposException at dcalWrite: " +je.getMessage());
          }

          try
          {
            // A keycode that the device sends in response arrives later through inputAvailable and
            // updates keyNumber then, not within this call.
            System.arraycopy(keyNumber, 0, data, 0, KEY_LENGTH);
          }
          catch (RuntimeException e)
          {
   		    e.printStackTrace();	        	 
          }
          break;
        } // case cmd==2=SYNCHRONIZE_KEY

        default:
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service"));
      }//switch
      trace_User_Method("directIO(command = " + command + ", ...) returns");
    } // else: command != 999
  } // directIO

//=================================================================================
  public void open(String logicalName, EventCallbacks cb) throws JposException
  {
    trace_User_Method("open(logicalName = \""+logicalName+"\", ...)");

    // A second open without close is rejected, so the DCAL device and event thread are created
    // only once per open.
    if (this.state != JPOS_S_CLOSED)
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open: already open"));

    callbacks = cb;
    logicalname = logicalName;

    try
    {
      // The configuration is looked up under "service.Keylock." plus the logical name. A lookup
      // failure is reported as JPOS_E_NOEXIST.
      serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalname);
    }
    catch (Exception e)
    {
      traceAndThrowJposException(new JposException(JPOS_E_NOEXIST, "open: can't create object: OSServiceConfiguration:logicalDeviceName '"+logicalname+"' not found: " + e.getMessage()));
    }

    try
    {
      // Reads getDMIInfo and enableRetriesNumber. Any failure there is turned into
      // JPOS_E_NOSERVICE.
      getConfigurationStrings();
    }
    catch (Exception e)
    {
      traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open: property is illegal"  + e.getMessage()));
    }

    try
    {
      // The state becomes JPOS_S_IDLE only once the DCAL device exists, so a failed creation
      // leaves the service closed.
      dcal = TraceRetailDevice.instanciateRetailDevice("Keylock."+logicalname, traceModule);
      state = JPOS_S_IDLE;
    }
    catch (JposException je)
    {
      traceAndThrowExceptionFromDCAL(je, "can't create device: RetailDevice");
    }

    //CIM: preparing, get inventory data...
    physicalDeviceDescription = "Electronic Keylock OLITRONIC ICS-RS232LP, logicalName="+logicalName+", connected at "+dcal.getDescription(0)+", "+serviceConfiguration.getValue("productDescription");
    physicalDeviceName        = "Electronic Keylock OLITRONIC ICS-RS232LP";

    // The CIM adapter is optional. A missing class (NoClassDefFoundError), a missing getEnabled
    // method (NoSuchMethodError) or a global disable turns CIM data off for this instance instead
    // of failing open.
    if (getCIMData && (jcim == null))
    {
      try
      {
        // Created only when CIM data is configured on and no adapter exists yet.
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
        } // try { jcim.enabled() }
        catch (NoSuchMethodError nsmer2)
        {
          //disable trace and any JavaCIM connection
          getCIMData = false;
          jcim.dispose();
          jcim = null;
          trace_User_Method("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):" +nsmer2.getMessage());
        } // catch (NoSuchMethod e
      } // try { jcim = new JavaCIMAdapter("JavaPOS_Keylock", logicalName) }
      catch (NoClassDefFoundError ncdfer)
      {
        //disable trace and any JavaCIM connection
        jcim = null;
        getCIMData = false;
        trace_User_Method("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):" +ncdfer.getMessage());
      } // catch (NoClassDefFoundError ncdfe)
    } // if (getCIMData && (jcim == null))
    // else do nothing: DMIAdapter already here

    if (getCIMData && (jcim != null))
    {
      jcim.addMonitoringEntry(1  //TYPE_ADMIN
                              , 0
                              , 1  //SUBTYPE_TRACE_
                              , "ElectronicKeylock is opened" //TEXT
                              , "" );

      jcim.setInventoryEntry("CONF_OPENNAME",logicalName+"");
      jcim.setInventoryEntry("CONF_SERVICECLASS",this.getClass().getName()+"");
      jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_Keylock");
      jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription")+"");
      jcim.setInventoryEntry("CONF_DRIVER_VERSION", getDeviceServiceVersion()+"");
      jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription()+"");

      jcim.setInventoryEntry("CONF_TYPE", "LOCK");
      jcim.setInventoryEntry("CONF_POSITION_COUNT", positionCount+"");
      jcim.setInventoryEntry("CONF_CONNECTION", dcal.getDescription(0)+"");
      jcim.setInventoryEntry("CONF_ADDITIONALCONNECTION", "setRTS="+serviceConfiguration.getValue("setRTS")+" / setDTR="+serviceConfiguration.getValue("setDTR")+" / dsrControl="+serviceConfiguration.getValue("dsrControl")+"");

      // The inventory entries are set one by one and then published together by
      // updateInventoryEntries.
      jcim.updateInventoryEntries();
    }
    // else do nothing
    startEventThread("WNKeylock-EventThread");
    // MBeans are set up last, after the event thread starts, so the populated state is JPOS_S_IDLE
    // and the description includes the DCAL connection.
    doOpenMBeans(logicalName, serviceConfiguration);

    trace_User_Method("...Device \"" +logicalName+ "\" successfully opened...");
  }//open(String logicalName, EventCallbacks cb)

  //=================================

  protected void createTSOPInventory() throws JposException
  {
    // Builds a fresh map on each call. The keys match the CIM inventory keys used in open, and
    // CONF_CONNECTION takes the full physical device description.
    Inventory = new HashMap<String, String>();
    Inventory.put("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription") + "");
    try
    {
      Inventory.put("CONF_DRIVER_VERSION", getDeviceServiceVersion() + "");
      Inventory.put("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription() + "");
    } catch (JposException exp)
    {
      // The getters throw only on a closed service, and that failure is reported as
      // JPOS_E_ILLEGAL.
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "Inventory fields not available"));
    }
    Inventory.put("CONF_POSITION_COUNT", positionCount + "");
    Inventory.put("CONF_CONNECTION", getPhysicalDeviceDescription() + "");
  }

  protected void doOpenMBeans(String logicalDeviceName,
          OSServiceConfiguration serviceConfiguration) throws JposException
  {
    // Configuration defaults to enabled. The MBean is still set up only if
    // enableServiceClaimingFunctionality was called too.
    mBeanEnabledByConfiguration = serviceConfiguration.getOptionalValue(
            "MBeanEnabled", true);
    logger.debug("config parameter 'MBeanEnabled' configured to : %b",
            mBeanEnabledByConfiguration);
    if (mBeanEnabled())
    {
      String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");

      if (mBeanClassName == null)
      {
        writeTraceInformation("open: MBean class not configured in JavaPOS "
                + "configuration (XML file)");
      } else
      {
        writeTraceInformation("open: configured \"DeviceMBean\" class is: "
                + mBeanClassName);
      }

      // A missing or empty "DeviceMBean" value falls back to the built-in ElectronicKeyLockMBean
      // class name.
      if (mBeanClassName == null || mBeanClassName.length() == 0)
      {
        mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.ElectronicKeyLockMBean";
      }

      writeTraceInformation("open: used \"DeviceMBean\" class is: "
              + mBeanClassName);

      IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory.
              getFactory().createServiceAttributeValuePopulator(mBeanClassName,
                      this.serviceClaimAndOperationHandler,
                      this.getClass().getSimpleName(), logicalDeviceName);

      if (populator == null)
        writeTraceInformation("open: populator class not instanciated.");
      else
        System.out.println("open: populator class instanciated.");

      // A factory result of the wrong interface type is replaced by the no-op populator, so the
      // cast below cannot fail.
      if (populator == null || !(populator instanceof IServiceAttributeValuePopulatorElectronicKeyLock))
      {
        writeTraceInformation("open: going to create default NON FUNCTIONAL populator class...");
        populator = createNonFunctionalAttributeValuePopulator();
        writeTraceInformation("open: default NON FUNCTIONAL populator class taken.");
      }

      // After this point serviceAttributeValuePopulator is never null.
      this.serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorElectronicKeyLock) populator;

      // Initialize the MBean
      serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(getDeviceServiceVersion());
      logger.debug("Device Service Version populated:%d", getDeviceServiceVersion());

      serviceAttributeValuePopulator.populateJavaPosState(getState());
      logger.debug("Device State populated:%d", getState());

      serviceAttributeValuePopulator.populateSwDeviceName("KEYLOCK_EL_ACO_SEL");
      logger.debug("Device SW Device Name populated: KEYLOCK_EL_ACO_SEL");

      // The inventory is built right before it is populated, because createTSOPInventory replaces
      // the map on each call.
      createTSOPInventory();
      serviceAttributeValuePopulator.populateInventory(Inventory);
      logger.debug("Device Inventory populated");

      serviceAttributeValuePopulator.populateJavaPosPowerState(getPowerState());
      logger.debug("Power State populated:%d", getPowerState());

      logger.debug("MBean successfully initialized.");
    } else
    {
      // The no-op populator keeps the later populate calls in statusUpdateOccurred and
      // doCloseMBeans harmless.
      serviceAttributeValuePopulator = createNonFunctionalAttributeValuePopulator();
      writeTraceInformation("open: MBeans NOT enabled; enabledByControls : "
              + mBeanEnabledByControls + ", enabledByConfiguration: "
              + mBeanEnabledByConfiguration);
    }
  }

  protected void doCloseMBeans()
  {
    // Uses the same enabled check as doOpenMBeans, so only a populator set up by the factory is
    // handed back to it.
    if (mBeanEnabled())
    {
      // Prepare the MBean that the service will be gone before calling the factory.
      serviceAttributeValuePopulator.populateJavaPosPowerState(JposConst.JPOS_PS_UNKNOWN);
      // Power state is set to unknown first, so the MBean does not keep showing the last power
      // state after the service is gone.
      ServiceAttributeValuePopulatorFactory.getFactory().disposeServiceAttributeValuePopulator(serviceAttributeValuePopulator);
    }
  }

  //=================================================================================
  public void release() throws JposException
  {
    trace_User_Method("release()");

    // claim always throws, so this method succeeds only when the claimed flag was set elsewhere.
    if (!claimed)
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "release: device not claimed"));

    claimed = false;
    trace_User_Method("release: no action");
  } // release
  //=================================================================================
  public int getKeyPosition() throws JposException
  {
    trace_User_Method("getKeyPosition()");
    throwExceptionIfNotEnabled("getKeyPosition()");
    if (debug) {  System.out.println("keyPosition = "+keyPosition); }

    trace_User_Method("returns keyPosition = "+keyPosition+"");
    // Returns the stored position, which stays 0 here. Key changes are reported through events and
    // electronicKeyValue instead.
    return keyPosition;
  }//getKeyPosition()
  //=================================================================================
  public int getPositionCount() throws JposException
  {
    // positionCount stays 0, as set in initializeMembers.
    return returnGetIntProperties("getPositionCount()", positionCount);
  }
  //=================================================================================
  public void waitForKeylockChange(int keyposition, int timeout) throws JposException
  {
    trace_User_Method("waitForKeylockChange(keyPosition = "+keyposition+", timeout = "+timeout+")");
    throwExceptionIfNotOpened("waitForKeylockChange(...)");
    throwExceptionIfNotEnabled("waitForKeylockChange(...)");

    // Poll interval in milliseconds. The timeout is used up in steps of this size.
    int wtime = 50;
    if ((timeout < 0) && (timeout != -1))
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "waitForKeylockChange: invalid timeout value"));
    // Only position 0 is accepted, since this device reports keycodes and not positions.
    if ((keyposition != 0)) // LOCK_KP_ANY
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "waitForKeylockChange: invalid keyPosition value! Only LOCK_KP_ANY is allowed when CapKeylockType is LOCK_KT_ELECTRONIC."));
    // A timeout of 0 returns at once without comparing anything.
    if (timeout == 0)
    {
      // nothing to wait for
    }
    else
    {
      // Takes a snapshot of the current keycode. The loop returns as soon as electronicKeyValue
      // differs from it, which happens when a StatusUpdateEvent with a new keycode is delivered.
      byte[] actualKeyValue = new byte[electronicKeyValue.length];
      System.arraycopy(electronicKeyValue, 0, actualKeyValue, 0, electronicKeyValue.length);
      // Example with timeout 100: the checks leave 50 and then 0 with a sleep after each, then -50
      // without a sleep, and the loop ends with JPOS_E_TIMEOUT after about 100 ms.
      while ((timeout >= 0) || (timeout == -1))
      {
        if (!compareByteArray(electronicKeyValue, actualKeyValue)) // key value changed
        {
          return;
        }
        if (timeout == -1)
        {
          //endloser Wartebedarf
        }
        else
        {
          timeout = timeout - wtime; // wtime=50ms
          // Example with timeout 49: one step gives -1, which is moved to -2 so the loop ends
          // instead of becoming an endless wait.
          if (timeout == -1) timeout--; // keep -1 reserved for "wait forever"
        }

        // Skips the last sleep once the budget is used up, as with 100 reaching -50.
        if (timeout > -wtime)
        {
          try { Thread.sleep(wtime); } catch (InterruptedException e) { /* ignore */ }
        }
      }//while check for timeout

      // Reached only for a positive timeout that elapsed without a keycode change.
      traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "waitForKeylockChange: timeout"));

    }//if else timeout != 0
  }//waitForKeylockChange()
  //=================================================================================
  public void setPowerNotify(int powerNotify) throws JposException
  {
    trace_User_Method("setPowerNotify("+powerNotify+")");
    throwExceptionIfNotOpened("setPowerNotify()");

    // Power notification can only be changed while the device is disabled.
    if (deviceEnabled == true)
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal while device is enabled"));

    // capPowerReporting is always JPOS_PR_NONE in this class, so only JPOS_PN_DISABLED gets past
    // the checks below.
    if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify == JPOS_PN_ENABLED))
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal when capPowerReporting==JPOS_PR_NONE and powerNotify==JPOS_PN_ENABLED"));

    if ((powerNotify != JPOS_PN_ENABLED) && (powerNotify != JPOS_PN_DISABLED))
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "setPowerNotify(): illegal powerNotify value"));

    // The checks come first, so an invalid value never replaces the current one.
    if (this.powerNotify != powerNotify)
      this.powerNotify = powerNotify;

    trace_User_Method("setPowerNotify(...) returns");
  }//setPowerNotify(int powerNotify)
  //=================================================================================
  public int getCapKeylockType() throws JposException
  {
    throwExceptionIfNotOpened("getCapKeylockType()");
    return returnGetIntProperties("getCapKeylockType()", capKeylockType);
  }
   //=================================================================================
  public byte[] getElectronicKeyValue() throws JposException
  {
    throwExceptionIfNotOpened("getElectronicKeyValue()");
    throwExceptionIfNotEnabled("getElectronicKeyValue()");
    // Before any keycode event this is six zero bytes, as from the field initializer.
    return returnGetByteArrayProperties("getElectronicKeyValue()", electronicKeyValue, electronicKeyValue.length);
  }

  //=================================================================================

  protected void getConfigurationStrings() throws JposException
  {
    String s;

    try
    {
      // "on" or "off" in any case is accepted. A missing value means off. Any other value throws,
      // and the catch below reports it as JPOS_E_NOSERVICE.
      s = (String) serviceConfiguration.getValue("getDMIInfo");
      if (s != null)
      {                                 //;getDMIInfo          	    "on|off"
        if (s.equalsIgnoreCase("on"))
        {
          getCIMData = true;
        }
        else if (s.equalsIgnoreCase("off"))
        {
          getCIMData = false;
        }
        else // illegal value
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "open-getConfigurationStrings(): illegal value for getDMIInfo"));
        }
      }
      else //no value
      {
        getCIMData = false;
      }
    } // try { s == serviceConfiguration.getValue("getDMIInfo")
    catch (Exception exp)
    {
      traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open-getConfigurationStrings(): key 'getDMIInfo' illegal."));
    }
    logger.debug("getCIMData = %b", getCIMData);

    try
    {
      s = (String) serviceConfiguration.getValue("enableRetriesNumber");
      // The default of 1 applies when the key is missing, the number cannot be parsed, or it is
      // negative.
      enableRetriesNumber=1;    //Default
      if (s!=null)
         {
            try {
        // Integer.decode also accepts hex like "0x3" and octal like "03", so "0x3" gives four
        // attempts in total.
        enableRetriesNumber = Integer.decode(s).intValue();
        if (enableRetriesNumber < 0)
          enableRetriesNumber = 1;
            } catch (Exception e) {}   // invalid number: keep default
          }
    } // try { s == serviceConfiguration.getValue("enableRetriesNumber")
    catch (Exception exp)
    {
      traceAndThrowJposException(new JposException(JPOS_E_NOSERVICE, "open-getConfigurationStrings(): enableRetriesNumber illegal."));
    }
    logger.trace("enableRetriesNumber = %d", enableRetriesNumber);

    // Power reporting is fixed to none and the power state to unknown on every open, whatever the
    // configuration holds.
    capPowerReporting = JPOS_PR_NONE;
    this.powerNotify = JPOS_PN_DISABLED;
    this.powerState = JposConst.JPOS_PS_UNKNOWN;
  }// getConfigurationStrings()

  //=================================

  // public methods for communication with ICS RS232 LP

  //=================================

  public static String convertByte2HexStringLength(byte input[], int len)
  {
    StringBuffer debugstring = new StringBuffer();
    // Output is capped at 25 bytes, so long buffers are logged only in part.
    if (len > 25)
    {
      len = 25;
    }

    for (int i = 0; i < len; i++)
    {
      // Masking with 0xff and keeping the last two hex digits turns byte -1 into " 0xff" and byte
      // 5 into " 0x05".
      String tmp = "0000" + Integer.toHexString(input[i] & 0xff);
      debugstring.append(" 0x" + tmp.substring(tmp.length() - 2));
    }

    return debugstring.toString();
  }

  //=================================

  @Override   //DCALEventListener
  public void statusUpdateOccurred(int status)
  {
    // Called by DCAL and also directly by inputAvailable with keyPosition. Power statuses update
    // the MBean power state. Any other status sets the device state from keyIsIn.
    trace_User_Method("statusUpdateOccurred(status="+status);
    // DMI: Status, Info, 'status update event received'
    if (getCIMData && (jcim != null))
    {
      jcim.addMonitoringEntry(2,status,0, "Status update occurred", "KeyPosition changed");
    }
    // if (!getCIMData || (jcim == null)) then do nothing: no listeners there

    if (status == JposConst.JPOS_SUE_POWER_OFFLINE || status == JposConst.JPOS_SUE_POWER_ONLINE)
    {
      // Only the two power statuses reach the power state, and they do not touch the device state.
      serviceAttributeValuePopulator.populateJavaPosPowerState(status);
    } else if (keyIsIn == 1)
    {
      serviceAttributeValuePopulator.populateDeviceState(2100); // key inserted
    } else
      serviceAttributeValuePopulator.populateDeviceState(2200); // no key

  } // statusUpdateOccurred


  //=================================
  // Collects the received bytes and searches for the component identification
  // 0x01 0x01 0x16 0x41 0x57 followed by the 6-byte keycode.
  @Override   //DCALEventListener
  public void inputAvailable(byte[] data, int len)
  {
    // Runs on the DCAL callback thread. Bytes are appended to inBuffer across calls until a header
    // plus 6 keycode bytes is held, so a message split over several calls is still recognized.
    int i = 0;
    boolean keyCodeComplete = false;

    if (debug) { System.out.println("Keylock: inputAvailable found: len="+len); }
    writeTraceInformation("inputAvailable; data: " + convertByte2HexStringLength(data, len));
    // Bytes that do not fit into the 44-byte buffer are dropped. For example, with 40 bytes held
    // and 10 arriving, only 4 are kept.
    for (i = 0; ((i < len) && (receivedBytes + i < MAX_RECEIVED_LENGTH)); i++)
    { // run through received bytes OR ...
      inBuffer[receivedBytes + i] = data[i];
    }
    receivedBytes = receivedBytes + i;
    if (debugIntern)      { System.out.println("inBuffer: "+   convertByte2HexStringLength(inBuffer, receivedBytes)); }

    // Fewer than 11 bytes cannot hold a full message, so nothing is searched until more data
    // arrives.
    if (receivedBytes >= COMPLETE_KEY_LENGTH)
    {
      int j = 0;
      // The bound receivedBytes - 4 keeps inBuffer[4 + j] inside the bytes received so far.
      for (j = 0; j < (receivedBytes - 4); j++)
      {
        if (   (inBuffer[0+j] == 0x01) &&
               (inBuffer[1+j] == 0x01) &&
               (inBuffer[2+j] == 0x16) &&
               (inBuffer[3+j] == 0x41) &&
               (inBuffer[4+j] == 0x57)    )
        {
          // The header was found, but the keycode behind it is incomplete. Example: 13 bytes held
          // with the header at j=4 leaves 9 bytes, fewer than 11. The buffer is kept (a full buffer
          // has the header moved to its start) and the next call appends.
          if ((receivedBytes - 0 - j) < COMPLETE_KEY_LENGTH)
          {
            if (receivedBytes >= MAX_RECEIVED_LENGTH)
            {
              System.arraycopy(inBuffer, j, inBuffer, 0, receivedBytes - j);
              receivedBytes = receivedBytes - j;
              Arrays.fill(inBuffer, receivedBytes, MAX_RECEIVED_LENGTH, (byte) 0);
            }
            return; // get more data from other callback since keyInfo not complete
          }

          // The keycode starts right after the 5 header bytes, so the header at j means the code
          // is at j + 5 to j + 10.
          storeKeyCode(inBuffer, j + 5);
          keyCodeComplete = true;
          if (debugIntern) { System.out.println("fire StatusUpdateEvent (j="+  j   +")");}

          synchronized(SyncGetKey) // synchronize setDeviceEnabled() and inputAvailable() for closing race condition
          {
            keyReceived = true;
          }

          // Compares the full 44-byte buffer, header position and zero padding included, against
          // the snapshot of the last message that fired events. Only a byte-identical message is
          // treated as a repeat.
          if (Arrays.equals(inBuffer, previousKeycode))  // if same keycode has been read, no event will be fired
          {
            if (debugIntern) {System.out.println("DEBUG: same as the previous keycode...EVENT is not fired");}
            receivedBytes = 0; //no fire event, make sure that start to write again at the beginning of inBuffer
            inBuffer      = new byte[MAX_RECEIVED_LENGTH];
          }//if (Arrays.equals(inBuffer, previousKeycode))
          else // the new keycode is different to previous keycode-> the event will be fired
          {
            // The first event is a DirectIOEvent with command 0, keyIsIn as data, and the six
            // keycode values as an int array for the object.
            putEvent(new DirectIOEvent(callbacks.getEventSource(),                                 // source
                                       0,                                                          // command
                                       keyIsIn,                                                    // data
                                       convertKeycodeByteToIntArray(inBuffer, j + 5)),             // object
                                       null);


            // A separate copy is handed over, because inBuffer is replaced below while the event
            // may still be queued.
            byte[] bufferKeyCode = new byte[electronicKeyValue.length];
            System.arraycopy(inBuffer, j + 5, bufferKeyCode , 0, electronicKeyValue.length);
            // The keycode copy goes with the event as additional data, and preStatusUpdateEvent
            // copies it into electronicKeyValue.
            putEvent(new StatusUpdateEvent(callbacks.getEventSource(), keyPosition), bufferKeyCode );
            // Updates the MBean device state right away, with the new keyIsIn already stored.
            statusUpdateOccurred(keyPosition);

            // The snapshot is taken before inBuffer is replaced, so the next call compares against
            // this message.
            System.arraycopy(inBuffer, 0, previousKeycode, 0, MAX_RECEIVED_LENGTH);// save all inBuffer elements to the comparison's own array
             receivedBytes = 0; //fire event of the new keycode and then make sure that starts to write again at the beginning of inBuffer
             inBuffer      = new byte[MAX_RECEIVED_LENGTH];
          }//if/else (Arrays.equals(inBuffer, previousKeycode))

          // Only the first header in the buffer is handled, and the whole buffer is dropped after
          // it.
          break; //j terminates
        } // if 01 01 16 41 57
      } // for j
      // At least 11 bytes are held, but no header was found in them. An error event is fired and
      // the buffer starts again, so the next message is read.
      if (!keyCodeComplete)
      {
        trace_User_Exception("Wrong component-identification string from ICS-RS232LP: "+convertByte2HexStringLength(inBuffer,  5));
        prepareAndFireErrorEvent(JposConst.JPOS_E_EXTENDED, JposConst.JPOS_E_FAILURE);
        receivedBytes = 0;
        inBuffer      = new byte[MAX_RECEIVED_LENGTH];
        return;
      }//if (!keyCodeComplete)
    } // if (receivedBytes >= COMPLETE_KEY_LENGTH)
  } // inputAvailable

  //=================================

  @Override //WNBaseServiceWNLoggerBased
  protected boolean preStatusUpdateEvent(Object additionalData, StatusUpdateEvent e)
  {
    // Expects the 6-byte keycode array that inputAvailable passes with the StatusUpdateEvent. At
    // least electronicKeyValue.length bytes are copied.
    final byte[] buf = (byte [])additionalData;
    System.arraycopy(buf, 0, electronicKeyValue, 0, electronicKeyValue.length);
    return true;
  }

  @Override //WNBaseServiceWNLoggerBased
  protected void postStatusUpdateEvent(Object additionalData, StatusUpdateEvent e)
  {
    //nothing here now
  }

  //=================================

  private void storeKeyCode(byte[] keyCode, int startPos)
  {
    // Copies six bytes as signed values into keyNumber. The caller has made sure 11 bytes follow
    // the header start.
    for (int i = 0; i < 6; i++)
    {
      keyNumber[i] = keyCode[startPos + i];
    }
    // All six bytes zero means no key, and any non-zero byte means a key is in.
    if ((keyNumber[0] == 0) && (keyNumber[1] == 0)
        && (keyNumber[2] == 0) && (keyNumber[3] == 0)
        && (keyNumber[4] == 0) && (keyNumber[5] == 0))
    {
      keyIsIn = 0; // key removed
    }
    else
    {
      keyIsIn = 1; // key inserted
    }
    if (debugIntern) { System.out.println("storeKeyCode(): keyIsIn: "+keyIsIn); }
  }//storeKeyCode(byte[] keyCode, int startPos)

  //=================================

  private int[] convertKeycodeByteToIntArray(byte[] keyCode, int startPos)
  {
    // Returns null when fewer than six bytes follow startPos. From inputAvailable that cannot
    // happen, because at least 11 bytes from the header were checked.
    int[] result = new int[KEY_LENGTH];

    if (keyCode.length < (startPos + KEY_LENGTH)) return null;

    for (int i = 0; i < KEY_LENGTH; i++)
    {
      // Each byte is sign-extended, the same way as in storeKeyCode.
      result[i] = keyCode[startPos + i];
    }
    return result;
  }// convertKeycodeByteToIntArray

  //=================================

  protected void prepareAndFireErrorEvent(int errCode, int errCodeExt)
  {
    // The error locus is 2 and the error response 0. The event is fired at once through callbacks
    // and not queued like the key events.
    ErrorEvent errE  = new ErrorEvent(callbacks.getEventSource(),
                                      errCode,
                                      errCodeExt,
                                      2, // error locus: input
                                      0);
    // Data events are switched off, and with autoDisable set the device is also marked disabled
    // before the application is told.
    dataEventEnabled = false;
    if (autoDisable) deviceEnabled = false;
    callbacks.fireErrorEvent(errE);
  } // prepareAndFireErrorEvent(int errCode, int errCodeExt)

  //=================================

  private void writeTraceInformation(String text)
  {
    if (debugIntern)
    {
      System.out.println(text);
    }
    logger.debug(text);
  }

  //=================================
  //For trace to possibly enabled DMI:
  public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
  {
    // DCAL error callback. It only logs and writes a monitoring entry, and does not change the
    // service state or fire an event.
    logger.debug("errorOccurred, errorCode=%d, errorCodeExtended=%d, errorText=%s", errorCode, errorCodeExtended, errorText);
    // DMI:
    if (getCIMData && (jcim != null))
    {
      jcim.addMonitoringEntry(3 // SUBYP_TRACE_EXCEPTION
                              ,errorCode
                              ,errorCodeExtended
                              ,"dcal error occurred"
                              ,errorText);
    }
    // if (!getCIMData || (jcim == null)) then do nothing: no listeners there
  } // errorOcorred

  //=================================

  @Override   //WNBaseServiceBased
  protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException
  {
    // Writes a CIM monitoring entry first, when enabled, and then leaves the tracing and throwing
    // to the base class.
    if (getCIMData && (jcim != null))
    {
      jcim.addMonitoringEntry(4, je.getErrorCode(), je.getErrorCodeExtended(), "dcal-exception thrown", "DCAL error: " +addText+ ":"+je.getMessage());
    }
    // if (!getCIMData || (jcim == null)) then do nothing: no listeners there
    super.traceAndThrowExceptionFromDCAL(je, addText);
  } // traceAndThrowExceptionFromDCAL




  @Override   //WNBaseServiceBased
  protected void traceAndThrowJposException(JposException je) throws JposException
  {
    // Every JposException this class throws goes through here, so with CIM data on each one is
    // also written as a monitoring entry.
    if (getCIMData && (jcim != null))
    {
      jcim.addMonitoringEntry(3 // SUBTYPE_TRACE_EXCEPTION
                              ,je.getErrorCode()
                              ,je.getErrorCodeExtended(),"jpos exception thrown",je.getMessage());
    }
    // if (!getCIMData || (jcim == null)) then do nothing: no listeners there
    super.traceAndThrowJposException(je);
  } // traceAndThrowJposException(JposException je)


  //=================================

  private void throwExceptionIfNotOpened(String origin) throws JposException
  {
    // Closed is the only state that is rejected. Both JPOS_S_IDLE and busy states pass.
    if (state == JPOS_S_CLOSED)
      traceAndThrowJposException(new JposException(JPOS_E_CLOSED, origin + ": device closed"));
  } // throwExceptionIfNotOpened(String origin)

  //=================================

  private void throwExceptionIfNotEnabled(String origin) throws JposException
  {
    // Checks the flag only, so callers that also require an open device call
    // throwExceptionIfNotOpened first.
    if (!deviceEnabled)
      traceAndThrowJposException(new JposException(JPOS_E_DISABLED, origin + ": device not enabled"));
  } // throwExceptionIfNotEnabled(String origin)


  //=================================

  private void trace_User_Method(String text)
  {
    // User-level method tracing goes to the logger at debug level.
    logger.debug(text);
  }
  private void trace_User_Exception(String text)
  {
    // Errors are always logged and also printed when the debug property is set.
    logger.error(text);
    if (debug)
    {
      System.out.println(text);
    }
  }

  //=================================

  public void deleteInstance()
  {
    // nothing to delete
  }

  //=================================
  private static boolean compareByteArray(byte[] byteArr1, byte[] byteArr2)
  {
    // Arrays of different length are never equal, otherwise the bytes are compared element by
    // element. Neither argument may be null.
    if (byteArr1.length != byteArr2.length)
      return false;

    for(int i=0; i < byteArr1.length; i++)
    {
      if (byteArr1[i] != byteArr2[i])
        return false;
    }

    return true;
  }

  /**
   * Each method does nothing. This populator replaces a missing or unsuitable MBean populator so
   * callers can skip null checks.
   */
  private static IServiceAttributeValuePopulatorElectronicKeyLock createNonFunctionalAttributeValuePopulator()
  {
    return new IServiceAttributeValuePopulatorElectronicKeyLock()
     {
        public void populateDeviceState(int newValue){}
        public void populateJavaPosDeviceServiceVersion(int newValue){}
        public void populateJavaPosState(int newValue){}
        public void populateJavaPosPowerState(int newValue){}
        public void populateSwDeviceName(String name){};
        public void populateInventory(Map<String, String> Inventory){}
    };
  }

  //====================================================================================
  // Methods to maintain MBean deployment / configuration state
  //====================================================================================
  private boolean mBeanEnabledByControls = false;

  /**
   * Read from the "MBeanEnabled" configuration in doOpenMBeans. It defaults to true.
   */
  private boolean mBeanEnabledByConfiguration = true;

  /**
   * MBeans need both flags, and open reads them once, so a change after open affects only
   * doCloseMBeans.
   */
  private final boolean mBeanEnabled()
  {
    return this.mBeanEnabledByControls && this.mBeanEnabledByConfiguration;
  }

  //====================================================================================
  // Interface com.wn.retail.jpos113.service.jmx.IServiceClaimable
  //====================================================================================

  public void enableServiceClaimingFunctionality()
  {
    // Must be called before open for doOpenMBeans to create the real MBean populator.
    this.mBeanEnabledByControls = true;
  }

  public IServiceClaimHandler serviceClaimHandler()
  {
    // Returns the handler that both constructors created with this instance.
    return this.serviceClaimAndOperationHandler;
  }

  public String[] methodListNotNeedingClaim()
  {
    // An empty array, so no method is listed as callable without a claim.
    return new String[0];
  }

}// WNElectronicKeylock
