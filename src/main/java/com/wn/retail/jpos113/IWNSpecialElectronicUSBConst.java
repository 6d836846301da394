/*
 * Collects the constants for a USB special electronic device service. They cover identification
 * strings, DirectIO command numbers for switches, lights and media entry indicators, flash-mode
 * codes with matching texts, firmware byte values, HID command codes, report lengths, response
 * offsets, error bytes and DirectIO event numbers. Nothing here runs. Different groups reuse the
 * same numbers: 1 is RESERVE_PORT1_SWITCH, RESERVE_PORT1, COMMAND_STATUS and GENERAL_FLAGS, and
 * 0x1A is both COMMAND_RESET_LCD_LIGHTS_FLAG and ERROR_CODES. So a value only means something
 * together with the group it belongs to.
 */
package com.wn.retail.jpos113;

/**
 *  All Constants to WNMotorSpecialElectronicUSB 
 */
public interface IWNSpecialElectronicUSBConst {

    /**
     *  Revison Information
     */
    public static final String SVN_REVISION =
                "$Revision: 19592 $";
    public static final String SVN_DATE =
                "$LastChangedDate:: 2015-01-05 16:07:38#$";

    /**
     *  Description to device service on open call
     */
    public static final String DEVICE_SERVICE_DESCRIPTION =
            "Acme Retail JavaPOS '"+"Special Electronic-USB"+"'";
    /**
     *  Name for the physical device.
     *
     */
    public static final String PHYSICAL_DEVICE_NAME = "CSE-USB";

/*
 * DirectIO switches for power supply
 *
 */
    public static final int RESERVE_PORT1_SWITCH =1;
    /**
     * The switch codes from RESERVE_PORT1_SWITCH up to POWER_SUPPLY_SWITCH run without gaps from 1
     * to 18. GET_STATE then starts the next group at 20.
     */
    public static final int RESERVE_PORT2_SWITCH = 2;
    public static final int RESERVE_PORT3_SWITCH = 3;
    public static final int POWER_AMPLIFIER_1_SWITCH = 4;
    public static final int POWER_AMPLIFIER_2_SWITCH = 5;
    public static final int POWER_AMPLIFIER_3_SWITCH = 6;
    public static final int RESERVE_POWER_PORT_SWITCH = 7;
    public static final int SPECIAL_OUTPUT_1_SWITCH = 8;
    public static final int SPECIAL_OUTPUT_2_SWITCH = 9;
    public static final int SPECIAL_OUTPUT_3_SWITCH = 10;

    /**
     * Unlike the same-named constants in IWNMotorElectronicScharcoConst (20 and 21), the motor
     * switches here are 12 and 13.
     */
    public static final int MEI_SWITCH = 11;
    public static final int MOTOR_1_SWITCH = 12;
    public static final int MOTOR_2_SWITCH = 13;

    public static final int DIRECTION_MOTOR_1_SWITCH = 14;
    public static final int AUTOSTOP_MOTOR_1_SET = 15;
    public static final int ARTICLE_COUNTER_INCREMENT = 16;
    public static final int ARTICLE_COUNTER_RESET = 17;

    public static final int POWER_SUPPLY_SWITCH = 18;

    /**
     * This is a DirectIO number, separate from the HID status command byte, COMMAND_STATUS = 0x1.
     */
    public static final int GET_STATE = 20;

    public static final int GET_CONFIG_COMMAND = 21;
    public static final int AUTOSTOP_DELAY = 22;

    /**
     * This is a DirectIO number, separate from the HID command array COMMAND_COLD_REBOOT.
     */
    public static final int COLD_REBOOT =23;
    public static final int UNCORRECT_COMMAND = 24;

    public static final int EXTERNAL_LEDS_SWITCH_ON = 25;
    public static final int EXTERNAL_LEDS_SWITCH_OFF = 26;

    /**
     * Each colour has an even ON code and an odd OFF code one above it. Red is 30/31, green 32/33
     * and yellow 34/35.
     */
    public static final int POLELIGHT_RED_ON=30;
    public static final int POLELIGHT_RED_OFF=31;
    public static final int POLELIGHT_GREEN_ON=32;
    public static final int POLELIGHT_GREEN_OFF=33;
    public static final int POLELIGHT_YELLOW_ON=34;
    public static final int POLELIGHT_YELLOW_OFF=35;


