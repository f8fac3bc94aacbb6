/*
 * Checks CipherWrapper's two supported transforms. SEED in CBC with PKCS5 padding must round-trip
 * a three-block text. RSA with NONE/NoPadding must give a ciphertext that Java's PKCS#1 decryption
 * opens. Each other name must fail with its own exception type.
 */
package com.soltato.mobile.MagicMRSPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class CipherWrapperTest
{
    @Test
    public void seedCbcEncryptsAndDecryptsBack() throws Exception
    {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        byte[] text = "a text longer than one SEED block".getBytes();

        CipherWrapper encryptor = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
        // CipherWrapper encrypts on mode 2 and decrypts on mode 1, the reverse of
        // javax.crypto.Cipher's ENCRYPT_MODE and DECRYPT_MODE.
        encryptor.init(2, new SeedKey("SEED", key, iv));
        byte[] cipherText = encryptor.doFinal(text);
        // The 33-byte text pads up to three 16-byte SEED blocks: 48 bytes.
        assertEquals(48, cipherText.length);
        assertFalse(Arrays.equals(Arrays.copyOf(text, 16), Arrays.copyOf(cipherText, 16)));

        CipherWrapper decryptor = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
        decryptor.init(1, new SeedKey("SEED", key, iv));
        assertArrayEquals(text, decryptor.doFinal(cipherText));
    }

    @Test
    public void rsaOutputDecryptsWithJavaPkcs1() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // parsePublicKey strips the SubjectPublicKeyInfo wrapper, leaving the modulus and exponent
        // SEQUENCE that RsaKey holds.
        byte[] rsaKey = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()).parsePublicKey().getEncoded();

        CipherWrapper cipher = CipherWrapper.getInstance("RSA/NONE/NoPadding");
        cipher.init(2, new RsaKey(rsaKey));
        byte[] cipherText = cipher.doFinal("premaster".getBytes());

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Decrypting under PKCS1Padding shows that this mode pads as PKCS#1 v1.5 in spite of the
        // NoPadding name.
        assertArrayEquals("premaster".getBytes(), rsa.doFinal(cipherText));
    }

    @Test
    public void getInstanceRefusesWhatItDoesNotSupport()
    {
        // A name without three parts, an unknown algorithm, SEED outside CBC and RSA with a
        // padding other than NoPadding each throw a different exception type.
        assertThrows(IllegalArgumentException.class, () -> CipherWrapper.getInstance("SEED"));
        assertThrows(UnsupportedAlgorithmException.class, () -> CipherWrapper.getInstance("AES/CBC/PKCS5Padding"));
        assertThrows(CryptoException.class, () -> CipherWrapper.getInstance("SEED/ECB/PKCS5Padding"));
        assertThrows(EncryptionException.class, () -> CipherWrapper.getInstance("RSA/NONE/PKCS1Padding"));
    }
}
