/*
 * Stand-in for the maker's serial port library (jpos113base.comm): the error of a port operation.
 */
package com.wn.retail.jpos113base.comm;

public class CommException extends Exception
{
    /** The port could not be opened (wrong name, nobody listening). */
    public static final int ERROR_OPEN    = 1;
    /** The line broke or the port is closed. */
    public static final int ERROR_IO      = 2;
    /** The operation did not end within its timeout. */
    public static final int ERROR_TIMEOUT = 12;

    private final int errorCode;
    private final int nativeErrorCode;

    public CommException( int errorCode, int nativeErrorCode, String message)
    {
        super( message);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /** The error code of the operating system; 0 where there is none. */
    public int getNativeErrorCode()
    {
        return nativeErrorCode;
    }
}
