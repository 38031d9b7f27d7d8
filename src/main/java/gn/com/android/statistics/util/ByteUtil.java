/*
 * Converts between integers and big-endian byte arrays, most significant byte first.
 */
package gn.com.android.statistics.util;

/**
 * 整数与字节数组的转换, 高位在前
 */
public class ByteUtil {

    /**
     * @param value 整数
     * @param length 字节数(至多4)
     * @return value 的低 length 个字节
     */
    public static byte[] intToByte(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i from the right takes bits 8i to 8i+7, and bytes above length are dropped;
            // e.g. 0x1234 with length 3 gives 00 12 34.
            bytes[length - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static byte[] longToByte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[7 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * @return 无符号整数
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
