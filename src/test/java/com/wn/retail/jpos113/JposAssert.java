package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposException;

/**
 * Asserts that a call fails with a JposException of the given codes.
 */
class JposAssert
{
    interface ThrowingRunnable
    {
        void run() throws JposException;
    }

    /** @param extended the expected extended code, or -1 for any */
    static void assertFails( int errorCode, int extended, ThrowingRunnable call)
    {
        try
        {
            call.run();
            fail( "no JposException");
        }
        catch( JposException je)
        {
            assertEquals( je.getMessage(), errorCode, je.getErrorCode());
            if( extended >= 0)
            {
                assertEquals( je.getMessage(), extended, je.getErrorCodeExtended());
            }
        }
    }
}
