package com.wn.retail.jpos113;

import com.wn.retail.jpos113.dcal.DCALEventListener;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.services.MSRService113;

/**
 * Implements the JavaPOS 1.13 MSR service interface. MSRConst and JposConst are implemented so
 * their constants can be named without qualification.
 */
public class WNMSR_V2X extends ADSBase0113dMSR implements MSRService113, MSRConst, JposConst, DCALEventListener {

  // Holds the device information, device status and counters, and builds the report strings from them
  private static class deviceInformationMSR_V2X {
    /**
     * String fields start empty, so a report built before they are filled shows empty values, such
     * as serialNumber=''.
     */
    protected String serialNumber = "";
    protected String firmwareType_CPU_ROM = "";
    protected String firmwareVersion_CPU_ROM = "";
    protected String firmwareSUM_CPU_ROM = "";
    protected String firmwareType_Flash_Memory = "";
    protected String firmwareVersion_Flash_Memory = "";
    protected String firmwareSUM_Flash_Memory = "";
    protected String firmwareType_ICC = "";
    protected String firmwareVersion_ICC = "";
    protected String firmwareSUM_ICC = "";
    protected String firmwareType_SAM = "";
    protected String firmwareVersion_SAM = "";
    protected String firmwareSUM_SAM = "";
    protected String sensorVoltage_S1 = "";
    protected String sensorVoltage_S2 = "";
    protected String sensorVoltage_S3 = "";
    protected String sensorVoltage_S4 = "";
    protected String CHDStatus = "";
    protected boolean cardIsInPosition_S1 = false;
    protected boolean cardIsInPosition_S2 = false;
    protected boolean cardIsInPosition_S3 = false;
    protected boolean cardIsInPosition_S4 = false;
    protected boolean shutterOpened = false;
    protected boolean cardWithStripe = false;
    protected boolean cardIsLong = false;
    protected boolean ICContactPressed = false;
    protected boolean ICCActivation = false;
    /**
     * In getHealthCheckInfoString, 0 is shown as "stopped". getInfoString prints the number as it
     * is.
     */
    protected int motorSpeed = 0;
    protected boolean shutterPresent = false;
    protected boolean ICContactPresent = false;
    /**
     * The head types and IOPortUse start as "Unknown" rather than empty, so the reports show
     * "Unknown" for them until they are filled in.
     */
    protected String headType_ISO1 = "Unknown";
    protected String headType_ISO2 = "Unknown";
    protected String headType_ISO3 = "Unknown";
    protected boolean condenserPresent = false;
    protected boolean nonVolatileMemPresent = false;
    protected String IOPortUse = "Unknown";
    protected boolean HicoCircuitPresent = false;
    protected boolean SAMBoardPresent = false;
    protected boolean SAM1SocketIsOpened = false;
    protected boolean ACTFunctionPresent = false;
    protected String releaseDate = "";
    protected String releaseNumber = "";
    protected String versionNumber = "";
    protected String dataFileName = "";
    protected String ICCReleaseDate_ISO = "";
    protected String ICCReleaseNumber_ISO = "";
    protected String ICCVersionNumber_ISO = "";
    protected String ICCDataFileName_ISO = "";
    protected String ICCReleaseDate_Russian = "";
    protected String ICCReleaseNumber_Russian = "";
    protected String ICCVersionNumber_Russian = "";
    protected String ICCDataFileName_Russian = "";
    protected String ICCReleaseDate_EMV4 = "";
    protected String ICCReleaseNumber_EMV4 = "";
    protected String ICCVersionNumber_EMV4 = "";
    protected String ICCDataFileName_EMV4 = "";
    protected String ICCReleaseDate_ZKA = "";
    protected String ICCReleaseNumber_ZKA = "";
    protected String ICCVersionNumber_ZKA = "";
    protected String ICCDataFileName_ZKA = "";
    protected String ICCReleaseDate_Moneo = "";
    protected String ICCReleaseNumber_Moneo = "";
    protected String ICCVersionNumber_Moneo = "";
    protected String ICCDataFileName_Moneo = "";
    protected String SAMReleaseDate_ISO = "";
    protected String SAMReleaseNumber_ISO = "";
    protected String SAMVersionNumber_ISO = "";
    protected String SAMDataFileName_ISO = "";
    protected String SAMReleaseDate_Russian = "";
    protected String SAMReleaseNumber_Russian = "";
    protected String SAMVersionNumber_Russian = "";
    protected String SAMDataFileName_Russian = "";
    protected String SAMReleaseDate_EMV4 = "";
    protected String SAMReleaseNumber_EMV4 = "";
    protected String SAMVersionNumber_EMV4 = "";
    protected String SAMDataFileName_EMV4 = "";
    protected String SAMReleaseDate_ZKA = "";
    protected String SAMReleaseNumber_ZKA = "";
    protected String SAMVersionNumber_ZKA = "";
    protected String SAMDataFileName_ZKA = "";
    protected String SAMReleaseDate_Moneo = "";
    protected String SAMReleaseNumber_Moneo = "";
    protected String SAMVersionNumber_Moneo = "";
    protected String SAMDataFileName_Moneo = "";
    // counters
    protected int capturedCardsNumber = 0;
    /**
     * Counters start at 0 and print as plain ints. The magnetic head, shutter, IC contact and
     * error counters appear in both the statistics and the life counter reports, while
     * capturedCardsNumber appears only in the statistics and captured cards reports.
     */
    protected int magHeadPassingNumber = 0;
    protected int shutterOpenNumber = 0;
    protected int ICContactPressNumber = 0;
    protected int readError_ISO1Number = 0;
    protected int readError_ISO2Number = 0;
    protected int readError_ISO3Number = 0;
    protected int writeError_ISO1Number = 0;
    protected int writeError_ISO2Number = 0;
    protected int writeError_ISO3Number = 0;
    protected int ICActivationErrorNumber = 0;
    protected int ICCommunicationErrorNumber = 0;
    protected int SAMActivationErrorNumber = 0;
    protected int SAMCommunicationErrorNumber = 0;
    protected int MemCardActivationErrorNumber = 0;
    protected int MemCardCommunicationErrorNumber = 0;


