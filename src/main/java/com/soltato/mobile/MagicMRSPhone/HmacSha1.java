/*
 * Computes HMAC-SHA1 with one Sha1Digest that is reused for both the inner and the outer hash.
 * Calls must run init, then any number of update calls, then doFinal. init already feeds the inner
 * pad, so update appends message bytes to the inner hash. doFinal finishes the inner hash,
 * restarts the digest with the outer pad and the inner result, and clears the initialized flag, so
 * each new message needs init again.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class HmacSha1
{
    private Sha1Digest digest;

    private byte[] innerPad;

    private byte[] outerPad;

    private boolean initialized = false;

    public HmacSha1()
    {
        this.digest = new Sha1Digest();

        this.innerPad = new byte[64];
        this.outerPad = new byte[64];

        this.digest.reset();
    }

    public final void init(byte[] innerKey) throws DigestStateException
    {
        byte[] keyBlock = new byte[64];

        // a null key leaves the key block all zero
        if (innerKey != null)
        {
            // Keys longer than the 64-byte block are hashed first, leaving the hash followed by
            // zero bytes. Shorter keys are zero-padded to 64 bytes.
            if (innerKey.length > 64)
            {
                byte[] temp = Sha1Digest.hash(innerKey);
                System.arraycopy(temp, 0, keyBlock, 0, temp.length);
            }
            else {
                System.arraycopy(innerKey, 0, keyBlock, 0, innerKey.length);
            }
        }

        for (int i = 0; i < 64; i++)
        {
            //innerKey_XOR_0x36
            this.innerPad[i] = (byte)(keyBlock[i] ^ 0x36);
            //innerKey_XOR_0x5c
            this.outerPad[i] = (byte)(keyBlock[i] ^ 0x5C);
        }
        //inner_H(K_XOR_ipad,text)
        this.digest.update(this.innerPad);
        this.initialized = true;
    }
    //text
    public final void update(byte[] data) throws DigestStateException
    {

        if (!this.initialized) {
            throw new DigestStateException("SHA1_HMAC is not initialized.");
        }
        this.digest.update(data);
    }
    public final byte[] doFinal() throws DigestStateException
    {
        //inner_Hash
        byte[] temp = this.digest.digest();
        // The inner hash has already been taken, so the reset only clears the state the outer hash
        // will reuse.
        this.digest.reset();
        //K_XOR_opad
        this.digest.update(this.outerPad);
        //outer_H(K_XOR_opad,inner_Hash)
        this.digest.update(temp);
        this.initialized = false;
        return this.digest.digest();
    }
}
