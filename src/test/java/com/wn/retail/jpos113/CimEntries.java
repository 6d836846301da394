/*
 * Captures each message logged to the JavaCIMAdapter logger, one per line, from construction until
 * close; used in try-with-resources, the handler is always detached.
 */
package com.wn.retail.jpos113;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what reaches the JavaCIMAdapter stand-in (its log) while open.
 */
class CimEntries extends Handler implements AutoCloseable
{
    private static final Logger CIM = Logger.getLogger( "com.wn.rdbd.dmi.JavaCIMAdapter");
    private final StringBuffer text = new StringBuffer();

    CimEntries()
    {
        // Attaching in the constructor means records logged before construction are not seen.
        CIM.addHandler( this);
    }

    public void publish( LogRecord record)
    {
        text.append( record.getMessage()).append( '\n');
    }

    public void flush()
    {
    }

    public void close()
    {
        CIM.removeHandler( this);
    }

    public String toString()
    {
        return text.toString();
    }
}
