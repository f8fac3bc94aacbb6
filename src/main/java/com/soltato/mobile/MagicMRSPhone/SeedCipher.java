/*
 * Set the session key and IV before encrypt or decrypt. Each call builds a fresh cipher from those
 * fields, so no CBC state carries between calls.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// SEED in CBC mode with PKCS#5 padding, on the first 16 bytes of the key and of the IV that it is given
public final class SeedCipher
{
    private byte[] sessionKey;
    private byte[] iv;

    public final void setSessionKey(byte[] sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    public final void setIv(byte[] iv)
    {
        this.iv = iv;
    }

    public final byte[] encrypt(byte[] data) throws DigestStateException
    {
        return process(true, data);
    }

    public final byte[] decrypt(byte[] data) throws DigestStateException
    {
        return process(false, data);
    }

    private byte[] process(boolean encrypt, byte[] data) throws DigestStateException
    {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        // Exactly 16 bytes from offset 0 are taken, so key and IV must each hold at least 16
        // bytes; further bytes are ignored.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(sessionKey, 0, 16), iv, 0, 16));
        // Room for a padding block is counted, so 33 bytes encrypt to 48; on decrypt this is only
        // an upper bound, hence the final copy.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try
        {
            length += cipher.doFinal(out, length);
        }
        catch (InvalidCipherTextException e)
        {
            // A bad padding block on decrypt is rethrown as DigestStateException with Bouncy
            // Castle's message.
            throw new DigestStateException(e.getMessage());
        }
        return Arrays.copyOf(out, length);
    }
}
