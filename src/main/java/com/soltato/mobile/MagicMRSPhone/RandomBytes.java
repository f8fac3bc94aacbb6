/*
 * Produces byte strings 20 bytes at a time. Each block is a SHA-1 over the caller's salt, the
 * current time, a running counter, the free heap size and 20 bytes from SecureRandom. The counter
 * starts at a random int and goes up once per block, so consecutive blocks differ even within the
 * same millisecond. nextBytes simply delegates to generateBytes.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.security.SecureRandom;

public final class RandomBytes
{
    private SecureRandom secureRandom;
    private int counter;
    private Sha1Digest digest = new Sha1Digest();
    public RandomBytes()
    {   //system-seeded generator
        this.secureRandom = new SecureRandom();
        //counter
        this.counter = this.secureRandom.nextInt();
    }
    public RandomBytes(long timeSeed)
    {
        this.secureRandom = new SecureRandom();
        this.counter = this.secureRandom.nextInt();
        // setSeed supplements the existing SecureRandom seed rather than replacing it, mixing in
        // the current time plus timeSeed.
        this.secureRandom.setSeed(System.currentTimeMillis() + timeSeed);
    }
    //generate random bytes
    private final byte[] generateBytes(byte[] salt, int length)
    {
        // A length of 0 skips the loop and returns an empty array.
        byte[] bytes = new byte[length];
        int remaining = length;
        int bytesCopied = 0;
        int copySize = 20;
        byte[] timeBytes = new byte[4];
        while (remaining > 0)
        {
            this.digest.reset();
            try
            {
                //salt
                this.digest.update(salt);
                //time_seed : long value of mill second
                long t = System.currentTimeMillis();
                // Only the low 32 bits of the millisecond time enter the hash, most significant
                // byte first.
                timeBytes[0] = (byte)(t >> 24 & 0xFF);
                timeBytes[1] = (byte)(t >> 16 & 0xFF);
                timeBytes[2] = (byte)(t >> 8 & 0xFF);
                timeBytes[3] = (byte)(t & 0xFF);
                this.digest.update(timeBytes);
                //counter
                timeBytes[0] = (byte)(this.counter >>> 24);
                timeBytes[1] = (byte)(this.counter >> 16);
                timeBytes[2] = (byte)(this.counter >> 8);
                timeBytes[3] = (byte)this.counter++;
                this.digest.update(timeBytes);
                //free memory
                System.gc();
                long size = Runtime.getRuntime().freeMemory();
                timeBytes[0] = (byte)(size >> 24 & 0xFF);
                timeBytes[1] = (byte)(size >> 16 & 0xFF);
                timeBytes[2] = (byte)(size >> 8 & 0xFF);
                timeBytes[3] = (byte)(size & 0xFF);
                this.digest.update(timeBytes);
                //seed_value
                byte[] temp = new byte[copySize];
                this.secureRandom.nextBytes(temp);
                this.digest.update(temp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // A request for 45 bytes runs three blocks, copying 20, 20 and then 45 - 40 = 5 bytes;
            // remaining goes 45, 25, 5, -15 and the loop stops.
            System.arraycopy(this.digest.digest(), 0, bytes, bytesCopied, bytesCopied < length - 20 ? copySize : length - bytesCopied);
            remaining -= copySize;
            bytesCopied += copySize;
        }
        return bytes;
    }
    public final byte[] nextBytes(byte[] salt, int length)
    {
        return generateBytes(salt, length);
    }
}
