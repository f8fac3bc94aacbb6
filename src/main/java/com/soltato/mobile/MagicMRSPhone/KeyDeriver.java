/*
 * Expands a premaster secret and two nonces into two 16-byte keys and four IVs using SHA-1.
 * deriveKeys hashes the labels "A", "BB" and "CCC", each joined with premaster, clientRandom and
 * serverNonce, to build the material array. Both keys come from its first 32 bytes. The first 16
 * bytes of each IV are the SHA-1 of a 5-byte slice, or of an earlier IV joined with the nonces.
 * When mode equals ProtocolConstants.version, the IV arrays are 32 bytes and their second halves
 * come from further slices of material.
 */
package com.soltato.mobile.MagicMRSPhone;

final class KeyDeriver
{
    byte[] keyA;
    byte[] keyB;
    byte[] ivA;
    byte[] ivB;
    byte[] ivC;
    byte[] ivD;
    byte[] material;
    private int mode = 1;

    KeyDeriver()
    {
        // the extended IVs of deriveKeys take 32 bytes
        int ivLength = this.mode == ProtocolConstants.version ? 32 : 16;
        this.keyA = new byte[16];
        this.keyB = new byte[16];
        this.ivA = new byte[ivLength];
        this.ivB = new byte[ivLength];
        this.ivC = new byte[ivLength];
        this.ivD = new byte[ivLength];
    }
    final void deriveKeys(byte[] clientRandom, byte[] serverNonce, byte[] premaster) throws Exception
    {
        // The returned instance is not kept; all hashing goes through the static Sha1Digest.hash.
        DigestFactory.getInstance("SHA1");
        byte[] key1 = Sha1Digest.hash(TlsRecord.concatArrays(TlsRecord.concatArrays(TlsRecord.concatArrays("A".getBytes(), premaster),clientRandom),serverNonce));
        byte[] key2 = Sha1Digest.hash(TlsRecord.concatArrays(TlsRecord.concatArrays(TlsRecord.concatArrays("BB".getBytes(), premaster),clientRandom),serverNonce));
        byte[] key3 = Sha1Digest.hash(TlsRecord.concatArrays(TlsRecord.concatArrays(TlsRecord.concatArrays("CCC".getBytes(), premaster),clientRandom),serverNonce));

        // The three hashes are concatenated in order. keyA takes bytes 0-15 and keyB bytes 16-31,
        // and the IV seeds are read starting at 32, 37, 42, 47, 52 and 56.
        this.material = TlsRecord.concatArrays(TlsRecord.concatArrays(key1,key2),key3);
        System.arraycopy(this.material, 0, this.keyA, 0, 16);
        System.arraycopy(this.material, 16, this.keyB, 0, 16);
        byte[] clientIV = new byte[5];
        System.arraycopy(this.material, 16 + 16, clientIV, 0, 5);

        DigestFactory.getInstance("SHA1");
        clientIV = Sha1Digest.hash(clientIV);
        // Only 16 of the hash bytes are kept, which fills the first half of a 32-byte IV.
        System.arraycopy(clientIV, 0, this.ivA, 0, 16);

        byte[] serverIV = new byte[5];
        System.arraycopy(this.material, 37, serverIV, 0, 5);
        serverIV = Sha1Digest.hash(serverIV);
        System.arraycopy(serverIV, 0, this.ivB, 0, 16);

        // combinedKey = ivA + clientRandom + serverNonce
        byte[] combinedKey = TlsRecord.concatArrays(TlsRecord.concatArrays(this.ivA,clientRandom),serverNonce);
        serverIV = Sha1Digest.hash(combinedKey);
        System.arraycopy(serverIV, 0, this.ivC, 0, 16);

        // ivD chains from ivB the same way ivC chains from ivA. Both hash the whole IV array, so
        // with 32-byte IVs the second halves are still zero when they are hashed here.
        combinedKey = TlsRecord.concatArrays(TlsRecord.concatArrays(this.ivB,clientRandom),serverNonce);
        clientIV = Sha1Digest.hash(combinedKey);
        System.arraycopy(clientIV, 0, this.ivD, 0, 16);

        if (this.mode == ProtocolConstants.version)
        {
            byte[] ivSeed = new byte[5];
            System.arraycopy(this.material, 42, ivSeed, 0, 5);
            clientIV = Sha1Digest.hash(ivSeed);
            System.arraycopy(clientIV, 0, this.ivA, 16, 16);

            System.arraycopy(this.material, 47, ivSeed, 0, 5);
            clientIV = Sha1Digest.hash(ivSeed);
            System.arraycopy(clientIV, 0, this.ivB, 16, 16);

            // only the first four bytes are replaced; the fifth is kept from the previous copy
            System.arraycopy(this.material, 52, ivSeed, 0, 4);
            clientIV = Sha1Digest.hash(ivSeed);
            System.arraycopy(clientIV, 0, this.ivC, 16, 16);

            System.arraycopy(this.material, 56, ivSeed, 0, 4);
            clientIV = Sha1Digest.hash(ivSeed);
            System.arraycopy(clientIV, 0, this.ivD, 16, 16);
        }
    }
}
