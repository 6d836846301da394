package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.wn.retail.jpos113.JposAssert.assertFails;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;

import org.junit.After;
import org.junit.Test;

/**
 * The scale WNScalePSC1 through jpos.Scale, the test jpos.xml and a DevicePeer that answers as
 * the scale does: 'W' gets STX weight CR or STX '?' status CR, 'Z' gets STX '?' status CR.
 */
public class WNScalePSC1Test
{
    private final Scale scale = new Scale();
    private DevicePeer device;
    private volatile String weightReply = "01.234";
    private volatile String zeroReply = "?0";

    private void start( String logicalName) throws Exception
    {
        device = new DevicePeer( b -> {
            String reply = ( b == 'W') ? weightReply : ( b == 'Z') ? zeroReply : null;
            return ( null == reply) ? null : ( "\u0002" + reply + "\r").getBytes();
        }).pointAt( logicalName);
        scale.open( logicalName);
        scale.claim( 1000);
        scale.setDeviceEnabled( true);
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if( scale.getState() != JposConst.JPOS_S_CLOSED)
            {
                scale.close();
            }
        }
        finally
        {
            if( null != device)
            {
                device.close();
            }
        }
    }

    private int readWeight( int timeout) throws JposException
    {
        int[] weight = { -1 };
        scale.readWeight( weight, timeout);
        return weight[0];
    }

    @Test
    public void openClaimEnableReleaseClose() throws Exception
    {
        start( "ScaleKg");
        assertTrue( scale.getDeviceEnabled());
        assertEquals( "W", device.received());
        scale.release();
        assertFalse( scale.getClaimed());
        scale.close();
        assertEquals( JposConst.JPOS_S_CLOSED, scale.getState());
    }

    @Test
    public void openOfUnknownNameFails()
    {
        assertFails( JposConst.JPOS_E_NOEXIST, -1, () -> scale.open( "NoSuchScale"));
    }

    @Test
    public void readWeightBeforeClaimFailsAndTheServiceStaysUsable() throws Exception
    {
        device = new DevicePeer( b -> ( "\u0002" + weightReply + "\r").getBytes()).pointAt( "ScaleKg");
        scale.open( "ScaleKg");
        assertFails( JposConst.JPOS_E_NOTCLAIMED, -1, () -> readWeight( 1000));
        scale.claim( 1000);
        scale.setDeviceEnabled( true);
        assertEquals( 1234, readWeight( 1000));
    }

    @Test
    public void readWeightInKilogramsAndPounds() throws Exception
    {
        start( "ScaleKg");
        assertEquals( ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
        assertEquals( 1234, readWeight( 1000));
        scale.close();

        weightReply = "01.23";
        device.pointAt( "ScaleLb");
        scale.open( "ScaleLb");
        scale.claim( 1000);
        scale.setDeviceEnabled( true);
        assertEquals( 1230, readWeight( 1000));
    }

    @Test
    public void automaticWeightUnitFollowsTheDecimals() throws Exception
    {
        weightReply = "02.50";
        start( "ScaleAuto");
        assertEquals( ScaleConst.SCAL_WU_POUND, scale.getWeightUnit());
        assertEquals( 2500, readWeight( 1000));
    }

    @Test
    public void statusRepliesOfReadWeight() throws Exception
    {
        start( "ScaleKg");
        weightReply = "?B";
        assertFails( JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_OVERWEIGHT, () -> readWeight( 1000));
        weightReply = "?D";
        assertFails( JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_UNDER_ZERO, () -> readWeight( 1000));
        weightReply = "?@";
        assertFails( JposConst.JPOS_E_FAILURE, -1, () -> readWeight( 1000));
    }

    @Test
    public void inMotionIsRetriedUntilTheWeightIsSteady() throws Exception
    {
        start( "ScaleKg");
        weightReply = "?A";
        new Thread( () -> {
            try { Thread.sleep( 500); } catch( InterruptedException e) { }
            weightReply = "00.750";
        }).start();
        assertEquals( 750, readWeight( 3000));
        assertTrue( device.received().length() > 3);
    }

    @Test
    public void aDisableDuringReadWeightLeavesTheNextReadWeightWorking() throws Exception
    {
        start( "ScaleKg");
        weightReply = "?A";
        new Thread( () -> {
            try { Thread.sleep( 500); scale.setDeviceEnabled( false); } catch( Exception e) { }
        }).start();
        assertEquals( -1, readWeight( 5000));
        weightReply = "01.234";
        scale.setDeviceEnabled( true);
        assertEquals( 1234, readWeight( 1000));
    }

    @Test
    public void readWeightWithDataEventsOff() throws Exception
    {
        start( "ScaleKg");
        scale.setDataEventEnabled( false);
        assertEquals( 1234, readWeight( 1000));
    }

    @Test
    public void noAnswerIsATimeout() throws Exception
    {
        start( "ScaleKg");
        weightReply = null;
        assertFails( JposConst.JPOS_E_TIMEOUT, -1, () -> readWeight( 100));
    }

    @Test
    public void zeroScaleDoneAndOutsideTheZeroRange() throws Exception
    {
        start( "ScaleKg");
        scale.zeroScale();
        assertTrue( device.received().endsWith( "Z"));
        zeroReply = "?H";
        assertFails( JposConst.JPOS_E_FAILURE, -1, () -> scale.zeroScale());
    }

    @Test
    public void zeroIsNotValidAndReadWeightWaitsForAWeight() throws Exception
    {
        start( "ScaleNoZero");
        weightReply = "00.000";
        assertFails( JposConst.JPOS_E_TIMEOUT, -1, () -> readWeight( 500));
        weightReply = "01.234";
        assertEquals( 1234, readWeight( 1000));
    }

    @Test
    public void dmiInfoReachesTheCimAdapter() throws Exception
    {
        try( CimEntries cim = new CimEntries())
        {
            start( "ScaleDMI");
            scale.close();
            assertTrue( cim.toString(), cim.toString().contains( "CONF_OPENNAME=ScaleDMI"));
            assertTrue( cim.toString(), cim.toString().contains( "DEVICE_WEIGHT_UNIT=kg"));
            assertTrue( cim.toString(), cim.toString().contains( "ItemScale is closed"));
        }
    }
}
