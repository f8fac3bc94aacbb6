/*
 * Stand-in for the maker's DSToolkit public key: a DER public key (X.509 SubjectPublicKeyInfo) read by Java's KeyFactory.
 */
package com.soltato.dstoolkit.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public final class PublicKey
{
    final java.security.PublicKey key;

    // keySize is the caller's statement of the key's size; the key itself tells it
    public PublicKey(String algorithm, String keySize, byte[] encoded) throws GeneralSecurityException
    {
        this.key = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
    }
}
