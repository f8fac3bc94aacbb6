/*
 * Encrypts short messages with an RSA public key using PKCS#1 v1.5 type-2 padding. parseKey must
 * run first: it reads a DER SEQUENCE holding two INTEGERs into modulus and exponent and sets
 * keySize to the modulus length in bytes. encrypt pads the data to keySize bytes, raises it to the
 * exponent modulo the modulus, and left-pads the result with zeros to exactly keySize bytes.
 * readLength passes the size of each header back to its callers through the lengthOffset field.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.security.SecureRandom;

public final class RsaEncryptor
{
    private BigNumber modulus;
    private BigNumber exponent;
    private int keySize;
    private RandomBytes random = new RandomBytes();
    private SecureRandom prng = new SecureRandom();
    private int lengthOffset;

    private final byte[] padMessage(byte[] data, byte prefix) throws DigestStateException
    {
        byte[] padded = new byte[this.keySize];

        // At most keySize - 11 data bytes fit: two header bytes, at least 8 padding bytes and one
        // zero separator. A 128-byte key therefore allows 117 bytes.
        if (data.length > this.keySize - 11) {
            throw new DigestStateException("Message too long");
        }else{
            // Byte 0 stays zero from allocation. The separator at padLength + 2 is also left zero,
            // between the padding at 2..padLength+1 and the data at padLength + 3.
            padded[1] = 2;
            int padLength = this.keySize - 3 - data.length;
            byte[] padding = this.random.nextBytes("setPaddingString".getBytes(), padLength);
            for (int i = 0; i < padLength; i++) {
                // Padding bytes must be nonzero so the first zero after byte 1 marks where the
                // data starts. Any zero is redrawn from prng until it is nonzero.
                while (padding[i] == 0) {
                    padding[i] = (byte)this.prng.nextInt();
                }
            }
            System.arraycopy(padding, 0, padded, 2, padLength);
            System.arraycopy(data, 0, padded, padLength + 3, data.length);

            return padded;
        }
    }

    private final int readLength(byte[] stream, int offset, int code) throws DigestStateException
    {
        // the tag byte
        int index = 1;
        if (stream[(offset + 0)] != (byte)code) {
            throw new DigestStateException("Invalid ASN.1 type");
        }
        // A set high bit means long form, where the low 7 bits count the length bytes that follow;
        // e.g. 0x82 0x01 0x0A gives 266 with a 4-byte header.
        if ((stream[(offset + 1)] & 0x80) != 0) {
            index++;
            int length = stream[(offset + 1)] & 0x7F;
            int returnLength = 0;
            for (int i = 0; i < length; i++) {
                returnLength <<= 8;
                returnLength |= stream[(offset + index++)] & 0xFF;
            }
            this.lengthOffset = index;
            return returnLength;
        }
        // In short form the second byte is the length itself, and the header is 2 bytes.
        index++;
        int returnLength = stream[(offset + 1)] & 0x7F;
        this.lengthOffset = index;
        return returnLength;
    }
    public final void parseKey(byte[] key) throws DigestStateException {
        int offset = 0;
        // 48 is the DER SEQUENCE tag and 2 the INTEGER tag. The outer length must cover exactly
        // the rest of the key array.
        int keyLength = readLength(key, offset, 48);
        offset += this.lengthOffset;
        if (keyLength + offset != key.length) {
            throw new DigestStateException("Invalid ASN.1 data");
        }
        keyLength = readLength(key, offset, 2);
        offset += this.lengthOffset;
        byte[] mod = new byte[keyLength];
        System.arraycopy(key, offset, mod, 0, keyLength);
        this.modulus = new BigNumber(1, mod);

        // keySize comes from the bit length, so an INTEGER's leading zero sign byte does not
        // count; a 1024-bit modulus gives 128.
        this.keySize = ((this.modulus.bitLength() + 7) / 8);
        offset += keyLength;
        keyLength = readLength(key, offset, 2);
        offset += this.lengthOffset;
        mod = new byte[keyLength];
        System.arraycopy(key, offset, mod, 0, keyLength);
        this.exponent = new BigNumber(1, mod);
    }
    public final byte[] encrypt(byte[] data) throws DigestStateException {
        byte[] padded = padMessage(data, (byte)2);
        BigNumber enc = new BigNumber(1, padded);
        byte[] encrypt = enc.modPow(this.exponent, this.modulus).toByteArray();
        byte[] encryptedData = new byte[this.keySize];
        int srcIndex = 0;
        int cnt = encrypt.length;
        // Leading zero bytes from toByteArray are skipped. The rest is right-aligned in a keySize
        // buffer, so a 127-byte result lands at offset 1.
        while (encrypt[srcIndex] == 0) {
            srcIndex++;
            cnt--;
        }
        int destIndex = this.keySize - cnt;
        if (destIndex >= 0) {
            System.arraycopy(encrypt, srcIndex, encryptedData, destIndex, cnt);
            return encryptedData;
        }
        throw new DigestStateException("Encryption fail");
    }
    static
    {
        byte[] sha1 = { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
    }
}
