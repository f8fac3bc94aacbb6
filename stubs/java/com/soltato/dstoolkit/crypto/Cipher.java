/*
 * Stand-in for the maker's DSToolkit cipher: hands on to Java's own cipher ("RSA" is RSA with PKCS#1 v1.5 padding).
 */
package com.soltato.dstoolkit.crypto;

import java.security.GeneralSecurityException;

public final class Cipher
{
    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher)
    {
        this.cipher = cipher;
    }

    public static Cipher getInstance(String algorithm) throws GeneralSecurityException
    {
        return new Cipher(javax.crypto.Cipher.getInstance(algorithm));
    }

    // mode 1 encrypts, 2 decrypts, as in Java's Cipher
    public void init(int mode, PublicKey key) throws GeneralSecurityException
    {
        cipher.init(mode, key.key);
    }

    public byte[] doFinal(byte[] input) throws GeneralSecurityException
    {
        return cipher.doFinal(input);
    }
}
