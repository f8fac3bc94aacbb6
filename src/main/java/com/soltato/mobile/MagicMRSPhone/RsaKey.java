/*
 * Stores the bytes unchecked, so a malformed key fails only when a cipher parses it; the algorithm
 * is always RSA.
 */
package com.soltato.mobile.MagicMRSPhone;

// RSA public key: DER SEQUENCE of modulus and exponent, as RsaEncryptor.parseKey reads it
public final class RsaKey implements CipherKey
{
    private byte[] encoded;

    public RsaKey(byte[] encoded)
    {
        this.encoded = encoded;
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public byte[] getEncoded()
    {
        return encoded;
    }
}
