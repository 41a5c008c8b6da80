/*
 * Decrypts XXTEA data: bytes are packed into little-endian 32-bit words, btea runs the rounds in
 * place, and the words are unpacked back to bytes.
 */
package com.longtailvideo.jwplayer.utils.license;

public final class XxteaCipher {
    
    private XxteaCipher() { }
 
    private static final int DELTA = 0x9e3779b9;

    public static final byte[] decrypt(byte[] s, byte[] k) {
        // Input of four bytes or fewer packs into one word, which btea returns unchanged.
        if (s.length == 0) { return s; }
        return toByteArray(btea(toIntArray(s, false), toIntArray(k, false)), false);
    }
    
    private static final int[] btea(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) { return v; }
        // Keys shorter than four words are padded with zero words.
        if (k.length < 4) {
            int[] key = new int[4];
            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        int z = v[n], y = v[0], mx, e, p;
        // Eight bytes give n = 1 and q = 6 + 52/2 = 32 rounds; sum starts at q times DELTA,
        // wrapping at 2^32, and falls by DELTA each round to zero.
        int q     = 6 + 52 / (n + 1);
        int sum = q * DELTA;
        while (sum != 0) {
            e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                y = v[p] -= mx;
            }
            z = v[n];
            mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            y = v[0] -= mx;
            sum -= DELTA;
        }
        return v;
    }
 
    private static final int[] toIntArray(byte[] data, boolean includeLength) {
        // Rounds up: 5 bytes give 2 words.
        int n = (((data.length & 3) == 0) ? (data.length >>> 2) : ((data.length >>> 2) + 1));
        int[] result;

        if (includeLength) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }
        n = data.length;
        for (int i = 0; i < n; ++i) {
            result[i>>>2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }
 
    private static final byte[] toByteArray(int[] data, boolean includeLength) {
        // decrypt passes false, so the output has four bytes per word.
        int n = data.length << 2;

        if (includeLength) {
            int m = data[data.length - 1];
            if (m > n) {
                return null;
            } else {
                n = m;
            }
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; ++i) {
            result[i] = (byte)((data[i>>>2] >>> ((i & 3) << 3)) & 0xff);
        }
        return result;
    }
}
