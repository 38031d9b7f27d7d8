/*
 * Applies the RC4 stream cipher with a fixed built-in key; because the data is XORed with a
 * keystream, running the output through again restores the input.
 */
package gn.com.android.statistics.util;

/**
 * RC4 加解密: 同一次调用既加密也解密, 密钥与服务器共用
 */
public class GioneeRC4 {

    private static final byte[] KEY = "gn.com.android.statistics".getBytes();

    public static byte[] code(byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        // Key scheduling runs afresh on each call, so every message is coded from the start of the
        // same keystream.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (KEY[i % KEY.length] & 0xFF)) & 0xFF;
            swap(s, i, j);
        }
        byte[] result = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            swap(s, i, j);
            result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return result;
    }

    private static void swap(int[] s, int i, int j) {
        int tmp = s[i];
        s[i] = s[j];
        s[j] = tmp;
    }
}