    /**
     * Every field takes its starting value from its initializer, and nothing is set here.
     */
    public deviceInformationMSR_V2X() {
    }

    /**
     * Turns a six-character yymmdd date into yyyy-mm-dd, so "050317" becomes "2005-03-17" and
     * "980102" becomes "1998-01-02". The argument needs at least six characters or substring
     * throws StringIndexOutOfBoundsException, and null throws NullPointerException. Characters
     * after the sixth are dropped, and the digits are not checked.
     */
    private String getCorrectDateFormat(String strDate) {
      // the date comes in format yymmdd and we should return yyyy-mm-dd
      String year, month, day, yearPrefix;
      year = strDate.substring(0, 2);
      month = strDate.substring(2, 4);
      day = strDate.substring(4, 6);
      yearPrefix = "";
      // Only a leading '0' selects the "20" prefix. Every other first character, digit or not,
      // gives "19", so "150101" becomes "1915-01-01".
      if (year.charAt(0) == '0') {
        yearPrefix = "20";
      } else {
        yearPrefix = "19";
      }
      return yearPrefix + year + "-" + month + "-" + day;
    }

    /**
     * Builds a key='value' dump of every descriptive and status field. Each entry starts with a
     * newline, so the result begins with "\n" and has no trailing newline. Booleans print as true
     * or false, and versions are joined as version.release as in the health check report. The
     * status fields follow a blank line and a "Device Status:" heading, and here motorSpeed prints
     * as the raw number.
     */
    public String getInfoString() {
      return

        "\n  releaseDate" + "='" + releaseDate + '\'' +
          "\n  version" + "='" + versionNumber + "." + releaseNumber + '\'' +
          "\n  serialNumber" + "='" + serialNumber + '\'' +
          "\n  dataFileName" + "='" + dataFileName + '\'' +
          "\n  firmwareType_CPU_ROM" + "='" + firmwareType_CPU_ROM + '\'' +
          "\n  firmwareVersion_CPU_ROM" + "='" + firmwareVersion_CPU_ROM + '\'' +
          "\n  firmwareSUM_CPU_ROM" + "='" + firmwareSUM_CPU_ROM + '\'' +
          "\n  firmwareType_Flash_Memory" + "='" + firmwareType_Flash_Memory + '\'' +
          "\n  firmwareVersion_Flash_Memory" + "='" + firmwareVersion_Flash_Memory + '\'' +
          "\n  firmwareSUM_Flash_Memory" + "='" + firmwareSUM_Flash_Memory + '\'' +
          "\n  firmwareType_ICC" + "='" + firmwareType_ICC + '\'' +
          "\n  firmwareVersion_ICC" + "='" + firmwareVersion_ICC + '\'' +
          "\n  firmwareSUM_ICC" + "='" + firmwareSUM_ICC + '\'' +
          "\n  firmwareType_SAM" + "='" + firmwareType_SAM + '\'' +
          "\n  firmwareVersion_SAM" + "='" + firmwareVersion_SAM + '\'' +
          "\n  firmwareSUM_SAM" + "='" + firmwareSUM_SAM + '\'' +

          "\n  ICCReleaseDate_ISO" + "='" + ICCReleaseDate_ISO + '\'' +
          "\n  ICCVersion_ISO" + "='" + ICCVersionNumber_ISO + "." + ICCReleaseNumber_ISO + '\'' +
          "\n  ICCDataFileName_ISO" + "='" + ICCDataFileName_ISO + '\'' +
          "\n  ICCReleaseDate_Russian" + "='" + ICCReleaseDate_Russian + '\'' +
          "\n  ICCVersion_Russian" + "='" + ICCVersionNumber_Russian + "." + ICCReleaseNumber_Russian + '\'' +
          "\n  ICCDataFileName_Russian" + "='" + ICCDataFileName_Russian + '\'' +
          "\n  ICCReleaseDate_EMV4" + "='" + ICCReleaseDate_EMV4 + '\'' +
          "\n  ICCVersion_EMV4" + "='" + ICCVersionNumber_EMV4 + "." + ICCReleaseNumber_EMV4 + '\'' +
          "\n  ICCDataFileName_EMV4" + "='" + ICCDataFileName_EMV4 + '\'' +
          "\n  ICCReleaseDate_ZKA" + "='" + ICCReleaseDate_ZKA + '\'' +
          "\n  ICCVersion_ZKA" + "='" + ICCVersionNumber_ZKA + "." + ICCReleaseNumber_ZKA + '\'' +
          "\n  ICCDataFileName_ZKA" + "='" + ICCDataFileName_ZKA + '\'' +
          "\n  ICCReleaseDate_Moneo" + "='" + ICCReleaseDate_Moneo + '\'' +
          "\n  ICCVersion_Moneo" + "='" + ICCVersionNumber_Moneo + "." + ICCReleaseNumber_Moneo + '\'' +
          "\n  ICCDataFileName_Moneo" + "='" + ICCDataFileName_Moneo + '\'' +

          "\n  SAMReleaseDate_ISO" + "='" + SAMReleaseDate_ISO + '\'' +
          "\n  SAMVersion_ISO" + "='" + SAMVersionNumber_ISO + "." + SAMReleaseNumber_ISO + '\'' +
          "\n  SAMDataFileName_ISO" + "='" + SAMDataFileName_ISO + '\'' +
          "\n  SAMReleaseDate_Russian" + "='" + SAMReleaseDate_Russian + '\'' +
          "\n  SAMVersion_Russian" + "='" + SAMVersionNumber_Russian + "." + SAMReleaseNumber_Russian + '\'' +
          "\n  SAMDataFileName_Russian" + "='" + SAMDataFileName_Russian + '\'' +
          "\n  SAMReleaseDate_EMV4" + "='" + SAMReleaseDate_EMV4 + '\'' +
          "\n  SAMVersion_EMV4" + "='" + SAMVersionNumber_EMV4 + "." + SAMReleaseNumber_EMV4 + '\'' +
          "\n  SAMDataFileName_EMV4" + "='" + SAMDataFileName_EMV4 + '\'' +
          "\n  SAMReleaseDate_ZKA" + "='" + SAMReleaseDate_ZKA + '\'' +
          "\n  SAMVersion_ZKA" + "='" + SAMVersionNumber_ZKA + "." + SAMReleaseNumber_ZKA + '\'' +
          "\n  SAMDataFileName_ZKA" + "='" + SAMDataFileName_ZKA + '\'' +
          "\n  SAMReleaseDate_Moneo" + "='" + SAMReleaseDate_Moneo + '\'' +
          "\n  SAMVersion_Moneo" + "='" + SAMVersionNumber_Moneo + "." + SAMReleaseNumber_Moneo + '\'' +
          "\n  SAMDataFileName_Moneo" + "='" + SAMDataFileName_Moneo + '\'' +

          "\n  shutterPresent" + "='" + shutterPresent + '\'' +
          "\n  ICContactPresent" + "='" + ICContactPresent + '\'' +
          "\n  headType_ISO1" + "='" + headType_ISO1 + '\'' +
          "\n  headType_ISO2" + "='" + headType_ISO2 + '\'' +
          "\n  headType_ISO3" + "='" + headType_ISO3 + '\'' +
          "\n  condenserPresent" + "='" + condenserPresent + '\'' +
          "\n  nonVolatileMemPresent" + "='" + nonVolatileMemPresent + '\'' +
          "\n  IOPortUse" + "='" + IOPortUse + '\'' +
          "\n  HicoCircuitPresent" + "='" + HicoCircuitPresent + '\'' +
          "\n  SAMBoardPresent" + "='" + SAMBoardPresent + '\'' +
          "\n  SAM1SocketIsOpened" + "='" + SAM1SocketIsOpened + '\'' +
          "\n  ACTFunctionPresent" + "='" + ACTFunctionPresent + '\'' +

          "\n\n  Device Status: \n" +
          "  CHDStatus" + "='" + CHDStatus + '\'' +
          "\n  sensorVoltage_S1" + "='" + sensorVoltage_S1 + '\'' +
          "\n  sensorVoltage_S2" + "='" + sensorVoltage_S2 + '\'' +
          "\n  sensorVoltage_S3" + "='" + sensorVoltage_S3 + '\'' +
          "\n  sensorVoltage_S4" + "='" + sensorVoltage_S4 + '\'' +

          "\n  cardIsInPosition_S1" + "='" + cardIsInPosition_S1 + '\'' +
          "\n  cardIsInPosition_S2" + "='" + cardIsInPosition_S2 + '\'' +
          "\n  cardIsInPosition_S3" + "='" + cardIsInPosition_S3 + '\'' +
          "\n  cardIsInPosition_S4" + "='" + cardIsInPosition_S4 + '\'' +

          "\n  shutterOpened" + "='" + shutterOpened + '\'' +
          "\n  cardWithStripe" + "='" + cardWithStripe + '\'' +
          "\n  cardIsLong" + "='" + cardIsLong + '\'' +
          "\n  ICContactPressed" + "='" + ICContactPressed + '\'' +
          "\n  ICCActivation" + "='" + ICCActivation + '\'' +
          "\n  motorSpeed" + "='" + motorSpeed + '\'';

    }

