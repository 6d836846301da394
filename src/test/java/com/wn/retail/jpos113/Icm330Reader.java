package com.wn.retail.jpos113;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Answers the ICM330's commands as the reader does, for a HidPeer: a command report
 * 02 LENhi LENlo 'C' CM PM data gets 01 LENhi LENlo 'P'|'N' CM PM RES1 RES2 payload, split into
 * 64-byte reports (each after the first starts with the report id again).
 */
class Icm330Reader implements Function<byte[], byte[][]>
{
    /** RES1 RES2 of the status command: "00" no card, "37" card in, locked */
    volatile String status = "00";
    final String[] tracks = { "", "", "" };
    /** The negative answer code of a track ("21": read error), or null */
    final String[] trackErrors = new String[3];
    /** The performance log's magnetic head passes (bytes 8 to 11, big-endian) */
    volatile int headPasses = 0x0180;

    public byte[][] apply( byte[] command)
    {
        String cm = "" + (char) command[4] + (char) command[5];
        String payload = "";
        String result = "00";
        char idn = 'P';
        switch( cm)
        {
            case "0@":
                payload = "1110000000ABCD";
                break;
            case "10":
                result = status;
                break;
            case "21": case "22": case "23":
                int track = command[5] - '1';
                if( null != trackErrors[track])
                {
                    idn = 'N';
                    result = trackErrors[track];
                }
                payload = tracks[track];
                break;
            case "68":
                payload = "FWDESC120301 0102 ICM330.BIN  ";
                break;
            case "f0":
                char[] log = new char[133];
                log[10] = (char) ( headPasses >> 8 & 0xff);
                log[11] = (char) ( headPasses & 0xff);
                payload = new String( log);
                break;
            default:
                payload = "REV-0001";
        }
        int len = 5 + payload.length();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write( 1);
        message.write( len >> 8);
        message.write( len & 0xff);
        byte[] rest = ( idn + "" + (char) command[4] + (char) command[5] + result + payload).getBytes( StandardCharsets.ISO_8859_1);
        message.write( rest, 0, rest.length);
        byte[] all = message.toByteArray();
        // the first report holds 64 message bytes, each further one 63
        int reports = 1 + ( all.length - 2) / 63;
        byte[][] answer = new byte[reports][64];
        System.arraycopy( all, 0, answer[0], 0, Math.min( 64, all.length));
        for( int r = 1, from = 64; r < reports; r++, from += 63)
        {
            answer[r][0] = 1;
            System.arraycopy( all, from, answer[r], 1, Math.min( 63, all.length - from));
        }
        return answer;
    }
}
