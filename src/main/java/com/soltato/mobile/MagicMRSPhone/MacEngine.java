/*
 * Wraps HmacSha1 behind a getInstance/init/doFinal interface and also holds big-endian integer
 * packing helpers. getInstance accepts only the exact name "HmacSHA1". init builds a fresh
 * HmacSha1 keyed with the given key, and doFinal feeds one data block and returns the MAC.
 * HmacSha1.doFinal clears its initialized flag, so init must be called again before each further
 * doFinal.
 */
package com.soltato.mobile.MagicMRSPhone;

public class MacEngine
{
    private HmacSha1 engine;
    //HmacSHA1
    private MacEngine(String algorithm) throws UnsupportedAlgorithmException {
        this.engine = null;
        // The comparison is case-sensitive, so "hmacsha1" is rejected.
        if (!algorithm.equals("HmacSHA1")) {
            throw new UnsupportedAlgorithmException(algorithm + "is not works.");
        }
    }
    public static MacEngine getInstance(String algorithm) throws UnsupportedAlgorithmException {
        return new MacEngine(algorithm);
    }
    //hmac
    public final void init(byte[] key) throws DigestStateException {
        engine = new HmacSha1();
        this.engine.init(key);
    }
    // update with the data and finish the MAC
    public final byte[] doFinal(byte[] data) throws DigestStateException {
        this.engine.update(data);
        return this.engine.doFinal();
    }

    public MacEngine() {}

    /**
     * <p>
     * 바이트 배열을 offset으로부터 len bytes까지 int 값으로 변환한다.<br>
     *
     * @param b 변환하고자 하는 바이트가 들어 있는 배열
     * @param offset
     * @param len byte길이는 1~4바이트
     * @return offset으로부터 len바이트까지 변환한 int 값
     */
    public static int readInt(byte[] b, int offset, int len) {
        int ret = 0;

        if (len == 4)
        {
            // Each byte is masked with 0xFF so sign extension cannot set the high bits; e.g. len 2
            // over {0x01, 0xFF} gives 0x01FF = 511. Any len other than 2, 3 or 4 reads a single
            // byte.
            ret = (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | b[offset + 3] & 0xFF;
        }
        else if (len == 3)
        {
            ret = (b[offset] & 0xFF) << 16 | (b[offset + 1] & 0xFF) << 8 | b[offset + 2] & 0xFF;
        }
        else if (len == 2)
        {
            ret = (b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF;
        }
        else
        {
            ret = b[offset] & 0xFF;
        }
        return ret;

    }
    //int(4byte) to byte[](4 bytes)
    public static byte[] intToBytes(int value) {
        byte []result = new byte[4];
        for (int i=0; i<4; i++) {
            // A shift of (3 - i) * 8 writes the most significant byte first; e.g. 258 gives {0, 0,
            // 1, 2}.
            result[i] = (byte)(value >> ((3 - i) << 3));
        }
        return result;
    }

}
