/*
 * Stand-in for the maker's serial port library (jpos113base.comm): a serial port.
 */
package com.wn.retail.jpos113base.comm;

public interface IComm
{
    void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity, int protocol) throws CommException;

    void setDTR( boolean on) throws CommException;

    void setRTS( boolean on) throws CommException;

    /** @return the number of bytes written */
    int write( byte[] buf, int off, int len, int timeout) throws CommException;

    /** @return the number of bytes read, 0 when nothing came within timeout */
    int read( byte[] buf, int off, int len, int timeout) throws CommException;

    /** Clears a pending error of the port. */
    void clearError() throws CommException;

    void close() throws CommException;
}
