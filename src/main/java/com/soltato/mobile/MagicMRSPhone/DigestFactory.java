/*
 * Only the exact name "SHA1" gets a new Sha1Digest; any other, "SHA-1" included, throws
 * UnsupportedAlgorithmException.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class DigestFactory
{
    public static Sha1Digest getInstance(String algorithm) throws UnsupportedAlgorithmException
    {
        if (!algorithm.equals("SHA1")) {
            throw new UnsupportedAlgorithmException(algorithm + "is not works.");
        }
        return new Sha1Digest();
    }
}
