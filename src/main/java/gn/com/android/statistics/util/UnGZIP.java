/*
 * Compresses and decompresses whole byte arrays in memory with GZIP, without touching files. Both
 * methods return null for null or empty input instead of throwing.
 */
package gn.com.android.statistics.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP工具类
 * 
 * <br>
 * 用于压缩解压缩数据等
 * 
 */
public class UnGZIP {

    /**
     * 数据读取缓冲区大小: {@value}
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    /**
     * 解压缩数据
     * 
     * @param src 压缩数据
     * @return 解压缩数据
     */
    public static byte[] decompress(byte[] src) {
        if (src == null || src.length == 0) {
            return null;
        }
        // Stays null unless the whole stream decodes, so truncated or non-GZIP input yields null
        // after the stack trace is printed.
        byte[] result = null;
        // 输出流
        ByteArrayOutputStream bout = null;
        // 输入流
        ByteArrayInputStream bin = null;
        GZIPInputStream zipIn = null;
        try {
            bout = new ByteArrayOutputStream();
            bin = new ByteArrayInputStream(src);
            zipIn = new GZIPInputStream(bin);
            // 读取缓冲区
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;
            // Reads up to BUFFER_SIZE (10240) bytes per pass and appends only the n bytes actually
            // read, stopping when read returns -1 at end of stream.
            while ((n = zipIn.read(buffer)) != -1) {
                bout.write(buffer, 0, n);
            }
            result = bout.toByteArray();
            bout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failing close does not skip the others.
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static byte[] compressToByte(byte[] src) {
        if (src == null || src.length == 0) {
            return null;
        }
        // The output buffer is created outside the try, so its contents can still be returned if
        // compression throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(src);
            // Closing finishes the deflate data and writes the GZIP trailer; calling toByteArray
            // before this would return an incomplete stream.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException, this returns whatever bytes were written so far, which may not
        // form a complete GZIP stream.
        return out.toByteArray();
    }

}
