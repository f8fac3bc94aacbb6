/*
 * Asks a new RandomBytes for length bytes, passing the same fixed byte string on every call.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class RandomSource
{
    public static byte[] generateSeededBlock(int length)
    {
        return new RandomBytes().nextBytes("generateSeededBlock".getBytes(), length);
    }
}
