/*
 * Converts a long into 8 bytes, least significant first; e.g. 0x0102 gives {2, 1, 0, 0, 0, 0, 0,
 * 0}.
 */
package com.soltato.mobile.MagicMRSPhone;

public class ByteUtil
{
    public static byte[] toBytes(long value)
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            bytes[i] = (byte)value;
            value >>= 8;
        }
        return bytes;
    }
}