    /**
     * Builds the readable health check report as "label : value" lines, each ending in a newline,
     * the last one included. Versions are joined as version.release, so versionNumber "2" and
     * releaseNumber "05" print as "2.05", and two empty fields print as ".". A motorSpeed of 0
     * prints "stopped", and any other value n prints "n speed", so 3 gives "3 speed".
     */
    public String getHealthCheckInfoString() {
      return "Static device information:\n" + "  release date" + " : " + releaseDate + "\n" + "  version" + " : " + versionNumber + "." + releaseNumber + "\n" +
        "  serial number" + " : " + serialNumber + "\n" + "  name of the data file" + " : " + dataFileName + "\n" + "  firmware type (CPU ROM)" + " : " + firmwareType_CPU_ROM + "\n" +
        "  firmware version (CPU ROM)" + " : " + firmwareVersion_CPU_ROM + "\n" + "  firmware SUM value (CPU ROM)" + " : " + firmwareSUM_CPU_ROM + "\n" +
        "  firmware type (Flash Memory)" + " : " + firmwareType_Flash_Memory + "\n" + "  firmware version (Flash Memory)" + " : " + firmwareVersion_Flash_Memory + "\n" +
        "  firmware SUM value (Flash Memory)" + " : " + firmwareSUM_Flash_Memory + "\n" + "  firmware type (ICC)" + " : " + firmwareType_ICC + "\n" +
        "  firmware version (ICC)" + " : " + firmwareVersion_ICC + "\n" + "  firmware SUM value (ICC)" + " : " + firmwareSUM_ICC + "\n" + "  firmware type (SAM)" + " : " + firmwareType_SAM + "\n" +
        "  firmware version (SAM)" + " : " + firmwareVersion_SAM + "\n" + "  firmware SUM value (SAM)" + " : " + firmwareSUM_SAM + "\n" + "  release date (ICC ISO)" + " : " + ICCReleaseDate_ISO + "\n" +
        "  version (ICC ISO)" + " : " + ICCVersionNumber_ISO + "." + ICCReleaseNumber_ISO + "\n" + "  name of the data file (ICC ISO)" + " : " + ICCDataFileName_ISO + "\n" +
        "  release date (ICC Russian)" + " : " + ICCReleaseDate_Russian + "\n" + "  version (ICC Russian)" + " : " + ICCVersionNumber_Russian + "." + ICCReleaseNumber_Russian + "\n" +
        "  name of the data file (ICC Russian)" + " : " + ICCDataFileName_Russian + "\n" + "  release date (ICC EMV4.0)" + " : " + ICCReleaseDate_EMV4 + "\n" + "  version (ICC EMV4.0)" + " : " +
        ICCVersionNumber_EMV4 + "." + ICCReleaseNumber_EMV4 + "\n" + "  name of the data file (ICC EMV4.0)" + " : " + ICCDataFileName_EMV4 + "\n" + "  release date (ICC ZKA)" + " : " +
        ICCReleaseDate_ZKA + "\n" + "  version (ICC ZKA)" + " : " + ICCVersionNumber_ZKA + "." + ICCReleaseNumber_ZKA + "\n" + "  name of the data file (ICC ZKA)" + " : " + ICCDataFileName_ZKA + "\n" +
        "  release date (ICC Moneo)" + " : " + ICCReleaseDate_Moneo + "\n" + "  version (ICC Moneo)" + " : " + ICCVersionNumber_Moneo + "." + ICCReleaseNumber_Moneo + "\n" +
        "  name of the data file (ICC Moneo)" + " : " + ICCDataFileName_Moneo + "\n" + "  release date (SAM ISO)" + " : " + SAMReleaseDate_ISO + "\n" + "  version (SAM ISO)" + " : " +
        SAMVersionNumber_ISO + "." + SAMReleaseNumber_ISO + "\n" + "  name of the data file (SAM ISO)" + " : " + SAMDataFileName_ISO + "\n" + "  release date (SAM Russian)" + " : " +
        SAMReleaseDate_Russian + "\n" + "  version (SAM Russian)" + " : " + SAMVersionNumber_Russian + "." + SAMReleaseNumber_Russian + "\n" +
        "  name of the data file (SAM Russian)" + " : " + SAMDataFileName_Russian + "\n" + "  release date (SAM EMV4.0)" + " : " + SAMReleaseDate_EMV4 + "\n" + "  version (SAM EMV4.0)" + " : " +
        SAMVersionNumber_EMV4 + "." + SAMReleaseNumber_EMV4 + "\n" + "  name of the data file (SAM EMV4.0)" + " : " + SAMDataFileName_EMV4 + "\n" + "  release date (SAM ZKA)" + " : " +
        SAMReleaseDate_ZKA + "\n" + "  version (SAM ZKA)" + " : " + SAMVersionNumber_ZKA + "." + SAMReleaseNumber_ZKA + "\n" + "  name of the data file (SAM ZKA)" + " : " +
        SAMDataFileName_ZKA + "\n" + "  release date (SAM Moneo)" + " : " + SAMReleaseDate_Moneo + "\n" + "  version (SAM Moneo)" + " : " + SAMVersionNumber_Moneo + "." + SAMReleaseNumber_Moneo + "\n" +
        "  name of the data file (SAM Moneo)" + " : " + SAMDataFileName_Moneo + "\n" + "  shutter is present" + " : " + (shutterPresent) + "\n" + "  IC Contact is present" + " : " + (ICContactPresent) + "\n" +
        "  ISO #1 head type" + " : " + headType_ISO1 + "\n" + "  ISO #2 head type" + " : " + headType_ISO2 + "\n" + "  ISO #3 head type" + " : " + headType_ISO3 + "\n" +
        "  power failure condenser is present" + " : " + (condenserPresent) + "\n" + "  non volatile memory is present" + " : " + (nonVolatileMemPresent) + "\n" +
        "  using I/O ports" + " : " + IOPortUse + "\n" + "  Hico circuit is present" + " : " + (HicoCircuitPresent) + "\n" + "  SAM board is present" + " : " + (SAMBoardPresent) + "\n" +
        "  SAM1 socket is open" + " : " + (SAM1SocketIsOpened) + "\n" + "  ACT function is present" + " : " + (ACTFunctionPresent) + "\n" +
        "\n" + "Device Status: \n" +

        "  CHD Status" + " : " + CHDStatus + "\n" + "  S1 sensor voltage" + " : " + sensorVoltage_S1 + "\n" +
        "  S2 sensor voltage" + " : " + sensorVoltage_S2 + "\n" + "  S3 sensor voltage" + " : " + sensorVoltage_S3 + "\n" +
        "  S4 sensor voltage" + " : " + sensorVoltage_S4 + "\n" + "  card is in S1" + " : " + (cardIsInPosition_S1) + "\n" +
        "  card is in S2" + " : " + (cardIsInPosition_S2) + "\n" + "  card is in S3" + " : " + (cardIsInPosition_S3) + "\n" +
        "  card is in S4" + " : " + (cardIsInPosition_S4) + "\n" + "  shutter is opened" + " : " + (shutterOpened) + "\n" +
        "  magnetic stripe detected" + " : " + (cardWithStripe) + "\n" + "  card is long" + " : " + (cardIsLong) + "\n" +
        "  IC Contact is pressed" + " : " + (ICContactPressed) + "\n" + "  ICC is activated" + " : " + (ICCActivation) + "\n" +
        "  motor speed" + " : " + (motorSpeed == 0 ? "stopped" : motorSpeed + " speed") + "\n";
    }

