package com.wn.retail.jpos113;

/**
 * This class defines constants that are specific to the WN implementation for the
 * V2X device of UPOS MSR.
 */
public interface WNMSR_V2XConst {
    /****************************************************************************************
     * SVN revision and date of last modification of class file
     *****************************************************************************************/
    public final static String SVN_REVISION = "$Revision: 5865 $";
    /**
     * Subversion fills in these keyword strings; the "::" form keeps the field at a fixed width.
     * The codes below are interpreted only by the V2X service, because the ICM330 service uses the
     * same numbers 101 to 108 for other commands. The list query is 999, outside the 101 to 114
     * command range, so it never clashes with a device command.
     */
    public final static String SVN_DATE = "$LastChangedDate:: 2011-06-14 19:44:04#$";

    /*****************************************************************************************
     * Constants for DirectIO commands in the V2X service
     *****************************************************************************************/
    /** Get list of supported DirectIO commands */
    public static final int SC_DIRECTIO_METHOD_GET_DIRECTIO_CMD_LIST             = 999;
	/** Set insertion permission **/
	public static final int SC_DIRECTIO_METHOD_SET_INSERTION_PERMISSION						= 101;
	/** Set insertion denial **/
	public static final int SC_DIRECTIO_METHOD_SET_INSERTION_DENIAL						    = 102;
	/** Eject card command **/
	public static final int SC_DIRECTIO_METHOD_EJECT_CARD								    = 103;
    /** Eject card from rear gate command **/
	public static final int SC_DIRECTIO_METHOD_EJECT_CARD_REAR                              = 104;
	/** Command for read tracks data **/
	public static final int SC_DIRECTIO_METHOD_READ_TRACKS_DATA					   		    = 105;

	/** Get Life Counter of Reader **/
    public static final int SC_DIRECTIO_METHOD_GET_DEVICE_LIFE_COUNTER_READ               = 106;
 	/** Get the captured cards count **/
	public static final int SC_DIRECTIO_METHOD_GET_DEVICE_CAPTURED_CARDS                  = 107;
	/** Reset the captured cards counter **/
	public static final int SC_DIRECTIO_METHOD_RESET_DEVICE_CAPTURED_CARDS		          = 108;
    /** Reset the device to initialize it **/
    public static final int SC_DIRECTIO_METHOD_RESET_INITIAL_DEVICE                         = 109;
    /** Perform cancel command for pending requests */
    public static final int SC_DIRECTIO_METHOD_CANCEL_REQUEST                               = 110;
    /** Send any command to the reader device */
    public static final int SC_DIRECTIO_METHOD_SEND_COMMAND                                 = 111;
    /** Send any command to the reader device with a specified timeout */
    public static final int SC_DIRECTIO_METHOD_SEND_COMMAND_WITH_SPECIFIED_TIMEOUT          = 112;
    /** Get device status */
    public static final int SC_DIRECTIO_METHOD_GET_DEVICE_STATUS                            = 113;
    /** Re-intake a card to the device and eject it to the rear side */
    public static final int SC_DIRECTIO_METHOD_REINTAKE_CARD_EJECT_REAR                     = 114;
}
