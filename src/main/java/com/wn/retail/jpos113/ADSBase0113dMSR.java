/*
 * Gives MSR services fixed answers for the track-writing and security members. Each capability or
 * property getter hands a constant to the base class's returnGet methods, which trace it and
 * return it unchanged, while the six byte-array getters return the shared empty array without
 * tracing. Every refused setter or method goes through notSupported, whose trace-then-throw means
 * it never returns normally. The byte-array helper shifts raw track bytes before the base class
 * copies and traces them, and keeps no state between calls.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposException;
import jpos.MSRConst;

/**
 * Base of the MSR services: WNBaseServiceWNLoggerBased with the MSR 1.10 to 1.13 members of a
 * reader that neither writes tracks nor encrypts nor authenticates: the capabilities say so, the
 * properties hold their empty defaults and the methods are refused with JPOS_E_ILLEGAL.
 */
public abstract class ADSBase0113dMSR extends WNBaseServiceWNLoggerBased
{
    /**
     * A zero-length array has no elements to change, so this one instance can be returned to every
     * caller of the byte-array getters below.
     */
    private static final byte[] NONE = new byte[0];

    /**
     * traceModule names the WNLogger the base class obtains; flag is passed on unchanged.
     */
    protected ADSBase0113dMSR( final String traceModule, final boolean flag)
    {
        super( traceModule, flag);
    }

    /**
     * Constructor with a given WNLogger, e.g. a mock for testing.
     */
    protected ADSBase0113dMSR( final WNLogger logger, final boolean flag)
    {
        super( logger, flag);
    }

    /**
     * Track data as the properties give it: a copy of the first length bytes, each plus add. With
     * DecodeData false the services pass -0x20 (track 1) or -0x30 (tracks 2 to 4), which turns
     * the characters into their raw 6-bit and 4-bit codes.
     */
    protected byte[] returnGetByteArrayProperties( final String propertyName, final byte[] value, final int length, final int add) throws JposException
    {
        // Arrays.copyOf pads with zero bytes when length exceeds value.length and throws
        // NegativeArraySizeException for a negative length; shifting the copy leaves the caller's
        // buffer as it was.
        byte[] copy = java.util.Arrays.copyOf( value, length);
        for( int i = 0; i < length; i++)
        {
            // Compound assignment narrows back to byte, so sums wrap: on track 2, '5' (0x35) plus
            // -0x30 gives 0x05, while 0x10 plus -0x20 becomes -0x10 (0xF0); padding zeros are
            // shifted too.
            copy[i] += add;
        }
        // The base overload copies the shifted bytes once more and traces them as hex, so the
        // caller receives its own array.
        return returnGetByteArrayProperties( propertyName, copy, length);
    }