    /**
     * 44 and 45 come right after MEI8_FLASH (43).
     */
    public static final int WHITE_LIGHT_ON=44;
    public static final int WHITE_LIGHT_OFF=45;

    /**
     * The ON codes are even and the OFF codes odd, from 70 to 83. The FLASH codes 84 to 90 follow
     * in the same order, so flash = 84 + (on - 70) / 2. For example, MEI_PIN_ON 78 gives 84 + 4 =
     * 88, which is MEI_PIN_FLASH.
     */
    public static final int MEI_BIM_ON=70;
    public static final int MEI_BIM_OFF=71;
    public static final int MEI_COININ_ON=72;
    public static final int MEI_COININ_OFF=73;
    public static final int MEI_COINOUT_ON=74;
    public static final int MEI_COINOUT_OFF=75;
    public static final int MEI_BON_ON=76;
    public static final int MEI_BON_OFF=77;
    public static final int MEI_PIN_ON=78;
    public static final int MEI_PIN_OFF=79;
    public static final int MEI_TICKETIN_ON=80;
    public static final int MEI_TICKETIN_OFF=81;
    public static final int MEI_AZM_ON=82;
    public static final int MEI_AZM_OFF=83;
    public static final int MEI_BIM_FLASH=84;
    public static final int MEI_COININ_FLASH=85;
    public static final int MEI_COINOUT_FLASH=86;
    public static final int MEI_BON_FLASH=87;
    public static final int MEI_PIN_FLASH=88;
    public static final int MEI_TICKETIN_FLASH=89;
    public static final int MEI_AZM_FLASH=90;


    /**
     * For indicator n, ON is 48 + 2n and OFF is one higher. n = 1 gives 50/51 and n = 8 gives
     * 64/65, below the 70s block declared above.
     */
    public static final int MEI_1_ON=50;
    public static final int MEI_1_OFF=51;
    public static final int MEI_2_ON=52;
    public static final int MEI_2_OFF=53;
    public static final int MEI_3_ON=54;
    public static final int MEI_3_OFF=55;
    public static final int MEI_4_ON=56;
    public static final int MEI_4_OFF=57;
    public static final int MEI_5_ON=58;
    public static final int MEI_5_OFF=59;
    public static final int MEI_6_ON=60;
    public static final int MEI_6_OFF=61;
    public static final int MEI_7_ON=62;
    public static final int MEI_7_OFF=63;
    public static final int MEI_8_ON=64;
    public static final int MEI_8_OFF=65;

    /**
     * MEIn_FLASH is 35 + n, from 36 for n = 1 to 43 for n = 8.
     */
    public static final int MEI1_FLASH=36;
    public static final int MEI2_FLASH=37;
    public static final int MEI3_FLASH=38;
    public static final int MEI4_FLASH=39;
    public static final int MEI5_FLASH=40;
    public static final int MEI6_FLASH=41;
    public static final int MEI7_FLASH=42;
    public static final int MEI8_FLASH=43;

    /**
     * The mode codes are the single characters 1 to 9 and A. Each async code is its sync
     * counterpart plus four, for example 0.5 Hz is "1" sync and "5" async.
     */
    public static final String MEI_FLASH_SYNC_ONE_HALF_HZ = "1";
    public static final String MEI_FLASH_SYNC_ONE_HZ = "2";
    public static final String MEI_FLASH_SYNC_TWO_HZ = "3";
    public static final String MEI_FLASH_SYNC_FOUR_HZ = "4";
    public static final String MEI_FLASH_ASYNC_ONE_HALF_HZ = "5";
    public static final String MEI_FLASH_ASYNC_ONE_HZ = "6";
    public static final String MEI_FLASH_ASYNC_TWO_HZ = "7";
    public static final String MEI_FLASH_ASYNC_FOUR_HZ = "8";
    public static final String MEI_CONSTANT_ON = "9";
    public static final String MEI_CONSTANT_OFF = "A";

    /**
     * These carry the same values, 1 to 3, as RESERVE_PORT1_SWITCH to RESERVE_PORT3_SWITCH.
     */
    public static final int RESERVE_PORT1 = 1;
    public static final int RESERVE_PORT2 = 2;
    public static final int RESERVE_PORT3 = 3;


    /**
     *  Parameter value constants as received from firmware,
     *  as byte for handling as byte array
     */