    /**
     * Lists every counter, with the captured cards count first. The last line has no trailing
     * newline, so a caller appending more text must add its own separator.
     */
    public String getStatisticsInfoString() {
      return "Statistics information:\n" +
        "  number of captured cards (ejected to the rear)" + " : " + capturedCardsNumber + "\n" +
        "  number of passing on magnetic head" + " : " + magHeadPassingNumber + "\n" +
        "  number of shutter open" + " : " + shutterOpenNumber + "\n" +
        "  number of IC contact press" + " : " + ICContactPressNumber + "\n" +
        "  number of ISO #1 read error occurrence" + " : " + readError_ISO1Number + "\n" +
        "  number of ISO #2 read error occurrence" + " : " + readError_ISO2Number + "\n" +
        "  number of ISO #3 read error occurrence" + " : " + readError_ISO3Number + "\n" +
        "  number of ISO #1 write error occurrence" + " : " + writeError_ISO1Number + "\n" +
        "  number of ISO #2 write error occurrence" + " : " + writeError_ISO2Number + "\n" +
        "  number of ISO #3 write error occurrence" + " : " + writeError_ISO3Number + "\n" +
        "  number of IC activation error occurrence" + " : " + ICActivationErrorNumber + "\n" +
        "  number of IC communication error" + " : " + ICCommunicationErrorNumber + "\n" +
        "  number of SAM activation error occurrence" + " : " + SAMActivationErrorNumber + "\n" +
        "  number of SAM communication error" + " : " + SAMCommunicationErrorNumber + "\n" +
        "  number of Memory card activation error occurrence" + " : " + MemCardActivationErrorNumber + "\n" +
        "  number of Memory card communication error" + " : " + MemCardCommunicationErrorNumber +
        "";
    }