    private void notSupported( final String method) throws JposException
    {
        // traceAndThrowJposException logs the error codes and message before throwing, so each
        // refusal appears in the service trace with the method text given here.
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, method + ": not supported by this device service"));
    }

    //--------------------------------------------------------------------------------- 1.10: writing tracks

    public int getCapWritableTracks() throws JposException
    {
        // MSR_TR_NONE here and an encoding length of 0 agree with writeTracks and setTracksToWrite
        // being refused, so an application that checks capabilities first can avoid calling them.
        return returnGetIntProperties( "getCapWritableTracks()", MSRConst.MSR_TR_NONE);
    }

    public int getEncodingMaxLength() throws JposException
    {
        return returnGetIntProperties( "getEncodingMaxLength()", 0);
    }

    public int getTracksToWrite() throws JposException
    {
        return returnGetIntProperties( "getTracksToWrite()", MSRConst.MSR_TR_NONE);
    }

    public void setTracksToWrite( int tracksToWrite) throws JposException
    {
        // Refused for any value, MSR_TR_NONE included, even though getTracksToWrite reports that
        // value.
        notSupported( "setTracksToWrite");
    }

    public void clearInputProperties() throws JposException
    {
        // Unlike the base class's clearInput, which drops queued input events and zeroes
        // DataCount, this is refused outright.
        notSupported( "clearInputProperties");
    }

    public void writeTracks( byte[][] data, int timeout) throws JposException
    {
        notSupported( "writeTracks");
    }

    //--------------------------------------------------------------------------------- 1.12: security

    public String getCapCardAuthentication() throws JposException
    {
        return returnGetStringProperties( "getCapCardAuthentication()", "");
    }

    public int getCapDataEncryption() throws JposException
    {
        return returnGetIntProperties( "getCapDataEncryption()", MSRConst.MSR_DE_NONE);
    }

    public int getCapDeviceAuthentication() throws JposException
    {
        return returnGetIntProperties( "getCapDeviceAuthentication()", MSRConst.MSR_DA_NOT_SUPPORTED);
    }

    public boolean getCapTrackDataMasking() throws JposException
    {
        return returnGetBooleanProperties( "getCapTrackDataMasking()", false);
    }

    public byte[] getAdditionalSecurityInformation() throws JposException
    {
        return NONE;
    }

    public byte[] getCardAuthenticationData() throws JposException
    {
        return NONE;
    }

    public int getCardAuthenticationDataLength() throws JposException
    {
        // Reports 0 to match the empty array getCardAuthenticationData returns; the per-track
        // length getters below do the same for their encrypted data.
        return returnGetIntProperties( "getCardAuthenticationDataLength()", 0);
    }

    public String getCardPropertyList() throws JposException
    {
        return returnGetStringProperties( "getCardPropertyList()", "");
    }

    public String getCardType() throws JposException
    {
        return returnGetStringProperties( "getCardType()", "");
    }

    public String getCardTypeList() throws JposException
    {
        return returnGetStringProperties( "getCardTypeList()", "");
    }

    public int getDataEncryptionAlgorithm() throws JposException
    {
        return returnGetIntProperties( "getDataEncryptionAlgorithm()", MSRConst.MSR_DE_NONE);
    }

    public void setDataEncryptionAlgorithm( int algorithm) throws JposException
    {
        // MSR_DE_NONE is accepted without effect because it matches what
        // getDataEncryptionAlgorithm reports; any other algorithm is refused, with its number in
        // the trace message.
        if( MSRConst.MSR_DE_NONE != algorithm)
        {
            notSupported( "setDataEncryptionAlgorithm(" + algorithm + ")");
        }
    }

    public boolean getDeviceAuthenticated() throws JposException
    {
        return returnGetBooleanProperties( "getDeviceAuthenticated()", false);
    }

    public int getDeviceAuthenticationProtocol() throws JposException
    {
        return returnGetIntProperties( "getDeviceAuthenticationProtocol()", MSRConst.MSR_AP_NONE);
    }

    public byte[] getTrack1EncryptedData() throws JposException
    {
        return NONE;
    }

    public int getTrack1EncryptedDataLength() throws JposException
    {
        return returnGetIntProperties( "getTrack1EncryptedDataLength()", 0);
    }

    public byte[] getTrack2EncryptedData() throws JposException
    {
        return NONE;
    }

    public int getTrack2EncryptedDataLength() throws JposException
    {
        return returnGetIntProperties( "getTrack2EncryptedDataLength()", 0);
    }

    public byte[] getTrack3EncryptedData() throws JposException
    {
        return NONE;
    }

    public int getTrack3EncryptedDataLength() throws JposException
    {
        return returnGetIntProperties( "getTrack3EncryptedDataLength()", 0);
    }

    public byte[] getTrack4EncryptedData() throws JposException
    {
        return NONE;
    }

    public int getTrack4EncryptedDataLength() throws JposException
    {
        return returnGetIntProperties( "getTrack4EncryptedDataLength()", 0);
    }

    public String getWriteCardType() throws JposException
    {
        return returnGetStringProperties( "getWriteCardType()", "");
    }

    public void setWriteCardType( String writeCardType) throws JposException
    {
        notSupported( "setWriteCardType");
    }

    public void authenticateDevice( byte[] response) throws JposException
    {
        notSupported( "authenticateDevice");
    }

    public void deauthenticateDevice( byte[] response) throws JposException
    {
        notSupported( "deauthenticateDevice");
    }

    public void retrieveCardProperty( String name, String[] value) throws JposException
    {
        notSupported( "retrieveCardProperty");
    }

    public void retrieveDeviceAuthenticationData( byte[] challenge) throws JposException
    {
        notSupported( "retrieveDeviceAuthenticationData");
    }

    public void updateKey( String key, String keyName) throws JposException
    {
        notSupported( "updateKey");
    }

    //--------------------------------------------------------------------------------- 1.13

    public void retrieveDeviceAuthenticationData( byte[][] challenge) throws JposException
    {
        // The 1.13 overload passes the same method text as the byte[] one, so the trace does not
        // tell the two apart.
        notSupported( "retrieveDeviceAuthenticationData");
    }
}
