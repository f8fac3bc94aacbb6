/*
 * Compares Sha1Digest and MacEngine with Java's MessageDigest and Mac at lengths around SHA-1's
 * 64-byte block. Data lengths cross 55 to 56, where padding spills into a second block. HMAC key
 * lengths cross 63 to 65, past which HMAC hashes the key first.
 */
package com.soltato.mobile.MagicMRSPhone;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DigestTest
{
    private static byte[] bytes(int length)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values follow the index, so a byte dropped, doubled or misplaced changes the digest.
            data[i] = (byte)(i * 7 + 1);
        }
        return data;
    }

    @Test
    public void sha1MatchesJavaAroundTheBlockEdge() throws Exception
    {
        for (int length = 0; length <= 140; length++) {
            byte[] data = bytes(length);
            assertArrayEquals("length " + length, MessageDigest.getInstance("SHA-1").digest(data), Sha1Digest.hash(data));
        }
    }

    @Test
    public void hmacSha1MatchesJavaForKeysAndDataAroundTheBlockEdge() throws Exception
    {
        for (int keyLength : new int[] { 1, 20, 63, 64, 65, 100 }) {
            for (int length : new int[] { 0, 1, 55, 56, 63, 64, 65, 128 }) {
                byte[] key = bytes(keyLength);
                byte[] data = bytes(length);
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key, "HmacSHA1"));
                MacEngine engine = MacEngine.getInstance("HmacSHA1");
                engine.init(key);
                assertArrayEquals("key " + keyLength + ", data " + length, mac.doFinal(data), engine.doFinal(data));
            }
        }
    }
}
