/*
 * Runs a client handshake over a pair of streams, then protects application records with the keys
 * that handshake derives. performHandshake drives a fixed order of steps. It sends a ClientHello,
 * parses the ServerHello into the server nonce, random and certificate, and sends a
 * ClientKeyExchange, which also builds the KeyDeriver parameters. Last, it checks the server's
 * Finished hash and MAC. The three framed handshake records are kept in fields because the
 * Finished check hashes them. encryptRecord uses keyA/ivA/ivC outbound and decryptRecord uses
 * keyB/ivB/ivD inbound, and both work only after a completed handshake.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.InputStream;
import java.io.OutputStream;

public final class HandshakeClient
{

    private static boolean initialized = false;
    /**
     * Written as byte 20 of the ClientHello body; only 1 and 2 are encoded, and any other value
     * leaves that byte 0.
     */
    private int helloVariant;
    private byte clientRandom[];
    /**
     * Bytes 12..31 of the ServerHello; fed to key derivation together with clientRandom and the
     * premaster.
     */
    private byte serverNonce[];
    /**
     * Bytes 32..51 of the ServerHello; sent back as the first 20 bytes of the ClientKeyExchange
     * payload and of every encrypted record.
     */
    private byte serverRandom[];
    /**
     * Exact framed records as sent or received; the Finished check hashes each one, so they must
     * stay byte-for-byte the wire data.
     */
    private byte clientHelloMessage[];
    private byte serverHelloMessage[];
    private byte clientKeyExchangeMessage[];
    private CertificateDer cpCertificate;
    /**
     * Static, so the constructor's reset to null affects every instance.
     */
    private static CertificateDer certificateChain[];
    /**
     * Null until buildClientKeyExchange succeeds; encryptRecord and decryptRecord test it to
     * refuse use before the handshake.
     */
    private KeyDeriver securityParameters;
    /**
     * Static and shared: each ServerHello that carries an extra certificate replaces it for all
     * instances, and one without leaves the previous value.
     */
    private static CertificateDer extraCertificate;

    public HandshakeClient()
    {
        helloVariant = 1;
        certificateChain = null;
    }

    public final void performHandshake(InputStream in, OutputStream out)
        throws Exception
    {
        byte message[] = buildClientHello();
        out.write(message, 0, message.length);
        out.flush();
        // Reads one whole record; the parse below indexes into it at fixed offsets.
        message = TlsRecord.readRecord(in);
        // ServerHello: nonce, random, CP certificate and optional extra certificate
        try
        {
            byte nonce[] = new byte[20];
            byte random[] = new byte[20];
            // Stored before any check, so it is replaced even when the parse then fails.
            serverHelloMessage = message;
            if(message[0] != 22)
                throw new Exception("Content type is not HandShake Message - " + message[0]);
            if(message[7] != 2)
                throw new Exception("HandShake Message type is not ServerHello Message - " + message[7]);
            // Layout: type at 0, handshake type at 7, nonce 12..31, random 32..51, then a 2-byte
            // certificate length at 52 and the certificate from 54.
            System.arraycopy(message, 12, nonce, 0, 20);
            System.arraycopy(message, 32, random, 0, 20);
            byte cpCertLength[] = new byte[2];
            System.arraycopy(message, 52, cpCertLength, 0, 2);
            int certLen = MacEngine.readInt(cpCertLength, 0, cpCertLength.length);
            if(certLen == 0)
                throw new Exception("CP Cert is null.");
            byte certBuf[] = new byte[certLen];
            System.arraycopy(message, 54, certBuf, 0, certLen);
            // Example: a 300-byte certificate fills 54..353, so the extra-certificate length sits
            // at 354..355 and its bytes start at 356.
            int p = 54 + certLen;
            byte extraLengthEnc[] = new byte[2];
            System.arraycopy(message, p, extraLengthEnc, 0, 2);
            int extraLen = MacEngine.readInt(extraLengthEnc, 0, extraLengthEnc.length);
            p += 2;
            byte extraCertBuf[] = null;
            if(extraLen > 0)
            {
                extraCertBuf = new byte[extraLen];
                System.arraycopy(message, p, extraCertBuf, 0, extraLen);
            }
            // Nonce and random are assigned only after every read succeeded, so a failed parse
            // leaves the earlier values.
            serverNonce = nonce;
            serverRandom = random;
            if(extraCertBuf != null)
                extraCertificate = new CertificateDer(extraCertBuf);
            cpCertificate = new CertificateDer(certBuf);
        }
        catch(Exception e)
        {
            // Any failure, including an index out of bounds on a short record, is rethrown with a
            // step prefix and only the original message.
            throw new Exception("[ServerHello] " + e.getMessage());
        }
        // Must follow the ServerHello parse, because it needs cpCertificate, serverRandom and
        // serverNonce.
        message = buildClientKeyExchange();
        out.write(message, 0, message.length);
        out.flush();
        message = TlsRecord.readRecord(in);
        // Finished: 20-byte handshake hash followed by its 20-byte HMAC
        try
        {
            if(message[0] != 22)
                throw new Exception("Content type is not HandShake Message - " + message[0]);
            if(message[7] != 20)
                throw new Exception("HandShake Message type is not Finished Message - " + message[7]);
            byte finLengthEnc[] = new byte[4];
            // 4-byte body length at offset 8, encrypted body from offset 12.
            System.arraycopy(message, 8, finLengthEnc, 0, 4);
            int finLength = MacEngine.readInt(finLengthEnc, 0, finLengthEnc.length);
            byte finData[] = new byte[finLength];
            System.arraycopy(message, 12, finData, 0, finLength);
            // Same inbound key pair and cipher mode 1 as decryptRecord.
            SeedKey keyparams = new SeedKey("SEED", securityParameters.ivB, securityParameters.ivD);
            CipherWrapper cipher = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
            cipher.init(1, keyparams);
            message = cipher.doFinal(finData);
            // The decrypted body must be exactly 40 bytes: a 20-byte hash, then a 20-byte HMAC of
            // it.
            if(message.length != 40)
                throw new Exception("Fragment Body size is incorrect.");
            byte hashA[] = new byte[20];
            System.arraycopy(message, 0, hashA, 0, 20);
            DigestFactory.getInstance("SHA1");
            byte hashedClient[] = Sha1Digest.hash(clientHelloMessage);
            byte hashedServer[] = Sha1Digest.hash(serverHelloMessage);
            byte hashedExchange[] = Sha1Digest.hash(clientKeyExchangeMessage);
            // Expected hash is SHA-1 over material, then the SHA-1 of each stored handshake record
            // in send order, then ServerRecord.MARKER_BYTES.
            byte hash[] = TlsRecord.concatArrays(securityParameters.material, hashedClient);
            hash = TlsRecord.concatArrays(hash, hashedServer);
            hash = TlsRecord.concatArrays(hash, hashedExchange);
            hash = TlsRecord.concatArrays(hash, ServerRecord.MARKER_BYTES);
            hash = Sha1Digest.hash(hash);
            if(!TlsRecord.arraysEqual(hash, hashA))
                throw new Exception("Hash value is not valid");
            byte hmacA[] = new byte[20];
            System.arraycopy(message, 20, hmacA, 0, 20);
            MacEngine hasher = MacEngine.getInstance("HmacSHA1");
            // The MAC is checked over the locally computed hash, which by now equals the received
            // one.
            hasher.init(securityParameters.keyB);
            byte calc[] = hasher.doFinal(hash);
            if(!TlsRecord.arraysEqual(hmacA, calc))
                throw new Exception("Mac value is not valid");
        }
        catch(Exception e)
        {
            throw new Exception("[Finished] " + e.getMessage());
        }
    }

    private byte[] buildClientHello()
        throws Exception
    {
        try
        {
            // Body is 20 random bytes, the variant byte and a trailing zero.
            byte helloBody[] = new byte[22];
            byte nonce[] = RandomSource.generateSeededBlock(20);
            System.arraycopy(nonce, 0, helloBody, 0, 20);
            if(helloVariant == 1)
                helloBody[20] = 1;
            else
            if(helloVariant == 2)
                helloBody[20] = 2;
            helloBody[21] = 0;
            byte assembledHello[] = TlsRecord.frameShortRecord(1, helloBody);
            // frameShortRecord must add exactly 5 bytes to the 22-byte body; any other length
            // aborts.
            if(assembledHello.length != 27)
                throw new Exception("Fail to generate CLIENT_HELLO message");
            byte message[] = TlsRecord.frameRecord(22, assembledHello);
            // Both fields are set only on success; clientRandom later feeds key derivation and the
            // framed record feeds the Finished hash.
            clientHelloMessage = message;
            clientRandom = nonce;
            return message;
        }
        catch(Exception e)
        {
            throw new Exception("[ClientHello] " + e.getMessage());
        }
    }

    public final CertificateDer getCpCertificate()
    {
        return cpCertificate;
    }

    private byte[] buildClientKeyExchange()
        throws Exception
    {
        try
        {
            // 46 random bytes form the premaster secret, encrypted with no padding under the
            // public key of the certificate from the ServerHello.
            byte premaster[] = RandomSource.generateSeededBlock(46);
            CipherWrapper cipher = CipherWrapper.getInstance("RSA/NONE/NoPadding");
            RsaKey rsa = new RsaKey(cpCertificate.getPublicKey());
            cipher.init(2, rsa);
            byte encrypted[] = cipher.doFinal(premaster);
            // Payload is serverRandom followed by the ciphertext; for example, a 128-byte
            // ciphertext gives a 148-byte payload.
            byte payload[] = new byte[20 + encrypted.length];
            System.arraycopy(serverRandom, 0, payload, 0, 20);
            System.arraycopy(encrypted, 0, payload, 20, encrypted.length);
            byte record[] = TlsRecord.frameShortRecord(16, payload);
            byte fullRecord[] = TlsRecord.frameRecord(22, record);
            clientKeyExchangeMessage = fullRecord;
            // Keys are derived only after the record is built; if an earlier step throws,
            // securityParameters keeps its previous value.
            securityParameters = new KeyDeriver();
            securityParameters.deriveKeys(clientRandom, serverNonce, premaster);
            return fullRecord;
        }
        catch(Exception e)
        {
            throw new Exception("[ClientKeyExchange] " + e.getMessage());
        }
    }

    /**
     * Appends an HMAC-SHA1 under keyA to the plaintext, encrypts both with ivA/ivC in cipher mode
     * 2, prefixes the 20-byte serverRandom and frames the result as record type 23.
     */
    public final byte[] encryptRecord(byte plaintext[])
        throws Exception
    {
        MacEngine hasher = MacEngine.getInstance("HmacSHA1");
        if(securityParameters == null || securityParameters.keyA == null)
        {
            throw new Exception("SecurityParameter is null. At first, start handshake.");
        } else
        {
            hasher.init(securityParameters.keyA);
            byte signature[] = hasher.doFinal(plaintext);
            byte withHash[] = TlsRecord.concatArrays(plaintext, signature);
            CipherWrapper cipher = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
            SeedKey key = new SeedKey("SEED", securityParameters.ivA, securityParameters.ivC);
            cipher.init(2, key);
            byte ciphertext[] = cipher.doFinal(withHash);
            // The serverRandom prefix lies outside the ciphertext; inbound records handled by
            // decryptRecord carry no such prefix.
            byte prefixed[] = TlsRecord.concatArrays(serverRandom, ciphertext);
            return TlsRecord.frameRecord(23, prefixed);
        }
    }

    /**
     * Checks the 7-byte header (type 23, bytes 2 and 1, then a 4-byte body length at offset 3). It
     * then decrypts with ivB/ivD and verifies the trailing HMAC under keyB before returning the
     * content.
     */
    public final byte[] decryptRecord(byte recordBytes[])
        throws Exception
    {
        if(securityParameters == null || securityParameters.ivB == null || securityParameters.ivD == null || securityParameters.keyB == null)
            throw new Exception("SecurityParameter is null. At first, start handshake.");
        if(recordBytes[0] != 23)
            throw new Exception("invalid record type[" + recordBytes[0] + "]");
        if(recordBytes[1] != 2)
            throw new Exception("invalid ver[" + recordBytes[1] + "]");
        if(recordBytes[2] != 1)
            throw new Exception("invalid ver[" + recordBytes[2] + "]");
        int bodyLength = MacEngine.readInt(recordBytes, 3, 4);
        // The array must hold exactly the header plus the declared body; for example, a body
        // length of 48 needs 55 bytes.
        if(recordBytes.length != bodyLength + 7)
            throw new Exception("invalid cipherText");
        byte ciphertext[] = new byte[bodyLength];
        System.arraycopy(recordBytes, 7, ciphertext, 0, bodyLength);
        CipherWrapper cipher = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
        SeedKey key = new SeedKey("SEED", securityParameters.ivB, securityParameters.ivD);
        cipher.init(1, key);
        ciphertext = cipher.doFinal(ciphertext);
        // decrypted body is content followed by a 20-byte HMAC
        byte content[] = new byte[ciphertext.length - 20];
        byte mac[] = new byte[20];
        System.arraycopy(ciphertext, 0, content, 0, ciphertext.length - 20);
        System.arraycopy(ciphertext, ciphertext.length - 20, mac, 0, 20);
        MacEngine signer = MacEngine.getInstance("HmacSHA1");
        signer.init(securityParameters.keyB);
        byte calc[] = signer.doFinal(content);
        // On a MAC mismatch the decrypted content is discarded and nothing is returned.
        if(!TlsRecord.arraysEqual(mac, calc))
        {
            throw new Exception("Record Mac Invalid");
        } else
        {
            return content;
        }
    }

}
