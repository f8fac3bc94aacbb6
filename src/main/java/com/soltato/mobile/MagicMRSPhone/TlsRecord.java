/*
 * Frames and reads the channel's records. readRecord returns header and body in one array, the
 * layout frameRecord builds, so callers can hash a whole record or take its body from offset 7.
 * frameShortRecord gives the handshake-message framing that frameRecord then wraps.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// record: type, version 2.1, 4-byte length, body; handshake message: type, 4-byte length, body
public class TlsRecord
{
    public static byte[] readRecord(InputStream in) throws IOException
    {
        byte[] header = in.readNBytes(7);
        // readNBytes returns fewer bytes only at end of stream, so a short header means the peer
        // closed mid-record.
        if (header.length != 7) {
            throw new EOFException("record header is cut short");
        }
        // The length sits in header bytes 3 to 6, after type and version; a 5-byte body makes a
        // 12-byte record.
        int length = MacEngine.readInt(header, 3, 4);
        byte[] body = in.readNBytes(length);
        if (body.length != length) {
            throw new EOFException("record body is cut short");
        }
        return concatArrays(header, body);
    }

    public static byte[] frameRecord(int type, byte[] body)
    {
        return concatArrays(new byte[] { (byte)type, 2, 1 }, concatArrays(MacEngine.intToBytes(body.length), body));
    }

    public static byte[] frameShortRecord(int type, byte[] body)
    {
        return concatArrays(new byte[] { (byte)type }, concatArrays(MacEngine.intToBytes(body.length), body));
    }

    public static byte[] concatArrays(byte[] first, byte[] second)
    {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean arraysEqual(byte[] first, byte[] second)
    {
        return Arrays.equals(first, second);
    }
}