    public static final byte FW_STATE_ON = (byte)0xFF;
    /**
     * (byte)0xFF is -1 as a Java byte. A report byte masked with BYTE_LEN (255) therefore no
     * longer equals FW_STATE_ON. ON, ENABLE and BACKWARD all share 0xFF, and OFF, DISABLE and
     * FORWARD all share 0x00.
     */
    public static final byte FW_STATE_OFF = 0x00;
    public static final byte FW_ENABLE = (byte)0xFF;
    public static final byte FW_DISABLE = 0x00;
    public static final byte FW_BACKWARD = (byte)0xFF;
    public static final byte FW_FORWARD = 0x00;


    /*
     *  Command Definitions for write to HID
     */


     /**
      *  STATUS  (Command A)
      */
    public static final int COMMAND_STATUS = 0x1;

    /**
      *  SIGNAL TONE (Command B)
      */
    public static final int COMMAND_SIGNAL_TONE = 0x2;

    /**
      *  COLD REBOOT (Command D)
      */
    public static final int[] COMMAND_COLD_REBOOT = {0x3, 0x1, 0x0};

    /**
      *  24V POWER DEVICE (Command E)
      */
    public static final byte[] COMMAND_24V_POWER_DEVICE = {0x4, 0x1, 0x0};

    /**
      *  Central MEI (Command F)
      */
    public static final int COMMAND_CENTRAL_MEI = 0x5;

    /**
      *  Control Panel 1 MEI (Command G)
      */
    public static final int COMMAND_CONTROL_PANEL_1_MEI = 0x6;

    /**
      *  Control Panel 2 MEI (Command H)
      */
    public static final int COMMAND_CONTROL_PANEL_2_MEI = 0x7;

    /**
      *  Control Panel Lights (Command J)
      */
    public static final int COMMAND_CONTROL_PANEL_LIGHTS = 0x9;

    /**
      *  Logo Lights (Command K)
      */
    public static final int COMMAND_LOGO_LIGHTS = 0xA;

    /**
      *  Control Panel Output 1 (Command L)
      */
    public static final int COMMAND_CONTROL_PANEL_OUTPUT_1 = 0xB;

    /**
      *  ECO POWER DISTRIBUTOR (Command M)
      */
    public static final int COMMAND_ECO_POWER_DISTRIBUTOR = 0xC;

    /**
      *  LOGO POWER DISTRIBUTOR (Command N)
      */
    public static final int COMMAND_LOGO_POWER_DISTRIBUTOR = 0xD;

    /**
      *  CRT Monitor (Command O)
      */
    public static final int COMMAND_CRT_MONITOR = 0xE;

    /**
      *  Reserve Output 1 (Command P)
      */
    public static final int COMMAND_OUTPUT_1 = 0xF;

    /**
      *  Reserve Output 2 (Command Q)
      */
    public static final int COMMAND_OUTPUT_2 = 0x10;

    /**
      *  Reserve Output 3 (Command R)
      */
    public static final int COMMAND_OUTPUT_3 = 0x11;

    /**
      *  Power Output 1 (Command S)
      */
    public static final int COMMAND_POWER_OUTPUT_1 = 0x12;

    /**
      *  External Leds (Command T)
      */
    public static final int COMMAND_EXTERNAL_LED = 0x13;

    /**
      *  Power Supply (Command U)
      */
    public static final int COMMAND_POWER_SUPPLY = 0x14;

    /**
      *  Reset LCD Lights Flag (Command Z)
      */
    public static final int COMMAND_RESET_LCD_LIGHTS_FLAG = 0x1A;		// 26 decimal

    /**
     * Index for EXTERNAL_LEDS
     */
    public static final int EXTERNAL_STAND_BY_LED = 1;
    /**
     * The external LED indices are one-based and run from 1 (EXTERNAL_STAND_BY_LED) to 6 without
     * gaps.
     */
    public static final int EXTERNAL_POWER_LED = 2;
    public static final int EXTERNAL_UPS_WORKING_LED = 3;
    public static final int EXTERNAL_CAPACITY_EMPTY_LED = 4;
    public static final int EXTERNAL_LCD_LIGHT_LED = 5;
    public static final int EXTERNAL_SOP_LED = 6;

