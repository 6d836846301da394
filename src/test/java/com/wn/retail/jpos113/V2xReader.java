package com.wn.retail.jpos113;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/**
 * Answers the V2X reader's commands as the reader does, for a HidPeer: a command report
 * 02 LENhi LENlo 'C' c1 c2 params gets one report RID LENhi LENlo 'P' c1 c2 RES1 RES2 data,
 * zero padded to the size its report id gives (0x42 12, 0x43 20, 0x44 36, 0x45 76, 0x46 140,
 * 0x47 268 bytes). The cancel 01 00 01 'E' gets 41 00 01 'E'. Each command is recorded as its
 * text ("C10", "C6p7", "E").
 */
class V2xReader implements Function<byte[], byte[][]>
{
    private static final int[] SIZES = { 12, 20, 36, 76, 140, 268 };

    final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
    /** RES of the status command C10: "00" no card, "02" a card in the reader */
    volatile String status = "00";
    /** the tracks' texts; "" reads as an empty track */
    final String[] tracks = { "", "", "" };

    public byte[][] apply( byte[] command)
    {
        String text = new String( command, 3, command.length - 3, StandardCharsets.ISO_8859_1);
        commands.add( text);
        if( text.equals( "E"))
        {
            return new byte[][] { { 0x41, 0, 1, 'E' } };
        }
        if( text.startsWith( "C91"))
        {
            return new byte[0][];
        }
        String res = "00";
        String data = "";
        switch( text.substring( 1, 3))
        {
            case "10": res = status; break;
            case "11": data = "0000000000000"; break;
            case "L0": data = "000000000000"; break;
            case "V0": data = repeat( '1', 64); break;
            case "V1": case "V2": data = repeat( '1', 24); break;
            case "N0": data = repeat( '0', 30); break;
            case "u0": data = "000000100220" + repeat( '0', 19); break;
            case "Q0": data = "0003"; break;
            case "M0": data = "00000384" + repeat( '0', 136); break;
            case "30": case "31": case "41": status = "00"; break;
            case "6p": data = trackData(); break;
            default: break;
        }
        return new byte[][] { reply( 'P', text.substring( 1, 3), res, data) };
    }

    static String repeat( char c, int n)
    {
        return new String( new char[n]).replace( '\0', c);
    }

    /** Three tracks: '7', the error codes ("45" for an empty track), the lengths, the texts. */
    private String trackData()
    {
        StringBuilder data = new StringBuilder( "7");
        for( String t : tracks) data.append( t.isEmpty() ? "45" : "00");
        for( String t : tracks) data.append( String.format( "%03d", t.length()));
        for( String t : tracks) data.append( t);
        return data.toString();
    }

    static byte[] reply( char idn, String cmd, String res, String data)
    {
        int len = 5 + data.length();
        int r = 0;
        while( SIZES[r] < len + 3) r++;
        byte[] report = new byte[SIZES[r]];
        report[0] = (byte) ( 0x42 + r);
        report[1] = (byte) ( len >> 8);
        report[2] = (byte) len;
        byte[] rest = ( idn + cmd + res + data).getBytes( StandardCharsets.ISO_8859_1);
        System.arraycopy( rest, 0, report, 3, rest.length);
        return report;
    }
}