    /**
     * Uses the same counters and labels as getStatisticsInfoString, minus the captured cards
     * count. It also ends without a trailing newline.
     */
    public String getLifeCounterReadInfoString() {
      return "Life counter read information:\n" +
        "  number of passing on magnetic head" + " : " + magHeadPassingNumber + "\n" +
        "  number of shutter open" + " : " + shutterOpenNumber + "\n" +
        "  number of IC contact press" + " : " + ICContactPressNumber + "\n" +
        "  number of ISO #1 read error occurrence" + " : " + readError_ISO1Number + "\n" +
        "  number of ISO #2 read error occurrence" + " : " + readError_ISO2Number + "\n" +
        "  number of ISO #3 read error occurrence" + " : " + readError_ISO3Number + "\n" +
        "  number of ISO #1 write error occurrence" + " : " + writeError_ISO1Number + "\n" +
        "  number of ISO #2 write error occurrence" + " : " + writeError_ISO2Number + "\n" +
        "  number of ISO #3 write error occurrence" + " : " + writeError_ISO3Number + "\n" +
        "  number of IC activation error occurrence" + " : " + ICActivationErrorNumber + "\n" +
        "  number of IC communication error" + " : " + ICCommunicationErrorNumber + "\n" +
        "  number of SAM activation error occurrence" + " : " + SAMActivationErrorNumber + "\n" +
        "  number of SAM communication error" + " : " + SAMCommunicationErrorNumber + "\n" +
        "  number of Memory card activation error occurrence" + " : " + MemCardActivationErrorNumber + "\n" +
        "  number of Memory card communication error" + " : " + MemCardCommunicationErrorNumber +
        "";
    }

    /**
     * A single-line report of the captured cards counter only, with no trailing newline.
     */
    public String getCapturedCardsInfoString() {
      return "Captured cards information:\n" +
        "  number of captured cards (ejected to the rear)" + " : " + capturedCardsNumber + "";
    }
  }


}