    /**
     * Text for flash mode
     */
    public static final String TEXT_MEI_FLASH_SYNC_ONE_HALF_HZ = "blinking frequency 0,5 Hz synchron";
    /**
     * The texts follow the MEI_FLASH_ codes in order. For example, this text describes mode "2",
     * and the two constant texts match "9" and "A".
     */
    public static final String TEXT_MEI_FLASH_SYNC_ONE_HZ = "blinking frequency 1,0 Hz synchron";
    public static final String TEXT_MEI_FLASH_SYNC_TWO_HZ = "blinking frequency 2,0 Hz synchron";
    public static final String TEXT_MEI_FLASH_SYNC_FOUR_HZ = "blinking frequency 4,0 Hz synchron";
    public static final String TEXT_MEI_FLASH_ASYNC_ONE_HALF_HZ = "blinking frequency 0,5 Hz asynchron";
    public static final String TEXT_MEI_FLASH_ASYNC_ONE_HZ = "blinking frequency 1,0 Hz asynchron";
    public static final String TEXT_MEI_FLASH_ASYNC_TWO_HZ = "blinking frequency 2,0 Hz asynchron";
    public static final String TEXT_MEI_FLASH_ASYNC_FOUR_HZ = "blinking frequency 4,0 Hz asynchron";
    public static final String TEXT_MEI_CONSTANT_ON = "Media Entry Indicator on";
    public static final String TEXT_MEI_CONSTANT_OFF = "Media Entry Indicator off";


    /**
     *  Response Definitions read from HID
     */
    public static final int STATE_LENGTH = 36;
    /**
     * The response offsets 0x1A, 0x1B and 0x1C are 26, 27 and 28. All of them lie inside the 36
     * bytes of STATE_LENGTH, which is 7 in IWNMotorElectronicScharcoConst.
     */
    public static final int GENERAL_FLAGS = 0x1;
    public static final int ERROR_CODES = 0x1A;
    public static final int LAST_COMMAND = 0x1B;
    public static final int I_SQUARE_C_STATE = 0x1C;

    /**
     * Controller uid modes
     */
    public static final int CENTRAL_SPECIAL_ELECTRONIC = 0;
    /**
     * The controller modes are numbered 0 to 2, starting with CENTRAL_SPECIAL_ELECTRONIC.
     */
    public static final int CONTROL_PANEL_1_SPECIAL_ELECTRONIC = 1;
    public static final int CONTROL_PANEL_2_SPECIAL_ELECTRONIC = 2;

    //===================================================================================================================
    	/**
	 * The length of a complete data byte, so the react range from 0-255.
	 */
    public static final int BYTE_LEN = 0x0000FF;
	/**
	 * The length of the output report of the USB HID..
	 */
    public static final int OUTPUT_REPORT_LEN = 0x10;
	/**
	 * The length of the input report of the USB HID..
	 */
    public static final int INPUT_REPORT_LEN = 0x30;
    //===================================================================================================================

//>Response ERROR Bits
    public static final byte ERROR_NO_ERROR = (byte)0xFF;
    /**
     * ERROR_NO_ERROR is 0xFF (the byte -1), not 0, while the error values run from 0x01 to 0x07. A
     * zero byte therefore matches none of these constants.
     */
    public static final byte ERROR_STILL_BUSY = 0x01;
    public static final byte ERROR_COMMAND_NOT_VALID = 0x02;
    public static final byte ERROR_COMMAND_PARAMETER_NOT_VALID = 0x03;
    public static final byte ERROR_SELF_TEST = 0x04;
    public static final byte ERROR_WRITE_FLASH = 0x05;
    public static final byte ERROR_LOAD_SECURITY = 0x06;
    public static final byte ERROR_NO_TRANSPORT_KEY_LOADED = 0x07;

    /**
     * Index for DirectIO-Events comes from Special Electronic with
     * changed internal state
     */
    public static final int DIRECTIO_EVENT_COUPON = 91;
    /**
     * The event numbers are separate from the command numbers. Red is event 96 but command 30/31.
     * The order also differs: events go red, yellow, green (96, 97, 98), while commands go red,
     * green, yellow.
     */
    public static final int DIRECTIO_EVENT_POLELIGHT_RED = 96;
    public static final int DIRECTIO_EVENT_POLELIGHT_YELLOW = 97;
    public static final int DIRECTIO_EVENT_POLELIGHT_GREEN = 98;
    public static final int DIRECTIO_EVENT_POLELIGHT_WHITE = 99;


}
