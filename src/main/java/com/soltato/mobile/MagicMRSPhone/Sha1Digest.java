/*
 * Computes SHA-1 incrementally. update packs input into a 64-byte buffer and compresses each full
 * block into the five-word state. digest pads the tail with 0x80, zeros and the 64-bit bit count,
 * then serializes the state. The result is cached, and update then throws DigestStateException
 * until reset runs; hash does the whole sequence on one array with a fresh instance.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class Sha1Digest
{

    /**
     * 0x80 followed by 63 zeros; digest copies slices of it as padding.
     */
    private final byte[] padding;
    /**
     * Total input length in bits, written big-endian into the final block.
     */
    private long bitCount;
    private byte[] digestValue;
    /**
     * Count of bytes held in buffer, 0..64; update may leave a full block pending.
     */
    private int bufferOffset;
    private byte[] buffer;
    private int state[];
    /**
     * 80-word message schedule, reused across blocks.
     */
    private int schedule[];


    // SHA-1 compression of one 64-byte block; also clears the pending buffer
    private void processBlock(byte block[], int offset) {
        int s0 = state[0];
        int s1 = state[1];
        int s2 = state[2];
        int s3 = state[3];
        int s4 = state[4];
        for (int k = 0; k < 16; k++) {
            schedule[k] = block[offset++] << 24 | (block[offset++] & 0xff) << 16 | (block[offset++] & 0xff) << 8 | block[offset++] & 0xff;
        }

        // Expands 16 words to 80, each the XOR of four earlier words rotated left by one.
        for (int k = 16; k < 80; k++) {
            int w = schedule[k - 3] ^ schedule[k - 8] ^ schedule[k - 14] ^ schedule[k - 16];
            schedule[k] = w << 1 | w >>> 31;
        }

        // Four 20-step rounds with SHA-1's choose, parity, majority and parity functions; the two
        // negative literals are round constants written as signed ints.
        for (int k = 0; k < 20; k++) {
            int temp = (s0 << 5 | s0 >>> 27) + (s1 & s2 | ~s1 & s3) + s4 + schedule[k] + 0x5a827999;
            s4 = s3;
            s3 = s2;
            s2 = s1 << 30 | s1 >>> 2;
            s1 = s0;
            s0 = temp;
        }

        for (int k = 20; k < 40; k++) {
            int temp = (s0 << 5 | s0 >>> 27) + (s1 ^ s2 ^ s3) + s4 + schedule[k] + 0x6ed9eba1;
            s4 = s3;
            s3 = s2;
            s2 = s1 << 30 | s1 >>> 2;
            s1 = s0;
            s0 = temp;
        }

        for (int k = 40; k < 60; k++) {
            int temp = (s0 << 5 | s0 >>> 27) + (s1 & s2 | s1 & s3 | s2 & s3) + s4 + schedule[k] - 0x70e44324;
            s4 = s3;
            s3 = s2;
            s2 = s1 << 30 | s1 >>> 2;
            s1 = s0;
            s0 = temp;
        }

        for (int k = 60; k < 80; k++) {
            int temp = (s0 << 5 | s0 >>> 27) + (s1 ^ s2 ^ s3) + s4 + schedule[k] - 0x359d3e2a;
            s4 = s3;
            s3 = s2;
            s2 = s1 << 30 | s1 >>> 2;
            s1 = s0;
            s0 = temp;
        }

        state[0] += s0;
        state[1] += s1;
        state[2] += s2;
        state[3] += s3;
        state[4] += s4;
        // Clearing here lets update and digest refill the buffer from offset 0 after every block.
        bufferOffset = 0;
        for (int i = 0; i < 64; i++) {
            buffer[i] = 0;
        }
    }

    public Sha1Digest() {
        padding = new byte[64];
        padding[0] = -128;
        schedule = new int[80];
        bufferOffset = 0;
        buffer = new byte[64];
        state = new int[5];
        reset();
    }

    public final void reset() {
        bitCount = 0L;
        bufferOffset = 0;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
        digestValue = null;
    }

    public final void update(byte input[])
        throws DigestStateException
    {
        // Null or empty input returns before the finalized check, so it never throws.
        if (input == null || input.length == 0) {
            return;
        }
        if (digestValue != null) {
            throw new DigestStateException("Create object first");
        }
        bitCount += input.length << 3;
        int inputLength = input.length;
        int inputOffset = 0;
        // A block left full by the previous call is compressed only now, when more data arrives.
        if (bufferOffset == 64) {
            processBlock(buffer, 0);
        }
        // With an empty buffer and over 64 bytes, whole blocks are compressed straight from input;
        // for example, 150 bytes compress two blocks and leave 22 to buffer.
        if (bufferOffset == 0 && input.length > 64) {
            for (; inputLength >= 64; inputLength -= 64) {
                processBlock(input, inputOffset);
                inputOffset += 64;
            }

        }
        // Tops up and compresses until at most 64 bytes remain; for example, 10 buffered plus 100
        // new copies 54, compresses, then buffers 46.
        while ((bufferOffset + inputLength) > 64) {
            System.arraycopy(input, inputOffset, buffer, bufferOffset, 64 - bufferOffset);
            inputOffset += 64 - bufferOffset;
            inputLength -= 64 - bufferOffset;
            processBlock(buffer, 0);
        }

        System.arraycopy(input, inputOffset, buffer, bufferOffset, input.length - inputOffset);
        bufferOffset += input.length - inputOffset;
    }

    public final byte[] digest()
    {
        if (digestValue == null) {
            // r is the buffered count, or 64 for an empty buffer, so the later copy can supply a
            // whole padding block.
            int r = bufferOffset > 0 ? bufferOffset : 64;
            // From 56 buffered bytes there is no room for the length, so padding closes this block
            // and a second block carries the length; for example, 60 bytes take 4 padding bytes,
            // then 60 zero bytes follow.
            if (bufferOffset >= 56) {
                System.arraycopy(padding, 0, buffer, bufferOffset, 64 - bufferOffset);
                processBlock(buffer, 0);
            }
            // For example, 10 buffered bytes take 46 padding bytes, putting 0x80 at 10 and zeros
            // through 55.
            if (bufferOffset > 0) {
                System.arraycopy(padding, 0, buffer, bufferOffset, 56 - bufferOffset);
            } else {
                System.arraycopy(padding, 64 - r, buffer, bufferOffset, r);
            }
            // big-endian bit length in the last 8 bytes
            for (int i = 0; i < 8; i++) {
                buffer[i + 56] = (byte)((bitCount >> (7 - i << 3)) & 255L);
            }

            processBlock(buffer, 0);
            byte result[] = new byte[state.length << 2];
            for (int i = 0; i < result.length; i += 4) {
                result[i] = (byte)(state[i / 4] >>> 24);
                result[i + 1] = (byte)(state[i / 4] >>> 16);
                result[i + 2] = (byte)(state[i / 4] >>> 8);
                result[i + 3] = (byte)state[i / 4];
            }

            // The same array is returned on every later call until reset.
            digestValue = result;
        }
        return digestValue;
    }

    public static byte[] hash(byte data[])
        throws DigestStateException
    {
        Sha1Digest hasher = new Sha1Digest();
        hasher.update(data);
        return hasher.digest();
    }
}
