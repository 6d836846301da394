package com.wn.retail.jpos113;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService113;

/**
 * WN Retail POS JAVA middle ware implementation for JavaPOS MSR
 * (Magnetic Stripe Reader) devices of type MSR_V2X.
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {

    // command codes for MSR_V2X device
    private static final byte[] GET_DEVICE_STATUS                   = { 0x02,0x00,0x03,0x43,0x31,0x30 };// 2 B C "10"
    /**
     * As in the line above, the third byte counts the bytes after it: 'C' plus the command
     * characters. For example, ":5101" gives 1 + 5 = 6.
     */
    private static final byte[] GET_SENSORS_STATUS                  = { 0x02,0x00,0x03,0x43,0x31,0x31 };// 2 B C "11"
    private static final byte[] GET_SENSORS_LEVEL                   = { 0x02,0x00,0x03,0x43,0x4C,0x30 };// 2 B C "L0"
    
    private static final byte[] SET_INSERTION_PERMISSION            = { 0x02,0x00,0x06,0x43,0x3A,0x35,0x31,0x30,0x31 }; // 2 B C ":5101"
    private static final byte[] SET_INSERTION_DENIAL                = { 0x02,0x00,0x03,0x43,0x3A,0x31 };// 2 B C ":1"

    private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE      = { 0x02,0x00,0x03,0x43,0x56,0x30 };// 2 B C "V0"
    private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE_ICC  = { 0x02,0x00,0x03,0x43,0x56,0x31 };// 2 B C "V1"
    private static final byte[] GET_DEVICE_DESCRIPTOR_FIRMWARE_SAM  = { 0x02,0x00,0x03,0x43,0x56,0x32 };// 2 B C "V2"
    private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO     = { 0x02,0x00,0x06,0x43,0x75,0x30,0x30,0x33,0x31 };// 2 B C "u0031"
    private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_ICC = { 0x02,0x00,0x04,0x43,0x75,0x31,0x31 };// 2 B C "u11" 
    private static final byte[] GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_SAM = { 0x02,0x00,0x04,0x43,0x75,0x31,0x32 };// 2 B C "u12" 

    private static final byte[] GET_DEVICE_DESCRIPTOR_OPTIONS       = { 0x02,0x00,0x03,0x43,0x4E,0x30 };// 2 B C "N0"

    /**
     * Boolean.getBoolean reads the system property once, when the class is loaded. Only the value
     * "true", in any case, enables the System.out output below.
     */
    static boolean                      debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.MSRV2X_Intern"); // config the debug output by the means of a System property

    // members of MSR_V2X used by this specialized MSR POS Service
    private boolean                     readThreadIsRunning;
    protected IRetailDevice             dcal;
        
    // obtain static device information like serial number and firmware info
    private deviceInformationMSR_V2X    deviceInfo      = new deviceInformationMSR_V2X();

    protected boolean                   isArmed;

    /**
     * Allows or denies card insertion on the MSR_V2X device.
     * <li> 'SET_INSERTION_PERMISSION' :   allow card insertion.
     * <li> 'SET_INSERTION_DENIAL' :       deny card insertion.
     *
     * @param armDevice
     * @return response message of the device
     * @throws jpos.JposException
     */
    private MSRV2XMessage setArmedMode(boolean armDevice) throws JposException {
        MSRV2XMessage resultMessage = new MSRV2XMessage();        
        trace_User_Method ("setArmedMode(" + armDevice + "): started");
        // A rejected permission clears isArmed, but a rejected denial leaves isArmed unchanged. So
        // isArmed can still be true after a denial that the device answered negatively.
        if (armDevice) {    // prepare to get data
            resultMessage = sendCommand(SET_INSERTION_PERMISSION, "set insertion permission");
            if (resultMessage.isPositive()) {
                this.isArmed = true;
            } else {
                // the error is handled by the caller using the returned message
                this.isArmed = false;
            }
        } else {            // disable input from device now
            resultMessage = sendCommand(SET_INSERTION_DENIAL, "set insertion denial");
            if (resultMessage.isPositive()) {
                this.isArmed = false;
            }
        }
        trace_User_Method ("setArmedMode(" + armDevice + "): finished");
        return resultMessage;           
    }


    /**
     * Reads the CHD status, the sensors status and the sensors level into deviceInfo.
     * Negative responses are only traced.
     */
    private void checkDeviceStatus() throws JposException {
        trace_User_Method ("checkDeviceStatus(): started");
        
        MSRV2XMessage messageReceived = sendCommand(GET_DEVICE_STATUS, "Get CHD status"); 
        // An empty reply goes to traceAndThrowJposException. A negative reply is only traced and
        // leaves the earlier deviceInfo values in place. The same pattern is used for every query
        // in this method.
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get CHD status (read returned null)"));
        } else if (messageReceived.isPositive()) {
            deviceInfo.CHDStatus = messageReceived.getRESTranslated();
        }
        else {           
            trace_User_Exception("checkDeviceStatus(): get CHD status error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
              
        messageReceived = sendCommand(GET_SENSORS_STATUS, "Get sensors status");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get sensors status (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // Any character other than '0' counts as set. Characters 3 and 10 are not read, and
            // the data must hold at least 13 characters.
            deviceInfo.cardIsInPosition_S1 = messageReceived.getData().charAt(2) != '0';
            deviceInfo.cardIsInPosition_S2 = messageReceived.getData().charAt(4) != '0';
            deviceInfo.cardIsInPosition_S3 = messageReceived.getData().charAt(5) != '0';
            deviceInfo.cardIsInPosition_S4 = messageReceived.getData().charAt(6) != '0';
            deviceInfo.shutterOpened = messageReceived.getData().charAt(7) != '0';
            deviceInfo.cardWithStripe = messageReceived.getData().charAt(8) != '0';
            deviceInfo.cardIsLong = messageReceived.getData().charAt(9) != '0';
            deviceInfo.ICCActivation = messageReceived.getData().charAt(11) != '0';
            // Only the single character at index 12 is parsed. A non-digit there raises
            // NumberFormatException, which is not a JposException.
            deviceInfo.motorSpeed = Integer.parseInt(messageReceived.getData().substring(12, 13));  
        }
        else {
            trace_User_Exception("checkDeviceStatus(): get sensors status error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
         
        messageReceived = sendCommand(GET_SENSORS_LEVEL, "Get sensors level"); 
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "checkDeviceStatus(): cannot get sensors level (read returned null)"));
        } else if (messageReceived.isPositive()) {
            // Characters 4 and 5 are skipped, so S1 comes from 2-3 and S2 from 6-7. The data must
            // hold at least 12 characters.
            deviceInfo.sensorVoltage_S1  = getSensorLevel( messageReceived.getData().substring(2,4)  ); // voltage level of each sensor
            deviceInfo.sensorVoltage_S2  = getSensorLevel( messageReceived.getData().substring(6,8)  );
            deviceInfo.sensorVoltage_S3  = getSensorLevel( messageReceived.getData().substring(8,10) );
            deviceInfo.sensorVoltage_S4  = getSensorLevel( messageReceived.getData().substring(10,12));
        }
        else {
            trace_User_Exception("checkDeviceStatus(): get sensors level error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        trace_User_Method ("checkDeviceStatus(): finished");
    }
    

    /**
     * It obtains static device information like about the firmware, installed options, user data, ...
     */
    private void getStaticDeviceInformation() throws JposException {
        trace_User_Method ("getStaticDeviceInformation(): started");
        int serialNumStart;
        int serialNumEnd;
        
        // This method must be called before the read thread starts. While readThreadIsRunning is
        // set, it reports an internal error through traceAndThrowJposException instead of going on
        // to query the device.
        if (readThreadIsRunning) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): internal error (readThread is still running)"));
        }
        // find serial number beginning at "x80="
        serialNumStart = dcal.getDescription(0).indexOf(",x80=") + 5;
        // The start index above skips the 5 characters of ",x80=", and the serial number runs up
        // to the next comma. For a description containing ",x80=A1B2,", the serial number is
        // "A1B2". The description must contain ",x80=" followed later by a comma.
        serialNumEnd = dcal.getDescription(0).indexOf(",", serialNumStart);
        deviceInfo.serialNumber = dcal.getDescription(0).substring(serialNumStart,serialNumEnd);
        
        MSRV2XMessage messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE, "Get firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (ROM and Total FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The ROM fields are type 2-13, version 14-15 and SUM 16-21. The flash fields start at
            // 42, and the flash SUM is 8 characters, one more pair than the ROM one. The data must
            // therefore hold at least 64 characters, and characters 22 to 41 are not read.
            deviceInfo.firmwareType_CPU_ROM = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_CPU_ROM = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_CPU_ROM = messageReceived.getData().substring(16, 22);
            deviceInfo.firmwareType_Flash_Memory = messageReceived.getData().substring(42, 54);
            deviceInfo.firmwareVersion_Flash_Memory = messageReceived.getData().substring(54, 56);
            deviceInfo.firmwareSUM_Flash_Memory = messageReceived.getData().substring(56, 64);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (ROM and Total FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }

        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE_ICC, "Get ICC firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (ICC FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The ICC reply holds type 2-13, version 14-15 and SUM 16-23, so at least 24
            // characters are needed.
            deviceInfo.firmwareType_ICC = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_ICC = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_ICC = messageReceived.getData().substring(16, 24);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (ICC FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_FIRMWARE_SAM, "Get SAM firmware info");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get FW Info (SAM FW) error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The offsets are the same as for the ICC reply above, so the SAM reply also needs at
            // least 24 characters.
            deviceInfo.firmwareType_SAM = messageReceived.getData().substring(2, 14);
            deviceInfo.firmwareVersion_SAM = messageReceived.getData().substring(14, 16);
            deviceInfo.firmwareSUM_SAM = messageReceived.getData().substring(16, 24);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get FW Info (SAM FW) error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
         
         messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_OPTIONS, "Get installed options");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get installed options error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // Characters 4, 9, 13 to 21 and 24 to 28 are not read. The data must hold at least 30
            // characters so that index 29 exists.
            deviceInfo.shutterPresent =         messageReceived.getData().charAt( 2) != '0';
            deviceInfo.ICContactPresent =       messageReceived.getData().charAt( 3) != '0';
            deviceInfo.headType_ISO1 =          getISOHeadType(messageReceived.getData().charAt( 5));
            deviceInfo.headType_ISO2 =          getISOHeadType(messageReceived.getData().charAt( 6));
            deviceInfo.headType_ISO3 =          getISOHeadType(messageReceived.getData().charAt( 7));
            deviceInfo.condenserPresent =       messageReceived.getData().charAt( 8) != '0';
            deviceInfo.nonVolatileMemPresent =  messageReceived.getData().charAt(10) != '0';
            switch(messageReceived.getData().charAt(11)) {
                case '0' : deviceInfo.IOPortUse =  "No";
                           break;
                case '1' : deviceInfo.IOPortUse =  "Yes";
                           break;
                case '?' : deviceInfo.IOPortUse =  "Unknown";
                           break;
                // Only '0', '1' and '?' are accepted. Any other character is reported as a failure
                // through traceAndThrowJposException.
                default :  traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): unknown IOPortUse (should be 0,1 or ? but got '" + messageReceived.getData().charAt(11)  +"')"));
            } 
            deviceInfo.HicoCircuitPresent =     messageReceived.getData().charAt(12) != '0';
            deviceInfo.SAMBoardPresent =        messageReceived.getData().charAt(22) != '0';
            // Unlike the other flags, this one is true when the character is '0'.
            deviceInfo.SAM1SocketIsOpened =     messageReceived.getData().charAt(23) == '0';	// inverted here
            deviceInfo.ACTFunctionPresent       = messageReceived.getData().charAt(29) != '0';
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get installed options error (negative response) '"+ messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO, "Get User info read");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // The six characters 8-13 go to getCorrectDateFormat. Characters 14 and 19 are skipped
            // between fields, and the data must hold at least 31 characters.
            deviceInfo.releaseDate =     deviceInfo.getCorrectDateFormat( messageReceived.getData().substring(8,14) );
            deviceInfo.releaseNumber =   messageReceived.getData().substring(15,17);
            deviceInfo.versionNumber =   messageReceived.getData().substring(17,19);
            deviceInfo.dataFileName =    messageReceived.getData().substring(20,31);
        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        
        // Unlike the queries above, this reply is parsed through getResponseLength and
        // getResponseData instead of getData.
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_ICC, "Get User info read for partial FW (ICC module)");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read for partial FW ICC module error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // one entry of 34 characters per ICC module
            for (int i=0; i < messageReceived.getResponseLength() - 39; i += 34) {
                // Each pass reads one 34-character entry at offset i. Characters 2+i and 3+i name
                // the module, 10+i to 15+i hold the date, 17+i to 20+i hold the release and
                // version, and 22+i to 32+i hold the file name. An entry is read only while i is
                // below the response length minus 39. So a length of 74 gives entries at 0 and 34,
                // while a length of 73 gives only the one at 0.
                if (debugIntern) {
                    System.out.println("i = " + i + " : check for " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
                // Only module codes starting with '0' are known. Any other code is traced, and the
                // loop goes on with the next entry.
                switch (messageReceived.getResponseData().charAt(2 + i)) {
                    case '0' : 
                    {
                        // The second character picks the slot: '0' ISO, '4' Russian, '5' EMV4, '6'
                        // ZKA, '8' Moneo. If two entries carry the same code, the later one
                        // overwrites the earlier. Unlisted codes are only traced.
                        switch (messageReceived.getResponseData().charAt(3 + i)) {
                            case '0' :
                            {
                                if (debugIntern) System.out.println("--> ICC ISO mode detected");
                                deviceInfo.ICCReleaseDate_ISO =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_ISO =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_ISO =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_ISO =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '4' : 
                            {
                                if (debugIntern) System.out.println("--> ICC Russian mode detected");
                                deviceInfo.ICCReleaseDate_Russian =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_Russian =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_Russian =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_Russian =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '5' : 
                            {
                                if (debugIntern) System.out.println("--> ICC EMV4 mode detected");
                                deviceInfo.ICCReleaseDate_EMV4    = deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i)  );
                                deviceInfo.ICCReleaseNumber_EMV4  = messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_EMV4  = messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_EMV4   = messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '6' : 
                            {
                                if (debugIntern) System.out.println("--> ICC ZKA mode detected");
                                deviceInfo.ICCReleaseDate_ZKA =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_ZKA =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_ZKA =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_ZKA =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '8' : 
                            {
                                if (debugIntern) System.out.println("--> ICC Moneo mode detected");
                                deviceInfo.ICCReleaseDate_Moneo =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.ICCReleaseNumber_Moneo =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.ICCVersionNumber_Moneo =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.ICCDataFileName_Moneo =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            default : 
                            {
                                trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown ICC module name (unlisted) --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                            }
                        }
                        // This break ends a recognised '0' entry here. Without it, control would
                        // fall into the outer default, and every module starting with '0' would
                        // also be traced as unknown.
                        break;
                    }
                    default : 
                        trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown ICC module name (should start with '0') --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
            }

        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read for partial FW ICC module error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        
        messageReceived = sendCommand(GET_DEVICE_DESCRIPTOR_USER_INFO_PARTIAL_FW_SAM, "Get User info read for partial FW (SAM module)");
        if (messageReceived.isEmpty()) {
            traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 0, "getStaticDeviceInformation(): get User Info read for partial FW SAM module error (read returned null)"));
        }
        else if (messageReceived.isPositive()) {
            // one entry of 34 characters per SAM module
            for (int i=0; i < messageReceived.getResponseLength() - 39; i += 34) {
                // The layout and loop bounds are the same as in the ICC loop above: 34 characters
                // per entry, and an entry is read only while i is below the response length minus
                // 39. This loop fills the SAM fields.
                if (debugIntern) {
                    System.out.println("i = " + i + " : check for " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
                switch (messageReceived.getResponseData().charAt(2 + i)) {
                    case '0' : 
                    {
                        switch (messageReceived.getResponseData().charAt(3 + i)) {
                            case '0' :
                            {
                                if (debugIntern) System.out.println("--> SAM ISO mode detected");
                                deviceInfo.SAMReleaseDate_ISO =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_ISO =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_ISO =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_ISO =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '4' : 
                            {
                                if (debugIntern) System.out.println("--> SAM Russian mode detected");
                                deviceInfo.SAMReleaseDate_Russian =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_Russian =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_Russian =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_Russian =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '5' : 
                            {
                                if (debugIntern) System.out.println("--> SAM EMV4 mode detected");
                                deviceInfo.SAMReleaseDate_EMV4    = deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i)  );
                                deviceInfo.SAMReleaseNumber_EMV4  = messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_EMV4  = messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_EMV4   = messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '6' : 
                            {
                                if (debugIntern) System.out.println("--> SAM ZKA mode detected");
                                deviceInfo.SAMReleaseDate_ZKA =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_ZKA =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_ZKA =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_ZKA =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            case '8' : 
                            {
                                if (debugIntern) System.out.println("--> SAM Moneo mode detected");
                                deviceInfo.SAMReleaseDate_Moneo =     deviceInfo.getCorrectDateFormat( messageReceived.getResponseData().substring(10 + i, 16+i) );
                                deviceInfo.SAMReleaseNumber_Moneo =   messageReceived.getResponseData().substring(17 + i, 19+ i);
                                deviceInfo.SAMVersionNumber_Moneo =   messageReceived.getResponseData().substring(19 + i, 21+ i);
                                deviceInfo.SAMDataFileName_Moneo =    messageReceived.getResponseData().substring(22 + i, 33+ i);
                                break;
                            }
                            default : 
                            {
                                trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown SAM module name (unlisted) --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                            }
                        }
                        // This break ends a recognised '0' entry here. Without it, control would
                        // fall into the outer default, and every SAM module starting with '0'
                        // would also be traced as unknown.
                        break;
                    }
                    default : 
                        trace_User_Exception("Internal Error: getStaticDeviceInformation(): unknown SAM module name (should start with '0') --> " + messageReceived.getResponseData().substring(2 + i, 4 + i));
                }
            }

        }
        else {
            trace_User_Exception("getStaticDeviceInformation(): get User Info read for partial FW SAM module error (negative response) '" + messageReceived.getRESTranslated() + "'");
        }
        trace_User_Method ("getStaticDeviceInformation(): finished");
    }


}
