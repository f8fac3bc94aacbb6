/*
 * Checks AsymEncrypt against Java's RSA. Text encrypted with a fresh 1024-bit key's X.509 encoding
 * must decrypt with the private key. Bytes that are not a key must yield null, not an exception.
 */
package com.soltato.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;

public class DS_RSAEncryptTest
{
    @Test
    public void ciphertextDecryptsWithThePrivateKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();

        byte[] cipherText = DS_RSAEncrypt.AsymEncrypt(pair.getPublic().getEncoded(), "hello".getBytes());

        // Decrypting under PKCS1Padding shows that AsymEncrypt pads as PKCS#1 v1.5.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals("hello".getBytes(), rsa.doFinal(cipherText));
    }

    @Test
    public void aKeyThatIsNotAKeyGivesNull()
    {
        assertNull(DS_RSAEncrypt.AsymEncrypt("not a key".getBytes(), "hello".getBytes()));
    }
}
