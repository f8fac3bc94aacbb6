/*
 * What RsaKey and SeedKey both supply: an algorithm name and raw key bytes.
 */
package com.soltato.mobile.MagicMRSPhone;

public interface CipherKey
{
    String getAlgorithm();

    byte[] getEncoded();
}
