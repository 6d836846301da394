package com.wn.retail.jpos113.dcal;

/**
 * Receiver of what a DCAL device reports by itself: input, errors and power state changes.
 */
public interface DCALEventListener
{
    /** Input read from the device; data holds length valid bytes. */
    void inputAvailable( byte[] data, int length);

    /** An error of the device, with JavaPOS error codes. */
    void errorOccurred( int errorCode, int errorCodeExtended, String text);

    /** A power state change, JPOS_SUE_POWER_* / JPOS_PS_* values. */
    void statusUpdateOccurred( int status);
}
