package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * Device Communication Access Layer: one physical device as a service sees it.
 * A service gets its device from TraceRetailDevice.instanciateRetailDevice, which creates the class
 * named by the key "dcalClass" of the service's entry through its
 * (String logicalDeviceName, OSServiceConfiguration) constructor.
 */
public abstract class IRetailDevice
{
    /** Registers a listener for input, errors and status updates of the device. */
    public abstract void addEventListener( DCALEventListener listener) throws JposException;

    public abstract void removeEventListener( DCALEventListener listener);

    /** Equivalent to claim(0). */
    public abstract void claim() throws JposException;

    /** Opens the physical device for use. */
    public abstract void claim( int timeout) throws JposException;

    public abstract void release() throws JposException;

    /** Closes the device object; the last close of a physical device frees it. */
    public abstract void close() throws JposException;

    /** Starts the delivery of input to the listeners. */
    public abstract void enable() throws JposException;

    public abstract void disable() throws JposException;

    /** Discards pending input. */
    public abstract void flush( int timeout) throws JposException;

    /**
     * @param idx 0: a full description of the connection, 1: the port or another id of the
     *            physical device
     */
    public abstract String getDescription( int idx);

    public abstract OSServiceConfiguration getOSServiceConfiguration();

    public abstract boolean isOpened();

    public abstract boolean isClaimed();

    public abstract boolean isEnabled();

    /** @return the number of bytes read into b, 0 when nothing came within timeout */
    public abstract int read( byte[] b, int off, int len, int timeout) throws JposException;

    /** @return false if the data was not sent */
    public abstract boolean write( byte[] b, int off, int len, int timeout) throws JposException;

    /** Writes, then reads the answer; returns the number of bytes read. */
    public abstract int writeRead( byte[] w, int wOff, int wLen, byte[] r, int rOff, int rLen, int timeout) throws JposException;

    /** Device specific control; a device that has none refuses every command. */
    public void ioControl( String command, byte[] data) throws JposException
    {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "ioControl(" + command + "): not supported by " + getClass().getName());
    }
}
