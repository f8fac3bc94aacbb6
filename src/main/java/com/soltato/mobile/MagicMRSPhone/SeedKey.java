/*
 * Carries key bytes and an IV for a SEED cipher; keyData is what getEncoded returns, while iv has
 * no getter and is read from within the package.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class SeedKey implements CipherKey
{
    private String algorithm;
    byte[] keyData;
    byte[] iv;

    public SeedKey(String algorithm, byte[] keyData, byte[] iv)
    {
        this.algorithm = algorithm;
        this.keyData = keyData;
        this.iv = iv;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public byte[] getEncoded()
    {
        return keyData;
    }
}
