package com.wn.retail.jpos113;

/**  
 * Constants which are only supported by the ICM330 device (like some DirectIO commands).
 */
public interface WNMSR_ICM330Const {
    /****************************************************************************************
     * SVN revision and date of last modification of class file
     *****************************************************************************************/
    public final static String SVN_REVISION = "$Revision: 5859 $";
    /**
     * Subversion fills in these keyword strings; the "::" form keeps the field at a fixed width,
     * so its length must not change. The DirectIO codes below mean something only to the ICM330
     * service, because the V2X service gives 101 to 108 to other commands.
     */
    public final static String SVN_DATE = "$LastChangedDate:: 2011-06-14 19:27:59#$";

    
    /*****************************************************************************************
     * Constants for DirectIO commands in the ICM330 service
     *****************************************************************************************/

    /** Get Card Position Status */
    public static final int SC_DIRECTIO_METHOD_GET_CARD_POSITION_STATUS = 101;
    
    /** Set LED off */
    public static final int SC_DIRECTIO_METHOD_SET_LED_OFF   							= 102;

    /** Set LED status red */
    public static final int SC_DIRECTIO_METHOD_SET_LED_RED_ON 							= 103;
    
    /** Set LED status green */
    public static final int SC_DIRECTIO_METHOD_SET_LED_GREEN_ON 						= 104;
    
    /** Set LED status yellow */
    public static final int SC_DIRECTIO_METHOD_SET_LED_YELLOW_ON 						= 105;
    
    /** Get approval number EMV */
    public static final int SC_DIRECTIO_METHOD_GET_APPROVAL_NUMBER_EMV 			 	    = 106;
    
    /** Get approval number GieCB */
    public static final int SC_DIRECTIO_METHOD_GET_APPROVAL_NUMBER_GIECB  				= 107;

    /** Get Statistics Info */
    public static final int SC_DIRECTIO_METHOD_GET_STATISTICS_INFO 						= 108;
}
