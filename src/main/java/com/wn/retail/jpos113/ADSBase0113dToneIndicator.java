package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposException;

/**
 * Base of the ToneIndicator services: WNBaseServiceWNLoggerBased with the ToneIndicator 1.13
 * members that a service without melodies leaves to it (CapMelody 0).
 */
public abstract class ADSBase0113dToneIndicator extends WNBaseServiceWNLoggerBased
{
    protected ADSBase0113dToneIndicator( final String traceModule, final boolean flag)
    {
        super( traceModule, flag);
    }

    /**
     * Constructor with a given WNLogger, e.g. a mock for testing.
     */
    protected ADSBase0113dToneIndicator( final WNLogger logger, final boolean flag)
    {
        super( logger, flag);
    }

    public int getCapMelody() throws JposException
    {
        return returnGetIntProperties( "getCapMelody()", 0);
    }

    public int getMelodyType() throws JposException
    {
        return returnGetIntProperties( "getMelodyType()", 0);
    }

    public void setMelodyType( int melodyType) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setMelodyType: no melodies (CapMelody is 0)"));
    }

    public int getMelodyVolume() throws JposException
    {
        return returnGetIntProperties( "getMelodyVolume()", 0);
    }

    public void setMelodyVolume( int melodyVolume) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "setMelodyVolume: no melodies (CapMelody is 0)"));
    }
}
